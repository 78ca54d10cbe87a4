package ORG.fenrotra.obi;

import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.webz.WebZErrors;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.webz.ZUserData;

/**
 * This java page displays the error screen.
 */
//**************************************************************************
public class errorscreen implements JavaPage {
//==========================================================================
/**
 * This method prepares the error screen.
 */
public void runit (RequestManager rMngr) 
//--------------------------------------------------------------------------
{
  final String methodName = "errorscreen.runit()";

  UserStateObject user = rMngr.user;
  ZUserData       zUser = ZUserData.get(user);


  user.out.println(1, methodName, "Enter method.");

  // Authorize sets "code" to 0 on each run and to the access error code when authorization fails.
  int reasonCode = user.getInt("code");
  String nextPage;

  if(reasonCode == WebZErrors.webzInvalidDatabaseAuthorization) {
     StyleTable style = (StyleTable)user.get("StyleTable");
     nextPage  = (String)style.get("pages", "badDbAutho");
     // An empty badDbAutho setting counts as unset and falls back to the built-in page.
     if(nextPage.length() == 0) {
         nextPage = "error/dbauthofail.html";
     } // end if

     rMngr.makeNext(nextPage);
     // Only the databases that still need input authorization are listed.
     String[] names = zUser.requiresInputAuthorization((String)user.get("dbname"));

     // Place the names of the databases that required authorization into
     // the appropriate global parameters for display.

     ZDb zDb;
     if(names != null) {
         for(int i = 0; i < names.length; i++) {
            zDb = zUser.getZDb(names[i]);
            // Parameters are numbered from 1. For example, two names fill dbname1/longdbname1 and
            // dbname2/longdbname2.
            user.put("dbname"+(i+1),  zDb.name());
            user.put("longdbname"+(i+1), zDb.longName());
         } // end for
     } // end if
     // Any other interrupted command leaves resultpage unchanged.
     switch(zUser.accessControlInterruptedCommand()) {

        // These hints are used to place the results page
        // into the template for the "return" button in error/dbauthofail.html
        case 3 :   // search
           String next = (String)user.get("queryNext");
           // An empty queryNext is treated like a missing one, and the style's search results page
           // is used.
           if(next!=null && next.equals("")==false) {
              user.put("resultpage", "&queryNext;");
           } else {
              user.put("resultpage", "&StyleTable.pages.searchResults;");
           } // end else
           break;

        case 4 :   // scan
           user.put("resultpage", "&StyleTable.pages.scanResults;");
           break;
        case 13 :  // update
           user.put("resultpage", "&updateNext;");
           break;
     } // end switch
  } // end if
  user.out.println(1, methodName, "Exit method.");
} // end method runit
} // end of class 'errorscreen'

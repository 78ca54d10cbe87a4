/*
 * Chooses the message shown on the logon screen and stores it on the user as authoMsg. A pending
 * authorization error takes priority and is removed after it is read, so it appears once.
 * Otherwise, a user already authorized by name gets a notice that a new logon is possible, and the
 * default greeting is kept in all other cases.
 */
package ORG.fenrotra.obi;

import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.jassi.access.AccessUserData;

/**
 * This java page display the authorization screen for username/password.
 */
//**************************************************************************
public class authorizescreen implements JavaPage {
//==========================================================================
  private StringBuffer msgBuffer;
  private String authomsg = "";
  private String authoMsg = "Please Log on.";
//==========================================================================
/**
 * This method displays the logon screen.
 */
  public void runit (RequestManager rMngr) 
  //------------------------------------------------------------------------
  {
    final String methodName = "authorizescreen.runit()";
    
    UserStateObject user = rMngr.user;
    StyleTable       styles   = (StyleTable) user.get("StyleTable");
    AccessClient accessClient = AccessUserData.get(user);
    boolean   supportLang = user.getBoolean("supportLang");

    //-------------------------- Method Start ---------------------------

    user.out.println(1, methodName, "Enter method.");

    authomsg = (String)user.get("authomsg");

    // An empty message counts as no message, so the existing text is kept.
    if(authomsg!=null && authomsg.length() > 0){
        authoMsg  = authomsg;
        user.remove("authomsg");
    } else if(accessClient!=null && accessClient.authorizedByName()){
            if(supportLang) {
               // With language support on, an entity reference is stored instead of literal
               // English text.
               authoMsg  = "&LangTable.errormsg.logonerror;";
            } else {
               authoMsg = "You are already logged on.<br>" + 
                                "You may enter a new User Id and Password.";
            } // end else
            
    } // end if

    user.put("authoMsg", authoMsg);
    user.out.println(1, methodName, "Exit method.");
  } // end method runit
//==========================================================================
} // end of class 'authorizescreen'

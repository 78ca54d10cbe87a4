package ORG.fenrotra.obi;

import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.webz.ZUserData;

/**
 * This java page sets up for displaying the brief results screen.
 */
//**************************************************************************
public class briefscreen implements JavaPage {
//==========================================================================
/**
 * This method constructs stuff for displaying the brief results screen.
 */
  public void runit (RequestManager rMngr) 
  //------------------------------------------------------------------------
  {
    final String methodName = "briefscreen.runit()";
    
    UserStateObject user = rMngr.user;

    int retnumrecs= user.getInt("returnednumrecs", 0);
    int toprecno   = user.getInt("recno", 1);
    // For example, recno 11 with 10 returned records gives endrecno 20. With 0 returned, endrecno
    // is recno minus 1.
    int endrecno   = (toprecno + retnumrecs) -1;
    String resultset = (String) user.get("resultset");
    ZUserData zUser = ZUserData.get(user);
    // Format "F" selects the multi-record full display gadget. Any other value, or null, selects
    // the brief gadget.
    String    format = zUser.getSearchElementSetName(resultset);
    //-------------------------- Method Start ---------------------------

    user.out.println(1, methodName, "Enter method.");

    user.out.println(8, methodName, "numrecs= " + retnumrecs);

    user.put("CurrentPage", "Results");

    user.put("endrecno", endrecno);
    user.put("resultsrecno",toprecno);
    user.put("tempbookmarkrecno", toprecno);

    user.put("resultsDisplay", 1);

    // Set the correct record display gadget based on the currently
    // selected characteristics.
    if(format != null && format.equals("F")) {
        user.put("BriefResultsGadget", "&FmtDisplay.MultiFullResultsRecord.gadget;");
    } else {
        user.put("BriefResultsGadget", "&FmtDisplay.ResultsRecord.gadget;");
    }

    // With no records the results page is replaced by the refine page, and topheader is cleared
    // for it.
    if(retnumrecs==0){

        StyleTable style = (StyleTable)user.get("StyleTable");
        String refinePage  = (String)style.get("pages","refine");
        // An empty pages.refine setting counts as unset and falls back to the built-in path.
        if(refinePage.length() == 0){
            refinePage = "html/refine.html";
        } // end if

        user.put("topheader","");
        rMngr.makeNext(refinePage);
    } else {
        user.out.println(1, methodName, "Exit method.");
    } // end else
  } // end method runit
//==========================================================================
} // end of class 'briefscreen'

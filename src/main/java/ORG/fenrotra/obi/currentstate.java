/*
 * Routes the request back to the page that matches the user's CurrentPage state. The state name
 * picks a style key, and the target attribute decides between that page and the last search
 * screen. target is cleared when the "main" or the search-screen path is taken. The chosen URL has
 * entities substituted before makeNext, and a missing or empty URL goes to the bad page.
 */
package ORG.fenrotra.obi;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.log.Log;

/**
 * This class executes the command associated with the 
 * CurrentPage attribute of the user.
 */
//****************************************************
public class currentstate implements JavaPage {
//===================================================
/**
 * This method executes the command associated with the 
 * CurrentPage attribute of the user.
 */
public void runit (RequestManager rMngr) 
//-------------------------------------------------------------------
    {

    final String methodName = "currentstate.runit()";
    UserStateObject user = rMngr.user;
    DataPairs widgets = rMngr.action.widgets;
    StyleTable styles = (StyleTable)user.get("StyleTable");
    String urlName = null;
    String state = (String) user.get("CurrentPage");
    String target = (String)user.get("target");
    String url = null;

    //---------------------------- Method Start ---------------------------
    if(user.out.traceOn(1)) {
       user.out.println(methodName, "Enter method.");
    } // end if

    // CurrentPage must be set here. Each of the seven known states maps to a style key, and any
    // other state leaves urlName null, which sends the request to the search screen below.
    if (state.equals("Results")) {
        urlName = "results";
    } else
    if (state.equals("Full")) {
        urlName = "fullrec";
    } else
    if (state.equals("FullText")) {
        urlName = "fulltext";
    } else
    if (state.equals("ScanResults")) {
        urlName = "scanresults";
    } else
    if (state.equals("ISOILL")) {
        urlName = "isoill";
    } else
    if (state.equals("DbList")) {
        urlName = "dblist";
    } else
    if (state.equals("History")) {
        urlName = "history";
    } // end if

    // target "search", or an unknown state, skips the results page and reuses CurrentSearchScreen.
    if (urlName != null && (target==null || !target.equals("search"))) {
        if(target!=null && target.equals("main")) {
            // For History, DbList and ScanResults, url stays null here, and the plain anchor or
            // page lookup below picks it.
            if((state.equals("History") ||
                state.equals("DbList")  ||
                state.equals("ScanResults")) == false) {
                // A non-empty returnframe page means frames are in use: the frame page is loaded
                // and newResults carries the anchor plus context for the inner frame.
                url = (String) styles.get("pages", "returnframe");
                if(url == null || url.length() == 0) {
                    // Frames not in use in this style - just use anchor.
                    url = (String)styles.get("anchors", urlName);
                } else {
                    user.put("newResults", styles.get("anchors", urlName) + 
                                                           "?&context;");
                } // end else
            } // end if
            user.remove("target"); 
        } // end if

    } else {
        url = (String) user.get("CurrentSearchScreen");
        user.remove("target"); 
    } // end else

    // Worked case: state "Full" with no target gives urlName "fullrec"; url is still null, so the
    // anchors entry is used, or the pages entry if that is empty.
    if(url==null) {
        url = (String)styles.get("anchors", urlName);
        if(url==null || url.length()==0) {
            url = (String)styles.get("pages", urlName);
        } // end if
    } // end if

    if(user.out.traceOn(8)){
       String newLine = System.getProperty("line.separator");
       user.out.println(newLine + "target=" + target);
       user.out.println("state=" + state);
       user.out.println("urlName=" + urlName);
       user.out.println("url(before sub)=" + url );
    } // end if

    if(url!=null) {
        // Substitution runs before the emptiness check, so a URL that becomes empty after
        // substitution also goes to the bad page.
        url = rMngr.doEntitySubstitution(url);
    } // end if

    if(user.out.traceOn(8)){
       user.out.println("url(after sub)=" + url );
    } // end if

    if(url == null || url.length() == 0) {
        rMngr.makeNext(widgets.get("bad"));
        // The global log also records the fallback, apart from the per-user trace.
        Log.out.println("Bogus URL found in currentstate using bad");
    } else {
        rMngr.makeNext(url);
    } // end else

    if(user.out.traceOn(1)) {
       user.out.println(methodName, "Exit method.");
    } // end if

    }
  //===================================================
//****************************************************
}

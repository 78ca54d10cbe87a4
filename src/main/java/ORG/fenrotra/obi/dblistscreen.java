package ORG.fenrotra.obi;

import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;

/**
 *  This java page sets up the user state for the database
 *  list screen.  
 */
//================================================================
public class dblistscreen implements JavaPage {
//----------------------------------------------------------------
//----------------------------------------------------------------
/**
 * This method marks the database list as the current page.
 */
public void runit (RequestManager rMngr) 
//................................................................
    {
    final String methodName = "dblistscreen.runit()";
    UserStateObject user = rMngr.user;

    //-------------------------- Method Start -------------------------
    user.out.println(1, methodName, "Enter method.");

    // currentstate maps "DbList" to the dblist anchor when returning to this page.
    user.put("CurrentPage", "DbList");
    // Zero marks that the user is not on the search or results page, so DefineTopic will not
    // preselect dbname.
    user.put("active", 0);

    
    user.out.println(1, methodName, "Exit method.");
    } 
//****************************************************************************
}

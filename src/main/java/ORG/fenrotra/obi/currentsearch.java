package ORG.fenrotra.obi;

import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;

/**
 * Run the last page that was executed.
 * The CurrentSearchScreen attribute of the user
 * is used to determine the last search command executed.
 */
//****************************************************
public class currentsearch implements JavaPage {
//===================================================
//===================================================
  public void runit (RequestManager rMngr) 
  //-----------------------------------------------------------------
  {
    // Re-issues the last search command with this request's raw widgets appended, so the current
    // parameters carry over.
    rMngr.makeNext((String)rMngr.user.get("CurrentSearchScreen")+
                                                rMngr.action.getRawWidgets());

  } // end of 'runit'

//===================================================
}

package ORG.fenrotra.webz;

import ORG.fenrotra.jassi.RequestManager;

/**
 LOGOFF deletes the user and forwards to the next page.

* <p>Expected Request Parameters for the LOGOFF webz command:</p>
*
* <table>
* <tr>
* <td>next</td>	<td>Next page to be sent. (Required)</td>
* </tr></table>
 */

public class LOGOFF extends ZVerb{

  public void runit(RequestManager rMngr) {
    String method = "LOGOFF.runit()";
    widgets = rMngr.action.widgets();
    user = rMngr.user;

    user.out.println(1, method, "Enter method.");
    // The user is marked for deletion before forwarding to the page named by the required "next"
    // parameter.
    rMngr.setDeleteUser();

    // Forward to next
    rMngr.makeNext(widgets.get("next"));
    user.out.println(1, method, "Exit method.");
  }
}

/*
 * Ensures the session holds a homepage: a missing or empty value becomes index.html, and the
 * result is written back in every case.
 */
package ORG.fenrotra.mantis.obi;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;

/**
 * Makes sure the session has a homepage, defaulting to index.html
 */
public class setHomePage implements JavaPage {
  public void runit(RequestManager rMngr) {
    String method = "setHomePage.runit()";
    UserStateObject user = rMngr.user;
    DataPairs widgets = rMngr.action.widgets;
    String homepage = null;

    user.out.println(
      1,method,"Enter method."
    );

    homepage = (String)user.get("homepage");
    // Only null and the empty string are replaced; any other value, including whitespace, is put
    // back unchanged.
    if (homepage == null || homepage.equals(""))
      homepage = "index.html";
    user.put("homepage",homepage);

    user.out.println(
      1,method,"Exit method."
    );
  }
}

/*
 * Chooses the homepage for a request that has no session. The homepage cookie is used when it
 * holds a local path, and /index.html is used otherwise.
 */
package ORG.fenrotra.mantis.obi;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;

/**
 * Sets the homepage to return to, taken from the homepage cookie if present
 */
public class nosession implements JavaPage {

  protected UserStateObject user = null;
  protected DataPairs widgets = null;
  protected DataPairs cookie_widgets = null;

  public void runit(RequestManager rMngr) {
    String method = "nosession.runit()";
    String page = null;

    user = rMngr.user;
    widgets = rMngr.action.widgets;
    cookie_widgets = rMngr.action.cookie_widgets;

    if (cookie_widgets != null) {
      page = cookie_widgets.get("homepage");
      // An empty or non-local cookie value falls back to /index.html, the same as a request that
      // has no cookies at all.
      if (page == null || page.trim().equals("") || !isLocalPath(page))
        user.put("homepage","/index.html");
      else
        user.put("homepage",page);
    } else {
      user.put("homepage","/index.html");
    }
  }

  /**
   * Accepts only a path that starts with a single slash and is not followed by a second slash or a
   * backslash, and that contains no control characters, DEL, angle brackets or quotes. So
   * /WebZ/start passes, while //host/x and /a<b fail.
   */
  private static boolean isLocalPath(String page) {
    if (!page.startsWith("/") || page.startsWith("//") || page.startsWith("/\\"))
      return false;
    for (int i = 0; i < page.length(); i++) {
      char c = page.charAt(i);
      if (c < 0x20 || c == 0x7f || c == '<' || c == '>' || c == '"' || c == '\'')
        return false;
    }
    return true;
  }
}

/*
 * Undoes savesearchscreen. It takes dbname from the request or the session, replaces "save" with
 * the name that savesearchscreen kept in bakdbname, and writes the result into both the widgets
 * and the session. ZUserData then selects that database, and its long name is stored.
 */
package ORG.fenrotra.mantis.obi;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.webz.ZUserData;

/**
 * Restores the search database, leaving the "save" database for the backed-up one
 */
public class rbsearchscreen implements JavaPage {

  protected UserStateObject user = null;
  protected ZUserData zUser = null;
  protected ZDb zDb = null;
  protected DataPairs widgets = null;

  public void runit(RequestManager rMngr) {
    String method = "rbsearchscreen.runit()";
    String dbname;

    user = rMngr.user;
    widgets = rMngr.action.widgets;

    zDb = null;
    zUser = ZUserData.get(user);
    dbname = widgets.get("dbname");
    user.put("searchresultsnumrecs",10);

    if (dbname == null) {
      dbname = (String)user.get("dbname");
    }

    // If the session holds dbname "save" and bakdbname "books", this gives "books"; any name other
    // than save passes through unchanged.
    if (dbname != null && dbname.equals("save")) {
      dbname = (String)user.get("bakdbname");
    }

    // The old dbname entries are removed first, so that setDbFromWidgets sees only the name chosen
    // here.
    widgets.removeAll("dbname");
    widgets.addElement("dbname",dbname);
    user.put("dbname",dbname);
    if (user.out.traceOn(8))
      user.out.println("rbsearchscreen","setting dbname to "+dbname);
    zDb = zUser.setDbFromWidgets(widgets);
    user.put("longdbname", zDb.longName());
  }
}

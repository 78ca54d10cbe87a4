/*
 * Points searching at the "save" database. The session's current dbname is kept in bakdbname for
 * rbsearchscreen to restore. The widgets are then rewritten so that ZUserData selects save, and
 * its long name is stored.
 */
package ORG.fenrotra.mantis.obi;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.webz.ZUserData;

/**
 * Switches searching to the "save" database, backing up the current one
 */
public class savesearchscreen implements JavaPage {

  protected UserStateObject user = null;
  protected ZUserData zUser = null;
  protected ZDb zDb = null;
  protected DataPairs widgets = null;

  public void runit(RequestManager rMngr) {
    String method = "savesearchscreen.runit()";
    String dbname;
    String userdbname;

    user = rMngr.user;
    widgets = rMngr.action.widgets;

    zDb = null;
    zUser = ZUserData.get(user);
    dbname = "save";
    user.put("searchresultsnumrecs",10);
    userdbname = (String)user.get("dbname");

    // The backup is skipped when the session is already on save, so bakdbname keeps the last real
    // database instead of being overwritten with save. userdbname must be non-null here.
    if (!userdbname.equals("save")) {
      user.put("bakdbname",userdbname);
      user.put("dbname",dbname);
    }

    if (user.out.traceOn(8))
      user.out.println("savesearchscreen","setting dbname to "+dbname);

    // Widgets are rewritten to "save" even when the session was already on it, so the database is
    // selected on every call.
    widgets.removeAll("dbname");
    widgets.addElement("dbname",dbname);
    zDb = zUser.setDbFromWidgets(widgets);
    user.put("longdbname", zDb.longName());
  }
}

/*
 * Builds the label for the full-text page from the long database name and the current record
 * number, adds a Full Text caption, and stores the result as dblabel.
 */
package ORG.fenrotra.obi;

import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.log.Log;

public class fulltextscreen implements JavaPage {

  public void runit(RequestManager rMngr) {
    UserStateObject user = rMngr.user;
    StyleTable styles = (StyleTable) user.get("StyleTable");
    String method = "fulltextscreen.runit";
    StringBuffer label = new StringBuffer();
    int fullrecno = user.getInt("fullrecno", 0);
    int numrecs = -1;
    Log out; 
    boolean supportLang = user.getBoolean("supportLang");

    out = user.out; out.println(1, method, "Start");
    user.put("CurrentPage", "FullText");

    // Both the name and the number are opened with the recordDisplayInfo font tag from the style
    // table; record 3 shows as "(3)" after the bold database name.
    label.append(styles.get("fonts", "recordDisplayInfo") + "<b>" );
    label.append((String) user.get("displaylongdbname"));
    label.append(" </b>" );
    label.append(styles.get("fonts", "recordDisplayInfo"));
    label.append("(");
    label.append(String.valueOf(fullrecno));
    label.append(")</font>");
    // With supportLang the caption is a LangTable entity for later substitution; otherwise it is
    // fixed English text.
    if (supportLang)
      label.append("<font face=\"arial,helvetica\"> &LangTable.textlabels.fulltext;</font>");
    else
      label.append("<font face=\"arial,helvetica\"> Full Text</font>");

    user.put("dblabel", label.toString());

    out = user.out; if (out.traceOn(8)) {
    	user.out.println("FullText numrecs returned: "+numrecs);
    }

    out = user.out; out.println(1, method, "Done");
  }
}

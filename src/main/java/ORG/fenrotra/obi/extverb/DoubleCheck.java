package ORG.fenrotra.obi.extverb;

import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.gadgets.FormatRecords;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.access.AccessUserData;
import ORG.fenrotra.webz.QUERY;
import ORG.fenrotra.webz.ZUserData;

import java.util.StringTokenizer;

/**
 * Searches the double-check databases for the current record before an ILL
 * request and shows the double-check page if matches are found, otherwise
 * the ILL page.
 */
public class DoubleCheck extends QUERY {

  public DoubleCheck() {
    super();
  }

  public void runit(RequestManager rMngr) {
    final String method = "DoubleCheck.runit()";

    user = rMngr.user;

    widgets = rMngr.action.widgets;

    StyleTable styles = (StyleTable) user.get("StyleTable");
    ZUserData.get(user);
    
    FormatRecords fmtter = null;
    String key = null;
    String term;
    String index;
    String doubleCheckDb = (String) styles.get("defaults", "doublecheckdbs");

    user.out.println(1,method, "Enter method.");

    if (user.out.traceOn(64)) {
      user.out.println("Style Table doublecheckdbs: " + doubleCheckDb);
    }
    
    // Override this list with the doublecheckdbs set in the
    // access client's inst table
    AccessClient accessClient = AccessUserData.get(user);
    // A non-empty doublecheckdbs in the inst table replaces the style table value.
    String dcDb = (String)accessClient.get("doublecheckdbs", "inst");
    if (dcDb != null && dcDb.length() > 0) {
      doubleCheckDb = dcDb;
    }

    if (user.out.traceOn(64)) {
      user.out.println("Inst Table doublecheckdbs: "+dcDb);
    }

    if (user.out.traceOn(64)) {
      user.out.println("using: " + doubleCheckDb);
    }

    // Build the search key with the DoubleCheck format.
    if ((doubleCheckDb != null) && (doubleCheckDb.length() > 0)) {
      fmtter = new FormatRecords();
      key = fmtter.buildit(rMngr, "DoubleCheck");
    }

    if (user.out.traceOn(8)) {
      user.out.println("Key for ILL double-check: " + key);
    }

    if ((key == null) || (key.length() == 0)) {
      // No key: go straight to the ILL page.
      rMngr.makeNext(rMngr.doEntitySubstitution("&StyleTable.pages.isoill;"));
      return;
    }

    // Strip any comment markup around the key.
    int pos = key.indexOf("-->");

    if (pos != -1) {
      key = key.substring(pos + 3).trim();
    }

    pos = key.indexOf("<!--");

    if (pos != -1) {
      key = key.substring(0, pos).trim();
    }

    StringTokenizer tok = new StringTokenizer(key, ",");

    term = "";

    int count = 0;

    // Each comma-separated part containing a colon becomes one term/index pair, and parts without
    // a colon are dropped. Example: "LC: 123 x" gives index "LC:" and term "123". The index keeps
    // its colon, and the term is cut at the first space.
    while (tok.hasMoreTokens()) {
      key = tok.nextToken();
      pos = key.indexOf(":");

      if (pos != -1) {
        // has something (for example LC: something)
        index = key.substring(0, pos + 1);
        key = key.substring(pos + 1).trim();
        pos = key.indexOf(" ");

        if (pos != -1) {
          key = key.substring(0, pos).trim();
        }

        // Terms are joined with "or". operatorN is added only before the second and later terms.
        if (count > 0) {
          widgets.addElement(new StringBuilder("operator").append(count)
              .toString(), "or");
        }
        widgets.addElement(new StringBuilder("term").append(count).toString(),
            key);
        widgets.addElement(new StringBuilder("index").append(count).toString(),
            index);
        count++;
      }
    }

    // And do the search here.
    widgets.replaceElement("tdbname", doubleCheckDb);
    widgets.replaceElement("numrecs", "20");
    widgets.replaceElement("format", "F");
    super.runit(rMngr);

    if (user.out.traceOn(8)) {
      user.out.println("widgets: " + widgets);
      user.out.println("Primary DB postings for ILL Double check: "
          + user.getInt("tpostings", 0));
    }

    // tpostings is read after the query has run. Any hit shows the double-check page. This return
    // skips the exit trace.
    if (user.getInt("tpostings", 0) > 0) {
      // Matches exist; ask the user.
      rMngr.makeNext(rMngr.doEntitySubstitution("&StyleTable.pages.doublecheck;"));
      return;
    } else {
      rMngr.makeNext(rMngr.doEntitySubstitution("&StyleTable.pages.isoill;"));
    }

    user.out.println(1,method, "Exit method.");
    return;
  }
}
//---------------------------- End of DoubleCheck.java -----------------------

package ORG.fenrotra.obi.extverb;

import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.webz.QUERY;

/**
 * Query verb for the advanced search form.
 */
public class AdvancedQuery extends QUERY {

  public AdvancedQuery() {
    super();
  }

  /**
   * If the full format "F" is requested, set the formatter class to the style
   * table's multifull format (default "multifull").
   * <p>
   * Copy the advanced numrecs (default 10) into numrecs. If the user's default
   * numrecs is "0", numrecs is set to "0" and the advanced numrecs is kept as
   * searchresultsnumrecs instead.
   * <p>
   * Remove the advancednumrecs widget and run the query.
   * 
   * @param rMngr
   */
  public void runit(RequestManager rMngr) {
    final String method = "AdvancedQuery.runit()";
    user = rMngr.user;
    StyleTable style = (StyleTable) user.get( "StyleTable");
    widgets = rMngr.action.widgets;
    user.out.println(1, method, "Enter method.");

    // clear topic because it's not valid for an advanced search (the form names its databases)...
    user.put( "topic", "" );

    String tformat = widgets.get("format");

    if (tformat != null && tformat.equals("F")) {
      String multifullfmt = (String) style.get("defaults", "multifullfmt");

      if (multifullfmt == null || multifullfmt.length() == 0) {
        multifullfmt = "multifull";
      }
      // Only the exact full format "F" switches the formatter. Any other format, or none, leaves
      // fmtclass as it is.
      widgets.replaceElement("fmtclass", multifullfmt);
    }

    String numrecs = widgets.get("advancednumrecs");

    if (numrecs == null) {
      numrecs = "10";
    }
    
    String defaultNumrecs = ((String)user.get("defaultnumrecs"));

    // With a default page size of "0" the query itself runs with numrecs "0". The advanced count
    // is then kept in the user state as searchresultsnumrecs instead of being used.
    if (defaultNumrecs.equals("0")) {
        widgets.replaceElement("numrecs", "0");
        user.put("searchresultsnumrecs", numrecs);
    } else {
      widgets.replaceElement("numrecs", numrecs);
    }

    // The widget is removed before the base query runs, so the query only receives numrecs.
    widgets.removeElement("advancednumrecs");
    super.runit(rMngr);
    user.out.println(1, method, "Exit method.");
  }

} // AdvancedQuery
//-------------------------- End of AdvancedQuery.java -----------------------

/*
 * Produces the HTML skeleton of a results page as a gadget. buildit logs entry, then appends fixed
 * markup whose ampersand-delimited tokens (labels, hit count, refine, expand and sort links, the
 * results table) are left unresolved in the returned string, stores it in a field and logs exit.
 */
package ORG.fenrotra.gadgets.obi;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.GadgetBuilder;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;

public class TempNav implements GadgetBuilder {
    private String gadget="";
    private StringBuffer msgBuffer;
    private String reSearch;


    public TempNav() {
    }


    /*------------------------------------------------------------------------

      buildIt() - build result display table.

      Returns:    Dynamically generated html.

    ------------------------------------------------------------------------*/

    public String buildit(RequestManager rMngr, String gadgetName) {
        final String method="TempNav.buildit()";
        UserStateObject user=rMngr.user;
        DataPairs widgets=rMngr.action.widgets;
        StyleTable styles =(StyleTable)user.get("StyleTable");
        // Level 1 trace; the matching exit message is written just before returning.
        user.out.println(1,method,"Enter method.");

        // A new buffer on every call keeps markup from a previous call out of the result.
        msgBuffer=new StringBuffer();
        msgBuffer.append("<bgcolor=\"&StyleTable.colors.bgcolor;\">");
        msgBuffer.append("<font face=\"arial,helvetica\" size=\"4\">&LangTable.textlabels.results;</font>"); // title
        msgBuffer.append("<p><font face=\"arial,helvetica\" size=\"3\"><b><i>&displayquery!</i></b></font>");
        msgBuffer.append("&LimitInfo;");
        msgBuffer.append("<hr><font face=\"arial,helvetica\" size=\"3\">");
        msgBuffer.append("<b>&postings;</b> &LangTable.textlabels.foundhits;</font>");
        msgBuffer.append("<p>&StyleTable.anchors.refine;");
        msgBuffer.append("<p>&ExpandLink;");
        msgBuffer.append("<p>&SortLink;");
        // Rows are not built here; the table holds only a token naming the style table's results
        // gadget.
        msgBuffer.append("<p><table width=\"60%\">&StyleTable.DbResults.gadget;</table>");

        // The field keeps only the latest call's markup.
        gadget=msgBuffer.toString();

        user.out.println(1,method,"Exit method.");

        return gadget;
    } // end method


    @Override
    public String toString() {
        return "TempNav (Dynamic Object Gadget)";
    } // end method

} // end class

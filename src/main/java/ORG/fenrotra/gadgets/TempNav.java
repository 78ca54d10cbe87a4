package ORG.fenrotra.gadgets;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.GadgetBuilder;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;

/**
 * Gadget that displays the results of a search in a compact form. The
 * query, hit count, and navigation anchors (refine search, expand query,
 * sort results) are shown at the top of the DbResults Gadget.
 * 
 * The search header is made out of local entity references.
 * Format:
 * <pre>
 * "<bgcolor=\"&StyleTable.colors.bgcolor;\">
 * <font face=\"arial,helvetica\" size=\"4\"><b>Search Results</b></font>
 * <p><font face=\"arial,helvetica\" size=\"3\"><b><i>&displayquery!</i></b></font>"
 *  +"&LimitInfo;"
 * <hr><font face=\"arial,helvetica\" size=\"3\"><b>&postings; Hits found</b></font>"
 *  +"<p>&StyleTable.anchors.refine;"
 *  +"<p>&ExpandLink;"
 *  +"<p>&SortLink;"
 *  +"<p><table width=\"60%\">&StyleTable.DbResults.gadget;</table>
 * </pre>
 */

public class TempNav implements GadgetBuilder{
	/**
     * Default work string
     *
     */
    private String gadget = "";
    /**
     * Default StringBuffer
     */
    private StringBuffer msgBuffer;
    private String reSearch;
	/**
	 * TempNav gadget contructor.
	 *
	 */
	public TempNav(){}

	/**
	 * Builds the TempNav gadget.
	 * @param rMngr RequestManager object, contains full request
	 * context for DbResults application.
	 * @param name The gadget tag used during initialization that 
	 * created this object.
	 */
	public String buildit(RequestManager rMngr, String name){
		// Label passed to every trace line so entry and exit can be paired in the log.
		String method = "TempNav.buildit()";
        UserStateObject	user 		= rMngr.user;
	    DataPairs		widgets 	= rMngr.action.widgets;
        StyleTable styles = (StyleTable)user.get("StyleTable");
        user.out.println(1,method,"Enter method.");

		// A new buffer on each call, so output from an earlier call on this instance is never
		// carried over.
		msgBuffer = new StringBuffer();
			
        // All values are left as entity references; this method reads no request data, so the
        // markup is the same on every call.
        msgBuffer.append("<bgcolor=\"&StyleTable.colors.bgcolor;\">");
        msgBuffer.append("<font face=\"arial,helvetica\" size=\"4\"><b>Search Results</b></font>");
        msgBuffer.append("<p><font face=\"arial,helvetica\" size=\"3\"><b><i>&displayquery!</i></b></font>");

 		// Limit text sits between the query and the hit-count rule; keep this order to match the
 		// class comment.
 		msgBuffer.append("&LimitInfo;");
       
        msgBuffer.append("<hr><font face=\"arial,helvetica\" size=\"3\">");
	    msgBuffer.append("<b>&postings; Hits found</b></font>");

        msgBuffer.append("<p>&StyleTable.anchors.refine;");

        msgBuffer.append("<p>&ExpandLink;");

        msgBuffer.append("<p>&SortLink;");
      
        // The result rows go inside a table at 60% width, after the refine, expand and sort
        // anchors.
        msgBuffer.append("<p><table width=\"60%\">&StyleTable.DbResults.gadget;</table>");


		/*
         * Return our page.
         */
        gadget = msgBuffer.toString();

        user.out.println(1,method,"Exit method.");
        return(gadget);
	}

	/**
	 * Short text that describes the method.
	 * @return String
	 */
	public String toString(){
		return "TempNav (Dynamic Object Gadget)";
	}

}

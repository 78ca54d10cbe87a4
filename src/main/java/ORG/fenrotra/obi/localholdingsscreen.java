package ORG.fenrotra.obi;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.webz.ZUserData;

/** A JavaPage to generate the local holdings screen.
 */
public class localholdingsscreen implements JavaPage {


    /** The runit method
    @param rMngr A JASSI RequestManager object. */
    public void  runit(RequestManager rMngr) {

	// Method name for result logging.
	final String method = "localholdingsscreen.runit()";
	
	UserStateObject user = rMngr.user;
	DataPairs widgets = rMngr.action.widgets();
	String version = widgets.get("version");
	// Language support flag
	boolean supportLang = user.getBoolean("supportLang");
	// the record the page was reached from: the result set and number its link carries
	// (AddLocalHoldingsButton)
	String recordResultSet = (String)user.get("ISSNresultset");
	int recno = user.getInt("ISSNrecno", 1);
	// Get the longhand name of the database
 	String displayDbName = ZUserData.get(user).getLongDbName(ZUserData.get(user).getDbName(recordResultSet));

	// Debugging Info printed if -debug switch toggled on.
	user.out.println(1, method, "Enter method.");

	if (version == null || version.length() == 0 || version.startsWith("4.0")) {
		// default layout
		user.put("return",rMngr.getFilteredReferer());
		user.put("currecno",user.get("toprecno"));
		user.put("dblabel", "&StyleTable.fonts.recordDisplayLabel;<b>"
					+ displayDbName+"</b></font> "
					+ "&StyleTable.fonts.recordDisplayInfo;"
					+ "("+recno+") </font>");
	} else {
		// tabular layout
		String resultset = (String)user.get("tresultset");
               	ZUserData zUser = ZUserData.get(user);
		// Used to see if a query exists for the resultSetID
		int thits = zUser.getTotalPostings(resultset);
		if (thits > 0) {
		    // A resultSet exists for the passed resultset number
                    if (supportLang) {
			user.put("tempTableHeader",
				"<tr><td>&StyleTable.fonts.smallRecordText;<b>&LangTable.textlabels.Library;;</b></font></td>"
				+ "<td>&StyleTable.fonts.smallRecordText;<b>&LangTable.textlabels.Location;</b></font></td>"
				+ "<td>&StyleTable.fonts.smallrecordText;<b>&LangTable.textlabels.CallNo;</b></font></td>"
				+ "<td>&StyleTable.fonts.smallRecordText;<b>&LangTable.textlabels.Note;</b></font></td>"
				+ "<td>&StyleTable.fonts.smallRecordText;<b>&LangTable.textlabels.Collection;</b></font></td></tr>");
                    } else {
      			user.put("tempTableHeader",
				"<tr><td>&StyleTable.fonts.smallRecordText;<b>Library</b></font></td>"
				+ "<td>&StyleTable.fonts.smallRecordText;<b>Location</b></font></td>"
				+ "<td>&StyleTable.fonts.smallrecordText;<b>Call No</b></font></td>"
				+ "<td>&StyleTable.fonts.smallRecordText;<b>Note</b></font></td>"
				+ "<td>&StyleTable.fonts.smallRecordText;<b>Collection</b></font></td></tr>");
                    }
		} else {
		    // No postings for this result set: show no table header
	            user.put("tempTableHeader", "");
		}
		user.put("tempTitle", "");
	}
	// The page's "Full record" shows the record again; one of a temporary search (the thesaurus)
	// on the page of temporary records.
	user.put("ISSNrecordpage", ZUserData.get(user).isTemp(recordResultSet)
		? "&StyleTable.pages.tempfulldisplay;" : "&StyleTable.pages.fulldisplay;");

	user.out.println(1, method, "Exit method.");
    }
}

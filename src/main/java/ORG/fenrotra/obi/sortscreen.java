/*
 * Prepares the sort screen's header markup and record-display gadget for the page the user came
 * from, based on the current result set. If the database behind that result set cannot sort, it
 * returns early and sets nothing. Otherwise it copies the top record number to currecno and builds
 * header cells for Results, FullText or a full-record page. It stores these as "headerinfo"
 * together with the matching FmtDisplayRecordsGadget.
 */
package ORG.fenrotra.obi;

import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.webz.ZUserData;

public class sortscreen implements JavaPage {
	public void runit (RequestManager rMngr) {
		UserStateObject user = rMngr.user;
		String method = "sortscreen.runit()";
		ZUserData zUser = ZUserData.get(user);
		String resultset = (String) user.get("resultset");
		String callingPage = (String) user.get("CurrentPage");

		ZDb zDb = zUser.getZDbFromSearch(resultset);
	
		StringBuffer headerInfo = new StringBuffer();

		user.out.println(1, method, "Enter method.");

		// Returning here leaves currecno, headerinfo and the gadget with their earlier values.
		if (!(zDb.fCanDoSort()) ) return;

		user.put("currecno",user.get("toprecno"));

		if (callingPage.equals("Results")) { 
			headerInfo.append("<td align=\"right\">");
			headerInfo.append("&StyleTable.JumpBar.gadget;");
			headerInfo.append("</td></tr>");
			headerInfo.append("&headermessages;");
			// The search's element set name decides the record format.
			String format = zUser.getSearchElementSetName(resultset);
			if ((format != null) && format.equals("F")) {
				StyleTable fmts = (StyleTable) user.get("FmtDisplay");
				// The multi-record full display is used only when FmtDisplay has a non-empty
				// MultiFullResultsRecord entry; otherwise it falls back to the brief results
				// record.
				if (!(fmts.get("MultiFullResultsRecord")).equals("")) {
					user.put("FmtDisplayRecordsGadget","&FmtDisplay.MultiFullResultsRecord.gadget;");
				} else {
					user.put("FmtDisplayRecordsGadget","&FmtDisplay.ResultsRecord.gadget;");
				}
			} else {
				user.put("FmtDisplayRecordsGadget","&FmtDisplay.ResultsRecord.gadget;");
			}
		} else if (callingPage.equals("FullText")) {
			headerInfo.append("<td align=\"right\">");
			headerInfo.append("&StyleTable.anchors.fullrecbutton;");
			headerInfo.append("</td></tr>");
			headerInfo.append("").append("<TR>");
			user.put("FmtDisplayRecordsGadget","&FmtDisplay.FullTextRecord.gadget;");
		} else {
			// Any other page gets previous and next record links, a results button, the jump bar,
			// and the &ILLLink; and &FullTextLink; entities.
			headerInfo.append("<td align=\"right\">");
			headerInfo.append("&PrevRec; ");
			headerInfo.append("&NextRec; ");
			headerInfo.append("&StyleTable.anchors.resultsbutton;");
			headerInfo.append("</td><TR>\n" + "<td align=\"left\">");
			headerInfo.append("&StyleTable.JumpBar.gadget;");
			headerInfo.append("</td>\n" + "<td align=\"right\">");
			headerInfo.append("&ILLLink; &FullTextLink;"); 
			headerInfo.append("</td>\n" + "</TR>");
			headerInfo.append("&headermessages;");
			user.put("FmtDisplayRecordsGadget","&FmtDisplay.FullRecord.gadget;");
		}

		user.put("headerinfo",headerInfo.toString());


		user.out.println(1, method, "Exit method.");
	}
}

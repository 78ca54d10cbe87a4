/*
 * Prepares user-state values for the refine-search screen according to the page the user came
 * from. "CurrentPage" decides whether the result count, result set and format come from the
 * temporary keys with a t prefix or from the permanent keys. When records were returned, it also
 * picks the header, database-list and record-format gadgets for Results, FullText or any other
 * page. With no records it clears those gadgets and sets a no-records message. Last, it sets
 * refinenumrecs from the default or the search record count.
 */
package ORG.fenrotra.obi;

import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.webz.ZUserData;

public class searchrefinescreen implements JavaPage {
	public void runit(RequestManager rMngr) {
		String method="searchrefinescreen.runit()";
		UserStateObject user = rMngr.user;
		ZUserData.get(user);

		StringBuffer headerInfo = new StringBuffer();

		String callingPage = (String) user.get("CurrentPage");

		boolean temp = false; // is the calling page the temp or permanent
		int returnednumrecs;
		String resultset = null;
		String format = null;
		boolean supportLang = (user.getBoolean("supportLang"));
		
		user.out.println(1, method, "Enter method.");
		user.out.println("CallingPage: " + callingPage);

		// if Calling page is somewhere in temp land
		if (callingPage.startsWith("temp")) {
			temp = true;
		}

		// sort out all the results issues
		if (temp) {
			// Temporary pages keep the same values under t-prefixed keys, such as
			// treturnednumrecs; a missing count reads as 0.
			returnednumrecs = user.getInt("treturnednumrecs", 0);
			resultset = (String) user.get("tresultset");
			format =  (String) user.get("tformat");
			user.put("StyleTableRefineScreenGadget","&StyleTable.TempRefineScreen.gadget;");
		} else {
			returnednumrecs = user.getInt("returnednumrecs",0);
			resultset = (String) user.get("resultset");
			format = (String) user.get("format");
			user.put("StyleTableRefineScreenGadget","&StyleTable.RefineScreen.gadget;");
		}

		// The refine screen starts at the record now at the top of the list.
		user.put("currecno",user.get("toprecno"));

		// With zero records, the record gadget and header are blanked and the message is shown,
		// and DbListDisplayGadget keeps its earlier value.
		if ( returnednumrecs == 0) {
			user.put("FmtDisplayRecordsGadget","");
			if (supportLang) {
				user.put("currentsearch","&LangTable.msgs.norecsmsg;");
			} else {
				user.put("currentsearch","&StyleTable.messages.norecsmsg;");
			}
			user.put("HeaderInfoGadget","");
			user.put("temphr", "");
		}
		else {
			user.put("currentsearch","");
			user.put("temphr", "<hr>");
			if (callingPage.equals("Results")) {
				user.put("DbListDisplayGadget","&StyleTable.DbListForResults.gadget;");
				// Format "F" selects the multi-record full display; a null or any other format
				// uses the brief results record.
				if ((format != null) && format.equals("F")) {
					user.put("FmtDisplayRecordsGadget","&FmtDisplay.MultiFullResultsRecord.gadget;");
				} else {
					user.put("FmtDisplayRecordsGadget","&FmtDisplay.ResultsRecord.gadget;");
				}
				user.put("HeaderInfoGadget","&StyleTable.BriefSearchResultsHeader.gadget;");
				// The bookmark is the top record of the list for Results and the current full
				// record for the other pages.
				user.put("tempbookmarkrecno",user.getInt("toprecno"));
			} else if (callingPage.equals("FullText")) {
				user.put("DbListDisplayGadget","&StyleTable.DbListForRecord.gadget;");
				user.put("FmtDisplayRecordsGadget","&FmtDisplay.FullTextRecord.gadget;");

				// The full-text header adds a row holding the full-record button after the
				// standard full-record header.
				headerInfo.append("&StyleTable.FullRecordHeader.gadget;");
				headerInfo.append("<tr><td>&nbsp;</td><td align=\"right\">");
				headerInfo.append("&StyleTable.anchors.fullrecbutton;");
				headerInfo.append("</td></tr>");

				user.put("HeaderInfoGadget", headerInfo.toString());

				user.put("tempbookmarkrecno", user.getInt("fullrecno"));
			}
			else {
				// Any other calling page gets the single full-record layout.
				user.put("DbListDisplayGadget","&StyleTable.DbRecord.gadget;");
				user.put("FmtDisplayRecordsGadget","&FmtDisplay.FullRecord.gadget;");
				user.put("HeaderInfoGadget","&StyleTable.FullRecordHeader.gadget;");
				user.put("tempbookmarkrecno",user.getInt("fullrecno"));
			}
		}

		String defaultNumrecs = (String) user.get("defaultnumrecs");

		// A default of "0" is passed on as "0"; otherwise the search's srchnumrecs count is
		// reused.
		if ((defaultNumrecs != null) && (defaultNumrecs.equals("0"))) {
			user.put("refinenumrecs", "0");
		} else {
			user.put("refinenumrecs", user.get("srchnumrecs"));
		}

		user.out.println(1, method, "Exit method.");
	}
}

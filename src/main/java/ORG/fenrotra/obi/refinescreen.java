/*
 * Prepares the refine page by choosing the record-display gadget and the header markup that suit
 * the page that called it. The calling page's name picks the result-set keys. A name starting with
 * "temp" uses the temp keys and gadget, and any other name uses the main ones. The returned record
 * count and the calling page then select one of four branches: no records, Results, FullText, or
 * full record. Output goes back only through user-state keys (headerinfo, FmtDisplayRecordsGadget,
 * refinenumrecs and sometimes dblabel), holding entity references that the page template expands
 * later.
 */
package ORG.fenrotra.obi;

import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.webz.ZUserData;

/**
* This applications logic class supports refinescreen, setting up the
* header and record display gadgets for the records returned by a search.
*/


public class refinescreen implements JavaPage{

  public void runit(RequestManager rMngr) {
    String method = "refinescreen.runit()";
	 UserStateObject user = rMngr.user;
	 StringBuffer headerInfo = new StringBuffer();
	 String callingPage =(String)user.get("CurrentPage");
	 String defaultNumrecs = "";

	 int numrecs = 0;
	 boolean temp = false;
	 String resultSet = null;
    boolean supportLang = user.getBoolean("supportLang");

    user.out.println(1, method, "Enter method.");

	 // calling page
	 
    user.out.println("CallingPage: " + callingPage);
      // This is a prefix test, so a calling page such as "tempResults" reads treturnednumrecs and
      // tresultset instead of returnednumrecs and resultset.
      if (callingPage.startsWith("temp")) {
        temp = true;
     }
	if(temp)	{
		numrecs= user.getInt("treturnednumrecs", 0);
		resultSet = (String)user.get("tresultset");
	
		user.put("StyleTableRefineScreenGadget", "&StyleTable.TempRefineScreen.gadget;");
	} else {
		numrecs= user.getInt("returnednumrecs", 0);
		resultSet = (String)user.get("resultset");
	 	user.put("StyleTableRefineScreenGadget", "&StyleTable.RefineScreen.gadget;");
	}
	 // currecno is copied before any branch runs, so it is set even when no records came back.
	 user.put("currecno", user.get("toprecno"));
	 
	 // An empty result takes priority over the calling page: the record gadget is blanked, and
	 // dblabel carries the no-records message, taken from the language table when supportLang is
	 // set.
	 if (numrecs == 0) {
		user.put("FmtDisplayRecordsGadget",""); 
		headerInfo.append("</td><td>&nbsp;</td>");
		if (supportLang)
		{
			user.put("dblabel", "&LangTable.msgs.norecsmsg;");
		} else {
			user.put("dblabel", "&StyleTable.messages.norecsmsg;");
		}
	 } else if (callingPage.equals("Results")) {
		 // add brief anchor about html   
		headerInfo.append("<td align=\"right\">");
		headerInfo.append("&StyleTable.JumpBar.gadget;");
		headerInfo.append("</td></tr>");
		headerInfo.append("&headermessages;");
		
		// set up to display ResultsRecord or MultiFullResultsRecord.
		ZUserData zUser = ZUserData.get(user);
		
		String  format = zUser.getSearchElementSetName(resultSet);

		// Element set "F" uses the multi-full gadget only when the FmtDisplay table has a
		// non-empty MultiFullResultsRecord entry; a null or any other element set name falls back
		// to ResultsRecord.
		if (format !=null && format.equals("F")) { 
			
			StyleTable fmts = (StyleTable)user.get("FmtDisplay");
				
			if(!fmts.get("MultiFullResultsRecord").equals("")){
					
				user.put("FmtDisplayRecordsGadget", "&FmtDisplay.MultiFullResultsRecord.gadget;");
			} else { 
				
				user.put("FmtDisplayRecordsGadget", "&FmtDisplay.ResultsRecord.gadget;");
			}
	   } else {
		  user.put("FmtDisplayRecordsGadget", "&FmtDisplay.ResultsRecord.gadget;");
		}
		   
    }  else if (callingPage.equals("FullText")) {
      // add anchor about html        
	   headerInfo.append("<td align=\"right\">");
		// In the full-text view the header offers a button back to the full record instead of the
		// jump bar.
		headerInfo.append("&StyleTable.anchors.fullrecbutton;");
		headerInfo.append("</td></tr>");
		headerInfo.append("<TR>");
		user.put("FmtDisplayRecordsGadget", "&FmtDisplay.FullTextRecord.gadget;");
		 
		 
	 } else {

	 
	   // add Prev Rec anch;  brief anc;name anc; next anc | jump bar
       headerInfo.append("<td align=\"right\">");
       // The full-record header has prev, next and results anchors, then a row with the jump bar
       // and the &ILLLink; and &FullTextLink; references, which resolve to the user-state values
       // of those names.
       headerInfo.append("&StyleTable.anchors.prevrec;");
       headerInfo.append("&StyleTable.anchors.nextrec;");
       headerInfo.append("&StyleTable.anchors.resultsbutton;");
       headerInfo.append("</td>");
       headerInfo.append("<TR>");
		 headerInfo.append("<td align=\"left\">");
       headerInfo.append("&StyleTable.JumpBar.gadget;");
		headerInfo.append("</td>");
		headerInfo.append("<td align=\"right\">");
		headerInfo.append("&ILLLink; ");
		headerInfo.append("&FullTextLink;");
		headerInfo.append("</td>");
		 headerInfo.append("</TR>");
		 headerInfo.append("&headermessages;");
		 user.put("FmtDisplayRecordsGadget", "&FmtDisplay.FullRecord.gadget;");
	}
	
	// a default record count of 0 overrides the search record count
	defaultNumrecs = (String)user.get("defaultnumrecs");
	
	// Only the exact string "0" overrides; null or any other value, such as "10", copies
	// srchnumrecs into refinenumrecs.
	if (defaultNumrecs != null && defaultNumrecs.equals("0")) {
		user.put("refinenumrecs", "0");
	} else {
		user.put("refinenumrecs", user.get("srchnumrecs"));
	}
	 
	 // Every branch has added its part by now, so headerinfo is written once per request.
	 user.put("headerinfo", headerInfo.toString());
	 user.out.println(1, method, "Exit method.");

  }
}

/*
 * Sets up the brief results page from the returned record count and the top record number held in
 * user state. It records the current page, the displayed range and the record gadget. When nothing
 * came back it hands control to the refine page. Otherwise it builds the database label and, for
 * sorted searches, a header row for the template.
 */
package ORG.fenrotra.obi;

import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.obi.util.Sorts;
import ORG.fenrotra.webz.ZUserData;

/**
* Resultsscreen is the brief results logic class.
*/

public class resultsscreen implements JavaPage{

  public void runit(RequestManager rMngr) {
	String method = "resultsscreen.runit()";
    UserStateObject user = rMngr.user;
	 ZUserData zUser = ZUserData.get(user);
    int	displayDbPostings	= 0;
    int numrecs		= 0;
	 int retnumrecs	= user.getInt("returnednumrecs", 0);
	 int toprecno	= user.getInt("toprecno",1);
	 // The last record shown; a toprecno of 11 with 10 returned gives 20, and with 0 returned it
	 // drops to 10, below toprecno.
	 int endrecno	= toprecno + retnumrecs - 1;
	 	
	String resultSet = (String)user.get("resultset");
	String format = zUser.getSearchElementSetName(resultSet);
	StringBuffer tmpStr = null;

	user.out.println(1, method, "Enter method.");

	// set RS Format and record count
	numrecs= retnumrecs;

	user.out.println(8, method, "numrecs= " + numrecs);
	
	user.put("CurrentPage", "Results");
		
	// Set header info for record display
	user.put("endrecno", endrecno);
	user.put("resultsrecno",toprecno);

	// full format uses the multi-full record gadget
	if (format !=null && format.equals("F")) { 
		// Element set "F" selects the multi-full gadget; a null or any other name uses
		// ResultsRecord.
		user.put("BriefResultsGadget", "&FmtDisplay.MultiFullResultsRecord.gadget;");
	} else {
		user.put("BriefResultsGadget", "&FmtDisplay.ResultsRecord.gadget;");
	}
	 
	// no records to display
	 if(numrecs==0){
		StyleTable style = (StyleTable)user.get("StyleTable");
		String refinePage = (String)style.get("pages", "refine");
		// A missing or empty refine entry in the pages table falls back to html/refine.html.
		if(refinePage == null || refinePage.length() == 0) {
			refinePage = "html/refine.html";
		}
        
		// After switching to the refine page, the return skips the label and header setup, so
		// dblabel, headermessages and resultsDisplay are not set by this request.
		rMngr.makeNext(refinePage);
        return;            
   }
   
   // display records
   if(endrecno > toprecno) {
     // A range label such as (11 - 20) is used only when more than one record was returned; a
     // single record, where endrecno equals toprecno, shows just (11).
     user.put("dblabel", "&StyleTable.fonts.recordDisplayLabel;<b>"+ (String)user.get("displaylongdbname")+
		"</b></font> "+ "&StyleTable.fonts.recordDisplayInfo;" + "(" + toprecno + " - " + endrecno +")</font>");

    } else {
      user.put("dblabel", "&StyleTable.fonts.recordDisplayLabel;<b>"+ (String)user.get("displaylongdbname")+
		"</b></font> "+ "&StyleTable.fonts.recordDisplayInfo;" +"(" + toprecno + ")</font>");
    }
	  
	 tmpStr = new StringBuffer();

    // If search is sorted add a row, if not leave msg cell blank
    if (zUser.isSorted(resultSet)) {
		tmpStr.append("<TR>\n<td valign=\"top\" align=\"left\">");
		tmpStr.append("&StyleTable.fonts.recordDisplayInfo;");
		tmpStr.append(Sorts.getSortResultMessage(user, resultSet));
		tmpStr.append("</font>");
		tmpStr.append("</td><td>&nbsp;</td></tr>");
    } 
	
	 // On this path headermessages is written even when empty, replacing any sort row left from an
	 // earlier request.
	 user.put("headermessages", tmpStr.toString());
	 user.put("resultsDisplay", 1);
    user.out.println(1, method, "Exit method.");
  }
}

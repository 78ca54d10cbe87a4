package ORG.fenrotra.obi;

import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.obi.util.Sorts;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.webz.ZUserData;

/**
 * Sets up the full-record page: the database label with the record number, the prev and next
 * anchors, the full-text and ILL links, and the header message row.
 */
public class recordscreen implements JavaPage {

  public void runit(RequestManager rMngr) {
		String method = "recordscreen.runit()";
		UserStateObject user = rMngr.user;
		StyleTable styles = (StyleTable)user.get("StyleTable");
    ZUserData zUser = ZUserData.get(user);
    ZDb zDb = null;

    int numrecs		= user.getInt("returnednumrecs", 0);
    int fRecno		= user.getInt("fullrecno", 0);
    int topRecno	= user.getInt("toprecno",0);
	 int displayDbPostings	= 0;
	 String displayDbName = (String)user.get("displaydbname");
	 String resultSet = (String)user.get("resultset");
	 String sessionid = (String)user.get("context");
    String fontInfo = (String)styles.get("fonts", "recordDisplayInfo");
	 String illMsg = "";
		
	 StringBuffer tmpStr = new StringBuffer();

		user.out.println(1, method, "Enter method.");

		user.put("CurrentPage", "Full");
		user.put("resultsDisplay", 0);
	 	
	 String displaylongdbname = (String)user.get("displaylongdbname");
	 if 	(displaylongdbname == null) {
			displaylongdbname = zUser.getLongDbName((String)user.get("dbname"));
		}
		
	 user.put("dblabel", "&StyleTable.fonts.recordDisplayLabel;<b>"+ displaylongdbname+
		"</b></font> "+ "&StyleTable.fonts.recordDisplayInfo;" +"(" + fRecno + ")</font>"
		 );

    // set prev and next buttons
	zDb = zUser.getZDb(displayDbName);
	// As in the full record header: a server that merges counts the postings of all databases.
	if (zDb != null && zDb.zServer().fCanDoDedup())
		displayDbPostings = zUser.getTotalPostings(resultSet);
	else if (zDb != null)
		displayDbPostings = zUser.getPostings(resultSet, zDb.name());
	
   // Next is offered only while the following record is within the postings counted above.
   // For example, record 10 of 10 postings gets the "nonext" anchor and an empty nextrecno.
   if(fRecno + 1 <= displayDbPostings) {
     user.put("nextrecno", String.valueOf(fRecno + 1));
     user.put("NextRec",styles.get("anchors","nextrec"));
   } else {
     user.put("nextrecno", "");
	  
     user.put("NextRec",styles.get("anchors","nonext"));
   }

   // Prev is offered from record 2 on. Record 1, or a fullrecno that defaults to 0, gets "noprev".
   if(fRecno > 1) {
     user.put("prevrecno", String.valueOf(fRecno - 1));
     user.put("PrevRec",styles.get("anchors","prevrec"));
   } else {
     user.put("prevrecno", "");
     user.put("PrevRec",styles.get("anchors","noprev"));
   }
	 
	if (zDb != null && zDb.fFullText()) {
		user.put("FullTextLink",styles.get("anchors","fulltextbutton"));
	} else {
		user.put("FullTextLink","");
	}
	
	// The null check must come first, because ILLServiceName is only called on a database that was
	// found. A service name of "NONE" hides the ILL link.
	if (zDb != null && !zDb.ILLServiceName().equals("NONE")) {
		// set ILL Link
		user.put("ILLLink",styles.get("anchors","illrequestbutton"));
		user.put("IllDbName", displayDbName);
		user.put("IllLongName", displaylongdbname);
	} else {
		user.put("ILLLink", "");
	}
	

		
    // If search is sorted, show the sort message on the results line
    if (zUser.isSorted(resultSet)) {
		tmpStr.append("<TR>\n<td valign=\"top\" align=\"left\">");
		tmpStr.append("&StyleTable.fonts.recordDisplayInfo;");
		tmpStr.append(Sorts.getSortResultMessage(user, resultSet));
		tmpStr.append("</font>");
		tmpStr.append("</td><td valign=\"top\" align=\"right\">");
		tmpStr.append(illMsg);
		tmpStr.append(" ");
		tmpStr.append("</td></tr>");
      
    } else if (illMsg.length() > 0){
	    // If message to display, build MSG row, else leave blank
		tmpStr.append("<tr>\n<td> </td>");
		tmpStr.append("<td valign=\"top\" align=\"right\">");
		tmpStr.append(illMsg);
		tmpStr.append("</td></tr>");
		
	 }
	 // Stays empty when the search is not sorted and there is no message.
	 user.put("headermessages", tmpStr.toString());
	 
	 user.out.println(1, method, "Exit method.");
  }
}

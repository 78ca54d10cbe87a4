/*
 * Prepares the values that the full-record page substitutes. It reads the current record number
 * and result set from the user state and counts postings to decide whether next and previous links
 * apply. It then inspects the first unformatted record to choose the full-text and ILL buttons,
 * and finally builds header HTML that refers to those values as entities. All values pass through
 * the shared user state, so NextRec, PrevRec and ILLLink must be stored before the header that
 * names them is rendered.
 */
package ORG.fenrotra.obi;

import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.jassi.access.AccessUserData;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.webz.ZUserData;
import ORG.fenrotra.z39.DbPresentData;

import java.util.Vector;

/**
 * Gathers user data from the <tt>UserStateObject</tt> to be substituted into
 * the <tt>fullscreen</tt> web page when appropriate: <p>
 * getting the next and previous records (if any) from the result set, 
 * determining whether the database supports full text, <p>
 * and creating the html for the full-text hotlink button.
 */
public class fullscreen implements JavaPage {

  public void runit(RequestManager rMngr) {
    String method = "fullscreen.runit()";

    UserStateObject user = rMngr.user;
    StyleTable styles = (StyleTable) user.get("StyleTable");
    ZUserData zUser = ZUserData.get(user);
    ZDb zDb = null;
    int fullrecno = user.getInt("fullrecno", 0);
    int postings = 0;
    int searchRequestNumrecs = user.getInt("srchnumrecs", 0);
    String resultSet = (String)user.get("resultset");

    user.out.println(1, method, "Enter method.");

    user.put("CurrentPage", "Full");
    user.put("resultsDisplay", 0);
    user.put("tempbookmarkrecno", user.getInt("fullrecno"));

    String dbname = (String) user.get("displaydbname");
    zDb = zUser.getZDb(dbname);

    // Servers that deduplicate report postings for the whole result set; for other servers the
    // count is taken only for the displayed database.
    if (zDb.zServer().fCanDoDedup())
    	postings = zUser.getTotalPostings(resultSet);
    else
    	postings = zUser.getPostings(resultSet, zDb.name());

    // put the relative record id's into user for future use
    if (fullrecno + 1 <= postings) {
      // A next record exists while fullrecno+1 is within postings: with 10 postings, record 9 gets
      // nextrecno "10", while record 10 gets an empty nextrecno and the nonext anchor.
      user.put("nextrecno", String.valueOf(fullrecno + 1));
      user.put("NextRec", styles.get("anchors", "nextrec"));
    } else {
      user.put("nextrecno", "");
      user.put("NextRec", styles.get("anchors", "nonext"));
    }

    // Record numbers start at 1, so record 1 (or the default 0) gets the noprev anchor and an
    // empty prevrecno.
    if (fullrecno > 1) {
      user.put("prevrecno", String.valueOf(fullrecno - 1));
      user.put("PrevRec", styles.get("anchors", "prevrec"));
    } else {
      user.put("prevrecno", "");
      user.put("PrevRec", styles.get("anchors", "noprev"));
    }

    // check the first record returned and see what's available
    Vector datarecs = (Vector) user.get("UnformattedRecordData");
    DbPresentData r = null;
    if (datarecs != null) {
      // Only the first record is inspected, and zDb is replaced by that record's database, so its
      // flags rather than displaydbname decide the full-text and ILL links.
      r = (DbPresentData) datarecs.elementAt(0);

      zDb = zUser.getZDb(r.dbName());
      if (zDb != null) {
      	if (zDb.fFullText()) {
        	user.put("FullTextLink", styles.get("anchors", "fulltextbutton"));
      	} else
        	user.put("FullTextLink", "");

			// see if we have an ILL link to be made available
			if (! zDb.ILLServiceName().equals("NONE")) {
        		// A profiled ILL service needs a user authorized by name and an illserver entry
        		// for this database. An unauthorized user sees the ILLProfiled message instead of
        		// a button, and a missing entry leaves the link empty.
        		if (zDb.ILLServiceName().equalsIgnoreCase("profiled")) {
        			AccessClient accessClient = AccessUserData.get(user);
        			if (accessClient.authorizedByName()) {
        				String UDB = (String) accessClient.get("illserver", "dbname", r.dbName(), "instdbill");
        				if (UDB != null) {
            				user.put("ILLLink", styles.get("anchors", "illrequestbutton"));
          					user.put("IllDbName", r.dbName());
          					user.put("IllLongName",zUser.getZDb(r.dbName()).longName());
        				} else
        					user.put("ILLLink", "");
        			} else
        				user.put("ILLLink", styles.get("messages", "ILLProfiled"));
        		} else {
		  			// Any service name other than NONE or profiled offers the request button
		  			// without an authorization check.
		  			user.put("ILLLink", styles.get("anchors", "illrequestbutton"));
          			user.put("IllDbName", r.dbName());
          			user.put("IllLongName",zUser.getZDb(r.dbName()).longName());
        		}
			} else {
				user.put("ILLLink", "");
			}
      }
    }

    StringBuffer newhdr = new StringBuffer();
    // The header carries entity references such as &PrevRec; and &ILLLink;, which are resolved
    // later from the user values stored above.
    String recno = "&StyleTable.fonts.recordDisplayInfo;Record: " + fullrecno + "</font>";
    newhdr.append("<tr>\n");
    newhdr.append("<td valign=\"center\">");
    newhdr.append(recno);
    newhdr.append("</td>\n");
    newhdr.append("<td valign=\"center\" align=\"right\">");

    // More postings than the records per search request means paging, so the jump bar takes the
    // right cell and the navigation moves to a second row. For example, 50 postings with
    // srchnumrecs 10 takes this branch, while 8 postings with 10 does not.
    if (postings > searchRequestNumrecs) {
      newhdr.append("&StyleTable.JumpBar.gadget;");
      newhdr.append("</td></tr>\n");
      newhdr.append("<tr><td align=\"left\" valign=\"top\">");
      newhdr.append("&PrevRec; &NextRec; &StyleTable.anchors.resultsbutton;");
      newhdr.append("</td><td align=\"right\" valign=\"top\">");
      newhdr.append("&StyleTable.Anchors.ViewBookMarks; &ILLLink;");
      newhdr.append("</td></tr>");
    } else {
      newhdr.append("&StyleTable.Anchors.ViewBookMarks; &ILLLink;");
      newhdr.append("</td></tr>");
      newhdr.append("<tr><td align=\"left\" valign=\"top\">");
      newhdr.append("&PrevRec; &NextRec; &StyleTable.anchors.resultsbutton;");
      newhdr.append("</td><td>&nbsp;</td></tr>");
    }
    user.put("topheader", newhdr.toString());
    user.out.println(1, method, "Exit method.");
  }
}

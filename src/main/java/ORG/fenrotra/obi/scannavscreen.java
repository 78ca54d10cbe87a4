/*
 * Builds an HTML table listing the databases in the user's "dbname" value and stores it in the
 * user state under "ScanDbs". runit reads the style font, the dbname string and the topic, then
 * picks one of two builders. A non-empty topic selects buildTopicDbList, which groups matching
 * databases under each topic's long name. Otherwise buildIndividualDbList lists every database
 * under one Database or Databases heading. Both builders use the screenDbList buffer and the font
 * and zUser fields that runit sets, so runit must run before either builder.
 */
package ORG.fenrotra.obi;

import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.obi.util.TopicEntry;
import ORG.fenrotra.obi.util.Topics;
import ORG.fenrotra.webz.ZUserData;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
  * scannavscreen.java
  *
  * Builds the HTML for the database list shown on the scan navigation
  * screen and stores it in the user state as "ScanDbs".
  */
public class scannavscreen implements JavaPage {
	UserStateObject user = null; 
	private ZUserData zUser;
	/**
	 * Reset to empty by each builder, so its contents hold only the most recent list.
	 */
	private StringBuffer screenDbList;
	private String dbname;
	private StringTokenizer dbList;
	private String name;
	/**
	 * Font-opening markup written before each database name; each row closes it with a literal
	 * </font>.
	 */
	private String font;


	public void runit(RequestManager rMngr) {
		String method="scannavscreen.java()";
		user = rMngr.user; 
		zUser = ZUserData.get(user);
		StyleTable styles = (StyleTable) user.get("StyleTable");
		font = (String) styles.get("fonts", "searchResultsInfo");

		// The builders split this value with StringTokenizer's default whitespace delimiters, so
		// it holds whitespace-separated database names.
		dbname = (String) user.get("dbname");
		String topicName = (String) user.get("topic");
		user.out.println(8, method, "Enter method.");

		// A null or empty topic falls through to the individual list; for example, "sci" uses the
		// topic layout and "" does not.
		if ((topicName != null) && (topicName.length() > 0)) {
			user.put("ScanDbs", buildTopicDbList(topicName));
		} else {
			user.put("ScanDbs",buildIndividualDbList());
		}

		user.out.println(8, method, "Exit method.");
	}

	/**
	  * Method buildTopicDbList()
	  *
	  * This routine builds Database Name html for topics search screens
	  *
	  * It is the Topic equivalent of method buildIndividualDbList()
	  */
	protected String buildTopicDbList( String topicName) {
		screenDbList = new StringBuffer("");
		// topicName may hold several whitespace-separated topics, and each one gets its own
		// heading and nested table.
		StringTokenizer searchTopics = new StringTokenizer(topicName);
		Vector userTopics = Topics.getUserTopics(user);
	
		screenDbList.append("<table width=\"60%\">");
	
		try {

		    while (searchTopics.hasMoreTokens()) {
			// Looks up this token in the user's topic list; the next line reads its dbNames
			// directly.
			TopicEntry tentry = Topics.findEntry(userTopics,
						 searchTopics.nextToken());

			Vector topicDbs = tentry.dbNames;
			// A topic with no database list adds no heading and no rows.
			if (topicDbs != null) {

				screenDbList.append( "<tr><td align=\"left\">");
				screenDbList.append("&StyleTable.fonts.recordDisplayLabel;")
						.append("<b>")
						.append(tentry.longName)
						.append("</b></font></td>");

				screenDbList.append( "<tr>")
						.append("<td><table>");

				// Shows only databases that are in both the user's dbname and the topic's list, in
				// dbname order; for example, dbname "a b c" with topic list [c, a] gives rows for
				// a, then c.
				StringTokenizer dbList = new StringTokenizer(dbname);

				try {

					while (dbList.hasMoreTokens()) {
						String name = dbList.nextToken();
						if (topicDbs.indexOf(name) != -1) {

							screenDbList.append("<tr><td>&nbsp;</td>")
								.append("<td align=\"left\">")
								.append(font)
								.append("<b>")
								.append(zUser.getLongDbName(name)) 
								.append("</b></font>")
								.append("</td></tr>");
						}
					}

				} catch (NoSuchElementException e) {
					// Each nextToken call follows a hasMoreTokens check; if the exception is
					// raised, the loop ends with the rows built so far.
					;
				}

				// Closes the nested per-topic table and its row, which keeps the outer table
				// balanced.
				screenDbList.append("</table></td></tr>");

			}
		    }

		} catch (NoSuchElementException e) {
			;
		}

		screenDbList.append("</table>");
		return screenDbList.toString();
	}

	/**
	  * Method buildIndividualDbList()
	  *
	  * This routine builds Database Name html for individual dbs
	  *
	  * It is the individual-database equivalent of method buildTopicDbList()
	  */
	protected String buildIndividualDbList() {

		StringTokenizer dbList = new StringTokenizer(dbname);
		screenDbList = new StringBuffer( "");
		// Chooses between a language-table entity and literal English text for the heading.
		boolean supportLang = user.getBoolean("supportLang");
	
		screenDbList.append( "<table width=\"60%\">")
					.append( "<tr><td align=\"left\">")
					.append("&StyleTable.fonts.recordDisplayLabel;");

		// The heading is singular only for exactly one token, so "a b" gives Databases, and so
		// does an empty dbname.
		if (dbList.countTokens() == 1) {
			if (supportLang) {
				screenDbList.append("<b>&LangTable.textlabels.Database;</b></font></td></tr>");
			} else {
				screenDbList.append("<b>Database</b></font></td></tr>");
			}
		} else {
			if (supportLang) {
				screenDbList.append("<b>&LangTable.textlabels.Databases;</b></font></td></tr>");
			} else {
				screenDbList.append("<b>Databases</b></font></td></tr>");
			}
		}
	
		screenDbList.append("<tr><td><table>");
		
		try {

			// Every database in dbname gets a row, in order, with no topic filtering.
			while (dbList.hasMoreTokens()) {
				String name = dbList.nextToken();
				screenDbList.append( "<tr><td>&nbsp;</td>")
						.append("<td align=\"left\">")
						.append(font)
						.append("<b>")
						.append(zUser.getLongDbName(name))
						.append("</b></font>")
						.append("</td></tr>");
			}

		} catch (NoSuchElementException e) {
			;
		}

		screenDbList.append("</table></td></tr>");
		screenDbList.append( "</table>");

		return screenDbList.toString();
	}
}

/*
 * Turns a chosen topic area into database names and a group, then runs the inherited QUERY against
 * them. It also records the current search screen for the active tab. With no topic, or no
 * database for the topic, it sets a message and code and goes to the bad page.
 */
package ORG.fenrotra.obi.extverb;

import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.obi.util.Topics;
import ORG.fenrotra.webz.QUERY;
import ORG.fenrotra.webz.WebZErrors;

public class TopicQuery extends QUERY {
	@Override
	public void runit (RequestManager rMngr) {
		final String method = "TopicQuery.runit()";

		String dbname = null;
		String dbGroup = null;
		String topicName;

		user = rMngr.user;
		widgets = rMngr.action.widgets;

		boolean supportLang = user.getBoolean("supportLang");

		user.out.println(1, method, "Enter method.");

		topicName = widgets.getAll( "TopicArea" ); // may return null

		StyleTable styles = (StyleTable)user.get( "StyleTable" );
		int active;
		active = widgets.getInt("active", 0);
		
		// Looks up pages/searchactiveN in the style table and defaults to html/dblist.html. For
		// example, active 2 with no entry gives html/dblist.html?active=2.
		String searchPage = (String)styles.get("pages", "searchactive"+active );
		if (searchPage == null || searchPage.length() == 0 )
			searchPage = "html/dblist.html";
		searchPage = searchPage + "?active="+active;
		user.put("CurrentSearchScreen", searchPage );
		user.put("CurrentPage", "Search" + active );
		user.put("active", active );
		
        if (topicName == null) {
			if (supportLang)
          user.put("msg", "&LangTable.errormsg.notopics;");
			else
				user.put("msg", "No Topic(s) chosen for your search.");
        user.put("code", 0);
			rMngr.makeNext(widgets.get("bad"));
		} else {
      // Topics resolves names from the stored topic. A null dbname means none matched and is
      // reported as webzNoDatabaseNameFound.
      user.put("topic", topicName);
      dbname = Topics.getDbnameFromTopics(user, topicName);
      dbGroup = Topics.getDbgroupFromTopics(user, topicName);
			
			if (dbname == null) {
        user.put("msg", WebZErrors.msg(user.getBoolean("supportLang"), WebZErrors.webzNoDatabaseNameFound));
        user.put("code", WebZErrors.webzNoDatabaseNameFound);
				rMngr.makeNext(widgets.get("bad"));
			} else {
				widgets.addElement("dbname", dbname);
				widgets.addElement("dbgroup", dbGroup);
				user.out.println(8, method, "Do a QUERY for records in: db:"+dbname+" dbgroup definition: "+dbGroup);
				super.runit(rMngr);
				user.out.println(1, method, "Exit method.");
			}
		}
	}
}

package ORG.fenrotra.obi;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.obi.util.TopicEntry;
import ORG.fenrotra.obi.util.Topics;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.webz.ZUserData;

public class searchscreen implements JavaPage {
	protected UserStateObject user = null;
	protected ZUserData zUser = null;
	protected ZDb zDb = null;
	protected DataPairs widgets = null;
		   
	
	public void runit(RequestManager rMngr) {
		String method="searchscreen.runit()";
		user = rMngr.user; 
		widgets = rMngr.action.widgets;
		zDb = null;
		zUser = ZUserData.get(user);

		Topics.getUserTopics(user);
		TopicEntry thisTopic = null;

		String topicName = widgets.get("topic");
		String name = null;
		String dbname = null;
		String dbGroup = null;
		String resultset = (String) user.get("resultset");
		StringBuffer newDb = null;

		int newDBFlag = widgets.getInt("dbchoice", 0);

		user.put("searchresultsnumrecs", 10);

		// if this is a brand new db, clear out prior info.
		if (newDBFlag == 1) {
			user.put("pre_resultset", resultset);
			user.put("dbname", "");
			user.remove("displaydbname");
			user.remove("displaylongdbname"); 
			user.put("topic", "");
		}

		// topics are handled differently.
		if (topicName != null) {
			user.put("topic", topicName);
		} else {
			topicName = (String) user.get("topic");
		}

		if (user.out.traceOn(8))
			user.out.println("searchscreen", "setting dbname to " + dbname);

		if ((topicName != null) && (topicName.length() > 0)) {
			// Any nonzero dbchoice, not only 1, looks the databases up from the topic again.
			if (newDBFlag != 0) {
				dbname = Topics.getDbnameFromTopics(user, topicName);
				dbGroup = Topics.getDbgroupFromTopics(user, topicName);	
				if (dbname != null) {
					widgets.removeAll("dbname");
					widgets.addElement("dbname", dbname);
					widgets.removeAll("dbgroup");
					widgets.addElement("dbgroup", dbGroup);
				}
				if (user.out.traceOn(8)){
					user.out.println("searchscreen", "setting dbname to " + dbname);
					user.out.println("searchscreen", "setting dbgroup to " + dbGroup);
					user.out.println("setting topic to " + topicName);
				}

			} else {

				dbGroup = Topics.getDbgroupFromTopics(user, topicName);	

				// for deduped searches, work from the original result set
				if (zUser.isDeduped(resultset)) {
					resultset = zUser.getOriginalResultSetForDedupedSearch(resultset);
				}

				String dbnameFromResultSet = zUser.getDbName(resultset); // db name from the resultset...

				// is it a refine? (the current result set is newer than the one
				// saved when the database was chosen)
				String pre_resultset = (String) user.get("pre_resultset");
				int pre;

				// Result set names are compared as integers, and null counts as 0. With pre "3"
				// and now "5" the search is a refine, so the database comes from the result set.
				if (pre_resultset == null){
					pre = 0;
				} else {
					pre = Integer.parseInt(pre_resultset);
			 	}

				int now;
				if (resultset == null){
					now = 0;
				} else {
					now = Integer.parseInt(resultset);
				}

				if (pre < now) {
					// if so, use db from the current resultset
					dbname = dbnameFromResultSet;
				} else { // otherwise use the stored dbname
					dbname = (String) user.get("dbname");
				}
				// The request's dbname and dbgroup are replaced only when a dbname was found.
				// Otherwise the widgets keep what the request sent.
				if (dbname != null) {
					widgets.removeAll("dbname");
					widgets.addElement("dbname", dbname);
					widgets.removeAll("dbgroup");
					widgets.addElement("dbgroup", dbGroup);
				}
			}	
		}
		// Without a topic, the databases come straight from the request widgets.
		zDb = zUser.setDbFromWidgets(widgets); // fetch the actual Db object(s).

		user.put("longdbname", zDb.longName());
   }

}

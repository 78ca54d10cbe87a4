package ORG.fenrotra.obi;

import ORG.fenrotra.jassi.JaSSI;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.obi.util.TopicEntry;
import ORG.fenrotra.obi.util.Topics;
import ORG.fenrotra.webz.WebZUserHistory;
import ORG.fenrotra.webz.ZUserData;
import ORG.fenrotra.z39.DbResults;

import java.util.Enumeration;
import java.util.Vector;

/**
* Orders the database results of a search and sets the results page to show.
*/

public class resultsframescreen implements JavaPage{

  /**
   * Zero postings send the user to refine and clear firstDB. Otherwise the database results are
   * reordered by the style's DbResults type, and the first database with records becomes the
   * default.
   */
  public void runit(RequestManager rMngr) {

	String method = "resultsframescreen.runit()";
	UserStateObject user = rMngr.user;
	ZUserData zUser = ZUserData.get(user);
	StyleTable style = (StyleTable)user.get("StyleTable");
   String type = (String)style.get("DbResults", "type");
	String localdb = null;
	String topicName = null;   
	String resultSet = (String)user.get("resultset");
	StringBuffer tmpStr = null;
  	String pagename = null;
  	String namespace = JaSSI.getNameSpace();
	DbResults [] searchResults = 	zUser.getSearchResults(resultSet);
	DbResults [] newSearchResults = null;
	DbResults [] oldSearchResults = null;
	TopicEntry entry = null;
	Vector list = null;
	Vector userTopics = null;
	Vector historyList = null;
	WebZUserHistory history = null;
	
	user.out.println(1, method, "Enter method.");

   if (zUser.getTotalPostings(resultSet) == 0)
   {
		// No records found, go to refine
		pagename  = (String) style.get("pages", "refine");
		// A missing page name uses the built-in default. A name without the namespace gets it
		// prepended, so "html/x.html" becomes namespace + "html/x.html?&context;".
		if (pagename.length() == 0) {
			pagename = namespace + "html/refine.html?&context;";
      } else if (!pagename.startsWith(namespace)) {
			pagename = namespace + pagename + "?&context;";
      } else {
			pagename += "?&context;";
      }
		user.put("newResults", pagename);
		user.put("CurrentPage", "Results");
		
		// on goto to next page, clear the firstDB value
		user.remove("firstDB");
		return;
   }

	// type decides how results are ordered: rotate or topic
	if (type == null) {
		// A missing type becomes empty so the comparisons below don't throw. Any type other than
		// rotate or topic leaves list null.
		type = "";
	}

	if (searchResults != null) {
 		if (type.equalsIgnoreCase("rotate")) {
			oldSearchResults = (DbResults[])user.get("searchResults");	
			localdb = (String) style.get("defaults", "localdb");
			list = buildList(searchResults, oldSearchResults, localdb);
		} 	
			
		if (type.equalsIgnoreCase("topic")) {

			topicName = (String)user.get("topic");
			userTopics	= Topics.getUserTopics(user);
			entry = Topics.findEntry(userTopics, topicName);	
			list = buildList(searchResults, entry );
		}
	}

	if (list != null) {
			
		newSearchResults = new DbResults[list.size()];
		
		list.copyInto(newSearchResults);

		historyList = user.history();
		
		history = WebZUserHistory.findEntry(historyList, 
			WebZUserHistory.SEARCH, resultSet );

		// The reordered array is stored on the history entry for this result set so that later
		// pages see the same order.
		history.setDbResults(newSearchResults);

		// The next rotate call reads this back as the old order, so each visit rotates from the
		// order last shown.
		user.put("searchResults", newSearchResults);		  
	     
		// find first db with record... and set it to the default db
		for (int i =0; i < newSearchResults.length; i++) {

			// Only the first database with postings sets the defaults. The break stops later ones
			// from overwriting firstDB.
			if (newSearchResults[i].postings() > 0) {
				user.put("newResults", (String) style.get("anchors", "newresults"));

				user.put("srchnumrecs", user.get("searchresultsnumrecs"));
	
				// Set default to 1 on rotate
				user.put("resultsrecno", "1");
					
				// save default db
				user.put("firstDB", newSearchResults[i].dbName());
				break;
			}
		}
	} else {

		// check that Search or History called this page		  
		String callingPage =(String)user.get("CurrentPage");
 		// This is reached when no reordering took place. Only these calling pages are sent on to
 		// the brief display.
 		if (callingPage.startsWith("Search") 
			|| callingPage.equals("History") 
			|| callingPage.equals("ScanResults")
			|| callingPage.equals("Results")) {

			pagename  = (String) style.get("pages", "briefdisplay");
			if (pagename.length() == 0) {
				pagename = namespace + "html/results.html?&context;";
			} else if (!pagename.startsWith(namespace)){
				pagename = namespace + pagename + "?&context;";
			} else {
				pagename += "?&context;";
			}
			
			user.put("newResults", pagename);
		}
	}
	      
	user.out.println(1, method, "Exit method.");
  }

  /**
  * Funciton for building a Vector list of database results.  It takes 
  * a new dbresults array, compares it with an array that has previous 
  * results, and builds a Vec of dbresult object.
  */
	protected Vector buildList(DbResults[]	newList, DbResults[] oldList,	
		String localdb){

		String 	dbName = null;
		Vector 	list = null;
		DbResults [] tmpList = null;
		DbResults [] unknownList = new DbResults[newList.length];
		DbResults dbResult = null;
		boolean	localdbfound = false;
		int j = 0;
		int i = 0, k = 0;
		boolean found = false;
		
		// An empty result gives null, and the caller then takes its no-reorder branch.
		if (newList.length == 0) {
			return null;
		}
		
		list = new Vector(newList.length);
		
		// A single result is returned as is, with no reorder or rotation.
		if (newList.length == 1) {
      	list.addElement(newList[0]);
		} else {
		   
		//get new dbnames and order by old order. Put unknowns at the end of list.
		if(oldList != null) {
			tmpList = new DbResults[oldList.length];
		} else {
			tmpList = new DbResults[newList.length];
		}

		if(oldList != null) {
			for (i = 0; i < newList.length; i++) {
				found = false;
				dbName = newList[i].dbName();
			
				for (j = 0; j < oldList.length; j++) {
					if (dbName.equals(oldList[j].dbName())) {
						// Indexing by old position keeps the previous order. Databases missing
						// from the old list are collected in their new order and appended after
						// it.
						tmpList[j] = newList[i];
						found = true;
						break;
					}
				}
			
				if (found == false) {
					unknownList[k++] = newList[i];
				}
			}

			// Add previous known db records if any were found.
			for (i=0 ;i < tmpList.length;i++) {
				if (tmpList[i] != null) {
					list.addElement(tmpList[i]);	
					}
			}
			
			for (i =0; i < unknownList.length; i++) {
				if (unknownList[i] != null) {
					list.addElement(unknownList[i]);
				}
			}
		} else {
			// This is a new search, no sorting of newlist.
			for (i = 0; i < newList.length; i++) {
				list.addElement(newList[i]);
			}
		}
		/*
			Always put localdb at the front of list... if has a record for this 
			call.
		*/

		if (localdb != null) {

			i = 0;
         Enumeration e = list.elements();
         while (e.hasMoreElements()) {
          	dbResult = (DbResults)e.nextElement();
				if (dbResult.dbName().equals(localdb)) {
					// The local database is moved to the front so that the rotation below never
					// moves it.
					if (list.indexOf(dbResult) != 0) {
						list.removeElement(dbResult);
						list.insertElementAt(dbResult, 0);
					}
					
					localdbfound = true;
					break;
				}
				i++;
			}
		}
		
		// Rotate: move the first entry after localdb (if found) to the end
		i = 0;		
		// Rotation example: [A,B,C] becomes [B,C,A]. With local database L found, [L,A,B] becomes
		// [L,B,A].
		if (localdbfound) {
		 	i = 1;
		}
		
		
		dbResult = (DbResults)list.elementAt(i);
		list.removeElementAt(i);
		list.addElement(dbResult);

	}
	return list;
  }

  /**
  * Function for ordering database results by the databases of a topic
  */
  protected Vector buildList (DbResults[] newList, TopicEntry entry){
  	int j = 0;
	int i = 0;
	Vector list = null;
	Vector topicList = null;
	String dbname = null;
			
  	// Fewer than two results, or no matching topic, gives null and leaves the order unchanged.
  	if (newList.length <= 1) {
		return null;
	}
	
	list = new Vector(newList.length);
	
	if 	(entry == null) {
		return null;
	}

	topicList = entry.dbNames();
	
	Enumeration e = topicList.elements();
	
	// The order follows the topic's database names. Results whose database is not in the topic are
	// left out of the list.
	while (e.hasMoreElements()) {
		dbname = (String)e.nextElement();
		
		for (i=0; i < newList.length; i++) {
			if (dbname.equals(newList[i].dbName())) {
				list.addElement(newList[i]);
			}
		}
	} 
	
	return list;
 }
}

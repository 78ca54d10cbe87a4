/*
 * Fills the brief-results navigation with the limit line, the sort link and the expand link, based
 * on the result set's database and the user's topics. Each value is stored in user state as markup
 * or an empty string, so the template can expand it without checks.
 */
package ORG.fenrotra.obi;

import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.obi.util.Topics;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.webz.ZUserData;

import java.util.Vector;

/**
* Build divisions for buttons through display logic.
* 
*/

public class resultsnavscreen implements JavaPage {

  public void runit(RequestManager rMngr) {
    String method = "resultsnavscreen.runit()";
    UserStateObject user = rMngr.user;
    ZUserData zUser = ZUserData.get(user);
	String resultSet = (String)user.get("resultset");
    Vector		userTopics	= Topics.getUserTopics(user);
	ZDb zDb = null;
	String dbname = null;
    String limit = null;
	// Defaults to -1 when postings is absent, and the sort test below treats that like one or
	// fewer records.
	int postings = user.getInt("postings", -1);
    boolean supportLang = user.getBoolean("supportLang");
		
    user.out.println(1, method, "Enter method.");

	// for main search brief display... use all postings
	user.put("CurrentPostings",user.get("postings"));

		
    /* set limit info line */
    resultSet = (String)user.get("resultset");
	// The result set's database name drives both the sort check and the expand check.
	dbname = zUser.getDbName(resultSet);
    limit = zUser.getDisplayQueryLimits(resultSet);
		
    if (limit != null && limit.length() > 0) {
      if (supportLang)
      {
          user.put("LimitInfo", "<br>&StyleTable.fonts.searchResultsInfo;<i>&LangTable.textlabels.limitedby; </i>" + limit + "</font>");
      } else {
        user.put("LimitInfo", "<br>&StyleTable.fonts.searchResultsInfo;<i>limited by </i>" + limit + "</font>");
      }
    } else {
        user.put("LimitInfo", "");
    }
		 
    /* sort anchor */
    if (postings <= 1) {
      user.put("SortLink", "");
	} else {
		// Sort is offered only when the database supports it and the postings fit its sort limit;
		// for example, 600 postings against a limit of 500 leaves SortLink empty.
		zDb = zUser.getZDb(dbname);
		
      if (zDb != null && zDb.fCanDoSort() && 
          postings <= zDb.sort().maxSortRecords()) {

        user.put("SortLink", "&StyleTable.anchors.sort;");
      } else {
			user.put("SortLink", "");
		}
	}
		
		/* expand anchor */
		if (dbname != null && 
			dbname.indexOf(" ") == -1 &&
			!Topics.relatedTopics(userTopics, dbname).isEmpty()) {

			// Expand is offered only for a single database name (one with no space) that has
			// related topics among the user's topics.
			user.put("ExpandLink", "&StyleTable.anchors.expand;");

		} else {
			user.put("ExpandLink", "");
		}

		user.out.println(1, method, "Exit method.");
	}
}

package ORG.fenrotra.obi;

import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.obi.util.Sorts;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.webz.ZUserData;

/**
* resultsinfoscreen sets deduped and sorted info from the search element.
*/

public class resultsinfoscreen implements JavaPage {

  public void runit(RequestManager rMngr) {
    String method = "resultsinfoscreen.runit()";
		UserStateObject user = rMngr.user;
		ZUserData zUser = ZUserData.get(user);

		String resultSet = (String)user.get("resultset");
		int postings		= zUser.getTotalPostings(resultSet);
		String dbname = zUser.getDbName(resultSet);
		String limit = null;
		ZDb zDb = null;
        boolean supportLang = user.getBoolean("supportLang");
		
		user.out.println(1, method, "Enter method.");
		
		// set default currentpostings.  It can be overwritten by sort pages.
		user.put("CurrentPostings", postings);
		
		// set dbname in case of single database search.
		if (!user.get("dbname").equals(dbname)) {
			user.put("dbname", dbname);
			user.put("displaydbname", dbname);
		}

		/* set limit info line */
		limit = zUser.getDisplayQueryLimits(resultSet);
		if (limit != null && limit.length() > 0) {
            if (supportLang)
            {
                user.put("LimitInfo", "<br><i>&LangTable.textlabels.limitedby; </i>" + limit);
            } else {
                user.put("LimitInfo", "<br><i>limited by </i>" + limit);
            }
		} else {
			user.put("LimitInfo", "");
		}
			 
		// If search is sorted, show the sort message
		if (zUser.isSorted(resultSet)) {

			user.put("SortInfo", "<p>" + Sorts.getSortResultMessage(user, resultSet) );
		} else {
			user.put("SortInfo", "");
		}
			
		/* sort anchor */
		if (postings <= 1) {
			user.put("SortLink", "");
		} else {
			zDb = zUser.getZDbFromSearch(resultSet);
			if (zDb != null && zDb.fCanDoSort() && 
				 postings <= zDb.sort().maxSortRecords()) {

				user.put("SortLink", "&StyleTable.anchors.sort;");
			 } else {
				user.put("SortLink", "");
			 }
		}

		/* set unique result info */
		if (zUser.isDeduped(resultSet))  {
				user.put("DedupInfo", " Unique");
		} else {
             user.put("DedupInfo","");
        }

		user.out.println(1, method, "Exit method.");
	}
}

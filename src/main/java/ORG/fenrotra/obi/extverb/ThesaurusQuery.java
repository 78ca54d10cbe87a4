/*
 * Runs the inherited QUERY with numrecs forced to 0, then fetches every posting of the result set
 * in format F through a FETCH verb. When the search finds nothing, the t-prefixed status values
 * are copied into code, msg, zcode and zmsg and no fetch is made.
 */
package ORG.fenrotra.obi.extverb;

import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.webz.FETCH;
import ORG.fenrotra.webz.QUERY;

public class ThesaurusQuery extends QUERY {
	@Override
	public void runit(RequestManager rMngr ) {
		final String method = "ThesaurusQuery.runit()";
		
		user = rMngr.user;
		widgets = rMngr.action.widgets;
		
		user.out.println(1, method, "Enter method." );
		
		int postings = 0;

    widgets.replaceElement("numrecs", "0");
		super.runit(rMngr);

		postings = user.getInt("tpostings", 0);

		if (postings <= 0) {
      user.put("code", user.get("tcode"));
      user.put("msg", user.get("tmsg"));
      user.put("zcode", user.get("tzcode"));
      user.put("zmsg", user.get("tzmsg"));
			user.out.println(8, "No Records Returned from search");
			user.out.println(1, method, "Exit method.");
			return;
		}

    String resultset = (String) user.get("tresultset");
		StringBuffer command = new StringBuffer();
		FETCH theFETCH = new FETCH();

		// Unlike the term finder thesaurus fetch, the count is not capped: numrecs is the full
		// postings count, starting at record 1.
		command.append("/FETCH?");
		command.append("format=F");
		command.append(":numrecs=");
    command.append(postings);
		command.append(":resultset=");
    command.append(resultset);
		command.append(":recno=1");
		
		try {
			theFETCH.runit(rMngr, command.toString());
		} catch (Exception e) {
			user.out.println("Error doing ThesaurusQuery (FETCH)");
			return;
		}
		
		user.out.println(1, method, "Exit method.");
	}
}

/*
 * Builds a related term list for a search on one database. runit saves the user's termA to termC
 * and strips the routing and database widgets. It then calls getTermList against the database's
 * thesaurus when one is configured, and against the database itself otherwise or when that attempt
 * fails. getTermList turns the widgets into a /QUERY command, runs it, and on hits runs a /FETCH
 * of the result set, leaving rt values in the user state. The next or bad page is then chosen from
 * the tzcode those verbs leave behind.
 */
package ORG.fenrotra.obi.extverb;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.webz.FETCH;
import ORG.fenrotra.webz.QUERY;
import ORG.fenrotra.webz.TermFinderInfo;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.webz.ZUserData;

import java.util.StringTokenizer;

public class TermFinderQuery implements JavaPage {
  private UserStateObject user;
  private DataPairs widgets;
  private ZUserData zUser;
  /**
   * Reassigned by getTermList to the database it searches, so after a thesaurus attempt it no
   * longer refers to the requested database.
   */
  private ZDb zdb;
	// term refinement
	private String origTermA;
	/**
	 * The original terms are captured before getTermList removes termA to termC, so the fallback
	 * search can rebuild them from the same input.
	 */
	private String origTermB;
	private String origTermC;
  
	public void runit (RequestManager rMngr) {
    final String method = "TermFinderQuery.runit()";
		boolean done;
		String dbname;
		String bad;
		String next;
		String thesaurus;
		
		user = rMngr.user;
		widgets = rMngr.action.widgets;

    dbname = widgets.get("dbname");
    next = widgets.get("next");
    bad = widgets.get("bad");
    thesaurus = null;
		done = true;
		
		user.out.println(1, method, "Enter method.");

    user.put("termlistrecno", 0);

    user.remove("fromfull");

		// zap out these widgets before building the term list query
    widgets.removeAll("next");
    // Removed so that the widget list, later serialized as the QUERY command, carries only search
    // parameters. next and bad were read just above.
    widgets.removeAll("bad");
    widgets.removeAll("dbname");
    widgets.removeAll("dbgroup");
    origTermA = widgets.get("termA");
    origTermB = widgets.get("termB");
    origTermC = widgets.get("termC");

		zUser = ZUserData.get(user);
    zdb = zUser.getZDb(dbname);

			// searches over several databases don't support RTL searching....
      if ((dbname != null) && (dbname.indexOf(" ") == -1) && (zdb != null) && (zdb.termFinderInfo() != null)) {
      // if there is not thesaurus database, just do a search in the original database
				if (zdb != null) {
          // A dbname with spaces, meaning several databases, or a database without term finder
          // info, takes the unsupported branch with code 23.
          thesaurus = zdb.db().thesaurusDb();
					if (thesaurus == null) {
						// just do a search in the original database
						done = getTermList(rMngr, dbname, false);
					} else {
						// The thesaurus is tried first. A false result (query error, no postings,
						// or fetch error) triggers the plain search in the requested database.
						done = getTermList(rMngr, thesaurus, true);

						// if that fails, do it in the original database
						if (!done) {
							done = getTermList(rMngr, dbname, false);
						}
					}
				} else {
					if (bad != null) {
						rMngr.makeNext(bad);
					}
				}
				
				// The QUERY and FETCH verbs report through t-prefixed user values. A positive
				// tzcode copies them into code, msg, zcode and zmsg and routes to bad; otherwise
				// control goes to next.
				int errorcode = user.getInt("tzcode");
				if (errorcode > 0) {
          user.put("code", user.get("tcode"));
          user.put("msg", user.get("tmsg"));
          user.put("zcode", errorcode);
          user.put("zmsg", user.get("tzmsg"));
					if (bad != null) {
						rMngr.makeNext(bad);
					}
				} else {
					rMngr.makeNext(next);
				}
				
				user.out.println(1, method, "Exit method.");
			} else {
        user.put("msg", "Related Term List not supported");
        user.put("code", 23);
				if (bad != null) {
					rMngr.makeNext(bad);
				}
			}
	}

	/**
	 * Returns true only when the query found postings and the fetch ran without an exception.
	 */
	private boolean getTermList(RequestManager rMngr, String dbname, boolean thesaurus) {
    final String method = "TermFinderQuery.getTermList()";

		user.out.println(1, method, "Enter method.");
		QUERY queryVerb = null;
		TermFinderInfo termFinderInfo;
		int postings = 0;
		
    // The info is taken from the target database, so the thesaurus's own term finder settings
    // apply to the thesaurus search.
    zdb = zUser.getZDb(dbname);
		termFinderInfo = zdb.termFinderInfo();

    // tdbname names the searched database. numrecs 0 goes on the query widgets because records are
    // fetched separately below.
    widgets.replaceElement("tdbname", dbname);
    widgets.replaceElement("numrecs", "0");

    widgets.removeAll("termA");
    widgets.removeAll("termB");
    widgets.removeAll("termC");
    
		if (termFinderInfo != null) {
      // With adjacency on and a non-phrase index, plain words are joined by w through filterTerm.
      // Each supplied term gets the term finder index abbreviation in its index widget.
      if ((origTermA != null) && (origTermA.length() > 0)) {
        if (termFinderInfo.useAdjacencyInTermFinderSearch && !termFinderInfo.termFinderSearchIndex.isPhrase()) {
          widgets.replaceElement("termA", filterTerm(origTermA));
        } else {
          widgets.replaceElement("termA", origTermA);
        }

        widgets.replaceElement("indexA", termFinderInfo.termFinderSearchIndex.getAbb());
      }
      if ((origTermB != null) && (origTermB.length() > 0)) {
        if (termFinderInfo.useAdjacencyInTermFinderSearch && !termFinderInfo.termFinderSearchIndex.isPhrase()) {
          widgets.replaceElement("termB", filterTerm(origTermB));
        } else {
          widgets.replaceElement("termB", origTermB);
        }
        widgets.replaceElement("indexB", termFinderInfo.termFinderSearchIndex.getAbb());
      }
      if ((origTermC != null) && (origTermC.length() > 0)) {
        if (termFinderInfo.useAdjacencyInTermFinderSearch && !termFinderInfo.termFinderSearchIndex.isPhrase()) {
          widgets.replaceElement("termC", filterTerm(origTermC));
        } else {
          widgets.replaceElement("termC", origTermC);
        }
        widgets.replaceElement("indexC", termFinderInfo.termFinderSearchIndex.getAbb());
      }
      } else {
        // Without term finder info, the saved terms go back unchanged and no index widgets are
        // set.
        if ((origTermA != null) && (origTermA.length() > 0)) {
          widgets.replaceElement("termA", origTermA);
        }
        if ((origTermB != null) && (origTermB.length() > 0)) {
          widgets.replaceElement("termB", origTermB);
        }
        if ((origTermC != null) && (origTermC.length() > 0)) {
          widgets.replaceElement("termC", origTermC);
        }
			}
		
		StringBuffer command = new StringBuffer();

		command.append("/QUERY");
		command.append(widgets.toString("=", "?", true));

		if (user.out.traceOn(8)) {
			user.out.println("TermList Query: " + command.toString());
		}
		
		try {
			queryVerb = new QUERY();
			queryVerb.runit(rMngr, command.toString());
		} catch (Exception e) {
			user.out.println("Error doing RTL (initial QUERY)");
			e.printStackTrace();
			return false;
		}

		// tpostings is read from the user state after the QUERY run; zero or missing counts as a
		// failed attempt.
		postings = user.getInt("tpostings", 0);

		if (postings <= 0) {
			user.out.println(8, "No Records Returned from search");
			user.out.println(1, method, "Exit method.");
			return false;
		}

		int numrecs = 0;
		
		// Thesaurus results are capped at 20 records: 57 postings fetch 20, and 7 fetch 7.
		// Otherwise the configured sampleSize is fetched whatever the postings.
		if (thesaurus) {
			numrecs = postings;
			if (postings > 20) {
				numrecs = 20;
			}
		} else {
			numrecs = termFinderInfo.sampleSize;
		}

    // These rt values tell later pages which result set, how many records and which format (B for
    // thesaurus, F otherwise) were fetched.
    String resultset = (String) user.get("tresultset");
    user.put("rtnumrecs", numrecs);
    user.put("rtresultset", resultset);
		
		FETCH theFETCH = new FETCH();

    // Gives for example /FETCH?format=B:numrecs=20:resultset=<name>:recno=1, starting at the first
    // record.
    command.setLength(0);
    command.append("/FETCH?");
		if (thesaurus) {
      user.put("rtformat", "B");
			command.append("format=B");
		} else {
      user.put("rtformat", "F");
			command.append("format=F");
		}
		command.append(":numrecs=");
    command.append(numrecs);
		command.append(":resultset=");
    command.append(resultset);
		command.append(":recno=1");
		
		try {
			theFETCH.runit(rMngr, command.toString());
		} catch (Exception e) {
			user.out.println("Error doing RTL (FETCH)");
			return false;
		}
		
		user.out.println(1, method, "Exit method.");
		return true;
	}

  /**
   * Inserts the w operator between adjacent plain words and leaves existing operators (w, n, with,
   * near, and, not, or, in any case) in place. "heart attack or stroke" gives "heart w attack or
   * stroke". The first token is copied without an operator test.
   */
  private final String filterTerm(String inTerm) {
    boolean lastIsOp = false;
    StringTokenizer t = new StringTokenizer(inTerm, " ");
    StringBuffer s = new StringBuffer(inTerm.length());
    while (t.hasMoreTokens()) {
      String trm;
      trm = t.nextToken();
      if (s.length() == 0) {
        s.append(trm);
        continue;
      }
      s.append(" ");
      if (trm.equalsIgnoreCase("w") ||
          trm.equalsIgnoreCase("n") ||
          trm.equalsIgnoreCase("with") ||
          trm.equalsIgnoreCase("near") ||
          trm.equalsIgnoreCase("and") ||
          trm.equalsIgnoreCase("not") ||
          trm.equalsIgnoreCase("or")) {
        s.append(trm);
        lastIsOp = true;
      } else {
        if (!lastIsOp) {  // join adjacent plain terms with the "w" operator
          s.append("w ");
        }
        s.append(trm);
        lastIsOp = false;
      }
    }
    return s.toString();
  }
}

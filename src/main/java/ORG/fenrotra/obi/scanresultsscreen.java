package ORG.fenrotra.obi;

import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.z39.TermInfo;

import java.net.URLEncoder;

/**
  * scanresultsscreen.java
  */
public class scanresultsscreen implements JavaPage {
	UserStateObject user = null; 
	StyleTable styles = null;
	TermInfo[] scanRes = null;
	String scanIndex = null;
	String lastQueryTerm = null;
	private int firsttermOffset = -1;
	private int lasttermOffset = -1;


	public void runit(RequestManager rMngr) {
		String method="scanresultsscreen.runit()";

		user = rMngr.user;
		scanRes = (TermInfo[]) user.get("scanresults");
		lastQueryTerm = (String)user.get("scanquery");
		scanIndex = (String)user.get("scanindex");
		styles = (StyleTable) user.get("StyleTable");
		boolean supportLang = (user.getBoolean("supportLang"));

		user.out.println(8, method, "Enter method.");

		user.put("CurrentPage" , "ScanResults");

		// parse out the actual scan query term so that it can 
		// be re-used in subsequent queries
		if ((lastQueryTerm != null) && (scanIndex != null)) {
			// Strips the index name and one separator character after it. For scanIndex "ti" and
			// query ti="war", pos is 0, so the substring starts at 0+2+1=3 and gives "war" with
			// its quotes.
			int pos = lastQueryTerm.indexOf(scanIndex);
			if (pos >= 0) {
				lastQueryTerm = lastQueryTerm.substring(pos + scanIndex.length() + 1);
				// Each surrounding quote is removed only if present, and each end is checked on
				// its own.
				if (lastQueryTerm.length() > 0 && lastQueryTerm.charAt(0) == '\"') {
					lastQueryTerm = lastQueryTerm.substring(1);
				}
				if (lastQueryTerm.length() > 0 && lastQueryTerm.charAt(lastQueryTerm.length() - 1) == '\"') {
					lastQueryTerm = lastQueryTerm.substring(0, lastQueryTerm.length() - 1);
				}
			}
			user.put("lastscanterm", lastQueryTerm);
		}
		else {
			user.put("lastscanterm", "");
		}

		if (scanRes != null) {

			// This call sets firsttermOffset and lasttermOffset, which start at -1. It must run
			// before the offsets are read below.
			buildPrevNextLinks();

			user.put("scaninfo",""); // remove existing messages

			// from the results, pick out the first and last Terms, if they're present
			if ((this.firsttermOffset<0) || (this.firsttermOffset >= scanRes.length)) {
				user.put("firsttermpostings","");
				user.put("firstterm","");
				user.put("firstdisplayterm","");
			}
			else {
				user.put("firsttermpostings",scanRes[firsttermOffset].termCount());
				user.put("firstterm",scanRes[firsttermOffset].Term());
				user.put("firstdisplayterm", scanRes[firsttermOffset].getText());
			}

			if ((this.lasttermOffset<0) || (this.lasttermOffset >= scanRes.length)) {
				user.put("lasttermpostings", "");
				user.put("lastterm","");
				user.put("lastdisplayterm", "");
			}
			else {
				user.put("lasttermpostings",scanRes[lasttermOffset].termCount());
				user.put("lastterm",scanRes[lasttermOffset].Term());
				user.put("lastdisplayterm", scanRes[lasttermOffset].getText());
			}
		}
		else {
			if (supportLang) {
				user.put("scaninfo", "&LangTable.msgs.noScanTerms;");
			} else  {
				user.put("scaninfo", "&StyleTable.messages.noScanTerms;");
			}
			user.put("PrevTerms","");
			user.put("NextTerms","");
			user.put("firsttermpostings", "");
			user.put("lasttermpostings", "");
			user.put("firstterm","");
			user.put("lastterm","");
			user.put("firstdisplayterm","");
			user.put("lastdisplayterm","");

			// An empty "refinescan" entry in the pages table falls back to the built-in refine
			// page.
			String refinePage = (String) styles.get("pages", "refinescan");
			if (refinePage.length() == 0) refinePage = "html/refinescan.html";
			rMngr.makeNext(refinePage);
		}

		user.out.println(8, method, "Exit method.");
	}

	/**
	  * Sets the style table values for "NextTerms" and "PrevTerms" (and the
	  * matching scan queries) depending on whether the last and first
	  * entries of the scan results hold real terms.
	  */
	protected void buildPrevNextLinks() {

		// skip entries without a term or without postings at both ends
		lasttermOffset = scanRes.length-1;
		firsttermOffset = 0;
		int i;

		// firsttermOffset counts the leading entries with no term or no postings. For [empty,
		// empty, "a"] it ends at 2.
		for (i=0; (i<scanRes.length) && ((scanRes[i].Term() == null) || (scanRes[i].termCount() <= 0)); i++) {
			firsttermOffset++;
		}

		for (i=scanRes.length-1; (i>=0) && ((scanRes[i].Term() == null) || (scanRes[i].termCount() <= 0)); i--) {
			lasttermOffset--;
		}

		// The Next link is offered only when no trailing entry was skipped. The next scan starts
		// from the last term.
		if (scanRes.length > 0 && lasttermOffset == scanRes.length-1) {
			// set next and nextterm values for scan
			this.user.put("NextTerms", styles.get("anchors", "nextscan"));
			this.user.put("nextterm","termsrch-" + URLEncoder.encode(scanIndex) + "=" + URLEncoder.encode(scanRes[lasttermOffset].Term()));
		}
		else {
			// no next scan
			this.user.put("NextTerms", styles.get("anchors", "nonext"));
			this.user.put("nextterm", "");
		}

		// The Prev link is offered only when no leading entry was skipped. The previous scan
		// starts from the first term.
		if (scanRes.length > 0 && firsttermOffset == 0) {
			// set prev and prevterm values for scan
			this.user.put("PrevTerms", styles.get("anchors", "prevscan"));
			this.user.put("prevterm","termsrch-" + URLEncoder.encode(scanIndex) + "=" + URLEncoder.encode(scanRes[firsttermOffset].Term()));
		}
		else {
			// no prev scan
			this.user.put("PrevTerms", styles.get("anchors", "noprev"));
			this.user.put("prevterm", "");
		}
	}
}

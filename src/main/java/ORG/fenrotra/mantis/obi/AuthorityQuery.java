/*
 * Runs an authority-index search and decides where the request goes next. runit loads the request
 * widgets into fields and turns blank values into null. It then calls termsAreInDb, which builds a
 * colon-separated QUERY command from the split terms and reads the hit count that QUERY leaves in
 * the user session. When there are hits and the session also holds unformatted record data,
 * control passes to the page named by the next widget; otherwise an HTML message is built. The
 * message text is stored in the session under "output" at the end of each runit call.
 */
package ORG.fenrotra.mantis.obi;

import ORG.fenrotra.ecat.util.Cookie;
import ORG.fenrotra.ecat.util.Util;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.mantis.MantisUtil;
import ORG.fenrotra.webz.QUERY;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.webz.ZUserData;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

public class AuthorityQuery implements JavaPage{

	private Hashtable cookie_data;
	private boolean highlight;
	private int min_content_length;
	private int max_link_ratio;
	/**
	 * Integer form of numrecs. It keeps its earlier value, zero on a new instance, when numrecs is
	 * blank or not a number.
	 */
	private int numRecs;

	//  info passed by obi screen
	private String terms = null;
	private String db;
	private String dbname;
	private String errorMsg;
	private String cookie;
	private String numrecs;
	private String next = null;
	private String bad = null;

	private StringBuffer output;
	private PrintWriter p;

	protected UserStateObject user = null;
	protected MantisUtil mu = null;
	protected ZUserData zUser = null;
	protected ZDb zDb = null;
	protected DataPairs widgets = null;

	public AuthorityQuery() {
		highlight  = false;
		min_content_length = 0;
		max_link_ratio = 100;
		errorMsg = "";
		output = new StringBuffer();
	}

	/**
	 * Retrieve the records whose authorities match the input terms.
	 * @param RequestManager rMngr //interface to a user
	 **/
	public void runit(RequestManager rMngr){
		String method = "AuthorityQuery.runit()";
		user = rMngr.user;
		widgets = rMngr.action.widgets;
		mu = MantisUtil.getInfo(user);

		Util.logMsg("begin AuthorityQuery");

		//  load and normalize inputs
		loadInputs(widgets);
		normalizeInputs();

		Util.logMsg("terms = " + terms);
		Util.logMsg("db = " + db);
		Util.logMsg("numrecs = " + numrecs);

		if (terms == null || terms.trim().equals("") ) {
			Util.logMsg("No terms specified...");
			output.append("<h1>No Search Terms Specified</h1>\n");
		}
		else if ( !termsAreInDb( rMngr, db, numrecs, terms ) ) {
			Util.logMsg("no records found for terms: " + terms);
			// termsAreInDb returns false in two kinds of case. For bad widgets it has already
			// chosen the bad page; the other cases are QUERY failure and zero postings. In every
			// case this message is still appended, and the session's "code" and "msg" entries tell
			// the cases apart.
			output.append("<h1>No records found in " + escapeHtml(db) + " matching terms: " + escapeHtml(terms) + "</h1>");
		}
		else{
			Util.logMsg("found hits in DB: " + db + " for terms: " + terms);
			// The records come from the session entry "UnformattedRecordData", which this class
			// does not set, so a hit count alone does not lead to forwarding.
			Vector rawRecords = (Vector)user.get("UnformattedRecordData");
			if ( rawRecords == null || rawRecords.size() <= 0 ) {
				Util.logMsg("no raw records for terms: " + terms);
				output.append("<h1>No records found in " + escapeHtml(db) + " matching terms: " + escapeHtml(terms) + "</h1>");
			}
			else{
				rMngr.makeNext( next );
			}
		}
		user.put("output", output.toString());
	}

	/** Load all inputs from request object. **/
	public void loadInputs(DataPairs h){
		cookie = h.get("cookie");
		terms  = h.get("terms");
		numrecs= h.get("numrecs");
		next   = h.get("next");
		bad    = h.get("bad");
		db = h.get("db");
	}

	/** Error check and adjust inputs. **/
	public void normalizeInputs(){
		String msg = null;
		try{
			if(cookie==null) {
				cookie = Cookie.new_cookie("JAVA_SCORPION");
				cookie_data = new Hashtable();
			} else {
				Cookie.get_cookie_info(cookie);
				cookie_data = Cookie.load_cookie_data(cookie);
			}

			// Blank strings become null, so later checks only need to test for null. For example,
			// a db of "  " reaches termsAreInDb as null and yields code -9.
			if(terms!=null && terms.trim().equals("")) terms = null;
			if(db!=null && db.trim().equals("")) db = null;
			if(numrecs!=null && numrecs.trim().equals("")) numrecs = null;

			if(numrecs!=null) {
				// Only a whole integer, after trimming, is accepted: "10 " gives 10, while "ten"
				// throws and clears numrecs.
				try { numRecs = Integer.valueOf(numrecs.trim()).intValue(); }
				catch(NumberFormatException nfe) { numrecs = null; }
			}

		}catch(Exception ex){
			msg = "normalizeInputs failed: " + ex;
			System.out.println(msg);
			ex.printStackTrace();
		}
	}

  /**
   * @param String dbname // database name
   * @param String numrecs // number of records to retrieve per query
   * @param String terms // space-delimited list of keys to search
   * @return boolean true=terms found in db, false= nothing found
   **/

	private boolean termsAreInDb( RequestManager rMngr, String dbname,
																String numrecs, String terms){
		String method = "AuthorityQuery.termsAreInDb()";
		String autho = widgets.get("autho");
		String password = widgets.get("password");
		String sessionid = widgets.get("sessionid");
		String index = "bi%3d";
		String dbgroup = null;
		String urlCmd;
		int code = 0;
		String msg = "";
		boolean bad_widgets = false;
		StyleTable style = null;

		Util.logMsg("Enter method " + method);
		user.out.println(8, method, "Enter method.");

		// Code 0 and an empty message are stored first, so a successful search leaves no earlier
		// error in the session.
		user.put("code", code);
		user.put("msg", msg);

		// A missing or empty autho falls back to the guest account, and the guest password is used
		// only when the password is also missing.
		if((autho == null) || (autho.equals(""))){
			autho = "WebZGuest";
			if((password == null) || (password.equals(""))){
				password = "WebZGuest";
			}
		}

		//Verify widgets
		if (dbname == null){
			// Codes -9 to -14 identify which widget failed. runit passes db only as null or
			// non-blank and terms only as non-blank, so -9 is the code that can occur here.
			Util.logMsg("dbname == null");
			code = -9;
			msg = "Required widget 'dbname' was not provided.";
			user.put("code", code);
			user.put("msg", msg);
			bad_widgets = true;
		}
		else if(dbname.equals("")){
			Util.logMsg("dbname empty");
			code = -10;
			msg = "Required widget 'dbname' was empty.";
			user.put("code", code);
			user.put("msg", msg);
			bad_widgets = true;
		}
		else dbgroup = dbname;

		if (terms == null){
			Util.logMsg("terms == null");
			code = -13;
			msg = "Required widget 'terms' was not provided.";
			user.put("code", code);
			user.put("msg", msg);
			bad_widgets = true;
		}
		else if(terms.equals("")){
			Util.logMsg("terms is empty");
			code = -14;
			msg = "Required widget 'terms' was not provided.";
			user.put("code", code);
			user.put("msg", msg);
			bad_widgets = true;
		}

		if (bad_widgets){
			Util.logMsg("bad widgets - exiting");
			if(user.out.traceOn(8)) user.out.println("Bad widget(s).");
			// A default style is installed only when the session has none, so an existing style
			// choice is kept and the bad page can still render.
			if(!user.containsKey("style")) {
				user.put("style", "default");
				if((style = StyleTable.getStyle("default")) != null) {
					user.put("StyleTable", style);
				}
			}

			rMngr.makeNext(widgets.get("bad"));
			return false;
		}

		//Call QUERY
		urlCmd = "QUERY"+"?"+"sessionid="+sessionid+":autho="+autho+":password="+password+
		 ":dbname="+dbname+":dbgroup="+dbgroup+":numrecs="+numrecs;
		 // Each term adds its own term and index pair. For terms "cat dog", db "X" and numrecs
		 // "10", the command ends
		 // ":dbname=X:dbgroup=X:numrecs=10:term=cat:index=bi%3d:term=dog:index=bi%3d".
		 Vector terms_vec = parseTerms( terms );
		 if ( terms_vec.size() > 0 ) {
		 	for ( int j = 0; j < terms_vec.size(); ++j) {
				urlCmd += ":term="+terms_vec.elementAt(j) +":index="+index;
			}

			QUERY qry = new QUERY();
			qry.runit(rMngr, urlCmd);

			// QUERY reports its result only through the session. A missing "postings" entry means
			// the query failed, "0" means no hits, and any other value counts as success.
			String postings = (String)user.get("postings");
			if(postings == null) {
				Util.logMsg("QUERY failed");
				code = -17;
				msg = "QUERY failed" + terms;
				user.put("code", code);
				user.put("msg", msg);
				return false;
			}

			else if(postings.equals("0")) {  //no hits for that term
				Util.logMsg("QUERY had no postings");
				code = -18;
				msg = "no hits found for terms: " + terms;
				user.put("code", code);
				user.put("msg", msg);
				return false;
			}
		}
		//Exit

		user.out.println(8, method, "Exit method.");
		return true;
	}

	/**
	 * Replaces the five HTML-special characters with entities, so a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;. A null argument comes out as the text "null" through String.valueOf.
	 */
	private static String escapeHtml(String s) {
		String str = String.valueOf(s);
		StringBuffer sb = new StringBuffer(str.length());
		for (int k = 0; k < str.length(); ++k) {
			char c = str.charAt(k);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

  /**
   * Splits on the space character only, so tabs stay inside a term, and runs of spaces produce no
   * empty terms. For "a  b", i=1 adds "a", then i=2 equals j=2 and is skipped, then the tail adds
   * "b". The result always has at least one element.
   */
  private Vector parseTerms( String terms ) {
		Vector v = new Vector();
		terms = terms.trim(); //get rid of extra leading and trailing blanks on user input, if any
		int i = 0;
		int j = 0;

		// Trimming first keeps any space index above zero, which the while condition relies on.
		i = terms.indexOf(" ");
		if( i<0 ) { //return the entire string as one term
			v.addElement(terms);
		}
		else {
			while ( i > 0 ) {
				if ( i > j ) v.addElement( terms.substring(j, i) );
				j = i + 1;
				i = terms.indexOf(" ", j);
			}
			// the term after the last space
			v.addElement( terms.substring(j) );
		}
		return v;
  }
}

/*
 * Runs one scan request: it turns the request widgets into a scan term, sends a Z39.50 scan for a
 * single database or a database group, and puts the returned terms and status fields into the
 * user's session for the next page. prunit decides between a fresh scan (parseParms then doScan)
 * and a resumed one (resumeScan). doScan and resumeScan both end in saveScanResults. When a scan
 * fails with code 5, zUserData.accessControlInterruptedCommand is set to 4. SETDBAUTHO reads that
 * value, builds a new SCAN with resume set and runs it, which takes the resumeScan path.
 */
package ORG.fenrotra.webz;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.FailurePage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.qparse.ParseException;
import ORG.fenrotra.util.Util;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.TermInfo;

import java.io.UnsupportedEncodingException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * class for implementing the SCAN verb in WebZ.
 */
public class SCAN extends ZQueryHandler
{
	
	/**
	 * Number of terms to request and the position of the scan term within them. The constructor
	 * and parseParms both fall back to 21 and 11.
	 */
	private int numterms;
	private int pos;
	/**
	 * Stays null until parseParms sets it, and doScan trims it, so parseParms must run before
	 * doScan.
	 */
	private String zScanTerm = null;
	/**
	 * Set by doScan and used there only to choose how the database name list is built and for
	 * tracing.
	 */
	private boolean dbGroupScan;
	boolean resume;  // set by SETDBAUTHO to resume the scan access control stopped

	public SCAN() {
		super();
		numterms = 21;
		pos = 11;
	}
	
	/**
	 * Scans with the widgets of the current request.
	 */
	public void runit(RequestManager rMngr) {
        this.widgets = rMngr.action.widgets();
		prunit(rMngr);
	}
	/**
	 * Scans with widgets taken from URLCmd. Afterwards it puts the saved widgets back so the
	 * caller's request is unchanged.
	 */
	public void runit(RequestManager rMngr, String URLCmd) {
    DataPairs savewidgets = rMngr.action.widgets;
    rMngr.action.init(URLCmd);
    this.widgets = rMngr.action.widgets();
    prunit(rMngr);
    rMngr.action.widgets = savewidgets;
  }
	private void prunit(RequestManager rMngr) {
		String method = "SCAN.runit()";
		String nextPage = null;
		int status=0;
		user = rMngr.user;
		user.out.println(1,method,"Enter method.");
		zUserData = ZUserData.get(user);
	    // The lock on this user's session collection is held through the whole scan and page
	    // choice, so other code locking the same object waits until it finishes.
	    synchronized(zUserData.zSessions) {
	      // Output fields are cleared first so the page cannot show a message left over from an
	      // earlier request.
	      user.put("msg","");
		    user.put("code",0);
		    user.put("zcode",0);
		    user.put("zmsg","");
		    user.put("qmsg","");
		    try {
            WebZUserHistory.add(user,WebZUserHistory.SCAN);  
			     super.initZUser(false);
			     // A fresh scan, unless SETDBAUTHO starts this one to resume the scan that access
			     // control stopped; a new scan is not resumed later.
			     if (zUserData.accessControlInterruptedCommand != 4 || !resume) {
				      zUserData.accessControlInterruptedCommand = 0;
				      user.put("scanquery","");
				      user.put("displayscanquery","");
				      parseParms();
				      doScan();
			     } else {
				      resumeScan();
				      // Cleared so that the next request starts a new scan.
				      zUserData.accessControlInterruptedCommand = 0;
			     }
			     nextPage = super.setUpPage("next", 0, "");
		    } catch (FailurePage e) {
			     if (Log.out.traceOn(64))
				      Log.out.println(method,"FETCH in QUERY failed: status= " + e.code
					    + " msg= " + e.msg);
			     user.out.println(method,"SCAN failed: status= " + e.code
				    + " msg= " + e.msg);
			     // Code 5 marks the scan as interrupted command 4. SETDBAUTHO.resumeCommand then
			     // creates a SCAN with resume set, and that SCAN calls resumeScan instead of
			     // starting over.
			     if (e.code == 5)
				      zUserData.accessControlInterruptedCommand = 4;
           status = e.code;
			     nextPage = super.setUpPage("bad", status, e.msg);
		    } catch (Exception e) {
			     Log.out.printError(this, 1024, e, e.toString(), "error in SCAN");
 			status = 45;
           nextPage = super.setUpPage("bad", status
				    , WebZErrors.msg(user.getBoolean("supportLang"), status));
		    } finally {
			     // The finally block runs on success and on failure, so temporary database state
			     // is restored and history records status and byte counts either way.
			     if (tempDb) restoreDbState();
			     WebZUserHistory.update(user, WebZUserHistory.SCAN, inputQueryInfo
				      , dbname, zDb, status, user.getInt("zcode")
				      , (String)user.get("qmsg"), bytesOut, bytesIn);
 			if (nextPage != null) rMngr.makeNext(nextPage);
		else user.out.println(8, method, "Oops No next or bad provided");
        }
	    }
		user.out.println(1,method,"Exit method.");
	}
	/**
	 * Resets the result fields, checks that the database and server can serve the request, sends
	 * the scan and stores the results. Failures arrive as FailurePage codes 40, 41, 45 or 46.
	 */
	protected void doScan()
		throws FailurePage {
		String method = "SCAN.doScan()";
		String resultsAttributes = null;
		user.out.println(1,method,"Enter method.");
		user.out.println(8,method,"Scan '" + dbname + "' for '" + zScanTerm 
			+ "'" + " numterms: '"+ numterms + "'  pos: '"+ pos + "'");
		user.put("dbname",dbname);
 	  user.put("dbgroup", zDb.name());
    user.put("longdbname", zDb.longName());
		user.put("pos",pos);
		user.put("numterms",numterms);
		// The first and last term fields are reset to -1 and empty strings so a page cannot show
		// values left from a previous scan.
		user.remove("scanresults");
		user.put("firsttermpostings",-1);
		user.put("firstterm","");
		user.put("firstdisplayterm","");
		user.put("lasttermpostings",-1);
		user.put("lastterm","");
		user.put("lastdisplayterm","");
		// A database that cannot scan fails with 40 before any request is sent.
		if (!zDb.fCanDoScan()) {
			user.out.println(8,method,"DoSCAN FAILED scan requested for a database that can't support");
			user.out.println(1,method,"Exit method.");
			throw new FailurePage(
				40
				,WebZErrors.msg(user.getBoolean("supportLang")
				, 40));
		} // end if (!zDb.fCanDoScan())
    StringBuffer zName = new StringBuffer();
    // For a group, dbname holds space-separated local names, and each one is mapped to its Z name.
    // For example, "a b" becomes the Z names of a and b joined by one space.
    dbGroupScan = zDb.isDbGroupDefinition();
    if(dbGroupScan) {
      // A group scan needs a server that supports multi-database search; otherwise it fails with
      // 41.
      if (!zServer.fCanDoMultiDbSearch()) {
        user.out.println(8,method,"DoSCAN FAILED DbGroup scan requested on server that can't support");
        user.out.println(1,method,"Exit method");
        throw new FailurePage(41, 
          WebZErrors.msg(user.getBoolean("supportLang"), 41));
      }
      // build a space-separated list of the group's Z39.50 database names
      ZDb db;
      String name;
      StringTokenizer nameTokens = new StringTokenizer(dbname);
      try {
        while(nameTokens.hasMoreTokens()) { 
          name = nameTokens.nextToken();
          db = zUserData.getZDb(name);
          if(zName.length() > 0) zName.append(" ");
          zName.append(db.zName());
        }
      } catch (NoSuchElementException e) {}
    } else zName.append(zDb.zName());
		user.out.println(8, method, "DbGroup flag is " + dbGroupScan);
		try {
			int refId = 0;
			// The reference id advances on each request only when the server uses them; otherwise
			// 0 is sent.
			if (zServer.fUseRefId()) refId = z39session.refId++;
			z39session.scan.doScan(refId, zName.toString(), zScanTerm.trim(), resultsAttributes
				, zServer.scanStepSize(), numterms, pos);
		}
		catch (AccessControl a) {
			user.out.println(8,method,"AccessControl DoSEARCH  sending in autho/password");
			try {
				super.doAccessControl(a);
			}
			catch (FailurePage ff) {
				throw ff;
			}
			catch (Exception ee) {
				user.out.println(8,method,"Exception DoSCAN FAILED  need to set error codes");
				user.out.println(1,method,"Exit method.");
				Log.out.printError(this, 1024,ee,ee.toString()
					, "Access Control in do SCAN");
				throw new FailurePage(45
					, WebZErrors.msg(user.getBoolean("supportLang")
					, 45));
			}
			catch (Diagnostic1 dd) {
				user.out.println(8,method,"Diagnostic1 DoSCAN FAILED " + dd);
				user.out.println(1,method,"Exit method.Done");
				user.put("zcode",dd.condition());
				if (dd.addinfo()!= null) { user.put("zmsg",dd.addinfo()); }
				else {
					// Without addinfo, supportLang picks a language-table entity keyed by
					// condition. For example, condition 114 gives
					// "&LangTable.z3950error.msgs114;".
					if (user.getBoolean("supportLang"))
						user.put("zmsg", "&LangTable.z3950error.msgs" + dd.condition() + ";");
					else
						user.put("zmsg",dd.msg(dd.condition()));
				}
				throw new FailurePage(46
					, WebZErrors.msg(user.getBoolean("supportLang"), 46));
			}
		}
		catch (Exception e) {
			user.out.println(8,method,"Exception DoSCAN FAILED  need to set error codes");
			user.out.println(1,method,"Exit method.");
			Log.out.printError(this, 1024,e,e.toString(), "Z39 scan threw exception");
			throw new FailurePage(
				45
				, WebZErrors.msg(user.getBoolean("supportLang"), 45));
		}
		catch (Diagnostic1 d) {
			user.out.println(8,method,"Diagnostic1 DoSCAN FAILED " + d);
			user.out.println(1,method,"Exit method.Done");
			user.put("zcode",d.condition());
			if (d.addinfo()!= null) { user.put("zmsg",d.addinfo()); }
			else {
				if (user.getBoolean("supportLang"))
					user.put("zmsg", "&LangTable.z3950error.msgs" + d.condition() + ";");
				else
					user.put("zmsg",d.msg(d.condition()));
			}
			throw new FailurePage(46
				, WebZErrors.msg(user.getBoolean("supportLang"), 46));
		} // end catch Diagnostic1
		finally {
			// Byte counts are taken even when the scan fails so prunit can log them to history.
			bytesOut = z39session.scan.requestLength;
			bytesIn = z39session.scan.responseLength;
		}
		// Reached only when the scan returned normally.
		saveScanResults();
	}
	/**
	 * Replays access control with the challenge kept on the scan session from the interrupted
	 * attempt, then saves the results. It maps errors the same way doScan does.
	 */
	void resumeScan() throws FailurePage {
		String method = "SCAN.resumeScan()";
		user.out.println(1,method,"Enter method.");
		try {
			super.doAccessControl(z39session.scan.accessControl);
			saveScanResults();
		}
		catch (FailurePage ff) {
			throw ff;
		}
		catch (Exception ee) {
			user.out.println(8,method,"Exception DoSCAN FAILED  need to set error codes");
			user.out.println(1,method,"Exit method.");
			Log.out.printError(this, 1024,ee,ee.toString()
				, "Do Access Control in SCAN resumeScan()");
			throw new FailurePage(
        45
				, WebZErrors.msg(user.getBoolean("supportLang"), 45));
		}
		catch (Diagnostic1 dd) {
			user.out.println(8,method,"Diagnostic1 DoSCAN FAILED " 
				+ dd);
			user.out.println(1,method,"Exit method.Done");
			user.put("zcode",dd.condition());
			if (dd.addinfo()!= null) { user.put("zmsg",dd.addinfo()); }
			else {
				if (user.getBoolean("supportLang"))
					user.put("zmsg", "&LangTable.z3950error.msgs" + dd.condition() + ";");
				else
					user.put("zmsg",dd.msg(dd.condition()));
			}
			throw new FailurePage(46
				, WebZErrors.msg(user.getBoolean("supportLang"), 46));
		}
		user.out.println(1,method,"Exit method.");
	}
	private void saveScanResults() throws FailurePage {
		String method = "SCAN.saveScanResults()";
		user.out.println(1,method,"Enter method.");
		if (user.out.traceOn(8)) {
			user.out.println(z39session.scan.numberOfEntriesReturned
				+ " terms found");
			user.out.println("scanstatus: " + z39session.scan.scanStatus);
			if (z39session.scan.scanStatus == 0) user.out.println(z39session.scan.termsToString());
		}
		// The server's error code is copied even on success. A code above zero also sets zmsg,
		// from the server text or else the standard Diagnostic1 message.
		user.put("zcode",z39session.scan.errorCode);
		if (z39session.scan.errorCode > 0) {
			if (z39session.scan.errorMsg != null)
				user.put("zmsg", z39session.scan.errorMsg);
			else
				user.put("zmsg",Diagnostic1.msg(z39session.scan.errorCode));
		}
		// Status 6 fails with 46 only after zcode and zmsg are set, so the bad page can show the
		// server diagnostic.
		if (z39session.scan.scanStatus == 6) {
			throw new FailurePage(46
				, WebZErrors.msg(user.getBoolean("supportLang"), 46));
		}
		user.out.println(8,method,"Scan Successful! :-)");
		// scan was successful.
		// map the database names in each term's postings back to local names
		// and store the terms in the user object as scanresults
		TermInfo[] terms = z39session.scan.terms;
		// The loop is bounded by numberOfEntriesReturned, not by the array length. Entries with a
		// null term or null postings are skipped.
		for (int j = 0; j < z39session.scan.numberOfEntriesReturned; j++) {
    if (terms[j].Term != null && terms[j].b != null)
    {
     for(int k=0;k<terms[j].b.length;k++)
      {
       String names[] = terms[j].b[k].databaseNames();
       // change z names to db names
       for (int l=0; l < names.length; l++)
        {
         // Each Z name is replaced in place by its local name, so the terms stored as scanresults
         // carry local names.
         String thisName = zUserData.getDbNameFromZName(names[l]);
         terms[j].b[k].setDatabaseName(thisName, l);
        }
      }
    }
   }
		user.put("scanresults",z39session.scan.terms);
		user.out.println(1,method,"Exit method.");
	}
	
	// builds the query from the request widgets and parses it
	// into the scan term
	protected void parseParms()
		throws FailurePage {
		String method = "SCAN.parseParms()";
		String tmpStr = null;
		user.out.println(1,method,"Enter method.");
		// A missing widget keeps the current value. A non-numeric one falls back to 11 or 21.
		if ((tmpStr = widgets.get("pos")) != null) {
			try {
				pos = Integer.parseInt(tmpStr);
			} catch (NumberFormatException e) {
				pos = 11;
			}
		}
		if ((tmpStr = widgets.get("numterms")) != null) {
			try {
				numterms = Integer.parseInt(tmpStr);
			} catch (NumberFormatException e) {
				numterms = 21;
			}
		}
		FailurePage failurePage = null;
		try {
	    // The infix translator class comes from the server configuration. Any exception while
	    // creating or running it becomes code 21.
	    Widgets2Infix doInfix = 
	    	(Widgets2Infix)zServer.widgets2Infix.newInstance(); 
	    inputQueryInfo =
	    		doInfix.widgets2infix(user, widgets, zDb, true);
	    // A missing query creates a code 42 failure. It is thrown after this try so the catch-all
	    // cannot turn it into 21.
	    if (inputQueryInfo != null && inputQueryInfo.size() != 0 && inputQueryInfo.contains("query")) {
	    	String q = inputQueryInfo.get("query");
	    	// Braces are collapsed only when both { and } appear, while backslashes are always
	    	// collapsed.
	    	if (q.indexOf("{") != -1 && q.indexOf("}") != -1) {
				 // now figure out how to collapse this string if it has squiggies...
	           q = Util.collapseString(q, "{");
 	           q = Util.collapseString(q, "}");
	    	}
        q = Util.collapseString(q, "\\");
      	user.put("scanquery", q);
      	boolean utf8EncodeInput = user.getBoolean("UTF8EncodeInput");
        if (utf8EncodeInput) {
        	byte[] queryb = (byte[])null;
          String queryutf8 = inputQueryInfo.get("displayquery");          
          try {
            queryb = queryutf8.getBytes("UTF8");
            queryutf8 = new String (queryb);
            user.put("displayscanquery",queryutf8);
          } catch ( UnsupportedEncodingException ioexc ) {
            ioexc.printStackTrace();
          }
        } else {
          user.put("displayscanquery", inputQueryInfo.get("displayquery"));
        }
	    } else {
				user.out.println(8,method,
					"Could not parse input query string from request.");
   			failurePage = new FailurePage(42
				, WebZErrors.msg(user.getBoolean("supportLang"), 42));
	    }
 		} catch (Exception e) {
          throw new FailurePage(21
          , WebZErrors.msg(user.getBoolean("supportLang"), 21));
        }
         // Thrown here, outside the try, so that code 42 reaches the caller unchanged.
         if (failurePage != null) {
                user.out.println(8,method,
                        "Could not parse input query string from request");
                throw failurePage;
        }
		try {
			// Query type 0 sends the query string as the scan term unchanged; other types go
			// through the parser. A ParseException gives 21 with its message in qmsg, and other
			// errors give 43.
			if (zDb.zServer().queryType() == 0) {
				zScanTerm = inputQueryInfo.get("query");
			}
			else {
				zScanTerm =  super.parse(inputQueryInfo, zDb, null);
			}
		} catch (ParseException e) {
			user.put("qmsg",e.getMessage());
			throw new FailurePage(21
				, WebZErrors.msg(user.getBoolean("supportLang"), 21));
		} catch (Exception e) {
			user.out.println(8,method,"qparse except: " + e.toString());
			throw new FailurePage(43
				, WebZErrors.msg(user.getBoolean("supportLang"), 43));
		}
		user.out.println(8,method,"parsed query: " + zScanTerm);
		// A null term from the parser fails with 44, and the parser's message is put in qmsg when
		// there is one.
		if (zScanTerm == null) {
			user.out.println(8,method,"parser errno: " + super.getErrMsg());
			if (super.getErrMsg() != null) {
				user.put("qmsg", super.getErrMsg());
			}
			throw new FailurePage(44
				, WebZErrors.msg(user.getBoolean("supportLang"), 44));
		}
		user.out.println(1,method,"Exit method.");
	}
}

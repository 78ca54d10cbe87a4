/*
 * Exposes a lock server as a searchable database. A search query carries a lock, unlock or query
 * action plus a lock key, user key and timeout; search parses these, sends them through a
 * LockClient to the server address supplied by the ops client, and stores the server's response as
 * a one-record result set. Per-session state lives in a DbLockUserData, where search records both
 * the DbResults summary and the LockResult under the database name joined to the hitlist name.
 * Callers then read the summary once through getDbResults and the record once through present.
 * Sort, scan and extended services are refused with diagnostics, and connect and disconnect keep a
 * count of sessions in use.
 */
package ORG.fenrotra.lock.db;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.db.Connections;
import ORG.fenrotra.db.Db;
import ORG.fenrotra.db.Key;
import ORG.fenrotra.lock.LockClient;
import ORG.fenrotra.lock.LockResponse;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.ops.ServerLocation;
import ORG.fenrotra.qparse.ASTStart;
import ORG.fenrotra.qparse.DbAttributes;
import ORG.fenrotra.qparse.Z3958Parser;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.DbPresentData;
import ORG.fenrotra.z39.DbResults;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.ExtSvcData;
import ORG.fenrotra.z39.ExtSvcHandler;
import ORG.fenrotra.z39.TermComponentPostings;
import ORG.fenrotra.z39.TermInfo;
import ORG.fenrotra.zbase.server.ZBase;

import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Hashtable;

/** Database that passes lock, unlock and query requests taken from
*   the search query on to a Lock Server.
*/
public class DbLock extends Db {
	private static final boolean debug = false;
	private static final boolean timeit = false;
	private static final String nL = System.getProperty("line.separator");
	private boolean logMsgs = false;
	/**
	 * Number of sessions between connect and disconnect. It is changed only inside a lock on this
	 * object and is reported by hasUsers and getStats.
	 */
	private int users = 0;
	private int port;
	private String host;
	private String remoteDbName;
	private String serverName;
	/**
	 * Read timeout in seconds from the server ini section; 0 when readTimeout is absent.
	 */
	private int serverTimeout;
	private int initWaitTime;  // # seconds we wait for the first response
	private boolean  supportsSort;
	
	private boolean remoteAuthorizationRequired = false;  
	
	private Connections connections;
	private String autho = null;
	/**
	 * Index map loaded in init from the attributes section. It turns a type-1 query into text in
	 * search and is handed to the query parser.
	 */
	private DbAttributes attributes = null;
	
	/**
	 * Configured dbName after filterName; search also uses it as the key when asking the ops
	 * client where the lock server is.
	 */
	private String dbName = null;
    
	/** Dump the Lock db config to a string. */
	public String toString() {
		StringBuffer outStr = new StringBuffer();
		outStr.append("Lock DBName              : '" + getName() + "'" + nL);
		outStr.append("Remote Server DBName     : '" + remoteDbName + "'" + nL);
		outStr.append("ServerName               : '" + serverName + "'" + nL);
		outStr.append("Host                     : '" + host + "'" + nL);
		outStr.append("Port                     : " + port + nL);
		outStr.append("InitWaitTime             : " + initWaitTime +" seconds" + nL);
		outStr.append("Read Timeout             : " + serverTimeout +" seconds" + nL);
		outStr.append("Default Autho            : '" + autho + "'" + nL);
		outStr.append("Requires Autho/Password  : '" + remoteAuthorizationRequired + "'" + nL);
		outStr.append("SupportsSort             : " + supportsSort + nL);
		outStr.append(nL);
	
		outStr.append("IndexMap Definition      : " + nL+attributes+nL);
		// sortMap is inherited and printed only when set.
		if(sortMap != null) 
			outStr.append(sortMap+nL);
		return(outStr.toString());
	}
	
	/** 
	  Called once when the server starts to initialize the databases.
	**/
	protected boolean init(IniFile inifile, String which) throws Exception {
		String method = "DbLock.init";
		
		// dbName is required; without it init returns false and the database is not set up.
		dbName = filterName(inifile.getValue(which, "dbName"));
		if (dbName == null) {
			Log.out.println(method,"Error - dbName required for database.");
			return false;
		}
		dbNames = dbName.toLowerCase();
		
		remoteDbName = inifile.getValue(which, "RemoteDbName");
		// RemoteDbName falls back to dbName.
		if( remoteDbName == null ) remoteDbName = dbName;   
		
		//get data about the lock server holding the db
		String dbSection = inifile.getValue(which, "DBsectionName");
		// Server settings come from the DBsectionName section if one is given, else from the
		// database's own section, and ServerName defaults to "server".
		if( dbSection == null) dbSection = which;
		serverName = inifile.getValue(dbSection, "ServerName");
		if(serverName == null) serverName = "server";
		
		String serverIniName = inifile.getValue(dbSection, "ServerIniFile");		
		IniFile serverIni;
		// A separate ServerIniFile is used when it is named and loads. If constructing it throws,
		// the main ini file is used instead, so missing server settings fall to their defaults
		// rather than failing init.
		if(serverIniName != null){
			try {
				serverIni = new IniFile(serverIniName);
			} catch(Exception e) {
				serverIni = inifile;
			}
		} else
			serverIni = inifile;

		if (Log.out.traceOn(8)){
			Log.out.println(method, "ServerIniName: " + serverIniName);
			Log.out.println("ServerName: " + serverName);
		}

		serverTimeout = serverIni.getIntValue(serverName, "readTimeout", 0);  //Seconds
		
		//how long to wait for initial connection?
		initWaitTime = serverIni.getIntValue(serverName, "initWaitTimeout", serverTimeout);
		supportsSort = false;

		// Attributes are read from the main ini file, not the server one.
		attributes = new DbAttributes("attributes", inifile,false);

		if (Log.out != null ) {
			Log.out.println(toString());
			Log.out.println("");
			Log.out.println("------------------------------------------------");
		}

		return true;
	}
	
	/* Creates the per session data for this database. */
	public Object initDbUserData(String sessId, Object access,Log log,Object userDbMap) {
		// Keeps the session id, which search later passes to the ops client, along with the access
		// object and the session log.
		DbLockUserData data = new DbLockUserData(sessId, access, log);
		
		if(data.log.traceOn(8))
			data.log.println("DbLock.initdbUserData()." + getName());
		return data;
	}

	/* Counts the session as a user; no connection is opened here. */
	public void connect(Object userInformation, Object dbUserData) throws Diagnostic1 {
		String method = "DbLock.connect()." + getName();
		DbLockUserData data = (DbLockUserData)dbUserData;

		// The counter is shared by all sessions, so it is changed under the object lock;
		// disconnect decrements it the same way.
		synchronized (this) {
			users++;
		}
	}

	/*
	 *  Every session is allowed access.
	 */
	public void accessAllowed(Object dbUserData) throws Diagnostic1, AccessControl {
		String method = "DbLock.accessAllowed()." + getName();
	}
	
	public void accessControl(Object accessControlResponse, Object dbUserData) {}
	
	/** Search the database. The query names the lock action ("lk: ",
	* "un: " or "qu: ") followed by the lock key, the user key and the
	* timeout in braces. The request is sent to the Lock Server and its
	* response is kept as a one record result set.
	*/
	public int search(String query, String hitlist, boolean replaceFlag, 
				DataDir Z39attributesPlusTerm, boolean doSearchSummary,
				Object additionalSearchInfo, Object userData)
		throws Exception, Diagnostic1, AccessControl {
			
		super.search();
		String method = "DbLock.search";
		
		LockClient lc = null;
		LockResponse lr = null;
		String lockAction = null;
		String userKey = "";
		String lockKey = "";
		String timeoutStr = "";
		int timeout = 0;
		ServerLocation locator = null;
		
		if (Log.out.traceOn(8)){
			Log.out.println(method, "Enter method");
		}
			
		DbLockUserData data = (DbLockUserData) userData;
	
		DbResults sResults[] = null;
		// Result keys join the database name and the hitlist, so sets from different databases in
		// one session do not clash.
		String hitlistName = getName() + hitlist;
		
		if(query == null){
			// With no text query, the type-1 attribute-plus-term structure is turned into a string
			// using the attribute map.
			query = Z39QueryTranslator.type1toString(Z39attributesPlusTerm, attributes.getMap());
			if (Log.out.traceOn(64))
				Log.out.println(method, "Query (type 101) = " + query);
		}
		if(query != null){
			if (Log.out.traceOn(64))
				Log.out.println(method, "Query (type 0) = " + query);
		
			//Parse the incoming query
			try {
				//find "lk: ", "un: ", "qu: "
				int begPos;
				int endPos;
				// The three markers are tested in turn and each match overwrites lockAction, so if
				// several appear the last one tested wins: a query containing both "lk: " and "qu:
				// " becomes a query action.
				if((begPos = query.indexOf("lk: ")) > -1) lockAction = "lock";
				if((begPos = query.indexOf("un: ")) > -1) lockAction = "unlock";
				if((begPos = query.indexOf("qu: ")) > -1) lockAction = "query";

				if (Log.out.traceOn(64))
					Log.out.println(method, "Lock action = " + lockAction);
				
				// No marker means nothing can be sent. A zero-hit result carrying diagnostic 108
				// is stored before throwing, so getDbResults can report it.
				if(lockAction == null){
					Log.out.println(method, "QUERY to Lock Server can't be parsed.");
					sResults = buildSearchErrorResults(getName(), 108,
						"Unable to build search request to Lock Server");
					saveDbResults(hitlistName, sResults, data.dbResults);
					throw new Diagnostic1(108, "Unable to build search request to Lock Server");
				}
			
				//get strings between "{...}"
				if((begPos = query.indexOf("{")) > -1){
					if((endPos = query.indexOf("}", begPos)) > begPos)
						lockKey = query.substring(begPos + 1, endPos);
					if((begPos = query.indexOf("{", endPos)) > -1)
						if((endPos = query.indexOf("}", begPos)) > begPos)
							userKey = query.substring(begPos+1, endPos);
					if((begPos = query.indexOf("{", endPos)) > -1)
						if((endPos = query.indexOf("}", begPos)) > begPos){
							String tmp = query.substring(begPos+1, endPos);
							// A non-numeric timeout makes parseInt throw, which the catch below
							// turns into diagnostic 108.
							timeout = Integer.parseInt(tmp.trim());							
						}
				}
				
				if (Log.out.traceOn(64)){
					Log.out.println(method, "lockKey = " + lockKey);
					Log.out.println("userKey = " + userKey);
					Log.out.println("timeout = " + timeout);
				}
			} catch(Exception e){
				Log.out.printError(this, 1024, e, e.toString(), "Error parsing lock info from query string.");
				sResults = buildSearchErrorResults(getName(), 108,
					"Unable to build search request to Lock Server");
				saveDbResults(hitlistName, sResults, data.dbResults);
				throw new Diagnostic1(108, "Unable to build search request to Lock Server");
			}
		}

		try {
			//use ops client to get the server location
			try {
				// The lock server's host and port come from the ops client, looked up by dbName
				// and the session id; a failed lookup becomes diagnostic 109.
				locator = ZBase.opsClient().getServerLocation(dbName, data.sessionId);
			} catch(Exception e) {
				Log.out.printError(this, 1024, e, e.toString(),
					"Error getting host/port from ZBase opsClient for Lock Server type: " + dbName);		
				sResults = buildSearchErrorResults(getName(), 109, 
					"Unable to connect to the Lock Server");
				saveDbResults(hitlistName, sResults, data.dbResults);
				throw new Diagnostic1(109, "Unable to connect to the Lock Server");
			}
			

			// A missing location or host is treated the same as a failed lookup.
			if(locator == null || locator.host == null){
				//build a zero result set with diagnostic
				Log.out.println(method, "Failed getting Lock Server host and port from ZBase OpsClient.");		
				sResults = buildSearchErrorResults(getName(), 109, 
					"Unable to connect to the Lock Server");
				saveDbResults(hitlistName, sResults, data.dbResults);
				throw new Diagnostic1(109, "Unable to connect to the Lock Server");
			}
			
			//Do the lock request
			try {
				if (Log.out.traceOn(64))
					Log.out.println(method, "Lock Server host: " + locator.host + nL
									+ "Lock Server port: " + locator.port);
				// A new client is made for each search; nothing is kept between requests.
				lc = new LockClient(locator.host, locator.port);
				if(lockAction.equals("lock")){
					lr = lc.lock(userKey, lockKey, "Do a Lock", timeout);
					// Only a failed lock is an error: its nonzero status yields diagnostic 109 and
					// no result set.
					if(lr.status != 0){
						//build a zero result set with diagnostic
						if (Log.out.traceOn(64))
							Log.out.println(method, "Lock request to Lock Server failed " +
								" for lockkey = " + lockKey);		
						sResults = buildSearchErrorResults(getName(), 109, 
							"Unable to lock record requested");
						saveDbResults(hitlistName, sResults, data.dbResults);
						throw new Diagnostic1(109, "Unable to lock record requested");
					}else{
						if (Log.out.traceOn(64))
							Log.out.println(method, "Successfully locked: " + lockKey);
					}
				}				
				
				if(lockAction.equals("unlock")){
					lr = lc.unlock(userKey, lockKey);
					// A failed unlock is only logged. The server's response is still stored as the
					// result below, so the client learns the outcome from the record.
					if(lr.status == 0){
						if (Log.out.traceOn(64))
							Log.out.println(method, "Successfully unlocked: " + lockKey);
					}
					else{
						if (Log.out.traceOn(64))
							Log.out.println(method, "Unlock request to Lock Server failed " +
								" for lockkey = " + lockKey);		
					}
				}			
				
				if(lockAction.equals("query")){
					// Query passes a null third argument where lock passes a description.
					lr = lc.query(userKey, lockKey, null);
					if(lr.status == 0){
						if (Log.out.traceOn(64))
							Log.out.println(method, "Successfully queried: " + lockKey);
					}
					else{
						if (Log.out.traceOn(64))
							Log.out.println(method, "Query request to Lock Server failed " +
								" for lockkey = " + lockKey);		
					}
				}				
			} catch(Exception e){
				Log.out.printError(this, 1024, e, e.toString(),
					"Exception during Lock Server Request for Lock Server type: " + dbName);		
				sResults = buildSearchErrorResults(getName(), 109, 
					"Unable to connect to the Lock Server");
				saveDbResults(hitlistName, sResults, data.dbResults);
				throw new Diagnostic1(109, "Unable to connect to the Lock Server");
			}			
		
			//put results into user data
			int postings = 0;
			if (Log.out.traceOn(64))
				Log.out.println(method, "Creating new LockResult for " + hitlistName
								+ " postings: " + postings);
			// The server's response becomes the single record; addResults keeps only the session's
			// two most recent sets.
			data.addResults(hitlistName, new LockResult(1, lr.response));
			sResults = new DbResults[1];
			// The summary reports one hit, matching the single record that present will return.
			sResults[0] = new DbResults(getName(), 1);
			saveDbResults(hitlistName, sResults, data.dbResults);

			return 1;
		}catch(Diagnostic1 d) {
			// A diagnostic reaching here is stored again from its own condition and text,
			// replacing any earlier entry for the hitlist, before being rethrown.
			sResults = buildSearchErrorResults(getName(), d.condition(), d.addinfo());
			saveDbResults(hitlistName, sResults, data.dbResults);
			Log.out.println(method, "Failure, throw diagnostic" + d);
			throw d;
		}
	}

	/**
	 * Parses query text with a Z3958Parser set up with this database's attributes and the polish
	 * flag, and returns the RPN string built from the parse tree; any parser failure becomes
	 * diagnostic 108.
	 */
	private String doQParse(String query, int polish)throws Diagnostic1{
		//make an input stream from our string
		InputStream in = new StringBufferInputStream(query);
		//make a parser off that
		Z3958Parser parser = new Z3958Parser(in);
		//make our string buffer to hold the results
		StringBuffer s = new StringBuffer();
		//get ready to parse (make a bunch of assignments)
		parser.setUp(attributes, null, polish);
		try {
			//parse
			ASTStart nodeTree = parser.Start();
			//pull out the results
			nodeTree.rpn(s);
		} catch(Exception e) { //This is thrown by parser, so raise diagnostics
			throw new Diagnostic1(108, "Invalid query input");
		}
		return s.toString();
	}

	public DbResults[] getDbResults(String hitlist,Object userData) {
		String method = "DbLock.getDbResults()." + getName();
		DbLockUserData data = (DbLockUserData) userData;
		String hitlistName = getName() + hitlist;

		// Without session data there is nothing to look up.
		if( data == null ) return(null);
		if( data.log != null ) {
			// The trace flag is cached in a field on each call, taken from the log of whichever
			// session made the call.
			logMsgs = data.log.traceOn(8);
			if(logMsgs) data.log.println(method,
							"getDbResults hitlist: " + hitlist
							+ " thisdbHitlistName: " + hitlistName);
		}

		DbResults[] results = (DbResults[]) data.dbResults.get(hitlistName);
		if (results == null){
			if(logMsgs) data.log.println(method, "returning null");
			return null;
		}
		// The entry is removed once handed out, so a second call for the same hitlist returns null
		// until another search stores one.
		data.dbResults.remove(hitlistName);
		if(logMsgs) data.log.println(method, "getDbResults: returning " + results);
		return results;
	}

	public TermComponentPostings[] getComponentResults(String hitlist,Object userData) {
		return(null);  
	}

	public int postings(String hitlist, Object userData) {
		// Null or empty hitlist names and unknown hitlists count as zero postings.
		if (hitlist == null || hitlist.length() <= 0)
			return 0;
		
		String hitlistName = getName() + hitlist;
		LockResult r = ((DbLockUserData) userData).getResults(hitlistName);
		if (r != null)
			return r.postings();
		else
			return 0;
	}

	public void deleteHitlist(String hitlist, Object userData) throws Exception, Diagnostic1 {
		super.deleteHitlist();
		String method = "DbLock.deleteHitlist()." + getName();
		String hitlistName = getName() + hitlist;
		if (hitlistName == null || hitlistName.length() == 0)
			return;
		DbLockUserData data = (DbLockUserData) userData;
		// Both the record and the stored summary for the hitlist are dropped.
		LockResult result = (LockResult) data.resultSets.remove(hitlistName);
		data.dbResults.remove(hitlistName);
	}

	public DbPresentData[] present
		(String hitlist, int startPoint, int numRecs, String elementSetName,
		 String syntax, Object userData)
		throws Diagnostic1, Exception {

		super.present();
		
		String method = "DbLock.present";
		DbLockUserData data = (DbLockUserData) userData;
		DbPresentData records[] = null;
		BerString docs[] = null;
		String hitlistname = getName() + hitlist;
	
		if (Log.out.traceOn(64)) Log.out.println(method, "Present asking for hitlist named: " + hitlistname);
		
		try {
			LockResult r = ((DbLockUserData) userData).getResults(hitlistname);
			// getRecords hands the record out only once; a second present on the same hitlist gets
			// null and therefore diagnostic 2.
			docs = r.getRecords(hitlistname, startPoint, numRecs, userData, this);
			
			if (docs == null) 
				throw new Diagnostic1(2,"Unable to return records in the requested record syntax");
			
			//put the records into return structure.
			records  = new DbPresentData[docs.length];
			int recordCount = 0;
			// Each returned string becomes one present entry tagged with this database's name;
			// startPoint and numRecs are not applied here.
			for(int i=0; i<docs.length;i++){
				records[recordCount++] = new DbPresentData(getName(), docs[i]);
			}
			
			if(recordCount == 0)
				throw new Diagnostic1(2, "Unable to return records in the requested record syntax");
			return records;
		} catch (Exception e) {
			// Failures are logged and rethrown unchanged.
			Log.out.printError(this, 1024, e, e.toString(),
				"Exception during Lock Server present");		
			throw e;
		}
	}

	protected boolean supportsSort() {return supportsSort;}

	/**
	 * Sorting is never done: every call throws diagnostic 237 with no added text.
	 */
	public void sort
		(String hitlist, String sortHitlist, String[] keys, int[] order, 
		 boolean fUseSortAttributes, boolean sortAccrossDbs, Object dupCriteria,Object userData)
		throws Exception, Diagnostic1 {

			String method = "DbLock.sort()." + getName();

			DbLockUserData data = (DbLockUserData) userData;	
	
			//call unsupported exception.  Lock Server currently does not support sort.
			throw new Diagnostic1(237, null);
	}

	protected void unsort(String hitlist, Object userData) {}

	protected boolean supportsScan() {return false;}

	/** Scan is not supported; always raises a diagnostic.
	*/
	public TermInfo[] browse
	(String query,int preferredPosition, int numTerms,DataDir Z39attributesPlusTerm,
		DataDir resultSetAttributes,int stepSize,Object userData) throws Exception, Diagnostic1
	{
		throw new Diagnostic1(100, "scan unsupported");	
	}
	
	/* Extended services are not supported. */
	public ExtSvcData extsvc(ExtSvcData esData, ExtSvcHandler esHandler, Object userData) throws Exception, Diagnostic1 {
		
		//call unsupported exception.  Lock Server currently does not support extended services.
		throw new Diagnostic1(100, "extended services unsupported");	
	}

	/**
	 * True while at least one session is connected.
	 */
	public boolean hasUsers() {
		if (users > 0) return true;
		return false;
	}
	public boolean OK(){
		return true;
	}

	/**
	 * Drops the session's result maps and log, then decrements the shared user count; the session
	 * data holds no results after this.
	 */
	public void disconnect(Object userData) {
		String method = "DbLock.disconnect()." + getName();
		DbLockUserData data = (DbLockUserData) userData;
		if (data.log != null) data.log.println(method, "start");
		data.resultSets = null;
		data.dbResults = null;
		data.log = null;
		synchronized (this) {
			users--;
		}
	}  

	/**
	 * Only clears the remote database name; no connection is held to close.
	 */
	public void close() {
		remoteDbName = null;
	}

	/**
	 * Checks access, then applies the reconnect rule of the private connect below.
	 */
	private void reconnect(Object userData)throws Diagnostic1,AccessControl {
		accessAllowed(userData);
		connect(userData, true);
	}

	/**
	 * With doReconnect set, this refuses with diagnostic 109 once the session has turned off
	 * reconnect attempts; the constructor starts with them allowed. Without doReconnect it does
	 * nothing.
	 */
	private void connect(Object userData, boolean doReconnect)throws Diagnostic1 {
		DbLockUserData data = (DbLockUserData) userData;
		if (doReconnect && !data.allowReconnectAttempt)
			throw new Diagnostic1(109, "Database Unavailable");
	}

  	/**
  	 * Builds a one-entry summary with zero hits that carries the given diagnostic code and
  	 * message.
  	 */
  	private DbResults[] buildSearchErrorResults(String dbname, int code, String msg) {
		DbResults sResults[] = null;
		sResults = new DbResults[1];
		sResults[0] = new DbResults(dbname, 0);
		sResults[0].addDiagnostic(code, msg);
		return sResults;
	}

	/**
	 * Returns null, since this database builds no sort keys.
	 */
	protected Key[] buildSortKeys(String hitlist,
				String[] keys, int[] order,
				Object dedupCriteria, Object userData) throws Exception, Diagnostic1  {

			String method = "DbLock.buildSortKeys()." + getName();

			DbLockUserData data = (DbLockUserData) userData;	
	
			return null;
	}

	/**
	 * A null array is not stored; otherwise any earlier entry under the same key is replaced.
	 */
	private void saveDbResults(String hitlist, DbResults[] results, Hashtable dbResults){
		if( results == null ) return;
		dbResults.put(hitlist, results);
	}
		
	/**
	 * Prefixes the base statistics with this database's name and user count.
	 */
	public String getStats(){	
		return getName() + "Users=" + users + nL + super.getStats();
	}
}

/*
 * Holds one server's connection and capability settings, read from an ini section named after the
 * server, and builds the table of database definitions that belong to it. The constructor taking
 * an IniFile and init both run loadini. It lets the section redirect to its own ini file, reads
 * login, host, port, query and message settings, loads the query-filter class, then walks numbered
 * group and database entries to create Db objects. The first group Db loaded becomes the default
 * group held by Db, which is shared with every other server object. The other two constructors use
 * setDefaults instead and leave the database table null. getServerLocation prefers an answer from
 * the ops client and falls back to the stored host and port.
 */
package ORG.fenrotra.webz;

import ORG.fenrotra.jassi.JaSSI;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.ops.ServerLocation;
import ORG.fenrotra.serverconnect.ServerConnect;
import ORG.fenrotra.util.IniFile;

import java.util.Enumeration;
import java.util.Hashtable;

public class ZServer implements ServerConnect {

	protected String  serverName;
	protected int     serverPort;
	protected String  hostName;
	protected String  serverType;	// Is this ever different from Z39?
	protected int     queryType;
	/**
	 * Keyed by each Db's name, so a later entry with the same name replaces the earlier one. Stays
	 * null for objects built by the constructors that read no ini, until init runs.
	 */
	protected Hashtable dbList;	// databases
	protected String  initOptions; 	// Init options to send in init msg as a string
	protected boolean fUseDefaultResultSetName;
	protected boolean fNoPiggybackedPresents;
	protected boolean fMustDeleteFirst;
	protected boolean fSummaryDbResults;
	protected boolean fTriggerResourceControl;
	protected boolean fUseRefId;
	protected boolean fUseElementSetNames;
	protected boolean fCanDoMultiDbSearch;
	protected boolean fCanDoReconnect;
	protected boolean fCanDoDedup;
	protected boolean fSortAccrossDbs;
	private boolean fCanDoRanked;
	protected boolean fCanDoSort;
	protected boolean fCanDoScan;
	protected boolean fUseSortAttributes;
	protected boolean fSupportsUTF8;
	protected boolean fDoingUTF8;
	protected int     replaceIndicator;
	private int     scanStepSize;
	/**
	 * Both set bounds come from the ini with fallbacks 0 and 268435455; this class only stores and
	 * reports them.
	 */
	protected int     smallSetUpperBound;
	protected int     largeSetLowerBound;
	protected int     preferredMsgSize;
	protected int     maximumMsgSize;
	protected String  id;	   // login name
	protected String  passWord; // login password
	protected int     timeoutPeriod; // Read response timeout
	protected int     initTimeout;   // Init response timeout
	protected boolean authoRequired;
	protected String  widgets2InfixClass;
	/**
	 * Loaded by name from the WidgetQueryFilter key in loadini. If the class cannot be found, only
	 * a console message is printed and the field keeps its previous value, which is null on a
	 * first load.
	 */
	public Class widgets2Infix;
	/**
	 * Empty after setDefaults, or whatever the dbinifile key returned after loadini, which can be
	 * null when the key is absent; toString prints it.
	 */
	private String dbIniFileName;
	
	/**
	 * Leaves name, host and port unset and the database table null; only the setDefaults values
	 * are filled.
	 */
	public ZServer() {
		setDefaults();
	}

	/**
	 * Reads no ini, so dbList stays null and getServerLocation falls back to exactly these host
	 * and port values when the ops client gives no answer.
	 */
	public ZServer(String name, String host, int port){
		serverName = name;
		hostName = host;
		serverPort = port;
		setDefaults();
	}
	
	/**
	 * These match the fallbacks loadini passes for the same keys, except that loadini makes the
	 * merge-sort default follow the merge-read setting instead of a fixed true.
	 */
	private void setDefaults() {
		serverType = new String("Z39");
		queryType = 101;
		fTriggerResourceControl  = true;
		fCanDoSort               = true;
		fCanDoScan               = true;
		fCanDoDedup              = true;
		fSortAccrossDbs          = true;
		fCanDoMultiDbSearch      = true;
		fCanDoReconnect          = true;
		fCanDoRanked             = true;
		fUseRefId                = true;
		fUseElementSetNames      = true;
		fSupportsUTF8            = false;
		fDoingUTF8               = false;
		replaceIndicator         = 1;
		scanStepSize             = 0;
		smallSetUpperBound       = 0;
		largeSetLowerBound       = 268435455;
		preferredMsgSize         = 5000000;
		maximumMsgSize           = 10000000;
		timeoutPeriod            = 480;
		initTimeout              = 60;
		dbIniFileName            = "";
		initOptions              = "yyynynyyynynnnynnny";
	}

	/**
	 * Does not call setDefaults; loadini passes the same fallback values for the settings it
	 * reads, so those fields end up as they would after setDefaults.
	 */
	public ZServer(String name, IniFile ini) {
		dbList = null;
		replaceIndicator = 1;
		initOptions = "yyynynyyynynnnynnny";
		serverType = new String("Z39");
		serverName = name;
		loadini(ini);
	}

	/**
	 * Reloads an existing object in place: the old table is dropped and rebuilt, and every setting
	 * loadini reads is overwritten, including with its fallback when the key is now missing.
	 */
	public void init(String name, IniFile ini) {
		final String method = "ZServer.init()";
		Log.out.println(1, method, "Enter method.");
		dbList = null;
		replaceIndicator = 1;
		serverType = new String("Z39");
		serverName = name;
		loadini(ini);
		Log.out.println(1, method, "Exit method.");
	}

	private void loadini(IniFile ini) {
		final String method = "ZServer.loadini()";
		Log.out.println(1, method, "Enter method.");
		String tmpStr;
		{
			// A server section may point at its own ini file. When that file loads, every value
			// below is read from it instead of the one passed in. If it fails to load, the passed
			// ini is used and the failure is logged.
			String serverIniName = ini.getValue(serverName, "inifile");
			if (serverIniName != null && !serverIniName.equals("")) {
				try {
					Log.out.println("Reading Server Info from file: " + serverIniName);
					ini = new IniFile(serverIniName);
				} catch (Exception e) {
					Log.out.printError(this, 1024, e, e.toString(),
						"Could not load: " + serverIniName);
				}
			}
		}
		id           = ini.getValue(serverName,"autho");
		passWord     = ini.getValue(serverName,"password");
		authoRequired=ini.getBooleanValue(serverName,"RequiresAuthorization",false);
		serverPort   = ini.getIntValue(serverName,"port",0);
		hostName     = ini.getValue(serverName,"hostname");
		// Falls back to SSWidgets2Infix in this package when the section has no WidgetQueryFilter
		// key.
		widgets2InfixClass = ini.getValue(serverName, "WidgetQueryFilter", "ORG.fenrotra.webz.SSWidgets2Infix");
		try {
			widgets2Infix = Class.forName(widgets2InfixClass);
		} catch (ClassNotFoundException e) {
			System.out.println("Cannot load class to make infix queries "+widgets2InfixClass+" "+e);
			System.out.println("All searches will fail!");
		}
		queryType = ini.getIntValue(serverName,"QueryType",101); // default=101
		fUseDefaultResultSetName =ini.getBooleanValue(serverName,"UseDefaultResultSetName",false);
		fNoPiggybackedPresents= ini.getBooleanValue(serverName,"NoPiggybackedPresents",false);
		fSummaryDbResults = ini.getBooleanValue(serverName,"SupportsSummaryDbResults",false);
		fMustDeleteFirst =  ini.getBooleanValue(serverName,"MustDeleteFirst",false);
		fUseSortAttributes= ini.getBooleanValue(serverName,"UseSortAttributesField",false);
		fTriggerResourceControl = ini.getBooleanValue(serverName,"SupportsTriggerResourceControl",true);
		fCanDoReconnect   = ini.getBooleanValue(serverName,"SupportsReconnect",true);
		fCanDoSort        = ini.getBooleanValue(serverName,"SupportsSort",true);
		fCanDoScan        = ini.getBooleanValue(serverName,"SupportsScan",true);
		fCanDoDedup       = ini.getBooleanValue(serverName,"SupportsMergeReads",true);
		// Must stay after the merge-read line because its fallback is fCanDoDedup: with
		// SupportsMergeReads=false and no SupportsMergeSorts key, merge sorts also come out false.
		fSortAccrossDbs   = ini.getBooleanValue(serverName,"SupportsMergeSorts",fCanDoDedup);
		fCanDoMultiDbSearch = ini.getBooleanValue(serverName,"SupportsMultiDbQuery",true);
		fCanDoRanked      = ini.getBooleanValue(serverName,"SupportsRanking",true);
		fSupportsUTF8     = ini.getBooleanValue(serverName,"SupportsUTF8",false); 
		timeoutPeriod     = ini.getIntValue(serverName,"ReadTimeout",480);
		initTimeout       = ini.getIntValue(serverName,"InitWaitTimeout",60);
		smallSetUpperBound= ini.getIntValue(serverName,"smallSetUpperBound",0);
		largeSetLowerBound= ini.getIntValue(serverName,"largeSetLowerBound",268435455);
		preferredMsgSize  = ini.getIntValue(serverName,"preferredMessageLen",5000000);
		maximumMsgSize    = ini.getIntValue(serverName,"maxMessageLen",10000000);
		scanStepSize	  = ini.getIntValue(serverName,"ScanStepSize",0);
		fUseRefId	  = ini.getBooleanValue(serverName,"UseReferenceIds",true);
		fUseElementSetNames=ini.getBooleanValue(serverName,"UseElementSetNames",true);
		// A fresh table on every load, sized for 20 entries before it grows.
		dbList = new Hashtable(20);
		// Without a dbSectionName key the list section is the server name plus DBs; a server named
		// Main reads section MainDBs.
		String dbSection = ini.getValue(serverName, "dbSectionName");
		if (dbSection == null || dbSection.equals("")) {
			dbSection = new String(serverName + "DBs");
		}
		// The group db definitions are read first so that the first one found
		// can become the default group db.
		dbIniFileName         = ini.getValue(serverName, "dbinifile");
		IniFile allDbIni = null;
		if (dbIniFileName != null && !dbIniFileName.equals("")) {
			try {
				Log.out.println(8, "dbIniFileName: " + dbIniFileName);
				allDbIni = new IniFile(dbIniFileName);
			} catch (Exception e) {
				allDbIni = ini;
				Log.out.printError(this, 1024, e, e.toString(),
					"Could not load: " + dbIniFileName);
			}
		} else {
			allDbIni = ini;
		}
		IniFile dbIni = null;
		String dbIniName;
		Db db = null;
		Db firstOne = null;
		{
			// Scans group0, group1 and so on, and stops at the first missing key with an index of
			// 1 or more, so numbering may start at 0 or 1. With group0, group1 and group3 present,
			// the scan ends at group2 and group3 is never read. A file that fails to load or a Db
			// that fails to build is logged and skipped without ending the scan.
			int i = 0;
			while (true) {
				tmpStr = new String("group" + i);
				dbIniName = allDbIni.getValue("GroupDatabaseDefinitions", tmpStr);
				if (dbIniName != null) { // create new GroupDb and add to list
					dbIni = null;
					try {
						Log.out.println(8, "DbGroupDefinition Ini: " + dbIniName);
						dbIni = new IniFile(dbIniName);
					} catch (Exception e) {
						dbIni = null;
						Log.out.printError(this, 1024, e, e.toString(),
							"Could not load: " + dbIniName);
					}
					if (dbIni != null) {
						db = null;
						try {
							// The extra true argument is the only difference from how regular
							// databases are built below.
							db = new Db(this, dbIni, true);
						} catch (Exception e) {
							db = null;
							Log.out.printError(this, 1024, e, e.toString(),
								"Unable to initialize " + dbIniName);
						}
						if (db != null) {
							// Keeps the first group built in scan order as the candidate default;
							// later groups are only added to the table.
							if (firstOne == null) {
								firstOne = db;
							}
							dbList.put(db.name(), db);
						}
					}
				} else {
					if (i > 0) {
						break;
					}
				}
				i++;
			}
		}
		// The default group lives in Db, not in this object, so it is set only when no earlier
		// server or earlier load has set it; the first server loaded with a group wins.
		if (Db.getDefaultDbGroup() == null && firstOne != null) {
			Log.out.println("Setting the Default Group Database Definition to: " + firstOne.name());
			Db.setDefaultDbGroup(firstOne);
		}

		// Now, do the regular DBs.
		int i = 0;
		// Same scan rule as the group loop over the db list section: db0 or db1 may start the
		// list, the first gap after index 0 ends it, and entries that fail are logged and skipped.
		// Regular databases never become the default group.
		while (true) {
			tmpStr = new String("db" + i);
			dbIniName = allDbIni.getValue(dbSection, tmpStr);
			if (dbIniName != null) { // create new Db and add to list
				dbIni = null;
				try {
					Log.out.println(8, "DbDefinition Ini: " + dbIniName);
					dbIni = new IniFile(dbIniName);
				} catch (Exception e) {
					dbIni = null;
					Log.out.printError(this, 1024, e, e.toString(),
						"Could not load: " + dbIniName);
				}
				if (dbIni != null) {
					db = null;
					try {
						db = new Db(this, dbIni);
					} catch (Exception e) {
						db = null;
						Log.out.printError(this, 1024, e, e.toString(),
							"Unable to initialize " + dbIniName);
					}
					if (db != null) {
						dbList.put(db.name(), db);
					}
				}
			} else {
				if (i > 0) {
					break;
				}
			}
			i++;
		}
		Log.out.println(1, method, "Exit method.");
	}

	public boolean authoRequired() {
		return authoRequired;
	}

	public Hashtable dbList() {
		return dbList;
	}

	public boolean fCanDoDedup() {
		return fCanDoDedup;
	}
	
	public boolean fSortAccrossDbs() {
		return fSortAccrossDbs;
	}
	
	public boolean fCanDoMultiDbSearch() {
		return fCanDoMultiDbSearch;
	}
	
	public boolean fCanDoRanked() {
		return fCanDoRanked;
	}
	
	public boolean fCanDoReconnect() {
		return fCanDoReconnect;
	}
	
	public boolean fCanDoScan() {
		return fCanDoScan;
	}
	
	public boolean fCanDoSort() {
		return fCanDoSort;
	}
	
	public boolean fSummaryDbResults() {
		return fSummaryDbResults;
	}
	
	public boolean fMustDeleteFirst() {
		return fMustDeleteFirst;
	}
	
	public boolean fNoPiggybackedPresents() {
		return fNoPiggybackedPresents;
	}
	
	public boolean fTriggerResourceControl() {
		return fTriggerResourceControl;
	}
	
	public boolean fUseDefaultResultSetName() {
		return fUseDefaultResultSetName;
	}
	
	public boolean fUseElementSetNames() {
		return fUseElementSetNames;
	}
	
	public boolean fUseRefId() {
		return fUseRefId;
	}

	public boolean fUseSortAttributes() {
		return fUseSortAttributes;
	}

	
	/**
	 * Any exception from the ops client lookup is discarded and handled like a null answer, so a
	 * location is always returned. With no ops answer and no port key in the ini, the fallback
	 * carries port 0 and the host may be null.
	 */
	public ServerLocation getServerLocation(String sessionId) {
		final String method = "ZServer.getServerLocation";
		Log.out.println(1, method, "Enter method.");
		Log.out.println(8, method, "locate server named: " + serverName);
		ServerLocation locator = null;
		try {
			locator = JaSSI.opsClient().getServerLocation(serverName, sessionId);
		} catch (Exception e) {
		}
		if (locator == null) { // fall back to the host and port from the ini file
			locator = new ServerLocation(serverPort, hostName);
		}
		Log.out.println(8, method, locator);
		Log.out.println(1, method, "Exit method.");
		return locator;
	}

	public String hostName() {
		return hostName;
	}

	public String id() {
		return id;
	}

	public void setId(String id) {
		this.id   = id;
	}

	public void setPassword(String password) {
		this.passWord = password;
	}

	public String initOptions() {
		return initOptions;
	}

	public int largeSetLowerBound() {
		return largeSetLowerBound;
	}

	public int maximumMsgSize() {
		return maximumMsgSize;
	}

	public String passWord() {
		return passWord;
	}

	public int preferredMsgSize() {
		return preferredMsgSize;
	}

	public int queryType() {
		return queryType;
	}

	public int replaceIndicator() {
		return replaceIndicator;
	}

	public int scanStepSize() {
		return scanStepSize;
	}

	public int smallSetUpperBound() {
		return smallSetUpperBound;
	}

	public String serverName() {
		return serverName;
	}

	public int serverPort() {
		return serverPort;
	}

	public String serverType() {
		return serverType;
	}

	public int timeoutPeriod() {
		return timeoutPeriod;
	}
	
	public int initTimeout() {
		return initTimeout;
	}

	@Override
	public String toString() {
		String newLine = System.getProperty("line.separator");
		StringBuffer outStr = new StringBuffer();
		outStr.append("ServerName              = " + serverName + newLine);
		outStr.append("HostName                = " + hostName + newLine);
		outStr.append("Port                    = " + serverPort + newLine);
		outStr.append("Default autho           = " + id + newLine);
		outStr.append("Default password        = " + passWord + newLine);
		outStr.append("Autho Required          = " + authoRequired + newLine);
		outStr.append("QueryType               = " + queryType + newLine);
		outStr.append("ServerType              = " + serverType + newLine);
		outStr.append("UseDefaultResultSetName = " + fUseDefaultResultSetName + newLine);
		outStr.append("NoPiggybacked Presents  = " + fNoPiggybackedPresents + newLine);
		outStr.append("TriggerResourceControl  = " + fTriggerResourceControl + newLine);
		outStr.append("MustDeleteResultSets    = " + fMustDeleteFirst + newLine);
		outStr.append("SummaryDbResults        = " + fSummaryDbResults + newLine);
		outStr.append("UseReferenceIds         = " + fUseRefId + newLine);
		outStr.append("UseElementSetNames      = " + fUseElementSetNames + newLine);
		outStr.append("UseSortAttributesTag    = " + fUseSortAttributes + newLine);
		outStr.append("smallSetUpperBound      = " + smallSetUpperBound + newLine);
		outStr.append("largeSetLowerBound      = " + largeSetLowerBound + newLine);
		outStr.append("preferredMsgSize        = " + preferredMsgSize + newLine);
		outStr.append("server Response Timeout = " + timeoutPeriod + newLine);
		outStr.append("Init timeout            = " + initTimeout + newLine);
		outStr.append("maximimMsgSize          = " + maximumMsgSize + newLine);
		outStr.append("CanDoMultiDbSearch      = " + fCanDoMultiDbSearch + newLine);
		outStr.append("CanDoReconnect          = " + fCanDoReconnect + newLine);
		outStr.append("CanDoMergeRead/Dedup    = " + fCanDoDedup + newLine);
		outStr.append("Sort accross databases  = " + fSortAccrossDbs + newLine);
		outStr.append("DatabaseIniFile         = " + dbIniFileName + newLine);
		if (Db.getDefaultDbGroup() != null ) {
			outStr.append("Default GroupDB Name    = " + Db.getDefaultDbGroup().name() + newLine);
		}
		outStr.append("DATABASES:" + newLine);
		outStr.append("--------------------------------" + newLine);
		// A null table, as on objects from the constructors that read no ini, prints an empty
		// database section.
		Enumeration e = dbList != null ? dbList.keys() : null;
		String dbName;
		while (e != null && e.hasMoreElements()) {
			dbName = (String) e.nextElement();
			outStr.append(dbList.get(dbName) + newLine);
			outStr.append("--------------------------------" + newLine);
		}
		return outStr.toString();
	}

}

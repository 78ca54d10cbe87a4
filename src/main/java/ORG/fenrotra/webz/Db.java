package ORG.fenrotra.webz;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.qparse.DbAttributes;
import ORG.fenrotra.qparse.IndexMap;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.util.IniFileSection;

import java.util.Hashtable;

/**
 * A database the verbs search, as its ini file describes it, and the table of all of them by
 * name. ZServer builds one for each ini its database lists name. The ini is read like this (the
 * same file can be the Z39.50 server's own database ini, or #include it):
 * <pre>
 * [database]
 * dbName = books
 * longName = Sample books
 * ZDbName = books              name sent to the Z39.50 server (default dbName)
 * recordSyntax = BER
 * SupportsSort = true
 * SupportsScan = true
 * FullText = false
 * FullTextRecordSyntax = TEXT
 * HideInMenus = false
 * HoldingsDbName =             database that holds the holdings of this one
 * ThesaurusDbName =            database the term finder's thesaurus is in
 * ILLServiceName = NONE        ILLServer that takes interlibrary-loan requests for records of it
 * ServerName =                 remote server behind the Z39.50 server (its credentials)
 * RemoteAuthorizationRequired = false
 * recordIdTag = 1
 * UTF8Encode = false
 *
 * [Formats]
 * brief = ORG.fenrotra.fmts.SomeFormatter      a class, or a format ini file
 *
 * [attributes]                 the index maps (see qparse.DbAttributes)
 * [sort], [dedup]              see SortInfo and DedupInfo
 * [TermFinder]                 see TermFinderInfo
 * </pre>
 * Key names the code does not fix are plain choices: ZDbName, ThesaurusDbName, ILLServiceName,
 * RemoteAuthorizationRequired, recordIdTag and UTF8Encode.
 */
public class Db {

	/** Every database made from an ini, by name. */
	private static Hashtable allDbs = new Hashtable(20);
	private static Db defaultDbGroup = null;

	protected String name;
	protected String longName;
	protected String zName;
	protected String dbIniFile;
	protected String recordSyntax;
	protected String fullTextRecordSyntax;
	protected ZServer zServer;
	protected boolean fCanDoSort;
	protected boolean fCanDoScan;
	protected boolean fFullText;
	protected boolean fDbGroup;
	protected boolean fUTF8Encode;
	protected boolean fRemoteAuthoRequired;
	protected boolean hideit;
	protected String holdingsDbName;
	protected String thesaurusDbName;
	protected String illServiceName;
	protected String remoteServerName;
	protected String recordIdTag;
	protected IndexMap indexMap;
	/** Format name (lower case) to Format. */
	protected Hashtable fmtClassTable = new Hashtable(5);
	protected SortInfo sort;
	protected DedupInfo dedup;
	protected TermFinderInfo termFinderInfo;
	/**
	 * Estimated-search parameters and their OID, handed to every search. No ini key sets them, so
	 * they stay null here (the search then asks for none).
	 */
	protected Object partialSearchParms;
	protected String partialSearchOID;

	protected Db() {
	}

	public Db(ZServer zServer, IniFile ini) throws Exception {
		this(zServer, ini, false);
	}

	/**
	 * Reads the database from its ini and enters it in the table of all databases (ZServer makes
	 * the first group the default group).
	 */
	public Db(ZServer zServer, IniFile ini, boolean isGroup) throws Exception {
		this.zServer = zServer;
		fDbGroup = isGroup;
		loadFromIniFile(ini);
		if (name == null)
			throw new Exception("No dbName in [database] of " + ini.fileName);
		allDbs.put(name, this);
		Log.out.println(8, "Db()", "Loaded database " + name + " from " + dbIniFile);
	}

	protected void loadFromIniFile(IniFile ini) {
		String method = "Db.loadFromIniFile()";
		Log.out.println(1, method, "Enter method.");
		dbIniFile = ini.fileName;
		name = ini.getValue("database", "dbName");
		longName = ini.getValue("database", "longName", name);
		zName = ini.getValue("database", "ZDbName", name);
		recordSyntax = ini.getValue("database", "recordSyntax", "BER");
		fCanDoSort = ini.getBooleanValue("database", "SupportsSort", true);
		fCanDoScan = ini.getBooleanValue("database", "SupportsScan", true);
		fFullText = ini.getBooleanValue("database", "FullText", false);
		fullTextRecordSyntax = ini.getValue("database", "FullTextRecordSyntax", recordSyntax);
		hideit = ini.getBooleanValue("database", "HideInMenus", false);
		holdingsDbName = ini.getValue("database", "HoldingsDbName");
		thesaurusDbName = ini.getValue("database", "ThesaurusDbName");
		illServiceName = ini.getValue("database", "ILLServiceName", "NONE");
		// A group's ServerName names the server it is searched on, not a remote one.
		if (!fDbGroup)
			remoteServerName = ini.getValue("database", "ServerName");
		fRemoteAuthoRequired = ini.getBooleanValue("database", "RemoteAuthorizationRequired", false);
		recordIdTag = ini.getValue("database", "recordIdTag");
		fUTF8Encode = ini.getBooleanValue("database", "UTF8Encode", false);
		indexMap = new DbAttributes("attributes", ini, false).getMap();

		IniFileSection formats = ini.getSection("Formats");
		String[] keys = (formats != null) ? formats.getKeys() : new String[0];
		for (int i = 0; i < keys.length; i++) {
			Format f = Format.getFormat(formats.getValue(keys[i]), keys[i]);
			if (f != null)
				fmtClassTable.put(keys[i].toLowerCase(), f);
		}
		sort = new SortInfo(ini);
		dedup = new DedupInfo(ini, sort);
		termFinderInfo = TermFinderInfo.load(ini, indexMap);
		Log.out.println(1, method, "Exit method.");
	}

	public static Db get(String name) {
		return (name == null) ? null : (Db) allDbs.get(name);
	}

	/**
	 * The table itself (name to Db), not a copy.
	 */
	public static Hashtable getAllDbs() {
		return allDbs;
	}

	public static Db getDefaultDbGroup() {
		return defaultDbGroup;
	}

	public static void setDefaultDbGroup(Db db) {
		defaultDbGroup = db;
	}

	/**
	 * The format of a type ("brief", "full", ...), any case; null when the ini names none.
	 */
	public Format getFormat(String type) {
		return (type == null) ? null : (Format) fmtClassTable.get(type.toLowerCase());
	}

	public String name() { return name; }
	public String longName() { return longName; }
	public String zName() { return zName; }
	public String dbIniFile() { return dbIniFile; }
	public ZServer zServer() { return zServer; }
	public String recordSyntax() { return recordSyntax; }
	public String fullTextRecordSyntax() { return fullTextRecordSyntax; }
	public boolean isDbGroupDefinition() { return fDbGroup; }
	public boolean fCanDoSort() { return fCanDoSort; }
	public boolean fCanDoScan() { return fCanDoScan; }
	public boolean fCanDoTermFinder() { return termFinderInfo != null; }
	public boolean fFullText() { return fFullText; }
	public boolean fUTF8Encode() { return fUTF8Encode; }
	public boolean isHidden() { return hideit; }
	public IndexMap indexMap() { return indexMap; }
	public SortInfo sort() { return sort; }
	public DedupInfo dedup() { return dedup; }
	public TermFinderInfo termFinderInfo() { return termFinderInfo; }
	public String holdingsDb() { return holdingsDbName; }
	public String thesaurusDb() { return thesaurusDbName; }
	public String ILLServiceName() { return illServiceName; }
	public String remoteServerName() { return remoteServerName; }
	public boolean remoteAuthorizationRequired() { return fRemoteAuthoRequired; }
	public String recordIdTag() { return recordIdTag; }
	public Object partialSearchParms() { return partialSearchParms; }
	public String partialSearchOID() { return partialSearchOID; }

	public String toString() {
		return "Db " + name + " (" + longName + ") zName=" + zName + " syntax=" + recordSyntax
			+ (fDbGroup ? " group" : "") + " ini=" + dbIniFile;
	}
}

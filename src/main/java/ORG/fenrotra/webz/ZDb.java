package ORG.fenrotra.webz;

import ORG.fenrotra.util.sorts;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One user's copy of a database: its settings are the Db's, and beside them the user's state for
 * it (authorization status, the credentials for the remote server, the preferred databases of a
 * dedup).
 */
public class ZDb extends Db {

	public int authorizationStatus = 0;
	private Db db;
	private String remoteDatabaseAutho = null;
	private String remoteDatabasePassword = null;
	private String dedupPreferredDatabaseNames = null;

	public ZDb(Db db) {
		this.db = db;
		name = db.name;
		longName = db.longName;
		zName = db.zName;
		dbIniFile = db.dbIniFile;
		recordSyntax = db.recordSyntax;
		fullTextRecordSyntax = db.fullTextRecordSyntax;
		zServer = db.zServer;
		fCanDoSort = db.fCanDoSort;
		fCanDoScan = db.fCanDoScan;
		fFullText = db.fFullText;
		fDbGroup = db.fDbGroup;
		fUTF8Encode = db.fUTF8Encode;
		fRemoteAuthoRequired = db.fRemoteAuthoRequired;
		hideit = db.hideit;
		holdingsDbName = db.holdingsDbName;
		thesaurusDbName = db.thesaurusDbName;
		illServiceName = db.illServiceName;
		remoteServerName = db.remoteServerName;
		recordIdTag = db.recordIdTag;
		indexMap = db.indexMap;
		fmtClassTable = db.fmtClassTable;
		sort = db.sort;
		dedup = db.dedup;
		termFinderInfo = db.termFinderInfo;
		partialSearchParms = db.partialSearchParms;
		partialSearchOID = db.partialSearchOID;
	}

	/**
	 * A new table, name to a new ZDb, of every database: each user gets its own.
	 */
	public static Hashtable getAllDbs() {
		Hashtable all = Db.getAllDbs();
		Hashtable mine = new Hashtable(all.size() + 5);
		for (Enumeration e = all.elements(); e.hasMoreElements(); ) {
			Db d = (Db) e.nextElement();
			mine.put(d.name(), new ZDb(d));
		}
		return mine;
	}

	/**
	 * The names of the databases not hidden from menus, sorted.
	 */
	public static String[] getSortedNames() {
		Vector v = new Vector();
		for (Enumeration e = Db.getAllDbs().elements(); e.hasMoreElements(); ) {
			Db d = (Db) e.nextElement();
			if (!d.isHidden())
				v.addElement(d.name());
		}
		String[] names = new String[v.size()];
		v.copyInto(names);
		sorts.bubblesort(names);
		return names;
	}

	public Db db() { return db; }

	public String remoteDatabaseAutho() { return remoteDatabaseAutho; }
	public void setRemoteDatabaseAutho(String autho) { remoteDatabaseAutho = autho; }
	public String remoteDatabasePassword() { return remoteDatabasePassword; }
	public void setRemoteDatabasePassword(String password) { remoteDatabasePassword = password; }
	public String dedupPreferredDatabaseNames() { return dedupPreferredDatabaseNames; }
	public void setDedupPreferredDatabaseNames(String names) { dedupPreferredDatabaseNames = names; }

	public String toString() {
		return super.toString() + " status=" + authorizationStatus;
	}
}

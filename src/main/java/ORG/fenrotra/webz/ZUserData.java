/*
 * ZUserData keeps per-user Z39.50 state: the databases the user may reach, a sorted array of their
 * visible names, one Z39session per server name, a per-format record cache, and read access to the
 * user's search history vector. The static get() finds the instance in the user's application
 * context or creates one and calls init(), which binds the history, seeds the database list and
 * registers the instance; delete() closes every session and unregisters it. Most query methods
 * look up WebZUserHistory entries by result set name, often trying a PRESENT or SORT entry before
 * the search entry. Connecting runs getZServer(db), which records the current zDb and zServer,
 * then getZSession(), which creates or reuses that server's session, then the Init request in
 * initZSession.
 */
package ORG.fenrotra.webz;

import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.ber.BerConnect;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserApplicationContext;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.jassi.access.AccessUserData;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.ops.ServerLocation;
import ORG.fenrotra.util.sorts;
import ORG.fenrotra.z39.CharactersetNegotiation;
import ORG.fenrotra.z39.DbResults;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.External;
import ORG.fenrotra.z39.OtherInformation;
import ORG.fenrotra.z39.Z39logging;
import ORG.fenrotra.z39.Z39session;
import ORG.fenrotra.z39.userInformationField;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
*	Maintains user-specific state variables by providing accessor/modifier 
*   methods.
**/
public class ZUserData implements UserApplicationContext
{
	/**
	 * Server name to Z39session; filled lazily by getZSession and emptied by closeZ39Sessions.
	 */
	protected Hashtable  zSessions;
	/**
	 * Database name to ZDb for this user, seeded from ZDb.getAllDbs() in init and changed by the
	 * list methods below.
	 */
	private   Hashtable  zDbList;
		/**
		 * Format code to CacheData; one cached record range per format, so a new range for a
		 * format replaces the old one.
		 */
		private	  Hashtable  cacheData;
	/**
	 * The user's history vector taken from UserStateObject.history(); every history lookup
	 * searches it.
	 */
	private   Vector     userHistory;
	/**
	 * The session most recently returned by getZSession; initZSession(user) initialises this one.
	 */
	private   Z39session z39session;
	/**
	 * Current server and database, set together by getZServer(ZDb); getZDb also overwrites zDb
	 * with each lookup.
	 */
	private   ZServer    zServer;
	private   ZDb        zDb;
	private   boolean    initted;
	/**
	 * False after a name is added or removed, so getSortedDbNames knows to sort sortedDbNames
	 * again before returning it.
	 */
	private   boolean 	 dbNamesSorted;
	/**
	 * Names of the non-hidden databases in zDbList; order is only guaranteed once getSortedDbNames
	 * has run.
	 */
	private   String[]	 sortedDbNames;
	/**
	 * Sent as the Init user information; when the server supports UTF-8 it is wrapped together
	 * with the charset negotiation instead.
	 */
	private
	DataDir initUserInformation;

	private
	UserStateObject user;

	/**
	 * True from init until any method changes the database list, letting callers tell the seeded
	 * list from a customised one.
	 */
	private
	boolean defaultDbList;

	protected
	int accessControlInterruptedCommand;

	public int accessControlInterruptedCommand() {
		return accessControlInterruptedCommand;
	}

	public void accessControlInterruptedCommand(int action) {
		this.accessControlInterruptedCommand = action;
	}

	/**
	 * Image data is attached to the result set's search history entry; with no such entry the data
	 * is dropped without notice. The vector is created on first use.
	 */
	public void saveImageInfo(String resultSetName, ImageInfo imageInfo) {
		WebZUserHistory entry = WebZUserHistory.findEntry(userHistory, resultSetName);
		if (entry == null) {
			return;
		}
		if (entry.imageObjects == null) {	// first time in
			entry.imageObjects = new Vector(3);
		}
		entry.imageObjects.addElement(imageInfo);
	}

	/**
	 * Scans the images saved for the result set and returns the first with the same record number
	 * and database name, or null if none match or none were saved.
	 */
	public ImageInfo getImageInfo(String dbname, String resultSetName, int recno) {
		WebZUserHistory entry = WebZUserHistory.findEntry(userHistory, resultSetName);
		if ( entry == null ||
				 entry.imageObjects == null ) {
			return null;
		}
		ImageInfo io = null;
		for (int i = 0; i < entry.imageObjects.size(); i++) {
			io = (ImageInfo) entry.imageObjects.elementAt(i);
			if (io.recno() == recno &&
					io.dbname().equals(dbname)) {
				return io;
			}
		}
		return null;
	}

	/**
	 * A PRESENT entry for the result set wins, so the element set used to display records
	 * overrides the one used when searching; the search entry is the fallback.
	 */
	public String getElementSetName(String resultSetName) {
		WebZUserHistory entry = WebZUserHistory.findEntry(userHistory, WebZUserHistory.PRESENT, resultSetName);
		if (entry == null) {
			entry = WebZUserHistory.findEntry(userHistory, resultSetName);
		}
		if (entry != null) {
			return entry.elementSetName();
		}
		return null;
	}

	/**
	 * Reads only the search entry, ignoring any later PRESENT for the same result set.
	 */
	public String getSearchElementSetName(String resultSetName) {
		WebZUserHistory entry = WebZUserHistory.findEntry(userHistory, resultSetName);
		if (entry != null) {
			return entry.elementSetName();
		}
		return null;
	}

	/**
	 * Same PRESENT-then-search lookup as getElementSetName; an empty class name is reported as
	 * null.
	 */
	public String getFormattingClass(String resultSetName) {
		WebZUserHistory entry = WebZUserHistory.findEntry(userHistory, WebZUserHistory.PRESENT, resultSetName);
		if (entry == null) {
			entry = WebZUserHistory.findEntry(userHistory, resultSetName);
		}
		if (entry != null &&
				entry.fmtClass() != null &&
				entry.fmtClass.length() > 0) {
			return entry.fmtClass();
		}
		return null;
	}

	public DbResults[] getSearchResults(String resultSetName)
	{
		return WebZUserHistory.getLastDbResults(userHistory, resultSetName);
	}

	public int entryNumber(String resultSetName) {
		return WebZUserHistory.entryNumber(userHistory, resultSetName);
	}

	/**
	 * The no-argument forms pass false, so searches flagged as temporary-database searches are
	 * left out.
	 */
	public String getLastResultSet() {
		return WebZUserHistory.getLastResultSet(userHistory, false);
	}

	public String getLastResultSet(boolean includeTDbSearches) {
		return WebZUserHistory.getLastResultSet(userHistory, includeTDbSearches);
	}

	public ZDb getLastDbGroup() {
		return WebZUserHistory.getLastDbGroup(userHistory, false);
	}

	public ZDb getLastDbGroup(boolean includeTDbSearches) {
		return WebZUserHistory.getLastDbGroup(userHistory, includeTDbSearches);
	}

	public DbResults[] getLastDbResults() {
		return WebZUserHistory.getLastDbResults(userHistory, false);
	}

	public DbResults[] getLastDbResults(boolean includeTDbSearches) {
		return WebZUserHistory.getLastDbResults(userHistory, includeTDbSearches);
	}

	/**
	 * Returns the search terms of a SCAN entry in the history, or null when there is none.
	 */
	public DataPairs getScanQueryData() {
		WebZUserHistory history = WebZUserHistory.findEntry(userHistory, WebZUserHistory.SCAN);
		if (history != null) {
			return (history.searchTermInfo);
		}

		return null;
	}

	public String getQuery(String resultSetName)
	{
		WebZUserHistory history;
		String          query;

		history = WebZUserHistory.findEntry(userHistory, resultSetName);
		if (history != null &&
			    history.searchTermInfo != null) {
			// The raw query is stored under the "query" key of the entry's search term pairs.
			if((query = history.searchTermInfo.get("query")) != null)
			{
				// Braces become parentheses only when both kinds appear; every occurrence is
				// replaced, so "{a} and {b}" becomes "(a) and (b)", while a query with only "{" is
				// returned unchanged.
				if ((query.indexOf("{") != -1) && (query.indexOf("}") != -1)) {
					query = query.replace('{', '(');
					query = query.replace('}', ')');
				}
				return(query);
			}
		}
		return null;
	}

	public String getDisplayQuery(String resultSetName)
	{
		WebZUserHistory history;

		history = WebZUserHistory.findEntry(userHistory, resultSetName);
		if (history != null &&
			    history.searchTermInfo != null) {
			return history.searchTermInfo.get("displayquery");
		}
		return null;
	}

	public String getQueryComponent(String resultSetName, String componentName)
	{
		WebZUserHistory history = WebZUserHistory.findEntry(userHistory, resultSetName);
		if (history != null &&
			    history.searchTermInfo != null) {
			return history.searchTermInfo.get(componentName);
		}
		return null;
	}

	public DataPairs getQueryComponents(String resultSetName) {
		WebZUserHistory history = WebZUserHistory.findEntry(userHistory, resultSetName);
		if (history != null &&
			    history.searchTermInfo != null) {
			return history.searchTermInfo;
		}
		return null;
	}

	public String getQueryLimits(String resultSetName)
	{
		WebZUserHistory history = WebZUserHistory.findEntry(userHistory, resultSetName);
		if (history != null &&
			    history.searchTermInfo != null) {
			return history.searchTermInfo.get("limit");
		}
		return null;
	}

	public String getDisplayQueryLimits(String resultSetName) {
		WebZUserHistory history = WebZUserHistory.findEntry(userHistory, resultSetName);
		if (history != null &&
			    history.searchTermInfo != null) {
			return history.searchTermInfo.get("prettylimit");
		}
		return null;
	}

	/**
	 * Sort keys and orders live on a SORT entry, so an unsorted result set gives null.
	 */
	public String[] getSortKeys(String resultSetName)
	{
		WebZUserHistory history = WebZUserHistory.findEntry(userHistory, WebZUserHistory.SORT, resultSetName);
		if (history != null) {
			return history.sortKeys;
		}
		return null;
	}

	public int[] getSortOrders(String resultSetName)
	{
		WebZUserHistory history = WebZUserHistory.findEntry(userHistory, WebZUserHistory.SORT, resultSetName);
		if (history != null) {
			return history.sortOrders;
		}
		return null;
	}

	/**
	 * A result set counts as sorted exactly when a SORT entry exists for it.
	 */
	public boolean isSorted(String resultSetName) {
		WebZUserHistory history = WebZUserHistory.findEntry(userHistory, WebZUserHistory.SORT, resultSetName);
		if (history != null) {
			return true;
		}
		return false;
	}

	public boolean isRanked(String resultSetName) {
		WebZUserHistory history = WebZUserHistory.findEntry(userHistory, resultSetName);
		if (history != null) {
			return history.ranked;
		}
		return false;
	}

	public boolean isTemp(String resultSetName) {
		WebZUserHistory history = WebZUserHistory.findEntry(userHistory, resultSetName);
		if (history != null) {
			return history.tempDb;
		}
		return false;
	}

	/**
	 * The dedup flag is read from a DEDUP entry, or, failing that, from a SORT entry for the same
	 * result set.
	 */
	public boolean isDeduped(String resultSetName) {
		WebZUserHistory history = WebZUserHistory.findEntry(userHistory, WebZUserHistory.DEDUP, resultSetName);
		if (history == null) {
			history = WebZUserHistory.findEntry(userHistory, WebZUserHistory.SORT, resultSetName);
		}
		if (history != null) {
			return history.dedup;
		}
		return false;
	}

	public boolean isDbGroupSearch(String resultSetName) {
		WebZUserHistory history = WebZUserHistory.findEntry(userHistory, resultSetName);
		if (history != null) {
			return history.dbGroupSearchFlag;
		}
		return false;
	}

	public Vector getResultSets() {
		return WebZUserHistory.getResultSets(userHistory);
	}

	/**
	 * Concatenates each history entry's own string form with no separator.
	 */
	public String toString() {
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < userHistory.size(); i++) {
			str.append(userHistory.elementAt(i));
		}
		return str.toString();
	}

	public void init(UserStateObject user) {
		// Repeat calls are ignored, so a second init cannot reset the session table or the
		// database list.
		if (initted) {
			return;
		}

		this.user 		= user;
		userHistory		= user.history();
		zSessions		= new Hashtable(5);
		zDb 			= null;
		zServer 		= null;
		z39session		= null;
		// The list starts as every database from ZDb.getAllDbs(), which is why defaultDbList
		// starts true.
		zDbList 		= ZDb.getAllDbs();
		defaultDbList	= true;
		cacheData 		= new Hashtable(5);

		// ZDb.getSortedNames() is taken as already sorted, so no sort is needed until the list
		// changes.
		sortedDbNames	= ZDb.getSortedNames();
		dbNamesSorted 	= true;					// db names are sorted
		initted 		= true;

		// A default display style set is stored only when the user has none yet.
		if (!user.containsKey("FmtDisplay")) {
			user.put("FmtDisplay", StyleTable.getDisplayGadgets("default"));
		}

		// Registering under "ZUserData" lets get() return this same instance on later requests.
		user.applicationContext().put("ZUserData", this);
	}

	public boolean hasDefaultDbList() {
		return defaultDbList;
	}
	/**
	 * A null or empty vector clears the whole list, group definitions included. Otherwise
	 * databases absent from dbList are removed unless they are group definitions, the rest get the
	 * new status, and names in dbList not yet present are added when Db.get finds them. Example:
	 * list {A, B, G(group)} and dbList [B, C] leaves B and G with the status, drops A, and adds C
	 * if Db.get("C") is not null.
	 */
	public void resetDbList(Vector dbList, int status) {
		final String method = "ZUserData.reset()";
		defaultDbList = false;
		if (dbList == null || dbList.size() == 0) {	// reset list to empty
			zDbList.clear();
		} else {
			Enumeration dbNames = zDbList.keys();
			while (dbNames.hasMoreElements()) {
				String dbname = (String) dbNames.nextElement();
				ZDb localzdb = (ZDb) zDbList.get(dbname);
				if (!dbList.contains(dbname) &&
						(localzdb != null) &&
						!localzdb.isDbGroupDefinition()) {
					removeDbfromList(localzdb);
				} else {
					if (localzdb != null) {
						localzdb.authorizationStatus = status;
					}
				}
			}
			for (int i = 0; i < dbList.size(); i++) {
				ZDb localzdb = (ZDb) zDbList.get((String) dbList.elementAt(i));
				if (localzdb == null) { // db doesn't yet exist for user
					Db newDb = Db.get((String)dbList.elementAt(i));
					if (newDb != null) { // db is available to user
						localzdb = new ZDb(newDb);	// make it
						localzdb.authorizationStatus = status;
						addDbtoList(localzdb);	// and add it to user's list
					}
				}
			}
			if (user.out.traceOn(64)) {
				user.out.println("User's database list now:");
				dbNames = zDbList.keys();
				while(dbNames.hasMoreElements()) {
					user.out.println("Db: " + (String)dbNames.nextElement());
				}
			}
			// Each database with a remote server name gets credentials from the AccessClient; they
			// are applied only when the autho is non-empty, and the password only together with
			// it.
			AccessClient access = AccessUserData.get(user);
			dbNames = zDbList.keys();
			while (dbNames.hasMoreElements()) {
				ZDb localzdb = (ZDb) zDbList.get((String) dbNames.nextElement());
				String	remoteServerName = localzdb.remoteServerName();
				String autho = null;
				String password = null;
				if (remoteServerName != null) {
					autho = access.getRemoteAutho(localzdb.name(), remoteServerName);
					password = access.getRemotePassword(localzdb.name(), remoteServerName);
				}
				if ((autho != null) &&
						(autho.length() > 0)) {
					if (user.out.traceOn(8)) {
						user.out.println("Setting database autho to : '" + autho +" / " + "****" + "'");
					}
					localzdb.setRemoteDatabaseAutho(autho);
					if (password != null) {
						localzdb.setRemoteDatabasePassword(password);
					}
				}
			}
		}
	}

	/**
	 * A database already in the list is left as it is, including its authorization status; only a
	 * new database gets the status and remote credentials.
	 */
	public void addDatabaseToDbList(String dbName, int status) {
		final String method = "ZUserData.addDatabaseToDbList()";
		// The flag is cleared even when dbName is null and nothing else changes.
		defaultDbList = false;
		if (dbName == null) {
			return;
		}
		ZDb localzdb;
		AccessClient access = AccessUserData.get(user);
		String	remoteServerName = null;
		String	autho = null;
		String	password = null;
		if ((localzdb = (ZDb) zDbList.get(dbName)) == null) { // db doesn't yet exist for user
			Db newDb = Db.get(dbName);
			if (newDb != null) { // db is available to user
				localzdb = new ZDb(newDb);	// make it
				localzdb.authorizationStatus = status;
				addDbtoList(localzdb);	// and add it to user's list
				remoteServerName = localzdb.remoteServerName();
				if (remoteServerName != null) {
					autho = access.getRemoteAutho(localzdb.name(), remoteServerName);
					password = access.getRemotePassword(localzdb.name(), remoteServerName);
				}
				if ((autho != null) &&
						(autho.length() > 0)) {
					if (user.out.traceOn(8)) {
						user.out.println("Setting database autho to : '" + autho +" / " + "****" + "'");
					}
					localzdb.setRemoteDatabaseAutho(autho);
					if (password != null) {
						localzdb.setRemoteDatabasePassword(password);
					}
				}

			}
		}
		if (user.out.traceOn(64)) {
			user.out.println("User's database list now:");
			Enumeration dbNames = zDbList.keys();
			while(dbNames.hasMoreElements()) {
				user.out.println("Db: " + (String)dbNames.nextElement());
			}
		}
	}

	/**
	 * Group definitions are never removed here, and a name not in the list is ignored.
	 */
	public void deleteDatabaseFromDbList(String dbName)
	{
		final String method = "ZUserData.deleteDatabaseFromDbList()";
		defaultDbList = false;
		if (dbName == null) {
			return;
		}
		ZDb localzdb;
		if ((localzdb = (ZDb) zDbList.get(dbName)) != null &&
				!localzdb.isDbGroupDefinition()) {
			removeDbfromList(localzdb);
		}
	}

	/**
	 * Only group definitions receive the preferred names; plain databases are skipped.
	 */
	public void setDedupPreferredDatabaseNames(String dbnames)
	{
		final String method = "ZUserData.setDedupPreferredDatabaseNames()";

		Enumeration dbNames = zDbList.keys();
		while (dbNames.hasMoreElements()) {
			String dbname = (String) dbNames.nextElement();
			ZDb localzdb = (ZDb) zDbList.get(dbname);
			if (localzdb != null) {
				if (localzdb.isDbGroupDefinition()) {
					localzdb.setDedupPreferredDatabaseNames(dbnames);
				}
			}
		}
	}

	/**
	 * Sorting is lazy: the bubble sort runs only after an add or remove marked the array unsorted.
	 * The internal array itself is returned.
	 */
	public String[] getSortedDbNames()
	{
		if (!dbNamesSorted)
		{
			sorts.bubblesort(sortedDbNames);
			dbNamesSorted = true;
		}
		return sortedDbNames;
	}

	/**
	 * Hidden databases go into zDbList but not into sortedDbNames. A visible name is appended at
	 * the end of a one-longer copy, and the array is marked unsorted for getSortedDbNames.
	 */
	public void addDbtoList(ZDb db)
	{
		defaultDbList = false;
		zDbList.put(db.name(), db);
		if (!db.hideit) {
			String[] newname;
			if (sortedDbNames == null) {
				newname = new String[1];
				newname[0] = db.name();
			} else {
				newname = new String[sortedDbNames.length + 1];
				System.arraycopy(sortedDbNames, 0, newname, 0, sortedDbNames.length);
				newname[sortedDbNames.length] = db.name();
			}
			sortedDbNames = newname;
			dbNamesSorted = false;
		}
	}

	/**
	*   Cleanup all of the sessions which were formed with various
	*   different servers.
	**/
	public void closeZ39Sessions()
	{
		// For each session a CLOSE entry is added to the history and the close request is sent
		// with a 45-unit connection timeout.
		Enumeration serverNames;
		String      serverName;
		Z39session  zsess;
		serverNames = zSessions.keys();
		while(serverNames.hasMoreElements()) {
			serverName	= (String)serverNames.nextElement();
			zsess 		= (Z39session) zSessions.get(serverName);
			if( zsess != null)
			{
				int error = 0;
				WebZUserHistory.add(user, WebZUserHistory.CLOSE);
				try {
					((BerConnect) zsess.connection).setTimeout(45);
					zsess.close.doClose(0,0);
				}
				catch (Diagnostic1 d) {
					// A Diagnostic1 condition is recorded as the error; any other exception is
					// ignored so that the history update, connection close and removal still
					// happen.
					error = d.condition();
				}
				catch(Exception e) {
				}
				finally {
					// Runs in finally so every CLOSE entry gets its result and the request and
					// response lengths.
					WebZUserHistory.update(user, WebZUserHistory.CLOSE, 0, error, zsess.close.requestLength, zsess.close.responseLength);
				}
				zsess.closeConnection();
				zsess.logger = null;
			}
			// Removed even when the stored session was null, so the table ends empty.
			zSessions.remove(serverName);
		}
	}

	public void delete(UserStateObject user)
	{
		// Sessions are closed before the table is dropped; afterwards the nulled fields mean
		// methods using them must not be called on this instance again.
		closeZ39Sessions();
		zSessions = null;
		zDbList   = null;
		zDb 	  = null;
		zServer   = null;
		z39session= null;
		userHistory= null;
		user.applicationContext().remove("ZUserData");
	}

	public String getDbName(String resultSetName)
	{
		// Gives the space-separated names of all databases in the result set, as built by
		// buildDbName.
		return buildDbName(getSearchResults(resultSetName));
	}

	/**
	 * whichDb must be a valid index into the result set's DbResults array; it is not checked.
	 */
	public String getDbName(String resultSetName, int whichDb)
	{
		DbResults[] res = getSearchResults(resultSetName);
		if (res != null) {
			return (res[whichDb].dbName());
		}
		return null;
	}

	/**
	 * Returns "" when the result set has no history entry or no SORT entry. With addSortOrder,
	 * order 0 appends "(a)", 1 appends "(d)" and any other value nothing; keys [title, date],
	 * orders [0, 1] and separator ", " give "title(a), date(d)".
	 */
	public String formattedSortKeys(String resultSetName, String separator, boolean addSortOrder)
	{
		String[] keys = getSortKeys(resultSetName);
		WebZUserHistory history = WebZUserHistory.findEntry(userHistory, resultSetName);
		if(history == null)
			return new String("");
		history.db();
		if(keys == null)
			return new String("");
		int[] orders = (int[])null;
		if (addSortOrder) {
			orders	= getSortOrders(resultSetName);
		}
		StringBuffer str = new StringBuffer();
		for(int i = 0; i < keys.length; i++)
		{
			if(i > 0)
				str.append(separator);
			str.append(keys[i]);
			if (addSortOrder) {
				switch(orders[i]) {
				case 0:
					str.append("(a)");
					break;
				case 1:
					str.append("(d)");
					break;
				}
			}
		}
		return str.toString();
	}

	/**
	 * Linear scan of the user's list; returns the first database whose zName matches, in hashtable
	 * order.
	 */
	public String getDbNameFromZName(String zName)
	{
		String dbname = null;
		if (zName == null) {
			return null;
		}

		Enumeration e = zDbList.keys();
		ZDb db;
		while (e.hasMoreElements()) {
			dbname = (String) e.nextElement();
			db = (ZDb) zDbList.get( dbname);
			if (	db != null &&
				   	db.zName() != null &&
				   	db.zName().equals( zName))
				return( dbname);
		}
		return null;
	}

	/**
	 * Looks up the whichDb-th result's database name in the user's current list, so it gives null
	 * once that database has been removed.
	 */
	public ZDb getDb(String resultSetName, int whichDb)
	{
		DbResults[] res = getSearchResults(resultSetName);
		if (res != null) {
			return (ZDb) zDbList.get(res[whichDb].dbName());
		}
		return null;
	}

	public ZDb getDb(String resultSetName)
	{
		return getDb(resultSetName, 0);
	}

	/**
	 * Returns the ZDb stored on the history entry itself rather than the user's list.
	 */
	public ZDb getZDbFromSearch(String resultSetName)
	{
		WebZUserHistory history = WebZUserHistory.findEntry(userHistory, resultSetName);
		if (history == null) {
			return null;
		}

		return history.db();
	}

	public WebZUserHistory getSearchHistoryEntry(String resultSetName) {
		return WebZUserHistory.findEntry(userHistory, resultSetName);
	}

	/**
	 * Same PRESENT-then-search lookup as getElementSetName, returning the whole entry.
	 */
	public WebZUserHistory getLastHistoryEntry(String resultSetName)
	{
		WebZUserHistory entry = null;
		entry = WebZUserHistory.findEntry(userHistory, WebZUserHistory.PRESENT, resultSetName);
		if (entry == null) {
			entry = WebZUserHistory.findEntry(userHistory, resultSetName);
		}
		return entry;
	}

	public int getHistoryEntryNumber(String resultSetName) {

		return WebZUserHistory.entryNumber(userHistory, resultSetName);
	}

	public int getIntLastResultSet() {
		return getIntLastResultSet(false);
	}

	/**
	 * Result set names are parsed as integers: "3" gives 3, while a missing or non-numeric name
	 * such as "abc" gives -1.
	 */
	public int getIntLastResultSet(boolean includeTDbSearches) {
		String name = null;
		int res = -1;
		name = getLastResultSet(includeTDbSearches);
		if (name != null) {
			try {
				res = Integer.parseInt(name);
			} catch (NumberFormatException e) {
				res = -1;
			}
		}
		return res;
	}

	public String getLastDbName()
	{
		return buildDbName(getLastDbResults());
	}

	/**
	 * Joins database names with single spaces, e.g. ["A", "B"] gives "A B"; getLongDbName,
	 * setDbAuthorization and requiresInputAuthorization split that form again.
	 */
	private String buildDbName(DbResults[] sResults)
	{
		StringBuffer dbname = new StringBuffer();
		if (sResults == null) {
			return null;
		}
		for (int i = 0; i < sResults.length; i++) {
			if (i > 0) {
				dbname.append(" ");
			}
			dbname.append(sResults[i].dbName());
		}
		return dbname.toString();
	}

	public String getLongDbName(String dbname)
	{
		return getLongDbName(dbname, "");
	}

	/**
	 * Each whitespace-separated name goes through getZDb; unknown names are skipped and the
	 * separator is only placed between found ones. "A X B" with X unknown and separator "; " gives
	 * the long names of A and B joined by "; ". A null name gives "".
	 */
	public String getLongDbName(String dbname, String separator)
	{
		StringBuffer longname = new StringBuffer();
		if (dbname == null) {
			return "";
		}
		StringTokenizer dbTokens = new StringTokenizer(dbname);
		try {
			ZDb db;
			while (dbTokens.hasMoreTokens()) {
				// getZDb also moves the current zDb to each database found here.
				if ((db = getZDb(dbTokens.nextToken())) != null) {
					if (longname.length() > 0) {
						longname.append(separator);
					}
					longname.append(db.longName());
				}
			}
		} catch (NoSuchElementException e) {
		}
		return longname.toString();
	}

	/**
	 * whichDb must be a valid index into the result set's DbResults array.
	 */
	public int getPostings(String resultSetName, int whichDb)
	{
		DbResults[] res = getSearchResults(resultSetName);
		if (res != null) {
			return (res[whichDb].postings());
		}
		return 0;
	}

	/**
	 * Returns the postings of the first result whose database name matches, or 0 when none does or
	 * the result set is unknown.
	 */
	public int getPostings(String resultSetName, String dbname)
	{
		if (dbname == null) {
			return 0;
		}

		DbResults[] res = getSearchResults(resultSetName);
		if (res != null) {
			for (int i = 0; i < res.length; i++) {
				if (res[i].dbName().equals(dbname)) {
					return (res[i].postings());
				}
			}
		} else {
			return 0;
		}
		return 0;
	}

	public int getPostings(String resultSetName) {
		return getPostings(resultSetName, 0);
	}

	/**
	 * Sums postings over every database in the result set; an unknown result set gives 0.
	 */
	public int getTotalPostings(String resultSetName) {
		DbResults[] res = getSearchResults(resultSetName);
		if (res != null) {
			int postings = 0;
			for (int i = 0; i < res.length; i++) {
				postings += res[i].postings();
			}
			return (postings);
		}
		return 0;
	}
	/**
	 * The dedup entry's originalResultSetName leads back to the undeduplicated search, whose total
	 * is returned.
	 */
	public int getOriginalPostingsForDedupedSearch(String dedupResultSetName)
	{
		WebZUserHistory history = WebZUserHistory.findEntry(userHistory, dedupResultSetName);
		if (history != null) {
			return getTotalPostings(history.originalResultSetName);
		} else {
			return 0;
		}
	}

	public String getOriginalResultSetForDedupedSearch(String dedupResultSetName) {
		WebZUserHistory history = WebZUserHistory.findEntry(userHistory, dedupResultSetName);
		if (history != null) {
			return history.originalResultSetName;
		} else {
			return null;
		}
	}

	/**
	 * A dbname from the widgets replaces the saved one and is stored. A dbgroup from the widgets
	 * is stored too; without one, the saved dbgroup is used only if dbname did not come from the
	 * widgets, so a freshly chosen database is not overridden by an old group.
	 */
	public ZDb setDbFromWidgets(DataPairs widgets) {
		ZDb theZdb = null;
		String theDbname = null;
		String theDbgroup = null;
		boolean dbgroupfromWidgets = false;
		boolean dbnamefromWidgets = false;
		theDbname = widgets.get("dbname");
		if (theDbname == null) {
			theDbname = (String) user.get("dbname");
		} else {
			user.put("dbname", theDbname);
			dbnamefromWidgets = true;
		}
		theDbgroup = widgets.get("dbgroup");
		if (theDbgroup == null) {
			if (!dbnamefromWidgets) {
				theDbgroup = (String)user.get("dbgroup");
			}
		} else {
			user.put("dbgroup", theDbgroup);
		}
		// A non-empty group wins over the single database name.
		if (theDbgroup != null &&
				theDbgroup.length() > 0) {
			theZdb = getZDb(theDbgroup);
		} else {
			theZdb = getZDb(theDbname);
		}
		// The resolved name is saved as "dbgroup" even for a single database: widgets dbname=A
		// without dbgroup stores "dbgroup" as "A", which later calls prefer unless the widgets
		// give a new dbname.
		if (theZdb != null) {
			user.put("dbgroup", theZdb.name());
		}
		return theZdb;
	}

	/**
	 * Besides returning the ZDb, this sets the current zDb field, which getZServer() later reads.
	 */
	public ZDb getZDb(String dbname)
	{
		ZDb tempZdb = null;
		if (dbname == null) {
			return null;
		}

		// A name containing a space is treated as a group, and only the default group's entry in
		// the user's list is used.
		if (dbname.indexOf(" ") != -1)
		{   // we're a some sort of database group.  Use only the default group
			Db dbobj = Db.getDefaultDbGroup();
			if (dbobj != null) {
				zDb = (ZDb) zDbList.get(dbobj.name());
			} else {
				zDb = null;
			}
		} else {
			zDb = (ZDb) zDbList.get(dbname);
		}

		return zDb;
	}

	/**
	 * A null database name or a null or empty autho does nothing. Each named database gets the
	 * credentials, and so does every database in the list that shares its remote server name; the
	 * password is set as given, even null.
	 */
	public void setDbAuthorization(String dbname, String autho, String password)
	{
		if (dbname == null ||
				autho == null ||
				autho.length() == 0) {
			return;
		}

		ZDb db = null;
		String remoteServerName = null;
		StringTokenizer dbTokens = new StringTokenizer(dbname);
		try {
			while (dbTokens.hasMoreTokens()) {
				if ((db = getZDb(dbTokens.nextToken())) != null) {
					db.setRemoteDatabaseAutho(autho);
					db.setRemoteDatabasePassword(password);
					remoteServerName = db.remoteServerName();
					if (remoteServerName != null) {
						Enumeration dbNames = zDbList.keys();
						while (dbNames.hasMoreElements()) {
							db = (ZDb) zDbList.get((String) dbNames.nextElement());
							if (remoteServerName.equals(db.remoteServerName())) {
								db.setRemoteDatabaseAutho(autho);
								db.setRemoteDatabasePassword(password);
							}
						}
					}
				}
			}
		} catch (NoSuchElementException e) {
		}
		return;
	}

	/**
	 * Collects databases that need remote authorization but have no autho yet; returns null, not
	 * an empty array, when there are none.
	 */
	public String[] requiresInputAuthorization(String dbname)
	{
		if (dbname == null) {
			return null;
		}

		ZDb db = null;
		Vector saveit = new Vector();
		String[] names = (String[]) null;
		StringTokenizer dbTokens = new StringTokenizer(dbname);
		try {
			while (dbTokens.hasMoreTokens()) {
				if ((db = getZDb(dbTokens.nextToken())) != null &&
					    db.remoteAuthorizationRequired() &&
					    (db.remoteDatabaseAutho() == null ||
					     db.remoteDatabaseAutho().length() == 0)) {
					saveit.addElement(db.name());
				}
			}
		} catch (NoSuchElementException e) {
		}
		if (saveit.size() > 0) {
			names = new String[saveit.size()];
			saveit.copyInto(names);
		}
		return names;
	}

	public Hashtable getZDbList()
	{
		return zDbList;
	}

	/**
	 * Uses the server recorded by the last getZServer(ZDb); gives null if none has been recorded.
	 */
	public Z39session getZSession()
	{
		return(getZSession(zServer));
	}

	/**
	 * One session per server name: a new one is seeded with the server's id, password and init
	 * timeout, while an existing one is reused unchanged. Either way it becomes the current
	 * z39session.
	 */
	public Z39session getZSession(ZServer zServer)   {
		if(zServer == null)
			return null;
		if(!zSessions.containsKey(zServer.serverName()))  {
			z39session = new Z39session();
			z39session.autho = zServer.id();
			z39session.password = zServer.passWord();
			z39session.initClient();
			z39session.readTimeout = zServer.initTimeout();
			zSessions.put(zServer.serverName(), z39session);
		}  else  {
			z39session = (Z39session)zSessions.get(zServer.serverName());
		}

		// The log file and the Z39logging level are set on each lookup, following this user's
		// trace flag 64.
		z39session.setLog(user.out.getLogfile());
		if(user.out.traceOn(64))
			Z39logging.setLevel(2);
		else  {
			Z39logging.setLevel(0);
		}
		return z39session;
	}

	/**
	 * Requires a current zDb, set by getZDb or getZServer(ZDb).
	 */
	public ZServer getZServer()  {
		return zDb.zServer();
	}

	/**
	 * A null database returns null and leaves the current zDb and zServer unchanged.
	 */
	public ZServer getZServer(ZDb db)   {
		if(db == null)
			return null;
		zDb= db;
		zServer = db.zServer();
		return zServer;
	}

	public void setInitUserInformation(DataDir initUserInformation) {
		this.initUserInformation = initUserInformation;
	}

	public DataDir initUserInformation() {
		return initUserInformation;
	}

	/**
	 * Initialises the current session on the current server, so getZServer and getZSession must
	 * have run first.
	 */
	public synchronized boolean initZSession(UserStateObject user) throws Exception  {
		try  {
			return initZSession(user, z39session, zServer);
		}  catch(Exception e)  {
			throw e;
		}
	}

	public synchronized boolean initZSession(UserStateObject user, ZDb Db) throws Exception   {
		try  {
			initZSession(user, Db, null, null, null);
			return true;
		}  catch(Exception e)  {
			throw e;
		}
	}

	public synchronized boolean initZSession(UserStateObject user, ZDb Db,
		String autho, String password)
			throws Exception  {
		try  {
			initZSession(user, Db, autho, password, null);
			return true;
		}  catch(Exception e)  {
			throw e;
		}
	}

	/**
	 * Records the database's server and session as current. Credentials are applied only before a
	 * completed Init: explicit arguments win, otherwise server defaults fill only fields still
	 * null. newPassword is always replaced, null included.
	 */
	public synchronized boolean initZSession(UserStateObject user, ZDb Db,
		String autho, String password, String newPassword)
			throws Exception  {
		zServer = getZServer(Db);
		z39session = getZSession(zServer);
		if(!z39session.fInitDone)  {
			if (autho != null)  {
				z39session.autho = autho;
			}  else  {
				if((z39session.autho == null) && (zServer.id() != null)) {
					z39session.autho = zServer.id();
				}
			}
			if(password != null)  {
				z39session.password = password;
			}  else  {
				if((z39session.password == null) && (zServer.passWord() != null)) {
					z39session.password = zServer.passWord();
				}
			}
			z39session.newPassword = newPassword;
			try  {
				return initZSession(user, z39session, zServer);
			}  catch(Exception e)  {
				throw e;
			}
		}
		// A session whose Init already succeeded is reported as ready without sending anything.
		return true;
	}

	public synchronized boolean initZSession(UserStateObject user, Z39session z39sess, ZServer zServer)
			throws Exception  {
		user.out.println(1, "ZUserData.initzSession()", "Enter method.");

		if(zServer == null || z39sess == null)   {
			user.out.println(1, "ZUserData.initzSession()", "Error:no server or zsession. Exit method.");
			return false;
		}
		// Plain user information is attached first and replaced below when UTF-8 negotiation is
		// added.
		z39sess.userInfo = initUserInformation;

		if ( zServer.fSupportsUTF8) {
			// negotiate UTF-8 via the character set negotiation extension
			CharactersetNegotiation cn
				= new CharactersetNegotiation(1);
			cn.add("1.0.10646.1.3.1.3",
				   "1.0.10646.1.0.8");

			// The existing user information and the negotiation proposal are wrapped together in
			// one OtherInformation external, which then becomes the Init user information.
			OtherInformation otherInfo = new OtherInformation();
			if (initUserInformation != null) {
				otherInfo.add(new External (initUserInformation));
			}
			otherInfo.add(new External("1.2.840.10003.15.1", cn));
			z39sess.userInfo = new userInformationField
				(new External ( "1.2.840.10003.10.3", otherInfo));

		}
		// Servers that can reconnect get the user id as the session id.
		if(zServer.fCanDoReconnect())
			z39sess.sessionId = user.userId;
		// An already connected session returns true before the server location lookup and before
		// any INIT history entry is written.
		if(z39sess.isConnected())   {
			user.out.println(1, "ZUserData.initzSession()", "already connected. Exit method.");
			return true;
		}
		ServerLocation serversLocation = zServer.getServerLocation(user.userId);
		// With no server location, error 10 is stored on the user and false is returned without
		// connecting.
		if(serversLocation == null)   {
			user.put("msg", WebZErrors.msg(
				user.getBoolean("supportLang"),
				10));
			user.put("code", 10);
			user.out.println(1, "ZUserData.initzSession()", "Error:could not get serverlocation. Exit method.");
			return false;
		}

		WebZUserHistory.add(user, WebZUserHistory.INIT);

		if(!z39sess.isConnected())   {
			z39sess.port = serversLocation.port();
			z39sess.host = serversLocation.host();
			try {
				user.out.println("ZUserData.initZSession()", "Init ZSession to " + z39sess.host + "/" + z39sess.port);
				z39sess.init.doInit(zServer.fUseRefId() ? z39session.refId : 0,
									zServer.initOptions(),
									zServer.preferredMsgSize(),
									zServer.maximumMsgSize(),
									z39sess.autho,
									z39sess.password,
									z39sess.newPassword,
									z39sess.userInfo,
									zServer.fCanDoReconnect()
								   );
				if (Log.out.traceOn(8)) {
					Log.out.println((new Date()) + ": User " + user.userId + "\n" +
									"Init Z3950 session on " + z39sess.host + "/"
									+ z39sess.port + "  for autho: " + z39sess.autho + "/" + "****");
				}
				// A non-zero failure code means the server refused Init: error 12 and the server's
				// message go to the user, and the connection is closed so a later call starts
				// afresh.
				if(z39sess.init.failureCode != 0) {
					String msg = z39sess.init.getFailureMsg();
					user.put("msg", WebZErrors.msg(
						user.getBoolean("supportLang"),
						12));
					user.put("zmsg", msg);
					user.put("code", 12);
					user.put("zcode", z39session.init.failureCode);

					z39sess.fInitDone = false;
					z39sess.closeConnection();
					user.out.println(1, "ZUserData.initzSession()", "Z39.50 Init Failure. Exit method.");
					return false;
				}
				// A session that ended up encoding UTF-8 marks the server as doing UTF-8.
				if (z39sess.utf8Encode)  {
					zServer.fDoingUTF8= true;
				}
			}   catch(Exception e)  {
				// Any exception stores error 11 on the user, is logged, and is thrown again to the
				// caller.
				user.put("msg", WebZErrors.msg(
					user.getBoolean("supportLang"),
					11));
				user.put("zmsg", WebZErrors.msg(
					user.getBoolean("supportLang"),
					11));
				user.put("code", 11);
				user.put("zcode", 11);
				user.out.println(1, "ZUserData.initzSession()", "Z39.50 Exception in Init Failure. Exit method.");
				Log.out.printError(this, 1024, e, e.toString(), "Z39.50 Init Exception");
				throw e;
			}   catch(Diagnostic1 d)  {
				user.out.println("ZUserData.initZSession()", "Caught Diagnostic from init: " + d);
				// Diagnostic condition 109 returns false without setting any message or code;
				// other conditions store error 12 with the diagnostic's additional info.
				if ( d.condition() != 109) {
					user.put("msg", WebZErrors.msg(
						user.getBoolean("supportLang"),
						12));
					user.put("zmsg", d.addinfo());

					user.put("code", 12);
					user.put("zcode", d.condition());
					user.out.println(1, "ZUserData.initzSession()", "Z39.50 Diagnostic in Init Failure. Exit method.");
				}
				return false;
			}   finally {
				// Runs on every path: once connected, the read timeout is reset from the init
				// timeout to the server's normal period.
				if (z39sess.connection != null) {
					((BerConnect) z39sess.connection).setTimeout(zServer.timeoutPeriod());
				}
					// The history update reads "code" and "zcode" from the user state that the
					// error branches above set.
					WebZUserHistory.update(user, WebZUserHistory.INIT,
					z39sess.port, z39sess.host, user.getInt("code"),
					user.getInt("zcode"), z39session.init.requestLength, z39session.init.responseLength);
			}
		}
		user.out.println(1, "ZUserData.initzSession()", "Success. Exit method.");
		return true;
	}

	/**
	 *  Removes an existing database from the master list of databases for this
	 *  user.
	 *
	 *@param  db  The database to be removed
	 */
	public void removeDbfromList(ZDb db)
	{
		// Only a name present in zDbList is removed; sortedDbNames is rebuilt without it, keeping
		// the remaining order, and flagged unsorted.
		defaultDbList = false;
		if( zDbList.containsKey( db.name()))  {
			zDbList.remove( db.name());
			Vector names = new Vector( sortedDbNames.length);
			int j = 0;
			for ( int i=0; i<sortedDbNames.length; i++ )
				if ( !sortedDbNames[i].equals( db.name()))   {
					names.addElement( sortedDbNames[i]);
				}
			sortedDbNames = new String[ names.size()];
			names.copyInto( sortedDbNames);
			dbNamesSorted = false;
		}
	}

	public ZDb zDb() {
		return zDb;
	}

	public ZServer zServer() {
		return zServer;
	}

	public Z39session z39session() {
			return z39session;
	}

	/**
	 * Returns the ZUserData stored in the user's application context,
	 * creating and initialising a new one if none exists yet.
	 *
	 *@param  user  The session to check for existing ZUserData
	 */
	public static synchronized ZUserData get(UserStateObject user) {
		// Being static and synchronized, concurrent calls run one at a time, so two requests
		// cannot both create an instance for the same user.
		final String method = "ZUserData.get()";
		user.out.println(1, method, "Enter method.");

		ZUserData zUserData = (ZUserData) user.applicationContext().get("ZUserData");
		if (zUserData == null)   {
			zUserData = new ZUserData();
			zUserData.init(user);
			user.out.println(8, method, "Setting up new ZUserData.");
		} else {
			user.out.println(8, method, "Found existing ZUserData.");
		}

		user.out.println(1, method, "Exit method.");
		return zUserData;
	}

	/**
	 * A null format returns null; otherwise gives that format's single cached range, if any.
	 */
	public CacheData getCacheData(String format)  {
		if(format == null)
			return null;
		return (CacheData)cacheData.get(format);
	}

	public void updateCache(String resultSetName, int realStartRecno, int numrecs,
			String format, String syntax, Vector dataRecs)
	{
		// Format "T" and a null format are never cached.
		if(	format == null ||
			format.equals("T") ) // format "T" is never cached
			return;
		CacheData cd = getCacheData(format);
		// When the format's cached range already covers the request, nothing changes.
		if( cd != null &&
			cd.contains(resultSetName, realStartRecno, numrecs, format,
				syntax) )
			return;  //don't need to do anything
		// The existing CacheData for the format is overwritten field by field, so the previous
		// range is lost; only a first use creates a new one.
		if( cd == null )
			cd = new CacheData();
		cd.resultSetName = resultSetName;
		cd.resultSetStartRecno = realStartRecno;
		cd.numrecs = numrecs;
		cd.format = format;
		cd.recs = dataRecs;
		cd.syntax = syntax;
		cacheData.put(format, cd );
	}

	/**
	 * Drops the whole cached range for one format; "T" and null are ignored because they are never
	 * cached.
	 */
	public void flushCache(String format)  {
		final String method = "ZUserData.flushCache()";
		user.out.println(1, method, "Enter method.");

		if(format == null || format.equals("T")) // format "T" is never cached
			return;
		if( user.out.traceOn(8))
			user.out.println("flushCache: format = " +format);
		CacheData cd = (CacheData)cacheData.get(format);
		if(cd != null)  {
			if( user.out.traceOn(8))
				user.out.println("cd = " +cd);
			cacheData.remove(format);
			if(user.out.traceOn(8))
				user.out.println("flushCache: Cache found and flushed");
		}
		user.out.println(1, method, "Exit method.");
	}
}

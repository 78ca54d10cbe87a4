/*
 * Provides the shared Z39.50 steps that request verbs build on, working through the per-user
 * session data and the user's key/value space. initZUser must run first: it fills the zUserData,
 * dbname, resultSetName, tempDb, zDb, zServer and z39session fields, and it sends the session's
 * init once. doSort and doAccessControl then use those fields. doSort can dedup and then sort a
 * result set on the server, giving each step a new numeric result set name and recording it in the
 * user space and history. saveRecs stores presented records. saveDbState and restoreDbState swap
 * the live database keys with "sv"- and "t"-prefixed copies when a temporary database is used.
 */
package ORG.fenrotra.webz;

import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.FailurePage;
import ORG.fenrotra.jassi.access.AccessUserData;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.DbPresentData;
import ORG.fenrotra.z39.DbResults;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.Z39session;
import ORG.fenrotra.z39.client.Z39dedup;
import ORG.fenrotra.z39.client.Z39sort;
import ORG.fenrotra.z39.oclcAccessControl1;

import java.util.Vector;

/**
 * The fields hold the state of one request. initZUser and dbname2ZDb fill most of them, and doSort
 * replaces resultSetName as it creates new result sets.
 */
public class ZVerb extends Verb {
	
    /**
     * Fetched lazily by initZUser and then reused on this object. It maps Z39.50 database names to
     * target names and records each result set's database, temp flag, dedup state and postings.
     */
    protected ZUserData zUserData = null;
    protected ZServer zServer = null;
    protected ZDb zDb = null;
    /**
     * One session per server, taken from zUserData. Its fInitDone flag decides whether initZUser
     * must still send init, and its refId, dedup and accessControl members are used by the sort,
     * dedup and access control calls.
     */
    protected Z39session z39session = null;

    /**
     * Once set, dbname2ZDb returns the ZDb for this name without looking at the request. That is
     * why initZUser sets it from the result set before resolving the database.
     */
    protected String dbname = null;
    protected boolean sorting = false;
    protected boolean traceMsgs = false;
    /**
     * Set when the request names a tdbname or tdisplaydbname, or when the result set is recorded
     * as temporary. When true, dbname2ZDb calls saveDbState before it resolves the database.
     */
    protected boolean tempDb = false;
    protected boolean ranked = false;
    protected boolean dbGroupSearch = false;
    protected String zQueryTerm = null;
    protected String format = null;
    protected String fmtClass = null;
    /**
     * Starts as the request's "resultset" value. doSort overwrites it with the dedup and sort
     * result names, so later code works on the newest set.
     */
    protected String resultSetName = null;
    protected DataPairs inputQueryInfo = null;
    /**
     * Default values, reported by toString.
     */
    protected int numrecs = 10;
    protected int recno = 1;
    protected int postings = 0;
    protected int bytesOut;
    protected int bytesIn;
	
    /**
     * The <code>saveRecs()</code> method puts raw data records in the User-space
     * and maps their Z39.50 database names to the target database names.
     *
     * @param records A Vector of <code>ORG.fenrotra.z39.DbPresentData</code>
     *  objects as returned by the PRESENT.
     */
    protected void saveRecs(Vector records) throws FailurePage {
        // Runs after a present. It stores the records under "UnformattedRecordData" and then
        // renames their databases in place to target names.
        String method = "ZVerb.saveRecs()";
        user.out.println(1, method, "Enter method.");
        if (user.out.traceOn(8)){
            user.out.println("setting formatclass: " + fmtClass);
            user.out.println("Saving raw data records in th "
                        + "'UnformattedRecordData' entity");
        }
        /* set fmtclass from input or the data that is saved */
        fmtClass = widgets.get("fmtclass");
        if (fmtClass == null)
            user.put("fmtclass","");
        else
            user.put("fmtclass",fmtClass);
        
        /* put the raw records into the user space */
        user.put("UnformattedRecordData",records);
        
        /* convert the z39name to the Db target name using zUserData table*/
        for (int k = 0; k < records.size(); k++) {
            // Elements of other types are skipped. A record's duplicates are renamed only when the
            // record's own Z39.50 name mapped. For example, a record from "zdb1" that maps to
            // "Books" is renamed, and then each duplicate is looked up on its own; a duplicate
            // whose lookup returns null keeps its Z39.50 name.
            if (records.elementAt(k) instanceof DbPresentData) {
                DbPresentData pdata = (DbPresentData)records.elementAt(k);
                String tmp = zUserData.getDbNameFromZName(pdata.dbName);
                if (tmp != null){
                    pdata.dbName = tmp;
                    if (pdata.hasDuplicates()) {
                        Vector dups = pdata.getDuplicates();
                        for (int kk = 0; kk < dups.size(); kk++) {
                            pdata = (DbPresentData)dups.elementAt(kk);
                            tmp = zUserData.getDbNameFromZName(pdata.dbName);
                            if (tmp != null)
                                pdata.dbName =
                                        zUserData.getDbNameFromZName(pdata.dbName);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Pass fResultSet true when the request acts on an existing result set. That makes the
     * "resultset" request value mandatory (failure 3) and takes the database from the set. Failure
     * 2 means there is no Z39.50 user data, 4 means no database object was found, and 11 means
     * init failed without its own code.
     */
    protected void initZUser(boolean fResultSet) throws FailurePage {
        String method = "ZVerb.initZuser";
        user.out.println(1, method, "Enter method.");
        // The first call creates or looks up the data for this user, and later calls on the same
        // verb reuse the field.
        if (zUserData == null) {
            zUserData = ZUserData.get(user);
        }
        if (zUserData == null) {
            throw new FailurePage(2, WebZErrors.msg(user.getBoolean("supportLang"), 2));
        }
        /* get 'resultset' from request/output of this verb */
        traceMsgs = user.out.traceOn(8);
        if (fResultSet) {
            resultSetName = widgets.get("resultset");
            if (resultSetName == null) {
                throw new FailurePage(3,
                        WebZErrors.msg(user.getBoolean("supportLang"), 3));
            }
            // A result set is treated as temporary either because the request names a temp
            // database explicitly or because zUserData recorded the set as temporary when it was
            // created.
            if ((widgets.get("tdisplaydbname") != null)
                    || (widgets.get("tdbname") != null)) {
                tempDb = true;
                user.out.println(8, "temp db FETCH");
            } else if (zUserData.isTemp(resultSetName)) {
                tempDb = true;
                user.out.println(8, "temp db FETCH");
            }
            if (traceMsgs) {
                if (zUserData.isDbGroupSearch(resultSetName))
                    user.out.println(8, "DBGroup FETCH");
            }
            // The set's database name has to be known here, because dbname2ZDb returns its ZDb
            // directly once dbname is non-null.
            dbname = zUserData.getDbName(resultSetName);
            if (dbname == null) {
                user.out.println("Could Not find database name" + dbname + " for FETCH");
                throw new FailurePage(3, WebZErrors.msg(user.getBoolean("supportLang"), 3));
            }
        }
        if (traceMsgs) {
            user.out.println("dbname = " + dbname);
        }
        // With fResultSet false, dbname2ZDb works out the name from request values and saved user
        // state instead.
        if ((zDb = dbname2ZDb(fResultSet)) == null){
            user.out.println(8, method, "Could not locate the database name.");
            throw new FailurePage(4, WebZErrors.msg(user.getBoolean("supportLang"), 4));
        }
        if (user.out.traceOn(8))
            user.out.println("The name of the DbObject for searching: "
                        + zDb.name());
        // The server depends on the resolved ZDb and the session depends on the server, so
        // databases on the same server share one session and one init.
        zServer = zUserData.getZServer(zDb);
        z39session = zUserData.getZSession(zServer);
        // Only the first use of a session sends init, with the remote credentials for this
        // database and server. A failed init keeps its own code and message; one that sets no
        // code, and any other exception in this block, is reported as failure 11.
        if (!z39session.fInitDone) {
            try {
                if (user.out.traceOn(8))
                    user.out.println("Calling init zSession for : "
                            + zDb.name());
                // Remote credentials are looked up per pair of database name and server name, so
                // the same database reached through another server can use other credentials.
                AccessClient access = AccessUserData.get(user);
                String autho = access.getRemoteAutho(zDb.name(), zServer.serverName());
                String password = access.getRemotePassword(zDb.name(), zServer.serverName());
                if (!zUserData.initZSession(user, zDb,autho,password)) {
                	// A false return carries no exception, so the error code and message are taken
                	// from the user's "code" and "msg" entries.
                	throw new FailurePage(user.getInt("code"), (String)user.get("msg"));
                }
            }
            catch (FailurePage fp) {
                if (fp.code != 0)
                    throw fp;
                throw new FailurePage(11, WebZErrors.msg(user.getBoolean("supportLang"), 11));
            }
            catch (Exception e) {
                throw new FailurePage(11, WebZErrors.msg(user.getBoolean("supportLang"), 11));
            }
        }
        user.out.println(1, method, "Exit method.");
    }

    /**
     * Perform a sort of the target records.
     * This method doesn't handler sorting and storing properly so
     * some support will go out the door. Sort does whatever it wants since
     * we don;t handle any return values from the client and don't do anything
     * up the chain here to handle what happens.
     * The method need to be somewhat redone to handle values properly
     *
     * @exception FailurePage  Should probably have another FailurePage
     */
    protected void doSort(boolean fromQuery) throws FailurePage {
        // Runs in two optional phases, dedup and then sort, and each successful phase creates a
        // new result set. lastRes carries the last number used from the dedup phase into the sort
        // phase, so the two names never collide. With fromQuery true the current database is used
        // as it is; otherwise the database that produced the result set is used.
        String method = "ZVerb.doSort";
        ZDb localzDb = zDb;
        ZServer localzServer = zServer;
        Z39session localzSession = z39session;
        // Taken from the original set. A successful dedup replaces it with the deduped count, so
        // the sort threshold below is checked against the smaller number.
        int totalPostings = zUserData.getTotalPostings(resultSetName);
        int lastRes = -1;
        boolean dedup = false;

        user.out.println(1,method, "Enter method.");
        /* this is crazy, what to do? Can't have 2 databases with a
         * single resultset if you want to sort! Does it want to know on which?
         * Can't guess, make it do its own mess.
         *   a query on dbA has resultset 1
         *   a query on dbB has resultset 2
         *
         * if you want to sort res 1, do on dbB, invalid
         * if you want to sort res 2, do on dbA, invalid
         * At which point do you ever need to sort a result set on db not
         * specified??
         * SO we need to give a DbName for sort and dedup and *check* the db
         *  name as part of the resultSet.
         *
         * BUT, maybe we should be doing only on the "current" dbName,???
         *      if being on diff dbs then its on purpose?? But why would the
         *      server then allow us in first place.
         */

        if (!fromQuery) {
            // When the current database is not the one recorded for the result set, the request
            // goes to the searching database's server and session, because a result set only
            // exists on the server that created it.
            if (!zDb.name().equals(zUserData.getDbName(resultSetName))) {
                localzDb = zUserData.getZDbFromSearch(resultSetName);
                localzServer = zUserData.getZServer(localzDb);
                localzSession = zUserData.getZSession(localzServer);
            }
        }
        // Dedup can only be chosen when the server supports it. An explicit "1" or "true" (in any
        // case) turns it on. Any other non-empty value leaves it off without checking the
        // database's auto-dedup setting, which is consulted only when the widget is absent or
        // empty.
        if (localzServer.fCanDoDedup()) {
            String tmp = widgets.get("dedup");
            
            if (tmp!=null && tmp.length() > 0) {
                if (tmp.equalsIgnoreCase("1") || tmp.equalsIgnoreCase("true"))
                    dedup = true;
            }
            else {
                /* then figure it out from zDb */
                if (localzDb.dedup().autoDedupEverySearch())
                    dedup = true;
            }
            if (user.out.traceOn(8)){
                user.out.println("Sorting resultset: " + resultSetName);
                user.out.println("Input dbname: " + zDb.name());
                user.out.println("Sorting DbName: " + localzDb.name());
                user.out.println("dedup: " + dedup);
            }
        }
        // Failure 50 covers a database that cannot sort, a sort with no configured keys when no
        // dedup is wanted, and a dedup with no configured dedup keys. The first test
        // short-circuits, so sort() is not read when fCanDoSort is false.
        if (!localzDb.fCanDoSort() || // can't do sort (obj is null)
            (!dedup && localzDb.sort().keys.size() == 0) || // sort keys are 0 & dedup not desired
            (dedup && localzDb.dedup().dedupKeys == null)) // can't dedup without dedup keys
        {
            throw new FailurePage(50,
                            WebZErrors.msg(user.getBoolean("supportLang"), 50));
        }
        if (dedup) {
           // A set is deduped at most once, and only when it holds between 2 and maxDedupRecords
           // postings. For example, with a limit of 500, sets of 1 or 600 postings are left as
           // they are.
           if (!zUserData.isDeduped(resultSetName)) {
                int sortRecordThreshold = localzDb.dedup().maxDedupRecords();
                int i;
                if (totalPostings <= 1 || totalPostings > sortRecordThreshold) {
                    if (traceMsgs) user.out.println("No need to dedup, totalPostings=1");
                }
                else {
                    WebZUserHistory.add(user, WebZUserHistory.DEDUP);
                    try {
						// The dedup set takes the next number after the last numeric result set,
						// or "1" when there is none. For example, with last set 4 the dedup set is
						// "5", and a later sort gets "6".
						lastRes = zUserData.getIntLastResultSet(true);
                        String dedupResultSetName;
                        if (lastRes != -1) {
							lastRes++;
							dedupResultSetName = Integer.toString(lastRes);
                        }
                        else dedupResultSetName = "1";
						String preferredDbnames = null;
						/* sort criterion 6: preferred databases */
						if (localzDb.dedup().sortCriterion == 6) {
							preferredDbnames = localzDb.dedupPreferredDatabaseNames();
							if (preferredDbnames == null)
								preferredDbnames = zUserData.getDbName(resultSetName);
						}
                        Vector keys = new Vector(2);
                        // Reads dedupkey1 to dedupkey5 in order and skips missing ones. When none
                        // are given, null is passed, so the server-side configuration decides the
                        // keys.
                        for (i = 1; i < 6; i++){
                            String widget = "dedupkey" + i;
                            String tmp;
                            if ((tmp = widgets.get(widget)) != null)
                                keys.addElement(tmp);
                        }
                        String[] dedupKeys = null;
                        if (keys.size() > 0) {
                            dedupKeys = new String[keys.size()];
                            keys.copyInto(dedupKeys);
                        }
						issueDedup(localzSession.dedup, localzServer,
								   localzSession, localzDb, resultSetName,
								   dedupResultSetName,
								   localzDb.dedup().maxDupRecordsToRetain(),
								   localzDb.dedup().maxDupRecordCountIsPercent(),
								   localzDb.dedup().sortCriterion,
								   preferredDbnames, dedupKeys, traceMsgs);
						dedupKeys = null;
                        keys = null;

                        // Per-database counts from the server are renamed to target names. If the
                        // server sent none, a single entry is made that holds the total deduped
                        // count under the current dbname.
                        DbResults[] dedupedResults = localzSession.dedup.dbResults;
                        if (dedupedResults != null) {
                            for (i = 0; i < dedupedResults.length; i++) {
                                dedupedResults[i].dbName[0] = zUserData.getDbNameFromZName( dedupedResults[i].dbName());
                            }
                        }
                        else {
                            dedupedResults = new DbResults[1];
                            dedupedResults[0] = new DbResults();
                            dedupedResults[0].count = localzSession.dedup.dedupedPostingsCount;
                            dedupedResults[0].dbName = new String[1];
                            dedupedResults[0].dbName[0] = dbname;
                        }

						// The user's postings, resultset and searchresults are updated before
						// history, and resultSetName changes last, so the history entry links the
						// old set to the new one.
						user.put("postings", localzSession.dedup.dedupedPostingsCount);
                        user.put("resultset", dedupResultSetName);
						totalPostings = localzSession.dedup.dedupedPostingsCount;
                        user.put("searchresults", dedupedResults);
                        WebZUserHistory.update(user, WebZUserHistory.DEDUP, resultSetName,
                                               dedupResultSetName, dedupedResults,
                                               zUserData.isTemp(resultSetName), 0, localzSession.dedup.errorCode,
											   localzSession.dedup.requestLength,
											   localzSession.dedup.responseLength);
                        resultSetName = dedupResultSetName;
                    }
                    catch (FailurePage fp) {
                        WebZUserHistory.update(user, WebZUserHistory.DEDUP, resultSetName,
                                               resultSetName, null, zUserData.isTemp(resultSetName),
                                               fp.code, localzSession.dedup.errorCode,
											   localzSession.dedup.requestLength,
											   localzSession.dedup.responseLength);
                    }
                }
            }
        }
        Vector inputKeys = new Vector(2);
        Vector keys = new Vector(2);
        // Sorting happens only when key1 is present and non-empty. Without it the method ends
        // after any dedup.
        String widget = widgets.get("key1");
        if (widget != null && widget.length() > 0) {
            WebZUserHistory.add(user, WebZUserHistory.SORT);
            String[] sortKeys;
			int sortRecordThreshold;
			// An automatic sort right after a query uses maxAutoSortRecords, and a sort the user
			// asks for uses maxSortRecords. For example, 1200 postings against a limit of 1000
			// gives failure 51 with " of 1000" added to its message.
			if (fromQuery)
				 sortRecordThreshold = localzDb.sort().maxAutoSortRecords();
			else sortRecordThreshold = localzDb.sort().maxSortRecords();
            user.put("maxsortnum", sortRecordThreshold);
            if (totalPostings > sortRecordThreshold) {
                user.out.println("Sort Threshold " + sortRecordThreshold +
                                 " exceeded by postings: "+ totalPostings);
                throw new FailurePage(51,
                                      WebZErrors.msg(user.getBoolean("supportLang"), 51) +
                                      " of " + String.valueOf(sortRecordThreshold));
            }
            int i;
            // key1 to key5 are mapped to server keys, and unknown ones are dropped, so inputKeys
            // and keys grow together. Directions are read by position in the kept list: if key2 is
            // unknown, key3's direction comes from direction2.
            for (i = 1; i < 6; i++){
                widget = "key" + i;
                String tmp;
                if ((tmp=widgets.get(widget)) != null){
                    String zkey = localzDb.sort().getKey(tmp);
                    if (zkey != null){
                        keys.addElement(zkey);
                        inputKeys.addElement(tmp);
                    }
                }
            }
            if (keys.size() == 0){
                user.out.println("No valid sort keys found");
                throw new FailurePage(52,
                            WebZErrors.msg(user.getBoolean("supportLang"), 52));
            }
            sortKeys = new String[keys.size()];
            int[] sortOrder = new int[keys.size()];
            keys.copyInto(sortKeys);
            for (i = 0; i < sortKeys.length; i++){
                widget = "direction" + (i+1);
                String tmp;
                if ((tmp = widgets.get(widget)) != null){
                    // A direction of "d" in any case becomes 1 (descending). Any other value, or a
                    // missing one, becomes 0.
                    if (tmp.equalsIgnoreCase("d"))
                        sortOrder[i] = 1;
                    else
                        sortOrder[i] = 0;
                }
                else {
                    sortOrder[i] = 0;
                }
            }
            if (traceMsgs){
                for (i = 0; i < sortKeys.length; i++)
                    user.out.println("SortInput(" + i + "): '" +
                            inputKeys.elementAt(i) +
                            "'  ZSortKey '" + sortKeys[i] +
                            "' / " + sortOrder[i]);
            }

            Z39sort zSort = new Z39sort(localzSession);
            // Reached when no dedup set a number: with no earlier sets, -1 becomes 0, and the
            // increment below gives "1".
            if (lastRes == -1) {
                /* find unused result name */
                lastRes = zUserData.getIntLastResultSet(true);
                if (lastRes == -1)
                    lastRes = 0;
            }
            lastRes++;
            String sortResultSetName = Integer.toString(lastRes);
            // With 0 or 1 postings no request is sent, and the input set is kept as the sort
            // result, so the number made above goes unused.
            if (totalPostings > 1) {
                try {
                    issueSort(zSort, localzServer, localzSession, localzDb,
                              resultSetName, sortResultSetName,
                              sortKeys, sortOrder, traceMsgs);
                }
                catch (FailurePage fp) {
                    throw fp;
                }
            }
            else {
                if (traceMsgs)
                    user.out.println("No need to sort, totalPostings=1");
                sortResultSetName = resultSetName;
            }
            // Replaces the server key names with the user's input keys, so history records what
            // the user asked for. The arrays are the same length because both vectors grew
            // together.
            inputKeys.copyInto(sortKeys);
            WebZUserHistory.update(user, WebZUserHistory.SORT, resultSetName,
                    sortResultSetName, sortKeys, sortOrder,
                    zUserData.isTemp(resultSetName), 0, zSort.errorCode,
					zSort.requestLength, zSort.responseLength);
            user.put("resultset", sortResultSetName);
            resultSetName = sortResultSetName;
            zSort = null;
        }
        user.out.println(1, method, "Exit method.");
    } /* doSort() */

    /**
     * Sends one sort request. A Diagnostic1 becomes failure 54 with its condition. Any other
     * exception is logged and becomes failure 53. A returned non-zero errorCode becomes failure 54
     * with that code and any message. On return without an exception, the new set
     * sortResultSetName exists on the server.
     */
    private final void issueSort(Z39sort zSort, ZServer localzServer,
                                 Z39session localzSession, ZDb localzDb,
                                 String resultSetName, String sortResultSetName,
                                 String[] sortKeys, int[] sortOrder,
                                 boolean traceMsgs)
                      throws FailurePage
    {
        String method = "ZVerb.issueSort()";

        try {
            if (traceMsgs)
                user.out.println("Issuing Sort ");
            // With reference ids on, the session's current refId is sent and then advanced. For
            // example, refId 7 is sent and the session holds 8 afterwards, so each request carries
            // a different id. Otherwise 0 is sent.
            zSort.doSort((localzServer.fUseRefId()
                          ? localzSession.refId++ : 0),
                          resultSetName, sortResultSetName,
                          sortKeys, sortOrder, localzDb.sort().useSortAttributes(),
                          localzServer.fSortAccrossDbs());
        }
        catch (Diagnostic1 d) {
            user.out.println(method, "Diagnostic1:Exception DoSORT FAILED: need to set error codes");
            user.out.println(1, method, "Exit method.");
            zSort = null;
            // The condition text from Diagnostic1.msg is added only when the diagnostic carries
            // additional info.
            throw new FailurePage(54,
                                  WebZErrors.msg(user.getBoolean("supportLang"), 54) + " - " +
                                  d.condition() + (d.addinfo() != null
                                  ? (" / " + Diagnostic1.msg(d.condition()))
										: ""));
        }
        catch (Exception e) {
            user.out.println(8, method, "Exception DoSORT FAILED -  need to set error codes");
            user.out.println(1, method, "Exit method.");
            Log.out.printError(this, 1024, e, e.toString(), "Z39.50 Sort Failed");
            zSort = null;
            throw new FailurePage(53, WebZErrors.msg(user.getBoolean("supportLang"), 53));
        }
        if (zSort.errorCode == 0){
            if (traceMsgs)
                user.out.println("Sort Worked. new ResultSetName is "+ resultSetName);
        }
        else {
            if (traceMsgs)
                user.out.println("Sort Worked but errorCode != 0");
            throw new FailurePage(54,
                                  WebZErrors.msg(user.getBoolean("supportLang"), 54) + " - " +
                                  zSort.errorCode + (zSort.errorMsg != null
                                  ? (" / " + zSort.errorMsg)
										: ""));
        }
    }

    /**
     * Mirrors issueSort for a dedup request on the session's dedup client, with the same failure
     * codes 53 and 54. The deduped counts and any per-database results are left on zDedup for
     * doSort to read.
     */
    private final void issueDedup(Z39dedup zDedup, ZServer localzServer,
								  Z39session localzSession, ZDb localzDb,
								  String resultSetName, String dedupResultSetName,
								  int numDupsPerRecord, boolean countIsPercent,
								  int sortCriterion, String preferredDbnames,
								  String[] applicableKeys, boolean traceMsgs)
                      throws FailurePage
    {
        String method = "ZVerb.issueDedup()";

        try {
            if (traceMsgs)
                user.out.println("Issuing Dedup ");
            // Reference ids follow the same post-increment rule as in issueSort. The two zero
            // arguments are passed unchanged on every call.
            zDedup.doDedup((localzServer.fUseRefId()
                            ? localzSession.refId++ : 0),
                           resultSetName, dedupResultSetName, numDupsPerRecord,
						   countIsPercent, 0, 0, sortCriterion, preferredDbnames,
						   applicableKeys);
        }
        catch (Diagnostic1 d) {
            user.out.println(method, "Diagnostic1:Exception DoSORT FAILED: need to set error codes");
            user.out.println(1, method, "Exit method.");
            zDedup = null;
            throw new FailurePage(54,
                                  WebZErrors.msg(user.getBoolean("supportLang"), 54) + " - " +
                                  d.condition() + (d.addinfo() != null
                                  ? (" / " + Diagnostic1.msg(d.condition()))
										: ""));
        }
        catch (Exception e) {
            user.out.println(8, method, "Exception DoSORT FAILED -  need to set error codes");
            user.out.println(1, method, "Exit method.");
            Log.out.printError(this, 1024, e, e.toString(), "Z39.50 Dedup Failed");
            zDedup = null;
            throw new FailurePage(53, WebZErrors.msg(user.getBoolean("supportLang"), 53));
        }
        if (zDedup.errorCode == 0){
            if (traceMsgs)
                user.out.println("Sort Worked. new ResultSetName is "+ resultSetName);
        }
        else {
            if (traceMsgs)
                user.out.println("Sort Worked but errorCode != 0");
            throw new FailurePage(54,
                                  WebZErrors.msg(user.getBoolean("supportLang"), 54) + " - " +
                                  zDedup.errorCode + (zDedup.errorMsg != null
                                  ? (" / " + zDedup.errorMsg)
										: ""));
        }
    }

    /**
     * Resolves the database object, trying sources in a fixed order. A known dbname is used first.
     * Then the tdbname request value (temporary). Then the dbname request value. For a present,
     * display names follow; otherwise the user's saved dbname, and after that the last database
     * and group. A non-empty group name, or a saved group object, takes priority over the name
     * when the ZDb is looked up.
     */
    private ZDb dbname2ZDb(boolean fPresent) {
        String method = "ZVerb.dbname2ZDb()";
        user.out.println(1, method, "Enter method.");
        // Set by initZUser from the result set. If the set is temporary, the current state is
        // saved before the database object is returned.
        if (dbname != null) {
            if (tempDb)
                saveDbState();
            return zUserData.getZDb(dbname);
        }

        String dbgroup = null;
        ZDb groupDb = null;
        dbgroup = widgets.getAll("dbgroup");
        // The tdbgroup value replaces dbgroup only when it is non-empty, so an empty value keeps
        // the request's dbgroup.
        if ((dbname = widgets.getAll("tdbname")) != null) {
            tempDb = true;
            String tdbgroup = widgets.getAll("tdbgroup");
            if ((tdbgroup != null) && (tdbgroup.length() > 0)){
                dbgroup = tdbgroup;
            }
        }
        else if ((dbname = widgets.getAll("dbname")) == null) {
            // For a present, the fallbacks are displaydbname, then tdisplaydbname (which marks the
            // database temporary), then the user's saved displaydbname.
            if (fPresent) {
                if ((dbname = widgets.getAll("displaydbname")) == null) {
                    dbname = widgets.getAll("tdisplaydbname");
                    if (dbname != null)
                        tempDb = true;
                }
                if (dbname == null) {

                    dbname = (String) user.get("displaydbname");
                }
                // A name containing a space is not used directly. It is replaced by the result
                // set's first database name, index 0.
                if (dbname != null && dbname.indexOf(" ") != -1)
                    dbname = zUserData.getDbName(resultSetName, 0);
            } else if ((dbname = (String) user.get("dbname")) == null) {
                if (dbgroup == null || dbgroup.length() == 0)
                    groupDb = zUserData.getLastDbGroup();
                dbname = zUserData.getLastDbName();
            }
            else if (dbname.indexOf(" ") != -1 && (dbgroup == null || dbgroup.length() == 0))
                dbgroup = (String) user.get("dbgroup");
        }
        // Covers every temporary case found here. It saves the current database state so that
        // restoreDbState can return to it later.
        if (tempDb) {
                user.out.println(8, "using a TempDb: " + dbname);
                saveDbState();
        }
        else
            user.out.println(8, "using dbname: " + dbname);
        if (user.out.traceOn(8) && (dbgroup != null) && (dbgroup.length() > 0)) {
            user.out.println("Looking up db object for group: '" + dbgroup + "'");
            user.out.println("String is null: " + dbgroup.equals("null") + " len: " + dbgroup.length());
        }

        user.out.println(1, method, "Exit method.");
        // A saved group object wins, then a non-empty group name, then the single database name.
        if (groupDb != null)
           return groupDb;
        if ((dbgroup != null) && (dbgroup.length() > 0))
            return zUserData.getZDb(dbgroup);
        return zUserData.getZDb(dbname);
    }

    /**
     * The <code>saveDbState()</code> method will save the db info that we
     * initialied from.  A temporary db may have been selected from the query
     * time (and for a non-present request) so we need to save the db stuff so
     * that if we leave this presentation with a temp db selected we can be sure
     * reset back to the database we were on.
     *
     */
    protected void saveDbState(){
        // Copies each live database, result, format and scan key to the same name with an "sv"
        // prefix. Each call overwrites the previous copies, and restoreDbState reads them back.
        user.out.println(1, "ZVerb.saveDbState()", "Enter method.");
        user.put("svdisplaydbname",           user.get("displaydbname"));
        user.put("svdisplaylongdbname",       user.get("displaylongdbname"));
        user.put("svdbname",                  user.get("dbname"));
        user.put("svdbgroup",                 user.get("dbgroup"));
        user.put("svUnformattedRecordData",   user.get("UnformattedRecordData"));
        user.put("svlongdbname",              user.get("longdbname"));
        user.put("svnumrecs",                 user.get("numrecs"));
        user.put("svfullrecno",               user.get("fullrecno"));
        user.put("svrecno",                   user.get("recno"));
        user.put("svtoprecno",                user.get("toprecno"));
        user.put("svcurrecno",                user.get("currecno"));
        user.put("svreturnednumrecs",         user.get("returnednumrecs"));
        // The cast needs the stored value to be a DbResults array or null; any other type throws
        // ClassCastException.
        user.put("svsearchresults", (DbResults[])user.get("searchresults"));
        user.put("svresultset",               user.get("resultset"));
        user.put("svquery",                   user.get("query"));
        user.put("svdisplayquery",            user.get("displayquery"));
        user.put("svfmtclass",                user.get("fmtclass"));
        user.put("svformat",                  user.get("format"));
        user.put("svsrchnumrecs",             user.get("srchnumrecs"));
        user.put("svsrchformat",              user.get("srchformat"));
        user.put("svsrchfmtclass",            user.get("srchfmtclass"));
        user.put("svpostings",                user.get("postings"));
        user.put("svsortstatus",              user.get("sortstatus"));
        user.put("svcode",                    user.get("code"));
        user.put("svmsg",                     user.get("msg"));
        user.put("svzcode",                   user.get("zcode"));
        user.put("svzmsg",                    user.get("zmsg"));
        user.put("svpos",                     user.get("pos"));
        user.put("svnumterms",                user.get("numterms"));
        user.put("svscanquery",               user.get("scanquery"));
        user.put("svdisplayscanquery",        user.get("displayscanquery"));
        user.put("svscanresults",             user.get("scanresults"));
        user.put("svfirsttermpostings",       user.get("firsttermpostings"));
        user.put("svfirstterm",               user.get("firstterm"));
        user.put("svfirstdisplayterm",        user.get("firstdisplayterm"));
        user.put("svlasttermpostings",        user.get("lasttermpostings"));
        user.put("svlastterm",                user.get("lastterm"));
        user.put("svlastdisplayterm",         user.get("lastdisplayterm"));
        user.out.println(1, "ZVerb.saveDbState()", "Exit method.");
    }

    /**
     * Works in three steps whose order matters. First it copies the current temporary values to
     * "t"-prefixed keys. Then it moves the "sv" copies back to the live keys. Then it removes the
     * "sv" keys. If the live keys were overwritten before the first step, the temporary state
     * would be lost.
     */
    protected void restoreDbState(){
        user.out.println(1, "ZVerb.restoreDbState()", "Enter method.");
        /*  Save all the current temp db stuff */
        user.put("tdisplaydbname",            user.get("displaydbname"));
        user.put("tdisplaylongdbname",        user.get("displaylongdbname"));
        user.put("tdbname",                   user.get("dbname"));
        user.put("tdbgroup",                  user.get("dbgroup"));
        user.put("tUnformattedRecordData",    user.get("UnformattedRecordData"));
        user.put("tlongdbname",               user.get("longdbname"));
        user.put("tnumrecs",                  user.get("numrecs"));
        user.put("tfullrecno",                user.get("fullrecno"));
        user.put("trecno",                    user.get("recno"));
        user.put("ttoprecno",                 user.get("toprecno"));
        user.put("tcurrecno",                 user.get("currecno"));
        user.put("treturnednumrecs",          user.get("returnednumrecs"));
        user.put("tsearchresults", (DbResults[])user.get("searchresults"));
        user.put("tsrchnumrecs",              user.get("srchnumrecs"));
        user.put("tsrchformat",               user.get("srchformat"));
        user.put("tsrchfmtclass",             user.get("srchfmtclass"));
        user.put("tresultset",                user.get("resultset"));
        user.put("tquery",                    user.get("query"));
        user.put("tdisplayquery",             user.get("displayquery"));
        user.put("tfmtclass",                 user.get("fmtclass"));
        user.put("tformat",                   user.get("format"));
        user.put("tpostings",                 user.get("postings"));
        user.put("tsortstatus",               user.get("sortstatus"));
        user.put("tcode",                     user.get("code"));
        user.put("tmsg",                      user.get("msg"));
        user.put("tzcode",                    user.get("zcode"));
        user.put("tzmsg",                     user.get("zmsg"));
        user.put("tpos",                      user.get("pos"));
        user.put("tnumterms",                 user.get("numterms"));
        user.put("tscanquery",                user.get("scanquery"));
        user.put("tdisplayscanquery",         user.get("displayscanquery"));
        user.put("tscanresults",              user.get("scanresults"));
        user.put("tfirsttermpostings",        user.get("firsttermpostings"));
        user.put("tfirstterm",                user.get("firstterm"));
        user.put("tfirstdisplayterm",         user.get("firstdisplayterm"));
        user.put("tlasttermpostings",         user.get("lasttermpostings"));
        user.put("tlastterm",                 user.get("lastterm"));
        user.put("tlastdisplayterm",          user.get("lastdisplayterm"));
        /* move the system backed stuff to the non-system stuff */
        user.put("displaydbname",             user.get("svdisplaydbname"));
        user.put("displaylongdbname",         user.get("svdisplaylongdbname"));
        user.put("dbname",                    user.get("svdbname"));
        user.put("dbgroup",                   user.get("svdbgroup"));
        user.put("longdbname",                user.get("svlongdbname"));
        user.put("UnformattedRecordData",     user.get("svUnformattedRecordData"));
        user.put("numrecs",                   user.get("svnumrecs"));
        user.put("fullrecno",                 user.get("svfullrecno"));
        user.put("recno",                     user.get("svrecno"));
        user.put("toprecno",                  user.get("svtoprecno"));
        user.put("currecno",                  user.get("svcurrecno"));
        user.put("returnednumrecs",           user.get("svreturnednumrecs"));
        user.put("searchresults",
                 (DbResults[])user.get("svsearchresults"));
        user.put("srchnumrecs",               user.get("svsrchnumrecs"));
        user.put("srchformat",                user.get("svsrchformat"));
        user.put("srchfmtclass",              user.get("svsrchfmtclass"));
        user.put("resultset",                 user.get("svresultset"));
        user.put("query",                     user.get("svquery"));
        user.put("displayquery",              user.get("svdisplayquery"));
        user.put("fmtclass",                  user.get("svfmtclass"));
        user.put("format",                    user.get("svformat"));
        user.put("postings",                  user.get("svpostings"));
        user.put("sortstatus",                user.get("svsortstatus"));
        user.put("code",                      user.get("svcode"));
        user.put("msg",                       user.get("svmsg"));
        user.put("zcode",                     user.get("svzcode"));
        user.put("zmsg",                      user.get("svzmsg"));
        user.put("pos",                       user.get("svpos"));
        user.put("numterms",                  user.get("svnumterms"));
        user.put("scanquery",                 user.get("svscanquery"));
        user.put("displayscanquery",          user.get("svdisplayscanquery"));
        user.put("scanresults",               user.get("svscanresults"));
        user.put("firsttermpostings",         user.get("svfirsttermpostings"));
        user.put("firstterm",                 user.get("svfirstterm"));
        user.put("firstdisplayterm",          user.get("svfirstdisplayterm"));
        user.put("lasttermpostings",          user.get("svlasttermpostings"));
        user.put("lastterm",                  user.get("svlastterm"));
        user.put("lastdisplayterm",           user.get("svlastdisplayterm"));
        /* get rid of the system saved values */
        user.remove("svdisplaydbname");
        user.remove("svdisplaylongdbname");
        user.remove("svdbname");
        user.remove("svdbgroup");
        user.remove("svlongdbname");
        user.remove("svUnformattedRecordData");
        user.remove("svnumrecs");
        user.remove("svfullrecno");
        user.remove("svrecno");
        user.remove("svtoprecno");
        user.remove("svcurrecno");
        user.remove("svreturnednumrecs");
        user.remove("svsearchresults");
        user.remove("svsrchnumrecs");
        user.remove("svsrchformat");
        user.remove("svsrchfmtclass");
        user.remove("svresultset");
        user.remove("svquery");
        user.remove("svdisplayquery");
        user.remove("svfmtclass");
        user.remove("svformat");
        user.remove("svpostings");
        user.remove("svsortstatus");
        user.remove("svcode");
        user.remove("svmsg");
        user.remove("svzcode");
        user.remove("svzmsg");
        user.remove("svpos");
        user.remove("svnumterms");
        user.remove("svscanquery");
        user.remove("svdisplayscanquery");
        user.remove("svscanresults");
        user.remove("svfirsttermpostings");
        user.remove("svfirstterm");
        user.remove("svfirstdisplayterm");
        user.remove("svlasttermpostings");
        user.remove("svlastterm");
        user.remove("svlastdisplayterm");
        user.out.println(1, "ZVerb.restoreDbState()", "Exit method.");
    }

    /**
     * The <code>doAccessControl()</code> method will handle the access control
     * for the incoming request. If it is a request that needs access control
     * information then this method will appropriately set Access control
     * information to the server.  If a Diagnostic is raised then we will
     * throw a FailurePage to WebZ where the appropriate actions can be taken.
     *
     *
     * @exception FailurePage thrown if a Z39/Bib-1 error is received during
     * Access Control handling.
     *
     */
    protected void doAccessControl(AccessControl control)
      throws Diagnostic1, Exception, FailurePage {
        // A missing control is turned into Diagnostic1 condition 2, with no server call.
        if (control == null)
            throw new Diagnostic1(2, "Unable to complete the request");
        String autho = null;
        String password = null;
        ZDb db = null;
        String method = "ZVerb.doAccessControl()";
        // Only control type 1 is handled. Any other type returns without sending anything.
        if (control.type() == 1) {
            /* Oclc Access control, need to check requests */
            oclcAccessControl1 oac = (oclcAccessControl1)control.additionalInfo();
            // Credentials are reset for each resource, so one database's values never carry over
            // to the next. A resource with no known database or remote server name is still added,
            // with null credentials.
            for (int i = 0; i < oac.resourceName.length; i++) {
                autho = null;
                password = null;
                String dbname = zUserData.getDbNameFromZName(oac.resourceName[i]);
                db = zUserData.getZDb(dbname);
                if ((db != null) && (dbname != null)) {
                    String remoteServerName = db.remoteServerName();
                    if (remoteServerName != null) {
                        autho = db.remoteDatabaseAutho();
                        password = db.remoteDatabasePassword();
                    }
                }
                if (user.out.traceOn(8)) {
                    user.out.println(method, "Setting " +
                                     oac.resourceName[i]+" autho = '"+autho+"' password '"+password+"'");
                }
                /* add the resource information to the additionInfo object */
                oac.addResource(oac.resourceName[i], autho, password);
            }
            /* call the leaf method, if this throws again then we need to
             * handle it somehow or throw it back un to WebZ. Ot handles
             * the ones where the client could fix the problem on its own.
             */
            try {
                // Sends the resource list with credentials. A further AccessControl thrown back
                // means the server refused the credentials.
                z39session.accessControl.doAccessControl(0, control);
            } /* catch */
            catch (AccessControl again) {
                user.out.println(method, "AccessControl received again :-(");
                user.out.println(again);
                // The stored remote credentials of each named database are cleared, so the next
                // attempt does not send the same refused values.
                if (again.type() == 1){
                    /* blow away the values used since we need new ones */
                    oac = (oclcAccessControl1)again.additionalInfo();
                    for (int i = 0; i < oac.resourceName.length; i++) {
                        String dbname = zUserData.getDbNameFromZName(oac.resourceName[i]);
                        db = zUserData.getZDb(dbname);
                        if ((db != null) && (dbname != null)) {
                            db.setRemoteDatabaseAutho(null);
                            db.setRemoteDatabasePassword(null);
                        }
                    }
                }
                /* turn it int an BIB-1 "unable to complete" specifically since
                 * we are talking "Access Control Response" or "Try something else"
                 */
                throw new FailurePage(5, WebZErrors.msg(user.getBoolean("supportLang"), 5));
            }/* catch */
        }/* if control.type == 1 */
    }/* doAccessControl */

    /**
     * Dumps the main request fields one per line, each ending with nL.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("zServer          " + zServer + nL);
        buf.append("zDb              " + zDb + nL);
        buf.append("z39session       " + z39session + nL);
        buf.append("dbname           " + dbname + nL);
        buf.append("tempDb           " + tempDb + nL);
        buf.append("dbGroupSearch  " + dbGroupSearch + nL);
        buf.append("zQueryTerm       " + zQueryTerm + nL);
        buf.append("format           " + format + nL);
        buf.append("resultSetName    " + resultSetName + nL);
        buf.append("inputQueryInfo   " + inputQueryInfo + nL);
        buf.append("numrecs          " + numrecs + nL);
        buf.append("recno            " + recno + nL);
        buf.append("postings         " + postings + nL);

        return buf.toString();
    }
}

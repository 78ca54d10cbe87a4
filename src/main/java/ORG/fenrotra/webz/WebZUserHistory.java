/*
 * Keeps a per-user log of protocol actions (init, search, present, sort, dedup, ILL and others) as
 * entries appended to the user's history vector, and answers lookups over that log. Each static
 * update overload finds the newest entry with the given action, appending a new one if there is
 * none, then overwrites the fields that action carries and stamps endtime. Sort and dedup updates
 * copy query, database and format details from the entry that produced their input result set, so
 * later entries stay self-describing. The find and getLast helpers all scan newest first, except
 * getResultSets, which walks oldest first.
 */
package ORG.fenrotra.webz;

public class WebZUserHistory extends ORG.fenrotra.jassi.UserHistory {
    /**
     * Filled by search and dedup updates and copied from the source entry by sort updates;
     * getLastDbResults returns it.
     */
    protected ORG.fenrotra.z39.DbResults[] searchResults;
    /**
     * For sort and dedup entries this holds the new output name, not the input name, so name
     * lookups find the entry that produced a set.
     */
    protected String resultSetName;
    /**
     * Root result set a sort or dedup chain started from: dedup stores its input name, and sort
     * inherits it from its source entry when that entry has one.
     */
    protected String originalResultSetName;
    /**
     * Set only on a SEARCH entry, when a dedup of its result set is recorded; getResultSets then
     * lists this name instead of the search's own.
     */
    protected String dedupedResultSetName;
    protected ORG.fenrotra.jassi.DataPairs searchTermInfo;
    protected boolean dbGroupSearchFlag;
    /**
     * When true, the getLast helpers skip this entry unless their includeTDbSearches argument is
     * true.
     */
    protected boolean tempDb;
    protected boolean ranked;
    protected String elementSetName;
    protected String fmtClass;
    protected int numrecs;
    /**
     * The search overload always resets this to 1; only the present overload takes it from the
     * caller, and sort copies it from its source.
     */
    protected int startRecno;
    protected String dbName;
    protected ZDb db;
    protected String[] sortKeys;
    protected int sortOrders[];
    protected boolean dedup;
    protected java.util.Vector imageObjects;
    /**
     * Opaque ILL transaction object; toString appends its string form with no label.
     */
    protected Object ILLTxn;
    protected String serverName;
    protected String host;
    protected int port;
    protected int requestLen, responseLen;
    protected String queryParserMessage;
    protected int zcode;

    /**
     * Indexed by action code: decodeAction(3) gives "SEARCH" and decodeAction(7) gives "TRC".
     * Codes 0 and 1 are answered from the superclass's defaultActions instead.
     */
    private static final String[] webzActions = new String[] {
            "START", "SHUTDOWN", "INIT", "SEARCH", "SCAN", "PRESENT",
            "SORT", "TRC", "DELETERESULT", "CLOSE", "ITEMORDER",
            "PRICEREQUEST", "ILL", "EXTSVC", "DEDUP", "ACCESSCONTROL"
    };

    public static final int INIT = 2;

    public static final int SEARCH = 3;

    public static final int SCAN = 4;

    public static final int PRESENT = 5;

    public static final int SORT = 6;

    public static final int STOP = 7;

    public static final int DELETE = 8;

    public static final int CLOSE = 9;

    public static final int ITEMORDER = 10;

    public static final int PRICE = 11;

    public static final int ILL = 12;

    public static final int EXTSVC = 13;

    public static final int DEDUP = 14;

    public static final int ACCESSCONTROL = 15;

    /**
     * Package-private, so entries outside this package are created only through add and the update
     * overloads.
     */
    WebZUserHistory(int action) {
        super(action);
    }

    //See ORG.fenrotra.jassi.UserHistory
    public String decodeAction(int action) {
        // Code 0, negative codes and codes of 16 or more return null; code 1 is the only one
        // answered from defaultActions.
        if (action > 0 && action < webzActions.length) {
            if (action < 2)
                return defaultActions[action];
            else
                return webzActions[action];
        } else
            return null;
    }

    /**
     * Always appends a fresh entry even if one with the same action exists. Because update reuses
     * the newest entry for its action, calling add first makes the later update fill this new
     * entry instead of overwriting an older one.
     */
    public static final void add(ORG.fenrotra.jassi.UserStateObject user,
            int action) {
        WebZUserHistory uhistory = new WebZUserHistory(action);
        user.history().addElement(uhistory);
    }

    /**
     * Records a search: query, target databases, results and record format.
     */
    public static final void update(ORG.fenrotra.jassi.UserStateObject user,
            int action, ZDb db, String resultSetName,
            ORG.fenrotra.z39.DbResults[] results,
            ORG.fenrotra.jassi.DataPairs queryInfo, String elementSetName,
            String fmtClass, int numrecs, boolean fDbGroup, boolean tempDb,
            boolean ranked, int status, int zcode, String parserMessage, int zrequestLen, int zresponseLen) {
        // The same lookup-or-append step opens every overload: the newest entry with this action
        // is reused, so without a prior add a second search overwrites the first search's fields.
        WebZUserHistory history = findEntry(user.history(), action);
        if (history == null) {
            history = new WebZUserHistory(action);
            user.history().addElement(history);
        }
        history.resultSetName = resultSetName;
        history.searchResults = results;
        history.searchTermInfo = queryInfo;
        history.dbGroupSearchFlag = fDbGroup;
        history.tempDb = tempDb;
        history.ranked = ranked;
        history.db = db;
        history.status = status;
        history.zcode = zcode;
        history.numrecs = numrecs;
        // Forced to 1 regardless of the caller.
        history.startRecno = 1;
        history.elementSetName = elementSetName;
        history.fmtClass = fmtClass;
        history.responseLen = zresponseLen;
        history.requestLen = zrequestLen;
        // An empty or null message leaves any earlier message on the reused entry in place.
        if ( parserMessage != null && parserMessage.length()>0 ) {
            history.queryParserMessage = parserMessage;
        }
        history.endtime = System.currentTimeMillis();
    }

    /**
     * Records a present: which records were fetched (startRecno, numrecs) and in what element set
     * and format.
     */
    public static final void update(ORG.fenrotra.jassi.UserStateObject user,
            int action, String dbName, String resultSetName,
            String elementSetName, String fmtClass, int startRecno, int numrecs,
            int status, int zcode, int zrequestLen, int zresponseLen) {
        WebZUserHistory history = findEntry(user.history(), action);
        if (history == null) {
            history = new WebZUserHistory(action);
            user.history().addElement(history);
        }
        history.dbName = dbName;
        history.resultSetName = resultSetName;
        history.elementSetName = elementSetName;
        history.fmtClass = fmtClass;
        history.numrecs = numrecs;
        history.startRecno = startRecno;
        history.status = status;
        history.zcode = zcode;
        history.responseLen = zresponseLen;
        history.requestLen = zrequestLen;
        history.endtime = System.currentTimeMillis();
    }

    /**
     * Records only the result set name, status, diagnostic code and message sizes.
     */
    public static final void update(ORG.fenrotra.jassi.UserStateObject user,
            int action, String resultSetName, int status, int zcode,
            int zrequestLen, int zresponseLen) {
        WebZUserHistory history = findEntry(user.history(), action);
        if (history == null) {
            history = new WebZUserHistory(action);
            user.history().addElement(history);
        }
        history.resultSetName = resultSetName;
        history.status = status;
        history.zcode = zcode;
        history.responseLen = zresponseLen;
        history.requestLen = zrequestLen;
        history.endtime = System.currentTimeMillis();
    }

    /**
     * Records an ILL transaction and server name; no diagnostic code or message lengths are kept.
     */
    public static final void update(ORG.fenrotra.jassi.UserStateObject user,
            int action, Object txnInfo, String serverName, int status) {
        WebZUserHistory history = findEntry(user.history(), action);
        if (history == null) {
            history = new WebZUserHistory(action);
            user.history().addElement(history);
        }
        history.ILLTxn = txnInfo;
        history.serverName = serverName;
        history.status = status;
        history.endtime = System.currentTimeMillis();
    }

    /**
     * Records a dedup. The entry is keyed by the new name and borrows query, database and format
     * details from the search that made the input set. Example: search "S1" then dedup into "D1"
     * gives resultSetName "D1", originalResultSetName "S1", and the S1 search entry gets
     * dedupedResultSetName "D1".
     */
    public static final void update(ORG.fenrotra.jassi.UserStateObject user,
            int action, String resultSetName, String dedupResultSetName,
            ORG.fenrotra.z39.DbResults[] dedupedResults, boolean tempDb,
            int status, int zcode, int zrequestLen, int zresponseLen) {
        WebZUserHistory history = findEntry(user.history(), action);
        if (history == null) {
            history = new WebZUserHistory(action);
            user.history().addElement(history);
        }
        history.resultSetName = dedupResultSetName;
        history.status = status;
        history.zcode = zcode;
        history.tempDb = tempDb;
        // numrecs and startRecno are not set here, so a reused DEDUP entry keeps earlier values
        // for them.
        history.searchResults = dedupedResults;
        history.dedup = true;
        history.responseLen = zresponseLen;
        history.requestLen = zrequestLen;

        history.originalResultSetName = resultSetName;
        // Only a SEARCH entry is consulted, so deduping a sorted or deduped set copies no details
        // and marks no entry.
        WebZUserHistory shistory = findEntry(user.history(), SEARCH,
                resultSetName);
        if (shistory != null) {
            history.searchTermInfo = shistory.searchTermInfo;
            history.dbGroupSearchFlag = shistory.dbGroupSearchFlag;
            history.ranked = shistory.ranked;
            history.db = shistory.db;
            history.elementSetName = shistory.elementSetName;
            history.fmtClass = shistory.fmtClass;
            history.queryParserMessage = shistory.queryParserMessage;
            history.imageObjects = shistory.imageObjects;
            history.dbName = shistory.dbName;
            shistory.dedupedResultSetName = dedupResultSetName;
        }
        history.endtime = System.currentTimeMillis();
    }

    /**
     * Records a sort and carries over everything from the entry that produced the input set, which
     * may be a search, sort or dedup.
     */
    public static final void update(ORG.fenrotra.jassi.UserStateObject user,
            int action, String resultSetName, String sortResultSetName,
            String[] sortKeys, int sortOrders[], boolean tempDb, int status,
            int zcode, int zrequestLen, int zresponseLen) {
        WebZUserHistory history = findEntry(user.history(), action);
        // Looked up before resultSetName is overwritten. When the input is the output of the
        // previous sort, shistory and history are the same object, and after the overwrite the
        // name would no longer match.
        WebZUserHistory shistory = findEntry(user.history(), resultSetName);
        if (history == null) {
            history = new WebZUserHistory(action);
            user.history().addElement(history);
        }
        history.resultSetName = sortResultSetName;
        history.sortKeys = sortKeys;
        history.sortOrders = sortOrders;
        history.status = status;
        history.zcode = zcode;
        history.tempDb = tempDb;
        history.responseLen = zresponseLen;
        history.requestLen = zrequestLen;
        if (shistory != null) {
            history.searchTermInfo = shistory.searchTermInfo;
            history.searchResults = shistory.searchResults;
            // Keeps the chain root. Search "S1", dedup into "D1", sort into "T1": the dedup
            // entry's original "S1" is inherited. Sorting "S1" directly gives original "S1"
            // through the else branch.
            if ( shistory.originalResultSetName != null ) {
                history.originalResultSetName = shistory.originalResultSetName;
            }
            else {
                history.originalResultSetName = resultSetName;
            }
            history.dbGroupSearchFlag = shistory.dbGroupSearchFlag;
            history.ranked = shistory.ranked;
            history.db = shistory.db;
            history.dedup = shistory.dedup;
            history.elementSetName = shistory.elementSetName;
            history.fmtClass = shistory.fmtClass;
            history.queryParserMessage = shistory.queryParserMessage;
            history.numrecs = shistory.numrecs;
            history.startRecno = shistory.startRecno;
            history.elementSetName = shistory.elementSetName;
            history.dbName = shistory.dbName;
        }
        history.endtime = System.currentTimeMillis();
    }

    /**
     * Records a query, database name and database object with status and sizes, leaving results
     * and result set name untouched.
     */
    public static final void update(ORG.fenrotra.jassi.UserStateObject user,
            int action, ORG.fenrotra.jassi.DataPairs queryInfo, String dbName,
            ZDb db, int status, int zcode, String parserMessage, int zrequestLen, int zresponseLen) {
        WebZUserHistory history = findEntry(user.history(), action);
        if (history == null) {
            history = new WebZUserHistory(action);
            user.history().addElement(history);
        }
        history.searchTermInfo = queryInfo;
        history.dbName = dbName;
        history.db = db;
        history.responseLen = zresponseLen;
        history.requestLen = zrequestLen;
        history.endtime = System.currentTimeMillis();
        history.status = status;
        history.zcode = zcode;
        if ( parserMessage != null && parserMessage.length()>0 ) {
            history.queryParserMessage = parserMessage;
        }
    }

    /**
     * Records the connection target (host and port) with status and sizes.
     */
    public static final void update(ORG.fenrotra.jassi.UserStateObject user,
            int action, int port, String host, int status, int zcode, int zrequestLen, int zresponseLen) {
        WebZUserHistory history = findEntry(user.history(), action);
        if (history == null) {
            history = new WebZUserHistory(action);
            user.history().addElement(history);
        }
        history.port = port;
        history.host = host;
        history.endtime = System.currentTimeMillis();
        history.responseLen = zresponseLen;
        history.requestLen = zrequestLen;
        history.status = status;
        history.zcode = zcode;
    }

    /**
     * Records completion data only; other fields of a reused entry are left as they were.
     */
    public static final void update(ORG.fenrotra.jassi.UserStateObject user,
            int action, int status, int zcode, int zrequestLen, int zresponseLen) {
        WebZUserHistory history = findEntry(user.history(), action);
        if (history == null) {
            history = new WebZUserHistory(action);
            user.history().addElement(history);
        }
        history.endtime = System.currentTimeMillis();
        history.status = status;
        history.responseLen = zresponseLen;
        history.requestLen = zrequestLen;
        history.zcode = zcode;
    }

    /**
     * Minimal form: only status and end time change, for actions without protocol diagnostics.
     */
    public static final void update(ORG.fenrotra.jassi.UserStateObject user,
            int action, int status) {
        WebZUserHistory history = findEntry(user.history(), action);
        if (history == null) {
            history = new WebZUserHistory(action);
            user.history().addElement(history);
        }
        history.endtime = System.currentTimeMillis();
        history.status = status;
    }

    /**
     * Matches both action and name; a null name returns null at once instead of scanning.
     */
    public static final WebZUserHistory findEntry(
            java.util.Vector history,
            int action, String resultSetName) {
        if (resultSetName == null)
            return null;
        for (int i = history.size() - 1; i >= 0; --i) {
            if (history.elementAt(i) instanceof WebZUserHistory &&
                    ((WebZUserHistory) history.elementAt(i)).action() == action &&
                    ((WebZUserHistory) history.elementAt(i)).resultSetName != null &&
                    ((WebZUserHistory) history.elementAt(i)).resultSetName.equals(resultSetName)) {
                return (WebZUserHistory) history.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Newest entry of the action, regardless of result set; every update overload relies on it to
     * pick the entry it overwrites.
     */
    public static final WebZUserHistory findEntry(java.util.Vector history,
            int action) {
        for (int i = history.size() - 1; i >= 0; --i) {
            if (history.elementAt(i) instanceof WebZUserHistory &&
                    ((WebZUserHistory) history.elementAt(i)).action == action) {
                return (WebZUserHistory) history.elementAt(i);
            }
        }
        return null;
    }

    // search entire history for resultset (3, 6, 14)
    public static final WebZUserHistory findEntry(
            java.util.Vector history,
            String resultSetName) {
        // A null name can never match, so it returns null before scanning.
        if (resultSetName == null)
            return null;
        for (int i = history.size() - 1; i >= 0; --i) {
            if (history.elementAt(i) instanceof WebZUserHistory) {
                WebZUserHistory h = (WebZUserHistory) history.elementAt(i);
                // Only entries that create a result set are considered; a present entry naming the
                // same set is skipped.
                switch (h.action()) {
                case SEARCH:
                case SORT:
                case DEDUP:
                    if (h.resultSetName != null
                            && h.resultSetName.equals(resultSetName))
                        return h;
                    break;
                default:
                    break;
                }
            }
        }
        return null;
    }

    // search backwards through history for last search of resultset
    // return its index in the history
    public static final int entryNumber(
            java.util.Vector history,
            String resultSetName) {
        // The -1 sentinel is returned both for a null name and when no SEARCH entry matches;
        // otherwise the result is an index usable with history.elementAt.
        int i = -1;
        if (resultSetName == null)
            return i;
        for (i = history.size() - 1; i >= 0; --i) {
            if (history.elementAt(i) instanceof WebZUserHistory &&
                    ((WebZUserHistory) history.elementAt(i)).action() == SEARCH &&
                    ((WebZUserHistory) history.elementAt(i)).resultSetName != null &&
                    ((WebZUserHistory) history.elementAt(i)).resultSetName.equals(resultSetName))
                return i;
        }
        return -1;
    }

    // search backwards through history for last used "searchresults"
    // search, sort, deduplication
    public static final String getLastResultSet(java.util.Vector history,
            boolean includeTDbSearches) {
        // Returns the newest name produced by a search, sort or dedup; other actions are skipped
        // even when they carry a resultSetName.
        if (history.size() == 0)
            return null;
        for (int i = history.size() - 1; i >= 0; --i) {
            if (history.elementAt(i) instanceof WebZUserHistory) {
                WebZUserHistory h = (WebZUserHistory) history.elementAt(i);
                if (h.resultSetName != null && (h.action == SEARCH ||
                        h.action == SORT || h.action == DEDUP)) {
                    if (includeTDbSearches
                            || h.tempDb == false) {
                        return h.resultSetName;
                    }
                }
            }
        }
        return null;
    }

    // search backwards through history for last used "searchresults"
    public static final ORG.fenrotra.z39.DbResults[] getLastDbResults(
            java.util.Vector history,
            boolean includeTDbSearches) {
        // Unlike getLastResultSet, any action qualifies as long as it holds both results and a
        // result set name.
        if (history.size() == 0)
            return null;
        for (int i = history.size() - 1; i >= 0; --i) {
            if (history.elementAt(i) instanceof WebZUserHistory &&
                    ((WebZUserHistory) history.elementAt(i)).searchResults != null &&
                    ((WebZUserHistory) history.elementAt(i)).resultSetName != null
                    && (includeTDbSearches
                            || ((WebZUserHistory) history.elementAt(i)).tempDb == false))
                return ((WebZUserHistory) history.elementAt(i)).searchResults;
        }
        return null;
    }

    public static final WebZUserHistory getLastPresent(
            java.util.Vector history,
            String elementSetName, boolean includeTDbSearches) {
        // Returns the newest entry of any action whose element set name equals the argument, so a
        // search entry can match as well as a present. A null argument never matches.
        if (history.size() == 0)
            return null;
        for (int i = history.size() - 1; i >= 0; --i) {
            if (history.elementAt(i) instanceof WebZUserHistory) {
                WebZUserHistory h = (WebZUserHistory) history.elementAt(i);
                if (h.elementSetName != null
                        && h.elementSetName.equals(elementSetName)) {
                    if (includeTDbSearches
                            || h.tempDb == false) {
                        return h;
                    }
                }
            }
        }
        return null;
    }

    // return last dbResults generated by the search resultSetName
    public static final ORG.fenrotra.z39.DbResults[] getLastDbResults(
            java.util.Vector history, String resultSetName) {
        // Any action qualifies; a sort entry, keyed by its output name, holds the results copied
        // from its source.
        if (history.size() == 0)
            return null;
        for (int i = history.size() - 1; i >= 0; --i) {
            if (history.elementAt(i) instanceof WebZUserHistory) {
                String thisResultSet = ((WebZUserHistory) history.elementAt(i)).resultSetName;
                if (thisResultSet != null
                        && thisResultSet.equals(resultSetName)
                        && ((WebZUserHistory) history.elementAt(i)).searchResults != null)
                    return ((WebZUserHistory) history.elementAt(i)).searchResults;
            }
        }
        return null;
    }

    // search backwards through history for last used dbGroup name
    // return the group of databases searched in the last search in the history 
    public static final ZDb getLastDbGroup(
            java.util.Vector history,
            boolean includeTDbSearches) {
        // Only SEARCH entries are considered; the returned db may be null when the search was
        // recorded without one.
        if (history.size() == 0)
            return null;
        for (int i = history.size() - 1; i >= 0; --i) {
            if (history.elementAt(i) instanceof WebZUserHistory &&
                    ((WebZUserHistory) history.elementAt(i)).action() == SEARCH &&
                    ((WebZUserHistory) history.elementAt(i)).resultSetName != null
                    && (includeTDbSearches
                            || ((WebZUserHistory) history.elementAt(i)).tempDb == false))
                return ((WebZUserHistory) history.elementAt(i)).db;
        }

        return null;
    }

    // collect the result set names of all searches, using the deduped name where one exists
    public static final java.util.Vector getResultSets(
            java.util.Vector history) {
        // Walks oldest first, so names come out in search order; sort and dedup entries are not
        // listed on their own, only through a search's dedupedResultSetName.
        java.util.Vector names = new java.util.Vector(3);
        for (int i = 0; i < history.size(); ++i) {
            if (history.elementAt(i) instanceof WebZUserHistory) {
                WebZUserHistory h = (WebZUserHistory) history.elementAt(i);
                if (h.resultSetName != null) {
                    if (h.action() == SEARCH) {
                        if (h.dedupedResultSetName != null)
                            names.addElement(h.dedupedResultSetName);
                        else
                            names.addElement(h.resultSetName);
                    }
                }
            }
        }
        return names;
    }

    public ORG.fenrotra.z39.DbResults[] searchResults() {
        return searchResults;
    }

    public String resultSetName() {
        return resultSetName;
    }

    public String originalResultSetName() {
        return originalResultSetName;
    }

    public String searchTerm() {
        // Reads the "query" key of the stored query pairs; null when no query was recorded.
        return (searchTermInfo == null ? null : searchTermInfo.get("query"));
    }

    public String searchTermLimit() {
        // Same as searchTerm but for the "limit" key.
        return (searchTermInfo == null ? null : searchTermInfo.get("limit"));
    }

    public boolean dbGroupSearchFlag() {
        return dbGroupSearchFlag;
    }

    public boolean tempDb() {
        return tempDb;
    }

    public String elementSetName() {
        return elementSetName;
    }

    public String fmtClass() {
        return fmtClass;
    }

    public int numrecs() {
        return numrecs;
    }

    public String dbName() {
        return dbName;
    }

    public ZDb db() {
        return db;
    }

    public String[] sortKeys() {
        return sortKeys;
    }

    public int[] sortOrders() {
        return sortOrders;
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    public String serverName() {
        return serverName;
    }
    
    /**
     * Replaces the results on this entry only; entries that copied the same array in a sort or
     * dedup update keep their own reference.
     */
    public void setDbResults(ORG.fenrotra.z39.DbResults[] searchResults) {
        this.searchResults = searchResults;
    }

    public int requestLen() {
        return requestLen;
    }

    public int responseLen() {
        return responseLen;
    }
    
    public int zcode() {
        return zcode;
    }

    public String queryParserMessage() {
        return queryParserMessage;
    }

    public String toString() {
        // Starts with the superclass's text, then appends labelled lines; optional groups appear
        // only when their fields are set.
        StringBuffer outStr = new StringBuffer();
        outStr.append(super.toString());
        outStr.append("Z3950 Errorcode= " + zcode + "\n");
        outStr.append("RequestLen     = " + requestLen + "\n");
        outStr.append("ResponseLen    = " + responseLen + "\n");
        outStr.append("ResultSetName  = " + resultSetName + "\n");
        outStr.append("ElementSetName = " + elementSetName + "\n");
        outStr.append("OriginalResultSetName = " + originalResultSetName + "\n");
        if (fmtClass != null && fmtClass.length() > 0) {
            outStr.append("FormatClass    = " + fmtClass + "\n");
        }
        outStr.append("Numrecs        = " + numrecs + "\n");
        outStr.append("Start Recno    = " + startRecno + "\n");
        if (searchTermInfo != null) {
            outStr.append("Query          = " + searchTermInfo + "\n");
        }
        if (host != null) {
            outStr.append("Port           = " + port + "\n");
            outStr.append("Host           = " + host + "\n");
        }
        if (dbName != null)
            outStr.append("DbName         = " + dbName + "\n");
        if (queryParserMessage != null)
            outStr.append("ParserError    = " + queryParserMessage + "\n");
        if (db != null)
            outStr.append("DbObjectName   = " + db.name() + "\n");
        // The group flag, tempDb and ranked lines are printed only when results exist, since only
        // result-producing updates set them.
        if (searchResults != null) {
            outStr.append("dbGroup search  = " + dbGroupSearchFlag + "\n");
            outStr.append("tempDb         = " + tempDb + "\n");
            outStr.append("Ranked         = " + ranked + "\n");
            for (int i = 0; i < searchResults.length; ++i)
                outStr.append(searchResults[i] + "\n");
        }
        if (sortKeys != null) {
            // sortOrders is read with the same index as sortKeys, so the two arrays must be the
            // same length.
            for (int i = 0; i < sortKeys.length; ++i) {
                outStr.append("sortKey(" + i + ") = '" + sortKeys[i] + "' order = " + sortOrders[i] + "\n");
            }
        }
        // The ILL transaction and server name are appended without labels or line breaks.
        if ( ILLTxn != null ) {
            outStr.append(ILLTxn);
        }
        if ( serverName != null ) {
            outStr.append(serverName);
        }
        return outStr.toString();
    }
}

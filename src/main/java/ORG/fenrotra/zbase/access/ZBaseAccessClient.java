/*
 * Authorizes a user against a remote access server, records the databases the user may open, and
 * answers later lookups of remote-resource credentials and per-user values from the results the
 * server returned. initialize must be called first: it stores the connection info and, only when
 * name authorization is required, opens an AccessConnection through setUpClient. authorizeByName
 * then drives authorization. For an empty password it tries IP and domain checks first, and it
 * stores the AuthoResults, a lowercased database list and an error code that authorizeErrorMessage
 * turns into text. getRemoteAutho, getRemotePassword and get read rows from those results through
 * table and column names resolved by a MetaData object shared by all instances, and close ends the
 * user session on the server.
 */
package ORG.fenrotra.zbase.access;

import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.access.AccessConnectInfo;
import ORG.fenrotra.access.api.AccessConnection;
import ORG.fenrotra.access.api.AccessException;
import ORG.fenrotra.access.api.AuthoException;
import ORG.fenrotra.access.api.AuthoResults;
import ORG.fenrotra.access.api.MetaData;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.ops.ServerLocation;
import ORG.fenrotra.zbase.server.ZBase;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Access client that authorizes users against the access server.
 */
public class ZBaseAccessClient implements AccessClient {

    /**
     * Set once initialize has run, so later calls to initialize return without reconnecting or
     * resetting state.
     */
    protected boolean initted;

    /**
     * Outcome of the last authorization attempt; it becomes true in initialize alone when the
     * server does not require name authorization. The credential lookups return null while it is
     * false.
     */
    protected boolean authorized;

    /**
     * Connection info cast from the object given to initialize; it supplies the retry count, the
     * read timeout and the server location.
     */
    protected AccessConnectInfo server;

    /**
     * 0 on success, 2 for a missing or denied authorization, 5 for an exceeded session limit and 1
     * for other denials; read back by authorizeErrorCode and authorizeErrorMessage.
     */
    protected int errorCode;

    protected String autho;

    protected String password;

    protected Log log;

    /**
     * Null until setUpClient finds a usable server location, and set back to null by close.
     */
    protected AccessConnection client;

    protected Locale locale = null;

    protected Object user;

    protected String[] dbnames;

    /**
     * Results of the last successful server check; source of the database list, the resource
     * tables and the values returned by get.
     */
    protected AuthoResults results;

    /**
     * Static, so metadata fetched by one instance is reused by every other instance of this class.
     */
    protected static MetaData mData;

    public void initialize(Object serverObj, Object user) {
        if (initted)
            return;
        server = (AccessConnectInfo) serverObj;
        this.user = user;
        log = Log.out;
        authorized = false;

        // When name authorization is not required, no connection is opened here and the user
        // counts as authorized at once.
        if (!server.authorizationByNameRequired()) {
            authorized = true;
        } else {
            setUpClient();
        }

        initted = true;
    }

    public void setLog(Log log) {
        this.log = log;
    }

    /**
     * Tries up to connectionRetries times to get a server location and builds an AccessConnection
     * from the first usable one. The connection is not exercised here, so success means only that
     * a location was found. Between failed tries it sleeps with a doubling delay.
     */
    private boolean setUpClient() {
        boolean connected = false;
        long waittime = 1000;

        for (int i = 0; i < server.connectionRetries() && !connected; i++) {
            ServerLocation location = server.getServerLocation(ZBase
                    .opsClient(), null);
            // A location that is missing, has no host or has port 0 counts as a failed try and
            // leaves client null.
            if (location == null || location.host() == null
                    || location.port() == 0) {
                if (log.traceOn(8))
                    log
                            .println("Unable to get connection information to the AccessServer");
                client = null;
            } else { // connect to the server
                client = new AccessConnection(location.host(), location.port(),
                        server.readTimeout());
                client.setLog(log);
                if (log.traceOn(8)) {
                    log.println("Setting up Access connection to host = "
                            + location.host() + " / " + location.port());
                }
                connected = true;
            }

            // Backoff example: with three retries that all fail, the sleeps are 1000, 2000 and
            // 4000 ms, about 7 seconds, including a sleep after the last try. With zero retries
            // the loop never runs and false is returned.
            if (!connected) {
                try {
                    Thread.sleep(waittime);
                } catch (InterruptedException ie) {
                    // interrupted oh well
                }
                waittime *= 2;
            }

        }

        // Runs whether or not a connection was made; with no client and no cached metadata, mData
        // stays null, which makes the credential lookups and get return null later.
        mData = (MetaData) getMetaData();

        return connected;
    }

    /**
     * Asks the server to authorize the given address by domain for the ZBase service. On success
     * it fills results and the lowercased dbnames, and on an AuthoException it fills errorCode. It
     * returns at once if the client is already authorized.
     */
    private boolean doItByDNS(String IPAddress) {
        String method = "ZBaseAccessClient.doItByDNS()";
        log.println(1, method, "Enter method.");
        errorCode = 0;
        if (authorized) {
            log.println(1, method, "Exit method already authorized.");
            return true;
        }
        authorized = false;
        // have we connected to the server and logged in yet?
        if (client == null && !setUpClient()) {
            authorized = true;
            if (log.traceOn(8))
                log
                        .println(method,
                                "IP address user is authorized.Failure setting up access client.");
            return true;
        }

        try {
            results = client.authoByDomain(IPAddress, "ZBase");
            authorized = true;
            Vector dbs = results.getDBList();
            // If the results carry no database list, dbnames keeps its previous value.
            if (dbs != null) {
                dbnames = new String[dbs.size()];
                for (int i = 0; i < dbs.size(); i++) {
                    dbnames[i] = ((String) dbs.elementAt(i)).toLowerCase();
                }
            }
            if (log.traceOn(64)) {
                log.println("authoResults:");
                log.println(results.toString());
            }
            if (log.traceOn(8) && dbnames != null) {
                for (int i = 0; i < dbnames.length; i++) {
                    log.println("Authorized Db[" + i + "]: " + dbnames[i]);
                }
            }
        } catch (AuthoException ae) {
            // An AuthoException leaves authorized false, as it was reset above, and only records
            // the mapped errorCode.
            log.println("User is not Authorized");
            switch (ae.getErrCode()) {
            case AuthoException.AUTHORIZATION_DENIED: // the authorization doesn't exist
                errorCode = 2;
                break;
            case AuthoException.SESSION_LIMIT_EXCEEDED: // the authorization exists but the number of users is
                // exceeded
                errorCode = 5;
                break;
            default: // some other error occurred
                errorCode = 1;
            }
        } catch (Exception e) {
            // a system failure at this point does not grant access
            e.printStackTrace();
            log.println("Unable to validate authobyDNS. User refused");
            authorized = false;
        }
        return authorized;
    }

    /**
     * Same steps as doItByDNS, but the server checks the value as an IP address.
     */
    private boolean doItByIP(String IPAddress) {
        String method = "ZBaseAccessClient.doItByIP()";
        log.println(1, method, "Enter method.");
        errorCode = 0;
        if (authorized) {
            log.println(1, method, "Exit method already authorized.");
            return true;
        }
        authorized = false;
        // have we connected to the server and logged in yet?
        if (client == null && !setUpClient()) {
            authorized = true;
            if (log.traceOn(8))
                log
                        .println(method,
                                "IP address user is authorized.Failure setting up access client.");
            return true;
        }

        try {
            results = client.authoByIP(IPAddress, "ZBase");
            authorized = true;
            Vector dbs = results.getDBList();
            if (dbs != null) {
                dbnames = new String[dbs.size()];
                for (int i = 0; i < dbs.size(); i++) {
                    dbnames[i] = ((String) dbs.elementAt(i)).toLowerCase();
                }
            }
            if (log.traceOn(64)) {
                log.println("authoResults:");
                log.println(results.toString());
            }
            if (log.traceOn(8) && dbnames != null) {
                for (int i = 0; i < dbnames.length; i++) {
                    log.println("Authorized Db[" + i + "]: " + dbnames[i]);
                }
            }
        } catch (AuthoException ae) {
            log.println("User is not Authorized");
            switch (ae.getErrCode()) {
            case AuthoException.AUTHORIZATION_DENIED: // the authorization doesn't exist
                errorCode = 2;
                break;
            case AuthoException.SESSION_LIMIT_EXCEEDED: // the authorization exists but the number of users is
                // exceeded
                errorCode = 5;
                break;
            default: // some other error occurred
                errorCode = 1;
            }
        } catch (Exception e) {
            // a system failure at this point does not grant access
            log.println("System Error getting authorization. User refused");
            e.printStackTrace();
            authorized = false;
        }
        return authorized;
    }

    /**
     * A name counts as authorized at once when the server does not require name authorization.
     * Otherwise it is refused when null, accepted again without a server call when it repeats the
     * last successful name, and then checked through the connection, which is opened on demand.
     */
    public boolean authorizeByName(String autho, String password) {

        if (!server.authorizationByNameRequired()) {
            authorized = true;
            return authorized;
        }

        // A null name fails before any connection attempt, with errorCode 2 so that
        // authorizeErrorMessage reports an invalid authorization/password.
        if (autho == null) {
            if (log.traceOn(8)) {
                log.println("authorizebyName: user is NOT authorized.");
                log.println("Authorization is missing");
            }
            dbnames = null;
            errorCode = 2;
            return false;
        }

        // A repeat call for the name already authorized returns true without contacting the server
        // and without comparing the password.
        if (authorized && autho.equals(this.autho)) {
            log.println(1, "authorizebyName",
                    "Exit method already authorized with this autho.");
            return true;
        }

        if (log.traceOn(8))
            log.println("authorizebyName: " + autho + " password: ****");

        // Reset before a fresh attempt so that an errorCode or authorization left from an earlier
        // name cannot leak into this result.
        errorCode = 0;
        authorized = false;
        // have we connected to the server and logged in yet?
        if (client == null && !setUpClient()) {
            dbnames = null;
            if (log.traceOn(8))
                log.println("authorizebyName: user is NOT authorized."
                        + " Failure setting up access client.");
            return false;
        }
        // With a null or empty password, the name "Anonymous" in any case is accepted without a
        // server check. Any other name is passed to the IP check and then to the domain check, and
        // only if both refuse is the name check below tried.
        if (password == null || password.length() == 0) {
            if (autho.equalsIgnoreCase("Anonymous")) {
                authorized = true;
            } else {
                authorized = doItByIP(autho);
                if (!authorized) {
                    authorized = doItByDNS(autho);
                }
            }
        }

        // Name and password check, reached when the password is non-empty or when the IP and
        // domain checks both refused.
        if (!authorized) {// we were unable to authorize by IP so validate by
            // authorization
            try {
                errorCode = 0;
                results = client.authoByName(autho, password, "ZBase");
                Vector dbs = results.getDBList();
                if (dbs != null) {
                    dbnames = new String[dbs.size()];
                    for (int i = 0; i < dbs.size(); i++) {
                        dbnames[i] = ((String) dbs.elementAt(i)).toLowerCase();
                    }
                }
                authorized = true;
                if (log.traceOn(64)) {
                    log.println("authoResults:");
                    log.println(results.toString());
                }
                if (log.traceOn(8) && dbnames != null) {
                    for (int i = 0; i < dbnames.length; i++) {
                        log.println("Authorized Db[" + i + "]: " + dbnames[i]);
                    }
                }
            } catch (AuthoException ae) {
                log.println("User is not Authorized");
                switch (ae.getErrCode()) {
                case AuthoException.AUTHORIZATION_DENIED: // the authorization doesn't exist
                    errorCode = 2;
                    break;
                case AuthoException.SESSION_LIMIT_EXCEEDED: // the authorization exists but the number of users is
                    // exceeded
                    errorCode = 5;
                    break;
                default: // some other error occurred
                    errorCode = 1;
                }
            } catch (AccessException ae) {
                log.println("System Error getting authorization. User refused");
                authorized = false;
            } catch (Exception e) {
                e.printStackTrace();
                log.println("Unable to validate authobyName");
                authorized = false;
            }
        }
        if (log.traceOn(8))
            log.println("authorizebyName: authorization status: " + authorized);

        // Credentials are stored only on success, so autho() and authosEquals reflect the last
        // successful authorization. On failure the database list is cleared so that
        // dbAccessAllowed refuses every name.
        if (authorized) {
            this.autho = autho;
            this.password = password;
        } else
            dbnames = null;
        return authorized;
    }

    /**
     * Returns the shared cached metadata, fetching it from the client on first use; a failed fetch
     * leaves the cache null so that a later call tries again.
     */
    public Object getMetaData() {
        try {
            if (mData != null)
                return mData;
            else {
                if (client != null)
                    mData = client.getMetaData();
            }
        } catch (Exception ex) {
            mData = null;
        }

        return mData;
    }

    /**
     * IP and DNS authorization requests are accepted here without a check; the server-side IP and
     * domain checks run only inside authorizeByName.
     */
    public boolean authorizeByIP(String IPAddress) {
        return true;
    }

    public boolean authorizeByDNS(String IPAddress) {
        return true;
    }

    public Object getDbList() {
        return dbnames;
    }

    /**
     * Builds the list from Hashtable keys in the table's enumeration order, or takes a String[] as
     * is. Names are not lowercased, so dbAccessAllowed matches them exactly as given. Any other
     * type, including null, leaves the list unchanged.
     */
    public void setDbList(Object dbs) {
        if (dbs instanceof Hashtable) {
            int i = 0;
            dbnames = new String[((Hashtable) dbs).size()];
            Enumeration names = ((Hashtable) dbs).keys();
            while (names.hasMoreElements()) {
                dbnames[i++] = (String) names.nextElement();
            }
        } else if (dbs instanceof String[]) {
            dbnames = (String[]) dbs;
        }
    }

    /**
     * Scans the resource table of the results for rows whose resource name equals serverName
     * exactly and uses the authorization column of a matching row. When that column is null, it
     * consults the user-resource table. If several rows match, the last one wins. Returns null
     * when not authorized or when results or metadata are missing.
     */
    public String getRemoteAutho(String resourceName, String serverName) {
        if (log.traceOn(8)) {
            log.println("getRemoteAutho() for: " + serverName
                    + " and the resourceName is " + resourceName);
        }
        if (!authorized) {
            return null;
        }

        String rautho = null;

        if (results != null && mData != null) {
            // Table and column names come from the metadata by purpose key, so the lookup follows
            // whatever layout the server reports.
            String tableName = mData.getTableName("RESOURCE");
            Vector rows = results.getTable(tableName);

            if (rows != null) {
                int numRows = rows.size();
                for (int i = 0; i < numRows; i++) {
                    Hashtable theRow;
                    // first try to get the authorization from the resource
                    // table
                    theRow = (Hashtable) (rows.elementAt(i));
                    String name = (String) theRow.get(mData.getColNameByPurpose(
                            tableName, "RSRCNAME"));
                    if (name != null && name.equals(serverName)) {
                        rautho = (String) theRow.get(mData.getColNameByPurpose(
                                tableName, "AUTHORIZATION"));
                        // if the resource table has no authorization, look it
                        // up in the userresource table
                        if (rautho == null) {
                            rautho = this.getUserRemoteAutho(resourceName,
                                    serverName);
                            if (rautho == null) {
                                log
                                        .println("get null autho "
                                                + "when requiresAuthorization is set "
                                                + "to true, check the userresource table "
                                                + "and resource table to make sure the "
                                                + "autho and password are set");
                            } else if (log.traceOn(8)) {
                                log.println(
                                        "ZBaseAccessClient: get autho"
                                                + " from userresource table="
                                                + rautho);

                            }
                        } else if (log.traceOn(8)) {
                            log.println("ZBaseAccessClient: get autho"
                                    + " from resourcetable=" + rautho);

                        }
                    }
                }
            }
        }
        if (log.traceOn(8)) {
            log.println("getRemoteAutho() = " + rautho);
        }
        return rautho;
    }

    /**
     * Mirrors getRemoteAutho for the password column, masking the value as **** in every trace
     * line.
     */
    public String getRemotePassword(String resourceName, String serverName) {
        if (log.traceOn(8)) {
            log.println("getRemotePassword() for: " + serverName);
        }
        if (!authorized) {
            return null;
        }

        String rpassword = null;

        if (results != null && mData != null) {
            String tableName = mData.getTableName("RESOURCE");
            Vector rows = results.getTable(tableName);

            if (rows != null) {
                int numRows = rows.size();
                for (int i = 0; i < numRows; i++) {
                    Hashtable theRow;
                    // first get the password from resource table
                    theRow = (Hashtable) (rows.elementAt(i));
                    String name = (String) theRow.get(mData.getColNameByPurpose(
                            tableName, "RSRCNAME"));
                    if (name != null && name.equals(serverName)) {
                        rpassword = (String) theRow.get(mData
                                .getColNameByPurpose(tableName, "PASSWORD"));
                        // if the resource table has no password, look it up
                        // in the userresource table
                        if (rpassword == null) {
                            rpassword = this.getUserRemotePassword(
                                    resourceName, serverName);
                            if (rpassword == null) {
                                log
                                        .println("get null password "
                                                + "when requiresAuthorization is set "
                                                + "to true, check the userresource table "
                                                + "and resource table to make sure the "
                                                + "autho and password are set");
                            } else if (log.traceOn(8)) {
                                log
                                        .println("ZBaseAccessClient: get passwd "
                                                + " from userresourcetable="
                                                + "****");
                            }
                        } else if (log.traceOn(8)) {
                            log
                                    .println("ZBaseAccessClient: get passwd "
                                            + " from resourcetable="
                                            + "****");
                        }
                    }
                }
            }
        }
        if (log.traceOn(8)) {
            log.println("getRemotePassword() = "
                    + (rpassword == null ? "null" : "****"));
        }
        return rpassword;
    }

    /**
     * Resolves the resource id of serverName and the database id of resourceName. It then takes
     * the authorization from user-resource rows with that resource id whose database id equals the
     * one resolved or is 0. Example: with resource id 7 and database id 3, rows (dbid 3, rsrc 7)
     * and (dbid 0, rsrc 7) both match, and the later one in the table wins.
     */
    protected String getUserRemoteAutho(String resourceName, String serverName) {

        if (log.traceOn(8)) {
            log.println("getUserRemoteAutho() for: " + serverName);
        }
        if (!authorized) {
            return null;
        }

        String rautho = null;

        if (results != null && mData != null) {
            int resourceId = 0;
            int DbId = 0;
            resourceId = getResourceId(serverName);
            DbId = getDbId(resourceName);

            String tableName = mData.getTableName("USERRESOURCE");
            Vector rows = results.getTable(tableName);
            if (rows != null) {
                int numRows = rows.size();
                for (int i = 0; i < numRows; i++) {
                    Hashtable theUserResourceTableRow;
                    // get the authorization from the userresource table
                    theUserResourceTableRow = (Hashtable) (rows.elementAt(i));
                    int r_dbid = (Integer) (theUserResourceTableRow
                            .get(mData.getColNameByPurpose(tableName, "DBID")));
                    int r_resourceid = (Integer) (theUserResourceTableRow
                            .get(mData
                                    .getColNameByPurpose(tableName, "RSRCID")));
                    if (((r_dbid == DbId) || (r_dbid == 0))
                            && (r_resourceid == resourceId)) {
                        rautho = (String) (theUserResourceTableRow
                                .get(mData.getColNameByPurpose(tableName,
                                        "AUTHORIZATION")));
                    }
                }
            }
        }
        if (log.traceOn(8)) {
            log.println("getUserRemoteAutho() = " + rautho);
        }
        return rautho;
    }

    /**
     * Same matching as getUserRemoteAutho, returning the password column instead.
     */
    protected String getUserRemotePassword(String resourceName,
            String serverName) {
        if (log.traceOn(8)) {
            log.println("getUserRemotePassword() for: " + serverName);
        }
        if (!authorized) {
            return null;
        }

        String rpassword = null;

        if (results != null && mData != null) {
            int resourceId = 0;
            int DbId = 0;
            resourceId = getResourceId(serverName);
            DbId = getDbId(resourceName);

            String tableName = mData.getTableName("USERRESOURCE");
            Vector rows = results.getTable(tableName);

            if (rows != null) {
                int numRows = rows.size();
                for (int i = 0; i < numRows; i++) {
                    Hashtable theUserResourceTableRow;
                    // get the password from the userresource table
                    theUserResourceTableRow = (Hashtable) (rows.elementAt(i));
                    int r_dbid = (Integer) (theUserResourceTableRow
                            .get(mData.getColNameByPurpose(tableName, "DBID")));
                    int r_resourceid = (Integer) (theUserResourceTableRow
                            .get(mData
                                    .getColNameByPurpose(tableName, "RSRCID")));
                    if (((r_dbid == DbId) || (r_dbid == 0))
                            && (r_resourceid == resourceId)) {
                        rpassword = (String) (theUserResourceTableRow
                                .get(mData.getColNameByPurpose(tableName,
                                        "PASSWORD")));
                    }
                }
            }
        }
        if (log.traceOn(8)) {
            log.println("getUserRemotePassword() = "
                    + (rpassword == null ? "null" : "****"));
        }
        return rpassword;
    }

    /**
     * Returns the id of the first resource row whose name matches serverName ignoring case, or 0
     * when none matches or the table is absent. With 0, only user-resource rows whose resource id
     * is also 0 can match in the callers. This comparison ignores case, while getRemoteAutho
     * compares names exactly.
     */
    protected int getResourceId(String serverName) {
        int resourceId = 0;
        String tname = mData.getTableName("RESOURCE");
        Vector resourceTableRows = results.getTable(tname);
        if (resourceTableRows != null) {
            int num = resourceTableRows.size();
            for (int j = 0; j < num; j++) {
                Hashtable Row = (Hashtable) resourceTableRows.elementAt(j);
                String rName = (String) Row.get(mData.getColNameByPurpose(tname,
                        "RSRCNAME"));
                if (rName != null && rName.equalsIgnoreCase(serverName)) {
                    resourceId = ((Integer) Row.get(mData.getColNameByPurpose(
                            tname, "RSRCID"))).intValue();
                    if (log.traceOn(8)) {
                        Log.out.println("resourceId=" + resourceId);
                    }
                    return resourceId;
                }
            }
            return resourceId;
        } else {
            return resourceId;
        }
    }

    /**
     * Returns the id of the first database row whose name matches resourceName ignoring case, or 0
     * if none matches. With 0, user-resource rows with database id 0 still match.
     */
    protected int getDbId(String resourceName) {
        int DbId = 0;
        String tname = mData.getTableName("DATABASE");
        Vector dbTableRows = results.getTable(tname);
        if (dbTableRows != null) {
            int num = dbTableRows.size();
            for (int j = 0; j < num; j++) {
                Hashtable Row = (Hashtable) (dbTableRows.elementAt(j));
                String dbName = (String) Row.get(mData.getColNameByPurpose(
                        tname, "DBNAME"));
                if (dbName != null && dbName.equalsIgnoreCase(resourceName)) {
                    DbId = ((Integer) Row.get(mData.getColNameByPurpose(tname,
                            "DBID"))).intValue();
                    if (log.traceOn(8)) {
                        log.println("DbId=" + DbId);
                    }
                    return DbId;
                }
            }
            return DbId;
        } else {
            return DbId;
        }
    }

    /**
     * Exact, case-sensitive match against dbnames. Names filled from server results are
     * lowercased, so a caller passing "Sales" is refused when the list holds "sales". A null list
     * refuses every name.
     */
    public boolean dbAccessAllowed(String dbname) {
        if (log.traceOn(8))
            log.println("check: dbAccessAllowed(): " + dbname);
        if (dbnames != null) {
            for (int i = 0; i < dbnames.length; i++) {
                if (dbnames[i].equals(dbname)) {
                    if (log.traceOn(8))
                        log.println("User is authorized");
                    return true;
                }
            }
        }
        if (log.traceOn(8))
            log.println("User is NOT authorized");
        return false;
    }

    /**
     * Reflects the last authorization outcome, whether it came from the name, IP or domain check.
     */
    public boolean authorizedByName() {
        return authorized;
    }

    public boolean authorizedByIP() {
        return true;
    }

    public boolean authorizedByDNS() {
        return true;
    }

    /**
     * Both arguments must agree with the stored values on nullness, and then the non-null values
     * must be equal. Example: with stored ("bob","pw"), the input ("bob","pw") gives true and
     * ("bob",null) gives false at the password check; when stored and given values are all null,
     * the result is true.
     */
    public boolean authosEquals(String autho, String password) {
        if ((autho == null && this.autho != null)
                || (this.autho == null && autho != null)) {
            return false;
        }
        if ((password == null && this.password != null)
                || (this.password == null && password != null)) {
            return false;
        } else if ((autho == null || autho.equals(this.autho))
                && (password == null || password.equals(this.password))) {
            return true;
        } else {
            return false;
        }
    }

    public int authorizeErrorCode() {
        return errorCode;
    }

    /**
     * Maps errorCode to text. 1 and 2 share the invalid-credentials message, 5 is the session
     * limit and 6 is an invalid IP address. Any other nonzero code falls to the temporary-error
     * text.
     */
    public String authorizeErrorMessage() {
        if (errorCode == 0) {
            return "";
        }
        switch (errorCode) {
        case 1:
        case 2:
            return "Invalid authorization/password";
        case 5:
            return "The maximum number of simultaneous users for the authorization is exceeded";
        case 6:
            return "Invalid IP Address";
        default:
            return "Temporary System Error";
        }
    }

    /**
     * Overwrites the stored credentials without contacting the server or changing authorized.
     */
    public void setAuthoPassword(String authorization, String password) {
        autho = authorization;
        this.password = password;
    }

    public String autho() {
        return autho;
    }

    public String password() {
        return password;
    }

    public String IP() {
        return null;
    }

    /**
     * Ignored, so getLocale keeps returning the locale field, null unless a subclass sets it.
     */
    public void setLocale(String userLang) {
    }

    public Locale getLocale() {
        return locale;
    }

    public Object user() {
        return user;
    }

    /**
     * Looks up resourceName in the given table of the results, or in the table mapped to the
     * AUTHORIZATION purpose when none is given. It returns null before any successful
     * authorization, because results is then null. A given resourceObject must be a String table
     * name, since it is cast.
     */
    public Object get(String resourceName, Object resourceObject) {
        if (resourceName == null)
            return null;
        if (results == null)
            return null;
        if (resourceObject == null) {
            if (mData == null)
                return null;
            resourceObject = mData.getTableName("AUTHORIZATION");
        }
        return results.getValue((String) resourceObject, resourceName);
    }

    /**
     * Like the two-argument get, but it picks the row whose resourceType column holds typeValue; a
     * null resourceType falls back to the two-argument form.
     */
    public Object get(String resourceName, String resourceType,
            Object typeValue, Object resourceObject) {
        if (resourceName == null || results == null)
            return null;
        if (resourceType == null)
            return get(resourceName, resourceObject);
        if (resourceObject == null) {
            if (mData == null)
                return null;
            resourceObject = mData.getTableName("AUTHORIZATION");
        }
        return results.getValue((String) resourceObject, resourceType,
                typeValue, resourceName);
    }

    public void put(String resourceName, Object value, Object resourceObject) {
    }

    public void delete(String resourceName, Object resourceObject) {
    }

    /**
     * Ends the user's session for the ZBase service under the authorization recorded in the
     * results. Any exception is caught and printed only at trace level 64. The client is dropped
     * afterwards, so a later authorizeByName reconnects through setUpClient.
     */
    public void close() {
        if (log.traceOn(8)) {
            log.println("ZBaseAccessClient.close()");
        }
        try {
            client.endUserSession("ZBase", results.getUserAutho());
        } catch (Exception e) {
            if (Log.out.traceOn(64)) {
                e.printStackTrace();
            }
        }
        client = null;
    }

    public String toString() {
        return "ZBaseAccessClient";
    }
}

/*
 * Authorizes one user's session against a remote access server over an AccessConnection, and reads
 * and writes server tables, including a per-user persistent profile, through that connection.
 * initialize must run first: it stores the connection settings and user state, seeds the
 * authorizationStatus bitmask (8 name, 1 IP, 4 DNS) with a bit for each check the settings do not
 * require, and opens a connection when any check is required. authorizeByName cleans the
 * credentials and then either accepts them locally or asks the server, keeping the returned record
 * in ecatAutho, which get() reads later. When checks are not required, the list, row and profile
 * methods fall back to local defaults or do nothing. close saves the profile and ends the server
 * sessions.
 */
package ORG.fenrotra.jassi.access;

import ORG.fenrotra.access.AccessConnectInfo;
import ORG.fenrotra.access.IClient;
import ORG.fenrotra.access.api.AccessConnection;
import ORG.fenrotra.access.api.AccessException;
import ORG.fenrotra.access.api.AuthoException;
import ORG.fenrotra.jassi.JaSSI;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.ops.ServerLocation;
import ORG.fenrotra.webz.ZDb;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RBAccessClient extends DefaultAccessClient implements IClient {

    private AccessConnectInfo   aserver = null;               // how it is configured
    private String              system;
    private String              uid = null;
    private String              institutionCode = null;
    private String              styleTableName = null;
    /**
     * maxSessions and interfaceLevel are copied from the server's authorization record;
     * interfaceLevel is set to 10 when name authorization is not required.
     */
    private Integer             maxSessions = null;
    private Integer             numSessions = null;
    private Integer             interfaceLevel = null;
    private String              userResourceKey = null;
    private String              display = null;
    private String              authorizedIP;
    private String              authorizedDNS;
    /**
     * Bitmask of passed checks: 8 = name, 1 = IP, 4 = DNS; read through status() by the
     * authorizedBy* methods.
     */
    private int                 authorizationStatus;
    private int                 retries;

    private            AccessConnection client;
    /**
     * Authorization record, either returned by the server or built locally in authorizeByName;
     * get() returns its entries and yields null before any authorization.
     */
    Hashtable ecatAutho;
    /**
     * Shared by all instances; maps a group name to a Vector of the groups it expands to, and
     * same() consults it.
     */
    private static     Hashtable expandedGroups;

    private Vector pupresults;
    private Vector pup;
    /**
     * Both character lists are copied from the connection settings in initialize and are read by
     * authorizeByName, so initialize must run before any authorization.
     */
    protected String stripChars;
    protected String blockChars;

    public RBAccessClient() {
    ;
    }

    /**
     * Grants when name authorization is off; otherwise compares against the userStatus held in the
     * user state, which defaults to -1. Example: authLevel 3 with userStatus 5 gives true; with no
     * stored status, -1 < 3 gives false.
     */
    public boolean checkAutho(int authLevel) {

        //Look this up in ecatobject
        int userStatus = user.getInt("userStatus", -1);
        if (user.out.traceOn(8)) {
            user.out.println("RBAccessClient.checkAutho():  authLevel = " + authLevel + ", userstatus = " + userStatus);
        }

        if (!aserver.authorizationByNameRequired())
            return true;

        if (authLevel > userStatus)
            return false;

        return true;

    }

    /**
     * Grants when name authorization is off; otherwise asks getList for the objects of objectType
     * that uid may use with accessType, and succeeds only on an exact, case-sensitive match of
     * objectName. An empty uid or a null list gives false.
     */
    public boolean checkAutho(String accessType, String objectName, String objectType)
    {
        if (user.out.traceOn(8)) {
            user.out.println("RBAccessClient.checkAutho():  accessType = " +
                          accessType + ", objectName = " + objectName + ", objectType = " + objectType);
        }

        if (!aserver.authorizationByNameRequired())
            return true;


        boolean authorized = false;
        Vector list = null;
        if(user.out.traceOn(8))
            user.out.println("checkAutho: uid: "+uid);
        if (uid != null && uid.length()> 0 )
        {
            list = getList(uid, accessType,objectType);
            if(user.out.traceOn(8))
                user.out.println("checkAutho: list:\n"+list);
            if( list != null)
            {
                int s = list.size();
                for (int i = 0; i<s; i++)
                {
                    // Each list element is cast to String, so a list holding other types throws
                    // ClassCastException.
                    if(((String)list.elementAt(i)).equals(objectName))
                    {
                        authorized = true;
                        break;
                    }
                }
            }
            else
                return false;
        }
        else
            return false;
        return authorized;
    }

    /* Internal methods */
    public void initialize(Object serverObj, Object user) {
        if (initted)
            return;

        this.aserver = (AccessConnectInfo) serverObj;
        stripChars = aserver.getStripChars();
        blockChars = aserver.getBlockChars();
        this.user = (UserStateObject) user;
        // From here on, all logging goes to the user's output stream.
        super.log = this.user.out;
        initted = true;

        authorizationStatus = 0;

        // status bits: 8 = name, 1 = IP, 4 = DNS
        if (!aserver.authorizationByNameRequired() &&
                !aserver.authorizationByIPRequired() &&
                    !aserver.authorizationByDNSRequired()) {
              // 13 is 8 | 1 | 4, so every check counts as passed and no connection is opened.
              authorizationStatus = 13;
        } else {
            // A check that is not required counts as passed from the start. Example: only name
            // required gives 1 | 4 = 5, and authorizedByName stays false until authorizeByName
            // succeeds.
            if (!aserver.authorizationByNameRequired())
                authorizationStatus |= 8;
            if (!aserver.authorizationByIPRequired())
                 authorizationStatus |= 1;
            if (!aserver.authorizationByDNSRequired())
                authorizationStatus |= 4;

            // make necessary client calls to authorize/info on DNS and IP
            setUpClient();
        }
    }

    public void setLog(Log log) {
       this.log = log;
    }

    /**
     * Tries up to connectionRetries() times to get a server location for this user and open an
     * AccessConnection. A null location, a null host or port 0 counts as a failure. After each
     * failed try it sleeps and then doubles the wait. Example: 3 failing tries sleep 1 s, 2 s and
     * 4 s, 7 s in all, and the method returns false. With zero retries nothing is tried, and false
     * is returned.
     */
    private boolean setUpClient() {
        ServerLocation ls;
        boolean connected = false;
        long waittime = 1000;
        for (int i=0; i<aserver.connectionRetries() && !connected; i++) {
            ls = null;

            try {
                ls = aserver.getServerLocation(JaSSI.opsClient(),
                                               user.userId);
                if (ls == null ||
                        (ls.host() == null || ls.port() == 0)) {
                    log.println("Unable to get connection information to the AccessServer");
                    client = null;
                }
                else {
                    // readTimeout() from the settings bounds each read on the new connection.
                    client = new AccessConnection(ls.host(), ls.port(), aserver.readTimeout());
                    client.setLog(log);
                    log.println("Setting up Access connection to host = " +
                                ls.host() + " / " + ls.port());
                    connected = true;
                }
            } catch (Exception e) {
                log.println("Unable to get connection information to the AccessServer");
                client = null;

            }

            if (!connected) {
                try {
                    // An interrupt during the sleep is swallowed and the loop goes on.
                    Thread.sleep(waittime);
                } catch (InterruptedException e) {};

                waittime *= 2;
            }
        }

        return connected;
    }


    /* Begin inherit (or override) of some protected/public member methods */

    private final boolean status(int which) {
	// Callers pass a single bit, so this reports whether that one check has passed.
	if((authorizationStatus & which) != 0)
	    return true;
	return false;
    }

    public boolean authorizeByName(String autho, String password) {
        // The empty system name is replaced by the configured system name in the three-argument
        // form.
        return authorizeByName(autho, "", password);
    }

    /**
     * Cleans the credentials in order: strip characters, then test or strip blocked characters,
     * then lowercase. After that it either accepts them locally or asks the server. Sets errorCode
     * and errorMessage on failure and bit 8 on success.
     */
    public boolean authorizeByName(String autho, String system, String password) {
        String method = "RBAccessClient.authorizeByName()";
        log.println(1, method, "Enter method.");

        errorCode = 0;
        errorMessage = null;

        // A null or empty system falls back to the configured name, and to "" when none is
        // configured.
        if (system == null || system.length() == 0)
            if ((system = aserver.getSystemName()) == null)
                system = "";

        // Stripping runs before the blocked-character test, so a character in both lists is
        // removed rather than rejected.
        if (stripChars.length() > 0) {
            // Null credentials pass through unchanged; stripping needs stripChars to be non-null.
            if (autho != null)
                autho = stripChars(autho);
            if (password != null)
                password = stripChars(password);
        }

        // Any blocked character in either credential raises AuthoException from blockChars.
        if (blockChars.length() > 0) {
            try {
                blockChars(autho);
                blockChars(password);
            }
            catch (AuthoException e) {
                if (aserver.authorizationByNameRequired()) {
                    log.println("User is not Authorized");
                    errorMessage = "Invalid Authorization - " + e.getMessage();
                    // The message is cut at the first " (". Example: "Invalid Authorization -
                    // Invalid character (x)" becomes "Invalid Authorization - Invalid character".
                    int pos = errorMessage.indexOf(" (");
                    if (pos != -1)
                        errorMessage = errorMessage.substring(0, pos);

                    return false;
                }

                // Blocked characters are only rejected when name authorization is required;
                // otherwise they are removed and the login goes on.
                autho = stripBlockChars(autho);
                password = stripBlockChars(password);
            }
        }

        // Lowercasing applies to the password as well as the authorization, after all character
        // cleaning.
        if (aserver.useLowerCase()) {
            if (autho != null)
                autho = autho.toLowerCase();
            if (password != null)
                password = password.toLowerCase();
        }

        // Without name authorization any credentials are accepted. The record is built locally,
        // with uid equal to autho and interface level 10.
        if (!aserver.authorizationByNameRequired()) {
            authorizationStatus |= 8;

            ecatAutho = new Hashtable();
            this.autho = autho;
            // Hashtable rejects null values, so a null autho or password is left out of the record
            // instead of being stored.
            if (autho != null) ecatAutho.put("autho", autho);
            this.system = system;
            ecatAutho.put("system", system);
            this.password = password;
            if (password != null) ecatAutho.put("pwd", password);
            this.uid = autho;
            if (autho != null) ecatAutho.put("uid", autho);
            this.interfaceLevel = new Integer(10);
            ecatAutho.put("interfacelevel", interfaceLevel);

            log.println(1, method, "Exit method name authorization not required.");
            return true;
        }

        if (autho == null || password == null || system == null ||
                    autho.length() == 0 || password.length() == 0 || system.length() == 0) {
            // Error 101 covers both missing credentials and a server rejection.
            errorCode = 101;
            errorMessage = "Missing authorization or password or system";
            return false;
        }

        // Repeating the last accepted autho, password and system returns true without contacting
        // the server. These fields hold the values from the server record after a server login.
        if (this.autho != null && this.password != null && this.system != null &&
                   autho.equals(this.autho) && password.equals(this.password) && system.equals(this.system)) {
            authorizationStatus |= 8;
            log.println(1, method, "Exit method already authorized with this autho.");
            return true;
        }

        // must have a session - so make sure we have one
        if (client == null) {
            // no way to recover!
            if  (!setUpClient()) {
                // Error 104 marks a system failure, kept separate from the credential error 101.
                log.println("No Access Client available. This is an error");
                errorCode = 104;
                errorMessage = "System Error - unable to authorize";
                return false;
            }
        }

        boolean authorized = false;
        try {
             // The client tag "JaSSI" also appears in close() when the sessions are ended. The
             // returned record replaces the cached credentials and profile fields.
             ecatAutho = client.getAuthoByName(autho, system, password, "JaSSI");
            authorizationStatus |= 8;
            authorized = true;
            this.autho = (String)ecatAutho.get("autho");
            this.system = (String)ecatAutho.get("system");
            this.password = (String)ecatAutho.get("password");
			this.uid = (String)ecatAutho.get("uid");
			this.institutionCode = (String)ecatAutho.get("instsym");
			this.styleTableName = (String)ecatAutho.get("style");
			// These two entries must be Integer objects in the record, or the cast throws.
			this.maxSessions = (Integer)ecatAutho.get("sessions");
			this.interfaceLevel = (Integer)ecatAutho.get("interfacelevel");
        	this.userResourceKey = (String)ecatAutho.get("userresourcekey");
        	this.display = (String)ecatAutho.get("display");
            if (log.traceOn(8)) {
                log.println( "ecatAutho:");
                // A clone is printed with "password" removed, so the trace does not show the
                // password.
                Hashtable shown = (Hashtable) ecatAutho.clone();
                shown.remove("password");
                log.println( shown.toString());
            }
        } catch (AuthoException e) {
            log.println("User is not Authorized");
            errorCode = 101;
            errorMessage = "Authorization failed - " + e.getMessage();
            int pos = errorMessage.indexOf(" (");
            if (pos != -1)
                errorMessage = errorMessage.substring(0, pos);
        } catch (AccessException e) {
            log.println("System Error getting authorization.");
            errorCode = 104;
            errorMessage = "Authorization system error - unable to authorize";
        } catch (Exception e) {
            e.printStackTrace();
            log.println("Unable to validate authobyName");
            errorCode = 104;
            errorMessage = "Authorization system error - unable to authorize";
        }

        log.println(1, method, "Exit.");
        // A failed call returns false, also after an earlier success.
        return authorized;
    }

    public Object getMetaData() {
        return null;
    }

    public Object getDbList() {
        // Asks for the databases the current uid may "search", so it depends on uid from a prior
        // authorizeByName.
        return getList(uid, "search","db");
    }

    /**
     * Without name authorization the arguments are ignored. The list of all database names from
     * ZDb is built once and the same Vector is returned on each call. Otherwise the server is
     * asked, and any exception, including one from a null client, gives null.
     */
    public Vector getList(String uid, String accessType, String objectType) {
        if(!aserver.authorizationByNameRequired()) {
            if (authorizedDbs == null) {
                setDbList(ZDb.getSortedNames());
            }
            return authorizedDbs;
        }
        else {
            try        {
                return client.getList(uid, accessType, objectType);
            }
            catch(Exception x) {
                Log.out.println("RBAccessClient.getlist() returned null");
                return null;
            }
        }
    }

    /**
     * Accepts the keys of a Hashtable (in the table's enumeration order), a copy of a String[], or
     * a Vector stored as is without copying. Any other type leaves authorizedDbs unchanged.
     */
    public void setDbList(Object dbs) {
        int i=0;
        if (dbs instanceof Hashtable) {
            authorizedDbs = new Vector(((Hashtable) dbs).size());
            Enumeration names = ((Hashtable) dbs).keys();
            while (names.hasMoreElements())
                authorizedDbs.addElement((String) names.nextElement());
        }
        else if (dbs instanceof String[]) {
            authorizedDbs = new Vector(((String[]) dbs).length);
            for (i=0; i < ((String[]) dbs).length; i++)
                authorizedDbs.addElement(((String[]) dbs)[i]);
        }
        else if (dbs instanceof Vector) {
            authorizedDbs = (Vector) dbs;
        }
    }

    public boolean dbAccessAllowed(String dbname) {
        if(log.traceOn(8))
            log.println("dbAccessAllowed() returning true");
        // Matching uses equals, so it is case-sensitive and needs authorizedDbs to have been set
        // by getList or setDbList.
        if(authorizedDbs.indexOf(dbname)!= -1){
            return true;
        }
        return false;
    }

    public boolean authorizedByName() {
        return status(8);
    }

    public boolean authorizedByIP() {
        return status(1);
    }

    public boolean authorizedByDNS() {
        return status(4);
    }

    /**
     * Both values must match in nullness; a null argument paired with a null field matches.
     * Example: ("a", null) against stored ("a", null) gives true, and against stored ("a", "p")
     * gives false.
     */
    public boolean authosEquals(String autho, String password) {
        if ((autho == null && this.autho != null) ||
                (this.autho == null && autho != null))
            return false;

        if ((password == null && this.password != null) ||
                (this.password == null && password != null))
            return false;

        if ((autho == null || autho.equals(this.autho)) &&
                (password == null || password.equals(this.password)))
            return true;
        return false;
    }

    public int authorizeErrorCode() {
        return errorCode;
    }

    public String authorizeErrorMessage() {
        // Returns "" instead of null, so callers can print the message directly.
        if (errorMessage == null)
            return "";
        return errorMessage;
    }

    /**
     * Overwrites the cached credentials that authorizeByName compares against for its repeat-login
     * shortcut.
     */
    public void setAuthoPassword(String authorization, String password) {
        this.autho = authorization;
        this.password = password;
    }

    public String autho() {
        return autho;
    }

    public String password() {
        return password;
    }

    public String IP() {
        return IP;
    }

    public int authorizationStatus() {
        return authorizationStatus;
    }

    public Object user() {
        return user;
    }

    public Object get(String resourceName, Object resourceObject)
    {
        // resourceObject is not used; the lookup reads only the cached authorization record.
        if(resourceName == null || ecatAutho ==null)
            return null;
        return (ecatAutho.get(resourceName));
    }

    /**
     * Returns rows of tableName whose colName equals cellValue. Gives null when no check is
     * required, when no connection can be made, or when the select throws; select errors are only
     * logged.
     */
    protected Vector getRows(String tableName, String colName, Object cellValue)
    {

        Vector resources = null;
        String method = "RBAccessClient.getRows()";
        log.println(1, method, "Enter method.");

        if (!aserver.authorizationByDNSRequired() &&
              !aserver.authorizationByIPRequired()&&
                  !aserver.authorizationByNameRequired()) {
            return null;
        }
		else {
    		// must have a session - so make sure we have one
	    	if ((client == null) && (!setUpClient()))
				return null;
        }

        try {
        	resources = client.selectResource(tableName, colName, cellValue, "=");
            if (log.traceOn(8)) {
                log.println("resources:");
                if(resources != null)
            	    log.println(resources);
                else
                    log.println("null");
            }

        } catch (Exception e) {
            e.printStackTrace();
            log.println("Error getting resources.");
        }

        log.println(1, method, "Exit.");
        return resources;
    }

    /**
     * Updates the rows of tableName whose colName equals cellValue with the entries of changes.
     * Failures are only logged, so callers get no signal.
     */
    protected void replaceRow(String tableName, Hashtable changes,
                                                         String colName, Object cellValue) {

        String method = "RBAccessClient.replaceRow()";
        log.println(1, method, "Enter method.");

        if (!aserver.authorizationByDNSRequired() &&
                !aserver.authorizationByIPRequired() &&
                    !aserver.authorizationByNameRequired()) {
            return;
        }

		else {
    		// must have a session - so make sure we have one
	    	if ((client == null) && (!setUpClient())) {
                log.println("Error setting up connection to AccessServer");
                return;
            }
        }

        try {
        	client.updateResource(tableName, changes, colName, cellValue, "=");
        } catch (Exception e) {
            e.printStackTrace();
            log.println("Error replacing row.");
        }

        log.println(1, method, "Exit.");
    }

    /**
     * Inserts row into tableName. Like the other row methods, it does nothing when no check is
     * required, and it only logs failures.
     */
    protected void addRow(String tableName, Hashtable row) {

        String method = "RBAccessClient.addRow()";
        log.println(1, method, "Enter method.");

        if (!aserver.authorizationByDNSRequired() &&
                !aserver.authorizationByIPRequired() &&
		!aserver.authorizationByNameRequired()) {
            return;
        }

		else {
    		// must have a session - so make sure we have one
	    	if ((client == null) && (!setUpClient())) {
                log.println("Error setting up connection to AccessServer");
                return;
            }
        }

        try {
        	client.insertResource(tableName, row);
        } catch (Exception e) {
            e.printStackTrace();
            log.println("Error adding row.");
        }

        log.println(1, method, "Exit.");
    }

    /**
     * Deletes the rows of tableName whose colName equals cellValue; failures are only logged.
     */
    protected void deleteRow(String tableName, String colName, Object cellValue) {

        String method = "RBAccessClient.deleteRow()";
        log.println(1, method, "Enter method.");

        if (!aserver.authorizationByDNSRequired() &&
                !aserver.authorizationByIPRequired() &&
                    !aserver.authorizationByNameRequired()) {
            return;
        }

        // must have a session - so make sure we have one
	    if ((client == null) && (!setUpClient())) {
                log.println("Error setting up connection to AccessServer");
                return;
        }

        try {
            client.deleteResource(tableName, colName, cellValue, "=");
        } catch (Exception e) {
            e.printStackTrace();
            log.println("Error replacing row.");
        }

        log.println(1, method, "Exit.");
    }

    /**
     * When any check is required, saves the user's profile if uid and a profile exist, then ends
     * up to three server sessions: by autho, IP and DNS. Each end call has its own try, so one
     * failure does not stop the others. Stack traces are printed only when trace level 64 is on.
     */
    public void close() {
        if(log.traceOn(8))
            log.println("RBAccessClient.close()");

        if(!aserver.authorizationByDNSRequired() &&
                !aserver.authorizationByIPRequired() &&
                    !aserver.authorizationByNameRequired()) {
            return;
        }
        pup = user.getPUP();
        if(uid != null && pup !=null)
            savePersistentUserProfile(pup);

        try{
            if (authorizedByName()){
                client.endUserSession("JaSSI",autho);
            }
        }catch(Exception e){
            if(Log.out.traceOn(64)) e.printStackTrace();
        }

        try {
            if (authorizedIP != null){
                client.endUserSession("JaSSI",authorizedIP);
            }
        }catch(Exception e){
            if(Log.out.traceOn(64)) e.printStackTrace();
        }
        try {
            if (authorizedDNS != null){
                client.endUserSession("JaSSI",authorizedDNS);
            }
        }catch(Exception e){
            if(Log.out.traceOn(64)) e.printStackTrace();
        }
    }

    public String toString() {
        return "RBAccessClient";
    }

    /**
     * True for equal names, or when rdgrp is listed among grp's expansions; the test works one way
     * only. Example: with "staff" mapped to ["ref"], same("staff","ref") is true and
     * same("ref","staff") is false. A null map or an unknown grp gives false unless the names are
     * equal.
     */
    public boolean same(String grp,
			String rdgrp) {
	if(grp.equals(rdgrp))
	    return true;
	if(expandedGroups == null)
	    return false;
	Vector subgroups = (Vector) expandedGroups.get(grp);
	if(subgroups == null)
	    return false;
	if(subgroups!= null){
	if (!subgroups.contains(rdgrp))
	    return false;
	}
        return true;
    }
    /**
     * Without name authorization, puts two default entries into the user state and returns their
     * names without server access. Otherwise it loads every profile row for uid into the user
     * state and returns the names. With no rows it installs the same defaults and writes them
     * back. Any exception gives null.
     */
    public Vector loadPersistentUserProfile(){
        String method = "RBAccessClient.loadPersistenUserProfile()";
        if(!aserver.authorizationByNameRequired()) {
            // default profile, nothing is stored on the AccessServer
            pup = new Vector();
            pup.addElement("defaultrecordview");
            pup.addElement("defaultTemplate");
            user.putPUP("defaultrecordview", "");
            user.putPUP("defaultTemplate", "dc");
            return pup;

        }
        try{
            pupresults = client.selectResource("pup","uid",uid,"=");
            if(pupresults != null && pupresults.size()>0){
                pup = new Vector();
                int s = pupresults.size();
                for (int i = 0; i<s; i++){
                    Hashtable results = (Hashtable)pupresults.elementAt(i);
                    if(log.traceOn(8))
                        Log.out.println(method, "PersistentUserProfile: "+results);
                    user.putPUP((String)results.get("name"), (String) results.get("valu"));
                    pup.addElement((String)results.get("name"));
                }
            }else{
                //install profile
                pup = new Vector();
                pup.addElement("defaultrecordview");
                pup.addElement("defaultTemplate");
                user.putPUP("defaultrecordview", "");
                user.putPUP("defaultTemplate", "dc");
                savePersistentUserProfile(pup);
                Log.out.println("had to update PUP information for: "+autho);
            }
        }catch(Exception s){
            Log.out.println("PUP: got Exception");
            s.printStackTrace();
            return null;
        }
    return pup;
    }
    /**
     * Replaces the stored profile: all rows for uid are deleted first, then one row is inserted
     * per name, with its value taken from the user state. A null list leaves no rows stored. An
     * exception stops the loop, and rows already deleted stay deleted. A null value from the user
     * state throws inside Hashtable.put and ends the loop the same way.
     */
    public void savePersistentUserProfile(Vector pups){
        String name;
        String value;
        try{
            client.deleteResource("pup","uid",uid,"=");
            if( pups != null){
                int s = pups.size();
                for (int i = 0; i<s; i++){
                    name = (String)pups.elementAt(i);
                    value= (String) user.get(name);
                    Hashtable ins = new Hashtable();
                    ins.put("uid",uid);
                    ins.put("name",name);
                    ins.put("valu",value);
                    client.insertResource("pup",ins);
                }
            }else
                return;
        }catch(Exception e){
            Log.out.println("error executing pup update!");
        }
    }

    /**
     * Removes every character that appears in stripChars. Example: with stripChars "-." the string
     * "ab-c.d" becomes "abcd". A null argument throws.
     */
    protected String stripChars(String authoString) {
	    StringBuffer returnString = new StringBuffer();

	    for (int i=0; i < authoString.length(); i++) {
			char ch = authoString.charAt(i);

			if (stripChars.indexOf(ch) == -1)
    			returnString.append(ch);
        }

	    return returnString.toString();
    }

    /**
     * Throws AuthoException code 20 when the string contains any character of blockChars; a null
     * string passes.
     */
    protected void blockChars(String authoString) throws AuthoException {
	    if (authoString == null)
	        return;
	    for (int i=0; i < blockChars.length(); i++) {
           if (authoString.indexOf(blockChars.charAt(i)) != -1)
                throw new AuthoException(20,
					             "Invalid character");
		}
    }

    /**
     * Same removal as stripChars but with the blockChars list; used when blocked characters are
     * tolerated.
     */
    protected String stripBlockChars(String authoString) {
	    StringBuffer returnString = new StringBuffer();

	    for (int i=0; i < authoString.length(); i++) {
			char ch = authoString.charAt(i);

			if (blockChars.indexOf(ch) == -1)
    			returnString.append(ch);
        }

	    return returnString.toString();
    }

}

package ORG.fenrotra.jassi.access;

import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.access.AccessConnectInfo;
import ORG.fenrotra.access.api.AccessConnection;
import ORG.fenrotra.access.api.AccessException;
import ORG.fenrotra.access.api.AuthoException;
import ORG.fenrotra.access.api.AuthoResults;
import ORG.fenrotra.access.api.MetaData;
import ORG.fenrotra.jassi.JaSSI;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.ops.ServerLocation;
import ORG.fenrotra.util.NullObject;
import ORG.fenrotra.webz.ZUserData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class JaSSIAccessClient implements AccessClient {

    protected boolean initted;
    protected boolean authorized;
    /**
     * The AccessConnectInfo reference
     **/
    protected AccessConnectInfo aserver;
    /**
     * The error code if there was an authorization error
     **/
    protected int errorCode;
    /**
     * The error message if there was an authorization error
     **/
    protected String errorMessage;
    /**
     * The authentication string if the user was authenticated by Autho
     **/
    protected String autho;
    /**
     * The password string if the user was authenticated by Autho
     **/
    protected String password;
    /**
     * The IP address used if the user was authenticated by IP or DNS
     **/
    protected String IP;
    /**
     * The user autho returned if the user was authenticated by IP
     **/
    protected String authorizedIP;
    /**
     * The user autho returned if the user was authenticated by DNS
     **/
    protected String authorizedDNS;
    /**
     * Does zBase authenticate the user if true
     **/
    protected boolean zBaseAuthenticates;
    /**
     * Status of the authorization. 8 authorized by name<br>
     * 4 authorized by dns<br> 1 authorized by ip<br>
     **/

    protected int authorizationStatus;
    /**
     * Number of retries
     **/
    protected int retries;
    /**
     * Language preference and Locale for this client
     **/
    protected Locale locale = null;
    /**
     * The Log object for tracing
     **/
    protected Log log;
    /**
     * The Access Client
     **/
    protected AccessConnection client;
    /**
     * The user state object
     **/
    protected UserStateObject user;
    /**
     * The vector of Databases
     **/
    protected Vector authorizedDbs;

    AuthoResults authoResults;
    protected static MetaData mData;
    protected boolean blockOnError;
    protected String stripChars;
    protected String blockChars;


    public void initialize(Object serverObj, Object user) {
        if (initted)
            return;
        aserver = (AccessConnectInfo) serverObj;
        blockOnError = aserver.blockOnError();
        stripChars = aserver.getStripChars();
        blockChars = aserver.getBlockChars();
        zBaseAuthenticates = aserver.zbaseAuthorizationRequired();
        this.user = (UserStateObject) user;
        log = this.user.out;
        initted = true;
        authorizationStatus = 0;

        if (!aserver.authorizationByNameRequired() && !aserver.authorizationByIPRequired() && !aserver.authorizationByDNSRequired()) {
            authorizationStatus = 13;
        } else {
            if (!aserver.authorizationByNameRequired()) authorizationStatus |= 8;
            if (!aserver.authorizationByIPRequired()) authorizationStatus |= 1;
            if (!aserver.authorizationByDNSRequired()) authorizationStatus |= 4;
            setUpClient();
        }
    }


    public void setLog(Log log) {
        this.log = log;
    }


    /**
     * Set up the connection to the AccessServer, retrying with a doubling wait time
     **/
    private boolean setUpClient() {
        boolean connected = false;
        long waittime = 1000;
        for (int i = 0; i < aserver.connectionRetries() && !connected; i++) {
            ServerLocation ls = null;

            try {
                ls = aserver.getServerLocation(JaSSI.opsClient(), user.userId);
                if (ls == null || ls.host() == null || ls.port() == 0) {
                    log.println("Unable to get connection information to the AccessServer");
                    client = null;
                } else {
                    client = new AccessConnection(ls.host(), ls.port(), aserver.readTimeout());
                    client.setLog(log);
                    log.println("Setting up Access connection to host = " + ls.host() + " / " + ls.port());
                    connected = true;
                }
            } catch (Exception e) {
                log.println("Unable to get connection information to the AccessServer");
                client = null;
            }

            if (!connected) {
                try {
                    Thread.sleep(waittime);
                } catch (InterruptedException e) {
                }
                waittime *= 2;
            }
        }
        mData = (MetaData) getMetaData();

        return connected;
    }

    protected final boolean status(int which) {
        if ((authorizationStatus & which) != 0) return true;
        return false;
    }

    /**
     * Authorizes a user by name through the AccessServer
     *
     * @param autho    the authentication string to test
     * @param password the password string to test
     * @return true if the user was authenticated, false if not authenticated.
     **/
    public boolean authorizeByName(String autho, String password) {
        String method = "JaSSIAccessClient.authorizeByName()";
        log.println(1, method, "Enter method.");
        errorCode = 0;
        errorMessage = null;
        if (!aserver.authorizationByNameRequired()) {
            authorizationStatus |= 8;
            log.println(1, method, "Exit method name authorization not required.");
            return true;
        }
        if (autho == null || password == null || autho.length() == 0 || password.length() == 0) {
            errorCode = 101;
            errorMessage = "Missing authorization or password";
            return false;
        }
        if (stripChars.length() > 0) {
            autho = stripChars(autho);
            password = stripChars(password);
        }

        if (autho.equals(this.autho) && password.equals(this.password)) {
            authorizationStatus |= 8;
            log.println(1, method, "Exit method already authorized with this autho.");
            return true;
        }

        if (zBaseAuthenticates) {
            if (
                    (aserver.authorizationByIPRequired() && authorizedByIP())
                            || (aserver.authorizationByDNSRequired() && authorizedByDNS())
                            || (authorizedByName() && !autho.equals(this.autho))) {
                ZUserData zData = ZUserData.get(user);
                zData.closeZ39Sessions();
                log.println(1, method, "Closing Z39Sessions with old password");
            }
        }

        if (client == null) {
            if (!setUpClient()) {
                if (blockOnError) {
                    // No clients available then don't let in.
                    errorCode = 104;
                    errorMessage = "Not able to process your Authorization. Please try again later";
                    log.println("System Error getting authorization. No users allowed");
                    return false;
                } else {
                    // No clients available then let in free.
                    authorizationStatus = 13;
                    log.println("No Access Client available. User in free");
                    return true;
                }
            }

        }
        try {
            if (blockChars.length() > 0) {
                blockChars(autho);
                blockChars(password);
            }
            authoResults = client.authoByName(autho, password, "JaSSI");
            authorizedDbs = authoResults.getDBList();
            authorizationStatus |= 8;
            this.autho = autho;
            this.password = password;
            if (log.traceOn(8)) {
                log.println("authoResults:");
                log.println(authoResults.toString());
            }
        } catch (AuthoException e) {
            log.println("User is not Authorized");
            errorCode = 101;
            errorMessage = "Invalid Authorization - " + e.getMessage();
            int pos = errorMessage.indexOf(" (");
            if (pos != -1) errorMessage = errorMessage.substring(0, pos);
            return false;
        } catch (AccessException e) {
            if (blockOnError) {
                e.printStackTrace();
                errorCode = 104;
                errorMessage = "Not able to process your Authorization. Please try again later";
                log.println("System Error getting authorization. No users allowed");
                return false;
            } else {
                log.println("System Error getting authorization. User in free");
                authorizationStatus |= 8;
            }
        } catch (Exception e) {
            if (blockOnError) {
                errorCode = 104;
                errorMessage = "Not able to process your Authorization. Please try again later";
                log.println("System Error getting authorization. No users allowed");
                return false;
            } else {
                e.printStackTrace();
                log.println("Unable to validate authobyName");
                authorizationStatus |= 8;
            }
        }

        log.println(1, method, "Exit.");
        return status(8);
    }

    protected String stripChars(String authoString) {
        StringBuffer returnString = new StringBuffer();
        for (int i = 0; i < authoString.length(); i++) {
            char ch = authoString.charAt(i);
            if (stripChars.indexOf(ch) == -1) {
                returnString.append(ch);
            }
        }
        return returnString.toString();
    }

    protected void blockChars(String authoString) throws AuthoException {
        for (int i = 0; i < blockChars.length(); i++) {
            if (authoString.indexOf(blockChars.charAt(i)) != -1)
                throw new AuthoException(20, "Invalid character");
        }
    }

    /**
     * Determine if this session is authorized by Access IP address thru the IP address.
     *
     * @param IPAddress the IP address of the user
     * @return true if the user was authenticated, false if not authenticated.
     **/
    public boolean authorizeByIP(String IPAddress) {
        String method = "JaSSIAccessClient.authorizeByIP()";
        log.println(1, method, "Enter method.");
        errorCode = 0;
        errorMessage = null;

        if (!aserver.authorizationByIPRequired()) {
            authorizationStatus |= 1;
            log.println(1, method, "Exit method ip authorization not required");
            return true;
        }
        if (status(1)) {
            log.println(1, method, "Exit method already authorized.");
            return true;
        }
        if (IPAddress == null) {
            errorCode = 100;
            errorMessage = "Invalid IP Address for authorization";
            return false;
        }
        if (client == null) {
            if (!setUpClient()) {
                if (blockOnError) {
                    // No clients available then don't let in.
                    errorCode = 104;
                    errorMessage = "Not able to process your Authorization. Please try again later";
                    log.println("System Error getting authorization. No users allowed");
                    return false;
                } else {
                    // No clients available then let in free.
                    authorizationStatus = 13;
                    return true;
                }
            }
        }

        try {
            authoResults = client.authoByIP(IPAddress, "JaSSI");
            authorizedDbs = authoResults.getDBList();
            authorizedIP = authoResults.getUserAutho();
            authorizationStatus |= 5;
            IP = IPAddress;
            if (log.traceOn(8)) {
                log.println("authoResults:");
                log.println(authoResults.toString());
            }
        } catch (AuthoException e) {
            log.println("User is not Authorized");
            errorCode = 100;
            errorMessage = "Unauthorized IP Address - " + e.getMessage();
            int pos = errorMessage.indexOf(" (");
            if (pos != -1) errorMessage = errorMessage.substring(0, pos);
        } catch (AccessException e) {
            if (blockOnError) {
                errorCode = 104;
                errorMessage = "Not able to process your Authorization. Please try again later";
                log.println("System Error getting authorization. No users allowed");
                return false;
            } else {
                log.println("System Error getting authorization. User in free");
                authorizationStatus |= 5;
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.println("Unable to validate authobyIP");
            if (blockOnError) {
                errorCode = 104;
                errorMessage = "Not able to process your Authorization. Please try again later";
                log.println("System Error getting authorization. No users allowed");
                return false;
            } else
                authorizationStatus |= 5;
        }

        log.println(1, method, "Exit");
        return status(1);
    }

    /**
     * Determine if this session is authorized by Access IP address thru the DNS domain name.
     *
     * @param IPAddress the IP address of the user
     * @return true if the user was authenticated, false if not authenticated.
     **/

    public boolean authorizeByDNS(String IPAddress) {
        String method = "JaSSIAccessClient.authorizeByDNS()";
        errorCode = 0;
        errorMessage = null;

        if (!aserver.authorizationByDNSRequired()) {
            authorizationStatus |= 4;
            log.println(1, method, "Exit method dns authorization not required");
            return true;
        }
        if (status(4)) {
            log.println(1, method, "Exit method already authorized.");
            return true;
        }
        if (IPAddress == null) {
            errorCode = 102;
            errorMessage = "Invalid IP Address for validation";
            return false;
        }
        if (client == null) {
            if (!setUpClient()) {
                if (blockOnError) {
                    // No clients available then don't let in.
                    errorCode = 104;
                    errorMessage = "Not able to process your Authorization. Please try again later";
                    log.println("System Error getting authorization. No users allowed");
                    return false;
                } else {
                    // No clients available then let in free.
                    authorizationStatus |= 13;
                    return true;
                }
            }
        }
        try {
            authoResults = client.authoByDomain(IPAddress, "JaSSI");
            authorizedDbs = authoResults.getDBList();
            authorizedDNS = authoResults.getUserAutho();
            authorizationStatus |= 5;
            IP = IPAddress;
            if (log.traceOn(8)) {
                log.println("authoResults:");
                log.println(authoResults.toString());
            }
        } catch (AuthoException e) {
            log.println("User is not Authorized");
            errorCode = 102;
            errorMessage = e.getMessage();
            int pos = errorMessage.indexOf(" (");
            if (pos != -1) errorMessage = errorMessage.substring(0, pos);
        } catch (AccessException e) {
            if (blockOnError) {
                errorCode = 104;
                errorMessage = "Not able to process your Authorization. Please try again later";
                log.println("System Error getting authorization. No users allowed");
            } else {
                log.println("System Error getting authorization. User in free");
                authorizationStatus |= 5;
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.println("Unable to validate authoByDomain");
            if (blockOnError) {
                errorCode = 104;
                errorMessage = "Not able to process your Authorization. Please try again later";
                log.println("System Error getting authorization. No users allowed");
            } else
                authorizationStatus |= 5;
        }
        return status(4);
    }

    /**
     * Returns the meta data for the POPS tables.
     *
     * @return The MetaData Object
     **/
    public Object getMetaData() {
        try {
            if (mData != null) return mData;
            if (client != null) {
                mData = client.getMetaData();
            } else {
                mData = null;
            }
        } catch (Exception e) {
            if (Log.out.traceOn(8)) e.printStackTrace();
            mData = null;
        }
        return mData;
    }


    /**
     * Returns the vector of databases granted access through the authentication.
     *
     * @return The Vector
     **/
    public Object getDbList() {
        return authorizedDbs;
    }


    /**
     * Sets the the vector of databases granted access through the authentication.
     *
     * @param dbs a Hashtable of names, a String array or a Vector
     **/
    public void setDbList(Object dbs) {
        int i = 0;
        if (dbs instanceof Hashtable) {
            authorizedDbs = new Vector(((Hashtable) dbs).size());
            Enumeration names = ((Hashtable) dbs).keys();
            while (names.hasMoreElements()) {
                authorizedDbs.addElement((String) names.nextElement());
            }
        } else if (dbs instanceof String[]) {
            authorizedDbs = new Vector(((String[]) dbs).length);
            for (i = 0; i < ((String[]) dbs).length; i++) {
                authorizedDbs.addElement(((String[]) dbs)[i]);
            }
        } else if (dbs instanceof Vector) {
            authorizedDbs = (Vector) dbs;
        }

    }


    /**
     * Returns the authorization string for acessing a remote database for this user
     *
     * @param resourceName The POPS resource name
     * @param serverName   the name of the remote database
     * @return The remote authentication string
     **/
    public String getRemoteAutho(String resourceName, String serverName) {
        String rautho = null;

        if (authoResults != null && mData != null) {
            String tableName = mData.getTableName("RESOURCE");
            Vector rows = authoResults.getTable(tableName);
            if (rows != null) {
                int numRows = rows.size();
                for (int i = 0; i < numRows; i++) {
                    Hashtable theRow = (Hashtable) rows.elementAt(i);
                    String name = (String) theRow.get(mData.getColNameByPurpose(tableName, "RSRCNAME"));

                    if (name != null && name.equals(serverName)) {
                        rautho = (String) theRow.get(mData.getColNameByPurpose(tableName, "AUTHORIZATION"));

                        // Fall back to the user resource table
                        if (rautho == null) {
                            rautho = getUserRemoteAutho(resourceName, serverName);
                            if (rautho != null && log.traceOn(8)) {
                                log.println("JassiAccessClient: get autho from userresource table=" + rautho);
                            }
                        } else {
                            if (log.traceOn(8))
                                log.println("JAssiAccessClient: get autho from resourcetable=" + rautho);
                        }

                    }
                }
            }
        }
        if (rautho == null) {
            if (status(8)) {
                rautho = autho;
            } else if (status(1) || status(4)) {
                rautho = IP;
            }
        }
        if (log.traceOn(8)) {
            log.println("getRemoteAutho() returning: " + rautho);
        }
        return rautho;
    }

    /**
     * Returns the password for acessing a remote database for this user
     *
     * @param resourceName The POPS resource name
     * @param serverName   the name of the remote database
     * @return The remote password
     **/
    public String getRemotePassword(String resourceName, String serverName) {
        String rpassword = null;

        if (authoResults != null && mData != null) {
            String tableName = mData.getTableName("RESOURCE");
            Vector rows = authoResults.getTable(tableName);
            if (rows != null) {
                int numRows = rows.size();
                for (int i = 0; i < numRows; i++) {
                    Hashtable theRow = (Hashtable) rows.elementAt(i);
                    String name = (String) theRow.get(mData.getColNameByPurpose(tableName, "RSRCNAME"));

                    if (name != null && name.equals(serverName)) {
                        rpassword = (String) theRow.get(mData.getColNameByPurpose(tableName, "PASSWORD"));

                        // Fall back to the user resource table
                        if (rpassword == null) {
                            rpassword = getUserRemotePassword(resourceName, serverName);
                            if (rpassword != null && log.traceOn(8)) {
                                log.println("JaSSIAccessClient: get passwd  from userresourcetable=" + "****");
                            }
                        } else {
                            if (log.traceOn(8))
                                log.println("JassiAccessClient: get passwd  from resourcetable=" + "****");
                        }

                    }
                }
            }
        }
        if ((rpassword == null) && status(8)) {
            rpassword = password;
        }

        if (log.traceOn(8)) {
            log.println("getRemotePassword() returning : " + (rpassword != null ? "****" : "null"));
        }

        return rpassword;
    }


    /**
     * Tests to see if this user was granted access to this database
     *
     * @param dbname The POPS database name to test against granted access
     * @return true if acess is granted, false if not
     **/
    public boolean dbAccessAllowed(String dbname) {
        if (log.traceOn(8)) {
            log.println("dbAccessAllowed() returning true");
        }

        if (authorizedDbs == null)
            return true;
        if (authorizedDbs.indexOf(dbname) != -1)
            return true;
        else
            return false;
    }


    /**
     * Returns the status of authorization by name<br>
     *
     * @return true if  they are authorized or are not required to be by their authentication string.
     **/
    public boolean authorizedByName() {
        return status(8);
    }


    /**
     * Returns the status of authorization by IP address<br>
     *
     * @return true if the user has authorized by IP or is not required to by their IP address.
     **/
    public boolean authorizedByIP() {
        return status(1);
    }

    /**
     * Returns the status of authorization by DNS address<br>
     *
     * @return true if the user has authorized by DNS or is not required to by their IP address.
     **/
    public boolean authorizedByDNS() {
        return status(4);
    }

    /**
     * Comparison of the authorization parameters.<br>
     *
     * @param autho    The authentication string to compare
     * @param password The password string to compare
     * @return true if the same.
     **/
    public boolean authosEquals(String autho, String password) {
        if (autho == null && this.autho != null || this.autho == null && autho != null) return false;
        if (password == null && this.password != null || this.password == null && password != null) return false;
        if ((autho == null || autho.equals(this.autho)) && (password == null || password.equals(this.password))) return true;
        return false;
    }


    /**
     * The error code number<br>
     * 100 - Unauthorized IP Address<br>
     * 101 - Invalid Authorization<br>
     * 102 - Invalid DNS validation<br>
     * 104 - Not able to authorize user at present, try later<br>
     *
     * @return The error code number
     **/
    public int authorizeErrorCode() {
        return errorCode;
    }


    /**
     * The error message<br>
     *
     * @return The error message
     **/
    public String authorizeErrorMessage() {
        if (errorMessage == null)
            return "";
        else
            return errorMessage;
    }

    /**
     * Allows the autho and password to be reset after the session has occurred. This call should only be made
     * once the session has been established by calling authoByName and then the endUserSession is expecting
     * a different authorization and password.
     * DO NOT call setAuthoPassword if not very certain you know what you are doing
     *
     * @param authorization The authorization string
     * @param password      The authorization password
     **/
    public void setAuthoPassword(String authorization, String password) {
        autho = authorization;
        this.password = password;
    }

    /**
     * Allows you to get the autho string. This should only be used to pass this to getSessionInfo
     * for init or timeAccessed to obtain information for the current user
     * Generally this should not be used to obtain the current autho string for security reasons
     *
     * @return The autho string used to authorize
     **/
    public String autho() {
        return autho;
    }

    /**
     * Allows you to get the password. See autho method comments
     *
     * @return The password string used to authorize
     **/
    public String password() {
        return password;
    }

    /**
     * Allows you to get the IP or DNS address string.
     *
     * @return The IP or DNS address string used to authorize
     **/
    public String IP() {
        return IP;
    }

    /**
     * Allows you to get the authorizationStatus
     * 8 authorized by name<br>
     * 4 authorized by dns<br>
     * 1 authorized by ip<br>
     *
     * @return The integer
     **/
    public int authorizationStatus() {
        return authorizationStatus;
    }

    /**
     * Creates the Locale for this client from an HTTP language preference
     * Needs to convert HTTP standard to convert to java standard
     **/
    public void setLocale(String userLang) {
        setLocale(userLang, this);
    }


    /**
     * Creates the Locale for the given client from an HTTP language preference
     * Needs to convert HTTP standard to convert to java standard
     **/
    public static void setLocale(String userLang, JaSSIAccessClient ac) {
        if (userLang == null)
            return;

        StringTokenizer st = new StringTokenizer(userLang, ",");
        String localeString = null;
        String language = null;
        String country = null;
        String variant = null;
        StyleTable langStyle = null;

        UserStateObject user = (UserStateObject) ac.user();

        if (st.hasMoreTokens()) {
            localeString = st.nextToken();

            // Create a new StringTokenizer with "-" as the delimiter between tokens.
            StringTokenizer st2 = new StringTokenizer(localeString, "-");
            language = st2.nextToken();
            if (st2.hasMoreTokens()) {
                country = st2.nextToken();
                if (st2.hasMoreTokens()) {
                    variant = st2.nextToken();
                } else {
                    variant = null;
                }
            } else {
                country = null;
            }
        }
        if (language != null && country != null) {
            if (variant != null) {
                ac.locale = new Locale(language, country, variant);
            } else {
                ac.locale = new Locale(language, country);
            }
        } else if (language != null) {
            ac.locale = new Locale(language);
        }
    }

    /**
     * Returns the Locale of this client. If the Locale was not set. This will be null
     * rather than default Locale.
     **/
    public Locale getLocale() {
        return locale;
    }

    /**
     * Returns the user state object
     **/
    public Object user() {
        return user;
    }

    /**
     * Extracts a value from the user's authorization table row by asking its associated authoResults object.
     * Resource may be either a POPS key or a column name. If null is specified for the resource table
     * the authorization table name from the meta data will be used.
     *
     * @param resourceName   name of the value to get
     * @param resourceObject a String naming a table
     * @return a String containing the requested value.
     */
    public Object get(String resourceName, Object resourceObject) {
        if (resourceName == null || authoResults == null) return null;
        if (resourceObject == null) {
            if (mData == null) return null;
            resourceObject = mData.getTableName("AUTHORIZATION");
        }
        return authoResults.getValue((String) resourceObject, resourceName);
    }

    /**
     * Searches through the appropriate table and returns the value for the resourceName in the row
     * that resourceType matches typeValue<br>
     *
     * @param resourceName   name of the value to get
     * @param resourceType   pops key or name of column name in table
     * @param typeValue      the key value of the row you want to get
     * @param resourceObject the table to be searched, a String naming a table
     * @return a String containing the requested value.
     */
    public Object get(String resourceName, String resourceType, Object typeValue, Object resourceObject) {
        if (resourceName == null || authoResults == null) return null;
        if (resourceType == null) return get(resourceName, resourceObject);
        if (resourceObject == null) {
            if (mData == null) return null;
            resourceObject = mData.getTableName("AUTHORIZATION");
        }
        return authoResults.getValue((String) resourceObject, resourceType, typeValue, resourceName);
    }

    /**
     * Replaces the value of a table element in the database.
     * Resource may be either a POPS RSRCKEY or the column name.
     *
     * @param resourceName   name of the value to replace
     * @param value          the replacement value
     * @param resourceObject string naming the table
     */
    public void put(String resourceName, Object value, Object resourceObject) {
        if (mData == null || authoResults == null) return;
        String tableName = mData.getTableName("AUTHORIZATION");

        if (resourceObject != null && !tableName.equals(resourceObject)) {
            log.println("Method put used only for authos table");
            return;
        }

        Hashtable authos = authoResults.getAuthoRow();
        authos.put(resourceName, value);

        try {
            client.updateResource(tableName, authos, mData.getColNameByPurpose(tableName, "AUTHORIZATION"), authoResults.getUserAutho(), "=");
        } catch (Exception e) {
            if (Log.out.traceOn(8)) e.printStackTrace();
            log.println("System Error Updating database. Turn trace on to see stack trace");
        }
    }

    /**
     * Sets a table element to null in the database.
     * Resource may be either a POPS RSRCKEY or the column name.
     *
     * @param resourceName   name of the value to nullify
     * @param resourceObject string naming the table
     */
    public void delete(String resourceName, Object resourceObject) {
        if (mData == null || authoResults == null) return;
        String tableName = mData.getTableName("AUTHORIZATION");

        if (resourceObject != null && !tableName.equals(resourceObject)) {
            log.println("Method delete used only for authos table");
            return;
        }

        Hashtable authos = authoResults.getAuthoRow();
        authos.put(resourceName, new NullObject());

        try {
            client.updateResource(tableName, authos, mData.getColNameByPurpose(tableName, "AUTHORIZATION"), authoResults.getUserAutho(), "=");
        } catch (Exception e) {
            if (Log.out.traceOn(8)) e.printStackTrace();
            log.println("System Error Updating database. Turn trace on to see stack trace.");
        }
    }

    /**
     * Gets a vector of matching rows as hashtables.
     *
     * @param tableName name of the table to extract.
     * @param colName   name of the check column.
     * @param cellValue value the cell must contain
     * @return a vector of all rows satisfying the condition.
     */
    public Vector getRows(String tableName, String colName, Object cellValue) {
        Vector resources = null;
        String method = "JaSSIAccessClient.getRows()";
        log.println(1, method, "Enter method.");
        if (!aserver.authorizationByDNSRequired() && !aserver.authorizationByIPRequired() && !aserver.authorizationByNameRequired()) {

            return null;

        }
        if (client == null) {
            if (!setUpClient()) {

                return null;

            }
        }
        try {
            resources = client.selectResource(tableName, colName, cellValue, "=");
            if (log.traceOn(8)) {
                log.println("resources:");
                if (resources != null)
                    log.println(resources);
                else
                    log.println("null");
            }

        } catch (Exception e) {
            if (Log.out.traceOn(8)) {
                e.printStackTrace();
                log.println("Error getting resources. Turn trace on to see stack trace.");
            }
        }
        log.println(1, method, "Exit.");

        return resources;
    }

    /**
     * Replaces a matching row in the database.
     *
     * @param tableName name of the table to extract.
     * @param changes   a hashtable of the changes that keyed by the column name and value is a Hashtable where 'column'=>`data' pairs
     *                  Or any POPS key name with purpose including SYSKEY
     * @param colName   name of the check column.
     * @param cellValue value the cell must contain
     */
    public void replaceRow(String tableName, Hashtable changes, String colName, Object cellValue) {
        String method = "JaSSIAccessClient.replaceRow()";
        log.println(1, method, "Enter method.");
        if (!aserver.authorizationByDNSRequired() && !aserver.authorizationByIPRequired() && !aserver.authorizationByNameRequired()) {

            return;

        }
        if (client == null) {
            if (!setUpClient()) {

                log.println("Error setting up connection to AccessServer");
                return;

            }
        }
        try {
            client.updateResource(tableName, changes, colName, cellValue, "=");
        } catch (Exception e) {
            if (Log.out.traceOn(8)) e.printStackTrace();
            log.println("Error replacing row. Turn trace on to see stack trace.");
        }
        log.println(1, method, "Exit.");
    }

    /**
     * Adds a row to the databases.
     *
     * @param tableName name of the table to extract.
     * @param row       Hashtable of the Row independent of any table representation keyed by column name and value of Hashtable where colName=>data pairs are
     *                  Or any POPS key name with purpose including SYSKEY
     */
    public void addRow(String tableName, Hashtable row) {
        String method = "JaSSIAccessClient.addRow()";
        log.println(1, method, "Enter method.");
        if (!aserver.authorizationByDNSRequired() && !aserver.authorizationByIPRequired() && !aserver.authorizationByNameRequired()) {
            return;
        }
        if (client == null) {
            if (!setUpClient()) {
                log.println("Error setting up connection to AccessServer");
                return;
            }
        }
        try {
            client.insertResource(tableName, row);
        } catch (Exception e) {
            if (Log.out.traceOn(8)) e.printStackTrace();
            log.println("Error adding row. turn trace on to see stack trace.");
        }
        log.println(1, method, "Exit.");
    }

    /**
     * Deletes a row from a table. Should only be used of the user to be deleted to them. In other words only delete your authorization.
     * Delete should only be used on the authorization table
     *
     * @param tableName name of the table to extract.
     * @param colName   name of the check column.
     * @param cellValue value the cell must contain
     */
    public void deleteRow(String tableName, String colName, Object cellValue) {
        String method = "JaSSIAccessClient.deleteRow()";
        log.println(1, method, "Enter method.");
        if (!aserver.authorizationByDNSRequired() && !aserver.authorizationByIPRequired() && !aserver.authorizationByNameRequired()) {
            return;
        }
        if (client == null) {
            if (!setUpClient()) {
                log.println("Error setting up connection to AccessServer");
                return;
            }
        }
        try {
            client.deleteResource(tableName, colName, cellValue, "=");
        } catch (Exception e) {
            if (Log.out.traceOn(8)) e.printStackTrace();
            log.println("Error replacing row. Turn trace on to see stack trace");
        }
        log.println(1, method, "Exit.");
    }

    /**
     * Ends the user sessions opened on the AccessServer for this client.
     */
    public void close() {
        if (log.traceOn(8)) log.println("JaSSIAccessClient.close()");
        if (!aserver.authorizationByDNSRequired() && !aserver.authorizationByIPRequired() && !aserver.authorizationByNameRequired()) {
            return;
        }
        try {
            if (authorizedByName()) client.endUserSession("JaSSI", autho);
        } catch (Exception e) {
            if (Log.out.traceOn(64)) e.printStackTrace();
        }
        try {
            if (authorizedIP != null) client.endUserSession("JaSSI", authorizedIP);
        } catch (Exception e) {
            if (Log.out.traceOn(64)) e.printStackTrace();
        }
        try {
            if (authorizedDNS != null) client.endUserSession("JaSSI", authorizedDNS);
        } catch (Exception e) {
            if (Log.out.traceOn(64)) e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "JaSSIAccessClient";
    }


    /*
     *  GETUSERREMOTEAUTHO - Get remote autho from user table.
     *
     *  returns a string or null to caller.
     */
    protected String getUserRemoteAutho(String resourceName, String serverName) {
        int resourceId, DbId;

        if (log.traceOn(8)) {
            log.println("getUserRemoteAutho() for: " + serverName);
        }
        String rautho = null;
        if (authoResults != null && mData != null) {
            resourceId = 0;
            DbId = 0;
            resourceId = getResourceId(serverName);
            DbId = getDbId(resourceName);

            String tableName = mData.getTableName("USERRESOURCE");
            Vector rows = authoResults.getTable(tableName);
            if (rows != null) {
                int numRows = rows.size();
                for (int i = 0; i < numRows; i++) {
                    Hashtable theUserResourceTableRow = (Hashtable) rows.elementAt(i);
                    int r_dbid = ((Integer) theUserResourceTableRow.get(mData.getColNameByPurpose(tableName, "DBID"))).intValue();
                    int r_resourceid = ((Integer) theUserResourceTableRow.get(mData.getColNameByPurpose(tableName, "RSRCID"))).intValue();
                    if ((r_dbid == DbId || r_dbid == 0) && r_resourceid == resourceId) {
                        rautho = (String) theUserResourceTableRow.get(mData.getColNameByPurpose(tableName, "AUTHORIZATION"));
                    }
                }
            }
        }

        if (log.traceOn(8)) {
            log.println("getUserRemoteAutho() = " + rautho);
        }

        return rautho;

    }

    /*
     *  GETUSERREMOTEPASS - Get remote passwd from user table.
     *
     *  returns a string or null to caller.
     */
    protected String getUserRemotePassword(String resourceName, String serverName) {
        int resourceId, DbId;

        if (log.traceOn(8)) {
            log.println("getUserRemotePassword() for: " + serverName);
        }
        String rpassword = null;

        if (authoResults != null && mData != null) {
            resourceId = 0;
            DbId = 0;
            resourceId = getResourceId(serverName);
            DbId = getDbId(resourceName);

            String tableName = mData.getTableName("USERRESOURCE");
            Vector rows = authoResults.getTable(tableName);
            if (rows != null) {
                int numRows = rows.size();
                for (int i = 0; i < numRows; i++) {
                    Hashtable theUserResourceTableRow = (Hashtable) rows.elementAt(i);
                    int r_dbid = ((Integer) theUserResourceTableRow.get(mData.getColNameByPurpose(tableName, "DBID"))).intValue();
                    int r_resourceid = ((Integer) theUserResourceTableRow.get(mData.getColNameByPurpose(tableName, "RSRCID"))).intValue();
                    if ((r_dbid == DbId || r_dbid == 0) && r_resourceid == resourceId) {
                        rpassword = (String) theUserResourceTableRow.get(mData.getColNameByPurpose(tableName, "PASSWORD"));
                    }
                }
            }
        }
        if (log.traceOn(8)) {
            log.println("getUserRemotePassword() = " + (rpassword != null ? "****" : "null"));
        }
        return rpassword;

    }

    protected int getResourceId(String serverName) {
        int resourceId = 0;
        String tname = mData.getTableName("RESOURCE");
        Vector resourceTableRows = authoResults.getTable(tname);

        if (resourceTableRows != null) {
            int num = resourceTableRows.size();
            for (int j = 0; j < num; j++) {
                Hashtable Row = (Hashtable) resourceTableRows.elementAt(j);
                String rName = (String) Row.get(mData.getColNameByPurpose(tname, "RSRCNAME"));

                if (rName != null && rName.equalsIgnoreCase(serverName)) {
                    resourceId = ((Integer) Row.get(mData.getColNameByPurpose(tname, "RSRCID"))).intValue();
                    if (log.traceOn(8)) {
                        Log.out.println("resourceId=" + resourceId);
                    }
                    return resourceId;
                }
            }
            return resourceId;
        }
        return resourceId;
    }

    protected int getDbId(String resourceName) {
        int DbId = 0;
        String tname = mData.getTableName("DATABASE");
        Vector dbTableRows = authoResults.getTable(tname);

        if (dbTableRows != null) {
            int num = dbTableRows.size();
            for (int j = 0; j < num; j++) {
                Hashtable Row = (Hashtable) dbTableRows.elementAt(j);
                String dbName = (String) Row.get(mData.getColNameByPurpose(tname, "DBNAME"));
                if (dbName != null && dbName.equalsIgnoreCase(resourceName)) {
                    DbId = ((Integer) Row.get(mData.getColNameByPurpose(tname, "DBID"))).intValue();
                    if (log.traceOn(8)) {
                        log.println("DbId=" + DbId);
                    }
                    return DbId;
                }
            }
            return DbId;
        }
        return DbId;
    }

}

package ORG.fenrotra.zbase.access;

import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.log.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class DefaultAccessClient implements AccessClient {

    protected Locale locale = null;

    private boolean initted;

    private boolean authorized;

    private Log log;

    private String[] dbnames;

    private String autho;

    private String password;

    private Object user;

    /**
     * Initialize the client handle for providing provider specific access
     * capabilities.
     * 
     * @param serverObj
     *            the server address and attributes
     * @param user
     *            the user making the request
     */
    public void initialize(Object serverObj, Object user) {
        if (initted)
            return;
        this.user = user;
        log = Log.out;
        initted = true;
    }

    /**
     * Set the log handle.
     * 
     * @param log
     *            the log handle
     */
    public void setLog(Log log) {
        this.log = log;
    }

    /**
     * Authorize by name. The first call always succeeds and remembers the
     * authorization and password.
     * 
     * @param autho
     *            the authorization
     * @param password
     *            the password
     * @return always true
     */
    public boolean authorizeByName(String autho, String password) {
        if (authorized)
            return authorized;
        this.autho = autho;
        this.password = password;
        authorized = true;
        return authorized;
    }

    /**
     * Authorize by IP address (if required).
     * 
     * @param IPAddress
     *            the IP address
     * @return always true
     */
    public boolean authorizeByIP(String IPAddress) {
        return true;
    }

    /**
     * Authorize by domain name address (if required).
     * 
     * @param DNS
     *            the domain name address
     * @return always true
     */
    public boolean authorizeByDNS(String DNS) {
        return true;
    }

    /**
     * Get the metadata used by this client access object.
     * 
     * @return the metadata
     */
    public Object getMetaData() {
        return null;
    }

    /**
     * Get the list of databases to which we have access.
     * 
     * @return the list of database to which we have access
     */
    public Object getDbList() {
        return dbnames;
    }

    /**
     * Set the list of databases to which we have access, either from the keys
     * of a java.util.Hashtable or from a String[].
     * 
     * @param dbs
     *            the java.util.Hashtable or String[] of database names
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
     * Get the authorization to use for a remote server.
     * 
     * @param resourceName
     *            the resource name
     * @param serverName
     *            the server name
     * @return always null
     */
    public String getRemoteAutho(String resourceName, String serverName) {
        return null;
    }

    /**
     * Get the password to use for a remote server.
     * 
     * @param resourceName
     *            the resource name
     * @param serverName
     *            the server name
     * @return always null
     */
    public String getRemotePassword(String resourceName, String serverName) {
        return null;
    }

    /**
     * Determine whether or not access to the named database is allowed.
     * 
     * @param dbname
     *            the database name
     * @return always true
     */
    public boolean dbAccessAllowed(String dbname) {
        return true;
    }

    /**
     * Return the error code of the last authorization check.
     * 
     * @return always 0 (no error)
     */
    public int authorizeErrorCode() {
        return 0;
    }

    /**
     * Return a descriptive string based on the authorization error code
     * returned by authorizeErrorCode().
     * 
     * @return always an empty string
     */
    public String authorizeErrorMessage() {
        return "";
    }

    /**
     * Return true if authorized by name.
     * 
     * @return always true
     */
    public boolean authorizedByName() {
        return true;
    }

    /**
     * Return true if authorized by IP.
     * 
     * @return always true
     */
    public boolean authorizedByIP() {
        return true;
    }

    /**
     * Return true if authorized by DNS.
     * 
     * @return always true
     */
    public boolean authorizedByDNS() {
        return true;
    }

    /**
     * Set the authorization and password.
     * 
     * @param authorization
     *            the authorization
     * @param password
     *            the password
     */
    public void setAuthoPassword(String authorization, String password) {
        autho = authorization;
        this.password = password;
    }

    /**
     * Get the authorization name.
     * 
     * @return the authorization name.
     */
    public String autho() {
        return autho;
    }

    /**
     * Get the password.
     * 
     * @return the password.
     */
    public String password() {
        return password;
    }

    /**
     * Get the IP address.
     * 
     * @return always null
     */
    public String IP() {
        return null;
    }

    /**
     * Set the locale; ignored here.
     * 
     * @param userLang
     *            the user's language
     */
    public void setLocale(String userLang) {
    }

    /**
     * Get the locale.
     * 
     * @return the user's locale
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Get the user object.
     * 
     * @return the user object used to initialize this client
     */
    public Object user() {
        return user;
    }

    /**
     * Compare the given autho and password with the ones of this client.
     * 
     * @param autho
     *            the autho to compare
     * @param password
     *            the password to compare
     * @return always true
     */
    public boolean authosEquals(String autho, String password) {
        return true;
    }

    /**
     * Get a value for a resource name.
     * 
     * @param resourceName
     *            the name of the value to be returned
     * @param resourceObject
     *            optional table to be used
     * @return always null
     */
    public Object get(String resourceName, Object resourceObject) {
        return null;
    }

    /**
     * Get a value for a resource name based on a given type and its value.
     * 
     * @param resourceName
     *            the name of the value to be returned
     * @param resourceType
     *            the name of a column whose value is given
     * @param typeValue
     *            the value of the given column
     * @param resourceObject
     *            optional table to be used
     * @return always null
     */
    public Object get(String resourceName, String resourceType,
            Object typeValue, Object resourceObject) {
        return null;
    }

    /**
     * Put a value; does nothing here.
     * 
     * @param resourceName
     *            the name to which the value is to be written
     * @param value
     *            the value to be written
     * @param resourceObject
     *            optional additional information
     */
    public void put(String resourceName, Object value, Object resourceObject) {
    }

    /**
     * Delete a value; does nothing here.
     * 
     * @param resourceName
     *            the name of the value to be deleted
     * @param resourceObject
     *            optional additional information
     */
    public void delete(String resourceName, Object resourceObject) {
    }

    /**
     * Close the client.
     */
    public void close() {
    }

    /**
     * Get the object type
     * 
     * @return the name of the object type
     */
    public String toString() {
        return "DefaultAccessClient";
    }

}

package ORG.fenrotra.access;

import ORG.fenrotra.log.Log;

import java.util.Locale;

/**
 * The client side of authorization: one AccessClient serves one user (a web
 * session or a Z39.50 session). It authorizes the user by name, IP address or
 * domain name, gives the databases the user may use, the autho and password to
 * use on remote servers, and reads the user's rows of the Access server's
 * resource tables.
 * <p>
 * The class a server uses is named in its ini (see AccessConnectInfo); the
 * implementers are zbase.access.ZBaseAccessClient and DefaultAccessClient,
 * jassi.access.JaSSIAccessClient, RBAccessClient and DefaultAccessClient.
 */
public interface AccessClient
{
    /**
     * Set up the client. Only the first call counts.
     * @param serverObj The AccessConnectInfo telling how to reach the Access server.
     * @param user The user this client works for.
     */
    public void initialize(Object serverObj, Object user);

    /** Set the log to trace into. */
    public void setLog(Log log);

    /** Authorize the user by autho and password. */
    public boolean authorizeByName(String autho, String password);

    /** Authorize the user by IP address. */
    public boolean authorizeByIP(String IPAddress);

    /** Authorize the user by the domain name of an IP address. */
    public boolean authorizeByDNS(String IPAddress);

    /** The Access server's table and column descriptions, or null. */
    public Object getMetaData();

    /** The databases the user may use. */
    public Object getDbList();

    /** Set the databases the user may use (a Hashtable's keys, a String[] or a Vector). */
    public void setDbList(Object dbs);

    /** The autho to use for the resource on the named remote server, or null. */
    public String getRemoteAutho(String resourceName, String serverName);

    /** The password to use for the resource on the named remote server, or null. */
    public String getRemotePassword(String resourceName, String serverName);

    /** True if the user may use the database. */
    public boolean dbAccessAllowed(String dbname);

    /** True if the user is authorized by name (or need not be). */
    public boolean authorizedByName();

    /** True if the user is authorized by IP address (or need not be). */
    public boolean authorizedByIP();

    /** True if the user is authorized by domain name (or need not be). */
    public boolean authorizedByDNS();

    /** The code of the last authorization error, 0 if none. */
    public int authorizeErrorCode();

    /** The message of the last authorization error. */
    public String authorizeErrorMessage();

    /** The autho the user is authorized with. */
    public String autho();

    /** Set the user's language. */
    public void setLocale(String userLang);

    /** The user's locale. */
    public Locale getLocale();

    /** The user this client works for. */
    public Object user();

    /** Read a resource of the user. */
    public Object get(String resourceName, Object resourceObject);

    /** Read a resource of the user, selected by type. */
    public Object get(String resourceName, String resourceType, Object typeValue, Object resourceObject);

    /** End the user's session with the Access server. */
    public void close();
}

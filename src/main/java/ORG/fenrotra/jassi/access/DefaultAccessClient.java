package ORG.fenrotra.jassi.access;

import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.log.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * The web server's free-access client: every user is authorized, may use every
 * database, and has no remote autho or password. A user gets it when the ini names
 * no other client class; RBAccessClient extends it and overrides what it checks.
 */
public class DefaultAccessClient implements AccessClient
{
    /** True once initialize has run. */
    protected boolean initted;
    /** The code of the last authorization error, 0 if none. */
    protected int errorCode;
    /** The message of the last authorization error. */
    protected String errorMessage;
    /** The autho the user is authorized with. */
    protected String autho;
    /** The password the user is authorized with. */
    protected String password;
    /** The IP address the user is authorized with. */
    protected String IP;
    /** The log to trace into (the user's log). */
    protected Log log = Log.out;
    /** The user this client works for. */
    protected UserStateObject user;
    /** The databases the user may use; null means all. */
    protected Vector authorizedDbs;
    /** The user's locale. */
    protected Locale locale = null;

    public void initialize(Object serverObj, Object user)
    {
        if (initted)
            return;
        this.user = (UserStateObject) user;
        log = this.user.out;
        initted = true;
    }

    public void setLog(Log log)
    { this.log = log; }

    /** Remembers autho and password; always true. */
    public boolean authorizeByName(String autho, String password)
    {
        this.autho = autho;
        this.password = password;
        return true;
    }

    /** Remembers the address; always true. */
    public boolean authorizeByIP(String IPAddress)
    {
        IP = IPAddress;
        return true;
    }

    /** Remembers the address; always true. */
    public boolean authorizeByDNS(String IPAddress)
    {
        IP = IPAddress;
        return true;
    }

    public Object getMetaData()
    { return null; }

    public Object getDbList()
    { return authorizedDbs; }

    /** Takes the keys of a Hashtable, a String[] or a Vector of names. */
    public void setDbList(Object dbs)
    {
        if (dbs instanceof Hashtable) {
            authorizedDbs = new Vector(((Hashtable) dbs).size());
            for (Enumeration e = ((Hashtable) dbs).keys(); e.hasMoreElements(); )
                authorizedDbs.addElement(e.nextElement());
        }
        else if (dbs instanceof String[]) {
            String[] names = (String[]) dbs;
            authorizedDbs = new Vector(names.length);
            for (int i = 0; i < names.length; i++)
                authorizedDbs.addElement(names[i]);
        }
        else if (dbs instanceof Vector)
            authorizedDbs = (Vector) dbs;
    }

    /** Always null: no remote autho. */
    public String getRemoteAutho(String resourceName, String serverName)
    { return null; }

    /** Always null: no remote password. */
    public String getRemotePassword(String resourceName, String serverName)
    { return null; }

    /** Always true. */
    public boolean dbAccessAllowed(String dbname)
    { return true; }

    public boolean authorizedByName()
    { return true; }

    public boolean authorizedByIP()
    { return true; }

    public boolean authorizedByDNS()
    { return true; }

    public int authorizeErrorCode()
    { return errorCode; }

    public String authorizeErrorMessage()
    { return errorMessage; }

    public String autho()
    { return autho; }

    /** Takes a language code such as "en" or "fr". */
    public void setLocale(String userLang)
    {
        if (userLang != null)
            locale = new Locale(userLang);
    }

    public Locale getLocale()
    { return locale; }

    public Object user()
    { return user; }

    /** Always null: no resources. */
    public Object get(String resourceName, Object resourceObject)
    { return null; }

    /** Always null: no resources. */
    public Object get(String resourceName, String resourceType, Object typeValue, Object resourceObject)
    { return null; }

    /** Nothing to close. */
    public void close()
    { }

    public String toString()
    { return "DefaultAccessClient: autho = " + autho + ", IP = " + IP; }
}

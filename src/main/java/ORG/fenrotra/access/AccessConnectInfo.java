package ORG.fenrotra.access;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.ops.OpsClient;
import ORG.fenrotra.ops.ServerLocation;
import ORG.fenrotra.serverconnect.ServerConnect;
import ORG.fenrotra.util.IniFile;

/**
 * How a server's AccessClients reach the Access server, and what they must check.
 * It is a ServerConnect, so the web server's ServerMngr builds it from an ini section:
 * <pre>
 * [ServerMngr]
 * server0=Access
 * [Access]
 * initClass=ORG.fenrotra.access.AccessConnectInfo
 * ClientClass=ORG.fenrotra.jassi.access.JaSSIAccessClient
 * ServerType=Access           the Access server's type with the operations server
 * hostname=localhost          used when the operations server names none
 * port=7010
 * AuthorizationByName=true    AuthorizationByIP, AuthorizationByDNS, ZBaseAuthorization
 * BlockOnError=false          UseLowerCase, SystemName, StripChars, BlockChars
 * ConnectionRetries=3
 * ReadTimeout=120             seconds
 * </pre>
 * Every key is optional. Built with no ini (the no-argument constructor alone) it
 * requires no authorization at all, so its clients let everyone in.
 */
public class AccessConnectInfo implements ServerConnect
{
    private String name = "Access";
    private String clientClass = null;
    private String opsServerType = "Access";
    private String host = null;
    private int port = 0;
    private boolean byName = false;
    private boolean byIP = false;
    private boolean byDNS = false;
    private boolean zbaseAutho = false;
    private boolean blockOnError = false;
    private boolean useLowerCase = false;
    private String systemName = null;
    private String stripChars = "";
    private String blockChars = "";
    private int retries = 3;
    private int readTimeout = 120;

    /**
     * Read the settings from the section named <code>serverName</code>.
     */
    public void init(String serverName, IniFile ini)
    {
        name = serverName;
        clientClass = ini.getValue(name, "ClientClass");
        opsServerType = ini.getValue(name, "ServerType", "Access");
        host = ini.getValue(name, "hostname");
        port = ini.getIntValue(name, "port", 0);
        byName = ini.getBooleanValue(name, "AuthorizationByName", false);
        byIP = ini.getBooleanValue(name, "AuthorizationByIP", false);
        byDNS = ini.getBooleanValue(name, "AuthorizationByDNS", false);
        zbaseAutho = ini.getBooleanValue(name, "ZBaseAuthorization", false);
        blockOnError = ini.getBooleanValue(name, "BlockOnError", false);
        useLowerCase = ini.getBooleanValue(name, "UseLowerCase", false);
        systemName = ini.getValue(name, "SystemName");
        stripChars = ini.getValue(name, "StripChars", "");
        blockChars = ini.getValue(name, "BlockChars", "");
        retries = ini.getIntValue(name, "ConnectionRetries", 3);
        readTimeout = ini.getIntValue(name, "ReadTimeout", 120);
        Log.out.println(8, "AccessConnectInfo.init()", toString());
    }

    /** The ServerMngr type of this entry: "Access". */
    public String serverType()
    { return "Access"; }

    /** The AccessClient class named in the ini, or null when none is named. */
    public String clientClass()
    { return clientClass; }

    public boolean authorizationByNameRequired()
    { return byName; }

    public boolean authorizationByIPRequired()
    { return byIP; }

    public boolean authorizationByDNSRequired()
    { return byDNS; }

    /** True when the Z39.50 server checks the user too (so its sessions follow a new autho). */
    public boolean zbaseAuthorizationRequired()
    { return zbaseAutho; }

    /** True when a user is refused while the Access server cannot be reached. */
    public boolean blockOnError()
    { return blockOnError; }

    /** True when autho and password are lower-cased before they are checked. */
    public boolean useLowerCase()
    { return useLowerCase; }

    /** Characters removed from an autho or password; never null. */
    public String getStripChars()
    { return stripChars; }

    /** Characters an autho or password must not hold; never null. */
    public String getBlockChars()
    { return blockChars; }

    /** The system name sent with a name authorization, or null. */
    public String getSystemName()
    { return systemName; }

    public int connectionRetries()
    { return retries; }

    /** The read timeout on the Access server connection, in seconds. */
    public int readTimeout()
    { return readTimeout; }

    /**
     * Where the Access server is: the operations server is asked first (by the
     * ServerType key); when it is absent or names none, the configured host and port
     * are used. Returns null when neither gives a place.
     */
    public ServerLocation getServerLocation(OpsClient ops, String sessionId)
    {
        ServerLocation loc = null;
        try
        {
            if (ops != null)
                loc = ops.getServerLocation(opsServerType, sessionId);
        }
        catch (Exception e)
        {
            Log.out.println(8, "AccessConnectInfo.getServerLocation()", "Operations server lookup failed: " + e);
        }
        if (loc == null && host != null && port != 0)
            loc = new ServerLocation(port, host);
        return loc;
    }

    public String toString()
    {
        String nL = System.getProperty("line.separator");
        return "Name                : " + name + nL
             + "ClientClass         : " + clientClass + nL
             + "ServerType          : " + opsServerType + nL
             + "Host                : " + host + nL
             + "Port                : " + port + nL
             + "AuthorizationByName : " + byName + nL
             + "AuthorizationByIP   : " + byIP + nL
             + "AuthorizationByDNS  : " + byDNS + nL
             + "ZBaseAuthorization  : " + zbaseAutho + nL
             + "BlockOnError        : " + blockOnError + nL
             + "UseLowerCase        : " + useLowerCase + nL
             + "SystemName          : " + systemName + nL
             + "ConnectionRetries   : " + retries + nL
             + "ReadTimeout         : " + readTimeout + nL;
    }
}

/*
 * ZServer holds the connection settings for one named server and decides where a session should
 * connect. init first reads the server name from the "ZServer" section. It then reads host, port,
 * timeout, credentials and capability flags from the section with that name, using a separate ini
 * file when one is named and readable. setOps supplies the client that getServerLocation asks
 * first. If that lookup throws or returns null, getServerLocation falls back to the configured
 * host and port.
 */
package ORG.fenrotra.zbroker;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.ops.OpsClient;
import ORG.fenrotra.ops.ServerLocation;
import ORG.fenrotra.util.IniFile;

public class ZServer
    {
    protected int port;
    protected String host;
    protected String serverName;
    protected int serverTimeout;
    protected String siteSearchOpsDir;
    protected String autho;
    protected String password;
    protected boolean supportsReconnect;
    protected boolean supportsClose;
    protected boolean supportsTRC;
    /**
     * Kept as Object and cast to OpsClient only in getServerLocation, where a wrong type or null
     * ends up in the caught exception and so in the fallback.
     */
    Object opsClient;


    public String toString()
	{
	StringBuffer outStr = new StringBuffer();
	
	outStr.append("ServerName               : '" + serverName + "'\n");
	outStr.append("Host                     : '" + host + "'\n");
	outStr.append("Port                     : " + port + "\n");
	outStr.append("Read Timeout             : " + serverTimeout + " seconds\n");
	outStr.append("Autho                    : '" + autho + "'\n");
	// the password itself is masked so it never ends up in the log
	outStr.append("Password                 : '" + (password == null ? null : "********") + "'\n");
	outStr.append("Supports Reconnect       : '" + supportsReconnect + "'\n");
	outStr.append("Supports Close           : '" + supportsClose + "'\n");
	outStr.append("Supports TriggerResource : '" + supportsTRC + "'\n");

	return outStr.toString();
	}


    /**
     * Always returns true; an exception from reading the given file propagates, but a failure to
     * open the separate server file does not.
     */
    boolean init(IniFile inifile)
            throws Exception
        {
	// Without a name key the section "server" is read.
	serverName = inifile.getValue("ZServer", "name");
	if (serverName == null)
	    serverName = "server";
	
	// server settings come from a separate ini file if one is named
	// and can be read, otherwise from the given one
	String serverIniName = inifile.getValue("ZServer", "inifile");
	IniFile serverIni = null;
	if (serverIniName != null)
	   {
	   try
	       {
	       serverIni = new IniFile(serverIniName);
	       }
	   catch (Exception e)
	       {
	       // If the named file cannot be opened, the server section is read from the given file
	       // instead, and the failure is logged.
	       serverIni = inifile;
	       if (Log.out != null)
		   Log.out.println("Unable to read Server Info from file: " + serverIniName + " (" + e + ")");
	       }
	   }
	else
	    serverIni = inifile;

	// The extra file and name details are printed only at trace level 8.
	if (Log.out != null && Log.out.traceOn(8))
	    {
	    Log.out.println("ZServer.init()", "ServerIniName: " + serverIniName);
	    Log.out.println("ServerName: " + serverName);
	    }

	host = serverIni.getValue(serverName, "hostname");
	// A missing port or readTimeout becomes 0.
	port = serverIni.getIntValue(serverName, "port", 0);
	serverTimeout = serverIni.getIntValue(serverName, "readTimeout", 0);
	autho = serverIni.getValue(serverName, "autho");
	password = serverIni.getValue(serverName, "password");
	// Missing flags default to no reconnect, close supported and trigger resource control
	// supported.
	supportsReconnect = serverIni.getBooleanValue(serverName,
	    "SupportsReconnect", false);
	supportsClose = serverIni.getBooleanValue(serverName,
	    "SupportsClose", true);
	supportsTRC = serverIni.getBooleanValue(serverName,
	    "SupportsTriggerResourceControl", true);

	if (Log.out != null)
	    {
	    Log.out.println(this.toString());
	    Log.out.println("");
	    Log.out.println("------------------------------------------------");
	    }

        return true;
        }
    

    public void setOps(Object opsClient)
	{
	this.opsClient = opsClient;
	}
    

    ServerLocation getServerLocation(String sessionId)
	{
	ServerLocation serverLoc = null;
	try
	    {
	    // With no ops client set this call throws NullPointerException, which the empty catch
	    // swallows.
	    serverLoc = ((OpsClient)opsClient).getServerLocation(serverName, sessionId);
	    }
	catch (Exception e)
	    {
	    }
	// fall back to the configured host and port
	if (serverLoc == null)
	    {
	    // Uses the values set by init, so the host is null if init never ran or no hostname was
	    // configured.
	    serverLoc = new ServerLocation(this.port, this.host);
	    }

	return serverLoc;
	}
    
    }

package ORG.fenrotra.access.server;

import ORG.fenrotra.access.api.MetaData;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.IniFile;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Entry point of the access server. It reads the INI file, binds the socket, registers with the
 * Operations Server, sets up the log, housekeeping and JDBC, then serves each connection on its
 * own thread.
 */
class AccessServer
{

    private static JDBC_Client jdbc;            // JDBC connection to database.
    private static String host;                 // System assigned server name.
    private static int port;                    // System assigned port address.
    private static AuthoMgr authoMgr;           // Authentication Manager.
    private static AccessOpsManager ops;        // Operations interface support
    private static String serverTraceLevel;
    private static String serverLogDir;
    private static String serverLogName;
    private static String serverLogClass;
    private static String hostid="000";
    private static long houseTimer=0L;
    private static String runScript = null;
    private static String pidFile = null;

    /**
     * args[0] must name the INI file. Any exception before the accept loop, including a missing
     * argument, ends the process with exit status 12.
     */
    public static void main(String args[])
    {
        ServerSocket sSock;

        try
        {
            // Get the INI file specified on
            // the command line and open it.
            IniFile ini = new IniFile(args[0]);

            // Get the global setting for the location of the INI files. (ROOT)
            String iniRoot = ini.getValue("Access", "IniFileRoot");
            IniFile.setRootDir( iniRoot );

            // Get the Port and Host for this server so we can begin another
            // ServerSocket and be ready to receive incoming client connects.
            // If a default port is not set start this service on an
            // available port which we will report to the Operations server.
            port = ini.getIntValue("Access", "Port", 0);
            host = ini.getValue("Access", "Host", "localhost");
            runScript = ini.getValue( "JDBC", "runscript");
            pidFile = ini.getValue( "JDBC", "pidfile");

            // A configured port of 0 lets the system choose a free port. The next line reads back
            // the real port so that it is the one registered.
            sSock = new ServerSocket(port);
            port = sSock.getLocalPort();

            ops = new AccessOpsManager();
            //	The order of the calls is important here.
            ops.init(ini);
            ops.setServerPort(port);
            ops.register(port);
            // hostid must be read after register() and before setupServerLog(), which uses it in
            // the log name; until then it stays "000".
            hostid = ops.getHostID();
            ops.listenForOpsCommands();

            setupServerLog(ini);

            // Get the housekeeping interval from the Ini file default is 30 mins.
            houseTimer = ini.getIntValue("Timers", "HouseKeepingInterval", 1800);
            // The interval is converted from seconds to milliseconds: the default 1800 becomes
            // 1800000. A value of 0 disables housekeeping.
            houseTimer = houseTimer * 1000;
            new HouseKeeper(houseTimer);

            // Instantiate our internal Authentication Manager object.
            authoMgr = new AuthoMgr();

            // Start the JDBC Client for the database via JDBC.
            // It is assumed the correct JDBC driver is in the roots
            // CLASSPATH and that it is accessible from this system.
            jdbc = new JDBC_Client();
            try
            {
                jdbc.init(ini);
            }
            catch (ClassNotFoundException cnf)
            {
                cnf.printStackTrace();
                Log.out.println("Can't find JDBC_Client class, shutdown.");
                Log.out.println("Check your CLASSPATH to ensure that it has the correct location of the JDBC drivers");
                // The finally block makes the process exit with status 12 even when unregistering
                // throws.
                try { ops.unRegister(); } catch (Exception e) {} finally { System.exit(12); }
            }
            catch (Exception ee)
            {
                Log.out.println("Exception during JDBC initialization: "+ee.toString());
                Log.out.println("**Check to ensure the SQL database engine is started.**");
                // jdbc.init is not retried here; startup goes on to logStartupState and the accept
                // loop.
                startSQL( runScript, pidFile );
            }
            logStartupState(jdbc, sSock);

            //start accepting requests
            Log.out.println("-----------------------------------------------");
            Log.out.println("Access Server is Ready to start accepting requests");

            while (true)
            {
                Socket sock = sSock.accept();

                // Start an executor object for the new connection and
                // start processing commands. Do not wait (block) until the request
                // is completed.  This will simultaneously handle
                // multiple client requests.
                RequestThread request = new RequestThread(jdbc, sock, authoMgr);
                // Each accepted socket gets its own thread, and the number of threads is not
                // limited.
                request.start();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.out.println("Unable to initialize JDBC driver. Access Server unable to function. Shutting down");
            Log.out.println("Check your CLASSPATH to ensure that it has the correct location of the JDBC drivers");
            try { ops.unRegister(); } catch (Exception e1) {} finally { System.exit(12); }
        }
    }

    /**
     * This returns null until main has created the manager.
     */
    public static AccessOpsManager getOps() { return (ops); }

    /**
     * The log class comes from traceclass, or is ServerLog if none is set. Any failure falls back
     * to ServerLog named host-port; if that also fails, the process exits with status 12.
     */
    private static final void setupServerLog(IniFile inif)
    {
	String method = "AccessServer.setupServerLog()";

	serverTraceLevel = inif.getValue( "ServerTrace", "traceLevel");
	serverLogDir = inif.getValue( "ServerTrace", "tracedirectory");
	serverLogName = inif.getValue( "ServerTrace", "tracefileName");
	serverLogClass = inif.getValue( "ServerTrace", "traceclass");
	Class sysClass;
	try
	{
            if ( serverLogClass == null )
                sysClass = Class.forName("ORG.fenrotra.log.ServerLog");
            else
                sysClass = Class.forName(serverLogClass);

            // The class must be a subclass of Log with a public no-argument constructor, or
            // control passes to the fallback.
            Log.out = (Log) sysClass.newInstance();
            Log.out.open( hostid + "-" + port,
                          serverLogName,
                          serverLogDir);
	    Log.out.setrollOverTime(inif.getIntValue("ServerTrace", "rollInterval", 0));
            Log.out.putTraceLevel ( serverTraceLevel );
            Log.out.println(64, method,
                            "Server Log set to log class : "
                            + sysClass.getName());

	}
	catch (Exception e)
	{
            e.printStackTrace();

            // Use the default Log class.
            try
            {
                sysClass = Class.forName("ORG.fenrotra.log.ServerLog");
                Log.out = (Log) sysClass.newInstance();
                Log.out.open( host + "-" + port,
                              serverLogName,
                              serverLogDir );
                Log.out.putTraceLevel(serverTraceLevel);
                Log.out.println(64, method,
                                "Server log set to default log class : " +
                                "ORG.fenrotra.log.ServerLog");
            }
            catch (Exception e1)
            {
                Log.setOut("AccessServer");
                e1.printStackTrace();
                System.out.println("AccessServer default logging failed.");
                System.out.println("AccessServer was not started.");
                System.exit(12);
            }
	}

	// Redirect standard out and standard error to the server log.
	System.setIn(null);
	// From here on, System.out, System.err and printStackTrace output, including AuthoMgr's
	// messages, go to the server log file.
	System.setOut(Log.out.getLogfile());
	System.setErr(Log.out.getLogfile());
    }

    // Log the information the server received at startup.
    private static void logStartupState( JDBC_Client jdbc, ServerSocket sSock )
    {
	Log.out.println("");
	Log.out.println("Access Server Initialization");
	Log.out.println("----------------------------");
	Log.out.println("");
	Log.out.println("Access Server Initialization");
	Log.out.println("----------------------------");
	try {
	    Log.out.println("Host             : "
			+ InetAddress.getLocalHost().getHostName());
	} catch (Exception e) {}
	Log.out.println("Port             : "  + sSock.getLocalPort());
	// This runs even when jdbc.init failed; a failed metadata check below only prints a stack
	// trace.
	Log.out.println("JDBC Driver      : " + jdbc.getDriver());
	Log.out.println("JDBC URL         : " + jdbc.getURL());
	Log.out.println("serverLogName    : " + serverLogName);
	Log.out.println("serverLogDir     : " + serverLogDir);
	Log.out.println("serverTracelevel : " + serverTraceLevel);
        Log.out.println("HouseKeeping     :"+" every "
                        + houseTimer / 1000 +" seconds.");
	Log.out.println("");
	try
	{
	    // Simple MetaData test just to make sure we are
	    // correctly connected to the JDBC engine.
	    MetaData mData = jdbc.getMetaData();
	    Log.out.println(mData.toString());
	    Log.out.println("");
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
    }

    /**
     * Does nothing unless both runscript and pidfile are set. An existing pid file is taken to
     * mean the engine is running, so it is stopped before being started.
     */
    private static void startSQL( String runScript, String pidfile )
    {
        String[] cmd = new String[2];
        cmd[0]= runScript;

        if (( runScript == null ) || ( pidfile == null ))
        {
            return;
        }
        File f = new File( pidfile );
        if ( f.exists() )
        {
            cmd[1]="stop";
            Log.out.println("Stopping the sql driver");
            doCmd( cmd, true );
        }
        // ok, start the SQL engine.
        cmd[1]="start";
        doCmd( cmd, true );
        Log.out.println("Starting the sql driver");
    }

    private static final void doCmd( String[] cmd, boolean doSleep )
    {
        try
        {
            // Pause briefly after running the command so that stopping
            // and starting the database do not overlap.
            Runtime.getRuntime().exec( cmd );
            // exec does not wait for the command to finish, so this 3-second pause is the only
            // spacing between stop and start.
            if ( doSleep ) Thread.currentThread().sleep( 3000 );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}

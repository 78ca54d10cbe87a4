package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.ber.BerConnect;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.log.ServerLog;
import ORG.fenrotra.log.StatsLog;
import ORG.fenrotra.opserve.opsmanager.LoadBalancer;
import ORG.fenrotra.opserve.opsmanager.LoadedServer;
import ORG.fenrotra.opserve.opsmanager.OpsManager;
import ORG.fenrotra.util.IniFile;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Main class for OpServe -- the controller for Jassi.
 * This class starts up the initial threads, initializes
 * logging, licensing and such.  An overall (singleton)
 * framework is an instance of this class with references/pointers
 * to everything else.  Methods handle server registration/deregistration,
 * load-balancing for each client type (using ServerMap, ServerType,
 * LoadBalancer, and LoadedServer) and request handling (using
 * OpRequestThread).
 *
 */

class OpServe extends Thread {
    /**
     * Constant for 'no more connections allowed' setting.  If set to
     * false, the listening thread will exit, but connections already
     * established will be allowed to continue.
     */
    public static boolean AcceptConnections = true;

    /**
     * Constant for licensing ID in OpServe server state records.
     */
    private static final int LICENSE_ID = 1;

    /**
     * Constant for maximum sessions ID in OpServe server state records.
     */
    private static final int MAX_SESSIONS_ID = 100;

    /**
     * The server's host name (not fully qualified).
     */
    private static String localhost;

    /**
     * The server's numeric host ID in dotted IP address form.
     */
    private static String hostId;

    // Usual singleton
    private static OpServe opserve = null;


    /**
     * The Operations Directory holds disk-based servers list
     * (one on each to allow for backup servers), password
     * file (optional) and configuration directory root.
     */
    private static String loadDir = null;

    /**
     * Map of all valid servers used to access server info
     * by IP address.
     */
    private HostMap hostMap;

    /**
     * Map of all possible server types for access using the
     * server type.  The server type dictionary is defined in
     * the OpServe.ini file and this 'map' holds all the information
     * about how that is interpreted, such as startup command,
     * high/low thresholds, min/max instances, etc.
     */
    private ServerMap serverMap;

    // For caching instantiated commands
    private Hashtable classCache;
    
    private static int serverPort;
    private static int pollingRetries;
    private static String statsLogDir;
    private static String statsLogName;
    private static String statsLogClass;

    private Socket clientSock;

    /**
     * Holds dynamic server status and dashboard information.  So far 
     * only session count has been used for this purpose.
     */
    private static OpsAgent opsAgent;

    /**
     * Day of week this server is to be restarted
     */
    private static int restartDay   = -1;

    /**
     * Hour of day this server is to be restarted
     */
    private static int restartHour  = -1;

    private ServerSocket sSock;

    private int maxWebZLicensedUsers = 99999999;

    private int maxRBLicensedUsers = 99999999;

	/** 
	 * Main entry point which handles command-line arguments, informs the
	 * user of the current configuration of the OpServe server, starts up
	 * the initial threads, and starts the Ops server.  Errors are caught
	 * and sent to the console with an exit with a non-zero value (to ID
	 * the error as a failed startup.
	 * @param args [0] single string containing the path to the Jassi.ini
	 *             file on this host, including the name of the ini file
	 */	
	public static final void main(String args[]) {
		try {
			IniFile ini = new IniFile(args[0]);
			String iniRoot = ini.getValue("OpServe","IniFileRoot");
			IniFile.setRootDir(iniRoot);
			pollingRetries=ini.getIntValue("OpServe","PollingRetries",5);
			if(opServeRunning(ini)) {
				System.exit(0);						
			}
			opserve = new OpServe(ini);
			if (opserve.sSock == null) System.exit(12); // no listening socket: the constructor printed why
			opserve.setPriority(Thread.NORM_PRIORITY+1);
			opserve.start();
			Log.out.println("");
			Log.out.println("OpServe Initialized");
			Log.out.println("-------------------");
			Log.out.println("Host                 : " + InetAddress.getLocalHost().getHostName());
			Log.out.println("Port                 : " + serverPort);
			Log.out.println("IniFileRoot          : " + iniRoot);
			Log.out.println("Polling Retries      : " + pollingRetries);
			Log.out.println("Restart Day          : " + restartDay);
			Log.out.println("Restart Hour         : " + restartHour);
			Log.out.println("Trace Level          : " + ini.getValue("ServerTrace","TraceLevel",
																	 "TRACE_NONE"));
			Log.out.println("Trace File           : " + ini.getValue("ServerTrace", "TraceFile",
																	 "OpServe.log"));
			Log.out.println("Trace Directory      : " + ini.getValue("ServerTrace",
																	 "TraceDirectory"));
			Log.out.println("WebZ License         : " + ini.getValue("WebZLicense",
																	 "MaxSimultaneousUsers"));
			Log.out.println("RecordBuilder License: " + ini.getValue("RecordBuilderLicense",
																	 "MaxSimultaneousUsers"));
			Log.out.println("");
			setupStatsLog(ini);
			StatsLog.out.println("Date,Time,ServerType,Host,Port,Response Time,Transaction Rate,Load Factor,Sessions,Threads,Open Files,Used Memory,Total Memory,Connected Clients,Status");
			
			opsAgent = new OpsAgent();
			opsAgent.init(ini);
			opsAgent.setPriority(Thread.NORM_PRIORITY-1);
			opsAgent.listenForOpsCommands();
			OpsAgent.yield();
			while (!opServeRunning(ini)) Thread.sleep(100); // register reads the OpServe.conn run() writes
			opsAgent.register(serverPort);
			
			opserve.reconnectToServers();
			opserve.startAllServers();
			PollingThread pThread = new PollingThread(ini,opserve);
			pThread.setPriority(Thread.NORM_PRIORITY-2);
			pThread.start();
		} catch(Throwable t) {
			t.printStackTrace();
			System.exit(-1);
		}
	}


	/**
	 * Return the map of all valid servers used to access server info
	 * by IP address.
	 * @return the one true map of hosts.
	 */	
	public HostMap getHostMap() {
		return hostMap;
	}

	/**
	 * Return the map of all possible server types for access using the
	 * server type.  The server type dictionary is defined in
	 * the OpServe.ini file and this 'map' holds all the information
	 * about how that is interpreted, such as startup command,
	 * high/low thresholds, min/max instances, etc.
	 * @return the one true map of server types.
	 */	
	public ServerMap getServerMap() {
		return serverMap;
	}

	/**
	 * Return the path of the Operations Directory (ending with a
	 * file separator) containing the servers.ini, passwords, and
	 * .conf/.load files.
	 * @return the Operations Directory path.
	 */	
	public String getLoadDir() {
		return loadDir;
	}

	/**
	 * Return the number of maximum sessions (licensed users) for WebZ.
	 * @return the licensed users for the WebZ servers
	 */
	public int getMaxWebZSessions() {
		return maxWebZLicensedUsers;
	}

	/**
	 * Return the number of maximum sessions (licensed users) for RecordBuilder.
	 * @return the licensed users for the RecordBuilder servers
	 */
	public int getMaxRBSessions() {
		return maxRBLicensedUsers;
	}

	/**
	 * Return the day of the week this server is to be restarted. 0=sunday...
	 * 6=saturday, -1 if not set
	 * @return the planned restart day (if any)
	 */
	public static int restartDay() {
		return(restartDay);
	}

	/**
	 * Return the hour of the day this server is to be restarted.
	 * @return the planned restart hour (if any)
	 */
	public static int restartHour() {
		return(restartHour);
	}

	/**
	 * Return the name of the host this OpServe server is running on.
	 * @return the name, not fully canonical (names sometimes match more
	 *         than one host)
	 */
	public static String getLocalHostName() {
		return(localhost);
	}


	/**
	 * Registers the server described by <code>state</code>.
	 * Receipt of a registration is also counted towards transaction rate
	 * and connected clients, which is the total number of clients connected.
	 * @return the host ID of the registering server's host
	 */
	synchronized public String register(ServerState state) {
		Log.out.println(1, "OpServe", "entering register"); 
		Log.out.println(4, "OpServe.register", state);
		long startTime = System.currentTimeMillis();

		// Start our log of this registration and update the UI synchronously:
		opsAgent.updateTransRate();
		opsAgent.incrConnectedClients();
		opsAgent.beginSession(state.serverType);

		if(serverMap.addServer(state)) {
			// If a new server was added, rewrite the load file for this type of server.
			if(!"opserve".equalsIgnoreCase(state.serverType)) {
				serverMap.writeLoadFile(loadDir, state.serverType, maxWebZLicensedUsers, hostMap);
			}
		}

		// id is sent back to the registering server:
		String id = hostMap.getHostID(state.hostname);
		Log.out.println("");
		Log.out.println("OpServe.register", state.serverType + " registered");
		Log.out.println("Host: " + state.hostname);
		Log.out.println("Port: " + state.serverPort);
		opsAgent.decrConnectedClients();
		opsAgent.responseTime(System.currentTimeMillis() - startTime);
		Log.out.println(1, null, "exiting register"); 
		return(id);
	}

	/**
	 * Unregisters the server described by <code>state</code>. Receipt of
	 * an unregistration is also counted towards transaction rate and
	 * connected clients, which is the total number of clients connected.
	 * The load file is only rewritten while connections are still accepted.
	 */
	synchronized public void unregister(ServerState state) {
		Log.out.println(1, "OpServe", "entering unregister"); 
		Log.out.println(4, "OpServe.unregister", state);
		long startTime = System.currentTimeMillis();

		// Start our log of this unregistration and update the UI synchronously:
		opsAgent.updateTransRate();
		opsAgent.endSession(state.serverType);
		opsAgent.incrConnectedClients();

		if(serverMap.deleteServer(state)) {
			// If a server was successfully deleted, rewrite the load file for this type of server.
			if(AcceptConnections) {
				serverMap.writeLoadFile(loadDir, state.serverType, maxWebZLicensedUsers, hostMap);
			}
		}

		Log.out.println("");
		Log.out.println("OpServe.unregister", state.serverType + " unregistered");
		Log.out.println("Host: " + state.hostname);
		Log.out.println("Port: " + state.serverPort);
		opsAgent.decrConnectedClients();
		opsAgent.responseTime(System.currentTimeMillis() - startTime);
		Log.out.println(1, null, "exiting unregister"); 
	}

	public synchronized void update(ServerState state) {
		Log.out.println(1, "OpServe", "entering update"); 
		Log.out.println(4, "OpServe.update", state);
		long startTime = System.currentTimeMillis();

		// Start our log of this update and update the UI synchronously:
		opsAgent.updateTransRate();
		opsAgent.incrConnectedClients();

		if(serverMap.updateServer(state)) {
			// If a server was successfully updated, rewrite the load file for this type of server.
			if(!state.serverType.equalsIgnoreCase("opserve")) {
				serverMap.writeLoadFile(loadDir,state.serverType,maxWebZLicensedUsers,hostMap);
			}
		}

		// Total up the load average of the servers of the type matching the updating server.
		Vector ssServers = new Vector();
		serverMap.findServers(state.serverType, null, 0, null, ssServers  );
		int serverCount = ssServers.size();
		if( serverCount > 0 )
			{
				// Now total up the 'loadFactor'; servers without one count as 4
				int load = 0;
				for( int i = 0; i < serverCount; i++ )
					{
						SiteSearchServer ssServ = (SiteSearchServer) ssServers.elementAt( i );
						if( ssServ.getState().loadFactor < 1 )
							load += 4;
						else
							load += ssServ.getState().loadFactor;
					}
				// Now divide by the number of servers to get the average load:
				float serverLoad = (float)load / (float)serverCount;

				ServerType st = serverMap.getServerType( state.serverType );

				switch(st.compareToThresholds(serverLoad)) {
					case ServerType.SERVER_LOAD_LOW:
						System.out.println( "Update Server Status: Stopping server of type " +
											"'" + state.serverType + "' for indication " );
						System.out.println(	"that the load(" + serverLoad + ") is below " +
											"the minumum" );
						serverMap.stopServer(state.serverType, hostMap);
						break;
					case ServerType.SERVER_LOAD_OK:
						break;
					case ServerType.SERVER_LOAD_HIGH:
						System.out.println( "Update Server Status: Starting another server of type " + 
											"'" + state.serverType + "' for indication " );
						System.out.println(	"that the load(" + serverLoad + ") is above " +
											"the load maximum" );
						serverMap.startServer(state.serverType, hostMap); 
				}
			}
		opsAgent.decrConnectedClients();
		opsAgent.responseTime(System.currentTimeMillis() - startTime);
		Log.out.println(1, null, "exiting update"); 
	}

	/**
	 * Accepts commands from the MBLOD management console (through socket
	 * connection) and if those commands are parsable, sends them along
	 * for execution.  Logging and updating throughput and response time
	 * are also handled here.  Performance should be quick so that these
	 * numbers are as real-time as possible.
	 * Returns objects per MBLOD command.
	 * @param cmd the full command line with tokens separated by whitespace
	 * (possibly " ", but not null or empty).  The first token should be the
	 * command name and must match the name of a class in the OpServe package
	 * (all lower case, first character capitalized).
	 * @return the command's result, or null if it failed or returned none.
	 */
	public Object uiCmd(String cmd) {
		Log.out.println(1, "OpServe",
						"uiCmd("+cmd+") entered");
		Log.out.println("Incoming command to OpServe: '" + cmd + "'");
		long startTime = System.currentTimeMillis();
		opsAgent.updateTransRate();
		opsAgent.incrConnectedClients();
		try {
			// Start with some sanity tests:
			StringTokenizer cmdTokenizer = new StringTokenizer(cmd);
			if(cmdTokenizer.countTokens() < 1) {
				Log.out.println(8, null, "Invalid number of tokens in command");
				throw new Exception("Invalid command");
			}
			String className = cmdTokenizer.nextToken().toLowerCase();
			className = "ORG.fenrotra.opserve.opserve." + className.substring(0,1).toUpperCase() + className.substring(1);
			Log.out.println(8, null, "Loading " + className); 
			Command theCmd = (Command)classCache.get(className);
			if(theCmd == null) {
				Class c = Class.forName(className);
				theCmd = (Command)c.newInstance();
				classCache.put(className, theCmd);
			}
			Object obj = theCmd.invoke(cmdTokenizer, opserve);
			if(obj != null) {
				Log.out.println(8, null, "uiCmd return value:");
				Log.out.println(8, null, obj);
			}
			Log.out.println(1, null, "uiCmd exited"); 
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			opsAgent.decrConnectedClients();
			opsAgent.responseTime(System.currentTimeMillis() - startTime);
		}
		Log.out.println(1, null, "uiCmd exited"); 
		return(null);
	}

	/**
	 * Constructor for a singleton instance of OpServe takes the
	 * IniFile and sets up the listening socket, maps, logging and licensing.
	 * @param ini the OpServe configuration.
	 */
	private OpServe(IniFile ini) {
		try {
			serverPort = ini.getIntValue("OpServe","Port", 0);
			sSock = new ServerSocket(serverPort);
			serverPort = sSock.getLocalPort();
			
			String rDay = ini.getValue("OpServe", "RestartDay");
			if(rDay != null) {
				if(rDay.toLowerCase().equals("sunday"))
					 restartDay = 0; 
				else if(rDay.toLowerCase().equals("monday"))
					 restartDay = 1; 
				else if(rDay.toLowerCase().equals("tuesday"))
					 restartDay = 2; 
				else if(rDay.toLowerCase().equals("wednesday"))
					 restartDay = 3; 
				else if(rDay.toLowerCase().equals("thursday"))
					 restartDay = 4; 
				else if(rDay.toLowerCase().equals("friday"))
					 restartDay = 5; 
				else if(rDay.toLowerCase().equals("saturday"))
					 restartDay = 6;
			}
			restartHour = ini.getIntValue("OpServe", "RestartHour", -1);
			loadDir = ini.getValue("Operations", "OpsConfigDir");
			if(!loadDir.endsWith(File.separator)) loadDir += File.separator;
        
			// Initialize the maps of hosts and servers.
			hostMap = new HostMap(ini);

			localhost = hostMap.getLocalHostName();
			hostId		= hostMap.getHostID(localhost);

			// OpServe is now set-up enough to log
			initLogging(ini);
      
			// Read various other config files and such:
			initLicense(ini);

			// Initialize the map of server types:
			serverMap = new ServerMap(ini, loadDir);

			// Initialize the map of client commands to handling classes:
			classCache = new Hashtable();
		} catch (Exception e) {
			e.printStackTrace();
			sSock = null;
		}
	}
  
	// Sets up the ServerTrace log and redirects stdout/stderr to it.
	private void initLogging(IniFile ini) throws Exception {
		// Initialize the ServerTrace log:
		Log.out = new ServerLog();
		String level = ini.getValue("ServerTrace","TraceLevel");
		try {
			Log.out.putTraceLevel(Integer.parseInt(level));
		} catch (NumberFormatException nfe) {
			Log.out.putTraceLevel(level);
		} catch (NullPointerException npe) {
			Log.out.putTraceLevel("TRACE_NONE");
		}
		String fileSep = System.getProperty("file.separator");
		String traceDir = ini.getValue("ServerTrace","TraceDirectory");
		if(traceDir == null) {
			traceDir = "";
		} else {
			if(!traceDir.endsWith(fileSep)) traceDir += fileSep;
		}
		String traceFile = ini.getValue("ServerTrace","TraceFile");
		if(traceFile == null) traceFile = "OpServe.log";
		Log.out.open(hostId + "-" + serverPort, traceFile, traceDir);
		System.setOut(Log.out.getLogfile());
		System.setErr(Log.out.getLogfile());
	}

	// Get the values of the license section, or the default if missing or unparsable
	private void initLicense(IniFile ini) {
		String webzLicense = ini.getValue("WebZLicense","MaxSimultaneousUsers");
		String rbLicense   = ini.getValue("RecordBuilderLicense","MaxSimultaneousUsers");
		try {
			if(webzLicense.equalsIgnoreCase("unlimited")) {
				maxWebZLicensedUsers = 99999999;
			} else {
				maxWebZLicensedUsers = Integer.parseInt(webzLicense.trim());
			}
			if(rbLicense.equalsIgnoreCase("unlimited")) {
				maxRBLicensedUsers = 99999999;
			} else {
				maxRBLicensedUsers = Integer.parseInt(rbLicense.trim());
			}
      } catch (Exception e) {
			maxWebZLicensedUsers = 99999999;
			maxRBLicensedUsers   = 99999999;
      }
		if(maxWebZLicensedUsers < 1) {
			System.out.println("OpServe: Error WebZ License limit set to < 1.");
		}
	}


	/**
	 * Starts up the initial server instances for each type if
	 * the number of active instances is less than the minimum.
	 */
	private void startAllServers() {
		for(Enumeration types = serverMap.getTypes(); types.hasMoreElements(); ) {
			String nextType = (String)types.nextElement();
			if( "opserve".equalsIgnoreCase( nextType ) )
				continue;
			if(serverMap.fewerThanMinServers( nextType ) ) {
				serverMap.startServer( nextType, hostMap );
			}
		}
	}
    
    
	/**
	 * Reconnects to all server types.
	 */
	private void reconnectToServers() {
		for(Enumeration types = serverMap.getTypes(); types.hasMoreElements(); ) {
			try {
				String theType = (String)types.nextElement();
				if("OpServe".equalsIgnoreCase(theType)) continue;
				LoadBalancer lb = new LoadBalancer( loadDir, theType );
				int numServers = lb.size();
				for( int i = 0; i < numServers; i++ ) {
					LoadedServer aServer = (LoadedServer) lb.elementAt(i);
					try {
						// Send a poll to this server:
						DataDir dir = new DataDir( OpsManager.ROOT, (byte) 1 );
						dir.daddChar( OpsManager.METHOD, (byte) 0, "poll" );
						BerConnect connection = new BerConnect( aServer.hostname, aServer.opPort );
						BerString result;
						try {
							result = connection.doRequest( new BerString( dir ), true );
						} finally {
							connection.close();
						}

						// Registration can really be done here, unless the server registered since
						// OpServe.conn was written:
						DataDir resultDir = new DataDir( result );
						ServerState state = new ServerState( resultDir );
						if( !serverMap.updateServer( state ) ) serverMap.addServer( state );
						Log.out.println("Adding Server");
					} catch (Exception e) {
						Log.out.println(8, "Unable to reconnect to server -- ok");
					}
				}
				serverMap.writeLoadFile( loadDir, theType, maxWebZLicensedUsers, hostMap);
			} catch (Exception e) {
			}
		}
	}
	

	/** This method attempts to open the stats log. If it is successful,
	 *  it remembers the name of the log and sets any custom log class.
	 *
	 */
	private static final void setupStatsLog( IniFile opserveIni ) {
		String method = "JaSSI.setupStatsLog()";
		statsLogDir   = opserveIni.getValue( "Stats", "statsdirectory" );
		statsLogName  = opserveIni.getValue( "Stats", "statsfileName" );
		statsLogClass = opserveIni.getValue( "Stats", "statsclass" );
		try {
			Class sysClass;
			if(statsLogClass == null) {
				sysClass = Class.forName("ORG.fenrotra.log.StatsLog");
			} else {
				sysClass = Class.forName(statsLogClass);
			}
			StatsLog.out = (StatsLog)sysClass.newInstance();
			if(statsLogDir != null || statsLogName != null ) {
				StatsLog.out.open( OpServe.hostId + "-" + serverPort, statsLogName, statsLogDir);
				StatsLog.out.setrollOverTime(opserveIni.getIntValue("Stats", "rollInterval", 0));
				Log.out.println(64, method,"Stats Log set to log class : " + sysClass.getName());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.out.println("OpServe default stats log open failed.");
		}
	}

	public OpServe(Socket theSocket)
	{
		clientSock = theSocket;
	}
    

	/**
	 * Writes the OpServe.conn file, then accepts incoming connections
	 * while AcceptConnections is set, handing each one to a new
	 * OpRequestThread.
	 */
	public void run()
	{
		try {
		
			String NL = System.getProperty("line.separator");

			// Into the loadDir writes OpServe.conn, containing the following:
			//	[OpServe]
			//	Host=<local-host-name>
			//	Port=<server-port>
			// Failure to write says the file permissions or Operations Directory
			// ini variable is not set right:
			try {
				FileWriter fout = new FileWriter(loadDir + "OpServe.conn");
				fout.write("[OpServe]" + NL);
				fout.write("Host=" + localhost + NL);
				fout.write("Port=" + serverPort + NL);
				fout.close();
				fout = null;
			} catch (Exception e) {
				System.out.println("Unable to write OpServe.conn file, system will not operate");
				System.out.println("Check File Permissions on process owner");
				e.printStackTrace();
				System.exit(12);
			}

			while(AcceptConnections) {
				// Wait for a connection:
				Socket sock = sSock.accept();
				try
				{
					OpRequestThread reqThread = new OpRequestThread(sock, opserve);
					reqThread.start();
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static boolean opServeRunning(IniFile ini) {

		try {
			String connFile = ini.getValue("Operations","OpsConfigDir");
			if(connFile == null) {
				connFile = "";
			} else {
				if(!connFile.endsWith(File.separator)) connFile += File.separator;
			}
			connFile += "OpServe.conn";
			IniFile connIni = new IniFile(connFile);
			String host = connIni.getValue("OpServe","Host");
			int port    = connIni.getIntValue("OpServe","Port",0);
			Socket sock = new Socket(host,port);
			sock.close();
			return(true);
		} catch (Throwable e) {
			return(false);
		}
	}

}

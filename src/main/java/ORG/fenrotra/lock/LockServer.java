/*
 * Runs the lock server. main reads the ini file, which binds the listening socket and sets up
 * logging, stats, the operations client and the package search order. It then builds the shared
 * lock table, starts the housekeeping timer and accepts connections forever, running one
 * LockServer thread per socket. Each thread reads one BER request, passes it to a LockManager
 * together with the shared table and the default lock timeout, writes the reply and closes the
 * socket. Housekeeping rolls the logs over and drops timed-out locks. All this state is static and
 * shared, so initIni must run before anything that reads it.
 */
package ORG.fenrotra.lock;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.ops.OpsClient;
import ORG.fenrotra.stats.Stats;
import ORG.fenrotra.util.CancellableThread;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.util.idleTimer;
import ORG.fenrotra.util.timedObject;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * LockServer.java
 * 
 * Main LockServer Class
 * 
 */

public class LockServer extends CancellableThread
implements timedObject
{
   /**
    * A configured port of 0 lets the system pick one; after binding, this holds the real port.
    */
   private static int port = 0;
   /**
    * Stays "000" unless the operations client supplies a host ID, and it is part of the log name.
    */
   private static String host = "000";
   private static String iniRoot = null;
   private static String opsConfigDir = null;
   /**
    * Milliseconds once initIni has run, like lockTimeout below.
    */
   private static long houseTimer = 0;
   private static long lockTimeout = 0;
   private static int lockHashSize = 100;
   /**
    * Package prefixes in ini order, which LockManager puts in front of the command class name when
    * it builds class names to try.
    */
   private static Vector pkgVector = new Vector(10);
   private static idleTimer timer;
   private static String serverLogName = null;
   private static String serverLogDir = null;
   private static String serverLogClass = null;
   private static String serverTraceLevel;
   private static final String nL = System.getProperty("line.separator");	
   /**
    * Connection for this thread only, set by RunServer before start.
    */
   private Socket newsock;
   /**
    * One table shared by every request thread and by housekeeping; LockIt guards its
    * check-and-insert by synchronizing on it.
    */
   static Hashtable lockTable;
   private static boolean stopGracefulFlag = false;
   private static ServerSocket sock;
   private static OpsClient ops;
    
    
    public static void main(String [] args    )
 	throws Exception
    {
      
	    // With no ini file the server exits with code 4 before anything is bound.
	    if (args.length==0)
	    {
	      	Log.setOut("LockServer");
	    	System.out.println("Usage Error: LockServer inifile");
           	System.out.println("Inifile must be specified to run LockServer.");
	    	System.exit(4);
	    }
	    LockServer l = new LockServer();
	    // Must come before the table and timer are built, since lockHashSize and houseTimer are
	    // read here.
	    initIni(args[0]);
	   
	    lockTable = new Hashtable(lockHashSize);
	    // l is never started as a thread; it only serves as the timedObject whose timerExpired is
	    // called.
	    timer = new idleTimer(l, houseTimer);
            new Thread(timer).start();
	   
      		// Log the successful startup.
            Log.out.println("LockServer.main()", "LockServer ready to accept requests on port = " + port);
    	    // Blocks in the accept loop for the life of the server.
    	    RunServer(port);
    }
   
    /**
     * Handles a single connection: one request in, one reply out.
     */
    public void run()
    {
	    String method = "LockServer.run()";
	    Log.out.println( 1,  method, "Enter method." );
	    try 
	    {
		    BerString berIn = new BerString(newsock.getInputStream());
		    LockManager lm = new LockManager(lockTable, berIn, lockTimeout);
		    // Trace level 64 dumps the decoded request and reply into the log.
		    if( Log.out.traceOn(64) )
		    {
		    	DataDir tmpDir = new DataDir(berIn);
		    	Log.out.println( method, nL + "BER Request In: " );
		    	Log.out.println( "---------------" );
		    	Log.out.println( tmpDir.toString() );
		    } // if
		
		    lm.processCommand();
	    
		    DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(newsock.getOutputStream()));
		    
		    // If no reply was built, the stream is closed with nothing written.
		    if( lm.getBERResponse() != null )
		    {
		    	dout.write(lm.getBERResponse().record());
		    } // if

		    // Closing a socket's output stream also closes the socket, so the later newsock.close
		    // is a second close and does no harm.
		    dout.close();

		    if( Log.out.traceOn(64) )
		    {
	    	    	DataDir tmpDir = new DataDir(lm.getBERResponse());
		    	Log.out.println( method, nL + "BER Response Out: " );
		    	Log.out.println( "----------------" );
	    	    	Log.out.println( tmpDir.toString() );
	    	    } // if
		
	}
	catch(Exception e) 
	{
	    e.printStackTrace();
	}
	// Runs even after a failed request, so the connection is always released.
	try
	    {
			long tstart=System.currentTimeMillis();
			long tend = System.currentTimeMillis();
			newsock.close();
	    }
        catch(Throwable n)
	    {
			Log.out.println(method,"Throwable exception: "+n);
			n.printStackTrace();
	    }
	Log.out.println( 1, method, "Exit method." );
    }
   
   
    /**
     * Get the packagename vector
     *
     * return Vector VectorPackages;
     **/
    public static final Vector getPkgVector()
    {
	    return (pkgVector);
    } // getPkgVector()
    
    /**
     * Get the LockServer host
     *
     * return String host
     **/
    public static final String getHost()
    {
	    return (host);
    } // getHost()
    
    /**
     * Get the LockServer port
     *
     * return int port
     **/
    public static final int getPort()
    {
	    return (port);
    } // getPort()
    
   
    /**
     * timer method
     *
     * Start up housekeeping routines.
     *
     **/
    public void timerExpired()
    {
	    // Clean up unused locks
	    housekeeping();
		     
	    // Restart undercontrol of the idleTimer
	    new Thread(timer).start();
		
   } // timerExpired
    
	
	/**
	 * Main housekeeping method for LockServer.
	 */
	public static final void housekeeping()
	{
		// Called both by timerExpired and by the operations manager.
		String method = "LockServer.housekeeping()";
		Log.out.println( 1,  method, "Enter method." );

		Log.out.println( method, "");
	    Log.out.println( "Housekeeping" );
	    Log.out.println( "------------" );
        long currentTime = System.currentTimeMillis();
        // Both logs roll over using the same timestamp.
        Log.out.rollOver( currentTime );
        Stats.statsOut.rollOver( currentTime );
	    
		long lockTimeout = 0;
		long lockTimeStamp = 0;
		currentTime = 0;
		
		// Keys are collected first and removed in a second pass.
		Enumeration e = lockTable.keys();
		Vector v = new Vector();
		
		while( e.hasMoreElements() )
		{
			String s = (String)e.nextElement();
			Lock tmpLock = (Lock)lockTable.get( s );
			// The null check covers a key whose entry is removed by another thread between keys()
			// and get.
			if( tmpLock != null && tmpLock.timedOut() )
			{
				// getTimeout is in milliseconds, so 30000 prints as 30 seconds.
				Log.out.println("Lock object '"+s+"' timed out after "+(tmpLock.getTimeout()/1000)+" seconds.");
				v.addElement(s);
			} // if timed out
		} // while we have keys
		
		// We dump all our timed out locks here so that we don't touch the Lock table
		// while we are enumerating through it.
		int size = v.size();
		for( int i=0; i<size; i++ )
		{
			String s = (String)v.elementAt(i);		
			lockTable.remove(s);
		} // for each timedout lock.
		
		Log.out.println( 1, method, "Exit method." );
		
	} // End Housekeeping routine
	
	
	/**
	 * Stop the server Gracefully
	 */
	public static final void stopGracefully()
	{
		String method = "LockServer.stopGracefully()";
		Log.out.println( method, "LockServer STOP Gracefully command received." );

		// Set stop flag.
		stopGracefulFlag = true;
		// If the operations client was never created, the failure is caught here and shutdown
		// still goes on.
		try
		{
			ops.unRegister(); // unregister with Operations server
			Stats.statsOut.close();
		} // try
		catch( Exception e )
		{
			e.printStackTrace();
			Log.out.println( method, "LockServer could not shutdown processing." );
		} // catch
		finally
		{
			Log.out.println( method, "LockServer Shutting Down, STOP Graceful Complete." );
			Log.out.close();
		} // finally
		// The process exits with 0 whether or not unregistering and closing the stats log
		// succeeded.
		System.exit(0);
	}
	
	
	
	// private methods ===============================================================================
	

	/**
	 * Reads in and initializes all specified values from ini file.  
	 */
	private static void initIni(String fileString)
	{
		String method = "LockServer.initIni()";
		
		try
		{
			IniFile lockIni = new IniFile(fileString);
			iniRoot = lockIni.getValue("LockServer", "IniFileRoot");
			// With no IniFileRoot set, an absolute ini path supplies its own directory, e.g.
			// /etc/lock/lock.ini gives /etc/lock; a relative path leaves the root null.
			if (iniRoot==null && fileString.startsWith(File.separator))
				iniRoot = fileString.substring(0, fileString.lastIndexOf(File.separator));

			IniFile.setRootDir(iniRoot);
			
			port = lockIni.getIntValue("LockServer", "port", 0);
			// Binding here means a port already in use ends up in the catch below as a
			// BindException.
			sock = new ServerSocket( port );
			port = sock.getLocalPort();
			
			opsConfigDir = lockIni.getValue("Operations", "OpsConfigDir");
			lockHashSize = lockIni.getIntValue("Performance", "LockHashTableSize", 100);
			
			houseTimer = lockIni.getIntValue("Timers", "HouseKeepingInterval", 0);
			// A missing or zero interval defaults to 120 seconds, i.e. 120000 ms after scaling; 30
			// would give 30000.
			if( houseTimer==0 )
				houseTimer = 120;
			houseTimer = houseTimer*1000;
			
			// Given in seconds and stored in ms; a missing key gives 0.
			lockTimeout = lockIni.getIntValue("Timers", "LockTimeout", 0);
			lockTimeout = lockTimeout*1000;

			String opsClassname = lockIni.getValue( "Operations", "class", "ORG.fenrotra.lock.LockOpsManager" );

			boolean registerFlag = false;
			// Any failure here leaves registerFlag false and the server runs without operations
			// support; host stays "000" if the failure comes before getHostID.
			try
			{
				Class opsClass = Class.forName( opsClassname );
				ops = (OpsClient)opsClass.newInstance();
				ops.init(lockIni);
				ops.setSessionCount(0);
				ops.setConnectedClients(0);
				ops.register(port);
				host = ops.getHostID();
				ops.listenForOpsCommands();
				registerFlag = true;
			}
			catch (Exception p)
			{
				// If the operations client can't be set up, run without it.
			}

			// Get our logging started. Note that the LockManager needs to use the logging in order to run.
			setupServerLog(lockIni);
			// Runs after registration, so the stats log gets the final host and port that the
			// server log name also uses.
			setupStatsLog(lockIni);
			// From here on, printStackTrace output and System.out go into the server log.
			System.setOut( Log.out.getLogfile() );
			System.setErr( Log.out.getLogfile() );
			Log.out.println( method, "System Standard error and output redirected to LockServer Log.");

			if( registerFlag )
				Log.out.println( method, "Lock OpsClient registered." );
			else
				Log.out.println( method, "LockServer could not register with OpsClient." );

			String pkgName = null;
			Log.out.println( nL + "LockServer Package Loaded Order:" );
			Log.out.println( "--------------------------------" );

			// Reads package0, package1, and so on, and stops at the first missing key after
			// package0, so a missing package0 alone does not end the scan. Keys 0, 1 and 3 load 0
			// and 1, then stop at 2.
			for (int k=0; ; k++)
			{
				String tmpPkg = new String("package"+k);
				pkgName=lockIni.getValue("PackageOrder", tmpPkg);
				if (pkgName != null)
				{
					pkgVector.addElement(pkgName);
					Log.out.println( tmpPkg + " = " + pkgName );
				}
				else if (k > 0) // stop searching at the first miss after package0.
				{
					break;
				}
			} // for

			// print initialized values.
			printInitValues();
		} // try
		catch( Exception e )
		{
		    	Log.setOut("LockServer");
  			e.printStackTrace();
		    	// Any other failure, including an unreadable ini file, gets the generic message;
		    	// either way the exit code is 12. The port shown is the configured value.
		    	System.out.println( e instanceof java.net.BindException ? "LockServer cannot listen on port " + port + "."
		    		: "LockServer INI file not found or could not be opened." );
		    	System.exit(12);
		}
		
	} // initIni()
	
	
	/**
	 * outputs all initialization values to the Server log.
	 */
	private static final void printInitValues()
	{
		StringBuffer buf = new StringBuffer();


		buf.append( nL + "LockServer Initialization" + nL );
		buf.append( "---------------------------" + nL );
		buf.append( "port                 : " + port + nL );
		buf.append( "hostname             : " + host + nL );
		buf.append( "IniFileRoot          : " + iniRoot + nL );
		// Timers are stored in ms and shown here in seconds.
		buf.append( "HouseKeepingInterval : " + (houseTimer/1000) + " seconds" + nL );
		buf.append( "LockTimeout          : " + (lockTimeout/1000) + " seconds" + nL );
		buf.append( "OpsConfigDir         : " + opsConfigDir + nL );
		buf.append( "serverLogName        : " + serverLogName + nL );
		buf.append( "serverLogDir         : " + serverLogDir + nL );
		buf.append( "serverLogClass       : " + serverLogClass + nL );
		buf.append( "serverTraceLevel     : " + serverTraceLevel + nL );

		Log.out.println( buf );
		
	}

	
	private static final void setupServerLog(IniFile lockIni)
	{
		String method = "LockServer.setupServerLog()";

		serverTraceLevel = lockIni.getValue("ServerTrace", "traceLevel");
		serverLogDir = lockIni.getValue("ServerTrace", "tracedirectory");
		serverLogName = lockIni.getValue("ServerTrace", "tracefileName");
		serverLogClass = lockIni.getValue("ServerTrace", "traceclass");
		try
		{
			Class sysClass;
			// A missing traceclass falls back to the default server log class.
			if (serverLogClass == null)
				sysClass = Class.forName("ORG.fenrotra.log.ServerLog");
			else
				sysClass = Class.forName(serverLogClass);

			Log.out = (Log)sysClass.newInstance();
			// The log is named after host and port, e.g. "000-4000" when registration failed.
			Log.out.open(host+"-"+port, serverLogName, serverLogDir);
			Log.out.setrollOverTime(lockIni.getIntValue("ServerTrace", "rollInterval", 0));
			Log.out.putTraceLevel(serverTraceLevel);
    	    Log.out.println(64, method, "Server Log set to log class : " + sysClass.getName());
    	
		} // try
		catch (Exception e)
		{
			e.printStackTrace();
			
			// The fallback skips rollInterval; if even the default class fails, the server exits
			// with 12.
			try
			{
				// This should always be in there.
				Class sysClass = Class.forName("ORG.fenrotra.log.ServerLog");

				Log.out = (Log)sysClass.newInstance();
				Log.out.open(host+"-"+port, serverLogName, serverLogDir);
				Log.out.putTraceLevel(serverTraceLevel);
    	    	    		Log.out.println(64, method, "Server log set to default log class : ORG.fenrotra.log.ServerLog");
			} // try
			catch( Exception f )
			{
		   	 	Log.setOut("LockServer");
  				f.printStackTrace();
		    		System.out.println( "LockServer default server logging failed." );
		    		System.out.println( "LockServer was not started." );
		    		System.exit(12);
			} // catch
		} // catch
	}
	
	
	private static final void setupStatsLog(IniFile lockIni)
	{
		String method = "LockServer.setupStatsLog()";
		
		String statsLogClass = lockIni.getValue("Stats", "statsclass");

		try
		{
			Class sysClass;
			// With no statsclass configured, the default stats class is used.
			if( statsLogClass == null )
				sysClass = Class.forName("ORG.fenrotra.stats.JaSSIUserStats"); // sets default log class
			else
				sysClass = Class.forName(statsLogClass);

		    	Stats.statsOut = (Stats)sysClass.newInstance();
		    	Log.out.println(method, "Stats class : " + sysClass.getName());
    	    	
		    	Stats.statsOut.open(lockIni, host, port);
		}
		catch (Exception e)
		{
			 e.printStackTrace();
		    	Log.out.println( "LockServer default stats log open failed.");
		}
	
	}
	

   private static void RunServer(int port)
   {
      try
        {
	   // Each accepted socket gets a new LockServer thread, and newsock is set before start so run
	   // can see it.
	   while(true)
	       {
		  Socket newsock =sock.accept();
		  LockServer thr = new LockServer();
		  thr.newsock = newsock;
	          thr.start();
	       }
        } catch (IOException e)
	  {	 
	     Log.out.println("LockServer could not bind to port " + port + ".");
	     return;
          }
	
   }
   
}

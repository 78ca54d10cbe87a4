package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.log.Log;

import java.io.File;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implementation of the TERM (terminate) command.
 */
public class Term implements Command
{

  public Object invoke(StringTokenizer paramTokenizer, OpServe opserve)
		  throws Exception
  {
    Log.out.println(1,null,"invoke entered");
    try {
      // Stop the OpServe connection server so that we don't get any
      // more starters coming up
      OpServe.AcceptConnections = false;
      // Delete the Operations connection file
      File f = new File(opserve.getLoadDir()+"OpServe.conn");
      // getLoadDir() is joined with no separator, so it has to end in one.
      if (f.exists()) {
          Log.out.println("Deleting the Operations connection file: "+f);
          // A failed delete is only logged, and shutdown continues.
          if (!f.delete()) {
            Log.out.println("Unable to delete file: "+f);
            Log.out.println("Check file permissions before proceeding " +
                            "to restart the system.");
          }
      }
      ServerMap serverMap = opserve.getServerMap();
	  
      // Get a vector of all servers whose type name is not "OpServe"
      Vector servers = new Vector();
      Enumeration theTypes = serverMap.getTypes();
      while (theTypes.hasMoreElements()) {
        String aType = (String)theTypes.nextElement();
	// Servers of type OpServe are left out of the stop list.
	if (!"OpServe".equalsIgnoreCase(aType))
          serverMap.findServers(aType, null, 0, null, servers);
      }
      int numServers = servers.size();
	  
      // Iterate through all the servers and stop them
      for (int i = 0; i < numServers; i++) {
        // Each server has its own try, so one failure does not skip the rest.
        try {
          SiteSearchServer ssServer = 
                (SiteSearchServer)servers.elementAt(i);
	  String ssServerType=ssServer.getState().serverType.toLowerCase();
          ssServer.stop(SiteSearchServer.STOP_IMMEDIATELY);
        } catch (Exception e) { }
      }
      
      // Sleep for a bit
      Thread.currentThread();
      // Load files are removed only after every stop request has been sent and a fixed 4000 ms
      // pause.
      Thread.sleep(4000);
      
      // Iterate through all the servers and delete their load files
      for (int i = 0; i < numServers; i++) {
	try {
          SiteSearchServer ssServer =
                (SiteSearchServer)servers.elementAt(i);
	  // All servers of one type share one file, e.g. type "ZServer" gives "zserver.load". Later
	  // servers of that type find it already gone.
	  String ssServerType=ssServer.getState().serverType.toLowerCase();
	  // Delete the load file
	  f = new File(opserve.getLoadDir()+ssServerType+".load");
	  if (f.exists()) {
              Log.out.println("Deleting server load file: "+f);
              if (!f.delete()) {
	        Log.out.println("Unable to delete file: "+f);
                Log.out.println("Check file permissions before proceeding "+
                                "to restart the system.");
              }
          }
	} catch (Exception e) { }
      }
    } catch (Exception e) { }
	  
    Log.out.println("OpServe shutting down.");
    // Log the termination before exit
    Log.out.println(1,null,"Server Terminating");
    Log.out.close();
    // Always reached, because the outer catch swallows any earlier failure. The log is closed
    // first.
    System.exit(0);
	  
    // Shouldn't ever get here
    return null;
  }

}

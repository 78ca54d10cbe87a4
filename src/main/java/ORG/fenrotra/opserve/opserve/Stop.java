package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.log.Log;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implementation of the stop command.
 * <p>
 * This implementation offers three forms
 * of the stop command.
 * <dl>
 * <dt>-t type-specifier type </dt><dd>Stop all servers that have a type name equal to the given type.</dd>
 * <dt>-s server-specifier server </dt><dd>Stop a single server whose name matches the given host name and port</dd>
 * <dt>-g group-specifier group </dt><dd>Stop all servers that belong to the given load group</dd>
 * </dl>
 */
public class Stop implements Command
{

  /**
   * Like the other invoke methods, this one treats the StringTokenizer as
   * coming from an entire command line.
   */
  public Object invoke(StringTokenizer paramTokenizer, OpServe opserve)
		  throws Exception
  {
    Log.out.println(1,null,"invoke entered");
    // Process the command specified by the given tokens
    if (paramTokenizer.countTokens() < 2)
	    throw new Exception("Bad token count in stop command");
    // At least two tokens are required: the form flag and its argument. The flag is matched
    // without regard to case.
    String paramSpecifier = paramTokenizer.nextToken();
    // By type
    if ("-t".equalsIgnoreCase(paramSpecifier)) {
      stopByType(paramTokenizer, opserve);
    }
    // By server
    else if ("-s".equalsIgnoreCase(paramSpecifier)) {
      stopByServer(paramTokenizer, opserve);
    }
    // By load group
    else if ("-g".equalsIgnoreCase(paramSpecifier)) {
      stopByGroup(paramTokenizer, opserve);
    }
    // Unrecognized
    else
    {
	  throw new Exception("Unrecognized param type specifier");
    }
    Log.out.println(1,null,"invoke exited");
	return null;
  }
  
  private void stopByType(StringTokenizer paramTokenizer, OpServe opserve)
		  throws Exception
  {
	  // Get the server type token
	if (paramTokenizer.countTokens() < 1)
	    throw new Exception("Bad token count in stopByType");
    String type = paramTokenizer.nextToken().trim();
    
    // Get the server map and host map
    ServerMap serverMap = opserve.getServerMap();
    HostMap hostMap = opserve.getHostMap();
    // Update the server map for the latest host load values
    hostMap.updateLoads(serverMap);
    // Stop the servers
    stopServerByType(type, opserve);
  }

  private void stopByServer(StringTokenizer paramTokenizer, OpServe opserve)
		  throws Exception
  {
    // Get the host name and port tokens
    if (paramTokenizer.countTokens() < 1)
	    throw new Exception("Bad token count in stopByServer");
    // nextToken(":") replaces the delimiter set from here on. " host1:2100" gives host "host1",
    // and the next token, "2100", is read up to a colon. A missing port throws
    // NoSuchElementException and a non-number throws NumberFormatException; both reach the caller.
    String host = paramTokenizer.nextToken(":").trim();
    int port = Integer.parseInt(paramTokenizer.nextToken().trim());
    
    // Find the matching server
    Vector servers = new Vector();
    ServerMap serverMap = opserve.getServerMap();
    // Only the first matching server is stopped.
    serverMap.findServers(null, host, port, null, servers);

    // If there is a matching server, stop it
    if (servers.size() > 0) {
      SiteSearchServer ssServer = (SiteSearchServer)servers.elementAt(0);
      // Stop the server
      ssServer.stop(SiteSearchServer.STOP_IMMEDIATELY);
      // Delete the site search server from the servermap
      ssServer.delete();
      // Update the host loads
      opserve.getHostMap().increaseLoad(host, -1);
      // Write the load file
      String aType = ssServer.getState().serverType;
      // The load file is written after the server is stopped and deleted.
      serverMap.writeLoadFile(opserve.getLoadDir(),
			      aType,
			      opserve.getMaxWebZSessions(),
			      opserve.getHostMap());
    }
    // If there is no matching server, we fail silently.
  }


  private void stopByGroup(StringTokenizer paramTokenizer, OpServe opserve)
		  throws Exception
  {
    // Get the load group token
    if (paramTokenizer.countTokens() < 1)
	    throw new Exception("Bad token count in stopByGroup");
    String group = paramTokenizer.nextToken();
    
    // Get the server map and host map
    ServerMap serverMap = opserve.getServerMap();
    HostMap hostMap = opserve.getHostMap();
    // Update the server map for the latest host load values
    hostMap.updateLoads(serverMap);
	  
    // Get the types in the given load group
    Vector types = serverMap.groupMembers(group);
    // Iterate through all matching types
    int numTypes = types.size();
    for (int i = 0; i < numTypes; i++) {
      // Every server of each member type is stopped, one type after another.
      stopServerByType((String)types.elementAt(i), opserve);
    }
  }

  private void stopServerByType(String type, OpServe opserve)
	  throws Exception
  {
    // Get the servermap and hostmap from the OpServe object
    ServerMap serverMap = opserve.getServerMap();
    HostMap hostMap = opserve.getHostMap();
    
    // Find the matching starters and servers
    Vector starters = new Vector();
    serverMap.findStarters(type, null, starters);
    float maxLoad = -Integer.MAX_VALUE;
    Starter maxStarter = null;
    int numStarters = starters.size();
    
    // Iterate through all the starters
    for (int i = 0; i < numStarters; i++)
    {
      Starter aStarter = (Starter)starters.elementAt(i);
      // The loop ends only when delete() takes the server off this starter's list. If it did not,
      // the same index would be picked again.
      while (aStarter.numServers() > 0)
      {
        // Stop the last one in the set. It will be the one that most recently
        // entered service, I suppose.
        SiteSearchServer ssServer = 
                aStarter.getServer(aStarter.numServers() - 1);
        
        // While starts are pending, the index is past the end of the list and getServer() returns
        // null. Pending servers are therefore left running.
        if (ssServer != null) {
		    // Stop the server
          ssServer.stop(SiteSearchServer.STOP_IMMEDIATELY);
          // Delete the site search server from the servermap
          ssServer.delete();
          // Update the host loads
		  hostMap.increaseLoad(aStarter.getHost(), -1);
            // Write the load file
          String aType = ssServer.getState().serverType;
          serverMap.writeLoadFile(opserve.getLoadDir(),
                            aType,
                            opserve.getMaxWebZSessions(),
			    opserve.getHostMap());
        }
        // Servers still coming on line have no entry yet
        else break;
      }
    }
  }
  
}

package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.log.Log;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implementation of the update command.
 * <p>
 * This implementation offers four forms of
 * the update command.
 * <dl>
 * <dt>-a</dt><dd>Update all servers</dd>
 * <dt>-t <type-specifier> type</dt><dd>Update all servers that have a type name equal to type.</dd>
 * <dt>-s <server-specifier> server</dt><dd>Update a single server whose name matches the given host name and port</dd>
 * <dt>-g <group-specifier> group</dt><dd>Update all servers that belong to the given load group</dd>
 * </dl>
 */
public class Update implements Command
{

  public Object invoke(StringTokenizer paramTokenizer, OpServe opserve)
		  throws Exception
  {
    Log.out.println(1,null,"invoke entered");
    // If there are no tokens, just update all servers
    if (paramTokenizer.countTokens() < 1) {
      // With no arguments, the command behaves like -a.
      updateAll(opserve);
    }
    // Tokens were specified, sort out the different kinds of update
    // commands
    else
    {
      String cmdSpecifier = paramTokenizer.nextToken();
    
      // Update all
      if ("-a".equalsIgnoreCase(cmdSpecifier)) {
          updateAll(opserve);
      }
      // Update by server type
      else if ("-t".equalsIgnoreCase(cmdSpecifier)) {
          updateByType(paramTokenizer, opserve);
      }
      // Update by load group
      else if ("-g".equalsIgnoreCase(cmdSpecifier)) {
          updateByGroup(paramTokenizer, opserve);
      }
      // Update by server
      else if ("-s".equalsIgnoreCase(cmdSpecifier)) {
          updateByServer(paramTokenizer, opserve);
      }
      else
          throw new Exception("Unrecognized token in Update");
    }
    Log.out.println(1,null,"invoke exited");
    return null;
  }
  
  private void updateAll(OpServe opserve) throws Exception
  {
    ServerMap serverMap = opserve.getServerMap();
    Vector servers = new Vector();
    // Null and 0 act as wildcards. Update all sends no extra command text.
    serverMap.findServers(null, null, 0, null, servers);
    update(servers,opserve,null);		
  }

  private void updateByType(StringTokenizer paramTokenizer, OpServe opserve)
	  throws Exception
  {
    if (paramTokenizer.countTokens() < 1)
	throw new Exception("Missing token in updateByType");
    String type = paramTokenizer.nextToken();
    Vector servers = new Vector();
    ServerMap serverMap = opserve.getServerMap();
    serverMap.findServers(type, null, 0, null, servers);
    // Any tokens after the type become the command text passed to each server.
    update(servers,opserve,paramTokenizer);
  }
  
  private void updateByGroup(StringTokenizer paramTokenizer, OpServe opserve)
	  throws Exception
  {
    if (paramTokenizer.countTokens() < 1)
	throw new Exception("Missing token in updateByGroup");
    String group = paramTokenizer.nextToken();
    Vector servers = new Vector();
    ServerMap serverMap = opserve.getServerMap();
    serverMap.findServers(null, null, 0, group, servers);
    update(servers,opserve,paramTokenizer);
  }
  
  private void updateByServer(StringTokenizer paramTokenizer, OpServe opserve) 
	  throws Exception
  {
    if (paramTokenizer.countTokens() < 1)
	throw new Exception("Missing token in updateByServer");
    // Split the remaining token string on ":" to get the host and port
    // tokens
    String host = paramTokenizer.nextToken(":").trim();
    // The ":" delimiter set above stays in effect. A command after the port therefore has to
    // follow another colon, as in "host1:2100:reload". After a space, it stays in the port token
    // and parseInt throws.
    int port = Integer.parseInt(paramTokenizer.nextToken().trim());
    Vector servers = new Vector();
    ServerMap serverMap = opserve.getServerMap();
    serverMap.findServers(null, host, port, null, servers);
    update(servers,opserve,paramTokenizer);
  }
  
  private void update(Vector servers, OpServe opserve,
		      StringTokenizer paramTokenizer)
              throws Exception
  {
    String command=null;
    StringBuffer cbuf=null;
    // A null tokenizer gives a null command. A tokenizer with no tokens left gives an empty
    // string, not null.
    if (paramTokenizer != null) {
      cbuf = new StringBuffer();
      while (paramTokenizer.hasMoreTokens()) {
        cbuf.append(paramTokenizer.nextToken());
	// Every token gets a trailing space, so tokens "a" and "b" give "a b ".
	cbuf.append(" ");
      }
      command = cbuf.toString();
      System.out.println("Update command: "+command);
    }
    Vector theTypes = new Vector();
    int numServers = servers.size();
	  
    // Iterate through all servers in the vector
    for (int i = 0; i < numServers; i++)
    {
      // There is no catch around a single server, so an exception here skips all the servers after
      // it.
      SiteSearchServer ssServer = (SiteSearchServer)servers.elementAt(i);
	    
      // Update the server, with its optional command
      ssServer.update(command);
      String ssServerType=ssServer.getState().serverType.toLowerCase();
      if (!ssServerType.equalsIgnoreCase("opserve") &&
          !theTypes.contains(ssServerType))
        theTypes.addElement(ssServerType);
    }
  }
}

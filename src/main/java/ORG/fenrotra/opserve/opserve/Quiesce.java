package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.log.Log;

import java.util.StringTokenizer;
import java.util.Vector;

/**
** <B>Quiesce</B> is the Command that implements the <tt>quiesce</tt> command of the OpServe class.
** This command quiesces one or more site_search servers.
** @see ORG.fenrotra.opserve.opserve.OpServe OpServe
*/

public class Quiesce implements Command
{
/**
** Implementation of the Command interface.
*/
public Object invoke(StringTokenizer cmd, OpServe opserve)
throws Exception
{
	Log.out.println(1, null, "invoke entered");

	// With no arguments the command behaves like "-a" and quiesces every server.
	if (cmd.countTokens() < 1){
		this.quiesceAll(opserve);
	}
	else {
		String cmdSpecifier = cmd.nextToken();

		if ("-a".equalsIgnoreCase(cmdSpecifier))
			this.quiesceAll(opserve);
		else if ("-t".equalsIgnoreCase(cmdSpecifier))
			this.quiesceByType(cmd, opserve);
		else if ("-g".equalsIgnoreCase(cmdSpecifier))
			this.quiesceByGroup(cmd, opserve);
		else if ("-s".equalsIgnoreCase(cmdSpecifier))
			this.quiesceByServer(cmd, opserve);
		else
			throw new Exception("Unrecognized token in quiesce command");
	}

	Log.out.println(1, null, "invoke exited");
	return null;
}

//-----------------------------------------------------------------------------
/**
** Quiesces ALL the servers registered with this OpServe.
*/
private void quiesceAll(OpServe opserve)
throws Exception 
{
	// Build a Vector of all the ssServers registered in this
	// ServerMap.
	Vector servers = new Vector();
	ServerMap serverMap = opserve.getServerMap();
	// Null type, host and group with port 0 collect every registered server.
	serverMap.findServers(null, null, 0, null, servers);
	
	// Quiesce the servers...
	this.quiesce(servers, opserve);

}

// quiesceAll //

//-----------------------------------------------------------------------------
/**
* Quiesce by type.
*/
private void quiesceByType(StringTokenizer cmd, OpServe opserve) throws Exception{

	// Get the server type...
	if (cmd.countTokens() < 1)
		throw new Exception("Missing token in quiesceByType");
	String type = cmd.nextToken();

	// Get all the servers for that type
	Vector servers = new Vector();
	ServerMap serverMap = opserve.getServerMap();
	serverMap.findServers(type, null, 0, null, servers);
	this.quiesce(servers, opserve);
}

//-----------------------------------------------------------------------------
/**
* Quiesce by group.
*/
private void quiesceByGroup(StringTokenizer cmd, OpServe opserve) throws Exception{

	// Get the server group...
	if (cmd.countTokens() < 1)
		throw new Exception("Missing token in quiesceByGroup");
	String group = cmd.nextToken();

	// Get all the servers for that group
	Vector servers = new Vector();
	ServerMap serverMap = opserve.getServerMap();
	serverMap.findServers(null, null, 0, group, servers);
	this.quiesce(servers, opserve);
}


//-----------------------------------------------------------------------------
/**
* Quiesce a single server given as host:port.
*/
private void quiesceByServer(StringTokenizer cmd, OpServe opserve) throws Exception{

	// Get the server host
	if (cmd.countTokens() < 1)
		throw new Exception("Missing token in quiesceByServer");
	// Switches the delimiters to ":" so the next token is the port. For "-s host1:2100" this
	// yields "host1" and 2100. A missing or non-numeric port throws.
	String host = cmd.nextToken(":").trim();
	int port = Integer.parseInt(cmd.nextToken().trim());

	// Get the servers at that host and port
	Vector servers = new Vector();
	ServerMap serverMap = opserve.getServerMap();
	serverMap.findServers(null, host, port, null, servers);
	this.quiesce(servers, opserve);
}

//-----------------------------------------------------------------------------
/**
* Performs the actual quiesce on the servers.
*/
private void quiesce(Vector servers, OpServe opserve){

	// A failure at one server is printed and the remaining servers are still quiesced and their
	// load files written; the first quiesce failure is then reported to invoke.
	Exception failure = null;
	try {
		// Now quiesce and collect the types of the quiesced servers
		Vector theTypes = new Vector();
		
		int numServers = servers.size();
		for(int i = 0; i < numServers; i++){
			SiteSearchServer ssServer = (SiteSearchServer)servers.elementAt(i);

			// Quiesce the server
			try {
				ssServer.quiesce();
			}
			catch (Exception e){
				e.printStackTrace();
				if (failure == null)
					failure = e;
				continue;
			}

			// Add to the list of types if needed
			String ssServerType = ssServer.getState().serverType.toLowerCase();
			// Lowercased so types differing only in case are listed once. The opserve type gets no
			// load file.
			if (!ssServerType.equalsIgnoreCase("opserve")){
				if (!theTypes.contains(ssServerType))
					theTypes.addElement(ssServerType);
			}
		}

		// For each type, write a load file so the site_search master can see the changes
		ServerMap serverMap = opserve.getServerMap();
		HostMap hostMap = opserve.getHostMap();
		String loadDir = opserve.getLoadDir();
		int maxWebZSessions = opserve.getMaxWebZSessions();

		int numTypes = theTypes.size();
		for (int i = 0; i < numTypes; i++){
			// Load files for every type use the WebZ session limit.
			serverMap.writeLoadFile(loadDir, (String)theTypes.elementAt(i), maxWebZSessions, hostMap);
		}
	}
	catch (Exception e){
		e.printStackTrace();
	}
	if (failure != null)
		throw new RuntimeException("Quiesce failed: " + failure.getMessage());
}  // quiesce //
}  // end of Quiesce //

package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.log.Log;

import java.util.StringTokenizer;
import java.util.Vector;

/**
** <B>Poll</B> is the Command that implements the <tt>poll</tt> command of the OpServe class.
** This command polls one or more site_search servers for their current state.
** @see ORG.fenrotra.opserve.opserve.OpServe OpServe
*/

public class Poll implements Command
{
/**
** Implementation of the Command interface.
* @param cmd StringTokenizer that contains the params for the command.
* @param opserve OpServe instance to use for data.
*/
public Object invoke(StringTokenizer cmd, OpServe opserve) throws Exception {
	Log.out.println(1, null, "invoke entered");

	// With no arguments the command behaves like "-a" and polls every registered server.
	if (cmd.countTokens() < 1){
		this.pollAll(opserve);
	}
	else {
		String cmdSpecifier = cmd.nextToken();

		if ("-a".equalsIgnoreCase(cmdSpecifier))
			this.pollAll(opserve);
		else if ("-t".equalsIgnoreCase(cmdSpecifier)){
			this.pollByType(cmd, opserve);
		}
		else if ("-s".equalsIgnoreCase(cmdSpecifier)){
			this.pollByServer(cmd, opserve);
		}
		else if ("-g".equalsIgnoreCase(cmdSpecifier)){
			this.pollByGroup(cmd, opserve);
		}
		else {
			// An unknown flag throws before any server is polled.
			throw new Exception("Unrecognized token in poll command");
		}
	}

	Log.out.println(1, null, "invoke exited");
	return null;
}

//-----------------------------------------------------------------------------
/**
** Polls ALL the servers registered with this OpServe
*/
private void pollAll(OpServe opserve)
throws Exception
{
	// Build a Vector of all the ssServers registered in this
	// ServerMap.
	Vector ssServers = new Vector();
	ServerMap serverMap = opserve.getServerMap();
	// Null type, host and group with port 0 leave every criterion unset, so all registered servers
	// are collected.
	serverMap.findServers(null, null, 0, null, ssServers);
	
	// Poll the servers...
	this.poll(ssServers, opserve);

}

// pollAll //

//-----------------------------------------------------------------------------
/**
* Polls by type.
*/
private void pollByType(StringTokenizer cmd, OpServe opserve) throws Exception{

	// Get the server type...
	if (cmd.countTokens() < 1)
		throw new Exception("Bad token count in pollByType");
	String type = cmd.nextToken();

	// Get all the servers for that type
	Vector ssServers = new Vector();
	ServerMap serverMap = opserve.getServerMap();
	serverMap.findServers(type, null, 0, null, ssServers);
	this.poll(ssServers, opserve);
}


//-----------------------------------------------------------------------------
/**
* Polls a single server given as host:port.
*/
private void pollByServer(StringTokenizer cmd, OpServe opserve) throws Exception{
	// Get the server host...
	if (cmd.countTokens() < 1)
		throw new Exception("Bad token count in pollByServer");
	// nextToken(":") switches the tokenizer's delimiters to ":" from here on, so the next call
	// returns the port. For "-s host1:2100" this yields "host1", then "2100". A missing port
	// throws NoSuchElementException, and a non-numeric port throws NumberFormatException.
	String host = cmd.nextToken(":").trim();
	
	int port = Integer.parseInt(cmd.nextToken().trim());

	// Get the servers at that host and port
	Vector ssServers = new Vector();
	ServerMap serverMap = opserve.getServerMap();
	serverMap.findServers(null, host, port, null, ssServers);
	this.poll(ssServers, opserve);

}

//-----------------------------------------------------------------------------
/**
* Polls by group.
*/
private void pollByGroup(StringTokenizer cmd, OpServe opserve) throws Exception{

	// Get the server group...
	if (cmd.countTokens() < 1)
		throw new Exception("Bad token count in pollByType");
	String group = cmd.nextToken();

	// Get all the servers for that group
	Vector ssServers = new Vector();
	ServerMap serverMap = opserve.getServerMap();
	serverMap.findServers(null, null, 0, group, ssServers);
	this.poll(ssServers, opserve);
}

//-----------------------------------------------------------------------------
/**
* Performs the actual poll on the servers.
*/
private void poll(Vector ssServers, OpServe opserve) throws Exception{
	// Now poll and collect the types of the polled servers
	Vector theTypes = new Vector();

	int numServers = ssServers.size();

	for(int i = 0; i < numServers; i++){
		SiteSearchServer ssServer = (SiteSearchServer)ssServers.elementAt(i);
		ssServer.poll(Integer.MIN_VALUE);
		// Types are lowercased so the duplicate check below treats "WebZ" and "webz" as one type.
		String ssServerType = ssServer.getState().serverType.toLowerCase();
		// The opserve type gets no load file.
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
		// Load files are written only after every server has been polled, so each file reflects
		// all of this command's polls.
		serverMap.writeLoadFile(loadDir, (String)theTypes.elementAt(i), maxWebZSessions, hostMap);
	}
}  // poll //
}  // end of Poll //

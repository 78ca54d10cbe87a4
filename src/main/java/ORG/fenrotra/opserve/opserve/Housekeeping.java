/*
 * Handles the housekeeping ops command. The first token picks all servers (-a or none), a type, a
 * group or a single host:port. findServers gathers the matching SiteSearchServer objects, and
 * houseKeep calls houseKeeping on each one. After the loop it rewrites one load file per distinct
 * non-opserve server type it saw, using the load directory, host map and getMaxWebZSessions value
 * held by OpServe.
 */
package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.log.Log;

import java.util.StringTokenizer;
import java.util.Vector;

public class Housekeeping implements Command {
	public Object invoke(StringTokenizer tok, OpServe opserve) throws Exception {
		Log.out.println(1, null, "invoke entered");
		// With no arguments the command behaves like -a.
		if (tok.countTokens() < 1)
			houseKeepAll(opserve);
		else {
			String cmdSpecifier = tok.nextToken();
			if ("-a".equalsIgnoreCase(cmdSpecifier))
				houseKeepAll(opserve);
			else if ("-t".equalsIgnoreCase(cmdSpecifier))
				houseKeepByType(tok, opserve);
			else if ("-g".equalsIgnoreCase(cmdSpecifier))
				houseKeepByGroup(tok, opserve);
			else if ("-s".equalsIgnoreCase(cmdSpecifier))
				houseKeepByServer(tok, opserve);
			else
				throw new Exception ("Unrecognized token in Housekeeping");
		}
		Log.out.println(1, null, "invoke exited");
		return null;
	}

	private void houseKeepAll(OpServe opserve) throws Exception {
		ServerMap serverMap = opserve.getServerMap();
		Vector servers = new Vector();
		serverMap.findServers((String)null, 
							  (String)null, 
							  0, 
							  (String)null, 
							  servers);
		houseKeep(servers, opserve);
	}

	private void houseKeepByType(StringTokenizer tok, OpServe opserve) 
		throws Exception 
	{
		if (tok.countTokens() < 1)
			throw new Exception ("Bad token count in houseKeepByType");
		String type = tok.nextToken();
		Vector servers = new Vector();
		ServerMap serverMap = opserve.getServerMap();
		serverMap.findServers(type, (String)null, 0, (String)null, servers);
		houseKeep(servers, opserve);
	}

	private void houseKeepByGroup(StringTokenizer tok, OpServe opserve)
		throws Exception 
	{
		if (tok.countTokens() < 1)
			throw new Exception ("Bad token count in houseKeepByGroup");
		String group = tok.nextToken();
		Vector servers = new Vector();
		ServerMap serverMap = opserve.getServerMap();
		serverMap.findServers((String)null, (String)null, 0, group, servers);
		houseKeep(servers, opserve);
	}

	private void houseKeepByServer(StringTokenizer tok, OpServe opserve) 
		throws Exception 
	{
		// Only one token is required, because host and port both come from that single token split
		// at the colon, as in "-s alpha:2100". Input with no colon leaves no port token, and
		// nextToken throws.
		if (tok.countTokens() < 1)
			throw new Exception ("Bad token count in houseKeepByServer");
		String host = tok.nextToken(":").trim();
		int port = Integer.parseInt(tok.nextToken(": "));
		Vector servers = new Vector();
		ServerMap serverMap = opserve.getServerMap();
		serverMap.findServers((String)null, host, port, (String)null, servers);
		houseKeep(servers, opserve);
	}

	/**
	 * If any houseKeeping call throws, the loop stops and no load file is written for any type.
	 */
	private void houseKeep(Vector servers, OpServe opserve) throws Exception {
		Vector theTypes = new Vector();
		int numServers = servers.size();
		for (int i = 0; i < numServers; i++) {
			SiteSearchServer ssServer = (SiteSearchServer) servers.elementAt(i);
			ssServer.houseKeeping();
			
			// Lowercasing before contains keeps one entry per type regardless of case; for example
			// Web, WEB and web give one load file for web. Servers of type opserve are housekept
			// but get no load file.
			String ssServerType = ssServer.getState().serverType.toLowerCase();
			if (!ssServerType.equalsIgnoreCase("opserve") && 
				!theTypes.contains(ssServerType))
				theTypes.addElement(ssServerType);
		}
		ServerMap serverMap = opserve.getServerMap();
		HostMap hostMap = opserve.getHostMap();
		String loadDir = opserve.getLoadDir();
		int maxWebZSessions = opserve.getMaxWebZSessions();
		int numTypes = theTypes.size();
		for (int i = 0; i < numTypes; i++)
			serverMap.writeLoadFile(loadDir,
						   (String) theTypes.elementAt(i),
						   maxWebZSessions, 
						   hostMap);
	}
}

/*
 * Handles the activate ops command. The first token picks which servers to act on: none or -a for
 * all, -t for a type, -g for a group, -s for a host:port. A matching ServerMap.findServers call
 * fills a Vector with SiteSearchServer objects, and activate() calls activate on each one.
 * Afterwards one load file is rewritten for every distinct server type touched, so the load files
 * reflect the newly activated servers.
 */
package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.log.Log;

import java.util.StringTokenizer;
import java.util.Vector;

public class Activate implements Command {
	public Object invoke(StringTokenizer tok, 
						 OpServe opserve) throws Exception 
	{
		Log.out.println(1, null, "invoke entered");
		// With no arguments the command behaves like -a.
		if (tok.countTokens() < 1)
			activateAll(opserve);
		else {
			String cmdSpecifier = tok.nextToken();
			if ("-a".equalsIgnoreCase(cmdSpecifier))
				activateAll(opserve);
			else if ("-t".equalsIgnoreCase(cmdSpecifier))
				activateByType(tok, opserve);
			else if ("-g".equalsIgnoreCase(cmdSpecifier))
				activateByGroup(tok, opserve);
			else if ("-s".equalsIgnoreCase(cmdSpecifier))
				activateByServer(tok, opserve);
			else 
				throw new Exception ("Unrecognized token in Activate");
		}
		Log.out.println(1, null, "invoke exited");
		return null;
	}

	/**
	 * Passes null and 0 for every criterion, so findServers is given no filter.
	 */
	private void activateAll(OpServe opserve) throws Exception {
		ServerMap serverMap = opserve.getServerMap();
		Vector servers = new Vector();
		serverMap.findServers((String) null, 
							  (String) null, 
							 0, 
							 (String) null, 
							 servers);
		activate(servers, opserve);
	}

	private void activateByType(StringTokenizer tok, OpServe opserve)
		throws Exception 
	{
		if (tok.countTokens() < 1)
			throw new Exception("Missing token in activateByType");
		String type = tok.nextToken();
		Vector servers = new Vector();
		ServerMap serverMap = opserve.getServerMap();
		serverMap.findServers(type, (String)null, 0, (String)null, servers);
		activate(servers, opserve);
	}

	private void activateByGroup(StringTokenizer tok, OpServe opserve)
		throws Exception 
	{
		if (tok.countTokens() < 1)
			throw new Exception("Missing token in activateByGroup");
		String group = tok.nextToken();
		Vector servers = new Vector();
		ServerMap serverMap = opserve.getServerMap();
		serverMap.findServers((String) null, (String) null, 0, group, servers);
		activate(servers, opserve);
	}

	private void activateByServer(StringTokenizer tok, OpServe opserve)
		throws Exception 
	{
		if (tok.countTokens() < 1)
			throw new Exception("Missing token in activateByServer");
		// nextToken(":") makes the colon the only delimiter from here on. So " alpha:2100" yields
		// " alpha", trimmed to alpha, and the next call yields "2100". Only one token is checked
		// beforehand, so input without a colon leaves no port token and nextToken throws.
		String host = tok.nextToken(":").trim();
		int port = Integer.parseInt(tok.nextToken().trim());
		Vector servers = new Vector();
		ServerMap serverMap = opserve.getServerMap();
		serverMap.findServers((String) null, host, port, (String) null, servers);
		activate(servers, opserve);
	}

	private void activate(Vector servers, OpServe opserve) throws Exception {
		Vector theTypes = new Vector();
		int numServers = servers.size();
		for (int i = 0; i < numServers; i++) {
			SiteSearchServer ssServer = (SiteSearchServer) servers.elementAt(i);

			ssServer.activate();

			// Types are lowercased before the contains check, so for example Z3950 and z3950 give
			// one entry. Servers of type opserve are activated but get no load file.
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
		// One writeLoadFile call per collected type, each given the load directory, the
		// getMaxWebZSessions value and the host map from OpServe.
		for (int i = 0; i < numTypes; i++) {
			serverMap.writeLoadFile(loadDir,
						   (String) theTypes.elementAt(i),
						   maxWebZSessions,
						   hostMap);
		}
	}
}

/*
 * Handles the flushstats ops command. The optional first token selects all servers (-a or
 * nothing), a type, a group or a host:port. ServerMap.findServers collects the matching
 * SiteSearchServer objects, and flushStats is called on each one.
 */
package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.log.Log;

import java.util.StringTokenizer;
import java.util.Vector;

public class Flushstats implements Command {
	public Object invoke(StringTokenizer tok, OpServe opserve) 
		throws Exception 
	{
		Log.out.println(1, null, "invoke entered");
		if (tok.countTokens() < 1)
			flushAll(opserve);
		else {
			String cmdSpecifier = tok.nextToken();
			if ("-a".equalsIgnoreCase(cmdSpecifier))
				flushAll(opserve);

			else if ("-t".equalsIgnoreCase(cmdSpecifier))
				flushByType(tok, opserve);
			else if ("-g".equalsIgnoreCase(cmdSpecifier))
				flushByGroup(tok, opserve);
			else if ("-s".equalsIgnoreCase(cmdSpecifier))
				flushByServer(tok, opserve);
			else 
				throw new Exception ("Unrecognized token in Flushstats");
		}
		Log.out.println(1, null, "invoke exited");
		return null;
	}

	private void flushAll(OpServe opserve) throws Exception {
		ServerMap serverMap = opserve.getServerMap();
		Vector servers = new Vector();
		serverMap.findServers((String)null, 
							  (String)null, 
							  0, 
							  (String)null, 
							  servers);

		flushStats(servers, opserve);
	}

	private void flushByType(StringTokenizer tok, OpServe opserve)
		throws Exception 
	{
		// No token count is checked here, so a missing type makes nextToken throw
		// NoSuchElementException, which leaves invoke as an unchecked exception.
		String type = tok.nextToken();
		Vector servers = new Vector();
		ServerMap serverMap = opserve.getServerMap();
		serverMap.findServers(type, (String) null, 0, (String) null, servers);
		flushStats(servers, opserve);
	}

	private void flushByGroup(StringTokenizer tok, OpServe opserve)
		throws Exception 
	{
		String group = tok.nextToken();
		Vector servers = new Vector();
		ServerMap serverMap = opserve.getServerMap();
		serverMap.findServers((String) null, (String) null, 0, group, servers);
		flushStats(servers, opserve);
	}

	private void flushByServer(StringTokenizer tok, OpServe opserve)
		throws Exception 
	{
		// The host is read with the colon as delimiter and the port with colon and space, so
		// "alpha:2100" gives alpha and 2100; any text after a space is left unread.
		String host = tok.nextToken(":").trim();
		int port = Integer.parseInt(tok.nextToken(": "));
		Vector servers = new Vector();
		ServerMap serverMap = opserve.getServerMap();
		serverMap.findServers((String) null, host, port, (String) null, servers);
		flushStats(servers, opserve);
	}

	/**
	 * An empty Vector does nothing. An exception from one server stops the loop, so later servers
	 * are not flushed.
	 */
	private void flushStats(Vector servers, OpServe opserve) throws Exception {
		int numServers = servers.size();
		for (int i = 0; i < numServers; i++) {
			SiteSearchServer ssServer = (SiteSearchServer) servers.elementAt(i);
			ssServer.flushStats();
		}
	}
}

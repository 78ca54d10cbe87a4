/*
 * Handles the flushlog ops command. It selects servers with the same -a, -t, -g and -s filters as
 * the other commands and calls flushLog on each, passing the name of the log to flush. Each
 * selector parses its filter first and then the log name, filling a Vector through
 * ServerMap.findServers.
 */
package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.log.Log;

import java.util.StringTokenizer;
import java.util.Vector;

public class Flushlog implements Command {
	public Object invoke(StringTokenizer tok, OpServe opserve) 
		throws Exception 
	{
		Log.out.println(1, null, "invoke entered");
		int numTokens = tok.countTokens();
		// The log name is mandatory, so zero tokens is an error. A single token is taken as that
		// name for all servers; for example, a lone token L flushes log L everywhere. Two or more
		// tokens mean a selector comes first.
		if (numTokens < 1)
			throw new Exception ("Bad token count in Flushlog");
		else if (numTokens < 2)
			flushAll(tok, opserve);
		else {
			String cmdSpecifier = tok.nextToken();
			if ("-a".equalsIgnoreCase(cmdSpecifier))
				flushAll(tok, opserve);
			else if ("-t".equalsIgnoreCase(cmdSpecifier))
				flushByType(tok, opserve);
			else if ("-g".equalsIgnoreCase(cmdSpecifier))
				flushByGroup(tok, opserve);
			else if ("-s".equalsIgnoreCase(cmdSpecifier))
				flushByServer(tok, opserve);
			else 
				throw new Exception ("Unrecognized token in Flushlog");
		}
		Log.out.println(1, null, "invoke exited");
		return null;
	}

	/**
	 * Reads the log name here, either the lone argument or the one after -a.
	 */
	private void flushAll(StringTokenizer tok, OpServe opserve) throws Exception {
		if (tok.countTokens() < 1)
			throw new Exception ("Bad token count in flushAll");
		String whichLog = tok.nextToken();
		ServerMap serverMap = opserve.getServerMap();
		Vector servers = new Vector();
		serverMap.findServers((String) null, 
							  (String) null, 
							  0, 
							  (String) null, 
							  servers);
		flushLog(servers, whichLog, opserve);
	}

	private void flushByType(StringTokenizer tok, OpServe opserve)
		throws Exception 
	{

		// Needs both the type and the log name, so "-t T" without a log is rejected before
		// anything is consumed.
		if (tok.countTokens() < 2)
		{
			throw new Exception ("Bad token count in flushByType");
		}
		String type = tok.nextToken();
		Vector servers = new Vector();
		ServerMap serverMap = opserve.getServerMap();
		serverMap.findServers(type, (String)null, 0, (String)null, servers);
		String whichLog = tok.nextToken();
		flushLog(servers, whichLog, opserve);
	}

	private void flushByGroup(StringTokenizer tok, OpServe opserve) 
		throws Exception 
	{
		if (tok.countTokens() < 2)
			throw new Exception("Bad token count in flushByGroup");
		String group = tok.nextToken();
		Vector servers = new Vector();
		ServerMap serverMap = opserve.getServerMap();
		serverMap.findServers((String)null, (String)null, 0, group, servers);
		String whichLog = tok.nextToken();
		flushLog(servers, whichLog, opserve);
	}

	private void flushByServer(StringTokenizer tok, OpServe opserve)
		throws Exception 
	{
		if (tok.countTokens() < 2)
			throw new Exception("Bad token count in flushByServer");

		// The host is read with the colon as delimiter. The port is read with colon and space, so
		// it stops at the space: "alpha:2100 L" gives host alpha, port 2100 and log L. The log
		// token is then read with those same delimiters.
		String host = tok.nextToken(":").trim();
		int port = Integer.parseInt(tok.nextToken(": "));
		Vector servers = new Vector();
		ServerMap serverMap = opserve.getServerMap();
		serverMap.findServers((String)null, host, port, (String)null, servers);
		String whichLog = tok.nextToken();
		flushLog(servers, whichLog, opserve);
	}

	private void flushLog(Vector servers, String whichLog, OpServe opserve) 
		throws Exception 
	{
		int numServers = servers.size();
		for (int i = 0; i < numServers; i++) {
			SiteSearchServer ssServer = (SiteSearchServer) servers.elementAt(i);

			ssServer.flushLog(whichLog);
		}
	}
}

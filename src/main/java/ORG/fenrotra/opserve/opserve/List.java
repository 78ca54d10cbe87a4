/*
 * Handles the list ops command. The optional filter fills type, group, or host and port, and the
 * rest stay null or 0. findServers gathers the matching servers, and each server's state is packed
 * into a DataDir tree that invoke returns as the reply.
 */
package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;

import java.util.StringTokenizer;
import java.util.Vector;

public class List implements Command {
	public static final int SERVER_LIST = 500;
	public static final int NUM_SERVERS = 501;

	public Object invoke(StringTokenizer tok, OpServe opserve) 
		throws Exception
	{
		Log.out.println(1, null, "invoke entered");
		String type = null;
		String host = null;
		int port = 0;
		String group = null;
		String cmdSpecifier;
		if (tok.countTokens() > 0)
		{
			cmdSpecifier = tok.nextToken();
			if ("-a".equalsIgnoreCase(cmdSpecifier))
			{
				// no filter: list all servers
			}
			else
			{
				// Every filter except -a needs one more token, so a bare "-t" is rejected here.
				if (tok.countTokens() < 1)
				{
					throw new Exception("Bad token count in list"); 
				}
				if ("-t".equalsIgnoreCase(cmdSpecifier))
				{
					type = tok.nextToken();
				}
				else if ("-g".equalsIgnoreCase(cmdSpecifier))
				{
					group = tok.nextToken();
				}
				else if ("-s".equalsIgnoreCase(cmdSpecifier))
				{
					host = tok.nextToken(":").trim();
					port = Integer.parseInt(tok.nextToken(": "));
				}
				else
				{
					throw new Exception ("Unrecognized token is List");
				}
			}
		}

		ServerMap serverMap = opserve.getServerMap();
		Vector ssServers = new Vector();
		serverMap.findServers(type, host, port, group, ssServers);
		int numServers = ssServers.size();
		DataDir dir = new DataDir(OpRequestThread.OP_ROOT, (byte) 1);
		DataDir subdir = new DataDir(SERVER_LIST, (byte) 1);
		Vector stateDirs = new Vector();
		// A server whose state cannot be read or converted is logged and skipped rather than
		// failing the whole list.
		for (int i = 0; i < numServers; i++) {
			try {
				SiteSearchServer aServer =
					(SiteSearchServer) ssServers.elementAt(i);
				ServerState theState = aServer.getState();
				stateDirs.addElement(theState.toDataDir());
			} catch (Exception e) {
				Log.out.println(1, null, "Unable to list server state: " + e);
			}
		}
		// The count written is stateDirs.size(), not numServers, so it matches the entries added
		// after it when some were skipped; for example, 5 servers with 1 failure record 4.
		subdir.daddNum(NUM_SERVERS, (byte) 0, stateDirs.size());
		for (int i = 0; i < stateDirs.size(); i++) {
			subdir.daddDir((DataDir) stateDirs.elementAt(i));
		}
		// Reply layout: an OP_ROOT dir holding one SERVER_LIST dir, which holds the NUM_SERVERS
		// count followed by one dir per server state.
		dir.daddDir(subdir);
		Log.out.println(1, null, "invoke exited");
		return dir;		
	}
}

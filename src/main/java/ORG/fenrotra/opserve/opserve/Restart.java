package ORG.fenrotra.opserve.opserve;

import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

/**
** <B>Restart</B> is the Command that implements the <tt>restart</tt> command 
** of the OpServe class.
** This command restarts one or more site_search servers.
**
** @see ORG.fenrotra.opserve.opserve.OpServe OpServe
*/

public class Restart implements Command
{
/**
** Implementation of the Command interface.
*/	
public Object invoke(StringTokenizer cmd, OpServe opserve)
throws Exception 
{
	// The stop step consumes the tokens, so they are copied into a buffer that both steps can
	// parse.
	String tmpParm = null;
	// The tokens are consumed by the stop step, so keep a copy
	// of the token stream for the start step

	StringBuffer cmdBuf = new StringBuffer();

		while(cmd.hasMoreTokens())
		{
			tmpParm = cmd.nextToken();
			if (cmdBuf.length() == 0)
			{
				// Only the first token is checked. Any flag other than -t or -g throws before
				// anything is stopped.
				if ("-t".equalsIgnoreCase(tmpParm) || "-g".equalsIgnoreCase(tmpParm))
				{ // ok
				}
				else
					throw new Exception("Restart parameters must be -t");
			}

			cmdBuf.append(tmpParm + " ");
			
		}

		// does the stop on the specified servers
		StringTokenizer stopParms = new StringTokenizer(cmdBuf.toString());

		// The stop is only sent, so the stopped servers are kept to wait until they are gone
		Vector stopped = new Vector();
		StringTokenizer typeParms = new StringTokenizer(cmdBuf.toString());
		if (typeParms.countTokens() > 1 && "-t".equalsIgnoreCase(typeParms.nextToken()))
			opserve.getServerMap().findServers(typeParms.nextToken(), null, 0, null, stopped);

		Stop stop = new Stop();
		// Servers are stopped before any start. With no arguments, the stop still runs, and the
		// nextToken call below then throws NoSuchElementException.
		stop.invoke(stopParms, opserve);

		// A new server could not bind the port an old one still holds: wait up to 10 s each
		for (int i = 0; i < stopped.size(); i++) {
			ServerState s = ((SiteSearchServer)stopped.elementAt(i)).getState();
			for (int w = 0; w < 100 && listening(s.hostname, s.serverPort); w++)
				Thread.sleep(100);
		}

		// now start the servers again from the same parameters

		cmd = new StringTokenizer(cmdBuf.toString());

		tmpParm = cmd.nextToken();
 		if ("-t".equalsIgnoreCase(tmpParm))
			startByType(cmd, opserve);
 		else if ("-g".equalsIgnoreCase(tmpParm))
			startByGroup(cmd, opserve);

	return null;
}

/**
** Start a server of the type specified by "type"
*/
private void startByType(StringTokenizer cmd, OpServe opserve) throws Exception{

	// Get the server type
	if (cmd.countTokens() < 1)
		throw new Exception("Missing token in startByType");
	String type = cmd.nextToken();

	// Start the server...
	ServerMap serverMap = opserve.getServerMap();

	// Lowercased for the lookup. An unknown type starts nothing and raises no error.
	ServerType sType = serverMap.getServerType(type.toLowerCase());

	HostMap hostMap = opserve.getHostMap();
	if(sType != null){
		// One server is started, however many were stopped.
		sType.startServer(hostMap);
	}
 } // startByType //


/**
** Whether a server still accepts connections on host and port
*/
private boolean listening(String host, int port) {
	try {
		new Socket(host, port).close();
		return true;
	} catch (Exception e) {
		return false;
	}
}

private void startByGroup(StringTokenizer cmd, OpServe opserve) throws Exception{
	throw new Exception("Currently not supported");
} // startByGroup //


}  // end of Restart //

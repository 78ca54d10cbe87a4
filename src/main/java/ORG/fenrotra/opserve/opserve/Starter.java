package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.IniFile;

import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Starter objects construct themselves from starter.conf
 * sections.  Once constructed, they can be asked to start
 * SiteSearch servers.  After start, the server in question
 * will register itself (or the starter on its behalf) thus
 * notifying OpServe of its location.
 */
public class Starter
{
    //----- variables ---------------------------------------------
    private static final boolean DEBUG = true;
    private final int EXEC=0;	  // start type
    private final int INETD=1;	  // start type
    private String starterName;	  // name of Starter section
    private int execType;	  // start type
    private String execCmd;	  // Exec command line
    private String hostname;	  // host being started on
    private int inetdPort;	  // INETD server port
    private Vector servers;	  // started servers
    //-------------------------------------------------------------
    private ServerType type;      // back pointer->parent
    private int startsPending;    // Servers coming on line
    private Vector pendingProcs = new Vector(); // their processes, oldest first


    /**
     * Constructs a Starter object from a starter.conf section
     * and the name of a server type.
     *
     * @param ini an IniFile containing starter.conf
     * @param section the name of a starter.conf section
     * @param parent a back pointer to the parent
     */
    public Starter(IniFile ini, String section, ServerType parent)
    {
	// Set before the local String named type below hides this field for the rest of the
	// constructor.
	type = parent;
	starterName = section.toLowerCase();
	// A missing or unrecognized StartType leaves execType at its default 0, which equals EXEC.
	String type = ini.getValue(section,"StartType");
	if ("EXEC".equalsIgnoreCase(type))
	    execType = EXEC;
	else if ("INETD".equalsIgnoreCase(type))
	    execType = INETD;

	execCmd = ini.getValue(section,"ExecCmd");
	hostname = ini.getValue(section,"Host");
	inetdPort = ini.getIntValue(section,"Port",0);
	servers = new Vector();
    }

    /**
     * Constructs a Starter for registering self-starting servers.
     */
    public Starter(ServerType parent) {
	type = parent;
	try {
	    // Self-starting servers register from the local host, so this starter is bound to it; if
	    // the lookup throws, "localhost" is used.
	    hostname = OpServe.getLocalHostName();
	} catch (Exception e) {
	    hostname = "localhost";
	}
	servers = new Vector();
    }

    /**
     * Add a server to this host upon that server's registration
     * with OpServe.  Starter checks to be sure that the right starter
     * for this new server, and makes note of the registration in the
     * case of a self-starting server (which wasn't recorded when
     * created because we didn't know it's port number).
     */
    public boolean addServer(ServerState state) {
	try {
	    if (!hostname.equalsIgnoreCase(state.hostname)) {
		return false;
	    }
	    // Each registration uses up one pending start. It is clamped at zero because self-starting
	    // servers register without any start() call.
	    synchronized (this) {
	    --startsPending;  if (startsPending < 0) startsPending=0;
	    if (pendingProcs.size() > 0) pendingProcs.removeElementAt(0);
	    }
	    // If building the SiteSearchServer throws, false is returned and nothing is added to the
	    // list.
	    SiteSearchServer ssServer = new SiteSearchServer(state,this);
	    servers.addElement(ssServer);
	    return true;
	} catch (Exception e) {
	    return false;
	}
    }

    /**
     * Delete a server from the server list upon that server's deregistration
     * with OpServe.  This is an internal method invoked by the SiteSearch
     * objects when they are "deleted" by OpServe in response to the stop
     * command. 
     */
    public boolean deleteServer(ServerState state) {
	if (!hostname.equalsIgnoreCase(state.hostname)) {
	    return false;
	}
	SiteSearchServer ssServer=null;
	// Null entries are removed as they are found. i and numServers step back so the element that
	// shifts into slot i is still checked.
	for (int i=0,numServers=servers.size(); i < numServers; i++) {
	    ssServer = (SiteSearchServer)servers.elementAt(i);
	    if (ssServer == null) {
		servers.removeElementAt(i);
		--numServers;  --i;
	    } else if (ssServer.getState().opPort == state.opPort) {
		servers.removeElementAt(i);
		return true;
	    }
	}
	return false;
    }

    /**
     * Finds SiteSearchServer objects associated with this starter
     * that match the search parameters.
     *
     * @param host host part of search or null for any host
     * @param port server port part of search or 0 for any port
     * @param ssServers a result parameter containing an array of
     * matching servers
     */
    public void findServers(String host, int port, Vector ssServers) {
        if (host == null || hostname.equalsIgnoreCase(host)) {
	    int numServers = servers.size();
	    for (int i=0; i<numServers; i++) {
		SiteSearchServer ssServ =
		    (SiteSearchServer)servers.elementAt(i);
		if (ssServ != null) {
		    // Any port below 1 matches every server. Matches are appended to the caller's vector,
		    // which is not cleared first.
		    if (port < 1) {
			ssServers.addElement(ssServ);
		    } else {
			if (ssServ.getState().opPort == port)
			    ssServers.addElement(ssServ);
		    }
		}
	    }
	}
    }

 
    /**
     * Find SiteSearch hosts that either match the search host or
     * are unbound (e.g. a self-starter) and return their Starters
     * through the Vector paramater.
     *
     * @param host a host name to look for, or null
     * @param ssStarters a result parameter
     */
    public void findStarters(String host, Vector ssStarters) {
	// A null host matches every starter.
	if (host == null || hostname.equalsIgnoreCase(host)) {
	    ssStarters.addElement(this);
	}
    }

    /**
     * Returns the host this Starter operates on.
     */
    public String getHost() {
	return hostname;
    }

    /**
     * Returns the number of servers managed by this starter,
     * including servers in the process of coming on line.
     */
    public int numServers() {
	// Includes starts not yet registered, so numServers() - 1 can be past the end of the list, and
	// getServer() then returns null.
	return servers.size() + startsPending;
    }

  
    /**
     * Try to start a new SiteSearch server of the given type on this
     * starter's host, making up to three attempts.
     *
     * @param type the kind of server to start
     */
    public void start(String type) {
	String progArray[] = null;
	// Makes three attempts and stops at the first success. Exceptions are swallowed, so only the
	// final log line reports failure.
	for (int i=0; i < 3; i++) {
	    try {
		if (execType == EXEC) {
		    if (i == 0)
			progArray = parseExecCmd();
		    final Process proc = Runtime.getRuntime().exec(progArray);
		    // Counted only after exec() returns without throwing, until the server registers or
		    // its process ends first (a failed start).
		    synchronized (this) {
		    ++startsPending;
		    pendingProcs.addElement(proc);
		    }
		    proc.onExit().thenRun(() -> {
			synchronized (this) {
			if (pendingProcs.removeElement(proc) && startsPending > 0) {
			    --startsPending;
			    Log.out.println("Starter", type+" on "+hostname+" ended before it registered");
			}
			}
		    });
		    Log.out.println("");
		    Log.out.println("Starter.start()",type+" starting");
		    Log.out.println("Host: "+hostname);
		    return;
		} else if (execType == INETD) {
		    // For INETD, opening the connection is the start request.
		    new Socket(hostname,inetdPort).close();
		    synchronized (this) {
		    ++startsPending;
		    }
		    Log.out.println(8,"Starter",type+" started on "+hostname);
		    return;
		}
	    } catch (Exception e) { }
	}
	Log.out.println("Starter","Unable to start "+type+" on "+hostname);
    }

    /**
     * Stop one server of this starter, preferring one without sessions.
     * If there are no servers, then fail silently.
     */
    public void stop() {
	SiteSearchServer aServer = null;
	int numServers = servers.size();
	boolean foundServer = false;
	try {
	    if (numServers < 1)
		return;
	    // Stops at most one server: the first with no sessions, otherwise the first in the list.
	    for (int i=0; i < numServers && !foundServer; i++) {
		aServer = (SiteSearchServer)servers.elementAt(i);
		if (aServer.getState().numSessions == 0) {
		    aServer.stop(SiteSearchServer.STOP_GRACEFULLY);
		    foundServer = true;
		}
	    }
	    if (!foundServer) {
		aServer = (SiteSearchServer)servers.elementAt(0);
		aServer.stop(SiteSearchServer.STOP_GRACEFULLY);
	    }
	} catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Return a reference to the Server running on this host at the given
     * index
     */
    public SiteSearchServer getServer(int indx) {
	// Only an index at or past the end returns null.
	if (servers.size() > indx)
	    return (SiteSearchServer)servers.elementAt(indx);
	else return null;
    }
    //----------------------------------------------------------------
    // private methods
    //----------------------------------------------------------------
    /**
     * Split the exec command line into its program and arguments.
     *
     * @return the command tokens, or null on errors
     */
    private String[] parseExecCmd() {
	try {
	    // Splits on whitespace only, so an argument cannot contain a space. "srv -p 9000" gives
	    // ["srv", "-p", "9000"]. A null execCmd throws here and the method returns null.
	    StringTokenizer st = new StringTokenizer(execCmd);
	    int numTokens = st.countTokens();
	    String progArray[] = new String[numTokens];
	    for (int i=0; i<numTokens; i++) {
		progArray[i] = st.nextToken();
	    }
	    return progArray;
	} catch (Exception e) { }
	return null;
    }
}

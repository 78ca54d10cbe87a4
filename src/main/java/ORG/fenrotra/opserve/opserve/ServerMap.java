/*
 * Keeps a table of server types keyed by lowercase type name and sends each server operation to
 * the matching ServerType. The IniFile constructor fills the table from the ServerType section
 * first and then attaches groups, because group setup needs the types to exist already. Lookups,
 * server add, delete and update, start and stop requests, and load-file writing all resolve a type
 * through the same lowercase key. A name that matches no entry is ignored, logged, or answered
 * with false.
 */
package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.IniFile;

import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ServerMap
{
    /**
     * Maps each lowercase type name to its ServerType. Each method here lowercases the name before
     * lookup, so "Foo" and "foo" reach the same entry.
     */
    private Hashtable		map = new Hashtable();


    public ServerMap() {
    }


    public ServerMap(IniFile ini, String loadDir) {
	// Load the server types and groups defined in the
	// server configuration file.
	//
	for (int i = 1; i < Integer.MAX_VALUE; ++i) {
	    String sType = ini.getValue("ServerType", "ServerType" + i);
	    if (sType == null)
		break;
	    addServerType(ini, sType, loadDir);
	}

	// Groups are read after all types because addGroup can only attach a group to types already in
	// the map.
	for (int i = 1; i < Integer.MAX_VALUE; ++i) {
	    String groupName = ini.getValue("Groups", "Group" + i);
	    if (groupName == null) {
		break;
	    }

	    addGroup(ini, groupName);
	}
    }

    public void addServerType(IniFile ini, String section,
			      String loadDir)
    {
	// Lowercasing makes the stored key match the lowercase lookups in every other method.
	section = section.toLowerCase();

	// The OpServe type is matched case-insensitively and built with fixed defaults instead of
	// values from an ini section.
	if ("OpServe".equalsIgnoreCase(section)) {
	    ServerType st = new ServerType("OpServe");
	    if (st != null)
		map.put(section, st);
	}
	else {
	    ServerType st = new ServerType(ini, section);
	    if (st != null)
		map.put(section, st);
	}

    }

    /**
     * Reads ServerType1 onward from the group's own section until the first missing key. A listed
     * type that is not in the map is skipped silently.
     */
    public void addGroup(IniFile ini, String groupName)
    {
	for (int i = 1; i < Integer.MAX_VALUE; ++i) {
	    String typeName = ini.getValue(groupName, "ServerType" + i);
	    if (typeName == null) {
		return;
	    }

	    ServerType st = (ServerType) map.get(typeName.toLowerCase());
	    if (st != null) {
		st.addGroup(groupName);
	    }
	}
    }

    /**
     * Hands the state to the ServerType named by state.serverType, which offers it to its starters
     * in order. An unknown type is logged and yields false.
     */
    public boolean addServer(ServerState state)
    {
	ServerType st = (ServerType) map.get(state.serverType.toLowerCase());
	if (st != null) {
	    return st.addServer(state);
	}
	Log.out.println("Unable to locate a configuration for the ServerType" + state.serverType);
	return false;
    }

    // This method updates the state of a server if the hostname and opPort
	// of the server match a known entry.
	//
    public boolean updateServer(ServerState state) {
		// Searches every type for a server with this hostname and opPort and updates only the
		// first match. When nothing matches, elementAt(0) throws and the catch returns false.
		try {
			Vector ssServers = new Vector();
			findServers(null, state.hostname, state.opPort, null, ssServers);
			SiteSearchServer ssServer = (SiteSearchServer)ssServers.elementAt(0);
			if (ssServer == null)
				return false;
			ssServer.setState(state);
			return true;
		} catch(Exception e) {
			return false;
		}
	}

    /**
     * Uses the same lookup as addServer, but an unknown type returns false without logging.
     */
    public boolean deleteServer(ServerState state)
    {
	ServerType st = (ServerType) map.get(state.serverType.toLowerCase());
	if (st != null) {
	    return st.deleteServer(state);
	}
	return false;
    }

    /**
     * Host, port and group are passed unchanged to each ServerType's own matching. Results are
     * appended to ssServers, which is not cleared first.
     */
    public void findServers(String type, String host, int port, String group, Vector ssServers)
	throws NullPointerException
    {
	if (ssServers == null) {
	    throw new NullPointerException("ServerMap.findServers: ssServers must not be null");
	}

	// With no type given, the method recurses once per map key. The keys are already lowercase, so
	// each recursive lookup finds its entry.
	if (type == null) {
	    for (Enumeration e = map.keys(); e.hasMoreElements();) {
		type = (String) e.nextElement();
		findServers(type, host, port, group, ssServers);
	    }
	    return;
	}

	ServerType st = (ServerType) map.get(type.toLowerCase());
	if (st != null) {
	    st.findServers(host, port, group, ssServers);
	}
    }


    public void findStarters(String type, String host, Vector ssStarters)
	throws NullPointerException
    {
	if (ssStarters == null) {
	    throw new NullPointerException("ServerMap.findStarters: ssStarters must not be null");
	}

	// With no type given, the method walks the ServerType values directly instead of recursing
	// through the keys.
	if (type == null) {
	    for (Enumeration e = map.elements(); e.hasMoreElements();) {
		ServerType st = (ServerType) e.nextElement();
		st.findStarters(host, ssStarters);
	    }
	    return;
	}

	ServerType st = (ServerType) map.get(type.toLowerCase());
	if (st != null) {
	    st.findStarters(host, ssStarters);
	}
    }

    /**
     * Each ServerType appends its own name when it belongs to the group. The group must be
     * non-null because ServerType lowercases it.
     */
    public void findServerTypes(String group, Vector types)
    throws NullPointerException
    {
	if (types == null) {
	    throw new NullPointerException("ServerMap.findServerTypes: types must not be null");
	}

	for (Enumeration e = map.elements(); e.hasMoreElements();) {
	    ServerType st = (ServerType) e.nextElement();
	    st.findServerTypes(group, types);
	}

    }

	/**
	 * Returns null for an unknown type. theType must be non-null.
	 */
	public ServerType getServerType(String theType) {
		return (ServerType)map.get(theType.toLowerCase());
	}

    /**
     * The keys are the lowercase names stored by addServerType.
     */
    public Enumeration getTypes()
    {
	return map.keys();
    }

    /**
     * Unknown types are ignored. The ServerType picks the least loaded host and may start several
     * servers to reach its minimum.
     */
    public void startServer(String type, HostMap hostMap)
    {
	ServerType st = (ServerType) map.get(type.toLowerCase());
	if (st == null) {
	    return;
	}
	st.startServer(hostMap);
    }

    public void stopServer(String type, HostMap hostMap)
    {
	ServerType st = (ServerType) map.get(type.toLowerCase());
	if (st == null)
	    return;

	st.stopServer(hostMap);
    }

    /**
     * Rebuilds the load file for one type from the current server list. The method is
     * synchronized, so concurrent calls on this map write one at a time.
     */
    public synchronized void writeLoadFile(String loadDir, String type, int maxSessions,
					   HostMap hostMap)
    {
		File loadFile = null;
		FileWriter loadFileWriter = null;
		
		// The built-in opserve type never gets a load file.
		if (type.equalsIgnoreCase("opserve"))
		    return;
		
		try {
		    Vector servers = new Vector();
		    findServers(type, null, 0, null, servers);
	
		    // Sessions are summed across all servers of the type. For example, servers with 40 and
		    // 50 sessions and a maxSessions of 100 give 90 >= 100, which is false, so every server
		    // writes its load with a false flag.
		    int numSessions = 0;
	
		    int numServers = servers.size();
		    for (int i = 0; i < numServers; i++) {
		    	SiteSearchServer ssServer = (SiteSearchServer)servers.elementAt(i);
		    	if (ssServer != null) {
		    		numSessions += ssServer.getState().numSessions;
		    	}
		    }
	
		    type = type.toLowerCase();
		    // The path is built by plain concatenation, so loadDir must end with a separator:
		    // "load/" and "Foo" give "load/foo.load".
		    loadFile = new File(loadDir + type + ".load");
	
		    // With no servers, any existing file is removed instead of being written empty.
		    if (numServers <= 0) {
		    	if (loadFile.exists() && !loadFile.delete()) {
		    		System.out.println("Could not delete: " + loadFile);
		    		System.out.println("Check file permissions");
		    	}
		    	return;
		    }
		    
		    // FileWriter truncates the file, so each call replaces the previous contents.
		    loadFileWriter = new FileWriter(loadFile);
		    
		    for (int i = 0; i < numServers; i++)
		    {
		    	SiteSearchServer ssServer = (SiteSearchServer)servers.elementAt(i);
		    	if (ssServer != null) {
		    		ssServer.writeLoadTo(loadFileWriter, hostMap, numSessions >= maxSessions);
		    	}
		    }
		} catch(Exception e) {
		    Log.out.println("ServerMap", "Error writing load file: " + loadDir + type + ".load");
		    e.printStackTrace();
		} finally {
		    // Closing in finally releases the writer whether the writing succeeded or threw.
		    try {
		    	if (loadFileWriter != null) {
		    		loadFileWriter.close();
		    	}
		    } catch (Exception e) {
			Log.out.println("ServerMap", "Error deleting load file: "
					+ loadDir + type + ".load");
			e.printStackTrace();
		    }
		}
    }

    /**
     * Returns the lowercase type keys whose ServerType lists groupName. The group test ignores
     * case.
     */
    public Vector groupMembers(String groupName)
    {
	Vector members = new Vector();

	for (Enumeration e = map.keys(); e.hasMoreElements();) {

	    String type = (String) e.nextElement();
	    ServerType st = (ServerType) map.get(type);
	    if (st.memberOfGroup(groupName)) {
		members.addElement(type);
	    }
	}
	return members;

    }

    /**
     * type must name a loaded type, because the lookup result is used without a null check.
     */
    public boolean fewerThanMinServers(String type)
    {
	type = type.toLowerCase();
	ServerType st = (ServerType) map.get(type);

	return st.fewerThanMinServers();
	}
}

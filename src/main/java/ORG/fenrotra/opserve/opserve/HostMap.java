package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.util.IniFile;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps track of all hosts in the cluster, and keeps a tally of
 * the load running on each host.
 */
public class HostMap {
	/**
	 * Keyed by lowercased host name, so every lookup is case-insensitive. Adding the same name
	 * again replaces the earlier entry.
	 */
	private Hashtable map = new Hashtable();
	
	/**
	 * Argumentless constructor.
	 */
	public HostMap() {
	}

	/**
	 * Constructor that loads the host map file named in the ini file.
	 */
	public HostMap(IniFile ini) throws Exception {
		String hostMapFile = ini.getValue("Operations", "HostMapIni");
		if (hostMapFile == null)
			throw new Exception ("HostMapIni is not defined in the server's ini file");
		try {
			readFile(hostMapFile);
		} catch (Exception e) {
			System.out.println("Unable to load HostMap file: " + hostMapFile);
			throw e;
		}
	}

	/**
	 * Read a file with host data into this HostMap
	 */
	public void readFile(String fileName) throws Exception {
		IniFile hostMapIni = new IniFile(fileName);
		// Reads sections Host1, Host2, and so on, stopping at the first one that lacks HostID or
		// HostName. A gap such as Host1, Host3 loads only Host1. LoadDist defaults to 100.
		for (int i = 1; i < Integer.MAX_VALUE; i++) {
			String section = "Host" + i;
			String id = hostMapIni.getValue(section, "HostID");
			String name = hostMapIni.getValue(section, "HostName");
			float load = hostMapIni.getFloatValue(section, "LoadDist", 100.0f);
			if (id == null || name == null ) break;
			Vector ips = new Vector();
			boolean localHostIP = false;
			// Reads IP1, IP2, and so on until the first missing key.
			for (int j = 1; j < Integer.MAX_VALUE; j++) {
				String ip = hostMapIni.getValue(section, "IP" + j);
				if (ip == null) break;
				if (ip.equals("127.0.0.1")) localHostIP = true;
				ips.addElement(ip);
			}
			// Added only when not already listed, so the loopback address appears once.
			if (i == 1 && !localHostIP)
				ips.addElement("127.0.0.1"); // the first host also answers to the loopback address
			addHost(name, id, load, ips);
		}
	}
	
	/**
	 * Add a host to this HostMap
	 */
	public void addHost(String hostname, String id, float loadDist, 
						Vector ips) {
		hostname = hostname.toLowerCase();
		HostEntry hEntry = new HostEntry(hostname,id,loadDist,ips);
		map.put(hostname,hEntry);
	}
	
	/**
	 * Return the hostID string for the given hostname
	 */
	public String getHostID(String hostname) {
		// An unknown host gives null here, whereas getNormLoadDist throws.
		HostEntry hEntry = (HostEntry)map.get(hostname.toLowerCase());
		if (hEntry == null) return null;
		return hEntry.hostID;
	}
	
	/**
	 * Reset the load values for all hosts in this HostMap
	 */
	public void resetLoads() {
		Enumeration e = map.elements();
		while (e.hasMoreElements()) {
			HostEntry hEntry = (HostEntry)e.nextElement();
			hEntry.load = 0.0f;
		}
	}
	
	/**
	 * Update the loads in the hostmap based on the load factor
	 * of each server in the ServerMap
	 */
	public void updateLoads(ServerMap serverMap) {
		// Loads are zeroed first, so repeated calls recompute the totals instead of accumulating.
		resetLoads();
		Vector ssServers = new Vector();
		serverMap.findServers((String)null, (String)null, 0, 
							  (String)null, ssServers);
		int numServers = ssServers.size();
		for (int i = 0; i < numServers; i++) {
			SiteSearchServer ss = (SiteSearchServer)ssServers.elementAt(i);
			increaseLoad(ss.getState().hostname, ss.getState().loadFactor);
		}
	}
	
	/**
	 * Return the normalized load for a particular host, where
	 * normalized load is the actual load divided by the configured load
	 */
	public float getNormLoadDist(String hostname) throws Exception {
		HostEntry hEntry = (HostEntry)map.get(hostname.toLowerCase());
		if (hEntry == null) throw new Exception("Unavailable host entry");
		// For example, a load of 50 with a LoadDist of 100 gives 0.5. A LoadDist of 0 gives
		// Infinity, or NaN when the load is also 0, rather than an exception.
		return hEntry.load / hEntry.configLoadDist;
	}

	/**
	 * Increase the load for a particular host by the requested
	 * amount
	 */
	public void increaseLoad(String hostname, int deltaLoad) {
		HostEntry hEntry = (HostEntry)map.get(hostname.toLowerCase());
		// Hosts not in the map are ignored.
		if (hEntry != null)
			hEntry.load += deltaLoad;
	}
	
	/**
	 * Given a host's IP address, return the host name
	 */
	public String resolveIP(String ip) {
		// Returns the first entry listing ip in Hashtable iteration order, or null if none does.
		Enumeration entries = map.elements();
		while (entries.hasMoreElements()) {
			HostEntry anEntry = (HostEntry) entries.nextElement();
			if (anEntry.hostIPs != null && anEntry.hostIPs.contains(ip))
				return anEntry.host;
		}
		return null;
	}

	/**
	 * Get the local host name according to the host map
	 */
	public String getLocalHostName() {
		InetAddress addr;
		try {
			addr = InetAddress.getLocalHost();
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		// Only the address reported for the local host is looked up. Gives null if that address is
		// not mapped or cannot be obtained.
		return resolveIP(addr.getHostAddress());
	}

	private class HostEntry {
		public String host, hostID;
		public Vector hostIPs;
		public float configLoadDist;
		public float load;
		
		public HostEntry(String hostname, String id, float loadDist, 
						  Vector ips) {
			host = hostname;
			hostID = id;
			configLoadDist = loadDist;
			hostIPs = ips;
		}
	}
}

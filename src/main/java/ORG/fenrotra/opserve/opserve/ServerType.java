/*
 * Describes one kind of server: its limits on server count, the load thresholds that call for more
 * or fewer servers, the groups it belongs to, and the Starter objects that launch servers on
 * particular hosts. Add, delete and search requests are passed to the starters in order, and the
 * first starter that accepts an add or delete ends the search. startServer and stopServer choose a
 * starter by normalized host load from HostMap, and startServer repeats until the minimum count is
 * reached. compareToThresholds and fewerThanMinServers recount live servers from the starters on
 * each call.
 */
package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.IniFile;

import java.util.Vector;

public class ServerType
{
    /**
     * Return values of compareToThresholds.
     */
    public final static int	SERVER_LOAD_HIGH	= 1;
    public final static int	SERVER_LOAD_OK		= 0;
    public final static int	SERVER_LOAD_LOW		= -1;

    private String		type;
    /**
     * setMin and setMax keep minServers no greater than maxServers, but ini values are taken as
     * given.
     */
    private int			minServers, maxServers;
    private float		startThreshold;
    private float		stopThreshold;
    /**
     * Holds lowercase names with no duplicates. Each membership test lowercases its argument
     * first.
     */
    private Vector		groups;
    private Vector		starters;
    private boolean		maintainMinimum;

    public ServerType(IniFile ini, String section)
    {
	groups = new Vector();

	type	= section;

	// MaxServers defaults to the configured MinServers, so a section with only MinServers=3 gets 3
	// for both.
	minServers	= ini.getIntValue(section, "MinServers", 1);
	maxServers	= ini.getIntValue(section, "MaxServers", minServers);

	startThreshold = ini.getFloatValue(section, "StartThreshold",
			2.75F);

	stopThreshold = ini.getFloatValue(section, "StopThreshold",
			1.25F);

	maintainMinimum = ini.getBooleanValue(section, "MaintainMinimum", false);

	starters = new Vector();

	// Starters come from StartSection1, StartSection2 and so on until the first missing key. Any
	// exception ends loading quietly and keeps the starters built so far.
	try {
	    for (int i = 1; i < Integer.MAX_VALUE; ++i) {
		String starterSection = ini.getValue(section, "StartSection" + i);

		if (starterSection == null)
		    return;

		Starter aStarter = new Starter(ini, starterSection, this);

		starters.addElement(aStarter);
	    }
    } catch(Exception e) { }

	return;
    }


    /**
     * Builds a type with fixed limits of one server and a single default Starter. ServerMap uses
     * it for the OpServe entry.
     */
    public ServerType(String theType)
    {
	type		= theType;
	minServers	= 1;
	maxServers	= 1;
	startThreshold	= 2.75F;
	stopThreshold	= 1.25F;
	maintainMinimum	= false;

	groups		= new Vector();
	starters	= new Vector();
	starters.addElement(new Starter(this));
    }


    /**
     * Offers the state to each starter in order and stops at the first one that accepts it. If
     * none accepts, the method logs and returns false.
     */
    public boolean addServer(ServerState state)
    {
	int numStarters = starters.size();
	for (int i = 0; i < numStarters; i++) {
	    Starter start = (Starter) starters.elementAt(i);
	    if (start != null) {
		if (start.addServer(state)) {
		    return true;
		}
	    }
	}
	Log.out.println("Unable to add the server.  Verify that a server is configured for the host " + state.hostname);
	return false;
    }


    public boolean deleteServer(ServerState state)
    {
	int numStarters = starters.size();
	for (int i = 0; i < numStarters; i++) {
	    Starter start = (Starter) starters.elementAt(i);
	    if (start != null) {
		if (start.deleteServer(state)) {
		    return true;
		}
	    }
	}
	return false;
    }


    /**
     * With a group given, nothing is added unless this type belongs to it. Otherwise every starter
     * appends its matches to ssServers.
     */
    public void findServers(String host, int port, String group, Vector ssServers)
    {
	if (group == null) {
	    int numStarters = starters.size();
	    for (int i = 0; i < numStarters; i++) {
		Starter start = (Starter) starters.elementAt(i);
		if (start != null) {
		    start.findServers(host, port, ssServers);
		}
	    }
	    return;
	}

	if (!groups.contains(group.toLowerCase()))
	    return;

	int numStarters = starters.size();
	for (int i = 0; i < numStarters; i++) {
	    Starter start = (Starter) starters.elementAt(i);
	    if (start != null) {
		start.findServers(host, port, ssServers);
	    }
	}
    }


    public void findStarters(String host, Vector ssStarters)
    {
	int numStarters = starters.size();
	for (int i = 0; i < numStarters; i++) {
	    Starter start = (Starter) starters.elementAt(i);
	    if (start != null) {
		start.findStarters(host, ssStarters);
	    }
	}
    }


    /**
     * Appends the type name as stored at construction. group must be non-null.
     */
    public void findServerTypes(String group, Vector types)
    {
	if (groups.contains(group.toLowerCase()))
	    types.addElement(type);
    }


    /**
     * The name is lowercased before the duplicate check, so "Web" and "web" count once.
     */
    public void addGroup(String groupName)
    {
	groupName = groupName.toLowerCase();
	if (!groups.contains(groupName)) {
	    groups.addElement(groupName);
	}
    }


    /**
     * Adds one entry per starter, so a host with two starters appears twice.
     */
    public Vector getHosts()
    {
	Vector theHosts = new Vector();

	int numStarters = starters.size();
	for (int i = 0; i < numStarters; i++) {
	    Starter start = (Starter) starters.elementAt(i);
	    if (start != null) {
		theHosts.addElement(start.getHost());
	    }
	}
	return theHosts;
    }


    public void startServer(HostMap hostMap) {
		// Start a server on the least loaded host, and keep starting
		// while fewer than the minimum # of servers are running.
		//
		try {
			// Starting from the largest int value means any real host load picks a starter. With
			// no starters, minStarter stays null and nothing starts.
			float minLoad = Integer.MAX_VALUE;  // Set minLoad to max
			Starter minStarter = null;
			int numStarters = starters.size();
			int numServers = 0;
			Starter aStarter = null;
			int started = 0;
	
			for (int i = 0; i < numStarters; i++) {
			    aStarter = (Starter) starters.elementAt(i);
			    // Ties keep the earlier starter because the comparison is strict.
			    float hostLoad = hostMap.getNormLoadDist(aStarter.getHost());
			    numServers += aStarter.numServers();
			    if (minLoad > hostLoad) {
					minLoad = hostLoad;
					minStarter = aStarter;
			    }
			}

			if (minStarter != null && numServers < maxServers) {
			    // started measures how many servers the starter actually gained. A start that
			    // fails leaves it at 0, which stops the repetition below.
			    started = minStarter.numServers();
			    minStarter.start(type);
			    started = minStarter.numServers() - started;
			    // Raising the chosen host's load lets the next round pick a different host.
			    hostMap.increaseLoad(minStarter.getHost(), 1);
			    Log.out.println( type + ": numServersRunning=" + (numServers + 1) +
		    			 "  minServers=" + minServers +
		    			 "  maxServers=" + maxServers);
			} else {
			    Log.out.println("ServerType", "Unable to start server.  Max servers would be exceeded.");
			}

			// Repeats, only after a start that counted, while the count including this start is below
			// minServers; each call recounts from the starters.
			if (started > 0 && numServers + 1 < minServers) {
			    // For example, with minServers 3 and none running, the rounds see 0, 1 and 2
			    // servers and each starts one. The third round does not repeat because 2 + 1 is
			    // not below 3.
			    startServer(hostMap);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
    }

    public void stopServer(HostMap hostMap) {
		// Stop the most active server if the current number available is greater then the minimum.
		try {
			// Starting from the smallest int value means any real host load picks the busiest
			// starter.
			float maxLoad = Integer.MIN_VALUE; // Set maxLoad = min.
			Starter maxStarter = null;
			int numStarters = starters.size();
			int numServers = 0;
			Starter aStarter = null;
	
			for (int i = 0; i < numStarters; i++) {
			    aStarter = (Starter) starters.elementAt(i);
			    float hostLoad = hostMap.getNormLoadDist(aStarter.getHost());
			    numServers += aStarter.numServers();
			    if (maxLoad < hostLoad) {
					maxLoad = hostLoad;
					maxStarter = aStarter;
			    }
			}

			// Stops one server on the busiest host only while the total is above the minimum. For
			// example, 3 running with minServers 2 stops one, and 2 running stops none.
			if (numServers > minServers) {
			    maxStarter.stop();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
    }


    /**
     * Accepts only values from 1 to maxServers. Raising the minimum starts servers at once, while
     * lowering it stops none.
     */
    public void setMin(int min, HostMap hostMap)
    {
	if (min <= 0 || min > maxServers)
	    return;

	int oldMin = minServers;

	minServers = min;

	if (min > oldMin) {
	    startServer(hostMap);
	}
    }


    /**
     * A max below the current minimum is ignored. Running servers are not stopped.
     */
    public void setMax(int max)
    {
	if (minServers <= max)
	    maxServers = max;
    }


    public boolean memberOfGroup(String groupName)
    {
	return groups.contains(groupName.toLowerCase());
    }


    /**
     * A load below stopThreshold reports LOW only if one server can go without dropping under the
     * minimum. For example, minServers 2 with 3 running gives LOW, and with 2 running gives OK. A
     * load above startThreshold gives HIGH, and a load equal to either threshold gives OK.
     */
    public int compareToThresholds(float serverLoad)
    {
	if (serverLoad < stopThreshold) {
	    int serversRunning = 0;
	    for (int i = 0; i < starters.size(); i++) {
		serversRunning += ((Starter)starters.elementAt(i)).numServers();
	    }
	    if (serversRunning - 1 >= minServers) {
		return SERVER_LOAD_LOW;
	    } else {
		return SERVER_LOAD_OK;
	    }
	}
	else if (serverLoad > startThreshold) {
	    return SERVER_LOAD_HIGH;
	}
	else {
	    return SERVER_LOAD_OK;
	}
    }


    /**
     * Recounts live servers across all starters on each call. For example, 1 running with
     * minServers 2 returns true.
     */
    public boolean fewerThanMinServers()
    {
	int serversRunning = 0;
	int numStarters = starters.size();
	for (int i = 0; i < numStarters; i++) {
		serversRunning += ((Starter)starters.elementAt(i)).numServers();
	}
	if (serversRunning < minServers) {
	    return true;
	}
	return false;
    }

    public boolean getMaintainMinimum()
    {
	return maintainMinimum;
    }

}

/*
 * Holds one server's reported status and converts it to and from a DataDir tree. The tree's root
 * carries the STATE_DIR field id, and each child carries one field under ids 201 to 217. The
 * DataDir constructor decodes the child ids it knows and skips the rest, and toDataDir writes the
 * same ids back, so the two round-trip the fields both handle. The no-argument constructor, and a
 * DataDir that is missing or wrongly tagged, both fall back to init, which fills in the local host
 * name. toString gives a one-line-per-field dump for logs.
 */
package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.opserve.opsmanager.OpsManager;

import java.util.Date;

public class ServerState
{
    /**
     * serverType is lowercased by ServerMap for type lookup. hostname and opPort are what
     * updateServer matches on.
     */
    public String	serverType;
    public String	hostname;
    public int		serverPort;
    public int		opPort;
    public String	version;
    public int		totalMemory;
    public int		usedMemory;
    public int		numConnectedClients;
    public float		transRate;
    public int		responseTime;
    public int		loadFactor;
    /**
     * ServerMap.writeLoadFile sums numSessions over a type's servers and compares the total with
     * maxSessions.
     */
    public int		numSessions;
    public int		numOpenFileDesc;
    public int		numThreads;
    /**
     * Holds ACTIVE or QUIESCED. toString prints any other value as UNKNOWN.
     */
    public int		status;
    public int		userTraceLevel;
    public int		serverTraceLevel;
    public Date		idleActiveSessions;

    /**
     * The root node must carry this id, or the DataDir constructor ignores the whole tree and uses
     * init.
     */
    public final static int	STATE_DIR		= 200;
    /**
     * Each child field id must match between the constructor and toDataDir, or the round trip
     * loses that field.
     */
    private final static int	SERVER_TYPE		= 201;
    private final static int	HOSTNAME		= 202;
    private final static int	SERVER_PORT		= 203;
    private final static int	OPERATIONS_PORT	= 204;
    private final static int	VERSION		= 205;
    private final static int	TOTAL_MEMORY	= 206;
    private final static int	USED_MEMORY		= 207;
    private final static int	CONNECTED_CLIENTS	= 208;
    private final static int	TRANSFER_RATE	= 209;
    private final static int	RESPONSE_TIME	= 210;
    private final static int	LOAD_FACTOR		= 211;
    private final static int	NUM_SESSIONS	= 212;
    private final static int	NUM_OPEN_FILES	= 213;
    private final static int	NUM_THREADS		= 214;
    private final static int	STATUS		= 215;
    private final static int	USER_TRACE_LEVEL = 216;
    private final static int	SERVER_TRACE_LEVEL = 217;

    public final static int	ACTIVE		= 0;
    public final static int	QUIESCED	= 1;


    public ServerState() {
        init();
    }


    public ServerState(DataDir stateDir) {
	// A null or differently tagged directory yields the same defaults as the no-argument
	// constructor.
	if (stateDir == null || stateDir.fldid() != STATE_DIR) {
	    init();
	    return;
	}

	// Walks the sibling chain of the root's children, and a repeated id overwrites the earlier
	// value. Fields that are absent keep Java defaults, and init is not called on this path, so
	// hostname stays null unless it is sent.
	DataDir subDir = stateDir.child();
	while (subDir != null) {
	    switch (subDir.fldid()) {

	    case SERVER_TYPE:
		serverType = subDir.dgetChar();
		break;

	    case HOSTNAME:
		hostname = subDir.dgetChar();
		break;

	    case SERVER_PORT:
		serverPort = subDir.dgetNum();
		break;

	    case OPERATIONS_PORT:
		opPort = subDir.dgetNum();
		break;

	    case VERSION:
		version = subDir.dgetChar();
		break;

	    case TOTAL_MEMORY:
		totalMemory = subDir.dgetNum();
		break;

	    case USED_MEMORY:
		usedMemory = subDir.dgetNum();
		break;

	    case CONNECTED_CLIENTS:
		numConnectedClients = subDir.dgetNum();
		break;

	    // The transfer rate travels as text. A string that Float cannot parse throws
	    // NumberFormatException out of the constructor.
	    case TRANSFER_RATE:
		String rate = subDir.dgetChar();
		transRate = new Float(rate).floatValue();
		break;

	    case RESPONSE_TIME:
		responseTime = subDir.dgetNum();
		break;

	    case LOAD_FACTOR:
		loadFactor = subDir.dgetNum();
		break;

	    case NUM_SESSIONS:
		numSessions = subDir.dgetNum();
		break;

	    case NUM_OPEN_FILES:
		numOpenFileDesc = subDir.dgetNum();
		break;

	    case NUM_THREADS:
		numThreads = subDir.dgetNum();
		break;

	    case STATUS:
		status = subDir.dgetNum();
		break;

	    case USER_TRACE_LEVEL:
		userTraceLevel = subDir.dgetNum();
		break;

	    case SERVER_TRACE_LEVEL:
		serverTraceLevel = subDir.dgetNum();
		break;

	    }   // end switch

	    subDir = subDir.next();
	}
    }   // end ServerState(DataDir)


    /**
     * Any error while asking OpsManager for the local host name is swallowed, which leaves
     * hostname null.
     */
    public void init() {
        try {
            hostname = OpsManager.getHostMap().getLocalHostName();
        } catch (Exception e) {

        }
        numOpenFileDesc = 1;
    }


    /**
     * Strings are added only when non-null, while every numeric field is always written. A decoded
     * copy therefore gets 0 for an unset number but null for an unset string.
     */
    public DataDir toDataDir() {
	DataDir stateDir = new DataDir(STATE_DIR, (byte)1);

	if (serverType != null) {
	    stateDir.daddChar(SERVER_TYPE, (byte)0, serverType);
	}

	if (hostname != null) {
	    stateDir.daddChar(HOSTNAME, (byte)0, hostname);
	}

	stateDir.daddNum(SERVER_PORT, (byte)0, serverPort);
	stateDir.daddNum(OPERATIONS_PORT, (byte)0, opPort);
	if (version != null) {
	    stateDir.daddChar(VERSION, (byte)0, version);
	}
	stateDir.daddNum(TOTAL_MEMORY, (byte)0, totalMemory);
	stateDir.daddNum(USED_MEMORY, (byte)0, usedMemory);
	stateDir.daddNum(CONNECTED_CLIENTS, (byte)0, numConnectedClients);
	// The float is written as its string form, which matches the parse in the DataDir constructor.
	stateDir.daddChar(TRANSFER_RATE, (byte)0, new Float(transRate).toString());
	stateDir.daddNum(RESPONSE_TIME, (byte)0, responseTime);
	stateDir.daddNum(LOAD_FACTOR, (byte)0, loadFactor);
	stateDir.daddNum(NUM_SESSIONS, (byte)0, numSessions);
	stateDir.daddNum(NUM_OPEN_FILES, (byte)0, numOpenFileDesc);
	stateDir.daddNum(NUM_THREADS, (byte)0, numThreads);
	stateDir.daddNum(STATUS, (byte)0, status);
	stateDir.daddNum(USER_TRACE_LEVEL, (byte)0, userTraceLevel);
	stateDir.daddNum(SERVER_TRACE_LEVEL, (byte)0, serverTraceLevel);

	return stateDir;
    }


    @Override
    public String toString() {
        // Uses the platform line separator between fields. The final status line has no separator
        // after it.
        String NL = System.getProperty("line.separator");
	StringBuffer buf = new StringBuffer();
	buf.append("serverType         : " + serverType + NL);
	buf.append("hostname           : " + hostname + NL);
	buf.append("serverPort         : " + serverPort + NL);
	buf.append("opPort             : " + opPort + NL);
	buf.append("usedMemory         : " + usedMemory + NL);
	buf.append("totalMemory        : " + totalMemory + NL);
	buf.append("numSessions        : " + numSessions + NL);
	buf.append("numConnectedClients: " + numConnectedClients + NL);
	buf.append("responseTime       : " + responseTime + NL);
	buf.append("transRate          : " + transRate + NL);
	buf.append("numThreads         : " + numThreads + NL);
	buf.append("numOpenFileDesc    : " + numOpenFileDesc + NL);
	buf.append("loadFactor         : " + loadFactor + NL);
	buf.append("UserTraceLevel     : " + userTraceLevel + NL);
	buf.append("ServerTraceLevel   : " + serverTraceLevel + NL);

	switch (status) {
	case ACTIVE:
	    buf.append("status             : ACTIVE");
	    break;

	case QUIESCED:
	    buf.append("status             : QUIESCED");
	    break;

	default:
	    buf.append("status             : UNKNOWN");
	    break;
	}

	return buf.toString();
    }

}

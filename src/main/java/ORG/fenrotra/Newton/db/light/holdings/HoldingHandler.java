/*
 * Sends holdings requests for a list of records to a remote holdings server over one BER
 * connection that every instance and caller shares through static fields. init() reads
 * HoldingServer.ini (the HoldingServerAlive switch once, then port, hostname and timeout) and
 * opens the connection through init(hostname, port, timeout). getHoldings initializes lazily,
 * builds a request from the caller's UserHolding or from the ini's TestData section, sends it, and
 * returns the decoded holding data, or null when the switch is off, no connection exists or any
 * step throws.
 */
package ORG.fenrotra.Newton.db.light.holdings;

import ORG.fenrotra.HoldingServer.HoldingInfoClient;
import ORG.fenrotra.HoldingServer.UserHolding;
import ORG.fenrotra.ber.BerConnect;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.z39.Diagnostic1;

import java.io.EOFException;
import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Get holdings information from a HoldingServer.
 */
public class HoldingHandler {

    public static final int HOLDING_REQ_TYPE1 = 1;
    public static final int HOLDING_REQ_TYPE2 = 2;

    public static final int HOLDING_INFO_TYPE1 = 1;
    public static final int HOLDING_INFO_TYPE2 = 2;

    private static boolean debug = false;

    public static String HoldingServerHost = null;
    public static int HoldingServerPort = 0;

    /**
     * The one connection shared by all callers; null means not connected, and every caught connect
     * failure resets it to null so the next getHoldings call tries again.
     */
    public static BerConnect HoldingServerConnection = null;

    public static int Timeout = 0;
    /**
     * Set only from the ini file and only on the first init() call; the host/port constructors
     * leave it alone, so getHoldings still returns null after them unless the ini switch is on.
     */
    public static boolean HoldingServerAlive = false;
    public static boolean initted = false;

    public HoldingHandler() throws UnknownHostException, IOException {
	this.init();

    }

    /**
     * Host, port and timeout go into the shared static fields, replacing any earlier instance's
     * settings, and the connection field is cleared so init opens a new connection with them.
     */
    public HoldingHandler(String hostname, int port) throws UnknownHostException, IOException {

	HoldingServerHost = hostname;
	HoldingServerPort = port;
	HoldingServerConnection = null;
	Timeout = 0;
	this.init(HoldingServerHost, HoldingServerPort, Timeout);
    }

    public HoldingHandler(String hostname, int port, int timeout) throws UnknownHostException, IOException {

	HoldingServerHost = hostname;
	HoldingServerPort = port;
	HoldingServerConnection = null;
	// The timeout is given in seconds, as in the ini file.
	Timeout = timeout;
	this.init(HoldingServerHost, HoldingServerPort, Timeout);
    }

    /**
     * The ini file is reopened on every call, but host, port and timeout are reread only while the
     * switch is on and no connection exists.
     */
    public static synchronized void init ()
	    throws UnknownHostException, IOException {
	try {
	    System.out.println("Initializing connection to Holding Server.");
	    IniFile ini = new IniFile("HoldingServer.ini");
	    if (!initted) {
		// Get stub configuration
		HoldingServerAlive = ini.getBooleanValue("HoldingServer", "HoldingServerAlive", false);
		initted = true;
	    }
	    
	    if ((HoldingServerAlive) && (HoldingServerConnection == null)) {

		// port number we are talking to
		HoldingServerPort = ini.getIntValue("HoldingServer", "port", 0);

		// hostname to talk to
		HoldingServerHost = ini.getValue("HoldingServer", "hostname");

		// timeout in seconds
		Timeout = ini.getIntValue("HoldingServer", "timeout", 0);

		init(HoldingServerHost, HoldingServerPort, Timeout);

	    } else {
		System.out.println("HoldingServerAlive OFF or connected already.");

	    }
	} catch (UnknownHostException uhe) {
	    HoldingServerConnection = null;
	    System.err.println("HoldingHandler: " + uhe);
	} catch (EOFException eofe) {
	    HoldingServerConnection = null;
	    eofe.printStackTrace();
	} catch (IOException ioe) {
	    HoldingServerConnection = null;
	    System.err.println("HoldingHandler: " + ioe);
	} catch (Exception e) {
	    HoldingServerConnection = null;
	    e.printStackTrace();
	}
    }

    /**
     * Connects only when no connection exists, using the static HoldingServerHost and
     * HoldingServerPort fields rather than the hostname and port arguments, so callers set those
     * fields first; failures are logged and leave the connection null instead of being thrown.
     */
    public static synchronized void init (String hostname, int port, int timeout)
	    throws UnknownHostException, IOException {
	if (HoldingServerConnection == null) {
	    try {
		HoldingServerConnection = new BerConnect(HoldingServerHost, HoldingServerPort, timeout);
		System.out.println("Talking to HoldingServer: " + HoldingServerPort + " of host '" + HoldingServerHost + "'");

	    } catch (UnknownHostException uhe) {
		HoldingServerConnection = null;
		System.err.println("HoldingHandler: " + uhe);
	    } catch (EOFException eofe) {
		HoldingServerConnection = null;
		eofe.printStackTrace();
	    } catch (IOException ioe) {
		HoldingServerConnection = null;
		System.err.println("HoldingHandler: " + ioe);
	    } catch (Exception e) {
		HoldingServerConnection = null;
		e.printStackTrace();
	    }
	}
    }

    public static void setDisplayAllHoldings (boolean displayAllHoldings, Object userData) {
    }

    public static BerString[] getHoldings (int[] recordsPresent, String[] sources, int sources_type_1_2, int what_holdings_1_2, Object userData)
	    throws Diagnostic1 {

	try {
	    UserHolding userHolding = (UserHolding) userData;

	    // Runs init again whenever the server is switched on but an earlier connect failed; init()
	    // swallows its errors, so the check below decides the result.
	    if (!initted || (HoldingServerAlive && (HoldingServerConnection == null))) {
		init();
	    }
	    if (! HoldingServerAlive ||
		(HoldingServerConnection == null)) {
		return null;
	    } else {

		// A zero char marks the level as unset; both branches below replace it with 'm'.
		char holdingLevel = 0;
		long oclcSymbol = 0L;
		String localSymbol = null;
		String groupSymbol = null;
		String holdingState = null;

		String userId = null;

		if (userHolding == null) {
		    IniFile ini = new IniFile("HoldingServer.ini");

		    String testSection = "TestData";
		    // level to be viewed; defaults to 'm'

		    String levelValue = ini.getValue(testSection, "holdingLevel");
		    // Only the first character is used, so a value such as "local" gives 'l'; a missing or
		    // empty value leaves 0 and so 'm'.
		    if ((levelValue != null) && (levelValue.length() > 0)) {
			holdingLevel = levelValue.charAt(0);
		    }
		    if (holdingLevel == 0) {
			holdingLevel = 'm';
		    }

		    // OCLC Institution Number
		    oclcSymbol = ini.getLongValue(testSection, "userInstNum", 0L);

		    // Local Institution Symbol
		    localSymbol = ini.getValue(testSection, "userInstSym");

		    // Group Symbol
		    groupSymbol = ini.getValue(testSection, "userGroupSym");

		    // Institution Holding State
		    holdingState = ini.getValue(testSection, "userState");
		} else {

		    if (debug) {
			System.out.println("userHolding = \n" + userHolding.toString());
		    }

		    //
		    // Get the values from the user holdings
		    //

		    holdingLevel = userHolding.getDisplayLevel();
		    if (holdingLevel == 0) {
			holdingLevel = 'm';
		    }
		    oclcSymbol = userHolding.getInstNum();
		    localSymbol = userHolding.getInstSym();
		    groupSymbol = userHolding.getGroupSym();
		    holdingState = userHolding.getHoldingState();
		    userId = userHolding.getUserId();

		}

		//
		// Now let's create the query/response to the Holding Server
		//

		HoldingInfoClient query = new HoldingInfoClient();

		BerString request =
		    query.Request(
		      userId,
		      sources_type_1_2,
		      recordsPresent,
		      sources,
		      what_holdings_1_2,
		      holdingLevel,
		      oclcSymbol,
		      localSymbol,
		      holdingState,
		      groupSymbol
		      );

		// The reply to the encoded request is decoded into query, whose HoldingDatas array is
		// returned.
		query.Response(HoldingServerConnection.doRequest(request));

		if (debug) {
		    System.out.println("HoldingInfoClient Response:\n" + query.toString());
		}

		return query.HoldingDatas;
	    }
	} catch (Exception e) {
	    // Any failure, including a ClassCastException from userData, yields null; the connection
	    // is left as it is.
	    System.out.println("exception from getHoldingInfo");
	    return null;
	}
    }
}

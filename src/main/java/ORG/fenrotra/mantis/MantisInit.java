/*
 * Runs at JaSSI start-up: it starts a thread that loads the URL and file lists named in the Mantis
 * ini, starts one thread per template listed in each known Db's ini, and records the export/import
 * location. Loaded lists and other values live in one Mantis hashtable kept inside JaSSI's global
 * objects under MantisGlobalHashKey and are reached only through getFromGlobal and putInGlobal. A
 * list is keyed "URLList:" plus its source, so each source is read once while it succeeds. The
 * lock server host is looked up once and then cached, but the port is looked up on every call.
 */
package ORG.fenrotra.mantis;

import ORG.fenrotra.jassi.InitClass;
import ORG.fenrotra.jassi.JaSSI;
import ORG.fenrotra.kilroy.harvester.MyURL;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.ops.ServerLocation;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.webz.Db;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** [JaSSI init]
 * <p> Initialize and upload the Mantis properties.</p>
 *
 */
public class MantisInit extends InitClass
{
    private static final String MantisGlobalHashKey = "MantisGlobalHashKey";

    private static String lockServerHost = null;
    private static Hashtable jassiGlobalHash = JaSSI.getGlobalObjects();
    /**
     * Read once at class load, so it stays null until getFromGlobal or putInGlobal creates the
     * table and registers it in JaSSI's globals.
     */
    private static Hashtable mantisGlobalHash = (Hashtable) jassiGlobalHash.get(MantisGlobalHashKey);

    /**
     * Init method called during JaSSI initialization.
     * @param ini
     */
    public void init(IniFile ini)
    {
	// List loading runs on its own thread, so init goes on to the template threads without waiting
	// for it.
	MantisURLInitThread murlit = new MantisURLInitThread(this, ini);
	murlit.start();
	loadMantisUtil();
	String eiLocation = ini.getValue("ExpImportLocation","default",null);
	putInGlobal("ExImLocation", eiLocation);
    }

    public void loadMantisUtil()
    {
	// Get all the known Dbs.
	Hashtable allDbs = Db.getAllDbs();
	String lockServerHost = getLockServerHost();
	// getLockServerPort returns either a number's text or "0", so this parse yields the real port
	// or 0 when the lookup failed.
	int lockServerPort = Integer.parseInt(getLockServerPort());

	// Get each Db's ini file.
	for (Enumeration e = allDbs.keys(); e.hasMoreElements();) {
	    String dbname = (String)e.nextElement();
	    Db dbObj = Db.get(dbname);
	    String iniFileName = dbObj.dbIniFile();
	    try {
		IniFile ini = new IniFile(iniFileName);
		// parse out the templates
		for (int i=1; true; i++) {
		    // Keys are read as template1, template2, and so on up to the first missing one; only
		    // template1 is the default. With template1 and template2 set, two threads start,
		    // numbered 1 and 2.
		    String name = "template"+i;
		    boolean def = false;
		    String value = ini.getValue("templates", (name));
		    if (value == null) break;
		    else if (i == 1) def = true;
		    MantisUtilInitThread mutilit = new MantisUtilInitThread(dbname, value, def, lockServerHost, lockServerPort, i);
		    mutilit.start();
		}
	    }
	    catch (IOException ioe) {
		// A Db whose ini cannot be read is skipped and the loop moves on to the next Db.
		ioe.printStackTrace();
	    }
	}
    }

    public void loadURLs(IniFile ini)
    {
	// A missing url0 does not end the scan, but any later gap does. With only url1 and url3 set,
	// url1 loads and the loop stops at url2.
	for (int i = 0; true; i++) 
        {
	    String tmp = new String("url"+i);
            String urlstring = ini.getValue("Mantis", tmp);
	    // The returned list is dropped; the call is made only to fill the global cache.
	    if (urlstring != null) handleList(urlstring);
	    else if (i > 0)
		break;
	}
    }

    public String toString()
    {
	return "MantisInit";
    }

    public static Vector handleList(String urlstring)
    {
	// check for the List in memory
	Vector result = (Vector) getFromGlobal("URLList:"+urlstring);
	// Failed loads return null and are never stored, so a failing source is fetched again on the
	// next call.
	if (result != null) 
	    return result;
	// ok, it wasnt in memory, so lets go fetch it
	if (urlstring.startsWith("http://"))
	    result = getListForURL(urlstring);
	else
	    result = getListForFile(urlstring);

	// now stick it in global
	if (result != null) 
	    putInGlobal("URLList:"+urlstring, result);
	return result;
    }

    /**
     * Get an object from application global hashtable. 
     * Create application global hashtable if needed
     */
    public synchronized static Object getFromGlobal(String Key)
    {
	Object o = null;
	if (Key == null) return null;

	if (mantisGlobalHash == null)
	{
	    mantisGlobalHash = new Hashtable(10);
	    jassiGlobalHash.put(MantisGlobalHashKey, mantisGlobalHash);
	}
	o = mantisGlobalHash.get(Key);
	return o;
    }

    /**
     * Put an object into application global hashtable. Create application global hashtable if needed
     *
     * @param Key -The key to store this object by
     * @param value -The Object to store
     */
    public synchronized static void putInGlobal(String Key, Object value)
    {
	if (Key == null) return;
	if (mantisGlobalHash == null)
	{
	    mantisGlobalHash = new Hashtable(10);
	    jassiGlobalHash.put(MantisGlobalHashKey, mantisGlobalHash);
	}
	mantisGlobalHash.put(Key, value);
    }


    public static Vector getListForURL(String urlstring)
    {
	if (urlstring == null) return null;

	Vector result = new Vector();
	try 
	{
	    MyURL u = MyURL.fetch(urlstring);
	    // Any status other than "200" gives null; otherwise each line of the body becomes one
	    // element.
	    if (!u.statusCode.equals("200")) return null;
	    BufferedReader contents = new BufferedReader(new StringReader(u.rdata));
	    String tmp = null;
	    while ((tmp = contents.readLine()) != null)
	    {
		result.addElement(tmp);
	    }
	}
	catch(IOException e)
	{
	    Log.out.println("IOexception on read");
	    return null;
	}
	catch(Exception uex)
	{
	    uex.printStackTrace();
	    return null;
	}
	return result;
    }

    public static Vector getListForFile(String file)
    {
	if (file == null) return null;

	// A relative name is placed under the document root, so "codes.txt" becomes the root plus
	// "html/mantis/lists/codes.txt".
	if (!file.startsWith("/")) // relative to default path
	    file = JaSSI.getDocumentRoot()+"html/mantis/lists/"+file;

	Vector result = new Vector();
	FileInputStream fis = null;
	try 
	{
	    fis = new FileInputStream(file);
	    BufferedReader dis = new BufferedReader(new InputStreamReader(fis));
	    String tmp = null;
	    while ((tmp = dis.readLine()) != null)
	    {
		result.addElement(tmp);
	    }
	}
	catch(IOException e)
	{
	    e.printStackTrace();
	    Log.out.println("IOexception on read");
	    return null;
	}
	catch(Exception uex)
	{
	    uex.printStackTrace();
	    return null;
	}
	finally
	{
	    // Runs on both success and failure, so the stream is always closed; errors while closing
	    // are ignored.
	    if (fis != null) try { fis.close(); } catch (IOException ce) {}
	}
	return result;
    }

    public static String getLockServerHost ()
    {
	// Once set, whether by lookup or by the "localhost" fallback, the host is never looked up
	// again.
	if (lockServerHost == null)
	{
	    try {
		ServerLocation locator = JaSSI.opsClient().getServerLocation("Lock", "");
		lockServerHost = locator.host;
	    }
	    catch (Exception e) {
		Log.out.printError("MantisInit.getLockServerHost", 1024, e, e.toString(),
				   "Failed getting host/port from JaSSI.opsClient for Lock Server type: Lock. Using 'localhost'.");
		lockServerHost = "localhost";
	    }
	}
	if (Log.out.traceOn(8))
	{
	    Log.out.println("LockServerHost = "+lockServerHost);
	}
	return lockServerHost;
    }

    public static String getLockServerPort ()
    {
	String lockServerPort;
	try {
	    // Unlike the host, the port is not cached, so every call asks the ops client again.
	    ServerLocation locator = JaSSI.opsClient().getServerLocation("Lock", "");
	    lockServerPort = Integer.toString(locator.port);
	}
	catch (Exception e) {
	    Log.out.printError("MantisInit.getLockServerPort", 1024, e, e.toString(),
			       "Failed getting port from JaSSI.opsClient for Lock Server type: Lock.");
	    lockServerPort = "0";
	}

	if (Log.out.traceOn(8))
	{
	    Log.out.println("LockServerPort = "+lockServerPort);
	}
	return lockServerPort;
    }

    public static String getZBrokerServerHost ()
    {
	return "zbroker-host.example";
    }

    public static String getZBrokerServerPort ()
    {
	String zBrokerServerPort;
	try {
	    // The port comes from the "port" key of the ZBroker section in ZBrokerServer.ini under
	    // IniFile.rootDir; any exception gives "6212".
	    IniFile ini = new IniFile(IniFile.rootDir+"/ZBrokerServer.ini");
	    zBrokerServerPort = ini.getValue("ZBroker", "port");
	    System.out.println("Found ZBrokerServerPort = "+ zBrokerServerPort);
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	    zBrokerServerPort = "6212";
	}
	return zBrokerServerPort;
    }
}

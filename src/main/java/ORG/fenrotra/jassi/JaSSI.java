package ORG.fenrotra.jassi;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.ops.OpsClient;
import ORG.fenrotra.stats.Stats;
import ORG.fenrotra.util.CancellableThread;
import ORG.fenrotra.util.IniFile;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * JaSSI.java
 *
 * The web server: <code>java ORG.fenrotra.jassi.JaSSI Jassi.ini</code>.
 * <p>
 * It reads its settings from the ini, sets up the server log, the user logs, the
 * stats, the session table, the MIME table, the package order, its operations
 * client and the configured init classes, then serves each HTTP request in a
 * thread of its own:
 * <ol>
 *   <li>the request is parsed into an HttpMessage (read as ISO-8859-1, one byte to one char);
 *   <li>the session id (from a SessionID header, else a <code>sessionid=</code> in the URL,
 *       the body or a cookie) picks the user's UserStateObject, or a new one is made;
 *   <li>a RequestManager runs the URL's page or class, and the header and body are written
 *       back one char to one byte (binary bodies travel in Strings);
 *   <li>a post-process command, if one was set, runs after the response; a LOGOFF deletes the user.
 * </ol>
 * A request line holding <code>STOP:</code>, sent from an address of this machine, stops
 * the server gracefully, as does the operations server's stop.
 * <p>
 * The ini ([JaSSI], [Sessions], [PackageOrder], [InitClasses], [ServerTrace],
 * [SessionTrace], [Stats], [Operations]) is described in site/ini/Jassi.ini.
 */
public class JaSSI implements Runnable
{
    private static final String nL = System.getProperty("line.separator");

    private static int port = 8080;
    private static String host = null;
    private static String nameSpace = "/WebZ/";
    private static String documentRoot = "";
    private static String cgiRoot = "";
    private static String failurePage = null;
    private static String[] pkgs = new String[0];
    private static Hashtable mimeTable = new Hashtable();
    private static String httpVersion = "1.0";
    private static boolean utf8EncodeInput = false;
    private static String serverLogName = null;
    private static String serverLogDir = null;

    /** The active sessions, by session id. */
    static JaSSIUsers UserTable = null;

    private static OpsClient ops = null;
    private static Hashtable globalObjects = new Hashtable();
    /** ThreadData of each running request thread, by thread name. */
    private static Hashtable threadTable = new Hashtable();
    private static ServerSocket listener = null;
    private static volatile boolean stopGracefulFlag = false;
    private static JaSSIClassLoader loader = new JaSSIClassLoader();
    private static SessionIdHandler sessionIds = new SessionIdHandler();
    private static int threadCount = 0;

    /** The connection this request thread serves. */
    private Socket sock;

    private JaSSI(Socket s)
    {
        sock = s;
    }

    //-----------------------------------------------------------------------
    // The settings, read by the rest of the server.
    //-----------------------------------------------------------------------

    /** The port the server listens on. */
    public static int getPort() { return port; }

    /** The host name the server goes by (also the first part of each session id). */
    public static String getHost() { return host; }

    /** The URL prefix of the server's pages, e.g. "/WebZ/". */
    public static String getNameSpace() { return nameSpace; }

    /** The directory pages are read from, ending with a separator. */
    public static String getDocumentRoot() { return documentRoot; }

    /** The directory of the programs the server runs (tif2gif), ending with a separator. */
    public static String getCGIRoot() { return cgiRoot; }

    /** The page shown when a class cannot be found or fails, or null. */
    public static String getFailurePage() { return failurePage; }

    /** The packages searched for page classes, in order. */
    public static String[] getPkgs() { return pkgs; }

    /** The MIME types by file extension. */
    public static Hashtable getMimeTable() { return mimeTable; }

    /** The HTTP version of the response lines, e.g. "1.0". */
    public static String HTTPHeaderVersion() { return httpVersion; }

    /** True when request values are taken as UTF-8. */
    public static boolean UTF8EncodeInput() { return utf8EncodeInput; }

    /** The operations client, or null when the server runs without one. */
    public static OpsClient opsClient() { return ops; }

    /** Objects the init classes share for the life of the server. */
    public static Hashtable getGlobalObjects() { return globalObjects; }

    /**
     * The RequestManager of the request that the named thread serves, or null.
     *
     * @param threadName The name of a request thread
     */
    public static RequestManager getRequestManager(String threadName)
    {
        ThreadData td = (ThreadData) threadTable.get(threadName);
        return td == null ? null : td.getRequestManager();
    }

    //-----------------------------------------------------------------------
    // Start and stop.
    //-----------------------------------------------------------------------

    public static void main(String[] args)
    {
        String method = "JaSSI.main()";

        if (args.length == 0)
        {
            Log.setOut("JaSSI");
            System.out.println("Usage Error: JaSSI inifile");
            System.out.println("Inifile must be specified to run JaSSI.");
            System.exit(4);
        }

        try
        {
            IniFile ini = new IniFile(args[0]);
            IniFile.setRootDir(ini.getValue("JaSSI", "IniFileRoot"));
            readSettings(ini);

            // Bind to the configured host (so a sample site on 127.0.0.1 is local only), else to all addresses.
            listener = new ServerSocket(port, 50, host == null ? null : InetAddress.getByName(host));
            port = listener.getLocalPort();
            if (host == null)
                host = InetAddress.getLocalHost().getHostName();

            setupServerLog(ini);
            setupUserLogs(ini);
            setupStatsLog(ini);
            System.out.println("JaSSI listening on " + host + ":" + port + ", logging to " + serverLogDir);
            System.setOut(Log.out.getLogfile());
            System.setErr(Log.out.getLogfile());
            Log.out.println(method, "System Standard error and output redirected to JaSSI Log.");

            UserTable = new JaSSIUsers(ini.getIntValue("Sessions", "Capacity", 100), ini.getIntValue("Sessions", "IdleTimeout", 1800));
            setupOps(ini);
            printInitValues();
            runInitClasses(ini);
        }
        catch (Exception e)
        {
            Log.setOut("JaSSI");
            e.printStackTrace();
            System.out.println("JaSSI could not start from the ini file " + args[0] + ".");
            System.exit(12);
        }

        Log.out.println(method, "JaSSI ready to accept requests on port = " + port);
        while (!stopGracefulFlag)
        {
            Socket s;
            try
            { s = listener.accept(); }
            catch (IOException e)
            {
                if (!stopGracefulFlag)
                    Log.out.printError("JaSSI", 1024, e, "Socket Accept Error", "Unable to accept a connection");
                continue;
            }
            CancellableThread t = new CancellableThread(null, new JaSSI(s), "JaSSI-" + (++threadCount));
            threadTable.put(t.getName(), new ThreadData(t));
            t.start();
        }
        shutdown();
    }

    /**
     * Stop the server once the requests in progress are done: no new connection
     * is taken, then the sessions are ended, the stats and log closed and the
     * process ends.
     */
    public static void stopGracefully()
    {
        Log.out.println("JaSSI.stopGracefully()", "JaSSI STOP Gracefully command received.");
        stopGracefulFlag = true;
        try
        { listener.close(); }
        catch (Exception e) {}
    }

    /**
     * Housekeeping asked for by the operations server: the server log and the
     * stats start new files when their roll-over time has come.
     */
    public static void housekeeping()
    {
        long now = System.currentTimeMillis();
        Log.out.println("JaSSI.housekeeping()", "Housekeeping.");
        Log.out.rollOver(now);
        Stats.statsOut.rollOver(now);
    }

    /** The end of a graceful stop, run by the main thread when it stops accepting. */
    private static void shutdown()
    {
        String method = "JaSSI.shutdown()";
        while (!threadTable.isEmpty())
        {
            try
            { Thread.sleep(100); }
            catch (InterruptedException e) {}
        }
        try
        {
            if (ops != null)
                ops.unRegister();
        }
        catch (Exception e)
        { Log.out.println(method, "JaSSI could not unregister from the Operations server: " + e); }
        UserTable.deleteAll();
        Stats.statsOut.close();
        Log.out.println(method, "JaSSI Shutting Down, STOP Graceful Complete.");
        Log.out.close();
        System.exit(0);
    }

    //-----------------------------------------------------------------------
    // One request.
    //-----------------------------------------------------------------------

    /**
     * Serve the request on this thread's connection.
     */
    public void run()
    {
        String method = "JaSSI.run()";
        String threadName = Thread.currentThread().getName();
        long start = System.currentTimeMillis();

        if (ops != null)
            ops.incrConnectedClients();
        UserStateObject user = null;
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "ISO-8859-1"));
            OutputStream out = new BufferedOutputStream(sock.getOutputStream());
            HttpMessage httpMsg = new HttpMessage(in);
            DataPairs hdr = httpMsg.getHTTPMsg();
            if (hdr.get("url") == null)
                return;

            if (httpMsg.getSTOPCommandIssued() && NetworkInterface.getByInetAddress(sock.getInetAddress()) != null)
            {
                String body = "<h2>JaSSI is stopping.</h2>";
                write(out, httpMsg.getDefaultHTTPHeader(body) + body);
                stopGracefully();
                return;
            }

            String peer = sock.getInetAddress().getHostAddress();
            hdr.addElement("Peer-Address", peer);
            user = getUser(httpMsg);
            user.setLastTxnTime();
            user.put("httpMsg", hdr);
            user.put("tmpHash" + threadName, new Hashtable());

            JaSSIUserHistory entry = new JaSSIUserHistory(JaSSIUserHistory.HTTPMESSAGE);
            entry.peerAddress = peer;
            entry.peerHostAddress = peer;
            entry.peerHost = sock.getInetAddress().getHostName();
            entry.httpInputData = httpMsg;
            user.history().addElement(entry);

            RequestManager rMngr = new RequestManager(user, httpMsg);
            ((ThreadData) threadTable.get(threadName)).setRequestManager(rMngr);
            rMngr.processCommand(loader, false);

            String body = rMngr.getHttpResponse();
            String header = rMngr.getHTTPHeader(body);
            write(out, header);
            write(out, body);
            sock.close();
            entry.update(header);
            try
            { entry.status = Integer.parseInt(rMngr.getHTTPResponseStatusCode()); }
            catch (NumberFormatException e) {}

            if (rMngr.getPostProcess().length() > 0)
                rMngr.processCommand(loader, true);
            entry.endtime = System.currentTimeMillis();

            user.remove("tmpHash" + threadName);
            if (rMngr.deletingUser())
                UserTable.delete(user);
        }
        catch (Exception e)
        { Log.out.printError(this, 1024, e, "Request Error", "Unable to process the request on " + threadName); }
        finally
        {
            if (user != null)
                user.remove("tmpHash" + threadName);
            try
            { sock.close(); }
            catch (IOException e) {}
            threadTable.remove(threadName);
            if (ops != null)
            {
                ops.decrConnectedClients();
                ops.setSessionCount(UserTable.size());
                ops.updateTransRate();
                ops.responseTime(System.currentTimeMillis() - start);
            }
        }
    }

    /**
     * Find the user the request belongs to, or start a new session for it. A
     * session id that is not (or no longer) in the table starts a new session.
     */
    private static synchronized UserStateObject getUser(HttpMessage httpMsg)
    {
        DataPairs hdr = httpMsg.getHTTPMsg();
        String sid = httpMsg.getSessionid();

        // SessionIdHandler reads the SessionID header entry; a browser sends the id in the URL, the body or a cookie.
        if (sid == null)
            sid = findValue(hdr.get("url"), "sessionid");
        if (sid == null)
            sid = findValue(hdr.get("body"), "sessionid");
        if (sid == null)
            sid = findValue(hdr.get("Cookie"), "sessionid");
        if (sid == null || !UserTable.containsKey(sid))
            sid = "0";
        hdr.replaceElement("SessionID", sid);

        UserStateObject user = null;
        if (!sessionIds.isNewSession(httpMsg))
        {
            String id = sessionIds.getSessionId(httpMsg, UserTable);
            if (id != null)
                user = (UserStateObject) UserTable.get(id);
            if (user != null)
                return user;
            hdr.replaceElement("SessionID", "0");   // timed out just now
        }

        String id = sessionIds.getSessionId(httpMsg, UserTable);
        hdr.replaceElement("SessionID", id);
        user = new UserStateObject(id);
        user.put("sessionid", id);
        user.put("context", "sessionid=" + id);
        UserTable.put(id, user);
        if (ops != null)
        {
            ops.beginSession(user);
            ops.setSessionCount(UserTable.size());
        }
        Log.out.println("JaSSI.getUser()", "New session " + id + ".");
        return user;
    }

    /**
     * The value of <code>name=</code> in s, where the name starts a parameter
     * (so "editsessionid=" is not "sessionid="); the value ends at ':', '&amp;', ';' or a space.
     */
    private static String findValue(String s, String name)
    {
        if (s == null)
            return null;
        String key = name + "=";
        for (int i = s.indexOf(key); i >= 0; i = s.indexOf(key, i + 1))
        {
            if (i == 0 || "?&:; /".indexOf(s.charAt(i - 1)) >= 0)
            {
                int b = i + key.length();
                int e = b;
                while (e < s.length() && ":&; ".indexOf(s.charAt(e)) < 0)
                    e++;
                return s.substring(b, e);
            }
        }
        return null;
    }

    /**
     * Write s one char to one byte: pages and binary bodies (images built with
     * new String(bytes, 0)) alike, so Content-Length, counted in chars, is right.
     */
    private static void write(OutputStream out, String s) throws IOException
    {
        out.write(s.getBytes("ISO-8859-1"));
        out.flush();
    }

    //-----------------------------------------------------------------------
    // Set-up.
    //-----------------------------------------------------------------------

    private static void readSettings(IniFile ini)
    {
        port = ini.getIntValue("JaSSI", "Port", port);
        host = ini.getValue("JaSSI", "Host");
        nameSpace = ini.getValue("JaSSI", "NameSpace", nameSpace);
        documentRoot = dirName(ini.getValue("JaSSI", "DocumentRoot", ""));
        cgiRoot = dirName(ini.getValue("JaSSI", "CGIRoot", ""));
        failurePage = ini.getValue("JaSSI", "FailurePage");
        httpVersion = ini.getValue("JaSSI", "HTTPHeaderVersion", httpVersion);
        utf8EncodeInput = ini.getBooleanValue("JaSSI", "UTF8EncodeInput", false);

        String mimeFile = ini.getValue("JaSSI", "MimeTable");
        if (mimeFile != null)
            mimeTable = new MimeTypes(100, mimeFile);

        Vector v = new Vector(10);
        for (int k = 0; ; k++)
        {
            String pkg = ini.getValue("PackageOrder", "package" + k);
            if (pkg != null)
                v.addElement(pkg);
            else if (k > 0)   // stop at the first gap after package0
                break;
        }
        pkgs = new String[v.size()];
        v.copyInto(pkgs);
    }

    /** A directory name with a trailing separator ("" stays "", the current directory). */
    private static String dirName(String d)
    {
        if (d.length() > 0 && !d.endsWith("/") && !d.endsWith(File.separator))
            d = d + File.separator;
        return d;
    }

    private static void setupServerLog(IniFile ini) throws Exception
    {
        String method = "JaSSI.setupServerLog()";
        String logClass = ini.getValue("ServerTrace", "traceclass", "ORG.fenrotra.log.ServerLog");

        serverLogName = ini.getValue("ServerTrace", "tracefileName");
        serverLogDir = ini.getValue("ServerTrace", "tracedirectory");
        if (serverLogDir != null)
            new File(serverLogDir).mkdirs();

        Class sysClass = Class.forName(logClass);
        Log log = (Log) sysClass.newInstance();
        log.open(host + "-" + port, serverLogName, serverLogDir);
        log.setrollOverTime(ini.getIntValue("ServerTrace", "rollInterval", 0));
        log.putTraceLevel(ini.getValue("ServerTrace", "traceLevel"));
        Log.out = log;
        Log.out.println(64, method, "Server Log set to log class : " + sysClass.getName());
    }

    /** The settings each session's UserStateObject takes when it is made. */
    private static void setupUserLogs(IniFile ini)
    {
        String logDir = ini.getValue("SessionTrace", "tracedirectory");
        String tempDirRoot = ini.getValue("JaSSI", "TempDirRoot", "tmp");

        if (logDir != null)
            new File(logDir).mkdirs();
        new File(tempDirRoot).mkdirs();
        UserStateObject.setLogClass(ini.getValue("SessionTrace", "traceclass", "ORG.fenrotra.log.UserLog"));
        UserStateObject.setLogName(ini.getValue("SessionTrace", "tracefileName"));
        UserStateObject.setLogDir(logDir);
        UserStateObject.setTraceLevel(Log.parseTraceLevel(ini.getValue("SessionTrace", "traceLevel")));
        UserStateObject.setCapacity(ini.getIntValue("Sessions", "UserCapacity", 50));
        UserStateObject.setTempDirRoot(tempDirRoot);
    }

    private static void setupStatsLog(IniFile ini)
    {
        String method = "JaSSI.setupStatsLog()";
        String statsClass = ini.getValue("Stats", "statsclass", "ORG.fenrotra.stats.JaSSIUserStats");

        try
        {
            Stats.statsOut = (Stats) Class.forName(statsClass).newInstance();
            Stats.statsOut.open(ini, host, port);
            Log.out.println(method, "Stats class : " + statsClass);
        }
        catch (Exception e)
        { Log.out.printError("JaSSI", 1024, e, "Stats Error", "Unable to open the stats class " + statsClass); }
    }

    /**
     * Set up the operations client when the ini names a server type for JaSSI
     * ([Operations] ServerType), and register with the operations server. JaSSI
     * runs on without it when this fails.
     */
    private static void setupOps(IniFile ini)
    {
        String method = "JaSSI.setupOps()";

        if (ini.getValue("Operations", "ServerType", null) == null)
        {
            Log.out.println(method, "No [Operations] ServerType: JaSSI runs without the Operations server.");
            return;
        }
        String opsClass = ini.getValue("Operations", "class", "ORG.fenrotra.jassi.JaSSIOpsManager");
        try
        {
            ops = (OpsClient) Class.forName(opsClass).newInstance();
            ops.init(ini);
            ops.setSessionCount(0);
            ops.setConnectedClients(0);
        }
        catch (Exception e)
        {
            ops = null;
            Log.out.printError("JaSSI", 1024, e, "Operations Error", "Unable to set up the operations client " + opsClass);
            return;
        }
        try
        {
            ops.register(port);
            ops.listenForOpsCommands();
            Log.out.println(method, "JaSSI OpsClient registered, host id " + ops.getHostID() + ".");
        }
        catch (Exception e)
        { Log.out.println(method, "JaSSI could not register with the Operations server: " + e); }
    }

    /**
     * Run init(ini) of each class named by [InitClasses] class0, class1, ...
     * (ServerMngr, GadgetAndStyleLoader, TopicLoader, LocationsLoader, MantisInit).
     * A class that cannot be loaded is logged and skipped.
     */
    private static void runInitClasses(IniFile ini)
    {
        String method = "JaSSI.runInitClasses()";

        for (int k = 0; ; k++)
        {
            String className = ini.getValue("InitClasses", "class" + k);
            if (className == null)
            {
                if (k > 0)
                    break;
                continue;
            }
            try
            {
                InitClass ic = (InitClass) Class.forName(className).newInstance();
                ic.init(ini);
                Log.out.println(method, "Initialized " + className + ":" + nL + ic);
            }
            catch (Exception e)
            { Log.out.printError("JaSSI", 1024, e, "Class Load Error", "Unable to run the init class " + className); }
        }
    }

    private static void printInitValues()
    {
        StringBuffer buf = new StringBuffer();

        buf.append(nL + "JaSSI Initialization" + nL);
        buf.append("---------------------------" + nL);
        buf.append("port                 : " + port + nL);
        buf.append("hostname             : " + host + nL);
        buf.append("NameSpace            : " + nameSpace + nL);
        buf.append("DocumentRoot         : " + documentRoot + nL);
        buf.append("CGIRoot              : " + cgiRoot + nL);
        buf.append("FailurePage          : " + failurePage + nL);
        buf.append("HTTPHeaderVersion    : " + httpVersion + nL);
        buf.append("UTF8EncodeInput      : " + utf8EncodeInput + nL);
        buf.append("MIME types           : " + mimeTable.size() + nL);
        for (int i = 0; i < pkgs.length; i++)
            buf.append("package" + i + "             : " + pkgs[i] + nL);
        buf.append("serverLogName        : " + serverLogName + nL);
        buf.append("serverLogDir         : " + serverLogDir + nL);
        buf.append("OpsClient            : " + ops + nL);

        Log.out.println(buf);
    }
}

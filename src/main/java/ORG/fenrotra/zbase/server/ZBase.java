package ORG.fenrotra.zbase.server;

import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.access.AccessConnectInfo;
import ORG.fenrotra.db.Db;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.ops.OpsClient;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.util.IniFileSection;
import ORG.fenrotra.z39.Diagnostic1;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Z39.50 server. It opens the databases its ini lists, listens on its port and runs each
 * association in a ZBaseUser, which answers the PDUs through the database back ends (db.Db).
 * <pre>
 *   java ORG.fenrotra.zbase.server.ZBase site/ini/ZBase.ini
 * [ZBase]
 * IniFileRoot = site/ini             where relative ini names are looked up
 * port        = 2100                 0 takes any free port
 * databases   = site/ini/databases.ini  its [ZBaseDBs] db1..dbN name the database inis
 *                                    (default: this ini's own [ZBaseDBs])
 * IdleTimeout = 1800                 seconds an association may stay silent (0: no limit)
 * [Access]                           how users are authorised at Init (access.AccessConnectInfo
 *                                    keys); ClientClass is the AccessClient, by default
 *                                    ORG.fenrotra.zbase.access.DefaultAccessClient (everyone in)
 * [Globals]                          Db.globals: maxSortRecords, maxDedupRecords, maxRankPostings
 * [ServerTrace] traceLevel, tracedirectory, tracefileName, traceclass, rollInterval
 * [Operations]  class (default ZBaseOpsManager), OpsConfigDir, HostMapIni, ServerType, Port
 * </pre>
 * Registering with the operations server is tried when [Operations] names an OpsConfigDir; the
 * server runs on without it. One ZBase runs in a JVM: opsClient() is static.
 */
public class ZBase implements Runnable {

    private static OpsClient ops;

    private static boolean stopping;

    /** The server made last (the one the operations server stops). */
    private static ZBase server;

    private IniFile ini;

    private ServerSocket sock;

    private String host;

    private int idleTimeout;

    private int sessions;

    /** Lower-cased database name to its ini. */
    private Hashtable dbInis = new Hashtable();

    private AccessConnectInfo accessInfo = new AccessConnectInfo();

    private String clientClass;

    private Vector users = new Vector();

    /** The operations client the server registered with, or null when it has none. */
    public static OpsClient opsClient() {
        return ops;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("Usage: ZBase inifile");
            System.exit(4);
        }
        new ZBase(args[0]).run();
    }

    /**
     * Reads the ini, sets up the log, binds the port, opens the databases and registers with the
     * operations server. run() (or start()) then takes the associations.
     */
    public ZBase(String iniName) throws Exception {
        String method = "ZBase()";
        ini = new IniFile(iniName);
        String root = ini.getValue("ZBase", "IniFileRoot");
        if (root != null)
            IniFile.setRootDir(root);
        sock = new ServerSocket(ini.getIntValue("ZBase", "port", 2100));
        host = InetAddress.getLocalHost().getHostName();
        idleTimeout = ini.getIntValue("ZBase", "IdleTimeout", 0);
        setupServerLog();
        IniFileSection globals = ini.getSection("Globals");
        if (globals != null)
            Db.globals = globals;
        if (ini.getSection("Access") != null)
            accessInfo.init("Access", ini);
        clientClass = accessInfo.clientClass();
        if (clientClass == null)
            clientClass = "ORG.fenrotra.zbase.access.DefaultAccessClient";
        openDatabases();
        setupOps();
        server = this;
        Log.out.println(method, "ZBase ready on port " + getPort() + ", access client " + clientClass);
    }

    private void setupServerLog() {
        IniFileSection s = ini.getSection("ServerTrace");
        if (s == null) {
            Log.setOut("ZBase");
            return;
        }
        try {
            String cls = s.getValue("traceclass");
            Log log = (Log) Class.forName(cls == null ? "ORG.fenrotra.log.ServerLog" : cls.trim()).newInstance();
            log.open(host + "-" + getPort(), s.getValue("tracefileName"), s.getValue("tracedirectory"));
            log.setrollOverTime(s.getIntValue("rollInterval", 0));
            log.putTraceLevel(s.getValue("traceLevel"));
            Log.out = log;
        } catch (Exception e) {
            Log.setOut("ZBase");
            Log.out.printError(this, 1024, e, e.toString(), "ZBase server log not opened; logging to the console");
        }
    }

    /**
     * Reads [ZBaseDBs] db1..dbN (stopping at the first gap) and opens each database; one that
     * cannot be opened now is opened again when a session first names it.
     */
    private void openDatabases() throws IOException {
        String name = ini.getValue("ZBase", "databases");
        IniFile list = (name == null) ? ini : new IniFile(name);
        for (int i = 1; ; i++) {
            String dbIniName = list.getValue("ZBaseDBs", "db" + i);
            if (dbIniName == null)
                break;
            try {
                IniFile dbIni = new IniFile(dbIniName.trim());
                String dbName = dbIni.getValue("database", "dbName");
                if (dbName == null)
                    continue;
                dbInis.put(dbName.trim().toLowerCase(), dbIni);
                Db.SetupDatabase(dbIni, "database");
            } catch (Exception e) {
                Log.out.println("ZBase.openDatabases()", "Cannot open database " + dbIniName + ": " + e);
            }
        }
    }

    private void setupOps() {
        String method = "ZBase.setupOps()";
        if (ini.getValue("Operations", "OpsConfigDir") == null)
            return;
        try {
            OpsClient o = (OpsClient) Class.forName(ini.getValue("Operations", "class",
                    "ORG.fenrotra.zbase.server.ZBaseOpsManager")).newInstance();
            o.init(ini);
            o.setSessionCount(0);
            o.setConnectedClients(0);
            ops = o;
            o.register(getPort());
            o.listenForOpsCommands();
            Log.out.println(method, "ZBase registered with the operations server");
        } catch (Exception e) {
            Log.out.println(method, "ZBase could not register with the operations server: " + e);
        }
    }

    public int getPort() {
        return sock.getLocalPort();
    }

    /** Takes the associations in a thread of their own. */
    public void start() {
        new Thread(this, "ZBase-" + getPort()).start();
    }

    /** Takes associations until the server is stopped. */
    public void run() {
        while (!sock.isClosed()) {
            try {
                Socket s = sock.accept();
                if (idleTimeout > 0)
                    s.setSoTimeout(idleTimeout * 1000);
                ZBaseUser user = new ZBaseUser(this, s, host + "-" + getPort() + "-" + (++sessions));
                beginSession(user);
                user.start();
            } catch (IOException e) {
                if (!sock.isClosed())
                    Log.out.println("ZBase.run()", "accept failed: " + e);
            }
        }
    }

    /** Stops listening, ends the associations and unregisters. */
    public void stop() {
        try {
            sock.close();
        } catch (IOException e) {
        }
        Vector v = (Vector) users.clone();
        for (int i = 0; i < v.size(); i++)
            ((ZBaseUser) v.elementAt(i)).end();
        if (ops != null) {
            try {
                ops.unRegister();
            } catch (Exception e) {
            }
        }
    }

    /**
     * For the operations server: stop taking associations now and end the process when the last
     * one ends.
     */
    static void stopGracefully() {
        stopping = true;
        try {
            server.sock.close();
            ops.unRegister();
        } catch (Exception e) {
        }
        if (server.users.isEmpty())
            System.exit(0);
    }

    private void beginSession(ZBaseUser user) {
        users.addElement(user);
        if (ops != null) {
            ops.beginSession(user);
            ops.incrConnectedClients();
            ops.setSessionCount(users.size());
        }
    }

    void endSession(ZBaseUser user) {
        users.removeElement(user);
        if (ops != null) {
            ops.endSession(user);
            ops.decrConnectedClients();
            ops.setSessionCount(users.size());
        }
        if (stopping && users.isEmpty())
            System.exit(0);
    }

    /** Counts one answered request for the operations server. */
    void requestDone(long millis) {
        if (ops != null) {
            ops.updateTransRate();
            ops.responseTime(millis);
        }
    }

    /**
     * The open database of that name, opened again when it was closed.
     * @exception Diagnostic1 235 when the server has no such database, 109 when it cannot be opened
     */
    Db getDb(String name) throws Diagnostic1 {
        IniFile dbIni = (IniFile) dbInis.get(name.toLowerCase());
        if (dbIni == null)
            throw new Diagnostic1(235, name);
        try {
            return Db.SetupDatabase(dbIni, "database");
        } catch (Exception e) {
            throw new Diagnostic1(109, name);
        }
    }

    /** A new access client for user, set up from [Access]. */
    AccessClient newAccessClient(ZBaseUser user) throws Exception {
        AccessClient a = (AccessClient) Class.forName(clientClass.trim()).newInstance();
        a.initialize(accessInfo, user);
        a.setLog(Log.out);
        return a;
    }
}

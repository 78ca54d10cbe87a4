package ORG.fenrotra.zbase.server;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.db.Db;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.opserve.OpsSite;
import ORG.fenrotra.pears.Bartlett.Bartlett;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.z39.Z39session;
import ORG.fenrotra.zbase.access.DefaultAccessClient;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test support for the ZBase tests: the sample databases "books", "articles" and "holdings" built by the
 * database loader (pears.Bartlett) from the records in site/dbs into a temporary folder, their
 * database inis (site/ini/dbs with the paths moved there), a ZBase.ini for them, ZBase started
 * beside an OpServe and a lock server, and clients: yaz-client (Debian's yaz) and the code's own
 * Z39session. Tests of other packages take the one site built once per run in
 * target/sample-dbs (shared()); tests that change the databases build their own.
 */
public class ZBaseSite {
	public final Path dir;
	final Path data;
	/** The lock server's port, once startRegistered has run. */
	public int lockPort;
	private static ZBaseSite shared;

	/** The site built once per test run, in target/sample-dbs (emptied first). */
	public static synchronized ZBaseSite shared() throws Exception {
		if (shared == null) {
			Path d = Path.of("target", "sample-dbs").toAbsolutePath();
			if (Files.exists(d))
				try (java.util.stream.Stream<Path> s = Files.walk(d)) {
					s.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
				}
			shared = new ZBaseSite(Files.createDirectories(d));
		}
		return shared;
	}

	/** A site of its own in dir (for tests that change the databases). */
	public ZBaseSite(Path dir) throws Exception {
		this.dir = dir;
		data = Files.createDirectories(dir.resolve("data"));
		Files.createDirectories(dir.resolve("logs"));
		Files.copy(Path.of("site/ini/bib1.ini"), dir.resolve("bib1.ini"));
		build("books", "books.mrc");
		build("articles", "articles.ber");
		build("holdings", "holdings.ber");
	}

	/** Loads site/dbs/name's records into data/ and writes name.ini, the database ini. */
	private void build(String name, String records) throws Exception {
		Path desc = write(name + ".desc.ini", moved("site/dbs/" + name + ".ini"));
		new Bartlett(new String[] { "-d" + desc, "-isite/dbs/" + records, "-b" + dir.resolve(name + ".bad") });
		write(name + ".ini", moved("site/ini/dbs/" + name + ".ini").replace("#include ../bib1.ini", "#include bib1.ini")
			.replace("site/dbs/" + name + ".ini", desc.toString()));
	}

	/** The text of a site file with the paths of built files and logs moved here. */
	private String moved(String file) throws IOException {
		return Files.readString(Path.of(file), StandardCharsets.ISO_8859_1).replace("site/dbs/data/", data + "/")
			.replace("site/logs/", dir + "/logs/");
	}

	public Path write(String name, String text) throws IOException {
		return Files.writeString(dir.resolve(name), text, StandardCharsets.ISO_8859_1);
	}

	/** Writes both.ini, the merged database "both" (site/ini/dbs/both.ini) over the two here. */
	public Path both() throws IOException {
		return write("both.ini", Files.readString(Path.of("site/ini/dbs/both.ini")).replace("site/ini/dbs/", dir + "/"));
	}

	/**
	 * A ZBase.ini on port serving books, articles and the extra database inis, with more [ZBase]
	 * keys and more sections; its log goes to logDir.
	 */
	Path zbaseIni(int port, String zbaseKeys, String sections, Path logDir, String... moreDbs) throws IOException {
		StringBuilder dbs = new StringBuilder("[ZBaseDBs]\ndb1 = " + dir.resolve("books.ini") + "\ndb2 = "
			+ dir.resolve("articles.ini") + "\n");
		for (int i = 0; i < moreDbs.length; i++)
			dbs.append("db" + (i + 3) + " = " + moreDbs[i] + "\n");
		return write("ZBase.ini", "[ZBase]\nport = " + port + "\n" + zbaseKeys + dbs + "[ServerTrace]\n"
			+ "traceLevel = TRACE_NONE\ntracedirectory = " + logDir + "\ntracefileName = ZBase\n" + sections);
	}

	/**
	 * Starts, through ops, an OpServe, a lock server and ZBase (books, articles and the extra
	 * database inis, more sections in its ini, an SSAdmin.ini in its IniFileRoot for the update
	 * tools), all registered with the OpServe; returns ZBase's port.
	 */
	public int startRegistered(OpsSite ops, String sections, String... moreDbs) throws Exception {
		lockPort = OpsSite.freePort();
		int port = OpsSite.freePort();
		Path lockIni = ops.writeLockServer(lockPort, 60, 600);
		String opsSection = "[Operations]\nOpsConfigDir = " + ops.ops + "\nHostMapIni = " + ops.dir.resolve("HostMap.ini")
			+ "\nServerType = ZBase\nPort = 0\n";
		Path zbIni = zbaseIni(port, "IniFileRoot = " + dir + "\n", opsSection + sections, ops.logs, moreDbs);
		write("SSAdmin.ini", "[SSAdmin]\nOpServeExecCmd = true\nconnFile = " + ops.ops.resolve("OpServe.conn")
			+ "\nMaxConnectRetries = 3\n");
		Path opIni = ops.writeOpServe(600, 10, "[ServerType]\nServerType1 = OpServe\nServerType2 = Lock\nServerType3 = ZBase\n"
			+ type("Lock", OpsSite.javaCmd("ORG.fenrotra.lock.LockServer", lockIni.toString()))
			+ type("ZBase", OpsSite.javaCmd("ORG.fenrotra.zbase.server.ZBase", zbIni.toString())));
		ops.start("OpServe", "ORG.fenrotra.opserve.opserve.OpServe", opIni.toString());
		OpsSite.waitFor("OpServe.conn", () -> ops.opServePort() > 0, 20000);
		ops.start("LockServer", "ORG.fenrotra.lock.LockServer", lockIni.toString());
		ops.start("ZBase", "ORG.fenrotra.zbase.server.ZBase", zbIni.toString());
		OpsSite.waitFor("registered", () -> OpsSite.lines(ops.ops.resolve("lock.load")).size() == 1
			&& OpsSite.lines(ops.ops.resolve("zbase.load")).size() == 1, 30000);
		waitForPort(port);
		return port;
	}

	/** An OpServe server type section whose one server runs on localhost by execCmd. */
	private static String type(String name, String execCmd) {
		return "[" + name + "]\nMinServers = 0\nMaxServers = 1\nStartThreshold = 4\nStopThreshold = 0\nStartSection1 = "
			+ name + "Start\n[" + name + "Start]\nStartType = EXEC\nHost = localhost\nExecCmd = " + execCmd + "\n";
	}

	/** The hit count of a text query on database db (a Db of its own), as DbDemo's find gets it. */
	public int count(String db, String query) throws Throwable {
		Db d = Db.openDb(new IniFile(dir.resolve(db + ".ini").toString()), "database");
		try {
			return d.search(query, "count", true, null, false, null, d.initDbUserData("t", new DefaultAccessClient(), Log.out, null));
		} finally {
			d.close();
		}
	}

	/** A record of books in the loader's BER form (MARC in BER): 001 id and 245 $a title. */
	public static BerString record(String id, String title) {
		DataDir rec = new DataDir(0, 1);
		rec.add(0, 2, "nam a a ");
		rec.add(1, 2, id);
		DataDir f = rec.add(245, 1);
		f.add(0, 2, "10");
		f.add(1, 2, title);
		return new BerString(rec);
	}

	/** What yaz-client prints for the commands, run against the server on port. */
	static String yaz(int port, String... commands) throws Exception {
		Process p = new ProcessBuilder("yaz-client", "tcp:127.0.0.1:" + port).redirectErrorStream(true).start();
		p.getOutputStream().write((String.join("\n", commands) + "\nquit\n").getBytes(StandardCharsets.ISO_8859_1));
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		p.waitFor();
		return out;
	}

	/** A Z39session to the server on port, Init done as autho/password. */
	static Z39session session(int port, String autho, String password) throws Throwable {
		Z39session s = new Z39session();
		s.host = "127.0.0.1";
		s.port = port;
		s.readTimeout = 60;
		s.initClient();
		s.init.doInit(1, "yyynynyyynynnnynnny", 1000000, 1000000, autho, password, null, null, false);
		return s;
	}

	/** Waits until something listens on port. */
	static void waitForPort(int port) throws Exception {
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (i > 300)
					throw e;
				Thread.sleep(100);
			}
		}
	}
}

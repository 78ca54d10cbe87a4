package ORG.fenrotra.opserve;

import ORG.fenrotra.ber.BerConnect;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test support for the OpServe, console and lock server tests: a small site in a temporary
 * folder (ini files, ops and logs folders, all absolute paths) and its programs started as
 * separate JVMs from this test's class path. close() ends every process whose command line
 * names the folder, so servers started by OpServe's ExecCmd go too.
 */
public class OpsSite implements AutoCloseable {
	public final Path dir, ops, logs;
	private final List<Process> procs = new ArrayList<>();

	public OpsSite(Path dir) throws IOException {
		this.dir = dir;
		ops = Files.createDirectories(dir.resolve("ops"));
		logs = Files.createDirectories(dir.resolve("logs"));
		String ip = InetAddress.getLocalHost().getHostAddress();
		write("HostMap.ini", "[Host1]\nHostID = 1\nHostName = localhost\nIP1 = 127.0.0.1\nIP2 = " + ip + "\n");
	}

	/** A command line (split on blanks, as ExecCmd is) that runs mainClass in a new JVM. */
	public static String javaCmd(String mainClass, String... args) {
		return String.join(" ", cmd(mainClass, args));
	}

	private static List<String> cmd(String mainClass, String... args) {
		List<String> c = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"), mainClass));
		c.addAll(List.of(args));
		return c;
	}

	public Path write(String name, String text) throws IOException {
		return Files.writeString(dir.resolve(name), text);
	}

	/** OpServe.ini with the given caps and extra sections (types, starters). */
	public Path writeOpServe(int pollingSeconds, int cap, String types) throws IOException {
		return write("OpServe.ini", "[OpServe]\nIniFileRoot = " + dir + "\nPort = 0\nPollingPeriod = "
			+ pollingSeconds + "\nPollingRetries = 1\n"
			+ "[Operations]\nOpsConfigDir = " + ops + "\nHostMapIni = " + dir.resolve("HostMap.ini")
			+ "\nServerType = OpServe\nPort = 0\n"
			+ "[ServerTrace]\nTraceLevel = TRACE_NONE\nTraceDirectory = " + logs + "\nTraceFile = OpServe\n"
			+ "[Stats]\nstatsdirectory = " + logs + "\nstatsfileName = OpServeStats\n"
			+ "[WebZLicense]\nMaxSimultaneousUsers = " + cap + "\nServerType1 = JaSSI\n"
			+ "[RecordBuilderLicense]\nMaxSimultaneousUsers = " + cap + "\nServerType1 = JaSSI\n"
			+ types);
	}

	/** LockServer.ini on the given port, registering with this site's OpServe. */
	public Path writeLockServer(int port, int houseKeepingSeconds, int lockTimeoutSeconds) throws IOException {
		return write("LockServer.ini", "[LockServer]\nIniFileRoot = " + dir + "\nport = " + port + "\n"
			+ "[Operations]\nOpsConfigDir = " + ops + "\nHostMapIni = " + dir.resolve("HostMap.ini")
			+ "\nServerType = Lock\nPort = 0\n"
			+ "[Timers]\nHouseKeepingInterval = " + houseKeepingSeconds + "\nLockTimeout = " + lockTimeoutSeconds + "\n"
			+ "[ServerTrace]\ntraceLevel = TRACE_NONE\ntracedirectory = " + logs + "\ntracefileName = LockServer\n"
			+ "[Stats]\nstatsdirectory = " + logs + "\nstatsfileName = LockStats\n"
			+ "[PackageOrder]\npackage0 = ORG.fenrotra.lock\n");
	}

	/** Starts mainClass in a new JVM; its output goes to logs/name.out. */
	public Process start(String name, String mainClass, String... args) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(cmd(mainClass, args)).redirectErrorStream(true);
		pb.redirectOutput(logs.resolve(name + ".out").toFile());
		Process p = pb.start();
		procs.add(p);
		return p;
	}

	/** Starts mainClass with its input and output left to the caller. */
	public Process startPiped(String mainClass, String... args) throws IOException {
		Process p = new ProcessBuilder(cmd(mainClass, args)).redirectErrorStream(true).start();
		procs.add(p);
		return p;
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The OpServe port from ops/OpServe.conn, or -1 while there is none. */
	public int opServePort() {
		for (String line : lines(ops.resolve("OpServe.conn")))
			if (line.startsWith("Port="))
				return Integer.parseInt(line.substring(5).trim());
		return -1;
	}

	/** The lines of a file, none when it does not exist. */
	public static List<String> lines(Path f) {
		try {
			return Files.readAllLines(f);
		} catch (IOException e) {
			return List.of();
		}
	}

	/** All text of the files in logs whose name starts with prefix, none while one cannot be read. */
	public String logText(String prefix) {
		StringBuilder b = new StringBuilder();
		try {
			for (File f : logs.toFile().listFiles())
				if (f.getName().startsWith(prefix))
					b.append(Files.readString(f.toPath()));
		} catch (IOException e) {
			return "";
		}
		return b.toString();
	}

	/** Sends an OpServe console command the way SSAdmin does; returns the reply or null. */
	public DataDir uiCmd(String command, boolean reply) throws IOException {
		DataDir msg = new DataDir(0, 1);
		msg.add(100, 0, "uiCmd");
		msg.add(300, 0, command);
		BerConnect conn = new BerConnect("localhost", opServePort(), 10);
		try {
			if (!reply) {
				conn.sendRequest(new BerString(msg));
				return null;
			}
			return new DataDir(conn.doRequest(new BerString(msg)));
		} finally {
			conn.close();
		}
	}

	public static void waitFor(String what, BooleanSupplier cond, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	public void close() {
		String tag = dir.toString();
		ProcessHandle.allProcesses()
			.filter(p -> p.info().commandLine().map(c -> c.contains(tag)).orElse(false))
			.forEach(ProcessHandle::destroyForcibly);
		procs.forEach(Process::destroyForcibly);
	}
}

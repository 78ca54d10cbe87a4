package ORG.fenrotra.opserve.opserve;

import static org.junit.jupiter.api.Assertions.*;

import ORG.fenrotra.ber.BerConnect;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.opserve.OpsSite;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * The OpServe's polling rules, seen through its sockets and files: the licence cap, starting
 * and stopping by load thresholds, the load-file format and dropping a dead server. The
 * managed server is a stand-in in this test: an ops port that answers every request with a
 * ServerState the test sets.
 */
class OpServeTest {

	/** A registered server's ops port: records each method and answers with state. */
	static class StandIn extends Thread {
		final ServerSocket sock = new ServerSocket(0);
		final ServerState state = new ServerState();
		final List<String> methods = new CopyOnWriteArrayList<>();

		StandIn(int sessions, int load) throws IOException {
			state.serverType = "JaSSI";
			state.hostname = "localhost";
			state.serverPort = sock.getLocalPort(); // servers are told apart by host and port
			state.opPort = sock.getLocalPort();
			state.numSessions = sessions;
			state.loadFactor = load;
			setDaemon(true);
			start();
		}

		public void run() {
			while (!sock.isClosed()) {
				try (Socket s = sock.accept()) {
					String method = new DataDir(new BerString(s.getInputStream())).find(1100).getString();
					methods.add(method);
					if (!"stop_immediate".equals(method))
						s.getOutputStream().write(new BerString(state.toDataDir()).record());
				} catch (Exception e) {
				}
			}
		}
	}

	@Test
	void pollingAppliesTheLicenceCapAndTheLoadThresholds(@TempDir(cleanup = CleanupMode.ON_SUCCESS) Path dir)
		throws Exception {
		try (OpsSite site = new OpsSite(dir)) {
			Path started = dir.resolve("started");
			Path ini = site.writeOpServe(1, 2, "[ServerType]\nServerType1 = OpServe\nServerType2 = JaSSI\n"
				+ "[JaSSI]\nMinServers = 0\nMaxServers = 2\nStartThreshold = 2.75\nStopThreshold = 1.25\n"
				+ "StartSection1 = JaSSIStart\n"
				+ "[JaSSIStart]\nStartType = EXEC\nHost = localhost\nExecCmd = touch " + started + "\n");
			Process opserve = site.start("OpServe", "ORG.fenrotra.opserve.opserve.OpServe", ini.toString());
			// OpServe takes requests before it makes its agent, and registers itself after that
			OpsSite.waitFor("OpServe registered", () -> site.logText("OpServe.").contains("OpServe registered"), 20000);

			StandIn a = new StandIn(1, 2), b = new StandIn(0, 2);
			register(site, a);
			register(site, b);
			Path loadFile = site.ops.resolve("jassi.load");
			String lineA = "1,localhost," + a.state.serverPort + "," + a.state.opPort + ",",
				lineB = "1,localhost," + b.state.serverPort + "," + b.state.opPort + ",";
			// Each poll rewrites the file, so it is read once per check.
			OpsSite.waitFor("load file with both servers",
				() -> Set.copyOf(OpsSite.lines(loadFile)).equals(Set.of(lineA + "2", lineB + "2")), 30000);

			// A server that no longer answers is dropped.
			b.sock.close();
			OpsSite.waitFor("dead server dropped", () -> listed(site, "jassi") == 1, 30000);

			// Above StartThreshold one more server is started by ExecCmd, below StopThreshold
			// one is stopped.
			a.state.loadFactor = 4;
			OpsSite.waitFor("ExecCmd run", () -> Files.exists(started), 30000);
			a.state.loadFactor = 1;
			OpsSite.waitFor("stop_graceful", () -> a.methods.contains("stop_graceful"), 30000);

			// Three sessions against a cap of two: load 0 and a stats line.
			a.state.loadFactor = 2;
			a.state.numSessions = 3;
			OpsSite.waitFor("licence stats", () -> site.logText("OpServeStats.").contains("WebZ License")
				&& site.logText("OpServeStats.").contains("2 User License limit exceeded"), 30000);
			OpsSite.waitFor("load 0", () -> OpsSite.lines(loadFile).equals(List.of(lineA + "0")), 30000);

			site.uiCmd("term", false);
			assertTrue(opserve.waitFor(20, TimeUnit.SECONDS));
			assertFalse(Files.exists(site.ops.resolve("OpServe.conn")));
		}
	}

	@Test
	void restartWaitsForTheOldServerAndFailedStartsBlockNone(@TempDir(cleanup = CleanupMode.ON_SUCCESS) Path dir)
		throws Exception {
		try (OpsSite site = new OpsSite(dir)) {
			// The old lock server: a stand-in that keeps the lock port two seconds after its stop.
			StandIn old = new StandIn(0, 2);
			old.state.serverType = "Lock";
			int port = old.state.serverPort;
			Path lockIni = site.writeLockServer(port, 3600, 600);
			Path ini = site.writeOpServe(600, 2, "[ServerType]\nServerType1 = OpServe\nServerType2 = Lock\n"
				+ "[Lock]\nMinServers = 0\nMaxServers = 1\nStartThreshold = 4\nStopThreshold = 0\nStartSection1 = LockStart\n"
				+ "[LockStart]\nStartType = EXEC\nHost = localhost\nExecCmd = "
				+ OpsSite.javaCmd("ORG.fenrotra.lock.LockServer", lockIni.toString()) + "\n");
			site.start("OpServe", "ORG.fenrotra.opserve.opserve.OpServe", ini.toString());
			// OpServe takes requests before it makes its agent, and registers itself after that
			OpsSite.waitFor("OpServe registered", () -> site.logText("OpServe.").contains("OpServe registered"), 20000);

			// While the port is taken each start fails, and a failed start does not refuse the next.
			for (int n = 1; n <= 2; n++) {
				int failed = n;
				site.uiCmd("start -t lock", false);
				OpsSite.waitFor("failed start " + n, () -> site.logText("OpServe.")
					.split("ended before it registered", -1).length > failed, 20000);
			}

			register(site, old);
			site.uiCmd("restart -t lock", false);
			OpsSite.waitFor("stop_immediate", () -> old.methods.contains("stop_immediate"), 10000);
			Thread.sleep(2000);
			old.sock.close();
			Process lock = site.start("DoLock", "ORG.fenrotra.lock.DoLock", "localhost", "" + port, "ann", "rec:1", "Ann edits");
			assertTrue(lock.waitFor(30, TimeUnit.SECONDS) && lock.exitValue() == 0, "DoLock gets the lock");
		}
	}

	@Test
	void aStartingOpServeTakesBackEveryServerOfTheLoadFile(@TempDir(cleanup = CleanupMode.ON_SUCCESS) Path dir)
		throws Exception {
		try (OpsSite site = new OpsSite(dir)) {
			StandIn a = new StandIn(0, 2), b = new StandIn(0, 2);
			Files.writeString(site.ops.resolve("jassi.load"), "1,localhost," + a.state.serverPort + "," + a.state.opPort
				+ ",2\n1,localhost," + b.state.serverPort + "," + b.state.opPort + ",2\n");
			// Lock has no starter, so its minimum of two cannot be met.
			Path ini = site.writeOpServe(600, 2, "[ServerType]\nServerType1 = OpServe\nServerType2 = JaSSI\nServerType3 = Lock\n"
				+ "[JaSSI]\nMinServers = 0\nMaxServers = 2\nStartSection1 = JaSSIStart\n"
				+ "[JaSSIStart]\nStartType = EXEC\nHost = localhost\nExecCmd = true\n[Lock]\nMinServers = 2\n");
			Process opserve = site.start("OpServe", "ORG.fenrotra.opserve.opserve.OpServe", ini.toString());
			OpsSite.waitFor("OpServe registered", () -> site.logText("OpServe.").contains("OpServe registered"), 20000);
			OpsSite.waitFor("both servers taken back", () -> listed(site, "jassi") == 2, 20000);
			assertFalse(opserve.waitFor(2, TimeUnit.SECONDS), "OpServe runs on");
		}
	}

	@Test
	void aTakenPortEndsTheOpServeWithTheBindError(@TempDir Path dir) throws Exception {
		try (OpsSite site = new OpsSite(dir); ServerSocket taken = new ServerSocket(0)) {
			Path ini = site.writeOpServe(60, 2, "");
			Files.writeString(ini, Files.readString(ini).replace("Port = 0\nPolling", "Port = " + taken.getLocalPort() + "\nPolling"));
			Process opserve = site.start("OpServe", "ORG.fenrotra.opserve.opserve.OpServe", ini.toString());
			assertTrue(opserve.waitFor(20, TimeUnit.SECONDS), "OpServe ends");
			assertEquals(12, opserve.exitValue());
			assertTrue(site.logText("OpServe.out").contains("java.net.BindException"));
		}
	}

	static void register(OpsSite site, StandIn server) throws IOException {
		DataDir msg = new DataDir(0, 1);
		msg.add(100, 0, "register");
		msg.add(server.state.toDataDir());
		BerConnect conn = new BerConnect("localhost", site.opServePort(), 10);
		assertEquals("1", new DataDir(conn.doRequest(new BerString(msg))).find(400).getString());
		conn.close();
	}

	/** The server count the list command gives for type. */
	static int listed(OpsSite site, String type) {
		try {
			return site.uiCmd("list -t " + type, true).find(500).find(501).getInt();
		} catch (Exception e) {
			return -1;
		}
	}
}

/*
 * Drives a real OpServe and lock server through the SSAdmin console, which runs as a child
 * process. Console collects the child's output on a daemon thread, and each send moves a mark so
 * that expect only matches output printed after the last command. Other results are checked
 * through the lock.load file, the server logs and whether the lock port still accepts connections.
 * The test runs in a fixed order: connect, list, refused and allowed starts, quiesce and activate,
 * a stop from a foreign address, trace and timer commands, stop, setmin, restart, a bad command,
 * then term.
 */
package ORG.fenrotra.opserve.tty;

import static org.junit.jupiter.api.Assertions.*;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.opserve.OpsSite;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console job: SSAdmin starts the OpServe (OpServeExecCmd), and each command shows in
 * the list output, the lock.load file or the server logs. The lock server is the managed
 * server, started by the OpServe's ExecCmd.
 */
class SSAdminTest {

	/** The console process: commands in, everything it prints collected. */
	static class Console {
		final Process p;
		/**
		 * StringBuffer is used because the reader thread appends while the test thread reads
		 * substrings.
		 */
		final StringBuffer out = new StringBuffer();
		/**
		 * Offset into out where the current command's output begins; expect only searches from
		 * here.
		 */
		int mark = 0;

		Console(Process p) {
			this.p = p;
			// Reads byte by byte, turning each byte straight into a char, so a multi-byte
			// character would show up as several chars.
			Thread t = new Thread(() -> {
				try (InputStream in = p.getInputStream()) {
					int c;
					while ((c = in.read()) >= 0)
						out.append((char)c);
				} catch (Exception e) {
				}
			});
			t.setDaemon(true);
			t.start();
		}

		void send(String line) throws Exception {
			// The mark is taken before writing, so output from the new command cannot land ahead
			// of it.
			mark = out.length();
			OutputStream o = p.getOutputStream();
			o.write((line + "\n").getBytes());
			o.flush();
		}

		/** Waits until the output since the last command has a line matching regex. */
		void expect(String regex) throws Exception {
			// (?m) lets ^ and $ match at each line, so the regex may match anywhere within one
			// line of output.
			Pattern line = Pattern.compile("(?m)^.*" + regex + ".*$");
			OpsSite.waitFor("console output " + regex + " in:\n" + out,
				() -> line.matcher(out.substring(mark)).find(), 20000);
		}
	}

	/**
	 * The three groups are serverPort, opPort and load, e.g. "1,localhost,40123,40124,2" gives
	 * {40123, 40124, 2}.
	 */
	static final Pattern LOAD_LINE = Pattern.compile("1,localhost,(\\d+),(\\d+),(\\d+)");

	/** The lock.load line as {serverPort, opPort, load}, or null when there is none. */
	static int[] lockLoad(OpsSite site) {
		List<String> lines = OpsSite.lines(site.ops.resolve("lock.load"));
		// A missing file and a file with several servers both give null, so callers wait for
		// exactly one lock server.
		if (lines.size() != 1)
			return null;
		Matcher m = LOAD_LINE.matcher(lines.get(0));
		assertTrue(m.matches(), "load file line " + lines.get(0));
		return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) };
	}

	/**
	 * True when a TCP connect to the port succeeds; any failure counts as not listening.
	 */
	static boolean listening(int port) {
		try {
			new Socket("localhost", port).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	void consoleDrivesTheOpServeAndItsServers(@TempDir(cleanup = CleanupMode.ON_SUCCESS) Path dir) throws Exception {
		try (OpsSite site = new OpsSite(dir)) {
			// Port 0 lets the lock server take a free port, which is then read back from
			// lock.load.
			Path lockIni = site.writeLockServer(0, 3600, 600);
			// MaxServers is 0 so that the first start is refused; the setmax later raises it.
			Path opIni = site.writeOpServe(600, 10, "[ServerType]\nServerType1 = OpServe\nServerType2 = Lock\n"
				+ "[Lock]\nMinServers = 0\nMaxServers = 0\nStartThreshold = 4\nStopThreshold = 0\nStartSection1 = LockStart\n"
				+ "[LockStart]\nStartType = EXEC\nHost = localhost\nExecCmd = "
				+ OpsSite.javaCmd("ORG.fenrotra.lock.LockServer", lockIni.toString()) + "\n");
			// The console starts the OpServe with OpServeExecCmd and finds its port through the
			// connFile, retrying the connection up to 20 times.
			Path ssIni = site.write("SSAdmin.ini", "[SSAdmin]\nOpServeExecCmd = "
				+ OpsSite.javaCmd("ORG.fenrotra.opserve.opserve.OpServe", opIni.toString())
				+ "\nconnFile = " + site.ops.resolve("OpServe.conn") + "\nMaxConnectRetries = 20\n"
				+ "[List]\nItem1 = Server\nItem2 = Port\nItem3 = Load\nItem4 = Status\nItem5 = Sesions\n");
			Path lockLoadFile = site.ops.resolve("lock.load");

			// No OpServe runs yet: the console starts one and connects.
			Console c = new Console(site.startPiped("ORG.fenrotra.opserve.tty.SSAdmin", ssIni.toString()));
			c.expect("Connected to the OpServe");
			assertTrue(site.opServePort() > 0);
			c.send("list");
			c.expect("OpServe +\\| +" + site.opServePort() + " ");

			// MaxServers 0 refuses the start; setmax lets it through.
			c.send("start -t lock");
			OpsSite.waitFor("refused start", () -> site.logText("OpServe.").contains("Max servers would be exceeded"), 10000);
			assertFalse(Files.exists(lockLoadFile));
			c.send("setmax -t lock 1");
			Thread.sleep(500); // the OpServe runs each command in a thread of its own
			c.send("start -t lock");
			OpsSite.waitFor("lock.load", () -> lockLoad(site) != null, 20000);
			// load[0] is the lock server's service port and load[1] its ops port; a positive
			// load[2] shows it is active.
			int[] load = lockLoad(site);
			int lockPort = load[0];
			assertTrue(load[2] > 0);
			c.send("list -t lock");
			c.expect("Lock +\\| +" + lockPort + " ");

			c.send("quiesce -t lock");
			// quiesce shows as load 0 in lock.load, and activate brings it back above 0.
			OpsSite.waitFor("load 0", () -> lockLoad(site)[2] == 0, 10000);
			c.send("list");
			c.expect("QUIESCED");
			c.send("activate -a");
			OpsSite.waitFor("load back", () -> lockLoad(site)[2] > 0, 10000);
			c.send("poll -t lock");
			c.expect("ACTIVE");

			// A stop from an address outside the host map is not taken.
			DataDir stop = new DataDir(1000, 1);
			stop.add(1100, 0, "stop_immediate");
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), load[1], InetAddress.getByName("127.0.0.2"), 0)) {
				s.getOutputStream().write(new BerString(stop).record());
				s.getInputStream().read();
			}
			// Gives the lock server time to act on the stop before the port is checked.
			Thread.sleep(500);
			assertTrue(listening(lockPort), "lock server still runs");

			c.send("settrace -t lock TRACE_MSGS ServerLog");
			c.send("settimer -t lock 30 LogTimer");
			c.send("housekeeping -a");
			c.send("flushlog -t lock ServerLog");
			c.send("update -t lock updatemode db1");
			// Each console command has its own log line in the LockServer log, and the loop waits
			// for them one at a time.
			for (String done : new String[] { "trace level to 8 for ServerLog", "timer value to 30000 for LogTimer",
					"Housekeeping", "Closing and Re-Opening the ServerLog" })
				OpsSite.waitFor(done, () -> site.logText("LockServer.").contains(done), 10000);
			OpsSite.waitFor("update", () -> site.logText("OpServe.").contains("Update command: updatemode db1"), 10000);

			c.send("stop -t lock");
			OpsSite.waitFor("lock stopped", () -> !Files.exists(lockLoadFile) && !listening(lockPort), 10000);
			c.send("setmin -t lock 1");
			OpsSite.waitFor("lock started by setmin", () -> lockLoad(site) != null, 20000);
			// The ops port is saved so that a restarted lock server can be told apart by a
			// different opPort.
			int opPort = lockLoad(site)[1];
			c.send("restart -t lock");
			OpsSite.waitFor("lock restarted", () -> { int[] l = lockLoad(site); return l != null && l[1] != opPort; }, 20000);

			c.send("bogus -a");
			c.expect("bogus is not a valid command");

			c.send("term");
			assertTrue(c.p.waitFor(20, TimeUnit.SECONDS), "console ends after term");
			// Taken before the OpServe removes lock.load, so last[0] still holds the port that
			// must stop listening.
			int[] last = lockLoad(site);
			OpsSite.waitFor("OpServe gone", () -> !Files.exists(site.ops.resolve("OpServe.conn"))
				&& !Files.exists(lockLoadFile) && !listening(last[0]), 15000);
		}
	}
}

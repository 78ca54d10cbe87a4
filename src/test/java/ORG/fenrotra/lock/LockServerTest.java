package ORG.fenrotra.lock;

import static org.junit.jupiter.api.Assertions.*;

import ORG.fenrotra.opserve.OpsSite;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * The lock server job: LockServer starts and registers with the OpServe; DoLock and DoQuery
 * (their mains) and LockClient work against it. Rules: a lock held by another user is refused
 * until it times out, the holder's own second lock is refused with the holder shown, touch
 * extends a lock, an unreachable server gives status 2.
 */
class LockServerTest {

	@Test
	void lockServerKeepsLocksForItsClients(@TempDir(cleanup = CleanupMode.ON_SUCCESS) Path dir) throws Exception {
		try (OpsSite site = new OpsSite(dir)) {
			int port = OpsSite.freePort();
			Path lockIni = site.writeLockServer(port, 1, 600);
			Path opIni = site.writeOpServe(600, 10, "[ServerType]\nServerType1 = OpServe\nServerType2 = Lock\n"
				+ "[Lock]\nMinServers = 0\nMaxServers = 1\nStartThreshold = 4\nStopThreshold = 0\nStartSection1 = LockStart\n"
				+ "[LockStart]\nStartType = EXEC\nHost = localhost\nExecCmd = "
				+ OpsSite.javaCmd("ORG.fenrotra.lock.LockServer", lockIni.toString()) + "\n");
			Process opserve = site.start("OpServe", "ORG.fenrotra.opserve.opserve.OpServe", opIni.toString());
			OpsSite.waitFor("OpServe.conn", () -> site.opServePort() > 0, 20000);
			site.start("LockServer", "ORG.fenrotra.lock.LockServer", lockIni.toString());
			OpsSite.waitFor("registered", () -> OpsSite.lines(site.ops.resolve("lock.load")).size() == 1, 20000);
			assertTrue(OpsSite.lines(site.ops.resolve("lock.load")).get(0).matches("1,localhost," + port + ",\\d+,\\d+"));
			String p = String.valueOf(port);

			Process alice = site.start("alice", "ORG.fenrotra.lock.DoLock", "localhost", p, "alice", "rec:1", "Editing record 1", "4000");
			assertTrue(alice.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, alice.exitValue());
			Process bob = site.start("bob", "ORG.fenrotra.lock.DoLock", "localhost", p, "bob", "rec:1", "Bob edits");
			LockClient lc = new LockClient("localhost", p);
			assertEquals(0, lc.lock("carol", "rec:2", "Carol edits", 1500).status);

			// The holder locking again is refused too, and sees itself as the holder.
			LockResponse again = lc.lock("alice", "rec:1", "again");
			assertEquals(1, again.status);
			Lock held = (Lock)again.results.elementAt(0);
			assertEquals(List.of("alice", "rec:1", "Editing record 1"), List.of(held.getLockUserId(), held.getLockKey(), held.getLockDesc()));
			assertTrue(doQuery(p, "", "rec:1").contains("key=rec:1 user=alice desc=Editing record 1 type=0 timeout=4000"));

			Thread.sleep(1000);
			assertEquals(0, lc.touch("carol", "rec:2", 20000).status);
			OpsSite.waitFor("bob refused", () -> site.logText("bob.out").contains("Couldn't get lock"), 10000);
			assertTrue(bob.isAlive());

			// Alice's lock times out, and housekeeping drops it: Bob gets it.
			assertTrue(bob.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, bob.exitValue());
			assertTrue(doQuery(p, "", "rec:1").contains("user=bob"));
			// Carol's 1.5 s lock, touched with 20 s, is still there.
			assertEquals(0, lc.query(null, "rec:2", null).status);
			assertTrue(doQuery(p, "carol").contains("key=rec:2 user=carol desc=Carol edits type=0 timeout=20000"));

			assertEquals(0, lc.unlock("bob", "rec:1").status);
			assertEquals(1, lc.unlock("bob", "rec:1").status);
			assertEquals(1, lc.query(null, "rec:1", null).status);
			assertEquals(2, new LockClient("localhost", OpsSite.freePort()).lock("x", "y", "z").status);

			site.uiCmd("term", false);
			assertTrue(opserve.waitFor(20, TimeUnit.SECONDS));
		}
	}

	/** What DoQuery prints for args. */
	static String doQuery(String port, String... args) {
		String[] all = new String[args.length + 2];
		all[0] = "localhost";
		all[1] = port;
		System.arraycopy(args, 0, all, 2, args.length);
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			DoQuery.main(all);
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}
}

/*
 * Tests the PSPI client two ways against a PspiPeer running on a background thread. First,
 * PSPITest runs as a separate JVM, and the test reads back the BER record that PSPITest leaves in
 * a file named foo. Second, the test drives PSPIConnection, PSPILogon and PSPIFind directly and
 * checks the status each reply yields. Each test starts its own peer and closes it in a finally
 * block, so the server stops even when an assertion fails.
 */
package ORG.fenrotra.pspi;

import static org.junit.jupiter.api.Assertions.*;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import peers.PspiPeer;

/** PSPITest against the PSPI peer, and the client's error statuses. */
class PSPIJobTest {
	@TempDir
	Path dir;

	/** Runs PSPITest in its own JVM in dir, where it writes foo; returns the record it wrote, or null. */
	DataDir runPSPITest(String... args) throws Exception {
		// Four fixed slots (java binary, -cp, class path, main class) come before the caller's
		// arguments, so ("bn", "1-85233-470-x") gives a six-entry command.
		String[] cmd = new String[4 + args.length];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "ORG.fenrotra.pspi.PSPITest";
		System.arraycopy(args, 0, cmd, 4, args.length);
		File foo = dir.resolve("foo").toFile();
		// Removes a foo left by an earlier call in the same test, so a search with no hit returns
		// null instead of the previous record.
		foo.delete();
		// Merging stderr into stdout lets one read drain the child, and reading everything before
		// waitFor keeps the child from blocking on a full pipe.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// The child's output is the failure message, so a failing run shows what PSPITest printed.
		assertEquals(0, p.waitFor(), out);
		assertTrue(out.contains("PSPILogon") && out.contains("PSPILogoff"), out);
		return foo.exists() ? new DataDir(new BerString(Files.readAllBytes(foo.toPath()))) : null;
	}

	@Test
	void pspiTestFindsTheRecordAndWritesFoo() throws Exception {
		// PSPITest names its host and port; .ci/run maps the host to this machine in /etc/hosts
		InetAddress host = InetAddress.getByName("pspi-host.example");
		// The peer listens on whatever address this name resolves to; PSPITest has the host built
		// in and can reach the peer only if that address is local.
		assertTrue(host.isLoopbackAddress() || NetworkInterface.getByInetAddress(host) != null,
			"pspi-host.example must name this machine (/etc/hosts: 127.0.0.1 pspi-host.example)");
		PspiPeer peer = new PspiPeer(host.getHostAddress(), 5170, "site/dbs/pspi.ber", "100100476", "PASSWORD");
		new Thread(peer).start();
		try {
			DataDir rec = runPSPITest();
			assertEquals("0387176942", rec.find(20).find(1).getString());
			assertEquals("Topology of river networks /", rec.find(245).find(1).getString());
			rec = runPSPITest("bn", "1-85233-470-x");
			assertEquals("Lantern festivals /", rec.find(245).find(1).getString());
			assertNull(runPSPITest("bn", "0000000000"));	// no hit: nothing written, logoff still sent
		} finally {
			peer.close();
		}
	}

	@Test
	void statusesComeFromTheReply() throws Exception {
		// Port 0 lets the system pick a free port, which peer.port() reports back.
		PspiPeer peer = new PspiPeer("127.0.0.1", 0, "site/dbs/pspi.ber", "100100476", "PASSWORD");
		new Thread(peer).start();
		try {
			PSPIConnection conn = new PSPIConnection("127.0.0.1", peer.port());
			PSPILogon logon = new PSPILogon(conn, 100100476, "wrong");
			logon.execute();
			assertEquals("PS_SC_NOT_AUTHORIZED", logon.statusMsg());
			PSPIFind find = new PSPIFind(conn);
			find.setQuery("bn 0387176942");
			find.execute();
			// The failed logon leaves the connection unauthorised, so the find is refused with the
			// same status and produces no record.
			assertEquals(PSPIObject.PS_SC_NOT_AUTHORIZED, find.status());
			assertNull(find.marcRecord());
			// A second logon on the same connection authorises the later finds on the existing
			// PSPIFind, which setQuery reuses.
			new PSPILogon(conn, 100100476, "PASSWORD").execute();
			find.setQuery("no ps0001");
			find.execute();
			assertNotNull(find.marcRecord());
			find.setQuery("bn 0000000000");
			find.execute();
			assertEquals("PS_SC_NO_HITS", find.statusMsg());
			assertNull(find.marcRecord());
			find.setQuery("zz 0387176942");
			find.execute();
			assertEquals("PS_SC_QUERY_ERROR", find.statusMsg());
			assertNull(find.marcRecord());
		} finally {
			peer.close();
		}
	}
}

/*
 * Runs the holdings command-line tools as separate JVMs inside a temporary folder, then checks
 * what they print and the recs.out file they write. One further test checks, in this JVM, that
 * HoldingHandler stops waiting on a server that never replies. The helpers write each tool's
 * inputs first. instTable writes the institution list. build writes DataDir records as BER and
 * loads them through Bartlett into a .hedr/.hdir pair, and its returned lines are pasted into
 * test.ini. Each child uses this test's classpath and runs with the temp folder as its working
 * directory, so relative names such as insts.txt and test.ini resolve there.
 */
package ORG.fenrotra.Newton.db.light.holdings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ORG.fenrotra.HoldingServer.UserHolding;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.BufferedBerStream;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.pears.Bartlett.Bartlett;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The holdings tools (InstTable, issnIndex, IHB and preProcess), each started as its own JVM in a
 * folder holding the data they read: an institution table, an ISSN list, and an IHB database
 * (holdings bit sets) with its header database, both built by the loader, named in test.ini.
 */
class HoldingsToolsTest {

	/**
	 * JUnit creates a new empty folder for each test; every fixture file and each child's working
	 * directory live in it.
	 */
	@TempDir
	Path dir;

	/**
	 * Launches mainClass with the same java binary and classpath, merges stderr into stdout and
	 * returns everything printed. All output is read before waitFor, so the child cannot stall on
	 * a full pipe; readAllBytes returns only when the child closes its output.
	 */
	private String run(String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return out;
	}

	/** A holdings server that takes the request and never answers: the 1-second timeout ends the wait. */
	@Test
	void holdingHandlerGivesUpOnASilentServerAfterItsTimeout() throws Exception {
		// Port 0 lets the OS pick a free port. Nothing ever reads from or writes to this socket,
		// so the handler can only stop waiting through its own timeout.
		try (ServerSocket silent = new ServerSocket(0)) {
			new HoldingHandler("127.0.0.1", silent.getLocalPort(), 1);
			// The handler keeps its state in static fields, so the test sets the flags itself and
			// clears them in finally to leave later tests in this JVM unaffected.
			HoldingHandler.initted = HoldingHandler.HoldingServerAlive = true;
			// assertTimeoutPreemptively runs the call on another thread and fails after 10
			// seconds; a null result is the outcome expected when no answer arrives.
			assertNull(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> HoldingHandler.getHoldings(
				new int[] {1}, null, HoldingHandler.HOLDING_REQ_TYPE1, HoldingHandler.HOLDING_INFO_TYPE1,
				new UserHolding("OCL", 0L, null, "OH", 'm'))));
		}
		finally {
			// The shared static connection is closed and cleared, so the next user of
			// HoldingHandler starts without it.
			if (HoldingHandler.HoldingServerConnection != null)
				HoldingHandler.HoldingServerConnection.close();
			HoldingHandler.HoldingServerConnection = null;
			HoldingHandler.initted = HoldingHandler.HoldingServerAlive = false;
		}
	}

	/** Institution n: country US, state OH or NY, symbol, supplier flag and name. */
	private static String inst(int n) {
		// Fixed layout: 2-letter country, 2-letter state, 3-digit symbol, flag, name. For example,
		// n=1 gives "USOH001Y Library 1", and n=24582 gives "USNY582Y Library 24582". Symbols
		// repeat every 1000 institutions.
		return "US" + (n % 2 == 1 ? "OH" : "NY") + String.format("%03d", n % 1000) + "Y Library " + n;
	}

	private void instTable() throws Exception {
		// The first line is the row count, which must match the 24582 rows that follow.
		StringBuilder sb = new StringBuilder("24582\n");
		for (int n = 1; n <= 24582; n++)
			sb.append(inst(n)).append('\n');
		Files.writeString(dir.resolve("insts.txt"), sb);
	}

	@Test
	void instTableLoadsTheTable() throws Exception {
		instTable();
		String out = run("ORG.fenrotra.Newton.db.light.holdings.InstTable", "insts.txt");
		assertTrue(out.contains(inst(1000) + "\n"), out);
		// Expects the first and last rows to be printed one directly after the other.
		assertTrue(out.contains(inst(1) + "\n" + inst(24582) + "\n"), out);
	}

	@Test
	void issnIndexGivesEachIssnASlot() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int n = 0; n < 20; n++)
			sb.append(String.format("%04d-%04d", 1000 + n, 2000 + n)).append('\n');
		Files.writeString(dir.resolve("issns.txt"), sb);
		String out = run("ORG.fenrotra.Newton.db.light.holdings.issnIndex", "issns.txt");
		assertTrue(out.contains("ctr = 20"), out);
		assertTrue(out.contains("20 slots out of 120000 are used"), out);
	}

	/** A Newton.query.BitSet of the institutions, compressed as an IHB record holds it. */
	private static byte[] bits(int... insts) throws Exception {
		// The constructor and set are reached reflectively, with setAccessible, from this other
		// package.
		Class<?> c = Class.forName("ORG.fenrotra.Newton.query.BitSet");
		Constructor<?> k = c.getDeclaredConstructor(int.class);
		k.setAccessible(true);
		Object bs = k.newInstance(100);
		Method set = c.getDeclaredMethod("set", int.class);
		set.setAccessible(true);
		for (int i = insts.length - 1; i >= 0; i--)
			set.invoke(bs, insts[i]);
		// truncated runs before serialize, so the returned bytes are the compressed form an IHB
		// record stores.
		c.getMethod("truncated").invoke(bs);
		return (byte[])c.getMethod("serialize").invoke(bs);
	}

	/**
	 * Writes the records as BER into name.ber, writes an ini naming the database and its .hedr
	 * path, and runs the Bartlett loader on them. It returns the hedr and hdir lines for one
	 * test.ini section, for example "hedr = <dir>/ihb.hedr".
	 */
	private String build(String name, DataDir... recs) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (DataDir d : recs)
			new BerString(d).writeBerString(out);
		Files.write(dir.resolve(name + ".ber"), out.toByteArray());
		Files.writeString(dir.resolve(name + ".ini"), "[DB]\nname = " + name + "\nfilename = " + dir.resolve(name + ".hedr") + "\n");
		// The loader is closed before any tool opens its files.
		new Bartlett(new String[] {name, "-d" + dir.resolve(name + ".ini"), "-i" + dir.resolve(name + ".ber")}).close();
		return "hedr = " + dir.resolve(name + ".hedr") + "\nhdir = " + dir.resolve(name + ".hdir") + "\n";
	}

	/** An IHB record as site/holdings/ihb holds them: [APPL 1] {[0] {[1] OCLC number}, [5] bits}. */
	private static DataDir holdings(int oclcNumber, byte[] bits) {
		DataDir d = new DataDir(1, 1);
		// The OCLC number sits under tag 1 inside tag 0, and the bit set goes in tag 5 beside it.
		d.add(0, 2).add(1, 2, oclcNumber);
		d.add(5, 2, bits);
		return d;
	}

	private static DataDir header(String id, String title) {
		DataDir d = new DataDir(0, 1);
		d.add(0, 2, "nam a a ");
		d.add(8, 2, "240101s2001    xx");
		d.add(1, 2, id);
		d.add(245, 1).add(1, 2, title);
		return d;
	}

	/**
	 * Reads recs.out record by record; EOFException is the only end signal, and any other
	 * exception propagates.
	 */
	private List<DataDir> recsOut() throws Exception {
		List<DataDir> l = new ArrayList<>();
		BufferedBerStream in = new BufferedBerStream(new FileInputStream(dir.resolve("recs.out").toFile()));
		try {
			while (true)
				l.add(new DataDir(in.readBerString()));
		}
		catch (EOFException e) {
		}
		in.close();
		return l;
	}

	@Test
	void ihbAndPreProcessJoinEachHeaderRecordWithItsHoldings() throws Exception {
		instTable();
		// Record 101 holds institutions 1 and 3, both odd and so in OH; record 102 holds 2 (NY);
		// record 103 holds 4 (NY).
		String ihb = build("ihb", holdings(101, bits(1, 3)), holdings(102, bits(2)), holdings(103, bits(4)));
		String hdr = build("hdr", header("h1", "one"), header("h2", "two"), header("h3", "three"));
		Files.writeString(dir.resolve("test.ini"), "[ihb]\n" + ihb + "[ihbheader]\n" + hdr
			+ "[general]\ninstitution_file = insts.txt\n");

		String out = run("ORG.fenrotra.Newton.db.light.holdings.IHB", "ihb", "1", "4");
		assertTrue(out.contains("Time to output 3 records"), out);
		List<DataDir> recs = recsOut();
		assertEquals(3, recs.size());
		DataDir first = recs.get(0);
		assertEquals(101, first.find(1).getInt());			// the OCLC number from the IHB record
		DataDir owners = first.find(277);
		assertEquals("N", owners.find(2).getString());
		DataDir country = owners.find(1);
		assertEquals("US", country.find(2).getString());
		assertEquals("OH", country.find(3).find(4).getString());	// institutions 1 and 3
		// Institution 1 is "USOH001Y…", so its symbol is 001.
		assertEquals("001", country.find(3).find(5).getString());
		// The second record, OCLC 102, holds only institution 2, which is even and so in NY.
		assertEquals("NY", recs.get(1).find(277).find(1).find(3).find(4).getString());

		// preProcess reads the same test.ini and recs.out is overwritten.
		out = run("ORG.fenrotra.Newton.db.light.holdings.preProcess", "ihb", "2", "4");
		assertTrue(out.contains("Time to output 2 records"), out);
		recs = recsOut();
		assertEquals("h2", recs.get(0).find(1).getString());	// the header's own field 1
		// Header h2 is paired with IHB record 102, so its owner is again NY.
		assertEquals("NY", recs.get(0).find(277).find(1).find(3).find(4).getString());
	}

	@Test
	void ihbPutsEachCountryUnderItsOwnNode() throws Exception {
		// two countries whose institutions have no state
		Files.writeString(dir.resolve("insts.txt"), "2\nDE  DEAY Berlin Library\nGB  GBAY London Library\n");
		String ihb = build("ihb", holdings(101, bits(1, 2)));
		String hdr = build("hdr", header("h1", "one"));
		Files.writeString(dir.resolve("test.ini"), "[ihb]\n" + ihb + "[ihbheader]\n" + hdr
			+ "[general]\ninstitution_file = insts.txt\n");
		String out = run("ORG.fenrotra.Newton.db.light.holdings.IHB", "ihb", "1", "2");
		assertTrue(out.contains("Time to output 1 records"), out);
		// The first and second field-1 nodes under tag 277 are fetched; each is expected to carry
		// its own country code and symbol.
		DataDir owners = recsOut().get(0).find(277), de = owners.find(1, 2, 0), gb = owners.find(1, 2, 1);
		assertEquals("DE DEA", de.find(2).getString() + " " + de.find(3).find(5).getString());
		// gb is checked first so that a missing node fails with the whole owners tree in the
		// message instead of a NullPointerException.
		assertTrue(gb != null, owners.toString());
		assertEquals("GB GBA", gb.find(2).getString() + " " + gb.find(3).find(5).getString());
	}
}

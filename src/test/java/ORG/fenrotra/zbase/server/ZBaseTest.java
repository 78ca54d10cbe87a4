/*
 * Starts one ZBase in-process for the whole class, over books, articles, the merged "both" and the
 * remote "ztest", and one yaz-ztest that ztest forwards to. Every test shares that server and
 * those databases, so tests only search, scan, sort and present and never change records. Tests
 * drive the server through yaz-client command scripts or through Z39session and check the printed
 * text or the session fields. After all tests, the server and yaz-ztest are stopped, the databases
 * cached in Db.dbs are closed and the cache replaced, and Log.out is put back.
 */
package ORG.fenrotra.zbase.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.db.Db;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.opserve.OpsSite;
import ORG.fenrotra.z39.CharactersetNegotiation;
import ORG.fenrotra.z39.DbPresentData;
import ORG.fenrotra.z39.DbResults;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.External;
import ORG.fenrotra.z39.OtherInformation;
import ORG.fenrotra.z39.Z39session;
import ORG.fenrotra.z39.client.Z39sort;
import ORG.fenrotra.z39.userInformationField;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ZBase started here (its start method) on a free port over the sample databases "books" and
 * "articles" (and "both", a DbMerge over the two, and "ztest", a DbRemoteZ on a yaz-ztest started
 * in a folder holding the dummy-words its scan reads): yaz-client's search, MARC present, scan and
 * close (job 1); then the rules the code's own client (Z39session) rests on, and the diagnostics.
 */
class ZBaseTest {
	/**
	 * A static temporary folder, shared by every test of the class.
	 */
	@TempDir
	static Path dir;
	static ZBaseSite site;
	static ZBase zbase;
	static Log log;
	static Process ztest;

	@BeforeAll
	static void start() throws Exception {
		// Kept so stop can restore Log.out after the tests.
		log = Log.out;
		site = new ZBaseSite(dir);
		// This free port is yaz-ztest's, not ZBase's; ZBase gets port 0 in its ini and tests reach
		// it through getPort.
		int port = OpsSite.freePort();
		Path z = Files.createDirectories(dir.resolve("ztest"));
		// Each line is a term and its count, which the remote scan returns as ALPHA (3), CAT (12)
		// and so on.
		Files.writeString(z.resolve("dummy-words"), "ALPHA:3\nCAT:12\nDOG:5\n");
		// Runs in folder z so that yaz-ztest finds dummy-words and writes ztest.log there.
		ztest = new ProcessBuilder("yaz-ztest", "-l", "ztest.log", "tcp:127.0.0.1:" + port).directory(z.toFile()).start();
		Path ztestIni = site.write("ztest.ini", "[database]\ndbName = ztest\nZBaseDbType = ORG.fenrotra.db.DbRemoteZ\n"
			+ "RemoteZDbName = Default\nServerName = z\n[z]\nhostname = 127.0.0.1\nport = " + port + "\n");
		// both.ini and ztest.ini become db3 and db4 beside books and articles, and the trace log
		// goes to dir.
		zbase = new ZBase(site.zbaseIni(0, "", "", dir, site.both().toString(), ztestIni.toString()).toString());
		zbase.start();
		// Waits only for yaz-ztest's port, which ztest's DbRemoteZ connects to.
		ZBaseSite.waitForPort(port);
	}

	@AfterAll
	static void stop() {
		zbase.stop();
		ztest.destroy();
		for (String name : new String[] { "books", "articles", "both", "ztest" }) {
			// Closes the four databases this class opened; remove returns null for a name that is
			// absent, which fails instanceof and is skipped.
			Object db = Db.dbs.remove(name);
			if (db instanceof Db)
				((Db) db).close();
		}
		// A fresh, empty cache means later test classes in the same JVM open their databases anew.
		Db.dbs = new Hashtable();
		Log.out = log;
	}

	@Test
	void yazClientSearchesPresentsMarcAndScans() throws Throwable {
		String out = ZBaseSite.yaz(zbase.getPort(), "base books", "find river", "show 1", "scan river", "close");
		assertTrue(out.contains("Connection accepted by v3 target."), out);
		// The expected count comes from a separate Db on the same files, so the assertion does not
		// depend on a fixed number.
		assertTrue(out.contains("Number of hits: " + site.count("books", "river") + ", setno 1"), out);
		assertTrue(out.contains("Record type: USmarc"), out);
		assertTrue(out.contains("245 10 $a Cooking with river fish."), out);
		// without attributes, the default browse index (bib1.ini's defaultBrowse, the title phrases)
		assertTrue(out.contains("* roads across the moor (1)\n  salt and stone (1)\n"), out);
		assertTrue(out.contains("Target has closed the association."), out);
	}

	/** ada and aoife come before ben in the author index, bees first in the subject index. */
	@Test
	void scanNearTheStartOfAnIndexFillsTheListAndMarksTheScannedTerm() throws Throwable {
		// Three scans run in one yaz-client script; the settings scansize, scanpos and base carry
		// over to the scans after them.
		String out = ZBaseSite.yaz(zbase.getPort(), "base books", "scansize 10", "scanpos 5", "scan @attr 1=1003 ben",
			"scanpos 3", "scan @attr 1=1003 aaa", "base both", "scansize 5", "scan @attr 1=21 bees");
		// Only ada and aoife precede ben, so ben is reported at position 3 although 5 was asked
		// for.
		assertTrue(out.contains("10 entries, position=3\n  ada (5)\n  aoife (3)\n* ben (3)\n"), out);
		// aaa sorts before every author, so the list starts at ada, marked at position 1.
		assertTrue(out.contains("10 entries, position=1\n* ada (5)\n") && out.contains("  jan (2)\n"), out);
		assertTrue(out.contains("5 entries, position=1\n* bees (4)\n  birds (2)\n  bread (1)\n  bridges (3)\n"), out);
	}

	@Test
	void scanWithAStepKeepsTheScannedTermAtPositionOne() throws Throwable {
		String out = ZBaseSite.yaz(zbase.getPort(), "base books", "scansize 3", "scanpos 1", "scanstep 1",
			"scan @attr 1=21 bees");
		assertTrue(out.contains("position=1\n* bees (2)\n  bread (1)\n  cats (2)\n"), out);
	}

	@Test
	void scanPastTheLastTermEndsWithIt() throws Throwable {
		// zebra follows every subject, so only 3 entries come back, ending with the last one,
		// winter, at position 3, with code 1.
		String out = ZBaseSite.yaz(zbase.getPort(), "base books", "scansize 10", "scanpos 3", "scan @attr 1=21 zebra");
		assertTrue(out.contains("3 entries, position=3\n"
			+ "Scan returned code 1\n  villages (1)\n  walls (1)\n* winter (1)\n"), out);
	}

	/**
	 * Articles has no subject at or after wasp, books has winter: the scan marks winter, and each
	 * term counts in both parts, also with a step (cats: 2 books, 2 articles).
	 */
	@Test
	void scanOfTheMergedDatabaseMarksTheScannedTermAndCountsEachTermInBothParts() throws Throwable {
		String out = ZBaseSite.yaz(zbase.getPort(), "base both", "scansize 5", "scanpos 3", "scan @attr 1=21 wasp",
			"scanstep 1", "scan @attr 1=21 cats");
		assertTrue(out.contains("3 entries, position=3\nScan returned code 1\n  villages (1)\n  walls (2)\n* winter (1)\n"), out);
		// With a step, cats counts 4: 2 in books plus 2 in articles.
		assertTrue(out.contains("position=3\n  bees (4)\n  bread (1)\n* cats (4)\n  cooking (4)\n"), out);
	}

	/** yaz-ztest puts alpha's term ALPHA first: ZBase reports its position, not the one asked for. */
	@Test
	void scanOfARemoteDatabaseReportsTheRemotePosition() throws Throwable {
		// scanpos 3 is asked for, but the reply gives position 1, as yaz-ztest returns it.
		String out = ZBaseSite.yaz(zbase.getPort(), "base ztest", "scanpos 3", "scan @attr 1=4 alpha");
		assertTrue(out.contains("position=1\nScan returned code 1\n* ALPHA (3)\n  CAT (12)\n"), out);
	}

	/** Years 1994, 1997, 1998, 1999 and 2020 to 2024 (one each) in books. */
	@Test
	void relationsLtLeGeGtSearchOpenYearRanges() throws Throwable {
		// Traced over books' years: before 1999 gives 1994, 1997, 1998 = 3; up to 1999 = 4; from
		// 2020 gives 2020 to 2024 = 5; after 2020 = 4.
		String out = ZBaseSite.yaz(zbase.getPort(), "base books", "find @attr 1=31 @attr 2=1 1999",
			"find @attr 1=31 @attr 2=2 1999", "find @attr 1=31 @attr 2=4 2020", "find @attr 1=31 @attr 2=5 2020");
		assertTrue(out.contains("Number of hits: 3, setno 1") && out.contains("Number of hits: 4, setno 2")
			&& out.contains("Number of hits: 5, setno 3") && out.contains("Number of hits: 4, setno 4"), out);
	}

	@Test
	void setOverTwoDatabasesNumbersRecordsThroughThemAndSortsAndDeletes() throws Throwable {
		Z39session s = ZBaseSite.session(zbase.getPort(), "joe", "pw");
		assertTrue(s.fInitDone);
		// SUMMARY_OID asks for per-database results, which fill dbResults in database order.
		s.search.doSearch(1, 0, 1, 0, 1, "1", "books articles", null, null, "BER", "river", 0,
			DbResults.SUMMARY_OID, null, null, null, null, null, true);
		assertEquals(site.count("books", "river") + site.count("articles", "river"), s.search.resultCount);
		assertEquals("books", s.search.dbResults[0].dbName());
		assertEquals(site.count("articles", "river"), s.search.dbResults[1].postings());

		// the code's own BER records, as stored; the set runs on from books into articles
		int n = s.search.resultCount;
		// Starts at books' last record (its postings count), so the two records returned are
		// books' last and articles' first.
		s.present.doPresent(2, "1", s.search.dbResults[0].postings(), 2, n, "F", "BER", true);
		assertEquals(2, s.present.numberOfRecordsReturned);
		DbPresentData books = (DbPresentData) s.present.presentData.elementAt(0);
		DbPresentData articles = (DbPresentData) s.present.presentData.elementAt(1);
		assertEquals("books", books.dbName());
		assertEquals("articles", articles.dbName());
		assertTrue(((DataDir) articles.data).getData(1).startsWith("ar"));

		// sort by title (the [sort] key with use 4), descending, into set 2; delete set 1
		new Z39sort(s).doSort(3, "1", "2", new String[] { "u=4" }, new int[] { 1 }, true, true);
		// Set 2 is the sorted copy, so its first record is the last title in descending order.
		s.present.doPresent(4, "2", 1, 1, 0, "F", "BER", true);
		DataDir first = (DataDir) ((DbPresentData) s.present.presentData.elementAt(0)).data;
		assertEquals("The quiet river :", first.find(245, 1).getData(1));
		s.delete.doDelete(5, 0, new String[] { "1" });
		assertEquals(0, s.delete.deleteOperationStatus);
		// Set 1 is gone after the delete, so presenting it sets errorCode 30 instead of throwing.
		s.present.doPresent(6, "1", 1, 1, 0, "F", "BER", true);
		assertEquals(30, s.present.errorCode);
		s.close.doClose(7, 0);
		s.closeConnection();
	}

	@Test
	void sortOfTheMergedDatabaseOrdersTheRecordsOfBothParts() throws Throwable {
		// show 1+6 prints six records; their 001 lines, joined in order, show books and articles
		// interleaved by title.
		String out = ZBaseSite.yaz(zbase.getPort(), "base both", "find river", "sort 1=4 <", "show 1+6");
		assertTrue(out.contains("Received SortResponse: status=success"), out);
		assertEquals("001 bk0014 001 ar0001 001 bk0005 001 ar0008 001 ar0011 001 bk0001",
			out.lines().filter(l -> l.startsWith("001 ")).collect(java.util.stream.Collectors.joining(" ")), out);
	}

	@Test
	void initTakesUtf8WhenTheOriginProposesIt() throws Throwable {
		// An Init without a character-set proposal leaves the session off UTF-8.
		assertFalse(ZBaseSite.session(zbase.getPort(), null, null).utf8Encode);
		Z39session s = new Z39session();
		s.host = "127.0.0.1";
		s.port = zbase.getPort();
		s.readTimeout = 60;
		s.initClient();
		// the web server's proposal (webz.ZUserData)
		CharactersetNegotiation cn = new CharactersetNegotiation(1);
		cn.add("1.0.10646.1.3.1.3", "1.0.10646.1.0.8");
		OtherInformation oi = new OtherInformation();
		oi.add(new External("1.2.840.10003.15.1", cn));
		// The proposal travels as OtherInformation inside the Init's userInformationField.
		s.init.doInit(1, "yyy", 100000, 100000, null, null, null, new userInformationField(
			new External("1.2.840.10003.10.3", oi)), false);
		assertTrue(s.utf8Encode);
		s.closeConnection();
	}

	@Test
	void diagnosticsForUnknownDatabaseBadQueryPresentOutOfRangeAndNoReplace() throws Throwable {
		Z39session s = ZBaseSite.session(zbase.getPort(), null, null);
		Diagnostic1 d = assertThrows(Diagnostic1.class, () -> s.search.doSearch(1, 0, 1, 0, 1, "1", "nosuch", null,
			null, null, "cat", 0, null, null, null, null, null, null, true));
		assertEquals(235, d.condition());
		d = assertThrows(Diagnostic1.class, () -> s.search.doSearch(2, 0, 1, 0, 1, "1", "books", null, null, null,
			"((cat", 0, null, null, null, null, null, null, true));
		assertEquals(108, d.condition());

		s.search.doSearch(3, 0, 1, 0, 1, "1", "books", null, null, null, "river", 0, null, null, null, null, null, null, true);
		// A start one past the last record is out of range and sets errorCode 13.
		s.present.doPresent(4, "1", s.search.resultCount + 1, 1, 0, "F", null, true);
		assertEquals(13, s.present.errorCode);
		// The same search with the fifth argument 0 instead of 1 is refused with condition 21.
		d = assertThrows(Diagnostic1.class, () -> s.search.doSearch(5, 0, 1, 0, 0, "1", "books", null, null, null,
			"cat", 0, null, null, null, null, null, null, true));
		assertEquals(21, d.condition());
		s.closeConnection();
	}

	/** Books' years run from 1994 to 2024, articles' from 2000: a relation that excludes an end finds nothing, one that leaves a single year finds it. */
	@Test
	void relationsExcludingAnIndexsFirstOrLastYearFindNothing() throws Throwable {
		// Traced: articles before 2000, both before 1994 and both after 2024 each find 0; books
		// before 1995 finds only 1994.
		String out = ZBaseSite.yaz(zbase.getPort(), "base articles", "find @attr 1=31 @attr 2=1 2000", "base both",
			"find @attr 1=31 @attr 2=1 1994", "find @attr 1=31 @attr 2=5 2024", "base books", "find @attr 1=31 @attr 2=1 1995");
		// n matches split the text into n + 1 pieces, so this counts the zero-hit answers.
		assertEquals(3, out.split("Number of hits: 0, setno ").length - 1, out);
		assertTrue(out.contains("Number of hits: 1, setno"), out);
		assertFalse(out.contains("Diagnostic"), out);
	}
}

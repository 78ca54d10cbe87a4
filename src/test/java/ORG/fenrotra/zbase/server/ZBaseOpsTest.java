package ORG.fenrotra.zbase.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.lock.Lock;
import ORG.fenrotra.lock.LockClient;
import ORG.fenrotra.opserve.OpsSite;
import ORG.fenrotra.z39.DbPresentData;
import ORG.fenrotra.z39.ESUpdate;
import ORG.fenrotra.z39.ExtSvcData;
import ORG.fenrotra.z39.Z39session;
import ORG.fenrotra.z39.client.Z39present;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * ZBase started from its main in a JVM of its own, registered with an OpServe, beside a lock
 * server (all started here): the Lock database takes and frees locks in the lock server (job 4),
 * and an Extended Services update of "books" goes through util.BatchPearsUpdate into the database
 * (job 3).
 */
class ZBaseOpsTest {
	@TempDir(cleanup = CleanupMode.ON_SUCCESS)
	Path dir;
	OpsSite ops;
	ZBaseSite site;
	int port;

	/** Starts OpServe, the lock server and ZBase (books, articles and the Lock database); a session with ZBase. */
	Z39session start() throws Throwable {
		ops = new OpsSite(dir);
		site = new ZBaseSite(Files.createDirectories(dir.resolve("z")));
		Path lockDb = site.write("lock.ini", Files.readString(Path.of("site/ini/dbs/lock.ini")));
		port = site.startRegistered(ops, "", lockDb.toString());
		return ZBaseSite.session(port, "alice", null);
	}

	@AfterEach
	void stop() {
		if (ops != null)
			ops.close();
	}

	@Test
	void lockDatabaseTakesQueriesAndFreesLocksInTheLockServer() throws Throwable {
		Z39session s = start();
		assertEquals(1, search(s, "Lock", "lk: {rec:1}{alice}{60000}"));
		s.present.doPresent(0, "1", 1, 1, 1, "F", "BER", true);
		assertEquals("Locked", ((DataDir) ((DbPresentData) s.present.presentData.elementAt(0)).data).getData(1040));
		search(s, "Lock", "qu: {rec:1}{alice}");
		s.present.doPresent(0, "1", 1, 1, 1, "F", "BER", true);
		assertEquals("Record Exists", ((DataDir) ((DbPresentData) s.present.presentData.elementAt(0)).data).getData(1040));
		Process q = ops.start("DoQuery", "ORG.fenrotra.lock.DoQuery", "localhost", String.valueOf(site.lockPort));
		assertTrue(q.waitFor(30, TimeUnit.SECONDS));
		assertTrue(Files.readString(ops.logs.resolve("DoQuery.out")).contains("key=rec:1 user=alice"));
		search(s, "Lock", "un: {rec:1}{alice}");
		// the third search under the same set name is presented too
		s.present.doPresent(0, "1", 1, 1, 1, "F", "BER", true);
		assertEquals("Unlocked", ((DataDir) ((DbPresentData) s.present.presentData.elementAt(0)).data).getData(1040));
		assertEquals(1, new LockClient("localhost", site.lockPort).query(null, "rec:1", null).status);
		s.closeConnection();
	}

	/** The type-1 query of the record editor (mantis.verbs.ESLock): key, user and timeout as three terms of lk:. */
	@Test
	void lockDatabaseReadsTheThreeTermsOfTheRecordEditor() throws Throwable {
		start().closeConnection();
		String out = ZBaseSite.yaz(port, "base Lock", "find @and @and @attr 1=1 @attr 4=2 record:dc:9 @attr 1=1 @attr 4=2 "
			+ "carol:s1 @attr 1=1 @attr 4=2 60000");
		Lock l = (Lock) new LockClient("localhost", site.lockPort).query(null, "record:dc:9", null).results.get(0);
		assertEquals("carol:s1 60000", l.getLockUserId() + " " + l.getTimeout(), out);
	}

	@Test
	void extendedServicesUpdateInsertsReplacesAndDeletesThroughBatchPearsUpdate() throws Throwable {
		Z39session s = start();
		assertEquals(0, search(s, "books", "zebra"));
		update(s, 1, "Zebra crossings.");
		assertEquals(1, search(s, "books", "zebra"));
		update(s, 2, "Striped crossings.");
		assertEquals(0, search(s, "books", "zebra"));
		assertEquals(1, search(s, "books", "striped"));
		update(s, 3, "Striped crossings.");
		assertEquals(0, search(s, "books", "striped"));
		// the update switched books to update mode and back through the operations server
		assertTrue(ops.logText("ZBase").contains("Ops command: normalmode books"));
		s.closeConnection();
	}

	/**
	 * An update record of one field 999 names a file of records to load: books takes it from the
	 * folder of its update file, articles (util.BatchNewtonUpdate) from its update logs folder,
	 * neither from elsewhere.
	 */
	@Test
	void anUpdateFileIsTakenFromTheUpdateFolderOnly() throws Throwable {
		Z39session s = start();
		Path zebra = Files.write(site.data.resolve("batch.ber"), ZBaseSite.record("bk9001", "Zebra crossings.").record());
		Path yak = Files.write(dir.resolve("batch.ber"), ZBaseSite.record("bk9002", "Yak herding.").record());
		assertEquals(1, update(s, "books", 1, fileRecord(zebra)).operationStatus);
		assertEquals(1, search(s, "books", "zebra"));
		assertEquals(3, update(s, "books", 1, fileRecord(yak)).operationStatus);
		assertEquals(0, search(s, "books", "yak"));
		Path logs = Files.createDirectories(site.dir.resolve("logs/updates"));
		Path heron = Files.write(logs.resolve("batch.ber"), ZBaseSite.record("ar9001", "Herons.").record());
		assertEquals(1, update(s, "articles", 1, fileRecord(heron)).operationStatus);
		assertEquals(3, update(s, "articles", 1, fileRecord(yak)).operationStatus);
		s.closeConnection();
	}

	/** A set stays presentable after another session's updates have rewritten the database files. */
	@Test
	void aSetFoundBeforeAnotherSessionsUpdatesIsStillPresented() throws Throwable {
		Z39session a = start();
		search(a, "books", "river");
		Z39session b = ZBaseSite.session(port, "bob", null);
		update(b, 1, "Zebra crossings.");
		update(b, 2, "Striped crossings.");
		a.present.doPresent(0, "1", 1, 1, 1, "F", "BER", true);
		assertEquals(0, a.present.errorCode);
		assertEquals("bk0014", ((DataDir) ((DbPresentData) a.present.presentData.elementAt(0)).data).getData(1));
	}

	@Test
	void yazClientReadsTheUpdateAnswerAndADiagnosticForARecordThatIsNotBer() throws Throwable {
		start().closeConnection();
		Path ber = Files.write(dir.resolve("rec.ber"), ZBaseSite.record("bk9001", "Zebra crossings.").record());
		Path txt = Files.writeString(dir.resolve("rec.txt"), "not BER");
		String out = ZBaseSite.yaz(port, "base books", "update insert bk9001 <" + ber,
			"find zebra", "update insert bk9002 <" + txt);
		assertTrue(out.contains("Status: done") && out.contains("Number of hits: 1"), out);
		assertTrue(out.contains("Status: failure\nDiagnostic message(s) from database:\n    [224]"), out);
		// with the lock server stopped (still registered) the update is not made, nor answered "done"
		ProcessHandle.allProcesses().filter(p -> p.info().commandLine().map(c -> c.contains("lock.LockServer")
			&& c.contains(dir.toString())).orElse(false)).forEach(p -> {
			p.destroyForcibly();
			p.onExit().join();
		});
		Path yak = Files.write(dir.resolve("yak.ber"), ZBaseSite.record("bk9003", "Yak herding.").record());
		out = ZBaseSite.yaz(port, "base books", "update insert bk9003 <" + yak, "find yak");
		assertTrue(out.contains("Status: failure") && out.contains("Number of hits: 0"), out);
	}

	/**
	 * ZBase from its main: books ([Holdings] of site/ini/dbs/books.ini) in element set FH comes
	 * back as before without the holdings server, and with it (site/ini/HoldingServer.ini in
	 * ZBase's IniFileRoot) with the institutions that hold record 1.
	 */
	@Test
	void holdingsElementSetAddsTheInstitutionsOfTheHoldingServer() throws Throwable {
		ops = new OpsSite(dir);
		site = new ZBaseSite(Files.createDirectories(dir.resolve("z")));
		int port = OpsSite.freePort(), holdingsPort = OpsSite.freePort();
		Path hsIni = site.write("HoldingServer.ini", Files.readString(Path.of("site/ini/HoldingServer.ini"))
			.replace("port = 6300", "port = " + holdingsPort));
		ops.start("ZBase", "ORG.fenrotra.zbase.server.ZBase",
			site.zbaseIni(port, "IniFileRoot = " + site.dir + "\n", "", ops.logs).toString());
		ZBaseSite.waitForPort(port);
		String[] show = {"base books", "find quiet", "elements FH", "show 1"};
		String out = ZBaseSite.yaz(port, show);
		assertTrue(out.contains("245 10 $a The quiet river") && !out.contains("948 "), out);
		ops.start("HoldingServer", "ORG.fenrotra.HoldingServer.HoldingServer", hsIni.toString());
		OpsSite.waitFor("HoldingServer", () -> ops.logText("HoldingServer").contains("ready on port"), 30000);
		out = ZBaseSite.yaz(port, show);
		assertTrue(out.contains("948    $b Y $h OCL Sample Library (OH, US) $h OHA Akron Public Library (OH, US) $h INA"),
			out + ops.logText("ZBase") + ops.logText("HoldingServer"));
		assertTrue(out.contains("$h ONA Ottawa Library (ON, CA)"), out);
	}

	/** An update of books reaches the merged database both, whose truncated search then answers. */
	@Test
	@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void anUpdateOfBooksReachesTheMergedDatabaseBoth() throws Throwable {
		ops = new OpsSite(dir);
		site = new ZBaseSite(Files.createDirectories(dir.resolve("z")));
		port = site.startRegistered(ops, "", site.both().toString());
		update(ZBaseSite.session(port, "alice", null), 1, "Zebra crossings.");
		String out = ZBaseSite.yaz(port, "base both", "find zebra", "find @attr 1=4 @attr 5=1 zeb");
		assertEquals(2, out.split("Number of hits: 1,").length - 1, out);
	}

	/** The hit count of a text (type-0) query. */
	private static int search(Z39session s, String db, String query) throws Throwable {
		s.search.doSearch(0, 0, 1, 0, 1, "1", db, null, null, null, query, 0, null, null, null, null, null, null, true);
		return s.search.resultCount;
	}

	/**
	 * Sends an Update task for record bk9001 of books (action 1 insert, 2 replace, 3 delete)
	 * with the title given, and checks that it is done.
	 */
	private static void update(Z39session s, int action, String title) throws Throwable {
		ExtSvcData es = update(s, "books", action, ZBaseSite.record("bk9001", title));
		assertEquals(1, es.operationStatus);
		assertEquals(1, es.responseTaskPackage.find(2, 2).find(16, 0).find(1, 2).getInt(), es.toString());
	}

	/** Sends an Update task with the record to db; returns the answer. */
	private static ExtSvcData update(Z39session s, String db, int action, BerString record) throws Throwable {
		DataDir task = new DataDir(0, 2);
		DataDir req = task.add(1, 2);
		DataDir keep = req.add(1, 2).add(16, 0);
		keep.add(1, 2, action);
		keep.add(2, 2, db);
		DataDir ext = req.add(2, 2).add(16, 0).add(16, 0).add(4, 2).add(8, 0);
		ext.addOID(6, 0, Z39present.BER_SYNTAX);
		ext.add(1, 2, record.record());
		ExtSvcData es = new ExtSvcData();
		es.packageTypeOID = ESUpdate.OID;
		es.requestTaskPackage = task;
		s.extSvc.doExtSvc(0, es);
		return es;
	}

	/** An update record of one field 999 that names a file of records to load in its place. */
	private static BerString fileRecord(Path file) {
		DataDir rec = new DataDir(0, 1);
		rec.add(999, 1).add(1, 2, file.toString());
		return new BerString(rec);
	}
}

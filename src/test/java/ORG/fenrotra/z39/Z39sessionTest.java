/*
 * Runs each Z39.50 client operation of Z39session against a yaz-ztest process that startZtest
 * launches once for the class and stopZtest kills. Each test calls open, which sets host, port,
 * timeout and credentials, runs initClient and sends Init. Search, present, scan, delete and close
 * are then issued through the session's operation objects, and the tests read results from those
 * objects' public fields after each call returns. closeSession drops the connection after each
 * test so that the next test opens its own.
 */
package ORG.fenrotra.z39;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.util.MarcUtil;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Z39.50 client operations through Z39session against Debian's yaz-ztest, started here on
 * 127.0.0.1 and a free port in a directory holding the dummy-words file its scan reads.
 * yaz-ztest's hit count for a word is fixed ("cat" gives 4) and its records are 24 built-in
 * USMARC records.
 */
class Z39sessionTest
{
	/**
	 * Shared by all tests: one server process and the port it listens on.
	 */
	static Process ztest;
	static int port;
	/**
	 * The current test's session, kept in a field so that closeSession can close it even when the
	 * test fails.
	 */
	Z39session s;

	@BeforeAll
	static void startZtest() throws Exception {
		Path dir = Files.createTempDirectory("ztest");
		// Scan reads its terms and counts from this file in the working directory, so the CAT:12
		// and DOG:5 lines are what scanGivesTermsAndCounts expects.
		Files.write(dir.resolve("dummy-words"), "ALPHA:3\nCAT:12\nDOG:5\n".getBytes());
		// Binding port 0 and closing the socket again picks a free port number to hand to the
		// server.
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		// The server's output is discarded and its log goes to the temporary directory, so a
		// failed start shows only as the connect loop giving up.
		ztest = new ProcessBuilder("yaz-ztest", "-l", dir.resolve("log").toString(), "tcp:127.0.0.1:" + port)
			.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Polls until the server accepts a connection: 51 attempts with 50 sleeps of 100 ms, about
		// five seconds, after which the last connect error is thrown.
		for (int i = 0; ; i++) {
			try (Socket so = new Socket("127.0.0.1", port)) {
				return;
			} catch (java.io.IOException e) {
				if (i == 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stopZtest() {
		ztest.destroy();
	}

	/** A session with Init done as joe/secret. */
	Z39session open() throws Throwable {
		s = new Z39session();
		s.host = "127.0.0.1";
		s.port = port;
		s.readTimeout = 20;
		s.autho = "joe";
		s.password = "secret";
		s.initClient();
		// refId++ gives this request the current id and advances it, so each later request in the
		// test gets a new one.
		s.init.doInit(s.refId++, "yyynynyyynynnnynnny", 100000, 1000000, s.autho, s.password, null, null, false);
		return s;
	}

	void search(String rsName, String dbName, String query) throws Throwable {
		// The query is a postfix string such as cat/u=4;s=2; sent as query type 101, with its
		// results stored under the name rsName.
		s.search.doSearch(s.refId++, 0, 1, 0, 1, rsName, dbName, null, null, "USMARC", query, 101, null,
			null, null, null, null, null, true);
	}

	@AfterEach
	void closeSession() {
		// JUnit makes a new instance for each test, so s is null unless this test called open.
		if (s != null)
			s.closeConnection();
	}

	@Test
	void initWithUserAndPassword() throws Throwable {
		open();
		assertTrue(s.fInitDone);
		assertEquals(0, s.init.failureCode);
		assertTrue(s.isConnected());
		assertTrue(s.init.requestLength > 0 && s.init.responseLength > 0);
		assertTrue(s.init.targetOptions.startsWith("yyy"), s.init.targetOptions);
	}

	@Test
	void searchFindsAWord() throws Throwable {
		open();
		search("1", "Default", "cat/u=4;s=2;");
		assertEquals(1, s.search.searchStatus);
		assertEquals(4, s.search.resultCount);
		// No records come back with the search itself; present has to fetch them, as the next test
		// does.
		assertEquals(0, s.search.Present.numberOfRecordsReturned);
	}

	@Test
	void presentTwoUsmarcRecordsAsDataDir() throws Throwable {
		open();
		search("1", "Default", "cat");
		// Asks for records 1 and 2 of result set 1 in element set F, passing the total hit count
		// that presentPastTheEnd shows the range is checked against.
		s.present.doPresent(s.refId++, "1", 1, 2, s.search.resultCount, "F", "USMARC", true);
		assertEquals(0, s.present.errorCode);
		assertEquals(2, s.present.numberOfRecordsReturned);
		assertEquals(2, s.present.presentData.size());
		for (int i = 0; i < 2; i++) {
			DbPresentData p = (DbPresentData) s.present.presentData.elementAt(i);
			assertEquals("Default", p.dbName());
			assertEquals("1.2.840.10003.5.10", p.recordSyntax);
			// The array turns MARC tag 245 into the key that find expects, and both records carry
			// the same title.
			DataDir title = ((DataDir) p.data).find(MarcUtil.marcToFrequency[245]);
			assertEquals("How to program a computer", title.getData(1));
		}
	}

	@Test
	void scanGivesTermsAndCounts() throws Throwable {
		open();
		// The file holds ALPHA, CAT and DOG; starting at cat, only CAT and DOG come back, each
		// with its count from the file.
		s.scan.doScan(0, "Default", "cat/u=4", null, 0, 5, 1);
		assertEquals(2, s.scan.numberOfEntriesReturned);
		assertEquals("CAT", s.scan.terms[0].Term());
		assertEquals(12, s.scan.terms[0].termCount());
		assertEquals("DOG", s.scan.terms[1].Term());
		assertEquals(5, s.scan.terms[1].termCount());
	}

	@Test
	void deleteResultSet() throws Throwable {
		open();
		search("1", "Default", "cat");
		// Deletes result set 1, which the search above created.
		s.delete.doDelete(0, 0, new String[] { "1" });
		assertEquals(0, s.delete.deleteOperationStatus);
		assertEquals(0, s.delete.errorCode);
	}

	@Test
	void closeIsAnswered() throws Throwable {
		open();
		// fInitDone is cleared once the target answers the Close, as the last assertion checks.
		s.close.doClose(0, 0);
		assertEquals(0, s.close.closeReason);
		assertTrue(s.close.responseLength > 0);
		assertTrue(!s.fInitDone);
	}

	@Test
	void unknownDatabaseEndsInDiagnostic() throws Throwable {
		open();
		// An unknown database makes search throw Diagnostic1 instead of returning, yet the search
		// fields still record status 0 and resultSetStatus 3.
		Diagnostic1 d = assertThrows(Diagnostic1.class, () -> search("1", "Nosuch", "cat"));
		assertEquals(109, d.condition());
		assertEquals("Nosuch", d.addinfo());
		assertEquals("Database unavailable", Diagnostic1.msg(d.condition()));
		assertEquals(0, s.search.searchStatus);
		assertEquals(3, s.search.resultSetStatus);
	}

	@Test
	void presentPastTheEnd() throws Throwable {
		open();
		search("1", "Default", "cat");
		// a count running past the 4 hits is cut to what is there
		s.present.doPresent(0, "1", 3, 5, 4, null, "USMARC", true);
		assertEquals(0, s.present.errorCode);
		// Start 3 with count 5 would end at 7, past the 4 hits, so the count is cut to 4 - 3 + 1 =
		// 2.
		assertEquals(2, s.present.numberOfRecordsReturned);
		// a start past them: the search's Present sends nothing, the session's asks the target: Bib-1 13
		s.search.Present.doPresent(0, "1", 5, 2, 4, null, "USMARC", true);
		// Adding the two fields checks that both are zero: no error and no request bytes.
		assertEquals(0, s.search.Present.errorCode + s.search.Present.requestLength);
		s.present.doPresent(0, "1", 5, 2, 4, null, "USMARC", true);
		assertEquals(13, s.present.errorCode);
		assertEquals(0, s.present.numberOfRecordsReturned);
		// presentData is emptied by this failure and does not keep the two records from the
		// earlier present.
		assertEquals(0, s.present.presentData.size());
	}

	@Test
	void diagnosticsInPresentResponses() throws Throwable {
		open();
		search("1", "Default", "cat");
		// a syntax yaz-ztest cannot give per record: surrogate diagnostics 14, no records
		s.present.doPresent(0, "1", 1, 2, 4, "F", "GRS-1", true);
		assertEquals(14, s.present.errorCode);
		// errorCode comes from the per-record diagnostics, while errorMsg stays null.
		assertNull(s.present.errorMsg);
		assertEquals(0, s.present.numberOfRecordsReturned);
		// the product's own BER syntax: a non-surrogate diagnostic 239 naming it
		s.present.doPresent(0, "1", 1, 2, 4, "F", "BER", true);
		assertEquals(239, s.present.errorCode);
		assertEquals("1.2.840.10003.5.1000.17.1", s.present.errorMsg);
		assertNotNull(s.present.presentData);
	}
}

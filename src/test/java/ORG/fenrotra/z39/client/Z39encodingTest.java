/*
 * Tests the client's encoding and decoding without a real server. Query building is checked by
 * calling Z39search.makeZ39AttributesPlusTerm on a fresh DataDir and walking the tree it builds.
 * Response handling uses a Target thread that accepts one connection, records each request PDU and
 * answers with the next prepared DataDir, so the session's reading of search, access control and
 * present responses can be checked in its fields. searchResponse builds the minimal search
 * response that the scripted tests extend with diagnostics and other information.
 */
package ORG.fenrotra.z39.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.AttributeUtil;
import ORG.fenrotra.z39.DbPresentData;
import ORG.fenrotra.z39.DbResults;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.External;
import ORG.fenrotra.z39.MultipleSearchTerms;
import ORG.fenrotra.z39.OtherInformation;
import ORG.fenrotra.z39.Z39session;
import ORG.fenrotra.z39.oclcAccessControl1;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Encoding rules of the client: the Type-101 query built from postfix strings, and how
 * diagnostics, the per-database summary and access control in responses are read. Responses come
 * from a scripted target on 127.0.0.1 that answers each request with the next prepared PDU.
 */
class Z39encodingTest
{
	/** A target that answers the requests of one connection with the given PDUs, in order. */
	static class Target extends Thread {
		ServerSocket ss;
		DataDir[] replies;
		/**
		 * Each request is added before its reply is written, so once the client holds a reply the
		 * matching request is already in the Vector.
		 */
		Vector requests = new Vector();

		Target(DataDir... replies) throws Exception {
			this.replies = replies;
			// A backlog of one on the loopback address, for the single connection the session
			// makes.
			ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			// The socket is bound before the thread starts, so a connect made right after
			// construction is queued even if accept has not run yet.
			start();
		}

		public void run() {
			try (Socket so = ss.accept()) {
				// Reads exactly one request for each prepared reply and then stops listening; any
				// exception, such as the client closing early, ends the thread without a report.
				for (int i = 0; i < replies.length; i++) {
					requests.addElement(new DataDir(new BerString(so.getInputStream())));
					new BerString(replies[i]).writeBerString(so.getOutputStream());
				}
				ss.close();
			} catch (Exception e) {
			}
		}

		Z39session session() throws Exception {
			Z39session s = new Z39session();
			s.host = "127.0.0.1";
			s.port = ss.getLocalPort();
			s.readTimeout = 20;
			s.initClient();
			// No Init is sent, so request 0 recorded by the Target is the first search.
			s.connect();
			return s;
		}

		DataDir request(int i) {
			return (DataDir) requests.elementAt(i);
		}
	}

	static void search(Z39session s, String addnlOid) throws Throwable {
		// The string names two databases, db1 and db2, matching the two entries in the scripted
		// summary; a non-null addnlOid is carried in field 203 of the request, as the test checks.
		s.search.doSearch(0, 0, 1, 0, 1, "1", "db1 db2", null, null, null, "cat/u=4;", 101, addnlOid,
			null, null, null, null, null, true);
	}

	static DataDir searchResponse(int count, boolean ok) {
		// ok becomes the searchStatus the session reads back, 1 for success, as
		// accessControlResumesTheSearch shows with 7 and true.
		DataDir r = new DataDir(23, 2);
		r.add(23, 2, count);
		r.add(24, 2, 0);
		r.add(25, 2, 1);
		r.add(22, 2, ok ? 1 : 0);
		return r;
	}

	@Test
	void postfixQueryWithAttributesOperatorsAndProximity() {
		DataDir root = new DataDir(0, 2);
		// Postfix: operands are pushed and each operator joins the two topmost. w2 joins the
		// phrase and cat into a proximity node, #3 pushes result set 3, and joins those two, the
		// range is pushed, and OR joins the and-node with the range.
		assertTrue(Z39search.makeZ39AttributesPlusTerm(root,
			"\"big dog\"/u=1;s=1; cat/u=4;t=1; w2 #3 and [1990,2000]/u=31;r=104; OR", 101));
		DataDir or = root.child();
		assertEquals(1, or.fldid());
		DataDir and = or.child(), range = and.next();
		assertEquals(1, or.find(46).child().fldid());
		assertEquals(0, and.find(46).child().fldid());
		DataDir prox = and.child(), set = prox.next();
		assertEquals("3", set.getData(31));

		DataDir phrase = prox.child().child();
		assertEquals(102, phrase.fldid());
		assertEquals("u=1;s=1", AttributeUtil.getAttributes(phrase.find(44)));
		assertEquals("big dog", phrase.getData(45));
		assertEquals("cat", prox.child().next().child().getData(45));
		// w2 gives distance 2 and ordered 1; n5 below gives distance 5 and ordered 0.
		DataDir p = prox.find(46).find(3);
		assertEquals(2, p.find(2).getInt());		// distance
		assertEquals(1, p.find(3).getInt());		// ordered
		assertEquals(2, p.find(4).getInt());		// relation <=
		assertEquals(2, p.find(5).find(1).getInt());	// known unit: word

		DataDir apt = range.child();
		assertEquals("u=31;r=104", AttributeUtil.getAttributes(apt.find(44)));
		// The range [1990,2000] becomes a MultipleSearchTerms external in field 219 of the
		// operand, with 2000 as its second term.
		DataDir ext = apt.find(219);
		assertTrue(MultipleSearchTerms.isMultipleSearchTerms(ext));
		assertEquals("2000", new MultipleSearchTerms(ext).term2);

		root = new DataDir(0, 2);
		// Trace: a and b are joined by not (operator 2), then c is pushed, and n5 joins that
		// result with c in a proximity node at the top.
		assertTrue(Z39search.makeZ39AttributesPlusTerm(root, "a b not c n5", 101));
		assertEquals(2, root.child().child().find(46).child().fldid());
		DataDir n5 = root.child().find(46).find(3);
		assertEquals(5, n5.find(2).getInt());
		assertEquals(0, n5.find(3).getInt());
	}

	@Test
	void malformedPostfixQueriesAreRefused() throws Throwable {
		// Refused in turn: an operator with one operand, two operands with no operator, nothing
		// but a space, and the attribute value x.
		assertFalse(Z39search.makeZ39AttributesPlusTerm(new DataDir(0, 2), "cat and", 101));
		assertFalse(Z39search.makeZ39AttributesPlusTerm(new DataDir(0, 2), "cat dog", 101));
		assertFalse(Z39search.makeZ39AttributesPlusTerm(new DataDir(0, 2), " ", 101));
		assertFalse(Z39search.makeZ39AttributesPlusTerm(new DataDir(0, 2), "cat/u=x;", 101));
		Z39session s = new Z39session();
		s.initClient();
		// This session was never connected, yet the refused query still gives Diagnostic1
		// condition 108.
		assertEquals(108, assertThrows(Diagnostic1.class, () -> s.search.doSearch(0, 0, 1, 0, 1, "1", "db",
			null, null, null, "or", 101, null, null, null, null, null, null, true)).condition());
	}

	@Test
	void searchResponseSummaryAndDiagnostics() throws Throwable {
		DataDir ok = searchResponse(5, true);
		// db1 has 3 records and db2 has 2, so db2's records start at 3 + 1 = 4.
		DbResults a = new DbResults("db1", 3), b = new DbResults("db2", 2);
		b.addDiagnostic(new Diagnostic1(29, "db2 locked"));
		DataDir summary = new DataDir(16, 0);
		summary.add(a.toDataDir());
		summary.add(b.toDataDir());
		OtherInformation info = new OtherInformation();
		info.add(new External(DbResults.SUMMARY_OID, summary));
		info.setFldid(203);
		// Diagnostic 238 in field 130 of the successful response is the piggy-back failure, which
		// is stored on s.search.Present while the search's own errorCode stays 0.
		ok.add(new Diagnostic1(238, null).toDataDir(130, 2));
		ok.add(info);
		DataDir failed = searchResponse(0, false);
		DataDir many = failed.add(205, 2);
		// Two diagnostics under field 205; only the first, 114 with 1016, is thrown and recorded.
		many.add(new Diagnostic1(114, "1016").toDataDir(16, 0));
		many.add(new Diagnostic1(109, "db2").toDataDir(16, 0));
		// Replies are served in order: ok to the first search and failed to the second.
		Target t = new Target(ok, failed);
		Z39session s = t.session();

		// a successful search: per-database results, and the piggy-back failure kept with Present
		search(s, DbResults.SUMMARY_OID);
		assertEquals(DbResults.SUMMARY_OID, t.request(0).find(203).child().find(5).getOID());
		assertEquals(0, s.search.errorCode);
		assertEquals(238, s.search.Present.errorCode);
		assertEquals(2, s.search.dbResults.length);
		assertEquals("db2", s.search.dbResults[1].dbName());
		assertEquals(4, s.search.dbResults[1].firstRecno());
		assertTrue(s.search.dbResults[1].hasError());
		assertEquals(29, s.search.dbResults[1].diagnostic.condition());

		// a failed one: the first of several diagnostics is thrown
		Diagnostic1 d = assertThrows(Diagnostic1.class, () -> search(s, null));
		assertEquals(114, d.condition());
		assertEquals("1016", d.addinfo());
		assertEquals(114, s.search.errorCode);
		s.closeConnection();
	}

	@Test
	void accessControlResumesTheSearch() throws Throwable {
		oclcAccessControl1 challenge = new oclcAccessControl1();
		challenge.resourceName = new String[] { "db1" };
		DataDir acr = new DataDir(28, 2);
		// The challenge makes search throw AccessControl; the search response arrives only after
		// doAccessControl sends the answer, which is why resultCount is read afterwards.
		acr.add(0, 2).daddDir(challenge.toExternal(false));
		Target t = new Target(acr, searchResponse(7, true));
		Z39session s = t.session();

		AccessControl a = assertThrows(AccessControl.class, () -> search(s, null));
		assertEquals(1, a.type());
		oclcAccessControl1 oac = (oclcAccessControl1) a.additionalInfo();
		assertArrayEquals(new String[] { "db1" }, oac.resourceName);
		assertTrue(s.search.accessControl == a);
		// The user name and password are added to the challenge object itself, which
		// doAccessControl then sends back as request 1.
		oac.addResource("db1", "user1", "pw1");
		s.accessControl.doAccessControl(0, a);
		assertEquals(7, s.search.resultCount);
		assertEquals(1, s.search.searchStatus);

		DataDir answer = t.request(1);
		assertEquals(29, answer.fldid());
		oclcAccessControl1 got = new oclcAccessControl1(answer.find(0));
		assertArrayEquals(new String[] { "db1", "user1", "pw1" }, got.getResource(0));
		s.closeConnection();
	}

	@Test
	void presentResponseWithSurrogateDiagnostic() throws Throwable {
		// Three entries: a record as an External in BER syntax, a surrogate diagnostic 227, and
		// the same record as octets; the diagnostic sets errorCode, and the other two are the
		// records returned.
		DataDir r = new DataDir(25, 2);
		r.add(24, 2, 3);
		r.add(25, 2, 4);
		r.add(27, 2, 0);
		DataDir recs = r.add(28, 2);
		DataDir rec = new DataDir(1000, 1);
		rec.add(1, 2, "first");
		DataDir npr = recs.add(16, 0);
		npr.add(0, 2, "db1");
		npr.add(1, 2).add(1, 2).add(new External(Z39present.BER_SYNTAX, rec));
		recs.add(16, 0).add(1, 2).add(new Diagnostic1(227, "2").toDataDir(2, 2));
		npr = recs.add(16, 0);
		DataDir octets = npr.add(1, 2).add(1, 2).add(8, 0);
		octets.addOID(6, 0, Z39present.BER_SYNTAX);
		// The octets hold the record's encoded bytes, and decoding them must give the same DataDir
		// with "first" in field 1.
		octets.add(1, 2, new BerString(rec).record());

		// Response is given the encoded PDU directly with no connection; the session is there only
		// to construct Z39present.
		Z39present p = new Z39present(new Z39session());
		p.Response(new BerString(r));
		assertEquals(227, p.errorCode);
		assertEquals(2, p.numberOfRecordsReturned);
		assertEquals(2, p.records.length);
		for (int i = 0; i < 2; i++) {
			DbPresentData d = (DbPresentData) p.presentData.elementAt(i);
			assertEquals(Z39present.BER_SYNTAX, d.recordSyntax);
			assertEquals("first", ((DataDir) d.data).getData(1));
		}
		// Only the first record names db1, since the third entry carries no database name.
		assertEquals("db1", ((DbPresentData) p.presentData.elementAt(0)).dbName());
	}
}

/*
 * Tests the ISO ILL client against an IllPeer running on a local port shared by all tests. It
 * covers a request and its answer, the checks for required fields, and reading answers and status
 * reports from BER. It also checks where IllRequestApdu places each field of the ILL-Request.
 * session and txn give each test the same requester, responder and transaction values. The peer
 * starts on its own thread before the tests and is closed after them.
 */
package ORG.fenrotra.isoill;

import static org.junit.jupiter.api.Assertions.*;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.webz.ILLServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import peers.IllPeer;

/** IllRequest.doIll against the ILL peer, and the rules of the ILL-Request it sends. */
class IllRequestTest {
	static IllPeer peer;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick the port, and peer.port() reports the one chosen.
		peer = new IllPeer("127.0.0.1", 0);
		new Thread(peer).start();
	}

	@AfterAll
	static void stop() throws Exception {
		peer.close();
	}

	static IllSession session() {
		// Each session connects to the shared peer with an empty patron. Tests end it with
		// closeConnection.
		IllSession s = new IllSession(new ILLServer("ill", "127.0.0.1", peer.port()), new IllPatronInfo());
		s.requesterId = "ZZA";
		s.responderId = "OCL";
		s.oclcIllServiceType = 2;
		return s;
	}

	static IllTxnInfo txn(String title) {
		IllTxnInfo t = new IllTxnInfo();
		t.serviceDate = "20240105";
		t.serviceTime = "101500";
		t.transactionQualifier = "SS:jo";
		t.transactionGroupQualifier = "20240105#1";
		t.title = title;
		return t;
	}

	@Test
	void requestIsAnsweredByThePeer() throws Exception {
		IllSession s = session();
		IllTxnInfo t = txn("The quiet river");
		// Two lenders are listed, yet the expected answer reports only the first, ZZB.
		t.sendToList = "OCLC:ZZB OCLC:ZZC ";
		s.request.doIll(t);
		IllAnswer a = s.request.answer;
		assertNotNull(a);
		assertNull(s.request.error);
		assertEquals("ZZA", a.requesterId);
		assertEquals("SS:jo", a.transactionQualifier);
		assertEquals("20240105#1", a.transactionGroupQualifier);
		assertEquals(2, a.oclcSpecificStatus);
		assertEquals("[Sent to lender ZZB]", a.reasons.toString());
		assertEquals("ILL request SS:jo for \"The quiet river\": Sent to lender ZZB", a.note);
		// A second request on the same session reuses its connection and replaces the answer.
		s.request.doIll(txn("Second on the same connection"));
		assertTrue(s.request.answer.note.contains("Second on the same connection"));
		s.closeConnection();
	}

	@Test
	void requiredFieldsAreChecked() throws Exception {
		IllSession s = session();
		// the peer reports a request without a title, the client throws with its note
		Exception e = assertThrows(Exception.class, () -> s.request.doIll(txn("  ")));
		assertEquals("Missing required field: title", e.getMessage());
		// Besides throwing, the request keeps the peer's error report with its list of reasons.
		assertEquals("[title is required]", s.request.error.errors.toString());
		// without a transaction qualifier or a service date no request is built at all
		IllTxnInfo t = txn("A title");
		t.transactionQualifier = null;
		e = assertThrows(Exception.class, () -> s.request.doIll(t));
		// This message differs from the one above because no APDU is built, so nothing reaches the
		// peer.
		assertEquals("Unable to create IsoILL request", e.getMessage());
		IllTxnInfo u = txn("A title");
		u.serviceDate = "";
		// The transaction is set directly on the request so the APDU builder can be checked
		// without sending. An empty service date leaves requestDir null.
		s.request.txn = u;
		assertNull(new IllRequestApdu(s.request).requestDir);
		s.closeConnection();
	}

	/** A reply whose transaction-id names the initial requester by a person symbol is read all the same. */
	@Test
	void replyWithAPersonSymbolAsInitialRequester() {
		// Both APDUs get the same transaction-id and note. Only the answer also gets a results
		// explanation.
		DataDir answer = new DataDir(IsoIll.ILL_ANSWER_APDU, 1), report = new DataDir(IsoIll.STATUS_OR_ERROR_REPORT_APDU, 1);
		for (DataDir apdu : new DataDir[] { answer, report }) {
			DataDir tid = apdu.add(16, 0).add(IsoIll.TRANSACTION_ID, 2);
			tid.add(IsoIll.INITIAL_REQUESTER_ID, 2).add(IsoIll.PERSON_OR_INSTITUTION_SYMBOL, 2).add(IsoIll.PERSON_SYMBOL, 2).add(27, 0, "jo");
			tid.add(IsoIll.TRANSACTION_GROUP_QUALIFIER, 2).add(27, 0, "20240105#1");
			tid.add(IsoIll.TRANSACTION_QUALIFIER, 2).add(27, 0, "SS:jo");
			apdu.find(16, 0).add(IsoIll.NOTE, 2).add(27, 0, "Loaded to the review file");
		}
		answer.find(16, 0).add(IsoIll.RESULTS_EXPLANATION, 2).add(IsoIll.UNFILLED_RESULTS, 2).add(16, 0);
		// Encoding to BER and parsing back gives the tree the readers expect. The person symbol in
		// the initial requester leaves requesterId null while the other fields are still read.
		IllAnswer a = new IllAnswer(new DataDir(new BerString(answer)));
		assertNull(a.requesterId);
		assertEquals("SS:jo", a.transactionQualifier);
		assertEquals("Loaded to the review file", a.note);
		IllStatusOrErrorReport r = new IllStatusOrErrorReport(new DataDir(new BerString(report)));
		assertNull(r.requesterId);
		assertEquals("20240105#1", r.transactionGroupQualifier);
		assertEquals("Loaded to the review file", r.note);
	}

	@Test
	void apduPutsEachFieldWhereTheStandardHasIt() {
		IllSession s = session();
		s.deliveryService = "Library mail";
		s.electronicDeliveryDescription = "Ariel";
		s.deliveryCity = "Lindford";
		s.deliveryEmail = "";
		s.deliveryFax = "555-0100";
		s.patron.LastName = "Harrow";
		s.patron.needBeforeDate = "20300101";
		s.request.txn = txn("Mill races");
		s.request.txn.oclcNo = "12345";
		s.request.txn.illServiceType = 2;
		// The request is built without being sent, then encoded and parsed back. The assertions
		// therefore walk the same tree a peer would receive.
		DataDir apdu = new DataDir(new BerString(new IllRequestApdu(s.request).requestDir));
		DataDir r = apdu.find(16, 0);
		assertEquals(1, apdu.fldid());
		assertEquals("Mill races", r.find(16, 2).find(4, 2).find(27, 0).getString());
		// the physical service wins over the electronic one; the fax stands in for an empty e-mail
		assertEquals("Library mail", r.find(7, 2).find(27, 0).getString());
		assertNull(r.find(50, 2));
		DataDir addr = r.find(6, 2);
		assertEquals("Lindford", addr.find(0, 2).find(4, 2).find(27, 0).getString());
		assertEquals("fax", addr.find(1, 2).find(0, 2).find(27, 0).getString());
		assertEquals(2, r.find(9, 2).find(10, 0).getInt());
		assertEquals(2, r.find(10, 2).find(8, 0).find(0, 2).find(3, 2).child().fldid());
		assertEquals("20300101", r.find(12, 2).find(1, 2).getString());
		DataDir sys = r.find(16, 2).find(20, 2).find(8, 0);
		// The OCLC number sits under the element whose OID is OID_IPIG_SYSTEM_NUMBER, with
		// ISN_OCLC as its number type.
		assertEquals(IsoIll.OID_IPIG_SYSTEM_NUMBER, sys.find(6, 0).getOID());
		DataDir no = sys.find(0, 2).find(16, 0).find(16, 0);
		assertEquals(IsoIll.ISN_OCLC, no.find(1, 2).getInt());
		assertEquals("12345", no.find(4, 2).find(27, 0).getString());
		assertNull(r.find(16, 2).find(17, 2));
		// The patron's last name is carried under the element whose OID is OID_PATRON_REQUEST.
		DataDir patron = r.find(49, 2).find(16, 0, 0).find(2, 2).find(8, 0);
		assertEquals(IsoIll.OID_PATRON_REQUEST, patron.find(6, 0).getOID());
		assertEquals("Harrow", patron.find(0, 2).find(16, 0).find(1, 2).find(31, 2).find(27, 0).getString());
		assertNull(r.find(20, 2));
		assertNull(r.find(8, 2));
	}
}

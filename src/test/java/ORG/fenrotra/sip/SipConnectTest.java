/*
 * Tests the SIP2 client against one SipPeer on a free port, started once with a patrons file and
 * shared with a single SipConnect by every test; both are closed after all tests. Requests built
 * by PatronStatusRequest and PatronInformation go through doRequest, and the reply strings are
 * parsed by the response classes. Checksum arithmetic and position-based parsing are also checked
 * directly on strings, without the network.
 */
package ORG.fenrotra.sip;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import peers.SipPeer;

/** Patron status and information through SipConnect against the SIP2 peer; checksums; parsing. */
class SipConnectTest {
	static SipPeer peer;
	static SipConnect conn;

	@BeforeAll
	static void start() throws Exception {
		peer = new SipPeer("127.0.0.1", 0, "site/dbs/sip-patrons.txt");
		new Thread(peer).start();
		conn = new SipConnect("127.0.0.1", peer.port(), 10);
	}

	@AfterAll
	static void stop() throws Exception {
		conn.close();
		peer.close();
	}

	static PatronStatusResponse status(String patron, String pw) throws Exception {
		return new PatronStatusResponse(conn.doRequest(
			new PatronStatusRequest("001", "LIB", patron, "", pw).buildMessage()));
	}

	/**
	 * buildMessage(true, "1") adds the sequence field and a checksum to the message.
	 */
	static PatronInformationResponse info(String patron, String summary) throws Exception {
		return new PatronInformationResponse(conn.doRequest(
			new PatronInformation("", "001", summary, "LIB", patron, "", "1234").buildMessage(true, "1")));
	}

	@Test
	void knownPatron() throws Exception {
		PatronStatusResponse s = status("23331000012296", "1234");
		assertTrue(s.patronIsValid());
		assertTrue(s.toString().contains("personalName        = Harrow, Ada"), s.toString());
		assertTrue(s.toString().contains("validPatronPassword = Y"), s.toString());
		// The Y in the third position of the summary asks for charged items, so chargedItems is
		// filled and holdItems stays empty.
		PatronInformationResponse i = info("23331000012296", "  Y       ");
		assertEquals("Y", i.validPatron());
		assertEquals("Y", i.validPatronPassword());
		assertEquals("Harrow, Ada", i.getPersonalName());
		assertEquals("ada.harrow@example.org", i.getEmailAddress());
		assertEquals("LIB", i.getInstitutionId());
		String t = i.toString();
		assertTrue(t.contains("chargedItemsCount      = 0002"), t);
		assertTrue(t.contains("chargedItems           = " + SipApi.nL + "B2002" + SipApi.nL + "B2003" + SipApi.nL), t);
		assertTrue(t.contains("holdItems              = " + SipApi.nL + "overdueItems"), t);
		// A different patron sending this same password gets N.
		assertEquals("N", info("23331000034567", "          ").validPatronPassword());
	}

	@Test
	void aLongReplyIsReadWholeAndAlone(@TempDir Path dir) throws Exception {
		// The 150 items from C001 to C150 make a long reply. That checks doRequest reads up to the
		// closing \r, and the following status request then gets its own reply starting with 24,
		// with no bytes left over.
		StringBuffer items = new StringBuffer("C001");
		for (int i = 2; i <= 150; i++)
			items.append(String.format(",C%03d", i));
		Path patrons = dir.resolve("patrons.txt");
		Files.writeString(patrons, "42|pw|Long, Lou|||||||" + items + "|\n");
		SipPeer big = new SipPeer("127.0.0.1", 0, patrons.toString());
		new Thread(big).start();
		SipConnect c = new SipConnect("127.0.0.1", big.port(), 10);
		try {
			String reply = c.doRequest(new PatronInformation("", "001", "  Y       ", "LIB", "42", "", "pw").buildMessage());
			// The reply ends with C150, then the empty BD, BE and BF fields, then \r.
			assertTrue(reply.startsWith("64") && reply.endsWith("C150|BD|BE|BF|\r"), reply);
			assertTrue(new PatronInformationResponse(reply).toString().contains("chargedItemsCount      = 0150"));
			assertTrue(c.doRequest(new PatronStatusRequest("001", "LIB", "42", "", "pw").buildMessage()).startsWith("24"));
		} finally {
			c.close();
			big.close();
		}
	}

	@Test
	void unknownPatron() throws Exception {
		assertFalse(status("99999", "").patronIsValid());
		PatronInformationResponse i = info("99999", "YYYY      ");
		assertEquals("N", i.validPatron());
		assertEquals("99999", i.getPatronIdentifier());
		assertEquals("", i.getPersonalName());
		assertTrue(i.toString().contains("screenMessage          = " + SipApi.nL + "Unknown patron"), i.toString());
	}

	@Test
	void checksumMakesTheMessageSumToZero() {
		String m = new PatronInformation("", "001", "Y         ", "LIB", "233", "", "pw").buildMessage(true, "7");
		// Adding 5 moves past "AY7AZ" to the first of the four hex checksum digits, and \r follows
		// those digits.
		int az = m.indexOf("AY7AZ") + 5;
		assertEquals('\r', m.charAt(az + 4));
		int sum = Integer.parseInt(m.substring(az, az + 4), 16);
		for (int i = 0; i < az; i++)
			sum += m.charAt(i);
		// The checksum plus the sum of every character before it is zero in 16 bits, so the
		// checksum is the negated sum.
		assertEquals(0, sum & 0xffff);
		// an accented password: the sum runs over every byte sent, each taken unsigned
		byte[] b = new PatronInformation("", "001", "", "LIB", "233", "", "M\u00fcller").buildMessage(true, "7").getBytes();
		sum = Integer.parseInt(new String(b, b.length - 5, 4), 16);
		for (int i = 0; i < b.length - 5; i++)
			sum += b[i] & 0xff;
		assertEquals(0, sum & 0xffff);
		// a sequence that is not one character becomes 0; without checksums the message ends "|\r"
		assertTrue(new PatronInformation("", "001", "", "LIB", "233", "", "pw").buildMessage(true, "12").contains("|AY0AZ"));
		assertTrue(new PatronInformation("", "001", "", "LIB", "233", "", "pw").buildMessage().endsWith("ADpw|\r"));
	}

	@Test
	void responsesAreParsedByPositionAndFieldId() {
		String fixed = "20240105    101500";
		PatronInformationResponse i = new PatronInformationResponse("64" + "  Y           " + "001" + fixed
			+ "000100020003000400050006" + "AOLIB|AA42|AEJo|ASh1|ASh2|BLY|AFone|AFtwo|");
		String t = i.toString();
		assertEquals("  Y           ", i.getPatronStatus());
		assertTrue(t.contains("recallItemsCount       = 0005"), t);
		assertTrue(t.contains("unavailableHoldsCount  = 0006"), t);
		assertTrue(t.contains("holdItems              = " + SipApi.nL + "h1" + SipApi.nL + "h2" + SipApi.nL), t);
		assertTrue(t.contains("screenMessage          = " + SipApi.nL + "one" + SipApi.nL + "two" + SipApi.nL), t);
		// A message that does not start with 64 gives no patron status.
		assertNull(new PatronInformationResponse("24" + fixed).getPatronStatus());
		// a blank status means valid, and a BL field overrides it either way
		assertTrue(new PatronStatusResponse("24              001" + fixed + "AA42|").patronIsValid());
		assertFalse(new PatronStatusResponse("24              001" + fixed + "AA42|BLN|").patronIsValid());
		assertTrue(new PatronStatusResponse("24YYYY          001" + fixed + "BLY|").patronIsValid());
		assertFalse(new PatronStatusResponse("64              001" + fixed).patronIsValid());
	}
}

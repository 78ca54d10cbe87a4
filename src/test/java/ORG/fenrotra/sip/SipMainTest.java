/*
 * Runs the SipChecksum and SipSequence main methods with System.out redirected to a buffer, and
 * compares what they print.
 */
package ORG.fenrotra.sip;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

/** The two SIP command-line jobs, run through their main methods. */
class SipMainTest {
	static String run(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		// The finally block puts the real System.out back even if main throws, so later tests
		// print normally.
		try { r.run(); } finally { System.setOut(old); }
		return buf.toString();
	}

	@Test
	void checksumPrintsNegatedByteSum() {
		assertEquals("Sip Checksum: F236", run(() -> SipChecksum.main(new String[0])).trim());
	}

	@Test
	void sequenceCountsUpFromZero() {
		String out = run(() -> SipSequence.main(new String[0]));
		// \R turns every line ending into "|". The counter runs 0 to 9, wraps to 0, and prints
		// "Reset number" before starting again at 0.
		assertTrue(out.replaceAll("\\R", "|").startsWith("Sip Sequence: 0|Sip Sequence: 1|Sip Sequence: 2|Sip Sequence: 3|"
			+ "Sip Sequence: 4|Sip Sequence: 5|Sip Sequence: 6|Sip Sequence: 7|Sip Sequence: 8|Sip Sequence: 9|"
			+ "Sip Sequence: 0|Sip Sequence: 1|Reset number|Sip Sequence: 0|"), out);
	}
}

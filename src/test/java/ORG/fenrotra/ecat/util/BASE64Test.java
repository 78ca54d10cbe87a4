/*
 * Checks that base64 from BASE64Encoder, with its line breaks swapped for '|' and back, decodes to
 * the original bytes. It also checks that a truncated final group is rejected.
 */
package ORG.fenrotra.ecat.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Random;
import org.junit.jupiter.api.Test;

/**
 * Multi-line base64 as the editor carries it ('\n' sent as '|').
 */
class BASE64Test {

	@Test
	void multiLineTextRoundTripsThroughTheTransportForm() throws Exception {
		byte[] data = new byte[300];
		new Random(7).nextBytes(data);
		String text = new BASE64Encoder().encodeBuffer(data);
		String[] lines = text.split("\n");
		// 300 bytes encode to 400 characters, so the encoder must break them into lines of at most
		// 76.
		assertTrue(lines.length > 1);
		for (String line : lines)
			assertTrue(line.length() <= 76);
		String sent = text.replace('\n', '|');
		assertArrayEquals(data, new BASE64Decoder().decodeBuffer(sent.replace('|', '\n')));
		assertThrows(IOException.class, () -> new BASE64Decoder().decodeBuffer("QUJD\nR"));
	}
}

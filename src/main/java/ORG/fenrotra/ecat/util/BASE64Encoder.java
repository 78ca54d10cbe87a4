package ORG.fenrotra.ecat.util;

import java.util.Base64;

/**
 * BASE64Encoder.java
 *
 * Encodes bytes as multi-line base64 text: MIME lines of 76 characters separated by '\n'
 * (callers carry the text with '\n' turned into '|' and back).
 */
public class BASE64Encoder {

	private static final Base64.Encoder mime = Base64.getMimeEncoder(76, new byte[] { '\n' });

	public BASE64Encoder() {
	}

	/**
	 * encode 'buf' as base64 lines
	 */
	public String encodeBuffer(byte[] buf) {
		return mime.encodeToString(buf);
	}
}

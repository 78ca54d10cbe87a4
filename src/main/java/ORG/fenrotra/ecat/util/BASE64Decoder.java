package ORG.fenrotra.ecat.util;

import java.io.IOException;
import java.util.Base64;

/**
 * BASE64Decoder.java
 *
 * Decodes multi-line base64 text as written by BASE64Encoder. Line breaks and any other
 * characters outside the base64 alphabet are skipped, as the MIME decoder does.
 */
public class BASE64Decoder {

	public BASE64Decoder() {
	}

	/**
	 * decode the base64 text 's'; IOException if it is not valid base64
	 */
	public byte[] decodeBuffer(String s) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new IOException("bad base64 text: " + e.getMessage());
		}
	}
}

package ORG.fenrotra.ber;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads BER elements one after another from a stream (a file of concatenated records or a
 * socket). It reads no further than the element it returns, so the caller may use the same
 * stream between reads (for example to skip padding).
 */
public class BufferedBerStream
{
	private InputStream in;

	public BufferedBerStream(InputStream in) {
		this.in = in;
	}

	/**
	 * The next element.
	 * @exception java.io.EOFException there are no more elements (or the last one is cut short)
	 */
	public BerString readBerString() throws IOException {
		return new BerString(in);
	}

	/** Closes the underlying stream. */
	public void close() throws IOException {
		in.close();
	}
}

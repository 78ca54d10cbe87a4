package ORG.fenrotra.ber;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One BER encoded element (tag, length, contents) held as bytes. It can be decoded into a
 * DataDir as often as needed.
 */
public class BerString
{
	private byte[] record;

	/**
	 * Encodes dir and its subtree (not the siblings that follow it).
	 */
	public BerString(DataDir dir) {
		record = dir.encode();
	}

	/**
	 * Wraps bytes that already hold one BER element.
	 */
	public BerString(byte[] record) {
		this.record = record;
	}

	/**
	 * Reads exactly one BER element from the stream, blocking until it is complete. Nothing past
	 * the element is read, so the stream can be shared with other readers.
	 * @exception EOFException the stream ended before the element began or while reading it
	 */
	public BerString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		readElement(in, out);
		record = out.toByteArray();
	}

	/** The encoded bytes. */
	public byte[] record() {
		return record;
	}

	/**
	 * Writes the encoded bytes to out and flushes it.
	 */
	public void writeBerString(OutputStream out) throws IOException {
		out.write(record);
		out.flush();
	}

	/**
	 * The length followed by the bytes in hex, 16 to a line.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("BerString length " + record.length);
		for (int i = 0; i < record.length; i++) {
			sb.append(i % 16 == 0 ? '\n' : ' ');
			sb.append(Character.forDigit((record[i] >> 4) & 15, 16)).append(Character.forDigit(record[i] & 15, 16));
		}
		return sb.toString();
	}

	private static int readByte(InputStream in, ByteArrayOutputStream out) throws IOException {
		int c = in.read();
		if (c < 0)
			throw new EOFException("end of stream in BER element");
		out.write(c);
		return c;
	}

	/**
	 * Copies one element from in to out. Returns false if it was the end-of-contents marker 00 00.
	 */
	private static boolean readElement(InputStream in, ByteArrayOutputStream out) throws IOException {
		int t = in.read();
		if (t < 0)
			throw new EOFException();
		out.write(t);
		if ((t & 0x1f) == 0x1f)
			while ((readByte(in, out) & 0x80) != 0)
				;
		int len = readByte(in, out);
		if (len == 0x80) {		// indefinite length: elements up to 00 00
			while (readElement(in, out))
				;
			return true;
		}
		if (len > 0x80) {
			int n = len & 0x7f;
			len = 0;
			while (n-- > 0)
				len = (len << 8) | readByte(in, out);
			if (len < 0)
				throw new IOException("BER length too large");
		}
		byte[] buf = new byte[len];
		int got = 0;
		while (got < len) {
			int n = in.read(buf, got, len - got);
			if (n < 0)
				throw new EOFException("end of stream in BER element");
			got += n;
		}
		out.write(buf, 0, len);
		return t != 0 || len != 0;
	}
}

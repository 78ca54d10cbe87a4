/*
 * Checks that BER records are read whole from a byte stream and a socket. Records written with
 * writeBerString are read back one at a time by BufferedBerStream. BerConnect exchanges them with
 * a local thread that answers each request.
 */
package ORG.fenrotra.ber;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.Test;

/**
 * Reading BER elements from files and sockets.
 */
class BerStreamTest {

	/**
	 * Builds an application-class constructed node with the given tag; its one child, tag 1 of
	 * class 2, holds the string.
	 */
	private static BerString rec(int tag, String s) {
		DataDir d = new DataDir(tag, 1);
		d.add(1, 2, s);
		return new BerString(d);
	}

	@Test
	void readsRecordsOneByOneWithoutReadAheadThenEof() throws Exception {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		rec(1, "one").writeBerString(file);
		file.write(0x55);					// padding a caller skips itself
		rec(2000, "two").writeBerString(file);
		InputStream in = new ByteArrayInputStream(file.toByteArray());
		BufferedBerStream s = new BufferedBerStream(in);

		assertEquals("one", new DataDir(s.readBerString()).find(1).getString());
		// After the first record the underlying stream still yields the padding byte, so the
		// reader took exactly one record's bytes and nothing beyond them.
		assertEquals(0x55, in.read());
		assertEquals(2000, new DataDir(s.readBerString()).fldid());
		// Once the stream is drained, a further read ends in EOFException rather than returning a
		// value.
		assertThrows(EOFException.class, s::readBerString);

		byte[] cut = rec(3, "three").record();
		// Dropping the last two bytes leaves a record shorter than its stated length, which must
		// also end in EOFException.
		BufferedBerStream t = new BufferedBerStream(new ByteArrayInputStream(cut, 0, cut.length - 2));
		assertThrows(EOFException.class, t::readBerString);
	}

	@Test
	void berConnectExchangesRequestsOnOneConnection() throws Exception {
		// Port 0 picks a free port on loopback; the thread answers exactly two requests on one
		// accepted connection, so both doRequest calls must share it.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread echo = new Thread(() -> {
				try (Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					for (int i = 0; i < 2; i++) {
						DataDir req = new DataDir(new BerString(in));
						// Replies with the tag plus one and the text upper-cased, e.g. tag 10
						// "abc" comes back as tag 11 "ABC".
						rec(req.fldid() + 1, req.find(1).getString().toUpperCase()).writeBerString(out);
					}
				} catch (Exception e) {
				}
			});
			echo.start();
			BerConnect c = new BerConnect(server.getInetAddress().getHostAddress(), server.getLocalPort(), 5);
			DataDir r1 = new DataDir(c.doRequest(rec(10, "abc")));
			DataDir r2 = new DataDir(c.doRequest(rec(20, "xyz"), true));
			c.close();
			// The join is bounded so a stuck server thread cannot hang the run.
			echo.join(5000);
			assertEquals(11, r1.fldid());
			assertEquals("ABC", r1.find(1).getString());
			assertEquals("XYZ", r2.find(1).getString());
		}
	}
}

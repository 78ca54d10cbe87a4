package ORG.fenrotra.ber;

import ORG.fenrotra.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A client socket that sends BER requests and reads one BER element back for each. The
 * connection stays open for further requests until close(). Host, port and timeout are kept so
 * that a failed write or read can reconnect and try again.
 */
public class BerConnect
{
	private Socket connection;
	private DataInputStream in;
	private DataOutputStream out;
	private String hostname;
	private int port, retryCount = 2, timeout;
	private boolean timeTheConnect;

	/**
	 * Connects to the server with no read timeout.
	 * @exception java.net.UnknownHostException host name cannot be resolved
	 * @exception java.io.IOException other IO error
	 */
	public BerConnect(String hostname, int port) throws UnknownHostException, IOException {
		this(hostname, port, 0);
	}

	/**
	 * Connects to the server.
	 * @param timeout read timeout in seconds, 0 for none
	 */
	public BerConnect(String hostname, int port, int timeout)
		throws UnknownHostException, IOException {
		this.hostname = hostname;
		this.port = port;
		this.timeout = timeout * 1000;
		init();
	}

	/**
	 * Connects to the server with no read timeout.
	 * @param timeTheConnect log (at trace level 8) how long each socket connect takes
	 */
	public BerConnect(String hostname, int port, boolean timeTheConnect)
		throws UnknownHostException, IOException {
		this.hostname = hostname;
		this.port = port;
		this.timeTheConnect = timeTheConnect;
		init();
	}

	private synchronized void init() throws UnknownHostException, IOException {
		long start = System.currentTimeMillis();
		connection = new Socket(hostname, port);
		if (timeTheConnect)
			Log.out.println(8, "BerConnect.init", "Connect to " + hostname + ":" + port + " took "
				+ (System.currentTimeMillis() - start) + " ms");
		if (timeout != 0)
			connection.setSoTimeout(timeout);
		in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()));
	}

	/**
	 * Sends the request and returns the one BER element that comes back.
	 */
	public BerString doRequest(BerString request) throws IOException {
		return doRequest(request, false);
	}

	/**
	 * Sends the request and returns the reply. Host and port are remembered for reconnecting; the
	 * open socket is kept until a failure makes a reconnect necessary.
	 */
	public BerString doRequest(BerString request, String host, int port) throws IOException {
		this.hostname = host;
		this.port = port;
		return doRequest(request);
	}

	/**
	 * Sends the request and returns the one BER element that comes back. With sync the thread
	 * yields before reading. A failed write or read (other than a read timeout) closes the socket,
	 * reconnects and sends again, up to retryCount attempts in all.
	 * @exception java.io.InterruptedIOException the read timed out; the socket is closed
	 * @exception java.io.EOFException every attempt failed
	 */
	public BerString doRequest(BerString request, boolean sync) throws IOException {
		if (request == null)
			return null;
		IOException last = null;
		for (int i = 0; i < retryCount; i++) {
			try {
				if (connection == null)
					init();
				request.writeBerString(out);
				if (sync)
					Thread.yield();
				return new BerString(in);
			} catch (InterruptedIOException e) {
				drop();
				throw new InterruptedIOException("Server Unavailable - Read timeout.");
			} catch (IOException e) {
				last = e;
				drop();
			}
		}
		throw new EOFException("Server Unavailable (" + hostname + ":" + port + "): " + last);
	}

	/**
	 * Sends the request without waiting for a reply. Returns false if every attempt failed.
	 */
	public boolean sendRequest(BerString request) throws IOException {
		if (request == null)
			return false;
		for (int i = 0; i < retryCount; i++) {
			try {
				if (connection == null)
					init();
				request.writeBerString(out);
				return true;
			} catch (IOException e) {
				drop();
			}
		}
		return false;
	}

	/**
	 * Sets the read timeout in seconds (0 = none), now and for later reconnects.
	 */
	public void setTimeout(int seconds) {
		timeout = seconds * 1000;
		if (connection == null)
			return;
		try {
			connection.setSoTimeout(timeout);
		} catch (IOException e) {}
	}

	private void drop() {
		try {
			close();
		} catch (IOException e) {}
	}

	/**
	 * Closes the socket, if open. A later request connects again.
	 */
	public void close() throws IOException {
		if (connection == null)
			return;
		Socket s = connection;
		connection = null;
		s.close();
	}
}

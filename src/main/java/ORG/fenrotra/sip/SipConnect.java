package ORG.fenrotra.sip;

import ORG.fenrotra.util.CancellableThread;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * One socket to a SIP server. Host, port and timeout are kept so that a failed write or read can
 * reconnect.
 */
public class SipConnect {
	private Socket connection;
	private BufferedReader in;
	private DataOutputStream out;
	private String hostname;
	private int port, retryCount = 2, timeout;
	/**
	 * When set, failures are printed only from the second attempt on.
	 */
	private static boolean debug=false;

	/**
	 * Describes the connection state.
	 */
	public String toString() {
		return "SipConnect: " + connection + " " + in + " " + out + " " + hostname + " " + port;
	}

	private synchronized void init(String hostname, int port, int timeout)
		throws UnknownHostException, IOException {
		if (this.connection != null) {
			try { this.connection.close(); } catch (IOException e) {}
		}
		this.connection = new Socket( hostname, port );
		// A timeout of 0 leaves the socket's default, so reads block with no limit. A nonzero
		// value is in milliseconds.
		if (timeout != 0) this.connection.setSoTimeout(timeout);
		// set up this way because buffered reader will pass the EOF from socket 
		//  (unlike DataInputStream which returns a -1).
		this.in = new BufferedReader(new InputStreamReader( connection.getInputStream()), 10000); 
		this.out = new DataOutputStream( new BufferedOutputStream( 
		                connection.getOutputStream(), 5000 ) );
	}
	/**
	 * Connect to the specified server.
	 *
	 * @param hostname the host to connect
	 * @param port		the port which the target host is listening for connections
	 * @exception java.net.UnknownHostException - host name cannot be resolved
	 * @exception java.io.IOException - other IO error
	 */
	public SipConnect (String hostname, int port)
		throws UnknownHostException, IOException
	{
		this.hostname = hostname;
		this.port = port;
		this.connection = null;  // gets set by call to init
		this.timeout = 0;
		this.init(hostname, port, 0);
	}

	/**
	 * Connect to the specified server.
	 *
	 * @param hostname the host to connect
	 * @param port		the port which the target host is listening for connections
	 * @param timeout number of seconds for read time out values
	 * @exception java.net.UnknownHostException - host name cannot be resolved
	 * @exception java.io.IOException - other IO error
	 */
	public SipConnect (String hostname, int port, int timeout)
		throws UnknownHostException, IOException
	{
		this.hostname = hostname;
		this.port = port;
		this.connection = null;  // gets set by call to init
		// Seconds are converted to milliseconds: 30 becomes 30000.
		this.timeout = timeout*1000;
		this.init(hostname, port, this.timeout);
	}

	/**
	 * Send request message, return response message. The host and port
	 * are remembered for reconnecting.
	 * @return java.lang.String
	 * @param message java.lang.String
	 * @param host java.lang.String
	 * @param port int
	 * @exception java.net.UnknownHostException - host name cannot be resolved
	 * @exception	java.io.IOException - other IO error
	 * @exception java.io.InterruptedIOException - read timeout
	 * @exception	java.io.FileNotFoundException - other IO error
	 */
	public String doRequest(String message, String host, int port) 
		throws UnknownHostException, EOFException, FileNotFoundException,
				IOException, InterruptedIOException {
		// Only remembers the new host and port. The current socket is kept, and the new address is
		// used only when a failure triggers a reconnect.
		this.hostname = host;
		this.port = port;
		return this.doRequest(message);
	}
	/**
	 * Send request message, return response message
	 */
	public String doRequest(String message) 
		throws UnknownHostException, EOFException, FileNotFoundException,
				IOException, InterruptedIOException {
		return this.doRequest(message, false);
	}
			
	/**
	 * Send request message, return response message
	 */
	public String doRequest(String message, boolean sync) 
				throws UnknownHostException, EOFException, FileNotFoundException,
						IOException, InterruptedIOException {

		if(message == null) return null;
		
		// retry, reconnecting after each failure
		int i=0;
		String step = "write";
		// retryCount counts attempts, not extra tries. At 0 or below nothing is sent, and the call
		// closes and throws EOFException.
		while (i < this.retryCount) {
			step = "write";
			try {
				out.write(message.getBytes());
				step = "flush";
				out.flush();	// send message
				// deliver response
				String response = null;
				step = "read";
				synchronized (in) {
					if (sync) { 
						// Thread.yield is static, so this only gives up the current thread's turn
						// before reading.
						Thread.currentThread().yield();
					}
					// read one character at a time because were getting multiple response messages
					// back to back and it's causing problems
					StringBuffer cbuf = new StringBuffer();
					int p;
					
					// Reads one char at a time up to and including '\r', so the reply is whole
					// however long it is. An end of stream before '\r' fails the attempt.
					while ((p = in.read()) != -1) {
						cbuf.append((char)p);
						if (p == '\r') break;
					}				
					if (p == -1) throw new EOFException("Connection closed before reply");
					response = cbuf.toString();
						
				}
				return response;
			} catch (InterruptedIOException e) {
				System.out.println("Socket Read timed out (" + port
							+ "/" + hostname + ") " + e);
				this.close();
				throw new InterruptedIOException("Server Unavailable - Read timeout.");
			} catch (IOException e) {
				if (CancellableThread.cancelled()) throw new IOException("transaction cancelled");
				if (i>0 && debug) {
									this.complain(step, e, message);
									System.out.println("already tried " + i + " times, will try again in .1s, " +
									connection.getPort() + " " + connection.getLocalPort());
				}
				try {
					// Waits 50 ms, then reconnects. A failed reconnect is swallowed, so the next
					// attempt writes to the old stream again.
					Thread.sleep(50);
					init(hostname, port, timeout);
				} catch (InterruptedIOException ie) {
					System.out.println("Socket Read timed out (" + port
								+ "/" + hostname + ") " + ie);
					this.close();
					throw new InterruptedIOException("Server Unavailable - Read timeout.");
				} catch (IOException ie) {
					if (debug && i>0) {
										this.complain("init", ie, message);
					}
				} catch (InterruptedException exe) {
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("transaction interrupted");
				}			
				if (CancellableThread.cancelled()) throw new IOException("transaction cancelled");
			}
			i++;
		}
		// Reached only when every attempt failed with an IOException other than a timeout or a
		// cancellation.
		this.close();
		System.out.println("ServerUnavailable (" + port + "/"
		+ hostname + ") ");
		throw new EOFException("Server Unavailable");
	}
	/**
	 * sendRequest -- send request message only.
	 */
	public boolean sendRequest(String message) 
		throws UnknownHostException, EOFException, FileNotFoundException,
				IOException {
		if(message == null) return false;
		
		// if unavailable return false
		int i=0;
		while (i < this.retryCount) {
			String step = "write";
			try {
				out.write(message.getBytes());
				step = "flush";
				out.flush();
				return true;
			}catch (IOException e) {
				if (i==0 || !debug)
					;
				else {
					this.complain(step, e, message);
					System.out.println("already tried " + i + " times, will try again in .1s, " +
							+ connection.getPort() + " " + connection.getLocalPort());
				}
				try { Thread.sleep(50); } catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("transaction interrupted");
				}		
				try { init(hostname, port, timeout); }
					catch (IOException ex) {
					if (i==0 || !debug) 
						;
					else {
						this.complain("init", ex, message);
					}				
				}
			}
			i++;
	}
	return false;
	}
	/**
	 * Prints a failed step with the connection and request.
	 */
	private void complain(String step, Exception e, String message) {
		System.out.println(new Date() + step + " failed " + e);
		System.out.println("connection " + connection);
		if (message != null)
			System.out.println("request " + message);
	}
	/**
	 * Closes the socket, if open.
	 */
	public void close() throws IOException {
		// Safe to call twice. The reader and writer still refer to the old streams, so a later
		// request fails and then reconnects.
		if( connection == null ) return;
		connection.close();
		connection = null;
	}
	/**
	 * Sets the read timeout.
	 * @param seconds timeout in seconds
	 */
	public void setTimeout(int seconds) {
		// Stored in milliseconds even when there is no socket, so the next reconnect uses it.
		// Errors from the socket are ignored.
		this.timeout = seconds * 1000;
		if (connection == null) return;
		try {
			connection.setSoTimeout( this.timeout);
		} catch (Exception e) {}
		
	}
	/**
	 * Sets how many times a request is tried.
	 * @param i int
	 */
	public void setRetryCount(int i) {
		this.retryCount = i;
	}
	
	/**
	 * Null after close().
	 */
	public Socket connection() { return this.connection; }
}

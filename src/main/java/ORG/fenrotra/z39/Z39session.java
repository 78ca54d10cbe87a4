package ORG.fenrotra.z39;

import ORG.fenrotra.ber.BerConnect;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.z39.client.Z39accessControl;
import ORG.fenrotra.z39.client.Z39close;
import ORG.fenrotra.z39.client.Z39dedup;
import ORG.fenrotra.z39.client.Z39delete;
import ORG.fenrotra.z39.client.Z39extSvc;
import ORG.fenrotra.z39.client.Z39init;
import ORG.fenrotra.z39.client.Z39op;
import ORG.fenrotra.z39.client.Z39present;
import ORG.fenrotra.z39.client.Z39scan;
import ORG.fenrotra.z39.client.Z39search;

import java.io.IOException;
import java.io.PrintStream;

/**
 * One Z39.50 association with a target, as an origin. The caller sets the credentials, host and
 * port, calls initClient() to make the operation objects and then uses them: init.doInit,
 * search.doSearch, present.doPresent, scan.doScan, delete.doDelete, dedup.doDedup, close.doClose
 * (sorts use their own Z39sort). Each PDU goes over one BerConnect socket, which the Init opens.
 */
public class Z39session
{
	public String autho, password, newPassword, host;
	/** Sent with the Init when the server supports reconnecting a session. */
	public String sessionId;
	public int port;
	/** Read timeout in seconds for the connection the Init opens. */
	public int readTimeout;
	/** Next reference id; callers that use them send refId++, 0 means none. */
	public int refId = 1;
	public boolean fInitDone;
	/** True when the target accepted UTF-8 in character set negotiation. */
	public boolean utf8Encode;
	/** The Init's user information: a userInformationField, or any tree to wrap in one. */
	public DataDir userInfo;
	/** The BerConnect of the association, null when not connected. */
	public Object connection;
	/** The PrintStream protocol traces go to (see Z39logging), or null. */
	public Object logger;

	public Z39init init;
	public Z39search search;
	public Z39present present;
	public Z39scan scan;
	public Z39delete delete;
	public Z39dedup dedup;
	public Z39accessControl accessControl;
	public Z39close close;
	public Z39extSvc extSvc;
	/** The operation an AccessControlRequest interrupted, completed by accessControl. */
	public Z39op pending;

	public Z39session() {
	}

	/**
	 * Makes the operation objects.
	 */
	public void initClient() {
		init = new Z39init(this);
		search = new Z39search(this);
		present = new Z39present(this);
		scan = new Z39scan(this);
		delete = new Z39delete(this);
		dedup = new Z39dedup(this);
		accessControl = new Z39accessControl(this);
		close = new Z39close(this);
		extSvc = new Z39extSvc(this);
	}

	public boolean isConnected() {
		return connection != null;
	}

	/**
	 * Opens the connection if it is not open.
	 */
	public void connect() throws IOException {
		if (connection == null)
			connection = new BerConnect(host, port, readTimeout);
	}

	/**
	 * Closes the socket; a later Init connects again.
	 */
	public void closeConnection() {
		if (connection != null) {
			try {
				((BerConnect) connection).close();
			} catch (IOException e) {
			}
		}
		connection = null;
		fInitDone = false;
		pending = null;
	}

	/**
	 * Sets where protocol traces go: the log file of the user.
	 */
	public void setLog(PrintStream log) {
		logger = log;
	}

	/**
	 * Sends one request PDU for op and returns the response PDU, recording both lengths in op.
	 * An AccessControlRequest from the target suspends op (see pending) and is thrown as an
	 * AccessControl; a Close from the target ends the association and is thrown as an IOException.
	 * A failed exchange drops the connection, so that the next request opens one with an Init.
	 */
	public DataDir exchange(Z39op op, DataDir pdu) throws AccessControl, IOException {
		if (connection == null)
			throw new IOException("Z39.50 session to " + host + ":" + port + " is not connected");
		BerString req = new BerString(pdu);
		trace("sent", pdu, req);
		op.requestLength += req.record().length;
		BerString resp;
		try {
			resp = ((BerConnect) connection).doRequest(req);
		} catch (IOException e) {
			closeConnection();
			throw e;
		}
		op.responseLength += resp.record().length;
		DataDir r = new DataDir(resp);
		trace("received", r, resp);
		if (r.fldid() == 28) {
			pending = op;
			AccessControl a = Z39accessControl.challenge(r);
			op.accessControl = a;
			throw a;
		}
		if (r.fldid() == 48 && !(op instanceof Z39close)) {
			DataDir reason = r.find(211, 2);
			String text = r.getData(3);
			closeConnection();
			throw new IOException("Z39.50 target closed the association: reason "
				+ (reason == null ? -1 : reason.getInt()) + (text != null ? " " + text : ""));
		}
		return r;
	}

	private void trace(String what, DataDir pdu, BerString ber) {
		if (Z39logging.getLevel() < 1 || logger == null)
			return;
		PrintStream out = (PrintStream) logger;
		out.println("Z39.50 " + host + ":" + port + " " + what + " [" + pdu.fldid() + "] " + ber.record().length + " bytes");
		if (Z39logging.getLevel() >= 2)
			out.println(pdu);
	}

	public String toString() {
		return "Z39session " + host + ":" + port + " autho=" + autho + (fInitDone ? " initialised" : "")
			+ (isConnected() ? " connected" : "");
	}
}

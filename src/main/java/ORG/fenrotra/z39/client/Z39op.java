package ORG.fenrotra.z39.client;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.Z39session;

import java.io.IOException;

/**
 * Base of the client operations: the byte counts of the last request and response (for the
 * history), the error of the last response, and the exchange through the session.
 */
public abstract class Z39op
{
	public int requestLength, responseLength;
	/** The Bib-1 condition the last response carried, 0 for none. */
	public int errorCode;
	public String errorMsg;
	/** The access-control challenge that interrupted this operation, if any. */
	public AccessControl accessControl;
	protected Z39session session;

	protected Z39op(Z39session session) {
		this.session = session;
	}

	/**
	 * Clears the results of the last operation before a new request.
	 */
	void reset() {
		requestLength = responseLength = errorCode = 0;
		errorMsg = null;
		accessControl = null;
	}

	/**
	 * A new request PDU of the given tag, with the reference id when it is not 0 (sent as its
	 * decimal digits).
	 */
	static DataDir pdu(int tag, int refId) {
		DataDir d = new DataDir(tag, 2);
		if (refId != 0)
			d.add(2, 2, String.valueOf(refId));
		return d;
	}

	/**
	 * Sends pdu and hands the response to response().
	 */
	void send(DataDir pdu) throws Diagnostic1, AccessControl, Exception {
		response(session.exchange(this, pdu));
	}

	/**
	 * Decodes the target's response to this operation.
	 */
	abstract void response(DataDir pdu) throws Diagnostic1, Exception;

	/**
	 * Checks that the target answered with the expected PDU.
	 */
	static void expect(DataDir pdu, int tag) throws IOException {
		if (pdu.fldid() != tag || pdu.asn1class() != 2)
			throw new IOException("Z39.50 protocol error: expected PDU [" + tag + "], got [" + pdu.fldid() + "]");
	}

	/** The integer of the child with this context tag, or dflt. */
	static int getInt(DataDir pdu, int tag, int dflt) {
		DataDir d = pdu.find(tag, 2);
		return d == null ? dflt : d.getInt();
	}

	/** Sets errorCode and errorMsg from a diagnostic. */
	void setError(Diagnostic1 d) {
		errorCode = d.condition();
		errorMsg = d.addinfo();
	}
}

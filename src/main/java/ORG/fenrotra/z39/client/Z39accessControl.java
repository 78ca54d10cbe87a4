package ORG.fenrotra.z39.client;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.External;
import ORG.fenrotra.z39.Z39session;
import ORG.fenrotra.z39.oclcAccessControl1;

/**
 * The answer to a target's access-control challenge ([28] AccessControlRequest, answered by [29]
 * AccessControlResponse). The operation the challenge interrupted (Z39session.pending) then gets
 * its own response, and its results are read as usual (search, scan).
 */
public class Z39accessControl extends Z39op
{
	public Z39accessControl(Z39session session) {
		super(session);
	}

	/**
	 * The AccessControl of a challenge: type 1 with an oclcAccessControl1 for the product's own
	 * format, 0 with the text of a simpleForm [37], 2 with the EXTERNAL of any other form.
	 */
	public static AccessControl challenge(DataDir request) {
		DataDir d = request.find(37, 2);
		if (d != null)
			return new AccessControl(0, d.getString());
		d = request.find(0, 2);
		if (d != null && oclcAccessControl1.OID.equals(External.oid(d)))
			return new AccessControl(1, new oclcAccessControl1(d));
		return new AccessControl(2, d);
	}

	/**
	 * Answers the challenge: type 1 with the resources added to its oclcAccessControl1, type 0 with
	 * the session's password as simpleForm [38], any other with no answer. Then completes the
	 * interrupted operation.
	 * @exception AccessControl the target challenges again
	 */
	public void doAccessControl(int refId, AccessControl control) throws Diagnostic1, AccessControl, Exception {
		reset();
		Z39op op = session.pending;
		if (op == null)
			throw new Diagnostic1(2, "no operation waits for access control");
		session.pending = null;
		DataDir pdu = pdu(29, refId);
		if (control.type() == 1) {
			DataDir ext = ((oclcAccessControl1) control.additionalInfo()).toExternal(true);
			pdu.add(0, 2).daddDir(ext);
		} else if (control.type() == 0 && session.password != null)
			pdu.add(38, 2, session.password);
		DataDir r = session.exchange(op, pdu);
		requestLength = op.requestLength;
		responseLength = op.responseLength;
		op.accessControl = null;
		op.response(r);
	}

	void response(DataDir r) {
	}
}

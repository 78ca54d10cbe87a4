package ORG.fenrotra.z39.client;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.Z39session;

/**
 * The Z39.50 Close ([48]) sent by the origin; the target answers with a Close. The connection is
 * left to the caller (Z39session.closeConnection).
 */
public class Z39close extends Z39op
{
	/** The reason of the target's answer. */
	public int closeReason;

	public Z39close(Z39session session) {
		super(session);
	}

	/**
	 * @param reason 0 finished, 1 shutdown, 2 system problem, ... (CloseReason)
	 */
	public void doClose(int refId, int reason) throws Diagnostic1, Exception {
		reset();
		DataDir pdu = pdu(48, refId);
		pdu.add(211, 2, reason);
		try {
			send(pdu);
		} catch (AccessControl a) {
			throw new Diagnostic1(101, "access control during Close");
		} finally {
			session.fInitDone = false;
		}
	}

	void response(DataDir r) throws Diagnostic1, Exception {
		expect(r, 48);
		closeReason = getInt(r, 211, 0);
	}
}

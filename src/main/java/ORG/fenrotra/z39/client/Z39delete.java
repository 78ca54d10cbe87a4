package ORG.fenrotra.z39.client;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.Z39session;

/**
 * The Z39.50 Delete Result Set ([26] DeleteResultSetRequest, [27] DeleteResultSetResponse).
 */
public class Z39delete extends Z39op
{
	/** 0 success, 1 result set did not exist, ... (DeleteSetStatus). */
	public int deleteOperationStatus;

	public Z39delete(Z39session session) {
		super(session);
	}

	/**
	 * Deletes result sets: function 0 the sets named, 1 all of them (names may be null). A status
	 * other than success is kept in deleteOperationStatus and in errorCode (as Bib-1 condition 30,
	 * "specified result set does not exist", for status 1, else 100) with the target's message in
	 * errorMsg; it is not thrown.
	 */
	public void doDelete(int refId, int function, String[] names) throws Diagnostic1, Exception {
		reset();
		deleteOperationStatus = 0;
		DataDir pdu = pdu(26, refId);
		pdu.add(32, 2, function);
		if (names != null && names.length > 0) {
			DataDir list = pdu.add(16, 0);
			for (int i = 0; i < names.length; i++)
				list.add(31, 2, names[i]);
		}
		try {
			send(pdu);
		} catch (AccessControl a) {
			throw new Diagnostic1(101, "access control during Delete");
		}
	}

	void response(DataDir r) throws Diagnostic1, Exception {
		expect(r, 27);
		deleteOperationStatus = getInt(r, 0, 0);
		if (deleteOperationStatus != 0) {
			errorCode = deleteOperationStatus == 1 ? 30 : 100;
			errorMsg = r.getData(36);
		}
	}
}

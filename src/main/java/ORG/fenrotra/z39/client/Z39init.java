package ORG.fenrotra.z39.client;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.External;
import ORG.fenrotra.z39.Z39session;
import ORG.fenrotra.z39.userInformationField;

/**
 * The Z39.50 Init ([20] InitializeRequest, [21] InitializeResponse). It opens the session's
 * connection when none is open.
 */
public class Z39init extends Z39op
{
	/** Not 0 when the target refused the Init. */
	public int failureCode;
	private String failureMsg;
	/** The options the target accepted, as 'y'/'n' per bit. */
	public String targetOptions;
	public String implementationName;

	public Z39init(Z39session session) {
		super(session);
	}

	/**
	 * Sends the Init and waits for the answer (within the session's read timeout).
	 * @param options 'y' or 'n' for each Options bit from 0 (search, present, delSet, ...)
	 * @param newPassword a new password for autho; Z39.50 has no field for it, so it is sent, when
	 *	not null, as an otherInfo characterInfo "newPassword=..."
	 * @param userInfo the userInformationField, or any tree to wrap in one; null for none
	 * @param reconnect the server can reconnect sessions: the session's sessionId is sent as an
	 *	otherInfo characterInfo "sessionId=..."
	 * @exception Diagnostic1 the target refused with a diagnostic
	 */
	public void doInit(int refId, String options, int prefMsgSize, int maxMsgSize, String autho,
		String password, String newPassword, DataDir userInfo, boolean reconnect)
		throws Diagnostic1, Exception {
		reset();
		failureCode = 0;
		failureMsg = null;
		session.fInitDone = false;
		session.utf8Encode = false;
		session.connect();
		DataDir pdu = pdu(20, refId);
		pdu.add(3, 2, bits("yyy"));
		pdu.add(4, 2, bits(options));
		pdu.add(5, 2, prefMsgSize);
		pdu.add(6, 2, maxMsgSize);
		if (autho != null) {
			DataDir idPass = pdu.add(7, 2).add(16, 0);
			idPass.add(1, 2, autho);
			if (password != null)
				idPass.add(2, 2, password);
		}
		pdu.add(110, 2, "fenrotra");
		pdu.add(111, 2, "ORG.fenrotra Z39.50 client");
		pdu.add(112, 2, "1");
		if (userInfo != null)
			pdu.add(userInfo.fldid() == 11 && userInfo.asn1class() == 2
				? (DataDir) userInfo.clone() : new userInformationField(new External(userInfo)));
		if (newPassword != null || (reconnect && session.sessionId != null)) {
			DataDir other = pdu.add(201, 2);
			if (newPassword != null)
				other.add(16, 0).add(2, 2, "newPassword=" + newPassword);
			if (reconnect && session.sessionId != null)
				other.add(16, 0).add(2, 2, "sessionId=" + session.sessionId);
		}
		try {
			send(pdu);
		} catch (AccessControl a) {
			throw new Diagnostic1(101, "access control during Init");
		}
	}

	void response(DataDir r) throws Diagnostic1, Exception {
		expect(r, 21);
		targetOptions = options(r.find(4, 2));
		implementationName = r.getData(111);
		if (getInt(r, 12, 0) != 0) {
			session.fInitDone = true;
			session.utf8Encode = hasOid(r, "1.0.10646.1.0.8");
			return;
		}
		DataDir diag = findDiag(r.find(11, 2));
		if (diag != null)
			throw new Diagnostic1(diag);
		failureCode = 100;
		failureMsg = "Init refused by the target" + (implementationName != null ? " " + implementationName : "");
	}

	public String getFailureMsg() {
		return failureMsg;
	}

	/** A BIT STRING with bit i set where flags has 'y' at i. */
	public static byte[] bits(String flags) {
		byte[] b = new byte[1 + (flags.length() + 7) / 8];
		b[0] = (byte) (b.length * 8 - 8 - flags.length());
		for (int i = 0; i < flags.length(); i++)
			if (Character.toLowerCase(flags.charAt(i)) == 'y')
				b[1 + i / 8] |= 0x80 >> (i % 8);
		return b;
	}

	private static String options(DataDir d) {
		StringBuffer sb = new StringBuffer();
		byte[] b = d == null ? null : d.data();
		for (int i = 0; b != null && i < (b.length - 1) * 8 - b[0]; i++)
			sb.append((b[1 + i / 8] & (0x80 >> (i % 8))) != 0 ? 'y' : 'n');
		return sb.toString();
	}

	/**
	 * True if an OBJECT IDENTIFIER with this value is anywhere under d (negotiation proposals and
	 * answers, whose OIDs are context-tagged).
	 */
	public static boolean hasOid(DataDir d, String oid) {
		for (d = d.child(); d != null; d = d.next())
			if ((d.form() == 0 && oid.equals(d.getOID()))
				|| (d.form() == 1 && hasOid(d, oid)))
				return true;
		return false;
	}

	/** The first node under d holding an INTEGER: the diagnostic of a refused Init. */
	private static DataDir findDiag(DataDir d) {
		for (d = d == null ? null : d.child(); d != null; d = d.next()) {
			if (d.form() == 1 && d.find(2, 0) != null)
				return d;
			DataDir f = d.form() == 1 ? findDiag(d) : null;
			if (f != null)
				return f;
		}
		return null;
	}
}

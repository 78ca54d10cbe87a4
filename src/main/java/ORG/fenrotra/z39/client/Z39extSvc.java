package ORG.fenrotra.z39.client;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.ExtSvcData;
import ORG.fenrotra.z39.External;
import ORG.fenrotra.z39.Z39session;

/**
 * A Z39.50 Extended Services task ([46] ExtendedServicesRequest, [47] ExtendedServicesResponse).
 */
public class Z39extSvc extends Z39op
{
	private ExtSvcData es;

	public Z39extSvc(Z39session session) {
		super(session);
	}

	/**
	 * Sends the task of es: packageTypeOID, function, packageName, waitAction, and the children of
	 * requestTaskPackage as the taskSpecificParameters (an EXTERNAL of packageTypeOID). The answer
	 * goes into es: operationStatus, diagnostic (also in errorCode) and responseTaskPackage (the
	 * content of the task package EXTERNAL).
	 * @exception AccessControl the target asks for credentials; see Z39session.accessControl
	 */
	public void doExtSvc(int refId, ExtSvcData es) throws Diagnostic1, AccessControl, Exception {
		reset();
		this.es = es;
		DataDir pdu = pdu(46, refId);
		pdu.add(3, 2, es.function);
		pdu.addOID(4, 2, es.packageTypeOID);
		if (es.packageName != null)
			pdu.add(5, 2, es.packageName);
		if (es.requestTaskPackage != null) {
			DataDir params = pdu.add(10, 2);
			params.addOID(6, 0, es.packageTypeOID);
			DataDir single = params.add(0, 2);
			for (DataDir d = es.requestTaskPackage.child(); d != null; d = d.next())
				single.daddDir(d);
		}
		pdu.add(11, 2, es.waitAction);
		send(pdu);
	}

	void response(DataDir r) throws Diagnostic1, Exception {
		expect(r, 47);
		es.operationStatus = getInt(r, 3, 3);
		DataDir d = r.find(4, 2);
		if (d != null) {
			es.diagnostic = new Diagnostic1(d);
			setError(es.diagnostic);
		}
		d = r.find(5, 2);
		es.responseTaskPackage = d == null ? null : External.content(d);
	}
}

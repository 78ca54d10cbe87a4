package ORG.fenrotra.z39.client;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.AttributeUtil;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.Z39session;

/**
 * The Z39.50 Sort ([43] SortRequest, [44] SortResponse) of a result set into a new one.
 */
public class Z39sort extends Z39op
{
	/** 0 success, 1 partial, 2 failure. */
	public int sortStatus;
	public int resultCount;

	public Z39sort(Z39session session) {
		super(session);
	}

	/**
	 * Sorts inSet into outSet. Each key is a sort field name, or with useSortAttributes an
	 * attribute text (AttributeUtil form, e.g. "u=4") sent as Bib-1 sort attributes; order is 0
	 * ascending, 1 descending. Sort keys are sent in the generic form, which sorts across all the
	 * databases of the set, so sortAcrossDbs needs nothing more on the wire. A failure status
	 * leaves its diagnostic (or condition 237) in errorCode.
	 */
	public void doSort(int refId, String inSet, String outSet, String[] keys, int[] order,
		boolean useSortAttributes, boolean sortAcrossDbs) throws Diagnostic1, Exception {
		reset();
		sortStatus = resultCount = 0;
		DataDir pdu = pdu(43, refId);
		pdu.add(3, 2).add(27, 0, inSet);
		pdu.add(4, 2, outSet);
		DataDir seq = pdu.add(5, 2);
		for (int i = 0; i < keys.length; i++) {
			DataDir spec = seq.add(16, 0);
			DataDir key = spec.add(1, 2);
			if (useSortAttributes) {
				DataDir a = key.add(2, 2);
				a.addOID(6, 0, Z39search.BIB1);
				if (!AttributeUtil.toAttributeList(keys[i], a.add(44, 2)))
					throw new Diagnostic1(237, "sort key " + keys[i]);
			} else
				key.add(0, 2, keys[i]);
			spec.add(1, 2, order != null && i < order.length ? order[i] : 0);
			spec.add(2, 2, 1);
		}
		try {
			send(pdu);
		} catch (AccessControl a) {
			throw new Diagnostic1(101, "access control during Sort");
		}
	}

	void response(DataDir r) throws Diagnostic1, Exception {
		expect(r, 44);
		sortStatus = getInt(r, 3, 2);
		resultCount = getInt(r, 6, 0);
		DataDir d = r.find(5, 2);
		if (d != null)
			setError(new Diagnostic1(d));
		else if (sortStatus == 2)
			errorCode = 237;
	}
}

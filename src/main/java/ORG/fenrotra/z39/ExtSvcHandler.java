package ORG.fenrotra.z39;

import ORG.fenrotra.ber.DataDir;

/**
 * Base of the handlers a database back end gets with an Extended Services task (ESUpdate for the
 * Update service). It reads the request PDU into an ExtSvcData.
 */
public class ExtSvcHandler
{
	/**
	 * The task of an ExtendedServicesRequest ([46]): function [3], packageType [4], packageName
	 * [5], taskSpecificParameters [10] (its single-ASN1-type node becomes requestTaskPackage),
	 * waitAction [11].
	 */
	public ExtSvcData getData(DataDir request) {
		ExtSvcData es = new ExtSvcData();
		DataDir d;
		if ((d = request.find(3, 2)) != null)
			es.function = d.getInt();
		if ((d = request.find(4, 2)) != null)
			es.packageTypeOID = d.getOID();
		es.packageName = request.getData(5);
		if ((d = request.find(10, 2)) != null)
			es.requestTaskPackage = d.find(0, 2);
		if ((d = request.find(11, 2)) != null)
			es.waitAction = d.getInt();
		return es;
	}
}

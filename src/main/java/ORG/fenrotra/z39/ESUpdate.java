package ORG.fenrotra.z39;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.z39.client.Z39present;

/**
 * The Z39.50 Update extended service (1.2.840.10003.9.5.1.1) as a database back end sees it: the
 * request's esRequest [1] holds toKeep [1] (an explicit OriginPartToKeep: action [1],
 * databaseName [2], schema [3]) and notToKeep [2] (the supplied records, each with record [4]);
 * the answer is a taskPackage [2] of originPart [1] and targetPart [2].
 */
public class ESUpdate extends ExtSvcHandler
{
	public static final String OID = "1.2.840.10003.9.5.1.1";

	/** The request's action (1 insert, 2 replace, 3 delete ...), which the answer's originPart repeats. */
	private int action = 2;

	private static DataDir toKeep(DataDir taskPkg) {
		DataDir d = taskPkg == null ? null : taskPkg.find(1);
		d = d == null ? null : d.find(1);
		return d == null ? null : d.find(16);
	}

	/**
	 * Also keeps the request's action for the answer.
	 */
	public ExtSvcData getData(DataDir request) {
		ExtSvcData es = super.getData(request);
		DataDir d = toKeep(es.requestTaskPackage);
		if (d != null && (d = d.find(1)) != null)
			action = d.getInt();
		return es;
	}

	/**
	 * The schema OID of the request, null for a plain record update ("1.2.840.10008.13.6" asks for
	 * a record lock).
	 */
	public String getUpdateSchema(DataDir taskPkg) {
		DataDir d = toKeep(taskPkg);
		d = d == null ? null : d.find(3);
		return d == null ? null : d.getOID();
	}

	/**
	 * The database the request updates (toKeep databaseName), or null.
	 */
	public String getDatabaseName(DataDir taskPkg) {
		DataDir d = toKeep(taskPkg);
		return d == null ? null : d.getData(2);
	}

	/**
	 * The node whose data() is the first supplied record (a BER record, sent octet-aligned; a
	 * single-ASN1-type record is first encoded into such a node); null if there is none.
	 */
	public DataDir getUpdateRecord(DataDir taskPkg) {
		DataDir d = taskPkg == null ? null : taskPkg.find(1);
		d = d == null ? null : d.find(2);
		while (d != null && d.find(4) == null)
			d = d.child();
		if (d == null)
			return null;
		d = d.find(4);
		if (d.find(8, 0) != null)
			d = d.find(8, 0);
		DataDir rec = d.find(1, 2);
		if (rec == null && (rec = d.find(0, 2)) != null && rec.child() != null)
			rec = new DataDir(0, 2).add(1, 2, new BerString(rec.child()).record());
		return rec;
	}

	/**
	 * The task package of the answer.
	 * @param status 1 done (success), 3 failure
	 * @param diagCode the product's update error code ("83" ...) or null; sent as the condition of
	 *	a global diagnostic whose addinfo is the database name
	 * @param record the updated record or null
	 */
	public DataDir buildResponse(int status, String dbName, String diagCode, DataDir record) {
		DataDir pkg = new DataDir(2, 2);
		DataDir origin = pkg.add(1, 2).add(16, 0);
		origin.add(1, 2, action);
		if (dbName != null)
			origin.add(2, 2, dbName);
		DataDir target = pkg.add(2, 2).add(16, 0);
		target.add(1, 2, status);
		if (diagCode != null)
			target.add(2, 2).add(new Diagnostic1(Integer.parseInt(diagCode), dbName).toDataDir(16, 0));
		DataDir recs = target.add(3, 2);
		if (record != null) {
			DataDir tpr = recs.add(16, 0);
			DataDir ext = tpr.add(1, 2).add(1, 2);
			ext.addOID(6, 0, Z39present.BER_SYNTAX);	// the product's own BER records
			ext.add(1, 2, new BerString(record).record());
			tpr.add(3, 2, status == 1 ? 1 : 4);
		}
		return pkg;
	}
}

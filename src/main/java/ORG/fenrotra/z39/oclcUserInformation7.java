package ORG.fenrotra.z39;

import ORG.fenrotra.ber.DataDir;

/**
 * Estimated searching, the product's own additional search information: the origin asks for the
 * search to stop once minimum to maximum records are found or percent of the database is examined;
 * the target answers with the database, the records found and the last record number examined.
 * Wire form: an EXTERNAL with OID whose single-ASN1-type is a SEQUENCE of min [1], max [2],
 * percent [3] and, in the answer, dbName [4], numRecs [5], lastRecnoExamined [6].
 */
public class oclcUserInformation7
{
	public static final String OID = "1.2.840.10003.10.1000.17.7";

	private int min, max, percent;
	public String dbName;
	public int numRecs, lastRecnoExamined;
	/** True once the target's answer is in. */
	public boolean isResponse;

	public oclcUserInformation7(int min, int max, int percent) {
		this.min = min;
		this.max = max;
		this.percent = percent;
	}

	/** Decodes the content of the EXTERNAL. */
	public oclcUserInformation7(DataDir d) {
		this(int1(d, 1), int1(d, 2), int1(d, 3));
		dbName = d.getData(4);
		isResponse = d.find(5, 2) != null;
		numRecs = int1(d, 5);
		lastRecnoExamined = int1(d, 6);
	}

	static int int1(DataDir d, int fldid) {
		DataDir n = d.find(fldid, 2);
		return n == null ? 0 : n.getInt();
	}

	public int minimumRecordsToRetrieve() {
		return min;
	}

	public int maximumRecordsToRetrieve() {
		return max;
	}

	public int percentToComplete() {
		return percent;
	}

	/**
	 * Turns the request into the answer of database dbName.
	 */
	public void changeToResponse(String dbName, int numRecs, int lastRecnoExamined) {
		this.dbName = dbName;
		this.numRecs = numRecs;
		this.lastRecnoExamined = lastRecnoExamined;
		isResponse = true;
	}

	public External toExternal() {
		DataDir d = new DataDir(16, 0);
		d.add(1, 2, min);
		d.add(2, 2, max);
		d.add(3, 2, percent);
		if (isResponse) {
			if (dbName != null)
				d.add(4, 2, dbName);
			d.add(5, 2, numRecs);
			d.add(6, 2, lastRecnoExamined);
		}
		return new External(OID, d);
	}

	public String toString() {
		return "oclcUserInformation7 min=" + min + " max=" + max + " percent=" + percent
			+ (isResponse ? " db=" + dbName + " numRecs=" + numRecs + " lastRecnoExamined=" + lastRecnoExamined : "");
	}
}

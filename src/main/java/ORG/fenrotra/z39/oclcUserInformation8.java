package ORG.fenrotra.z39;

import ORG.fenrotra.ber.DataDir;

/**
 * Ranked searching, the product's own additional search information: the ranking algorithm OID
 * (1.2.840.10003.6.1000.17.n) and the query to rank by. Wire form: an EXTERNAL with OID whose
 * single-ASN1-type is a SEQUENCE of algorithm [1] and [2] holding the rank query.
 */
public class oclcUserInformation8
{
	public static final String OID = "1.2.840.10003.10.1000.17.8";

	private String rankingAlgorithm;
	private DataDir rankQuery;

	public oclcUserInformation8(String rankingAlgorithm, DataDir rankQuery) {
		this.rankingAlgorithm = rankingAlgorithm;
		this.rankQuery = rankQuery;
	}

	/** Decodes the content of the EXTERNAL. */
	public oclcUserInformation8(DataDir d) {
		DataDir a = d.find(1, 2), q = d.find(2, 2);
		rankingAlgorithm = a == null ? null : a.getOID();
		rankQuery = q == null ? null : q.child();
	}

	public String rankingAlgorithm() {
		return rankingAlgorithm;
	}

	public DataDir rankQuery() {
		return rankQuery;
	}

	public External toExternal() {
		DataDir d = new DataDir(16, 0);
		if (rankingAlgorithm != null)
			d.addOID(1, 2, rankingAlgorithm);
		if (rankQuery != null)
			d.add(2, 2).daddDir(rankQuery);
		return new External(OID, d);
	}

	public String toString() {
		return "oclcUserInformation8 " + rankingAlgorithm;
	}
}

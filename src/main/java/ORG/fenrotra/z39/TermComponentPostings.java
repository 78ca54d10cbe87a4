package ORG.fenrotra.z39;

import ORG.fenrotra.ber.DataDir;

/**
 * The postings of one component (term) of a query: the count, whether it is the full result
 * (fullResults 1) and the query expression that gives it (see oclcUserInformation3). On the wire
 * (inside the DbResults summary) a SEQUENCE of term [1], count [2], fullResults [3] and
 * queryExpression [4].
 */
public class TermComponentPostings
{
	public int count;
	public int fullResults;
	public DataDir queryExpression;
	private String term;

	public TermComponentPostings() {
	}

	public TermComponentPostings(String term, int count) {
		this.term = term;
		this.count = count;
	}

	public TermComponentPostings(DataDir d) {
		term = d.getData(1);
		DataDir n = d.find(2, 2);
		count = n == null ? 0 : n.getInt();
		fullResults = (n = d.find(3, 2)) == null ? 0 : n.getInt();
		if ((n = d.find(4, 2)) != null)
			queryExpression = n.child();
	}

	public DataDir toDataDir() {
		DataDir d = new DataDir(16, 0);
		if (term() != null)
			d.add(1, 2, term());
		d.add(2, 2, count);
		d.add(3, 2, fullResults);
		if (queryExpression != null)
			d.add(4, 2).daddDir(queryExpression);
		return d;
	}

	/** The term: the one given, else the first term ([45]) of the query expression. */
	public String term() {
		if (term == null && queryExpression != null) {
			DataDir t = find45(queryExpression);
			term = t == null ? null : t.getString();
		}
		return term;
	}

	private static DataDir find45(DataDir d) {
		for (; d != null; d = d.next()) {
			if (d.fldid() == 45 && d.asn1class() == 2)
				return d;
			DataDir t = find45(d.child());
			if (t != null)
				return t;
		}
		return null;
	}

	public String toString() {
		return "TermComponentPostings " + term() + " count=" + count + " fullResults=" + fullResults;
	}
}

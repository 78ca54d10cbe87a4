package ORG.fenrotra.z39;

import ORG.fenrotra.ber.DataDir;

/**
 * The search result of one database: its name, hit count and first record number in the whole
 * result set, plus an error, estimate, ranking, restrictor summary and term component postings
 * when there are any.
 *
 * Targets of this product send one per database in the search response's additionalSearchInfo,
 * as an EXTERNAL with OID SUMMARY_OID (the one the origin asked for). Its wire form is a
 * SEQUENCE of entries, each a SEQUENCE of dbName [1], count [2], diagnostic [3]
 * (DefaultDiagFormat), restrictors [4] (SEQUENCE of SEQUENCE name [1], use [2], count [3]) and
 * component postings [5] (SEQUENCE of TermComponentPostings).
 */
public class DbResults
{
	/** The per-database summary the origin asks for; RESTRICTOR_OID asks for restrictor counts too. */
	public static final String SUMMARY_OID = "1.2.840.10003.10.1000.17.2";
	public static final String RESTRICTOR_OID = "1.2.840.10003.10.1000.17.3";

	/** The database name is dbName[0]. */
	public String[] dbName;
	public int count;
	/** Record number (from 1) of this database's first record in the result set. */
	public int fetchOffset = 1;
	public Diagnostic1 diagnostic;
	public oclcUserInformation7 oclc7;
	public oclcUserInformation8 oclc8;
	public TermComponentPostings[] componentResults;
	public String[] restrictorNames;
	public int[] restrictorUses;
	public int[] restrictorCounts;

	public DbResults() {
	}

	public DbResults(String dbName, int count) {
		this.dbName = new String[] { dbName };
		this.count = count;
	}

	/**
	 * Decodes one entry of the summary.
	 */
	public DbResults(DataDir entry) {
		this(entry.getData(1), 0);
		DataDir d = entry.find(2, 2);
		if (d != null)
			count = d.getInt();
		if ((d = entry.find(3, 2)) != null)
			diagnostic = new Diagnostic1(d);
		if ((d = entry.find(4, 2)) != null) {
			int n = d.count();
			restrictorNames = new String[n];
			restrictorUses = new int[n];
			restrictorCounts = new int[n];
			d = d.child();
			for (int i = 0; i < n; i++, d = d.next()) {
				restrictorNames[i] = d.getData(1);
				restrictorUses[i] = d.find(2).getInt();
				restrictorCounts[i] = d.find(3).getInt();
			}
		}
		if ((d = entry.find(5, 2)) != null) {
			componentResults = new TermComponentPostings[d.count()];
			d = d.child();
			for (int i = 0; i < componentResults.length; i++, d = d.next())
				componentResults[i] = new TermComponentPostings(d);
		}
	}

	/**
	 * Decodes a whole summary (the content of its EXTERNAL); fetchOffset runs on from 1 over the
	 * databases in the order given.
	 */
	public static DbResults[] decode(DataDir summary) {
		DbResults[] r = new DbResults[summary.count()];
		int offset = 1;
		DataDir d = summary.child();
		for (int i = 0; i < r.length; i++, d = d.next()) {
			r[i] = new DbResults(d);
			r[i].fetchOffset = offset;
			offset += r[i].count;
		}
		return r;
	}

	/**
	 * Encodes this entry of the summary.
	 */
	public DataDir toDataDir() {
		DataDir d = new DataDir(16, 0);
		d.add(1, 2, dbName());
		d.add(2, 2, count);
		if (diagnostic != null)
			d.add(diagnostic.toDataDir(3, 2));
		if (restrictorNames != null) {
			DataDir r = d.add(4, 2);
			for (int i = 0; i < restrictorNames.length; i++) {
				DataDir e = r.add(16, 0);
				e.add(1, 2, restrictorNames[i]);
				e.add(2, 2, restrictorUses[i]);
				e.add(3, 2, restrictorCounts[i]);
			}
		}
		if (componentResults != null) {
			DataDir c = d.add(5, 2);
			for (int i = 0; i < componentResults.length; i++)
				c.add(componentResults[i].toDataDir());
		}
		return d;
	}

	public String dbName() {
		return (dbName == null || dbName.length == 0) ? null : dbName[0];
	}

	public int postings() {
		return count;
	}

	public int firstRecno() {
		return fetchOffset;
	}

	public boolean hasError() {
		return diagnostic != null;
	}

	public void addDiagnostic(Diagnostic1 d) {
		diagnostic = d;
	}

	public void addDiagnostic(int condition, String addinfo) {
		diagnostic = new Diagnostic1(condition, addinfo);
	}

	/**
	 * The error as text for a results page: the condition's Bib-1 text and the addinfo; "" when
	 * there is no error.
	 */
	public String diagnostic1Info() {
		if (diagnostic == null)
			return "";
		return Diagnostic1.msg(diagnostic.condition())
			+ (diagnostic.addinfo() != null && diagnostic.addinfo().length() > 0 ? " (" + diagnostic.addinfo() + ")" : "");
	}

	public String toString() {
		return "DbResults " + dbName() + " count=" + count + " fetchOffset=" + fetchOffset
			+ (diagnostic != null ? " " + diagnostic : "");
	}
}

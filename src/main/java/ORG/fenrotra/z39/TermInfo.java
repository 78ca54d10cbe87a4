package ORG.fenrotra.z39;

import ORG.fenrotra.ber.DataDir;

/**
 * One entry of a scan list (Z39.50 TermInfo): the term, its display and alternative forms, and its
 * postings, either a global count or counts by attribute list and database (b).
 */
public class TermInfo
{
	public String Term;
	public String displayTerm;
	public String alternativeTerm;
	/** The global count, -1 when the postings are in b. */
	public int globalOccurrences = -1;
	public OccurrenceByAttributes[] b;
	/** Vendor information about the term (horizonScanOtherInformation, notisScanOtherInformation), or null. */
	public Object otherInformationData;

	public TermInfo(String term, String displayTerm) {
		this.Term = term;
		this.displayTerm = displayTerm;
	}

	/**
	 * Decodes a TermInfo: term [45], displayTerm [0], alternativeTerm [4], globalOccurrences [2],
	 * byAttributes [3].
	 */
	public TermInfo(DataDir info) {
		for (DataDir d = info.child(); d != null; d = d.next()) {
			switch (d.fldid()) {
				case 45:
					Term = d.getString();
					break;
				case 0:
					displayTerm = d.getString();
					break;
				case 4:
					DataDir t = d.child() == null ? null : d.child().find(45);
					alternativeTerm = t == null ? null : t.getString();
					break;
				case 2:
					globalOccurrences = d.getInt();
					break;
				case 3:
					b = new OccurrenceByAttributes[d.count()];
					DataDir e = d.child();
					for (int i = 0; i < b.length; i++, e = e.next())
						b[i] = new OccurrenceByAttributes(e);
					break;
			}
		}
	}

	/**
	 * Encodes this entry as the TermInfo of a scan list entry ([1] termInfo): the count as
	 * globalOccurrences, and the counts by attributes and database too when there are any.
	 */
	public DataDir toDataDir() {
		DataDir d = new DataDir(1, 2);
		d.add(45, 2, Term);
		if (displayTerm != null)
			d.add(0, 2, displayTerm);
		d.add(2, 2, termCount());
		if (globalOccurrences < 0 && b != null) {
			DataDir by = d.add(3, 2);
			for (int i = 0; i < b.length; i++)
				by.add(b[i].toDataDir());
		}
		return d;
	}

	public String Term() {
		return Term;
	}

	/** The display form; the term itself when the target gave none. */
	public String displayTerm() {
		return displayTerm != null ? displayTerm : Term;
	}

	public String alternativeTerm() {
		return alternativeTerm;
	}

	/**
	 * The text to show: the display term, else the term; an entry without a term (past the end of
	 * the list) reads "No more terms".
	 */
	public String getText() {
		if (displayTerm != null)
			return displayTerm;
		return Term != null ? Term : "No more terms";
	}

	/** The global count, else the sum of the counts in b; 0 when there are none. */
	public int termCount() {
		if (globalOccurrences >= 0)
			return globalOccurrences;
		int n = 0;
		for (int i = 0; b != null && i < b.length; i++)
			n += b[i].count();
		return n;
	}

	/**
	 * Adds the postings of the term in one database under one attribute list, to the entry of b
	 * with the same attributes or to a new one.
	 */
	public void addByAttribute(Attribute[] attrs, String dbName, int postings) {
		OccurrenceByAttributes o = null;
		for (int i = 0; b != null && i < b.length && o == null; i++)
			if (java.util.Arrays.equals(b[i].attributes, attrs)
					|| attrs == null && b[i].attributes != null && b[i].attributes.length == 0)
				o = b[i];
		if (o == null) {
			OccurrenceByAttributes[] n = new OccurrenceByAttributes[b == null ? 1 : b.length + 1];
			if (b != null)
				System.arraycopy(b, 0, n, 0, b.length);
			b = n;
			b[b.length - 1] = o = new OccurrenceByAttributes(attrs == null ? new Attribute[0] : attrs);
		}
		o.add(dbName, Integer.valueOf(postings));
	}

	public String toString() {
		return getText() + " (" + termCount() + ")";
	}
}

package ORG.fenrotra.z39.client;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.AttributeUtil;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.TermInfo;
import ORG.fenrotra.z39.Z39session;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The Z39.50 Scan ([35] ScanRequest, [36] ScanResponse): terms of an index around a start term.
 */
public class Z39scan extends Z39op
{
	/** 0 success, 1-5 partial, 6 failure. */
	public int scanStatus;
	public int numberOfEntriesReturned;
	public int positionOfTerm;
	/** The entries, null when none came back; a surrogate diagnostic entry has no term and the diagnostic's text to show. */
	public TermInfo[] terms;

	public Z39scan(Z39session session) {
		super(session);
	}

	/**
	 * Scans from a start term.
	 * @param dbNames the database names, separated by spaces
	 * @param rpnTerm the start term in the postfix token form value/attributes (see
	 *	Z39search.makeRPN); a double-quoted value loses its quotes
	 * @param resultsAttributes an attribute text (AttributeUtil form) used instead of the term's
	 *	attributes, or null
	 * @exception Diagnostic1 the scan was refused with a diagnostic outside the entries
	 * @exception AccessControl the target asks for credentials; see Z39session.accessControl
	 */
	public void doScan(int refId, String dbNames, String rpnTerm, String resultsAttributes, int stepSize,
		int numTerms, int preferredPos) throws Diagnostic1, AccessControl, Exception {
		reset();
		scanStatus = numberOfEntriesReturned = positionOfTerm = 0;
		terms = null;
		DataDir pdu = pdu(35, refId);
		DataDir dbs = pdu.add(3, 2);
		for (StringTokenizer st = new StringTokenizer(dbNames == null ? "" : dbNames); st.hasMoreTokens(); )
			dbs.add(105, 2, st.nextToken());
		pdu.addOID(6, 0, Z39search.BIB1);
		DataDir apt = pdu.add(102, 2);
		DataDir list = apt.add(44, 2);
		String term = makeZ39AttributesPlusTerm(rpnTerm, list, false);
		if (term == null || (resultsAttributes != null && !AttributeUtil.toAttributeList(resultsAttributes,
				clear(list))))
			throw new Diagnostic1(228, "Malformed scan term: " + rpnTerm);
		Z39search.addTerm(apt, term, session.utf8Encode);
		pdu.add(5, 2, stepSize);
		pdu.add(6, 2, numTerms);
		pdu.add(7, 2, preferredPos);
		send(pdu);
	}

	private static DataDir clear(DataDir list) {
		while (list.child() != null)
			list.child().delete();
		return list;
	}

	void response(DataDir r) throws Diagnostic1, Exception {
		expect(r, 36);
		scanStatus = getInt(r, 4, 6);
		positionOfTerm = getInt(r, 6, 0);
		Vector v = new Vector();
		DataDir entries = r.find(7, 2);
		DataDir d = entries == null ? null : entries.find(1, 2);
		for (d = d == null ? null : d.child(); d != null; d = d.next()) {
			if (d.fldid() == 1)
				v.addElement(new TermInfo(d));
			else {
				Diagnostic1 diag = new Diagnostic1(d);
				if (errorCode == 0)
					setError(diag);
				v.addElement(new TermInfo(null, Diagnostic1.msg(diag.condition())));
			}
		}
		terms = v.size() == 0 ? null : new TermInfo[v.size()];
		if (terms != null)
			v.copyInto(terms);
		numberOfEntriesReturned = v.size();
		if ((d = entries == null ? null : entries.find(2, 2)) != null) {
			setError(new Diagnostic1(d));
			if (scanStatus == 6 && terms == null)
				throw new Diagnostic1(errorCode, errorMsg);
		}
	}

	/**
	 * Fills attrs (an AttributeList [44]) with the attributes of a postfix start term
	 * value/attributes and returns the value (quotes around it dropped), or null when the
	 * attributes are malformed. With explicitSet each element names Bib-1 as its attribute set.
	 */
	public static String makeZ39AttributesPlusTerm(String rpn, DataDir attrs, boolean explicitSet) {
		if (rpn == null)
			return null;
		rpn = rpn.trim();
		int slash = rpn.lastIndexOf('/');
		String term = slash >= 0 ? rpn.substring(0, slash) : rpn;
		if (slash >= 0 && !AttributeUtil.toAttributeList(rpn.substring(slash + 1), attrs))
			return null;
		if (explicitSet)
			for (DataDir e = attrs.child(); e != null; e = e.next())
				if (e.find(1, 2) == null)
					e.add(e.addOID(1, 2, Z39search.BIB1), 0);
		if (term.length() > 1 && term.startsWith("\"") && term.endsWith("\""))
			term = term.substring(1, term.length() - 1);
		return term;
	}

	/** One line per entry: the text and the count. */
	public String termsToString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; terms != null && i < terms.length; i++)
			sb.append(terms[i]).append('\n');
		return sb.toString();
	}
}

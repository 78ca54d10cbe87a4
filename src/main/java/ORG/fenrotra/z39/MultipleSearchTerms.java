package ORG.fenrotra.z39;

import ORG.fenrotra.ber.DataDir;

/**
 * A range of two search terms, written "[a,b]": a square bracket includes its end point, a round
 * one excludes it, as in "(a,b]". In a query it travels as an external term ([219]): an EXTERNAL
 * whose octet-aligned encoding holds that text (no OID names this form, so none is sent).
 */
public class MultipleSearchTerms
{
	public String term1, term2;
	public boolean endPointIncluded1, endPointIncluded2;

	/**
	 * @exception IllegalArgumentException s is not a range
	 */
	public MultipleSearchTerms(String s) {
		if (!isMultipleSearchTerms(s))
			throw new IllegalArgumentException("not a term range: " + s);
		s = s.trim();
		int comma = s.indexOf(',');
		term1 = s.substring(1, comma).trim();
		term2 = s.substring(comma + 1, s.length() - 1).trim();
		endPointIncluded1 = s.charAt(0) == '[';
		endPointIncluded2 = s.charAt(s.length() - 1) == ']';
	}

	/**
	 * Decodes an external term.
	 * @exception IllegalArgumentException it holds no range
	 */
	public MultipleSearchTerms(DataDir term) {
		this(text(term));
	}

	private static String text(DataDir term) {
		byte[] b = External.octets(term);
		return b == null ? null : new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	public static boolean isMultipleSearchTerms(String s) {
		if (s == null)
			return false;
		s = s.trim();
		return s.length() >= 3 && (s.charAt(0) == '[' || s.charAt(0) == '(') && s.indexOf(',') > 0
			&& (s.endsWith("]") || s.endsWith(")"));
	}

	public static boolean isMultipleSearchTerms(DataDir term) {
		return isMultipleSearchTerms(text(term));
	}

	/**
	 * Adds the external term ([219]) holding range to parent.
	 */
	public static DataDir addTerm(DataDir parent, String range) {
		DataDir t = parent.add(219, 2);
		t.add(1, 2, range);
		return t;
	}

	public String toString() {
		return (endPointIncluded1 ? "[" : "(") + term1 + "," + term2 + (endPointIncluded2 ? "]" : ")");
	}
}

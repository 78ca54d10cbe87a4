package ORG.fenrotra.webz;

import java.util.Vector;

/**
 * The records last presented in one format: which result set, from which record on, how many and
 * in which syntax (ZUserData keeps one per format).
 */
public class CacheData {

	public String resultSetName;
	public int resultSetStartRecno;
	public int numrecs;
	public String format;
	public String syntax;
	public Vector recs;

	public CacheData() {
	}

	/**
	 * True when numrecs records from start of the result set, in this format and syntax, are all
	 * here.
	 */
	public boolean contains(String rsName, int start, int numrecs, String format, String syntax) {
		return rsName != null && rsName.equals(resultSetName)
			&& format != null && format.equals(this.format)
			&& (syntax == null ? this.syntax == null : syntax.equals(this.syntax))
			&& start >= resultSetStartRecno
			&& start + numrecs <= resultSetStartRecno + this.numrecs;
	}

	public String toString() {
		return "CacheData resultset " + resultSetName + " records " + resultSetStartRecno + "-"
			+ (resultSetStartRecno + numrecs - 1) + " format " + format + " syntax " + syntax
			+ " (" + (recs == null ? 0 : recs.size()) + " held)";
	}
}

/*
 * Bib-1 diagnostics as a Throwable that carries a condition number and optional addinfo, built
 * directly or decoded from a BER DataDir. toDataDir writes the DefaultDiagFormat back out, and msg
 * turns a condition into its standard text, which toString and DbResults use. The text lookup is
 * filled from TABLE on the first msg call and kept in the static texts.
 */
package ORG.fenrotra.z39;

import ORG.fenrotra.ber.DataDir;

import java.util.Hashtable;

/**
 * A Z39.50 Bib-1 diagnostic (diagnostic set 1.2.840.10003.4.1): a condition number and optional
 * additional information. It is a checked Throwable but not an Exception, so callers that catch
 * Exception first can still catch it after.
 */
public class Diagnostic1 extends Throwable
{
	/** The Bib-1 diagnostic set. */
	public static final String BIB1 = "1.2.840.10003.4.1";

	/**
	 * The Bib-1 condition number. It is 100 when a decoded DiagRec held no INTEGER.
	 */
	private int condition;
	/**
	 * Null for no additional information. Decoding never stores an empty string here.
	 */
	private String addinfo;

	/**
	 * Maps condition Integer to text. It stays null until the first msg call.
	 */
	private static Hashtable texts;
	/**
	 * Each entry is the condition number, one space, then the text. msg splits an entry at its
	 * first space, so a text may itself contain spaces.
	 */
	private static final String[] TABLE = {
		"1 Permanent system error", "2 Temporary system error", "3 Unsupported search",
		"4 Terms only exclusion (stop) words", "5 Too many argument words", "6 Too many boolean operators",
		"7 Too many truncated words", "8 Too many incomplete subfields", "9 Truncated words too short",
		"10 Invalid format for record number (search term)", "11 Too many characters in search statement",
		"12 Too many records retrieved", "13 Present request out-of-range", "14 System error in presenting records",
		"15 Record not authorized to be sent intersystem", "16 Record exceeds Preferred-message-size",
		"17 Record exceeds Exceptional-record-size", "18 Result set not supported as a search term",
		"19 Only single result set as search term supported", "20 Only ANDing of a single result set as search term",
		"21 Result set exists and replace indicator off", "22 Result set naming not supported",
		"23 Specified combination of databases not supported", "24 Element set names not supported",
		"25 Specified element set name not valid for specified database",
		"26 Only generic form of element set name supported",
		"27 Result set no longer exists - unilaterally deleted by target", "28 Result set is in use",
		"29 One of the specified databases is locked", "30 Specified result set does not exist",
		"31 Resources exhausted - no results available",
		"32 Resources exhausted - unpredictable partial results available",
		"33 Resources exhausted - valid subset of results available",
		"100 (unspecified) error", "101 Access-control failure",
		"102 Challenge required, could not be issued - operation terminated",
		"103 Challenge required, could not be issued - record not included",
		"104 Challenge failed - record not included", "105 Terminated at origin request",
		"106 No abstract syntaxes agreed to for this record", "107 Query type not supported",
		"108 Malformed query", "109 Database unavailable", "110 Operator unsupported",
		"111 Too many databases specified", "112 Too many result sets created",
		"113 Unsupported attribute type", "114 Unsupported Use attribute",
		"115 Unsupported term value for Use attribute", "116 Use attribute required but not supplied",
		"117 Unsupported Relation attribute", "118 Unsupported Structure attribute",
		"119 Unsupported Position attribute", "120 Unsupported Truncation attribute",
		"121 Unsupported Attribute Set", "122 Unsupported Completeness attribute",
		"123 Unsupported attribute combination", "124 Unsupported coded value for term",
		"125 Malformed search term", "126 Illegal term value for attribute",
		"127 Unparsable format for un-normalized value", "128 Illegal result set name",
		"129 Proximity search of sets not supported", "130 Illegal result set in proximity search",
		"131 Unsupported proximity relation", "132 Unsupported proximity unit code",
		"201 Proximity not supported with this attribute combination",
		"202 Unsupported distance for proximity", "203 Ordered flag not supported for proximity",
		"205 Only zero step size supported for Scan", "206 Specified step size not supported for Scan",
		"207 Cannot sort according to sequence", "208 No result set name supplied on Sort",
		"209 Generic sort not supported (database-specific sort only supported)",
		"210 Database specific sort not supported", "211 Too many sort keys", "212 Duplicate sort keys",
		"213 Unsupported missing data action", "214 Illegal sort relation", "215 Illegal case value",
		"216 Illegal missing data action", "218 ES: Package name already in use",
		"219 ES: no such package, on modify/delete", "220 ES: quota exceeded",
		"221 ES: extended service type not supported", "222 ES: permission denied on ES - id not authorized",
		"223 ES: permission denied on ES - cannot modify or delete", "224 ES: immediate execution failed",
		"225 ES: immediate execution not supported for this service",
		"226 ES: immediate execution not supported for these parameters",
		"227 No data available in requested record syntax", "228 Scan: malformed scan",
		"229 Term type not supported", "230 Sort: too many input results",
		"231 Sort: incompatible record formats", "232 Scan: term list not supported",
		"233 Scan: unsupported value of position-in-response", "234 Too many index terms processed",
		"235 Database does not exist", "236 Access to specified database denied", "237 Sort: illegal sort",
		"238 Record not available in requested syntax", "239 Record syntax not supported",
		"240 Scan: Resources exhausted looking for satisfying terms",
		"241 Scan: Beginning or end of term list",
		"242 Segmentation: max-segment-size too small to segment record",
		"243 Present: additional-ranges parameter not supported",
		"244 Present: comp-spec parameter not supported",
		"245 Type-1 query: restriction ('resultAttr') operand not supported",
		"246 Type-1 query: 'complex' attributeValue not supported",
		"247 Type-1 query: 'attributeSet' as part of AttributeElement not supported" };

	/**
	 * The interrupted or cancelled case. Bib-1 has no condition for it, so it is 2, temporary
	 * system error.
	 */
	public Diagnostic1() {
		// Gives the message "2 interrupted".
		this(2, "interrupted");
	}

	public Diagnostic1(int condition, String addinfo) {
		// The Throwable message is the number plus the addinfo, e.g. "114 title", or just "114"
		// when addinfo is null.
		super(condition + (addinfo != null ? " " + addinfo : ""));
		this.condition = condition;
		this.addinfo = addinfo;
	}

	/**
	 * Decodes a DiagRec, either the DefaultDiagFormat itself (a SEQUENCE, or the implicitly tagged
	 * [130] of a response) or an explicit wrapper around it ([2] surrogateDiagnostic, [223] ...).
	 * The condition is the first INTEGER, the addinfo the first VisibleString or GeneralString (an
	 * empty one counts as none). An externally defined diagnostic, which has neither, gives
	 * condition 100.
	 */
	public Diagnostic1(DataDir diag) {
		// These defaults stay in place when no INTEGER is found, which is what gives condition 100
		// for an externally defined diagnostic.
		this(100, null);
		// Unwraps explicit wrappers. A [2] surrogateDiagnostic with no INTEGER of its own is
		// replaced by its first child, the DefaultDiagFormat SEQUENCE, and the loop stops there
		// because that child holds the INTEGER directly.
		while (diag != null && diag.form() == 1 && diag.find(2, 0) == null)
			diag = diag.child();
		// Running out of nodes, or reaching a form-0 node, ends the search with the defaults of
		// 100 and null.
		if (diag == null || diag.form() == 0)
			return;
		// Universal tag 2 is INTEGER; after the descent, find(2, 0) is non-null here.
		condition = diag.find(2, 0).getInt();
		// Only universal-class, form-0 children with tag 26 (VisibleString) or 27 (GeneralString)
		// and at least one byte set addinfo, so an empty string leaves it null.
		for (DataDir d = diag.child(); d != null; d = d.next())
			if (d.asn1class() == 0 && (d.fldid() == 26 || d.fldid() == 27) && d.form() == 0
				&& d.data().length > 0)
				addinfo = d.getString();
	}

	public int condition() {
		return condition;
	}

	public String addinfo() {
		return addinfo;
	}

	/**
	 * The DefaultDiagFormat of this diagnostic under the given tag: (16, 0) for a DiagRec in a
	 * SEQUENCE OF, (130, 2) for a response's nonSurrogateDiagnostic.
	 */
	public DataDir toDataDir(int fldid, int asn1class) {
		DataDir d = new DataDir(fldid, asn1class);
		// Universal tag 6 is OBJECT IDENTIFIER, so the diagnostic set is always stated as Bib-1.
		d.addOID(6, 0, BIB1);
		d.add(2, 0, condition);
		// A null addinfo is written as an empty VisibleString. The decoding constructor skips
		// empty strings, so a null addinfo comes back as null.
		d.add(26, 0, addinfo != null ? addinfo : "");
		return d;
	}

	/**
	 * The standard Bib-1 text of a condition.
	 */
	public static String msg(int condition) {
		// Builds the whole table into a local first, and only then stores it in texts.
		if (texts == null) {
			Hashtable t = new Hashtable();
			for (int i = 0; i < TABLE.length; i++) {
				int sp = TABLE[i].indexOf(' ');
				// For example, "117 Unsupported Relation attribute" is stored under key 117 with
				// the text "Unsupported Relation attribute". A TABLE entry with no space would
				// make substring throw.
				t.put(Integer.valueOf(TABLE[i].substring(0, sp)), TABLE[i].substring(sp + 1));
			}
			texts = t;
		}
		String s = (String) texts.get(Integer.valueOf(condition));
		// Numbers not in TABLE, such as 204 or 999, give "Unknown diagnostic condition 999" rather
		// than null.
		return s != null ? s : "Unknown diagnostic condition " + condition;
	}

	public String toString() {
		// For example, condition 114 with addinfo "title" gives "Diagnostic1 114 (Unsupported Use
		// attribute): title".
		return "Diagnostic1 " + condition + " (" + msg(condition) + ")" + (addinfo != null ? ": " + addinfo : "");
	}
}

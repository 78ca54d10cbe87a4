package ORG.fenrotra.z39.client;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.AttributeUtil;
import ORG.fenrotra.z39.DbResults;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.External;
import ORG.fenrotra.z39.MultipleSearchTerms;
import ORG.fenrotra.z39.OtherInformation;
import ORG.fenrotra.z39.TermComponentPostings;
import ORG.fenrotra.z39.Z39session;
import ORG.fenrotra.z39.oclcUserInformation7;
import ORG.fenrotra.z39.oclcUserInformation8;

import java.util.Stack;
import java.util.StringTokenizer;

/**
 * The Z39.50 Search ([22] SearchRequest, [23] SearchResponse). Records the target piggy-backs on
 * the response are in Present; the product's own per-database results, estimate and ranking
 * answers are in dbResults, oclc7 and oclc8.
 */
public class Z39search extends Z39op
{
	public static final String BIB1 = "1.2.840.10003.3.1";

	public int resultCount;
	/** 1 when the search succeeded, 0 when it failed. */
	public int searchStatus;
	/** 1 subset, 2 interim, 3 none; 0 when the target gave none. */
	public int resultSetStatus;
	public int nextResultSetPosition;
	/** The piggy-backed records of the last search (a new Z39present for each search). */
	public Z39present Present;
	public DbResults[] dbResults;
	public oclcUserInformation7 oclc7;
	public oclcUserInformation8 oclc8;
	public TermComponentPostings[] componentResults;

	public Z39search(Z39session session) {
		super(session);
	}

	/**
	 * Sends a search and decodes the answer.
	 * @param replaceIndicator not 0: an existing result set of that name is replaced
	 * @param dbNames the database names, separated by spaces
	 * @param smallESN, mediumESN element set names of the piggy-backed records, or null
	 * @param recordSyntax preferred record syntax (OID or name, see Z39present.syntaxOID), or null
	 * @param query the query: the postfix string of value/attributes tokens and operators for query
	 *	types 1 and 101 (see makeZ39AttributesPlusTerm), the query text for other types (0 sends it
	 *	as type-0, any other number as that type's OCTET STRING)
	 * @param addnlSearchOid OID of the product's per-database summary to ask for
	 *	(DbResults.SUMMARY_OID or RESTRICTOR_OID), or null
	 * @param attributesPlusTerm a ready RPN structure sent instead of query, or null
	 * @param partialSearchParms estimated-search parameters (an oclcUserInformation7, or any tree sent
	 *	as an EXTERNAL of partialSearchOID); anything else is ignored
	 * @param rankedQuery, rankOid the postfix query to rank by and the ranking algorithm OID, sent as
	 *	an oclcUserInformation8 when rankOid is not null
	 * @param decodeIntoBer the piggy-backed records are decoded into DataDirs
	 * @exception Diagnostic1 the search failed with a diagnostic
	 * @exception AccessControl the target asks for credentials; see Z39session.accessControl
	 */
	public void doSearch(int refId, int smallSetUpperBound, int largeSetLowerBound, int mediumSetPresentNumber,
		int replaceIndicator, String resultSetName, String dbNames, String smallESN, String mediumESN,
		String recordSyntax, String query, int queryType, String addnlSearchOid, DataDir attributesPlusTerm,
		Object partialSearchParms, String partialSearchOID, String rankedQuery, String rankOid,
		boolean decodeIntoBer) throws Diagnostic1, AccessControl, Exception {
		reset();
		resultCount = searchStatus = resultSetStatus = nextResultSetPosition = 0;
		dbResults = null;
		oclc7 = null;
		oclc8 = null;
		componentResults = null;
		Present = new Z39present(session);
		Present.decodeIntoBer = decodeIntoBer;

		DataDir pdu = pdu(22, refId);
		pdu.add(13, 2, smallSetUpperBound);
		pdu.add(14, 2, largeSetLowerBound);
		pdu.add(15, 2, mediumSetPresentNumber);
		pdu.add(16, 2, replaceIndicator != 0 ? 1 : 0);
		pdu.add(17, 2, resultSetName);
		DataDir dbs = pdu.add(18, 2);
		for (StringTokenizer st = new StringTokenizer(dbNames == null ? "" : dbNames); st.hasMoreTokens(); )
			dbs.add(105, 2, st.nextToken());
		if (smallESN != null)
			pdu.add(100, 2).add(0, 2, smallESN);
		if (mediumESN != null)
			pdu.add(101, 2).add(0, 2, mediumESN);
		String syntax = Z39present.syntaxOID(recordSyntax);
		if (syntax != null)
			pdu.addOID(104, 2, syntax);

		DataDir q = pdu.add(21, 2);
		if (attributesPlusTerm != null || queryType == 1 || queryType == 101) {
			DataDir rpn = q.add(queryType == 1 ? 1 : 101, 2);
			rpn.addOID(6, 0, BIB1);
			if (attributesPlusTerm != null)
				rpn.daddDir(attributesPlusTerm);
			else if (!makeRPN(rpn, query, session.utf8Encode))
				throw new Diagnostic1(108, "Malformed query: " + query);
		} else if (queryType == 0)
			q.add(0, 2).add(26, 0, query);
		else
			q.add(queryType, 2, query);

		OtherInformation info = new OtherInformation();
		if (addnlSearchOid != null)
			info.add(16, 0).addOID(5, 2, addnlSearchOid);
		if (partialSearchParms instanceof oclcUserInformation7)
			info.add(((oclcUserInformation7) partialSearchParms).toExternal());
		else if (partialSearchParms instanceof DataDir)
			info.add(new External(partialSearchOID, (DataDir) partialSearchParms));
		if (rankOid != null) {
			DataDir rank = new DataDir(0, 2);
			if (rankedQuery != null && !makeRPN(rank, rankedQuery, session.utf8Encode))
				rank.add(0, 2, rankedQuery);
			info.add(new oclcUserInformation8(rankOid, rank.child()).toExternal());
		}
		if (info.child() != null) {
			info.setFldid(203);
			pdu.add(info);
		}
		send(pdu);
	}

	void response(DataDir r) throws Diagnostic1, Exception {
		expect(r, 23);
		resultCount = getInt(r, 23, 0);
		nextResultSetPosition = getInt(r, 25, 0);
		searchStatus = getInt(r, 22, 0) != 0 ? 1 : 0;
		resultSetStatus = getInt(r, 26, 0);
		DataDir d = r.find(203, 2);
		for (DataDir e = d == null ? null : d.child(); e != null; e = e.next()) {
			DataDir ext = e.find(4, 2);
			String oid = External.oid(ext);
			DataDir c = External.content(ext);
			if (oid == null || c == null)
				continue;
			if (oid.equals(DbResults.SUMMARY_OID) || oid.equals(DbResults.RESTRICTOR_OID)) {
				dbResults = DbResults.decode(c);
				for (int i = 0; i < dbResults.length && componentResults == null; i++)
					componentResults = dbResults[i].componentResults;
			} else if (oid.equals(oclcUserInformation7.OID))
				oclc7 = new oclcUserInformation7(c);
			else if (oid.equals(oclcUserInformation8.OID))
				oclc8 = new oclcUserInformation8(c);
		}
		Present.numberOfRecordsReturned = 0;
		Present.takeRecords(r);
		if (searchStatus == 0 && Present.errorCode != 0) {
			setError(new Diagnostic1(Present.errorCode, Present.errorMsg));
			throw new Diagnostic1(errorCode, errorMsg);
		}
	}

	/**
	 * Builds under root the RPN structure of a postfix query string (the form the query parser
	 * writes; see makeRPN). Returns false when the string is empty or not well formed.
	 */
	public static boolean makeZ39AttributesPlusTerm(DataDir root, String rpn, int queryType) {
		return makeRPN(root, rpn, false);
	}

	/**
	 * Builds under root the RPN structure of a postfix query. Tokens are separated by spaces (a
	 * double-quoted phrase is one token):
	 * <ul>
	 * <li>value/attributes, e.g. cat/u=4;s=2;t=1; : an operand [0] holding attributesPlusTerm [102]
	 *	(attribute list [44] from the text after the last '/', see AttributeUtil.toAttributeList,
	 *	and the value as general term [45]; a range such as [1990,2000] goes as an external term
	 *	[219]). A value without '/' has no attributes; a double-quoted value loses its quotes, as
	 *	in Z39scan.
	 * <li>#name: an operand [0] naming result set [31] name.
	 * <li>and, or, not (and-not) and the proximity operators wN (ordered) and nN (unordered) within
	 *	N words (N defaults to 1), near (n1) and with (unordered, same paragraph): the two operands
	 *	before them are joined in an rpnRpnOp [1] with operator [46].
	 * </ul>
	 * Operator names are matched regardless of case.
	 */
	static boolean makeRPN(DataDir root, String rpn, boolean utf8) {
		Stack stack = new Stack();
		int i = 0, n = rpn == null ? 0 : rpn.length();
		while (i < n) {
			if (rpn.charAt(i) == ' ') {
				i++;
				continue;
			}
			int start = i;
			boolean quoted = false;
			for (; i < n && (quoted || rpn.charAt(i) != ' '); i++)
				if (rpn.charAt(i) == '"')
					quoted = !quoted;
			String token = rpn.substring(start, i);
			DataDir op = operator(token);
			if (op != null) {
				if (stack.size() < 2)
					return false;
				DataDir right = (DataDir) stack.pop();
				DataDir both = new DataDir(1, 2);
				both.add((DataDir) stack.pop());
				both.add(right);
				both.add(op);
				stack.push(both);
				continue;
			}
			DataDir operand = new DataDir(0, 2);
			if (token.startsWith("#") && token.length() > 1)
				operand.add(31, 2, token.substring(1));
			else {
				DataDir apt = operand.add(102, 2);
				DataDir list = apt.add(44, 2);
				int slash = token.lastIndexOf('/');
				if (slash >= 0 && !AttributeUtil.toAttributeList(token.substring(slash + 1), list))
					return false;
				String value = slash >= 0 ? token.substring(0, slash) : token;
				if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
					value = value.substring(1, value.length() - 1);
				addTerm(apt, value, utf8);
			}
			stack.push(operand);
		}
		if (stack.size() != 1)
			return false;
		root.add((DataDir) stack.pop());
		return true;
	}

	/**
	 * Adds the term of an attributesPlusTerm: a range as external term [219], any other value as
	 * general term [45] (UTF-8 when utf8, else one byte per char).
	 */
	public static void addTerm(DataDir apt, String term, boolean utf8) {
		if (MultipleSearchTerms.isMultipleSearchTerms(term))
			MultipleSearchTerms.addTerm(apt, term);
		else if (utf8)
			apt.addUTF(45, 2, term);
		else
			apt.add(45, 2, term);
	}

	/** The operator [46] a token names, or null when it is no operator. */
	private static DataDir operator(String token) {
		String t = token.toLowerCase();
		DataDir op = new DataDir(46, 2);
		if (t.equals("and") || t.equals("or") || t.equals("not")) {
			op.add(t.equals("and") ? 0 : t.equals("or") ? 1 : 2, 2, new byte[0]);
			return op;
		}
		boolean ordered = t.startsWith("w") && !t.equals("with");
		int distance = 1, unit = 2;
		if (t.equals("with")) {
			distance = 0;
			unit = 4;
		} else if (!t.equals("near")) {
			if (!(t.startsWith("w") || t.startsWith("n")))
				return null;
			try {
				if (t.length() > 1)
					distance = Integer.parseInt(t.substring(1));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		DataDir prox = op.add(3, 2);
		prox.add(1, 2, 0);
		prox.add(2, 2, distance);
		prox.add(3, 2, ordered ? 1 : 0);
		prox.add(4, 2, 2);
		prox.add(5, 2).add(1, 2, unit);
		return op;
	}
}

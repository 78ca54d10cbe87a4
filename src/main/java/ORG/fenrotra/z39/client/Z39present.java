package ORG.fenrotra.z39.client;

import ORG.fenrotra.RecordHandler.RecordHandler;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.DbPresentData;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.External;
import ORG.fenrotra.z39.Z39session;

import java.util.Vector;

/**
 * The Z39.50 Present ([24] PresentRequest, [25] PresentResponse), also the holder of the records
 * a search response piggy-backs. Each record is kept as it came (records, recordSyntax) and, when
 * decoding is asked for, as a DataDir in presentData: records of the product's own BER syntax and
 * other single-ASN1-type records are decoded as BER, MARC records (ISO 2709) go through the
 * "USMARC" record handler; other records stay BerStrings.
 */
public class Z39present extends Z39op
{
	/** The product's own BER record syntax. */
	public static final String BER_SYNTAX = "1.2.840.10003.5.1000.17.1";
	public static final String USMARC = "1.2.840.10003.5.10";
	private static final String[][] SYNTAXES = { { "BER", BER_SYNTAX }, { "USMARC", USMARC }, { "MARC21", USMARC },
		{ "MARC", USMARC }, { "UNIMARC", "1.2.840.10003.5.1" }, { "SUTRS", "1.2.840.10003.5.101" },
		{ "OPAC", "1.2.840.10003.5.102" }, { "GRS-1", "1.2.840.10003.5.105" }, { "XML", "1.2.840.10003.5.109.10" } };

	public int numberOfRecordsReturned;
	public int nextResultSetPosition;
	/** 0 success, 1-4 partial, 5 failure. */
	public int presentStatus;
	/** The records of the last response (DbPresentData), a new Vector each time. */
	public Vector presentData = new Vector();
	/** The records as they came: the BER element, or the octets of an octet-aligned record. */
	public BerString[] records;
	/** The syntax OID of each record. */
	public String[] recordSyntax;
	/** The database name of each record, null when the target gave none. */
	public String[] dbNames;
	private boolean[] asn1;
	boolean decodeIntoBer = true;

	public Z39present(Z39session session) {
		super(session);
	}

	/**
	 * Asks for count records of result set rsName from position start (from 1) and decodes the
	 * answer. A count running past postings (when postings > 0 and start is within them) is cut
	 * to the records there are. A start past them sends nothing from a search's Present (the
	 * piggy-backed ones were all); the session's present sends it and the target answers with a
	 * diagnostic. With postings 0 the request goes as it is. Diagnostics of the response are in errorCode and errorMsg;
	 * records that came are kept.
	 * @param esn element set name, or null
	 * @param syntax preferred record syntax (OID or name, see syntaxOID), or null
	 */
	public void doPresent(int refId, String rsName, int start, int count, int postings, String esn,
		String syntax, boolean decodeIntoBer) throws Diagnostic1, Exception {
		reset();
		this.decodeIntoBer = decodeIntoBer;
		if (postings > 0 && start > postings && this != session.present) {
			takeRecords(new DataDir(25, 2));
			return;
		}
		if (postings > 0 && start <= postings && start + count - 1 > postings)
			count = postings - start + 1;
		try {
			send(request(refId, rsName, start, count, esn, syntax));
		} catch (AccessControl a) {
			throw new Diagnostic1(102, "access control during Present");
		}
	}

	/**
	 * The encoded PresentRequest, for callers that send it themselves; the answer goes to
	 * Response. Records are then not decoded.
	 */
	public BerString Request(int refId, String rsName, int start, int count, String esn, String syntax) {
		decodeIntoBer = false;
		return new BerString(request(refId, rsName, start, count, esn, syntax));
	}

	/**
	 * Decodes a PresentResponse: a BerString (the encoded answer), or its DataDir.
	 */
	public void Response(Object response) throws Diagnostic1, Exception {
		reset();
		DataDir r;
		if (response instanceof BerString) {
			responseLength = ((BerString) response).record().length;
			r = new DataDir((BerString) response);
		} else
			r = (DataDir) response;
		response(r);
	}

	private DataDir request(int refId, String rsName, int start, int count, String esn, String syntax) {
		DataDir pdu = pdu(24, refId);
		pdu.add(31, 2, rsName);
		pdu.add(30, 2, start);
		pdu.add(29, 2, count);
		if (esn != null)
			pdu.add(19, 2).add(0, 2, esn);
		syntax = syntaxOID(syntax);
		if (syntax != null)
			pdu.addOID(104, 2, syntax);
		return pdu;
	}

	void response(DataDir r) throws Diagnostic1, Exception {
		expect(r, 25);
		nextResultSetPosition = getInt(r, 25, 0);
		presentStatus = getInt(r, 27, 0);
		takeRecords(r);
	}

	/**
	 * Takes the records of a search or present response: responseRecords [28] (NamePlusRecords),
	 * or the nonSurrogateDiagnostic [130] or multipleNonSurDiagnostics [205] into errorCode. The
	 * first surrogate diagnostic among the records goes to errorCode too.
	 */
	void takeRecords(DataDir r) {
		Vector recs = new Vector(), syntaxes = new Vector(), names = new Vector(), kinds = new Vector();
		DataDir d = r.find(28, 2);
		for (DataDir npr = d == null ? null : d.child(); npr != null; npr = npr.next()) {
			DataDir rec = npr.find(1, 2);
			rec = rec == null ? null : rec.child();
			if (rec == null)
				continue;
			if (rec.fldid() == 2) {
				if (errorCode == 0)
					setError(new Diagnostic1(rec));
				continue;
			}
			if (rec.fldid() != 1)
				continue;
			DataDir ext = rec.find(8, 0) != null ? rec.find(8, 0) : rec;
			DataDir single = ext.find(0, 2);
			byte[] octets = External.octets(ext);
			if (single != null && single.child() != null)
				recs.addElement(new BerString(single.child()));
			else if (octets != null)
				recs.addElement(new BerString(octets));
			else
				continue;
			kinds.addElement(Boolean.valueOf(single != null));
			syntaxes.addElement(External.oid(ext));
			names.addElement(npr.getData(0));
		}
		if ((d = r.find(130, 2)) != null || (d = r.find(205, 2)) != null)
			setError(new Diagnostic1(d));
		records = new BerString[recs.size()];
		recs.copyInto(records);
		recordSyntax = new String[recs.size()];
		syntaxes.copyInto(recordSyntax);
		dbNames = new String[recs.size()];
		names.copyInto(dbNames);
		asn1 = new boolean[recs.size()];
		for (int i = 0; i < asn1.length; i++)
			asn1[i] = ((Boolean) kinds.elementAt(i)).booleanValue();
		numberOfRecordsReturned = records.length;
		decodeRecords();
	}

	/**
	 * Rebuilds presentData from the records (decoded unless decoding was turned off).
	 */
	public void decodeRecords() {
		Vector v = new Vector();
		for (int i = 0; records != null && i < records.length; i++) {
			DbPresentData p = new DbPresentData(dbNames[i], decodeIntoBer ? decode(i) : records[i]);
			p.recordSyntax = recordSyntax[i];
			v.addElement(p);
		}
		presentData = v;
	}

	private Object decode(int i) {
		String syntax = recordSyntax[i];
		try {
			if (asn1[i] || BER_SYNTAX.equals(syntax))
				return new DataDir(records[i]);
			if (isMarc(syntax))
				return RecordHandler.getHandler("USMARC").toDataDir(records[i].record());
		} catch (Exception e) {
			Log.out.println(8, "Z39present.decode", "record " + (i + 1) + " of syntax " + syntax + " not decoded: " + e);
		}
		return records[i];
	}

	/** MARC syntaxes are 1.2.840.10003.5.1 to 5.99 (SUTRS, OPAC, GRS, XML ... are 100 and up). */
	private static boolean isMarc(String syntax) {
		if (syntax == null || !syntax.startsWith("1.2.840.10003.5."))
			return false;
		String arc = syntax.substring(16);
		return arc.length() <= 2 && arc.indexOf('.') < 0 && !arc.equals("0");
	}

	/**
	 * The OID of a record syntax given as an OID or by name (BER, USMARC, MARC21, UNIMARC, SUTRS,
	 * OPAC, GRS-1, XML; any case); null for null, "" or an unknown name.
	 */
	public static String syntaxOID(String syntax) {
		if (syntax == null || syntax.length() == 0)
			return null;
		if (Character.isDigit(syntax.charAt(0)))
			return syntax;
		for (int i = 0; i < SYNTAXES.length; i++)
			if (SYNTAXES[i][0].equalsIgnoreCase(syntax))
				return SYNTAXES[i][1];
		return null;
	}
}

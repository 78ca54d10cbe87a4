package ORG.fenrotra.z39;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

/**
 * An ASN.1 EXTERNAL (UNIVERSAL 8): an optional direct-reference OID and the encoding, here always
 * single-ASN1-type [0] holding a BER tree. The static helpers read any node laid out as an
 * EXTERNAL, whatever its tag ([4] in OtherInformation, [219] as a term ...).
 */
public class External extends DataDir
{
	/**
	 * An EXTERNAL with this OID holding content (a CharactersetNegotiation, an OtherInformation or
	 * any tree) as its single-ASN1-type.
	 */
	public External(String oid, DataDir content) {
		super(8, 0);
		if (oid != null)
			addOID(6, 0, oid);
		add(0, 2).daddDir(content);
	}

	/**
	 * Wraps plain information: a tree that is already an EXTERNAL is copied as it is, any other
	 * becomes the single-ASN1-type of an EXTERNAL without a direct reference.
	 */
	public External(DataDir dir) {
		super(8, 0);
		if (dir.fldid() == 8 && dir.asn1class() == 0)
			for (DataDir d = dir.child(); d != null; d = d.next())
				daddDir(d);
		else
			add(0, 2).daddDir(dir);
	}

	/** The node holding the EXTERNAL's parts: ext itself, or its UNIVERSAL 8 child when ext is an explicit tag. */
	private static DataDir parts(DataDir ext) {
		DataDir e = ext == null ? null : ext.find(8, 0);
		return e != null ? e : ext;
	}

	/** The direct-reference OID, or null. */
	public static String oid(DataDir ext) {
		DataDir d = parts(ext);
		d = d == null ? null : d.find(6, 0);
		return d == null ? null : d.getOID();
	}

	/**
	 * The content: the tree of a single-ASN1-type, or the octet-aligned bytes read as BER; null when
	 * there is none or the bytes are no BER.
	 */
	public static DataDir content(DataDir ext) {
		DataDir d = parts(ext);
		if (d == null)
			return null;
		DataDir c = d.find(0, 2);
		if (c != null)
			return c.child();
		c = d.find(1, 2);
		try {
			return c == null ? null : new DataDir(new BerString(c.data()));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The octet-aligned bytes, or null. */
	public static byte[] octets(DataDir ext) {
		DataDir d = parts(ext);
		d = d == null ? null : d.find(1, 2);
		return d == null ? null : d.data();
	}
}

package ORG.fenrotra.z39;

import ORG.fenrotra.ber.DataDir;

/**
 * Z39.50 OtherInformation ([201] SEQUENCE OF), built from externallyDefinedInfo entries.
 */
public class OtherInformation extends DataDir
{
	public OtherInformation() {
		super(201, 2);
	}

	/**
	 * Adds an entry whose information is the EXTERNAL ext ([4] IMPLICIT EXTERNAL).
	 */
	public void add(External ext) {
		DataDir info = add(16, 0).add(4, 2);
		for (DataDir d = ext.child(); d != null; d = d.next())
			info.daddDir(d);
	}

	/**
	 * The externallyDefinedInfo of the first entry of other ([201] or an implicitly retagged
	 * OtherInformation such as [203]) whose EXTERNAL has this OID; null if none.
	 */
	public static DataDir find(DataDir other, String oid) {
		for (DataDir e = other == null ? null : other.child(); e != null; e = e.next()) {
			DataDir info = e.find(4, 2);
			if (info != null && oid.equals(External.oid(info)))
				return info;
		}
		return null;
	}
}

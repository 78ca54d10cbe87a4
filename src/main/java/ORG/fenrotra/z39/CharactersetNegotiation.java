package ORG.fenrotra.z39;

import ORG.fenrotra.ber.DataDir;

/**
 * Character-set negotiation (1.2.840.10003.15.1, CharSetandLanguageNegotiation): with type 1 an
 * origin proposal [1], with type 2 a target response [2]. add names one ISO 10646 character set.
 */
public class CharactersetNegotiation extends DataDir
{
	private DataDir charSets;

	public CharactersetNegotiation(int type) {
		super(type, 2);
	}

	/**
	 * Proposes (or, in a response, selects) an ISO 10646 character set: collections OID (may be
	 * null) and encoding level OID, e.g. "1.0.10646.1.0.8" for UTF-8.
	 */
	public void add(String collections, String encodingLevel) {
		DataDir iso;
		if (fldid() == 1) {
			if (charSets == null)
				charSets = add(1, 2);
			iso = charSets.add(2, 2);
		} else
			iso = add(1, 2).add(2, 2);
		if (collections != null)
			iso.addOID(1, 2, collections);
		iso.addOID(2, 2, encodingLevel);
	}
}

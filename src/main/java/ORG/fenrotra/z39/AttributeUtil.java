package ORG.fenrotra.z39;

import ORG.fenrotra.ber.DataDir;

/**
 * Attribute lists as the short text the database back ends use: "u=4;s=2;t=1", letters for the
 * Bib-1 types use (u), relation (r), position (p), structure (s), truncation (t) and completeness
 * (c), the number for any other type.
 */
public class AttributeUtil
{
	/** The letter of each Bib-1 type, indexed by type. */
	static final String LETTERS = " urpstc";

	/**
	 * The text of the attribute elements starting at dir (an AttributeList [44] node or its first
	 * element and the elements after it); null for none.
	 */
	public static String getAttributes(DataDir dir) {
		if (dir != null && dir.fldid() != 16)
			dir = dir.child();
		StringBuffer sb = new StringBuffer();
		for (; dir != null; dir = dir.next()) {
			Attribute a = new Attribute(dir);
			if (sb.length() > 0)
				sb.append(';');
			if (a.type > 0 && a.type < LETTERS.length())
				sb.append(LETTERS.charAt(a.type));
			else
				sb.append(a.type);
			sb.append('=').append(a.value);
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	/**
	 * Appends to list (an AttributeList [44]) one AttributeElement for each "key=value" of text,
	 * the keys being the letters above, a type number, "newtonId" (type 127) or "weight" (type 5 of
	 * the product's attribute set 1.2.840.10003.3.3); pairs are separated by ';', text without '='
	 * is skipped. Returns false if a pair has no number as its value or an unknown key.
	 */
	public static boolean toAttributeList(String text, DataDir list) {
		java.util.StringTokenizer st = new java.util.StringTokenizer(text, ";");
		while (st.hasMoreTokens()) {
			String pair = st.nextToken().trim();
			int eq = pair.indexOf('=');
			if (eq < 0)
				continue;
			Attribute a;
			try {
				String key = pair.substring(0, eq);
				a = new Attribute(0, Integer.parseInt(pair.substring(eq + 1).trim()));
				if (key.length() == 1 && LETTERS.indexOf(key.charAt(0)) > 0)
					a.type = LETTERS.indexOf(key.charAt(0));
				else if (key.equals("newtonId"))
					a.type = 127;
				else if (key.equals("weight")) {
					a.type = 5;
					a.set = "1.2.840.10003.3.3";
				} else
					a.type = Integer.parseInt(key);
			} catch (RuntimeException e) {
				return false;
			}
			list.add(a.toDataDir());
		}
		return true;
	}
}

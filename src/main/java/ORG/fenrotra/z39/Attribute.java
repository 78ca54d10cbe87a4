package ORG.fenrotra.z39;

import ORG.fenrotra.ber.DataDir;

/**
 * One attribute of a Type-1/101 query or scan: attribute set OID, type and numeric value. The set
 * is interned (callers compare it with ==); it is null when the element names none, meaning the
 * query's own set (normally Bib-1).
 */
public class Attribute
{
	public String set;
	public int type;
	public int value;

	public Attribute(int type, int value) {
		this.type = type;
		this.value = value;
	}

	/**
	 * Decodes an AttributeElement: attributeSet [1], attributeType [120], numeric value [121]. A
	 * complex value ([224]) leaves value 0.
	 */
	public Attribute(DataDir element) {
		for (DataDir d = element.child(); d != null; d = d.next()) {
			if (d.fldid() == 1)
				set = d.getOID().intern();
			else if (d.fldid() == 120)
				type = d.getInt();
			else if (d.fldid() == 121)
				value = d.getInt();
		}
	}

	/**
	 * The AttributeElement (a SEQUENCE) of this attribute.
	 */
	public DataDir toDataDir() {
		DataDir d = new DataDir(16, 0);
		if (set != null)
			d.addOID(1, 2, set);
		d.add(120, 2, type);
		d.add(121, 2, value);
		return d;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Attribute))
			return false;
		Attribute a = (Attribute) o;
		return a.type == type && a.value == value && (a.set == null ? set == null : a.set.equals(set));
	}

	public int hashCode() {
		return type * 1000 + value;
	}

	public String toString() {
		return (set != null ? set + ":" : "") + type + "=" + value;
	}
}

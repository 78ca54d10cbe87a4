package ORG.fenrotra.xml.util;

/**
 ** Qualified name of an element or attribute, such as "RDF:Value".
 ** Namespaces are used only as prefixes, so the name is kept as one string
 ** and toString is the way names are compared.
 **/
public class Name {
	private String qname;

	private Name(String qname) {
		this.qname = qname;
	}

	/**
	 ** @param qname the qualified name, prefix included.
	 **/
	public static Name create(String qname) {
		return new Name(qname);
	}

	/**
	 ** @param local the local part, e.g. "Value".
	 ** @param prefix the prefix, e.g. "RDF"; null for none.
	 **/
	public static Name create(String local, String prefix) {
		if (prefix == null || prefix.length() == 0)
			return new Name(local);
		return new Name(prefix + ":" + local);
	}

	public String toString() {
		return qname;
	}
}

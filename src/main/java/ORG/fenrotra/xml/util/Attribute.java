package ORG.fenrotra.xml.util;

/**
 ** One attribute of an Element: its Name and its value (a String in practice).
 **/
public class Attribute {
	private Name name;
	private Object value;

	public Attribute(Name name, Object value) {
		this.name = name;
		this.value = value;
	}

	public Name getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}

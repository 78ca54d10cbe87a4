package ORG.fenrotra.xml.om;

import ORG.fenrotra.xml.util.Attribute;
import ORG.fenrotra.xml.util.Name;

import java.nio.charset.CharsetEncoder;
import java.util.Enumeration;
import java.util.Vector;

/**
 ** One node of a Document. The type numbers are ELEMENT 0, PCDATA 1,
 ** COMMENT 2, DOCUMENT 3, DTD 4, PI 5, CDATA 6, ENTITY 7, NOTATION 8,
 ** ELEMENTDECL 9, NAMESPACE 10, ENTITYREF 11, WHITESPACE 12,
 ** INCLUDESECTION 13, IGNORESECTION 14; the parser makes only ELEMENT and
 ** PCDATA nodes (CDATA sections arrive as PCDATA text).
 ** An ELEMENT has a tag Name, ordered children and ordered attributes; a
 ** text node has no tag Name, only text. Elements compare by identity.
 **/
public class Element {
	private int type;
	private Name tag;
	private String text;
	private Element parent = null;
	private Vector children = new Vector();
	private Vector attributes = new Vector();

	Element(int type, Name tag, String text) {
		this.type = type;
		this.tag = tag;
		this.text = (text == null) ? "" : text;
	}

	public int getType() {
		return type;
	}

	/**
	 ** @return the tag, or null for a text node.
	 **/
	public Name getTagName() {
		return tag;
	}

	/**
	 ** @return the text of a text node; for an ELEMENT, the text of all its
	 ** descendants joined in order ("" if none). Never null.
	 **/
	public String getText() {
		if (type != 0)
			return text;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < children.size(); i++)
			sb.append(((Element)children.elementAt(i)).getText());
		return sb.toString();
	}

	public void setText(String text) {
		this.text = (text == null) ? "" : text;
	}

	/**
	 ** @return the parent, or null for the root or a detached node.
	 **/
	public Element getParent() {
		return parent;
	}

	public int numElements() {
		return children.size();
	}

	/**
	 ** @return child i, or null when i is out of range.
	 **/
	public Element getChild(int i) {
		if (i < 0 || i >= children.size())
			return null;
		return (Element)children.elementAt(i);
	}

	/**
	 ** @return the children, as a snapshot: callers add and remove children
	 ** while enumerating.
	 **/
	public Enumeration getElements() {
		return ((Vector)children.clone()).elements();
	}

	/**
	 ** Adds c right after the child "after". With after null, c is appended;
	 ** with an after that is not a child (callers pass the element itself),
	 ** c is inserted first. c is first detached from any parent it has.
	 **/
	public void addChild(Element c, Element after) {
		if (c.parent != null)
			c.parent.removeChild(c);
		int pos = (after == null) ? children.size() : children.indexOf(after) + 1;
		children.insertElementAt(c, pos);
		c.parent = this;
	}

	/**
	 ** Adds c at position pos; pos -1 (the only value callers pass) appends.
	 ** The last argument is unused.
	 **/
	public void addChild(Element c, int pos, int reserved) {
		if (pos < 0 || pos > children.size())
			addChild(c, null);
		else
			addChild(c, pos == 0 ? this : (Element)children.elementAt(pos - 1));
	}

	/**
	 ** Detaches c, if it is a child; it may then be added elsewhere.
	 **/
	public void removeChild(Element c) {
		if (children.removeElement(c))
			c.parent = null;
	}

	public int numAttributes() {
		return attributes.size();
	}

	/**
	 ** @return the Attributes in order, as a snapshot: callers set and
	 ** remove attributes while enumerating.
	 **/
	public Enumeration getAttributes() {
		return ((Vector)attributes.clone()).elements();
	}

	/**
	 ** @param qname qualified name, e.g. "RDF:Type".
	 ** @return the value, or null if there is no such attribute.
	 **/
	public Object getAttribute(String qname) {
		int i = indexOfAttribute(qname);
		return (i < 0) ? null : ((Attribute)attributes.elementAt(i)).getValue();
	}

	public void setAttribute(String qname, Object value) {
		setAttribute(Name.create(qname), value);
	}

	/**
	 ** Replaces the value of the attribute of that name, keeping its place,
	 ** or adds the attribute at the end.
	 **/
	public void setAttribute(Name name, Object value) {
		int i = indexOfAttribute(name.toString());
		if (i < 0)
			attributes.addElement(new Attribute(name, value));
		else
			attributes.setElementAt(new Attribute(name, value), i);
	}

	public void removeAttribute(Name name) {
		int i = indexOfAttribute(name.toString());
		if (i >= 0)
			attributes.removeElementAt(i);
	}

	private int indexOfAttribute(String qname) {
		for (int i = 0; i < attributes.size(); i++) {
			if (((Attribute)attributes.elementAt(i)).getName().toString().equals(qname))
				return i;
		}
		return -1;
	}

	/**
	 ** Writes this node as XML. In pretty style each child of an element goes
	 ** on its own line, indented two spaces more than its parent, and the end
	 ** tag goes on its own line at the parent's indent; an element holding
	 ** text is written on one line so its text is kept exactly. A childless
	 ** root still gets its end tag alone on a line, which record readers
	 ** look for.
	 **/
	void write(StringBuffer sb, String indent, boolean pretty, CharsetEncoder enc) {
		if (tag == null) {
			if (type == 6)
				sb.append("<![CDATA[").append(text).append("]]>");
			else
				escape(sb, text, false, enc);
			return;
		}
		sb.append('<').append(tag);
		for (int i = 0; i < attributes.size(); i++) {
			Attribute att = (Attribute)attributes.elementAt(i);
			sb.append(' ').append(att.getName()).append("=\"");
			escape(sb, String.valueOf(att.getValue()), true, enc);
			sb.append('"');
		}
		if (children.size() == 0 && !(pretty && parent == null)) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		boolean inline = !pretty;
		for (int i = 0; i < children.size(); i++) {
			if (((Element)children.elementAt(i)).tag == null)
				inline = true;
		}
		for (int i = 0; i < children.size(); i++) {
			if (!inline)
				sb.append('\n').append(indent).append("  ");
			((Element)children.elementAt(i)).write(sb, indent + "  ", !inline, enc);
		}
		if (!inline)
			sb.append('\n').append(indent);
		sb.append("</").append(tag).append('>');
	}

	/**
	 ** Escapes markup characters, and writes a character the encoding cannot
	 ** hold as a character reference. CR (and in attributes also LF and
	 ** TAB) is written as a reference so a parser does not normalise it.
	 **/
	private static void escape(StringBuffer sb, String s, boolean attr, CharsetEncoder enc) {
		for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i))) {
			int c = s.codePointAt(i);
			if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '&')
				sb.append("&amp;");
			else if (attr && c == '"')
				sb.append("&quot;");
			else if (c == '\r' || (attr && (c == '\n' || c == '\t')))
				sb.append("&#").append(c).append(';');
			else if (c < 128 || enc.canEncode(new String(Character.toChars(c))))
				sb.appendCodePoint(c);
			else
				sb.append("&#").append(c).append(';');
		}
	}
}

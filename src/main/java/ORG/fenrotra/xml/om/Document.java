package ORG.fenrotra.xml.om;

import ORG.fenrotra.xml.parser.ParseException;
import ORG.fenrotra.xml.util.Name;
import ORG.fenrotra.xml.util.XMLOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 ** An XML document: one root Element, a factory for Elements, and load and
 ** save. Elements made by createElement(type) or createElement(type, tag)
 ** are not attached to anything until added.
 **/
public class Document {
	private Element root = null;
	/**
	 ** Every caller that sets an encoding sets "ASCII", and the record readers
	 ** pass each byte on as one character, so ASCII (non-ASCII characters as
	 ** character references) is also the default.
	 **/
	private String encoding = "ASCII";
	private int style = 0;

	public Element getRoot() {
		return root;
	}

	/**
	 ** Makes el the root. after is ignored: a document has one root.
	 **/
	public void addChild(Element el, Element after) {
		root = el;
	}

	/**
	 ** Makes el the root. The position arguments are ignored.
	 **/
	public void addChild(Element el, int pos, int reserved) {
		root = el;
	}

	/**
	 ** @param type 1 (PCDATA) or 6 (CDATA); the text is set later by setText.
	 **/
	public Element createElement(int type) {
		return new Element(type, null, null);
	}

	public Element createElement(int type, String tag) {
		return new Element(type, tag == null ? null : Name.create(tag), null);
	}

	/**
	 ** Creates an Element and appends it to parent, unless parent is null.
	 ** Text nodes (type 1) take text and a null tag.
	 **/
	public Element createElement(Element parent, int type, Name tag, String text) {
		Element el = new Element(type, tag, text);
		if (parent != null)
			parent.addChild(el, null);
		return el;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 ** @param style XMLOutputStream.PRETTY, or 0 for all on one line.
	 **/
	public void setOutputStyle(int style) {
		this.style = style;
	}

	public XMLOutputStream createOutputStream(OutputStream out) {
		return new XMLOutputStream(out);
	}

	/**
	 ** Writes the root element and a newline, then flushes. No XML
	 ** declaration is written, so the first line is the root's start tag and
	 ** several documents saved to one stream can be read back one by one.
	 **/
	public void save(XMLOutputStream out) throws IOException {
		Charset cs = Charset.forName(encoding);
		StringBuffer sb = new StringBuffer();
		if (root != null)
			root.write(sb, "", style == XMLOutputStream.PRETTY, cs.newEncoder());
		sb.append('\n');
		out.write(sb.toString().getBytes(cs));
		out.flush();
	}

	/**
	 ** Parses the stream and makes its top element the root. Each byte is
	 ** read as one character (ISO-8859-1), whatever the XML declaration says,
	 ** since callers hand in strings through StringBufferInputStream.
	 ** Names are kept as written (prefixes are not resolved), and text that
	 ** is only whitespace is dropped.
	 **/
	public void load(InputStream in) throws ParseException {
		final Element[] top = new Element[1];
		try {
			SAXParserFactory f = SAXParserFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser p = f.newSAXParser();
			p.parse(new InputSource(new InputStreamReader(in, "ISO-8859-1")), new DefaultHandler() {
				Element cur = null;
				StringBuffer text = new StringBuffer();

				public void startElement(String uri, String local, String qname, Attributes atts) {
					flushText();
					Element el = new Element(0, Name.create(qname), null);
					for (int i = 0; i < atts.getLength(); i++)
						el.setAttribute(atts.getQName(i), atts.getValue(i));
					if (cur == null)
						top[0] = el;
					else
						cur.addChild(el, null);
					cur = el;
				}

				public void endElement(String uri, String local, String qname) {
					flushText();
					cur = cur.getParent();
				}

				public void characters(char[] ch, int start, int length) {
					text.append(ch, start, length);
				}

				private void flushText() {
					if (cur != null && text.toString().trim().length() > 0)
						cur.addChild(new Element(1, null, text.toString()), null);
					text.setLength(0);
				}
			});
		} catch (org.xml.sax.SAXException e) {
			throw new ParseException(e.toString());
		} catch (Exception e) {
			throw new ParseException("XML load failed: " + e);
		}
		root = top[0];
	}
}

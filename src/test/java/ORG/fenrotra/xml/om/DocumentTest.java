/*
 * Checks the XML object model by loading byte strings through load, walking the resulting Element
 * tree and writing it back through save, which sets ASCII encoding and pretty output. The
 * round-trip test ties both helpers together: text that is read, written and read again must give
 * the same output and the same character data. The other tests build trees directly with
 * createElement and addChild to check child order, parent links, attribute replacement and removal
 * during enumeration, and that malformed input raises ParseException.
 */
package ORG.fenrotra.xml.om;

import static org.junit.jupiter.api.Assertions.*;

import ORG.fenrotra.xml.parser.ParseException;
import ORG.fenrotra.xml.util.Attribute;
import ORG.fenrotra.xml.util.Name;
import ORG.fenrotra.xml.util.XMLOutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import org.junit.jupiter.api.Test;

/**
 * The XML rules the record editor and converters rely on.
 */
class DocumentTest {

	private static Document load(String xml) throws Exception {
		Document doc = new Document();
		// Each char below 256, such as the é in the round-trip test, becomes exactly one byte
		// here.
		doc.load(new ByteArrayInputStream(xml.getBytes("ISO-8859-1")));
		return doc;
	}

	private static String save(Document doc) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// ASCII output is what makes the é come out as the reference &#233; that the round-trip
		// test checks for.
		doc.setEncoding("ASCII");
		doc.setOutputStyle(XMLOutputStream.PRETTY);
		doc.save(doc.createOutputStream(baos));
		// Decoding as ISO-8859-1 maps each byte to one char, so any byte above 127 would show up
		// as a char that the ASCII-only check rejects.
		return baos.toString("ISO-8859-1");
	}

	@Test
	void loadSaveLoadRoundTrip() throws Exception {
		String in = "<rec>\n  <DC:title RDF:Type=\"a&amp;b\">Caf\u00e9 &lt;x&gt;  </DC:title>\n"
			+ "  <DC:note>one&#13;\ntwo<![CDATA[<b>]]></DC:note>\n  <empty/>\n</rec>";
		Document doc = load(in);
		Element root = doc.getRoot();
		assertEquals("rec", root.getTagName().toString());
		assertEquals(3, root.numElements(), "whitespace-only text is dropped");
		Element title = root.getChild(0);
		assertEquals("a&b", title.getAttribute("RDF:Type"));
		// Text inside an element is a child node of type 1 with no tag name, and it keeps its
		// trailing two spaces because only whitespace-only text is dropped.
		assertEquals(1, title.getChild(0).getType());
		assertNull(title.getChild(0).getTagName());
		assertEquals("Caf\u00e9 <x>  ", title.getText());
		// &#13; becomes a real carriage return before the literal newline, and the CDATA content
		// is joined to the surrounding text as one string.
		assertEquals("one\r\ntwo<b>", root.getChild(1).getText());

		String out = save(doc);
		assertTrue(out.startsWith("<rec>\n"), out);
		assertTrue(out.endsWith("\n</rec>\n"), "root end tag alone on a line at column 0: " + out);
		assertTrue(out.contains("Caf&#233; &lt;x&gt;  </DC:title>"), out);
		assertTrue(out.chars().allMatch(c -> c < 128), "ASCII only");
		// The reloaded output must save to the identical string, and the note's carriage return
		// must be written in a form the parser reads back.
		assertEquals(out, save(load(out)));
		assertEquals("one\r\ntwo<b>", load(out).getRoot().getChild(1).getText());
	}

	@Test
	void repeatedSaveOnOneStreamAppendsAndFlushes() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Document doc = new Document();
		doc.addChild(doc.createElement(0, "DublinCore"), null);
		doc.setOutputStyle(XMLOutputStream.PRETTY);
		// Through BufferedOutputStream, bytes reach baos only if save flushes, and two saves on
		// one XMLOutputStream append two whole documents.
		XMLOutputStream out = doc.createOutputStream(new BufferedOutputStream(baos));
		doc.save(out);
		doc.save(out);
		assertEquals("<DublinCore>\n</DublinCore>\n<DublinCore>\n</DublinCore>\n", baos.toString());
	}

	@Test
	void addChildPositions() {
		Document doc = new Document();
		Element p = doc.createElement(0, "p");
		// Trace: a and b are appended in creation order (a b); c goes after a (a c b); passing the
		// parent p itself puts d first (d a c b); -1 appends e (d a c b e).
		Element a = doc.createElement(p, 0, Name.create("a"), null);
		Element b = doc.createElement(p, 0, Name.create("b", "X"), null);
		Element c = doc.createElement(0, "c");
		p.addChild(c, a);
		Element d = doc.createElement(0, "d");
		p.addChild(d, p);
		Element e = doc.createElement(0, "e");
		p.addChild(e, -1, 0);
		assertEquals("d a c X:b e", names(p));
		assertSame(p, c.getParent());
		// Index 5 is one past the last of the five children and gives null, not an exception.
		assertNull(p.getChild(5));

		p.removeChild(a);
		assertNull(a.getParent());
		// Inserting after e, the last child, puts a at the end: d c X:b e a.
		p.addChild(a, e);
		assertEquals("d c X:b e a", names(p));
		// Removing children while enumerating them must still reach every one; the count of zero
		// checks that none is skipped.
		for (Enumeration en = p.getElements(); en.hasMoreElements();)
			p.removeChild((Element)en.nextElement());
		assertEquals(0, p.numElements());
	}

	private static String names(Element p) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < p.numElements(); i++)
			sb.append(i > 0 ? " " : "").append(p.getChild(i).getTagName());
		return sb.toString();
	}

	@Test
	void attributeSetReplaceRemove() {
		Element el = new Document().createElement(0, "x");
		el.setAttribute("RDF:Value", "1");
		el.setAttribute(Name.create("id", "MANTIS"), "2");
		// Name.create takes the local name and then the prefix, so this is the same attribute as
		// "RDF:Value" and replaces the 1 instead of adding a third.
		el.setAttribute(Name.create("Value", "RDF"), "3");
		assertEquals(2, el.numAttributes());
		assertEquals("3", el.getAttribute("RDF:Value"));
		for (Enumeration en = el.getAttributes(); en.hasMoreElements();) {
			Attribute att = (Attribute)en.nextElement();
			if (att.getName().toString().equals("RDF:Value"))
				el.removeAttribute(att.getName());
		}
		assertNull(el.getAttribute("RDF:Value"));
		assertEquals("2", el.getAttribute("MANTIS:id"));
	}

	@Test
	void badXmlThrowsParseException() {
		// An end tag that does not match the open element is an error, and so is a second root
		// element.
		assertThrows(ParseException.class, () -> load("<rec><a></rec>"));
		assertThrows(ParseException.class, () -> load("<rec/><rec/>"));
	}
}

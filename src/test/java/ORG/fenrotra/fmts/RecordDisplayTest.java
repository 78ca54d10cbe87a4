package ORG.fenrotra.fmts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.obi.MarcCatalogBriefFmt;
import ORG.fenrotra.fmts.obi.MarcCatalogFullFmt;
import ORG.fenrotra.fmts.obi.MarcCatalogMultiFullFmt;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.webz.DisplayUserData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The record formatters on records made here: the MARC catalogue class formatters (brief and
 * full), a display rule file with several rules, and Latin-1 letters turned into character
 * entities on the way.
 */
class RecordDisplayTest {

	@TempDir
	static Path dir;
	static UserStateObject user;

	@BeforeAll
	static void session() {
		UserStateObject.setTempDirRoot(dir.toString());
		UserStateObject.setLogDir(dir.toString());
		user = new UserStateObject("display-test");
		user.put("StyleTable", new StyleTable(5));
		user.put("context", "sessionid=S1");
		user.put("resultset", "4");
		// the records' result set, as the formatting gadget (FormatRecords) gives it
		DisplayUserData.get(user).resultset = "4";
	}

	/** A MARC record as the databases hold it: field id = tag, subfield a = 1, indicators in 0. */
	static DataDir book(String author, String title, String date, String subject) {
		DataDir rec = new DataDir(0, 1);
		rec.add(1, 2, "bk0042");
		field(rec, 100, "1 ", author);
		field(rec, 245, "10", title);
		DataDir f = field(rec, 260, "  ", "Lindford :");
		f.add(3, 2, date.getBytes(StandardCharsets.ISO_8859_1));
		field(rec, 650, " 0", subject);
		return rec;
	}

	static DataDir field(DataDir rec, int tag, String ind, String a) {
		DataDir f = rec.add(tag, 1);
		f.add(0, 2, ind.getBytes(StandardCharsets.ISO_8859_1));
		f.add(1, 2, a.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	static Vector records(DataDir... recs) {
		Vector v = new Vector();
		for (DataDir r : recs)
			v.addElement(r);
		return v;
	}

	/** Brief: numbered title linked to its full record, and the author; é becomes &#233;. */
	@Test
	void marcCatalogBrief() {
		String out = new MarcCatalogBriefFmt().doFormat(user, records(
			book("Dupr\u00e9, Ana,", "Caf\u00e9 songs.", "1999.", "Coffee."),
			book("Grey, Tomas,", "River maps.", "2004.", "Rivers.")));
		assertTrue(out.contains(">Caf&#233; songs.</a>"), out);
		assertTrue(out.contains("Dupr&#233;, Ana,"), out);
		assertTrue(out.contains("/WebZ/FETCH?sessionid=S1&recno=2&resultset=4&format=F"), out);
		assertTrue(out.indexOf("1.") < out.indexOf("Caf&#233;") && out.indexOf("2.") < out.indexOf("River maps."), out);
		assertFalse(out.contains("\u00e9"), out);
	}

	/** Full: labelled fields, the publication joined, author and subject linked to searches. */
	@Test
	void marcCatalogFull() {
		String out = new MarcCatalogFullFmt().doFormat(user, records(book("Grey, Tomas,", "River maps.", "2004.", "Rivers.")));
		assertTrue(out.contains("<i>Title</i>") && out.contains("River maps."), out);
		assertTrue(out.contains("<i>Publication</i>") && out.contains("Lindford : 2004."), out);
		assertTrue(out.contains("termsrch-au%3A=Grey%5C%2C+Tomas%5C%2C") && out.contains(">Grey, Tomas,</a>"), out);
		assertTrue(out.contains("termsrch-sh%3A=Rivers.") && out.contains(">Rivers.</a>"), out);
	}

	/** Multi full: each labelled row is closed once; a record without 653 adds no stray row end. */
	@Test
	void marcCatalogMultiFullClosesEachRowOnce() {
		String out = new MarcCatalogMultiFullFmt().doFormat(user, records(book("Grey, Tomas,", "River maps.", "2004.", "Rivers.")));
		assertEquals(out.split("<tr>", -1).length, out.split("</tr>", -1).length, out);
	}

	/**
	 * A rule file: the record number (from 5), the title linked to FETCH, a labelled field, an
	 * author linked to an author search, a year, and ILL data kept in the session. The wrappers
	 * come from the caller; a gap in the rule numbers ends the rules.
	 */
	@Test
	void rulesFileFormatsRecords() throws Exception {
		Path rules = Files.writeString(dir.resolve("rules.ini"), String.join("\n",
			"[brief]", "characterset = ASCII", "rule1 = Number", "rule2 = TitleLink", "rule3 = Author",
			"rule4 = Subject", "rule5 = Ill", "rule7 = Year",
			"[Number]", "class = ORG.fenrotra.fmts.rules.AddRecordNumber",
			"[TitleLink]", "class = ORG.fenrotra.fmts.rules.AddFetchAnchor", "field1 = 245|a", "nextpage = html/full.html",
			"[Author]", "displayname = By", "field1 = 100|a(idx='au=')",
			"[Subject]", "displayname = Subject", "field1 = 650|a",
			"[Ill]", "class = ORG.fenrotra.fmts.rules.AddILLData", "illEntity = BibTitle", "field1 = 245|a",
			"[Year]", "displayname = Year", "field1 = 260|c", ""), StandardCharsets.ISO_8859_1);
		RulesBasedDisplayGenerator gen = new RulesBasedDisplayGenerator();
		gen.init(new IniFile(rules.toString()), "brief");
		DisplayUserData ud = DisplayUserData.get(user);
		// wrapper names in lower case, as the display gadget reads them from a style file
		ud.wrapperData = new DataPairs();
		ud.wrapperData.addElement("beforerecordnumber", "<p>");
		ud.wrapperData.addElement("afterrecordnumber", ". ");
		ud.wrapperData.addElement("beforefieldlabel", "<b>");
		ud.wrapperData.addElement("afterfieldlabel", "</b>: ");
		ud.wrapperData.addElement("fieldtrailer", "<br>");

		String out = gen.generate(records(book("Grey, Tomas", "River maps", "2004.", "Rivers"),
			book("Dupr\u00e9, Ana", "Caf\u00e9 songs", "1999.", "Coffee")), 5, ud);
		assertTrue(out.startsWith("<p>5. <a href=\"&StyleTable.defaults.FetchCommand;?&context;&recno=5&resultset=4"
			+ "&format=F&next=html/full.html"), out);
		assertTrue(out.contains(">River maps</a>"), out);
		assertTrue(out.contains("<b>By</b>: <a href=") && out.contains("termsrch-au%3D=Grey%5C%2C+Tomas") && out.contains(">Grey, Tomas</a>"), out);
		assertTrue(out.contains("<b>Subject</b>: Rivers<br>"), out);
		assertTrue(out.contains("<p>6. ") && out.contains(">Caf&#233; songs</a>") && out.contains(">Dupr&#233;, Ana</a>"), out);
		assertFalse(out.contains("Year"), out);
		// the ILL rule keeps the last record's title for the ILL form; without a label it shows nothing
		assertEquals("Caf&#233; songs", user.get("BibTitle"));
		assertEquals(2, out.split("Caf&#233; songs").length - 1 + out.split(">River maps<").length - 1);
	}

	/** A linked field that asks for one second indicator keeps every field that has it, not only the last. */
	@Test
	void indicatorRuleKeepsEveryMatchingField() throws Exception {
		Path rules = Files.writeString(dir.resolve("ind.ini"), String.join("\n",
			"[brief]", "characterset = ASCII", "rule1 = Subject",
			"[Subject]", "displayname = Subject", "field1 = 650(ind2='0' idx='su:')|a", ""), StandardCharsets.ISO_8859_1);
		RulesBasedDisplayGenerator gen = new RulesBasedDisplayGenerator();
		gen.init(new IniFile(rules.toString()), "brief");
		DataDir rec = book("Grey, Tomas", "River maps", "2004.", "Rivers");
		field(rec, 650, " 0", "Maps");
		String out = gen.generate(records(rec), 1, DisplayUserData.get(user));
		assertTrue(out.contains(">Rivers</a>") && out.contains(">Maps</a>"), out);
	}

	/** An 856 rule writes the URL in plain text output as well as in HTML, where it is the link. */
	@Test
	void urlRuleWritesTheUrlWithAndWithoutHtml() throws Exception {
		DataDir rec = book("Grey, Tomas", "River maps", "2004.", "Rivers");
		rec.add(856, 1).add(21, 2, "http://example.org/maps".getBytes(StandardCharsets.ISO_8859_1));
		for (String html : new String[] { "true", "false" }) {
			Path rules = Files.writeString(dir.resolve("url" + html + ".ini"), String.join("\n",
				"[brief]", "characterset = ASCII", "doHtmlDiacritics = " + html, "rule1 = Url",
				"[Url]", "class = ORG.fenrotra.fmts.rules.Add856", "displayname = Online", "field1 = 856/u", ""),
				StandardCharsets.ISO_8859_1);
			RulesBasedDisplayGenerator gen = new RulesBasedDisplayGenerator();
			gen.init(new IniFile(rules.toString()), "brief");
			String out = gen.generate(records(rec), 1, DisplayUserData.get(user));
			assertTrue(out.contains("http://example.org/maps</a>") == html.equals("true")
				&& out.contains("http://example.org/maps"), out);
		}
	}
}

/*
 * Runs text queries through Z3958Parser, set up with index maps read from an ini, and compares the
 * postfix text that rpn writes. Each term appears as term/u=use;s=structure;, optionally followed
 * by r= or t=, and each operator comes after its operands. The class also checks parse errors, the
 * index lists and restrictor values, and attributes written back out with toIniString and read
 * again.
 */
package ORG.fenrotra.qparse;

import static org.junit.jupiter.api.Assertions.*;

import ORG.fenrotra.util.IniFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Text queries through Z3958Parser, as DbNewton and DbLock run them, give the postfix strings the
 * search code reads; the index maps come from a database ini.
 */
class Z3958ParserTest {

	/**
	 * Title is the default map and carries the normalizer, Year is the only map that takes ranges,
	 * Subject allows truncation 101, and restrictor1 gives a value with no label.
	 */
	static final String INI = String.join("\n",
		"[attributes]",
		"1.2.840.10003.3.1 = BIB1attributes",
		"[BIB1attributes]",
		"map0 = Title", "map1 = TitlePhrase", "map2 = Author", "map3 = Year", "map4 = Subject",
		"defaultSearch = Title",
		"stopwords = \"the a\"",
		"[Title]",
		"abbrev = ti:", "use = 4", "structure = 2", "alternateId = 3",
		"normalizer = ORG.fenrotra.qnorm.DDCTermNormalizer",
		"[TitlePhrase]",
		"abbrev = ti=", "use = 4", "structure = 1", "alternateId = 5",
		"[Author]",
		"abbrev = au:", "use = 1003", "structure = 2", "alternateId = 6",
		"[Year]",
		"abbrev = yr:", "use = 31", "structure = 5", "alternateId = 7", "range = true",
		"[Subject]",
		"abbrev = su=", "use = 21", "structure = 1", "allow101Truncation = true",
		"restrictor0 = English:eng", "restrictor1 = fre",
		"[IndexLists]",
		"tabbar = Author, ti=",
		"browse = phrases",
		"");

	@TempDir
	static Path dir;
	static DbAttributes attrs;

	@BeforeAll
	static void load() throws Exception {
		Path ini = dir.resolve("db.ini");
		Files.writeString(ini, INI);
		attrs = new DbAttributes("attributes", new IniFile(ini.toString()), false);
	}

	/**
	 * With polish 0 terms stay as typed; with 1 they go through the map's normalizer, as the test
	 * of polish one shows.
	 */
	static String rpn(String query, int polish) throws ParseException {
		Z3958Parser parser = new Z3958Parser(Util.escapedByteArrayInputStream(query));
		parser.setUp(attrs, null, polish);
		return parser.Start().rpn(new StringBuffer()).toString();
	}

	@Test
	void queryFormsGiveThePostfixTheSearchCodeReads() throws Exception {
		assertEquals("cat/u=4;s=2; smith/u=1003;s=2; and ", rpn("ti cat and au smith", 0));
		assertEquals("\"big cat\"/u=4;s=1; ", rpn("ti= \"big cat\"", 0));
		// A range is written as [low,high] with r=104, and spaces around the dash are accepted.
		assertEquals("[1990,2000]/u=31;s=5;r=104; ", rpn("yr 1990 - 2000", 0));
		assertEquals("cat/u=4;s=2; dog/u=4;s=2; w2  ", rpn("ti cat w2 dog", 0));
		// Question marks map to t values: trailing gives 1, leading gives 2, both give 3, and
		// embedded ? or # gives 104. A trailing # on Subject gives 101, and an escaped \? is a
		// literal character with no t value.
		assertEquals("cat/u=4;s=2;t=1; ", rpn("ti cat?", 0));
	}

	@Test
	void unknownIndexDanglingOperatorAndBadRangesGiveParseException() {
		assertEquals("Unknown index: zz:",
			assertThrows(ParseException.class, () -> rpn("zz: cat", 0)).getMessage());
		// A trailing operator is reported by the generated parser as an unexpected <EOF>.
		assertTrue(assertThrows(ParseException.class, () -> rpn("ti cat and", 0))
			.getMessage().startsWith("Encountered \"<EOF>\""));
		assertThrows(ParseException.class, () -> rpn("ti cat w", 0));
		assertEquals("Index ti: does not take ranges",
			assertThrows(ParseException.class, () -> rpn("ti cat - dog", 0)).getMessage());
		assertEquals("Error: Truncation of range endpoint",
			assertThrows(ParseException.class, () -> rpn("yr 199? - 2000", 0)).getMessage());
		// An unclosed quote fails in the tokenizer, so the error is TokenMgrError, not
		// ParseException.
		assertThrows(TokenMgrError.class, () -> rpn("ti \"cat", 0));
	}

	@Test
	void labelsOperatorsGroupsAndTruncation() throws Exception {
		// no label: default map; operators left to right; side by side: default operator
		assertEquals("a/u=4;s=2; b/u=4;s=2; and c/u=4;s=2; or d/u=1003;s=2; and ",
			rpn("a AND b or c au d", 0));
		// several words: the label goes before each and stop words go; on a phrase map, one phrase
		assertEquals("big/u=4;s=2; cat/u=4;s=2; and ", rpn("ti the big cat", 0));
		// On the structure-1 map the words are joined into one quoted phrase.
		assertEquals("\"big cat\"/u=4;s=1; ", rpn("ti= big cat", 0));
		assertEquals("cat/u=4;s=2; dog/u=4;s=2; or smith/u=1003;s=2; not ",
			rpn("ti (cat or dog) not au smith", 0));
		// relations on a rangeable map; elsewhere lt/le/gt/ge are words
		assertEquals("1990/u=31;s=5;r=5; ", rpn("yr gt 1990", 0));
		// On a map without ranges, le is an ordinary word and is written in quotes.
		assertEquals("\"le\"/u=4;s=2; monde/u=4;s=2; and ", rpn("ti le monde", 0));
		// a last word that reads like a proximity operator is a word
		assertEquals("cat/u=4;s=2; \"w2x\"/u=4;s=2; and ", rpn("ti cat w2x", 0));
		assertEquals("cat/u=4;s=2;t=2; ", rpn("?cat", 0));
		assertEquals("cat/u=4;s=2;t=3; ", rpn("?cat?", 0));
		assertEquals("c?t/u=4;s=2;t=104; ", rpn("c?t", 0));
		assertEquals("ca#t/u=4;s=2;t=104; ", rpn("ca#t", 0));
		assertEquals("war#/u=21;s=1;t=101; ", rpn("su war#", 0));
		assertEquals("ca?/u=4;s=2; ", rpn("ca\\?", 0));
		assertEquals("caf\u00e9/u=4;s=2; ", rpn("caf\u00e9", 0));
	}

	@Test
	void polishOneNormalisesTermsWithTheMapsNormalizer() throws Exception {
		// The normalizer lowercases the term, drops the space and the "!", and keeps the dot; with
		// polish 0 the same term passes through unchanged.
		assertEquals("big.cat/u=4;s=2; ", rpn("ti \"Big. Cat!\"", 1));
		assertEquals("Big.Cat!/u=4;s=2; ", rpn("ti Big.Cat!", 0));
	}

	@Test
	void indexListsAndRestrictorValuesForSearchForms() {
		// List entries are resolved by name or by abbreviation: "Author" matches a name, and "ti="
		// resolves to TitlePhrase. A list not defined in the ini gives null.
		IndexMap iMap = attrs.getMap();
		Vector tabbar = iMap.getIndexList("tabbar");
		assertEquals(2, tabbar.size());
		assertEquals("Author", ((Map) tabbar.elementAt(0)).getName());
		assertEquals("TitlePhrase", ((Map) tabbar.elementAt(1)).getName());
		assertEquals(2, iMap.getIndexList("browse").size());
		assertNull(iMap.getIndexList("limits"));
		Vector values = iMap.getMapbyAbb("su=").getRestrictorValues();
		// "English:eng" splits into a label and a value; "fre" on its own serves as both.
		assertEquals("English=eng", values.elementAt(0).toString());
		assertEquals("fre=fre", values.elementAt(1).toString());
	}

	@Test
	void attributesWrittenLikeIniDbReadBack() throws Exception {
		// An IndexMap built by hand is written with toIniString and read back through
		// DbAttributes, to check that each setter's value survives the round trip.
		IndexMap built = new IndexMap();
		built.sectionName = "BIB1attributes";
		Map map = new Map();
		map.setalternateId(3);
		map.setUse(4);
		map.setStructure(2);
		map.setAbb("ti:");
		map.setName("Title");
		map.setRangeMin("0");
		built.addMap(map);
		built.setDefaultOperator(4);
		built.setDefaultSearchMap(map);
		built.setStopWords(new StopWord("the an"));
		DbAttributes written = new DbAttributes();
		written.add(built, DbAttributes.BIB1);
		Path ini = dir.resolve("written.ini");
		Files.writeString(ini, written.toIniString());

		IndexMap read = new DbAttributes("attributes", new IniFile(ini.toString()), false).getMap();
		assertEquals("u=4;s=2;", read.getMapbyAlternateIndex((byte) 3).getIndex());
		assertEquals("Title", read.getDefaultMap(false).getName());
		assertEquals("0", read.getMapbyUseStructure(4, 2).getRangeMin("x"));
		assertEquals(4, read.getDefaultOp());
		// Stop words are matched without regard to case: "The" is found although "the" was stored.
		assertTrue(read.getStopWords().contains("The"));
	}
}

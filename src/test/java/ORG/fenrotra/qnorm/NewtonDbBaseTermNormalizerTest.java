/*
 * Tests NewtonDbBaseTermNormalizer through the same loading path the parser uses. An ini written
 * to a temp dir is read by DbAttributes, each map section names the normalizer class, and filter
 * finds a map by its abbreviation and asks it for its normalizer. The three maps differ only in
 * their settings: Plain keeps the defaults, Split adds a delimiter and whitespace collapsing, and
 * Kept turns off collapsing and trimming.
 */
package ORG.fenrotra.qnorm;

import static org.junit.jupiter.api.Assertions.*;

import ORG.fenrotra.qparse.DbAttributes;
import ORG.fenrotra.qparse.TermNormalizer;
import ORG.fenrotra.util.IniFile;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The normaliser rules, with the normalisers loaded by name from the maps' ini sections as the
 * parser and the search engine load them.
 */
class NewtonDbBaseTermNormalizerTest {

	/**
	 * The final empty string makes the joined text end with a newline after the last key.
	 */
	static final String INI = String.join("\n",
		"[attributes]",
		"1.2.840.10003.3.1 = maps",
		"[maps]",
		"map0 = Plain", "map1 = Split", "map2 = Kept",
		"[Plain]",
		"abbrev = pl:",
		"normalizer = ORG.fenrotra.qnorm.NewtonDbBaseTermNormalizer",
		"[Split]",
		"abbrev = sp:",
		"normalizer = ORG.fenrotra.qnorm.NewtonDbBaseTermNormalizer",
		"delimiters = /",
		"collapseWhiteSpace = true",
		"[Kept]",
		"abbrev = kp:",
		"normalizer = ORG.fenrotra.qnorm.NewtonDbBaseTermNormalizer",
		"collapse = none",
		"trimTerm = false",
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

	static String[] filter(String abbrev, String term) {
		// The abbreviation is looked up with its trailing colon, exactly as written in the abbrev
		// keys.
		TermNormalizer n = attrs.getMap().getMapbyAbb(abbrev).termNormalizerObject();
		return n.filterit(term);
	}

	@Test
	void collapseTrimCaseAndDiacritics() {
		assertArrayEquals(new String[] { "big cat" }, filter("pl:", "  Big, (Cat).  "));
		assertArrayEquals(new String[] { "cafe aesop th" }, filter("pl:", "Caf\u00e9 \u00c6sop \u00fe"));
		// A run of hyphens collapses to one, and a trailing hyphen is kept.
		assertArrayEquals(new String[] { "a-b-" }, filter("pl:", "a--b-"));
		assertArrayEquals(new String[] { "a.b" }, filter("pl:", "a\\.b"));
		// A term made only of punctuation and spaces normalises to nothing, and filterit then
		// returns null rather than an empty array.
		assertNull(filter("pl:", " .,; "));
		// With collapse set to none and trimTerm false, case is still folded, but the punctuation
		// and the outer spaces stay.
		assertArrayEquals(new String[] { " big, cat! " }, filter("kp:", " Big, Cat! "));
	}

	@Test
	void delimitersSplitTermsAndWhiteSpaceCollapses() {
		// Empty pieces, between the two slashes and after the trailing one, yield no terms, and
		// runs of spaces become one.
		assertArrayEquals(new String[] { "big cat", "dog" }, filter("sp:", "Big   cat//dog/"));
		assertArrayEquals(new String[] { "big   cat" }, filter("pl:", "big   cat"));
	}
}

/*
 * Runs each converter's main on per-test copies of the sample files and checks what it writes,
 * either as text or by reading the output back as BER records. copySamples runs before every test,
 * so each test starts from unmodified copies. p, text and records resolve names inside that
 * directory. Several tests chain programs: Convert to XML and back to BER, or Merge, then Convert,
 * then Strip.
 */
package ORG.fenrotra.mantisbase.util;

import static org.junit.jupiter.api.Assertions.*;

import ORG.fenrotra.ber.BufferedBerStream;
import ORG.fenrotra.ber.DataDir;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mantisbase.util converters, each run through its main on the sample files in site/convert:
 * two Dublin Core records (records.ber), one MARC-in-BER record (marc.ber), the tag file and the
 * template. They are copied first, since a TagFile appends tags it did not know to its file.
 */
class ConverterJobsTest {

	/**
	 * JUnit supplies a new directory for each test, so files one test writes never reach another.
	 */
	@TempDir
	Path dir;

	@BeforeEach
	void copySamples() throws Exception {
		for (String f : new String[] { "records.ber", "marc.ber", "tags.txt", "template.xml" })
			Files.copy(Path.of("site/convert", f), dir.resolve(f), StandardCopyOption.REPLACE_EXISTING);
	}

	String p(String name) {
		return dir.resolve(name).toString();
	}

	String text(String name) throws Exception {
		return Files.readString(dir.resolve(name));
	}

	/**
	 * Reads every BER record in file order. The loop exits only when readBerString throws
	 * EOFException, which the catch turns into the result; an empty file gives an empty list.
	 */
	List<DataDir> records(String name) throws Exception {
		List<DataDir> v = new ArrayList<DataDir>();
		try (FileInputStream in = new FileInputStream(p(name))) {
			BufferedBerStream ber = new BufferedBerStream(in);
			while (true)
				v.add(new DataDir(ber.readBerString()));
		} catch (EOFException e) {
			return v;
		}
	}

	@Test
	void convertWritesEachXmlFormAndReadsXmlBackToTheSameRecords() throws Exception {
		// The four runs differ only in the output name's extension, and the assertions below find
		// a different layout in each file.
		for (String form : new String[] { "xml", "lxml", "wxml", "sgml" })
			Convert.main(new String[] { p("records.ber"), p("recs." + form), p("tags.txt") });
		assertTrue(text("recs.xml").startsWith("<rec>\n  <DC:title lang=\"en\">Rivers of the North</DC:title>\n"));
		assertTrue(text("recs.lxml").contains("<name>\n      <RDF:Value>Hale, Ada</RDF:Value>\n    </name>"));
		assertTrue(text("recs.wxml").contains("<DC:creator name=\"Ito, Ken\"/>"));
		assertTrue(text("recs.sgml").contains("<rec>\n   <DC:title>Small Boats</DC:title>\n"));

		// two records in one file: each ends at its own </rec> line
		Convert.main(new String[] { p("recs.xml"), p("back.ber"), p("tags.txt") });
		// The XML must convert back to bytes identical to records.ber.
		assertArrayEquals(Files.readAllBytes(dir.resolve("records.ber")), Files.readAllBytes(dir.resolve("back.ber")));
		// The tag file still equals the shipped one, so this round trip appended no tags to it.
		assertEquals(text("tags.txt"), Files.readString(Path.of("site/convert/tags.txt")));
	}

	@Test
	void anXmlStringKeepsItsCharactersBeyondLatin1() throws Exception {
		// The title holds characters outside ISO-8859-1; toSGML must return them unchanged, and
		// the output is the failure message.
		String sgml = new XMLTranslater(p("tags.txt")).toSGML("<rec><DC:title>\u0141\u00f3d\u017a</DC:title></rec>");
		assertTrue(sgml.contains("<DC:title>\u0141\u00f3d\u017a</DC:title>"), sgml);
	}

	@Test
	void mergeFillsTheTemplateWithEachRecord() throws Exception {
		Merge.main(new String[] { p("records.ber"), p("template.xml"), p("merged.xml"), p("tags.txt") });
		String xml = text("merged.xml");
		// Splitting on a tag gives one more piece than it has occurrences, hence minus one: two
		// records give two DublinCore elements.
		assertEquals(2, xml.split("<DublinCore>").length - 1);
		assertTrue(xml.contains("<DC:subject MANTIS:id=\"4\">\n    <RDF:Value RDF:Type=\"Generated\">Maps</RDF:Value>"));
		// The template's filler publisher appears once for each of the two records.
		assertEquals(2, xml.split("<DC:publisher MANTIS:id=\"5\">Unknown publisher</DC:publisher>").length - 1);
	}

	@Test
	void aWildcardWithAnEmptyPatternTakesEveryOtherField() throws Exception {
		// The template names only the title, so Maps, a subject, can come only through the
		// wildcard with its empty pattern.
		Files.writeString(dir.resolve("wild.xml"), "<DublinCore>\n  <DC:title/>\n  <MANTIS:wildcard><MANTIS:pattern></MANTIS:pattern></MANTIS:wildcard>\n</DublinCore>\n");
		Merge.main(new String[] { p("records.ber"), p("wild.xml"), p("merged.xml"), p("tags.txt") });
		assertTrue(text("merged.xml").contains("<RDF:Value RDF:Type=\"Generated\">Maps</RDF:Value>"));
	}

	@Test
	void aBadNumberInTheTagFileLosesOnlyItsLine() throws Exception {
		Convert.main(new String[] { p("records.ber"), p("recs.xml"), p("tags.txt") });
		// Replaces the digit zero with the letter O, so the title's number no longer parses.
		Files.writeString(dir.resolve("tags.txt"), text("tags.txt").replace("DC:title   20", "DC:title   2O"));
		Convert.main(new String[] { p("recs.xml"), p("back.ber"), p("tags.txt") });
		// Another field, 21 then 24 then 1, still converts, so only the damaged tag line is lost.
		assertEquals("Hale, Ada", records("back.ber").get(0).find(21).find(24).find(1).getString());
	}

	@Test
	void stripTakesTheTemplateOutOfMergedRecords() throws Exception {
		Merge.main(new String[] { p("records.ber"), p("template.xml"), p("merged.xml"), p("tags.txt") });
		// Strip is given the merged records as BER, so the merged XML is converted first.
		Convert.main(new String[] { p("merged.xml"), p("merged.ber"), p("tags.txt") });
		Strip.main(new String[] { p("merged.ber"), p("template.xml"), p("stripped.ber"), p("tags.txt") });
		Strip.main(new String[] { p("merged.ber"), p("template.xml"), p("stripped.xml"), p("tags.txt") });

		List<DataDir> in = records("records.ber");
		List<DataDir> out = records("stripped.ber");
		assertEquals(2, out.size());
		// Merge keeps no attributes of the data, so only the second record comes back whole
		assertEquals(in.get(1).toString(), out.get(1).toString());
		// For the first record, only its title is checked.
		assertEquals("Rivers of the North", out.get(0).find(20).find(1).getString());
		String xml = text("stripped.xml");
		assertTrue(xml.contains("<DC:title>Small Boats</DC:title>"));
		// The stripped XML keeps no MANTIS or RDF markup and no filler publisher.
		assertFalse(xml.contains("MANTIS:") || xml.contains("RDF:") || xml.contains("publisher"));
	}

	@Test
	void convertIDsMakesControlNumbersOcmIdentifiers() throws Exception {
		ConvertIDs.main(new String[] { p("marc.ber"), p("out.ber") });
		DataDir r = records("out.ber").get(0);
		// Control number 12345 becomes "ocm" followed by the number padded to eight digits:
		// ocm00012345.
		assertEquals("ocm00012345", r.find(1).getString());
		assertEquals("Rivers of the North", r.find(3).find(1).getString());
	}

	@Test
	void decodeTurnsFrequencyIdsIntoMarcTags() throws Exception {
		Decode.main(new String[] { p("marc.ber"), p("out.ber") });
		DataDir r = records("out.ber").get(0);
		// Decode moves the title from field 3 to 245 and leaves no field 3.
		assertNull(r.find(3));
		assertEquals("Rivers of the North", r.find(245).find(1).getString());
		assertEquals(12345, r.find(1).getInt());
	}

	@Test
	void fix008CutsA42CharacterFieldTo40() throws Exception {
		Fix008.main(new String[] { p("marc.ber"), p("out.ber") });
		assertEquals("850101s1985    enk           000 0 eng d", records("out.ber").get(0).find(8).getString());
	}

	@Test
	void fixIDSetsTheLeader() throws Exception {
		FixID.main(new String[] { p("marc.ber"), p("out.ber") });
		assertEquals("cam  Ia ", records("out.ber").get(0).find(0).getString());
	}

	@Test
	void aMissingInputGivesTheProgramsOwnMessage() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Captures what main prints. The finally restores System.out even if main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			Decode.main(new String[] { p("nosuch.ber"), p("out.ber") });
		} finally {
			System.setOut(old);
		}
		// main reports the missing file on standard output instead of throwing.
		assertTrue(buf.toString().contains("java.io.FileNotFoundException: " + p("nosuch.ber")));
		// No output file is left behind when the input cannot be opened.
		assertFalse(Files.exists(dir.resolve("out.ber")));
	}
}

/*
 * Tests MARC output in three ways. The ber2marc program runs as a child JVM on a BER record built
 * here. MarcBuilder computes the leader and directory for fields added through its API. Diacritic
 * is checked for its entity conversion and its query folding table. The last part of the ber2marc
 * test reads the written file with yaz-marcdump and is skipped when that tool is absent.
 */
package ORG.fenrotra.fmts;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ber2marc, MarcBuilder (ISO 2709 arithmetic, subfield order) and diacritics.
 */
class MarcBuilderTest {

	/**
	 * IBM037 is an EBCDIC code page, and the test record's text is encoded with it.
	 */
	private static final Charset EBCDIC = Charset.forName("IBM037");

	/**
	 * Reads all of standard output before waiting for exit, so a large dump cannot fill the pipe
	 * and stall the child. Standard error is discarded, and the exit code must be 0.
	 */
	private static byte[] run(Path dir, String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "ORG.fenrotra.fmts.ber2marc";
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		byte[] out = p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		return out;
	}

	/**
	 * Job: ber2marc dumps a BER record file, and with -c and a MARC formatter writes ISO 2709 that
	 * yaz-marcdump reads back; its own messages go to standard error. The record is in the
	 * WorldCat layout WCATfullMarcFmt reads: EBCDIC text, the control number as an integer, 008
	 * after two characters of its own.
	 */
	@Test
	void ber2marcDumpsAndWritesMarc(@TempDir Path dir) throws Exception {
		DataDir rec = new DataDir(0, 1);
		rec.add(0, 2, "cam a a ".getBytes(EBCDIC));
		rec.add(1, 2, 12345);
		rec.add(8, 2, "xx240101s2023    fr a          000 0 fre d".getBytes(EBCDIC));
		DataDir f = rec.add(245, 1);
		f.add(0, 2, "10".getBytes(EBCDIC));
		f.add(1, 2, "Caf\u00e9 society :".getBytes(EBCDIC));
		f.add(2, 2, "essais & <notes> /".getBytes(EBCDIC));
		f = rec.add(650, 1);
		f.add(0, 2, " 0".getBytes(EBCDIC));
		f.add(1, 2, "Coffee".getBytes(EBCDIC));
		f.add(29, 2, "lcsh".getBytes(EBCDIC));
		Path ber = dir.resolve("rec.ber");
		Files.write(ber, new BerString(rec).record());

		// Without -c the program prints the record's tag tree. Here "-i" and the path form one
		// argument, while the run below passes them as two.
		String dump = new String(run(dir, "-i" + ber), StandardCharsets.ISO_8859_1);
		assertTrue(dump.startsWith("[APPL 0]\n"), dump);
		assertTrue(dump.contains("\n  [APPL 650]\n    [CTX 0] '@\u00c3\u00b0'\n"), dump);	// " 0" in EBCDIC
		assertTrue(dump.endsWith("[CTX 29] x'9383a288' = -1820089720\n"), dump);

		byte[] out = run(dir, "-cORG.fenrotra.fmts.zbase.WCATfullMarcFmt", "-i", ber.toString());
		String marc = new String(out, StandardCharsets.ISO_8859_1);
		// Subfields are separated by 0x1F and the field ends with 0x1E, the ISO 2709 delimiters.
		// The é comes through as its single Latin-1 byte.
		assertTrue(marc.contains("\u001e10\u001faCaf\u00e9 society :\u001fbessais & <notes> /\u001e"), marc);
		Path mrc = dir.resolve("out.mrc");
		Files.write(mrc, out);

		// Everything after this point needs /usr/bin/yaz-marcdump. Without it, the test stops here
		// as skipped rather than failed.
		assumeTrue(new File("/usr/bin/yaz-marcdump").canExecute(), "yaz-marcdump (Debian package yaz) is not installed");
		Process p = new ProcessBuilder("yaz-marcdump", mrc.toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String lines = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		p.waitFor();
		assertTrue(lines.matches("(?s)\\d{5}cam  22\\d{5} a 4500\n"
			+ "003 OCoLC\n001 ocm12345\n008 240101s2023    fr a          000 0 fre d\n"
			+ "245 10 \\$a Caf\u00e9 society : \\$b essais & <notes> /\n650  0 \\$a Coffee \\$2 lcsh\n\n"), lines);
	}

	@Test
	void buildItComputesLeaderAndDirectory() {
		MarcBuilder mb = new MarcBuilder();
		mb.recordStatus('n');
		mb.recordType('a');
		mb.bibliographicLevel('m');
		mb.encodingLevel('7');
		mb.catalogingSourceCode('i');
		mb.addFieldData(1, "id1");
		mb.newField(245);
		mb.addIndicators(245, "1");
		mb.addSubFieldData(245, 'a', "Title");
		mb.addSubFieldData(245, 3, "resp");
		mb.addSubFieldData(245, '6', "x");
		mb.addSubFieldData(500, 1, "note one");		// no newField: one 500 is opened and kept
		mb.addSubFieldData(500, 1, "note two");
		mb.newField(500);
		mb.addSubFieldData(500, 'a', "second");
		mb.addSubFieldData(245, 27, "zero");			// still goes to the open 245
		// The base address of 73 is the 24-character leader plus four 12-character directory
		// entries plus the field terminator. The fields take 4, 25, 23 and 11 characters from
		// offsets 0, 4, 29 and 52. So 73 + 63 + the record terminator gives a length of 137.
		// Numeric subfield ids come out as codes: 1 as a, 3 as c, 27 as 0.
		assertEquals("00137nam  22000737i 4500"
			+ "001000400000" + "245002500004" + "500002300029" + "500001100052" + "\u001e"
			+ "id1\u001e"
			+ "1 \u001faTitle\u001fcresp\u001f6x\u001f0zero\u001e"
			+ "  \u001fanote one\u001fanote two\u001e"
			+ "  \u001fasecond\u001e"
			+ "\u001d", mb.buildIt());

		// init empties the builder. Field 0 supplies the leader characters that are not computed,
		// placed around the computed length, indicator counts and base address.
		mb.init();
		mb.addFieldData(0, "pjmaa ic");
		DataDir f = new DataDir(100, 1);
		f.add(0, 2, "1 ");
		f.add(36, 2, "nine");
		f.add(1, 2, "a");
		f.add(999, 2, "not a subfield");
		// Subfields keep the order in which they were added, so 9 (from id 36) comes before a. Id
		// 999 does not appear in the output.
		mb.addAllWithOriginalSubfield(100, f);
		// With one directory entry the base is 24 + 12 + 1 = 37. Adding the 12-character field and
		// the record terminator gives 50.
		assertEquals("00050pjmaa2200037 ic4500100001200000\u001e1 \u001f9nine\u001faa\u001e\u001d", mb.buildIt());
	}

	@Test
	void diacriticsBecomeEntitiesAndQueryTableFolds() {
		// Existing entities and bare & and < are left alone, while é and Æ become decimal
		// character references. This is why a second pass changes nothing.
		assertEquals("a &amp; b < c &#233;t&#233; &#198;", Diacritic.doHtmlDiacritics("a &amp; b < c \u00e9t\u00e9 \u00c6"));
		String once = Diacritic.doHtmlDiacritics("na\u00efve & <b>");
		assertEquals("na&#239;ve & <b>", once);
		assertEquals(once, Diacritic.doHtmlDiacritics(once));
		assertNull(Diacritic.doHtmlDiacritics(null));

		// Printable ASCII, codes 32 to 126, has no folding entry.
		for (int c = 32; c < 127; c++)
			assertEquals(0, Diacritic.queryDiacriticsTable[c], "entry " + c);
		assertEquals('e', Diacritic.queryDiacriticsTable[0xe9]);
		assertEquals('e', Diacritic.queryDiacriticsTable[0xc9]);
		assertEquals('n', Diacritic.queryDiacriticsTable[0xf1]);
		assertEquals(0x8a, Diacritic.queryDiacriticsTable[0xe6]);	// ae expands to "ae"
		assertEquals(0xdc, Diacritic.queryDiacriticsTable[0xde]);	// THORN expands to "th"
		assertEquals(0, Diacritic.queryDiacriticsTable[0xdf]);		// sharp s: 's' would mean gamma
	}
}

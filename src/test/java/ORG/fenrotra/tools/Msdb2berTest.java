/*
 * Runs msdb2ber as its own JVM on a two-line, pipe-delimited file with a field ini, waits for it
 * to report two items, then reads the two BER records back from out.ber and checks where each
 * column went.
 */
package ORG.fenrotra.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ORG.fenrotra.ber.BufferedBerStream;
import ORG.fenrotra.ber.DataDir;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * tools.msdb2ber, started as its own JVM, on a delimited file.
 */
class Msdb2berTest {

	@TempDir
	Path dir;

	@Test
	void eachLineBecomesARecordWithItsColumnsWhereTheFieldsSay() throws Exception {
		// Each line has five columns; the first line's fourth column is empty.
		Files.writeString(dir.resolve("in.txt"), "a1|Grey, Tomas|River flow||2009\na2|Quist, Nora|Cats|Library life|2018\n");
		// "100/1" puts a column in subfield 1 of tag 100, "1 Id" uses tag 1 directly, and
		// "1,260/3" uses tag 260 in ASN.1 class 1, as the asn1class check shows.
		Files.writeString(dir.resolve("f.ini"), "[Fields]\nfield1 = 1 Id\nfield2 = 100/1 Author\nfield3 = 245/1 Title\n"
			+ "field4 = 773/1 Journal\nfield5 = 1,260/3\n");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), "ORG.fenrotra.tools.msdb2ber", "-tin.txt", "-d|", "-if.ini",
			"-bout.ber").directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// The test gives the child at most 60 seconds before failing.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertTrue(out.contains("2 items written to out.ber"), out);
		BufferedBerStream in = new BufferedBerStream(new FileInputStream(dir.resolve("out.ber").toFile()));
		// Records are read in file order, and the second input line's record comes first.
		DataDir second = new DataDir(in.readBerString()), first = new DataDir(in.readBerString());
		in.close();
		assertEquals("a2", second.find(1).getString());		// written last line first
		assertEquals("Cats", second.find(245).find(1).getString());
		assertEquals("Library life", second.find(773).find(1).getString());
		assertEquals("Grey, Tomas", first.find(100).find(1).getString());
		assertNull(first.find(773));							// an empty column adds nothing
		assertEquals(1, first.find(260).asn1class());
		assertEquals("2009", first.find(260).find(3).getString());
	}
}

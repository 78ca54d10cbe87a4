/*
 * Runs the License tool in its own JVM, with 7 as its argument and a temporary directory as its
 * working directory. The test then checks three things: the tree printed before the "Verifying
 * license" marker matches the one printed after it, the tree shows "= 7", and the written license
 * file decodes to 7 under tag 100.
 */
package ORG.fenrotra.opserve.tools;

import static org.junit.jupiter.api.Assertions.*;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** License N writes ./license, prints its tree, reads the file back and prints the same number. */
class LicenseTest {
	@Test
	void writesAndVerifiesLicenseFile(@TempDir File dir) throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), License.class.getName(), "7")
			.directory(dir).redirectErrorStream(true).start();
		// Reading the whole output before waitFor keeps the child from blocking on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), out);
		String[] parts = out.split("Verifying license");
		assertEquals(parts[0].trim(), parts[1].trim());
		assertTrue(parts[1].contains("= 7"), out);
		try (FileInputStream in = new FileInputStream(new File(dir, "license"))) {
			assertEquals(7, new DataDir(new BerString(in)).find(100).getInt());
		}
	}
}

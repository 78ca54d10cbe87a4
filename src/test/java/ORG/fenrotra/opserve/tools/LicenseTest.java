package ORG.fenrotra.opserve.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** License writes ./license, prints its tree, reads it back and prints the same tree. */
class LicenseTest {
	@Test
	void writesAndVerifiesLicenseFile(@TempDir File dir) throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), License.class.getName(), "7")
			.directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), out);
		String[] parts = out.split("Verifying license");
		assertEquals(parts[0].trim(), parts[1].trim());
		assertTrue(parts[0].contains("= 7"), out);
		assertTrue(Files.size(new File(dir, "license").toPath()) > 0);

		p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), License.class.getName())
			.directory(dir).redirectErrorStream(true).start();
		out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertNotEquals(0, p.exitValue());
		assertTrue(out.contains("ArrayIndexOutOfBoundsException"), out);
	}
}

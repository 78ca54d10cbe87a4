/*
 * Runs KilroyURL.main on three URLs with System.out captured, then joins the printed lines with
 * "|" so that each URL's block matches as one string.
 */
package ORG.fenrotra.kilroy.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

/** KilroyURL's command line: URLs resolved against its base and checked for harvesting. */
class KilroyURLTest {
	@Test
	void mainResolvesAndJudgesEachUrl() {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			KilroyURL.main(new String[] { "../x/y.html", "http://Zap.Pop.bif:8080/A.GIF", "/cgi-bin/q?x=1" });
		} finally {
			// Restoring in finally keeps System.out from staying redirected if main throws.
			System.setOut(old);
		}
		String out = buf.toString().replaceAll("\\R", "|");
		assertTrue(out.contains("url:      http://www.xxx.yyy/x/y.html|protocol: http|host:     www.xxx.yyy|"
			+ "port:     -1|file:     /x/y.html|ext:      html|harvest?: true|"), out);
		// The host is lowercased while the file keeps its case.
		assertTrue(out.contains("url:      http://zap.pop.bif:8080/A.GIF|protocol: http|host:     zap.pop.bif|"
			+ "port:     8080|file:     /A.GIF|ext:      gif|harvest?: false|"), out);
		// The query URL prints last; its file drops the query part.
		assertTrue(out.endsWith("file:     /cgi-bin/q|ext:      unparsed|harvest?: false|"), out);
	}
}

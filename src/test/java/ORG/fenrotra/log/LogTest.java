/*
 * Tests trace-level gating on a ServerLog that writes into a temp directory, and how
 * Log.parseTraceLevel reads names, numbers and null.
 */
package ORG.fenrotra.log;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Trace-level gating of a log file and the trace level names.
 */
class LogTest {

	@Test
	void writesTracedLinesOnlyWhenTheirLevelIsOn(@TempDir Path dir) throws Exception {
		Log log = new ServerLog();
		// Under TRACE_MSGS, level 8 is written but levels 1 and 64 are not; a line given without a
		// level is always written.
		log.putTraceLevel("TRACE_MSGS");
		log.open("host-1", "Server.log", dir.toString() + File.separator);
		log.println(8, "M.m()", "traced message");
		log.println(1, "M.m()", "Enter method.");
		log.println(64, "dump");
		log.println("M.m()", "always");
		log.printError(this, 1024, new IllegalStateException("boom"), "Title", "failed");
		log.close();
		// Nothing written after close may reach the file.
		log.println("after close");

		File[] files = dir.toFile().listFiles();
		// open makes exactly one file, named Server.log.host-1. plus a suffix.
		assertEquals(1, files.length);
		assertTrue(files[0].getName().startsWith("Server.log.host-1."));
		String text = Files.readString(files[0].toPath());
		assertTrue(text.contains("M.m(): traced message"));
		assertFalse(text.contains("Enter method."));
		assertFalse(text.contains("dump"));
		assertTrue(text.contains("M.m(): always"));
		assertTrue(text.contains("failed") && text.contains("IllegalStateException: boom"));
		assertFalse(text.contains("after close"));
	}

	@Test
	void parsesTraceLevelNamesAndNumbers() {
		assertEquals(0, Log.parseTraceLevel("TRACE_NONE"));
		assertEquals(1, Log.parseTraceLevel("trace_enters_and_exits"));
		// Names match ignoring case and surrounding spaces.
		assertEquals(0x20, Log.parseTraceLevel(" TRACE_WRITE_MSGS "));
		Log all = new Log("x");
		all.putTraceLevel("TRACE_ALL");
		assertTrue(all.traceOn(1024));
		// A number is read as decimal, or as hex after 0x; null gives 0, and an unknown name
		// throws.
		assertEquals(72, Log.parseTraceLevel("72"));
		assertEquals(0x40, Log.parseTraceLevel("0x40"));
		assertEquals(0, Log.parseTraceLevel(null));
		assertThrows(NumberFormatException.class, () -> Log.parseTraceLevel("TRACE_SOME"));
	}
}

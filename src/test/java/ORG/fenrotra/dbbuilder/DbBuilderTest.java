/*
 * Tests the database builder's menu programs end to end. Each test starts a fresh JVM with the
 * test class path inside a temporary copy of the sample site. It feeds the program a scripted
 * sequence of menu answers on standard input, then checks the captured console output and the
 * files left in the site. site runs before every test to recreate site/dbs and site/logs. run and
 * runTyping handle the child process, and count and berRecords measure the results.
 */
package ORG.fenrotra.dbbuilder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ORG.fenrotra.ber.BufferedBerStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database builder's programs, each started as its own JVM in a copy of the sample site
 * (site/dbs/books.*) and driven through standard input as a user types at its menus.
 */
class DbBuilderTest {

	@TempDir
	Path dir;

	/**
	 * Copies the sample files from the project's site/dbs, resolved against the working directory.
	 * Tests that change or delete databases therefore never touch the originals.
	 */
	@BeforeEach
	void site() throws IOException {
		Files.createDirectories(dir.resolve("site/dbs"));
		Files.createDirectories(dir.resolve("site/logs"));
		for (String f : new String[] {"books.ini", "books.mrc", "articles.ber"})
			Files.copy(Path.of("site/dbs", f), dir.resolve("site/dbs").resolve(f));
	}

	/** Runs mainClass in dir with the lines as its input; returns what it printed. */
	private String run(String input, String mainClass, String... args) throws Exception {
		return runTyping(null, input, mainClass, args);
	}

	/**
	 * As run, but first types only the line first and waits for the menu: SSDOT reads that line
	 * through a reader of its own, which must not take the rest of the input with it.
	 */
	private String runTyping(String first, String input, String mainClass, String... args) throws Exception {
		// The child uses this JVM's java binary and class path, so it sees the same compiled
		// classes as the test. Its working directory is dir, so relative site paths in the
		// scripted answers resolve inside the copy.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is drained on a separate thread so the child never blocks on a full pipe. This
		// also lets the loop below look at what has arrived so far.
		Thread reader = new Thread(() -> {
			try {
				p.getInputStream().transferTo(out);
			}
			catch (IOException e) {
			}
		});
		reader.start();
		if (first != null) {
			p.getOutputStream().write(first.getBytes());
			p.getOutputStream().flush();
			// Waits at most 600 times 100 ms, a minute, for the menu prompt. If the prompt never
			// appears, the rest of the input is sent anyway.
			for (int i = 0; i < 600 && !out.toString().contains("Choice:"); i++)
				Thread.sleep(100);
		}
		p.getOutputStream().write(input.getBytes());
		// Closing standard input gives the program end of file after the last scripted line.
		p.getOutputStream().close();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		// Joining the reader ensures out holds everything the child printed before it is converted
		// and returned.
		reader.join();
		// Removes terminal escape sequences ending in H or J, such as cursor homing and screen
		// clearing, so the assertions see plain text.
		return out.toString().replaceAll("\033\\[[0-9;]*[HJ]", "");
	}

	private static String lines(String... l) {
		// Every line, including the last, ends in a newline. For example, lines("1", "") gives
		// "1\n\n", and the empty line answers a prompt with its default.
		return String.join("\n", l) + "\n";
	}

	/**
	 * Registration, then an update from books.mrc with the default answers; it ends in the
	 * creation menu.
	 */
	private static final String REGISTER_AND_LOAD = lines("1", "1", "books", "site/dbs/books.ini", "y", "",
		"3", "1", "books", "site/dbs/books.mrc", "", "", "", "");

	private static int count(String s, String part) {
		// Splitting with limit -1 keeps trailing empty pieces, so the count is pieces minus one.
		// For example, "ab" in "abab" gives three pieces and a count of 2. The part is quoted so
		// it is matched literally.
		return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/**
	 * Counts records by reading BER strings until the stream ends with EOFException, so an empty
	 * file gives 0.
	 */
	private static int berRecords(Path file) throws IOException {
		BufferedBerStream in = new BufferedBerStream(new FileInputStream(file.toFile()));
		int n = 0;
		try {
			while (true) {
				in.readBerString();
				n++;
			}
		}
		catch (EOFException e) {
		}
		in.close();
		return n;
	}

	@Test
	void ssdotRegistersLoadsValidatesReindexesAndDeletes() throws Exception {
		// Only the first newline is typed before the rest of the script, as runTyping requires for
		// SSDOT.
		String out = runTyping("\n", REGISTER_AND_LOAD
			+ lines("2", "books", "",						// validate
				"4", "", "books", "2", "7", "d", "",		// reindex indexes 2 and 7
				"6", "2", "books", "logs.txt", "", "1", "books", "q", "", "",	// print, view the logs
				"3", "books", "", "",						// reorganise
				"", "4", "2", "", "books", "", "", "3",		// a backup, which the delete removes
				"5", "nosuch", "", "",						// delete: no such database
				"5", "books", "y", "", "", "x"),
			"ORG.fenrotra.dbbuilder.SSDOT");
		assertEquals(2, count(out, "records added 30, replaced 0, deleted 0, processed 30, bad 0"), out);
		assertTrue(out.contains("records in the database 30, terms 387"), out);
		assertEquals(2, count(out, "Validation of books: no faults"), out);
		assertTrue(out.contains("Indexes selected: 2 7"), out);
		assertTrue(out.contains("Update started") && out.contains("Backup of books made on"), out);
		assertTrue(out.contains("There is no registered database of that name."), out);
		assertTrue(out.contains("The database is deleted."), out);
		assertTrue(Files.readString(dir.resolve("logs.txt")).contains("Reindexing took"));
		// After the deletion, neither the database's data files nor its backup folder remain.
		assertFalse(Files.exists(dir.resolve("site/dbs/data/books.hedr")));
		assertFalse(Files.exists(dir.resolve("site/dbs/data/books.indx")));
		assertFalse(Files.exists(dir.resolve("site/dbs/backups/books")));
	}

	@Test
	void berBackupAndAdvancedMenusGiveTheirFiles() throws Exception {
		String out = run(REGISTER_AND_LOAD
			+ lines("", "s", "books",
				"2", "2", "", "", "out.ber", "", "1", "out.ber", "out.txt", "", "",	// extract, display
				"4", "2", "", "", "4", "", "1", "n", "", "1", "", "",				// backup, restore, list
				"5", "2", "site/dbs/books.mrc", "USMARC", "conv.ber", "site/dbs/books.ini", "",
				"3", "", "5", "export.mrc", "", "1", "", "4", "", "", "x"),
			"ORG.fenrotra.dbbuilder.PearsCommandLineInterface");
		// The extraction wrote all 30 loaded records to out.ber.
		assertEquals(30, berRecords(dir.resolve("out.ber")));
		assertTrue(Files.readString(dir.resolve("out.txt")).contains("Record #30"));
		assertTrue(out.contains("Backup of books made on"), out);
		assertTrue(out.contains("books is restored from the backup of"), out);
		// Converting books.mrc as USMARC with books.ini must give exactly the bytes that the
		// extraction from the database gave.
		assertArrayEquals(Files.readAllBytes(dir.resolve("out.ber")), Files.readAllBytes(dir.resolve("conv.ber")));
		// Decoding as ISO-8859-1 maps each byte to one character. Counting the character 0x1D, the
		// ISO 2709 record terminator, therefore counts the exported records.
		assertEquals(25, count(new String(Files.readAllBytes(dir.resolve("export.mrc")), StandardCharsets.ISO_8859_1), "\035"));
		assertTrue(out.contains("The journals of books are committed."), out);
		assertTrue(Files.exists(dir.resolve("site/dbs/data/books.hedr")));
	}

	@Test
	void berRecordsDisplaysAFileAndExtracts() throws Exception {
		// This first run only registers and loads books, so the BERRecords run finds the database
		// in the site.
		run(REGISTER_AND_LOAD + "x\n", "ORG.fenrotra.dbbuilder.PearsCommandLineInterface");
		String out = run(lines("1", "site/dbs/articles.ber", "list.txt", "2", "books", "", "3", "ext.ber", ""),
			"ORG.fenrotra.dbbuilder.BERRecords");
		String list = Files.readString(dir.resolve("list.txt"));
		assertTrue(list.contains("Record #20"), list);
		assertTrue(list.contains("Cats as library keepers"), list);
		assertEquals(27, berRecords(dir.resolve("ext.ber")));
		// The program prints the real path of the file, so the expected text is built with
		// toRealPath. That also resolves any symbolic link in the temporary folder.
		assertTrue(out.contains("Records extracted to " + dir.toRealPath().resolve("ext.ber") + "\n"), out);
	}

	/**
	 * A database pz partitioned over books: its load, extraction and journal commit reports, then
	 * reindexing and validation.
	 */
	@Test
	void partitionedCreationReindexesIndexes1And2() throws Exception {
		// pz.ini lists books.ini as its partition Database1.
		Files.writeString(dir.resolve("site/dbs/pz.ini"),
			"[DB]\nInputRecordType = USMARC\n[Partitions]\nDatabase1 = site/dbs/books.ini\n");
		String out = run(lines("1", "1", "pz", "site/dbs/pz.ini", "y", "",
			"3", "1", "pz", "site/dbs/books.mrc", "", "", "", "", "", "2", "2", "pz", "", "", "ext.ber", "", "",
			"5", "1", "pz", "", "x"),
			"ORG.fenrotra.dbbuilder.PearsCommandLineInterface");
		assertTrue(out.contains("Database pz (partitioned)\n  records added 30"), out);
		assertTrue(out.contains("The journals of pz are committed."), out);
		String ber = Files.readString(dir.resolve("site/logs/ber.log"));
		assertTrue(ber.contains("30 records read, 0 skipped"), ber);
		// PartitionedCreation reads the database name from its input and writes its reindexing and
		// validation reports to site/dbs/logs/dbs.log.
		run("pz\n", "ORG.fenrotra.dbbuilder.PartitionedCreation");
		String log = Files.readString(dir.resolve("site/dbs/logs/dbs.log"));
		assertTrue(log.contains("Reindexing took"), log);
		assertTrue(log.contains("Validation of pz: no faults\n  size 0.0625 MB, records 30, terms 387"), log);
	}

	/**
	 * Reorganising pz when a folder in its log directory keeps the deletion from being complete:
	 * the failure is logged and pz stays registered.
	 */
	@Test
	void aPartitionedReorganisationThatCannotDeleteEverythingKeepsTheRegistration() throws Exception {
		Files.writeString(dir.resolve("site/dbs/pz.ini"),
			"[DB]\nInputRecordType = USMARC\n[Partitions]\nDatabase1 = site/dbs/books.ini\n");
		// The folder holds a file, so it is not empty when the reorganisation meets it.
		Files.writeString(Files.createDirectories(dir.resolve("site/dbs/logs/old")).resolve("dbs.log"), "old\n");
		String out = run(lines("1", "1", "pz", "site/dbs/pz.ini", "y", "",
			"3", "1", "pz", "site/dbs/books.mrc", "", "", "", "", "3", "pz", "", "", "2", "pz", "", "", "x"),
			"ORG.fenrotra.dbbuilder.PearsCommandLineInterface");
		assertTrue(out.contains("Validation of pz: no faults"), out);
		assertTrue(Files.readString(dir.resolve("site/dbs/logs/dbs.log")).contains("These files could not be deleted:"));
	}

	@Test
	void registeredDatabaseTellsPartitionsAndRewritesTheDescription() throws Exception {
		Path desc = dir.resolve("site/dbs/books.ini");
		// The input is empty because the program takes the description path as its argument and
		// asks nothing.
		String out = run("", "ORG.fenrotra.dbbuilder.RegisteredDatabase", desc.toString());
		assertTrue(out.startsWith("Not Partitioned"), out);
		assertTrue(out.contains("true"), out);
		// Running the program rewrote books.ini, setting filename to temp.pdb in the working
		// directory.
		assertTrue(Files.readString(desc).contains("filename = " + dir.toRealPath().resolve("temp.pdb")));
		Files.writeString(dir.resolve("top.ini"), "[Partitions]\nDatabase1 = " + desc + "\n");
		out = run("", "ORG.fenrotra.dbbuilder.RegisteredDatabase", "top.ini");
		// For a description with a [Partitions] section, the output starts with Partitioned
		// followed by the partition's path.
		assertTrue(out.startsWith("Partitioned\n" + desc), out);
	}

	@Test
	void berExtractOfTheMenusNamesItsFile() throws Exception {
		// Extracts 3 records from books to three.ber through the nested menus.
		String out = run(REGISTER_AND_LOAD + lines("", "2", "2", "books", "3", "2", "three.ber", "", "x"),
			"ORG.fenrotra.dbbuilder.PearsCommandLineInterface");
		assertEquals(3, berRecords(dir.resolve("three.ber")));
		assertTrue(out.contains("Records extracted to " + dir.toRealPath().resolve("three.ber") + "\n"), out);
	}
}

/*
 * Drives DbDemo end to end and checks its printed text. run feeds a command list, always ending in
 * quit, to DbDemo.main in the same JVM, capturing standard output and error together. ids pulls
 * record ids from that text so their order can be checked. The database site built once in site()
 * serves every run, and result numbers such as "#3" are counted within a single run. One case
 * starts HoldingServer and DbDemo as separate processes through OpsSite, and two run against a
 * yaz-ztest through Ztest.
 */
package ORG.fenrotra.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ORG.fenrotra.opserve.OpsSite;
import ORG.fenrotra.zbase.server.ZBaseSite;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DbDemo jobs, in batch mode (-b, commands from -i) unless said otherwise, on the sample
 * databases books and articles built by the loader (ZBaseSite.shared()) and listed as
 * site/ini/databases.ini lists them, with "both" (DbMerge) over the two; and on a DbRemoteZ
 * database on yaz-ztest.
 */
class DbDemoTest {
  @TempDir
  static Path dir;
  /**
   * Lists books, articles and both as db1, db2 and db3; it is written once and used by every run
   * that names no other ini.
   */
  static Path dbsIni;

  @BeforeAll
  static void site() throws Exception {
    ZBaseSite site = ZBaseSite.shared();
    site.both();
    dbsIni = site.write("databases.ini", "[ZBaseDBs]\ndb1 = " + site.dir.resolve("books.ini")
        + "\ndb2 = " + site.dir.resolve("articles.ini") + "\ndb3 = " + site.dir.resolve("both.ini") + "\n");
  }

  /** Runs DbDemo's main on the ini with the commands as its input and returns what it printed. */
  static String run(Path ini, boolean batch, String... commands) throws Exception {
    // The same bytes go to a file for batch mode (-i) and to System.in for interactive mode; the
    // appended quit closes the session either way.
    byte[] input = (String.join("\n", commands) + "\nquit\n").getBytes("ISO-8859-1");
    Path cmds = Files.write(Files.createTempFile(dir, "cmds", ".txt"), input);
    PrintStream out = System.out, err = System.err;
    InputStream in = System.in;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // One ISO-8859-1 stream takes both out and err, so error messages land in the returned text in
    // the order they were printed.
    PrintStream ps = new PrintStream(buf, true, "ISO-8859-1");
    System.setOut(ps);
    System.setErr(ps);
    System.setIn(new ByteArrayInputStream(input));
    // Restoring the streams in finally keeps a failing main from leaving later runs writing into
    // this buffer.
    try {
      // Batch mode passes the ini, -b, -t and the command file; interactive mode passes only the
      // ini and reads System.in.
      DbDemo.main(batch ? new String[] {"-d" + ini, "-b", "-t", "-i" + cmds} : new String[] {"-d" + ini});
    } finally {
      System.setOut(out);
      System.setErr(err);
      System.setIn(in);
    }
    return buf.toString("ISO-8859-1");
  }

  static String run(String... commands) throws Exception {
    return run(dbsIni, true, commands);
  }

  /** The record ids (001, field 1) in the order they were printed. */
  static String ids(String out) {
    StringBuilder ids = new StringBuilder();
    // Matches the value of a [CTX 1] line made of bk or ar and digits, e.g. "[CTX 1] 'bk0010'"
    // yields bk0010.
    Matcher m = Pattern.compile("\\[CTX 1\\] '((bk|ar)\\d+)'").matcher(out);
    while (m.find()) {
      ids.append(m.group(1)).append(' ');
    }
    return ids.toString().trim();
  }

  @Test
  void dbListsSelectsAndNamesAnUnknownDatabase() throws Exception {
    String out = run("db", "db nosuch", "db articles");
    assertTrue(out.contains("Now searching database 'books'"), out);
    assertTrue(out.contains("You may access the following databases:\nboth articles books"), out);
    assertTrue(out.contains("Database 'nosuch' not found"), out);
    assertTrue(out.contains("Now searching database 'articles'"), out);
  }

  @Test
  void aDefaultDatabaseThatCannotOpenLeavesTheOthersToChoose() throws Exception {
    // The missing database is db1, so the demo must report it and still let books be chosen and
    // searched.
    Path missing = Files.writeString(dir.resolve("missing.ini"), "[database]\ndbName = missing\n");
    Path ini = Files.writeString(dir.resolve("missingfirst.ini"), "[ZBaseDBs]\ndb1 = " + missing
        + "\ndb2 = " + ZBaseSite.shared().dir.resolve("books.ini") + "\n");
    String out = run(ini, true, "db books", "find cats");
    assertTrue(out.contains("Unable to connect to database 'missing'"), out);
    assertTrue(out.contains("Now searching database 'books'"), out);
    assertTrue(out.contains("#1: 2 records found\n"), out);
  }

  @Test
  void findCountsWordsBooleansIndexesPhrasesTruncationAndRanges() throws Exception {
    String out = run("find cats", "find river and harrow", "find cats or bridges",
        "find rivers not floods", "find ti: river", "find ti= \"the quiet river\"", "find riv?",
        "find river#", "find quiet w1 river", "find yr: 2010-2015", "find yr: 2020-", "find the");
    // Results are numbered in the order of the find commands: #2 is "river and harrow" and #10 the
    // 2010-2015 year range.
    assertTrue(out.contains("#1: 2 records found\n"), out);
    assertTrue(out.contains("#2: 2 records found\n"), out);
    assertTrue(out.contains("#3: 4 records found\n"), out);
    assertTrue(out.contains("#4: 2 records found\n"), out);
    assertTrue(out.contains("#5: 3 records found\n"), out);
    assertTrue(out.contains("#6: 1 records found\n"), out);
    assertTrue(out.contains("#7: 4 records found\n"), out);
    assertTrue(out.contains("#8: 3 records found\n"), out);
    assertTrue(out.contains("#9: 1 records found\n"), out);
    assertTrue(out.contains("#10: 7 records found\n"), out);
    assertTrue(out.contains("#11: 5 records found\n"), out);
    assertTrue(out.contains("#12: 0 records found\n"), out);   // a stop word
  }

  @Test
  void displayPrintsRecordsOfTheLastFindOrByRecordNumber() throws Exception {
    String out = run("find cats or bridges", "display 2-3", "display #7");
    // display 2-3 prints two records of the last find, each starting at its [APPL 0] root; display
    // #7 addresses a record by its number instead.
    assertTrue(out.contains("2 records returned\n[APPL 0]\n"), out);
    assertTrue(out.contains("Displaying record 7\n"), out);
    assertTrue(out.contains("[APPL 245]\n    [CTX 0] '10'\n    [CTX 1] 'Paper lanterns.'"), out);
    // Records 2 and 3 of "cats or bridges" are bk0020 and bk0010, and record 7 is bk0007.
    assertEquals("bk0020 bk0010 bk0007", ids(out));
  }

  @Test
  void browseListsNeighbouringTermsWithPostings() throws Exception {
    // The number of terms returned matches the first number of each browse: -4 gives 4, -3 gives
    // 3, -5 gives 5. The au= list holds whole headings such as "harrow ada", the au: list single
    // words such as "ada".
    String out = run("browse -4 -2 cats", "browse -3 -1 au= harrow", "browse -5 -3 au: aaa");
    // a term without a label: the default browse index (bib1.ini's defaultBrowse, the title phrases)
    assertTrue(out.contains("4 terms returned:\nbridges of iron (1)\ncats of the old town (1)\n"
        + "cooking with river fish (1)\nfloods of the wend (1)\n"), out);
    assertTrue(out.contains("3 terms returned:\nharrow ada (5)\nito haruki (3)\nkowalski jan (2)\n"), out);
    assertTrue(out.contains("5 terms returned:\nada (5)\naoife (3)\nben (3)\ncarmen (3)\ndoyle (3)\n"), out);
  }

  @Test
  void rankTtnOrdersByOccurrences() throws Exception {
    String out = run("rank TTN", "find cats or library", "display 1-3", "rank off", "find cats or library",
        "display 1-3");
    assertTrue(out.contains("Ranking algorithm is 1.2.840.10003.6.1000.17.1"), out);
    // Both runs return the same three records: TTN puts bk0010 first, while with ranking off
    // bk0023 leads.
    assertEquals("bk0010 bk0023 bk0011 bk0023 bk0011 bk0010", ids(out));
  }

  @Test
  void rankAtnAndAtcOrderByTheirWeights() throws Exception {
    // river is in 3 books, harrow in 5, both in bk0005 and bk0001: ATN adds up the weights, so
    // river's (the rarer) come next; ATC's cosine scores the records holding one word alike
    String out = run("rank ATN", "find river or harrow", "display 1-6", "rank ATC", "find river or harrow",
        "display 1-6");
    assertEquals("bk0005 bk0001 bk0014 bk0030 bk0016 bk0002 bk0005 bk0001 bk0030 bk0016 bk0014 bk0002", ids(out));
  }

  @Test
  void estimatedSearchStopsAtItsMaximum() throws Exception {
    String out = run("estimatedSearch min:2 max:3 percent:50", "find fiction", "estimatedSearch",
        "find fiction");
    // With max 3 the fiction search stops at 3 records; the bare estimatedSearch then lets the
    // second find count all 7.
    assertTrue(out.contains("estimated search results is turned ON\n min=2; max=3; percent=50"), out);
    assertTrue(out.contains("#1: 3 records found"), out);
    assertTrue(out.contains("#2: 7 records found"), out);
  }

  @Test
  void mergedDatabaseAddsUpHitsAndShowsRecordsOfBothParts() throws Exception {
    String out = run("db both", "find cats", "display 1-4", "browse -1 -1 su: cats");
    // The 4 hits are 2 from books plus 2 from articles, displayed with the books records first.
    assertTrue(out.contains("#1: 4 records found"), out);
    assertEquals("bk0023 bk0010 ar0004 ar0016", ids(out));
    assertTrue(out.contains("1 terms returned:\ncats (4)\n"), out);
  }

  @Test
  void aSyntaxErrorPrintsTheParsersMessageAndGoesOn() throws Exception {
    String out = run("find ti cat and", "find xx: cat", "find cats");
    // The parser's message is passed through as diagnostic 108, and the remaining commands still
    // run.
    assertTrue(out.contains("Diagnostic: Diagnostic1 108 (Malformed query): Invalid query input: "
        + "Encountered \"<EOF>\" at line 1, column 10."), out);
    assertTrue(out.contains("Invalid query input: Unknown index: xx:"), out);
    assertTrue(out.contains("#3: 2 records found"), out);
    // No exception name or stack trace reaches the output.
    assertEquals(-1, out.indexOf("Exception"), out);
  }

  @Test
  void interactiveModeReadsTheTerminal() throws Exception {
    String out = run(dbsIni, false, "find ti: river", "display 1");
    // Interactive mode prints a "Command: " prompt before each result and reports the response
    // time after it.
    assertTrue(out.contains("Command: #1: 3 records found\nrspTime is "), out);
    assertEquals("bk0014", ids(out));
  }

  /**
   * DbDemo from its main (a JVM of its own): books' [Holdings] find HoldingServer.ini in the folder
   * of the databases ini, as ZBase finds it in its IniFileRoot, and display adds the institutions.
   */
  @Test
  void displayOfBooksAddsTheHoldingsOfTheHoldingServer() throws Exception {
    try (OpsSite site = new OpsSite(Files.createDirectories(dir.resolve("holdings")))) {
      // A free port replaces 6300 in a copy of the shipped HoldingServer.ini, so the server needs
      // no fixed port.
      int port = OpsSite.freePort();
      Path hsIni = site.write("HoldingServer.ini", Files.readString(Path.of("site/ini/HoldingServer.ini"))
          .replace("port = 6300", "port = " + port));
      site.start("HoldingServer", "ORG.fenrotra.HoldingServer.HoldingServer", hsIni.toString());
      // Waits up to 20 seconds for the server's log to announce it is listening before DbDemo
      // starts.
      OpsSite.waitFor("HoldingServer", () -> site.logText("HoldingServer").contains("ready on port"), 20000);
      // Writing databases.ini into the same folder as HoldingServer.ini lets the books holdings
      // find the server.
      Path ini = site.write("databases.ini", Files.readString(dbsIni));
      Path cmds = site.write("cmds", "db books\nfind quiet\ndisplay 1\nquit\n");
      // DbDemo must exit within 30 seconds; its output is then read back from its log.
      assertTrue(site.start("DbDemo", "ORG.fenrotra.db.DbDemo", "-d" + ini, "-b", "-i" + cmds).waitFor(30, TimeUnit.SECONDS));
      String out = site.logText("DbDemo");
      // The [CTX 948] block holds the holdings that display appended to the record.
      assertTrue(out.contains("[CTX 948]\n    [CTX 2] 'Y'\n    [CTX 8] 'OCL Sample Library (OH, US)'"), out);
      assertEquals(-1, out.indexOf("HoldingHandler:"), out);
    }
  }

  /** Runs the commands on a DbRemoteZ database over a yaz-ztest of its own. */
  static String runOnZtest(String... commands) throws Exception {
    // Each call gets its own ztest, which is stopped in finally even when the run throws.
    Ztest ztest = new Ztest(dir);
    try {
      return run(ztest.dbsIni, true, commands);
    } finally {
      ztest.stop();
    }
  }

  @Test
  void findAndDisplayThroughARemoteDatabase() throws Exception {
    // "find ti cat and" shows that the remote path reports the same parser error as the local
    // databases.
    String out = runOnZtest("find 7", "display 2-3", "find ti cat and");
    assertTrue(out.contains("#1: 7 records found"), out);
    assertTrue(out.contains("2 records returned"), out);
    // yaz-ztest's USMARC records come back as BER trees: 245 is the title field
    assertTrue(out.contains("[APPL 245]\n    [CTX 0] '10'\n    [CTX 1] 'How to program a computer'"), out);
    assertTrue(out.contains("Invalid query input: Encountered \"<EOF>\""), out);
  }

  @Test
  void aRemoteDatabaseInitsAgainAfterTheServerDroppedTheConnection() throws Exception {
    // yaz-ztest closes the connection on any scan
    String out = runOnZtest("find 7", "browse cat", "find 5");
    // "#2" is the second find, made after the scan dropped the connection, so its 5 hits show that
    // the database connected again.
    assertTrue(out.contains("#2: 5 records found"), out);
  }

  @Test
  void displayNDashShowsRecordN() throws Exception {
    // "2-" shows record 2 alone, the second of "1-3"
    String out = run("find fiction", "display 2-", "display 1-3");
    assertEquals("bk0027 bk0029 bk0027 bk0020", ids(out));
  }
}

package ORG.fenrotra.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DbDemo jobs in batch mode (-b, commands from -i), on the Z39.50 back ends: a DbRemoteZ
 * database on yaz-ztest and a DbMerge over two of them. (The DbNewton jobs need a database from
 * the database builder.)
 */
class DbDemoTest {
  @TempDir
  static Path dir;
  static Ztest ztest;

  @BeforeAll
  static void start() throws Exception {
    ztest = new Ztest(dir);
  }

  @AfterAll
  static void stop() throws Exception {
    ztest.stop();
  }

  /** Runs DbDemo's main on the commands and returns what it printed. */
  static String run(String... commands) throws Exception {
    Path cmds = Files.createTempFile(dir, "cmds", ".txt");
    Files.writeString(cmds, String.join("\n", commands) + "\nquit\n");
    PrintStream out = System.out, err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(buf, true, "ISO-8859-1");
    System.setOut(ps);
    System.setErr(ps);
    try {
      DbDemo.main(new String[] {"-d" + ztest.dbsIni, "-b", "-t", "-i" + cmds});
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return buf.toString("ISO-8859-1");
  }

  @Test
  void dbListsSelectsAndNamesAnUnknownDatabase() throws Exception {
    String out = run("db", "db nosuch", "db both");
    assertTrue(out.contains("You may access the following databases:\nboth ztest"), out);
    assertTrue(out.contains("Database 'nosuch' not found"), out);
    assertTrue(out.contains("Now searching database 'both'"), out);
  }

  @Test
  void findAndDisplayThroughARemoteDatabase() throws Exception {
    String out = run("db ztest", "find 7", "display 2-3");
    assertTrue(out.contains("#1: 7 records found"), out);
    assertTrue(out.contains("2 records returned"), out);
    // yaz-ztest's USMARC records come back as BER trees: 245 is the title field
    assertTrue(out.contains("[APPL 245]\n    [CTX 0] '10'\n    [CTX 1] 'How to program a computer'"), out);
    assertTrue(out.contains("'Computer processing of dynamic images"), out);
  }

  @Test
  void mergedDatabaseAddsUpHitsAndShowsRecordsOfBothParts() throws Exception {
    String out = run("db both", "find 7", "display 7-8");
    assertTrue(out.contains("#1: 14 records found"), out);
    assertTrue(out.contains("2 records returned"), out);
  }

  @Test
  void browseListsNeighbouringTermsWithPostings() throws Exception {
    String out = run("db ztest", "browse cat", "db both", "browse cat");
    assertTrue(out.contains("4 terms returned:\nALPHA (3)\nBETA (7)\nCAT (12)\nDOG (5)"), out);
    assertTrue(out.contains("4 terms returned:\nALPHA (6)\nBETA (14)\nCAT (24)\nDOG (10)"), out);
  }

  @Test
  void aSyntaxErrorPrintsTheParsersMessageAndGoesOn() throws Exception {
    String out = run("db ztest", "find ti cat and", "find 5");
    assertTrue(out.contains("Diagnostic: Diagnostic1 108"), out);
    assertTrue(out.contains("Encountered \"<EOF>\""), out);
    assertTrue(out.contains("#2: 5 records found"), out);
    assertEquals(-1, out.indexOf("Exception"), out);
  }
}

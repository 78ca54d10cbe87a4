/*
 * Checks the FCL citation formatter in two ways. The first runs the DbDemo command loop on the
 * shared sample database, with output captured. The second builds one MARC-in-BER record by hand
 * and formats it with small inline FCL specs, each test showing one group of rules and the exact
 * text it produces. record and field build the record, fcl parses a spec from ISO-8859-1 text, and
 * cite joins the two through overcite.record().
 */
package ORG.fenrotra.overcite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.db.DbDemo;
import ORG.fenrotra.zbase.server.ZBaseSite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The FCL citation formatter: the DbDemo job on the sample database books (built by the loader,
 * ZBaseSite.shared()), then the rules overcite applies, on a record built in the MARC-in-BER layout.
 */
class OverciteTest {
  /**
   * JUnit makes a new directory for each test; only the DbDemo test writes files into it.
   */
  @TempDir
  Path dir;

  /** Leader, 001, 100, 245 $a $b $c, 650 $a and 650 $x $a. */
  static DataDir record() {
    DataDir r = new DataDir(0, 1);
    // Tag 0 holds the leader and tag 1 the record id; the type 2 children hold strings and the
    // type 1 children hold fields.
    r.add(0, 2, "nam  a  ");
    r.add(1, 2, "bk0001");
    field(r, 100, 'a', "Harrow, Ada,");
    field(r, 245, 'a', "The quiet river :", 'b', "a history /", 'c', "Ada Harrow.");
    field(r, 650, 'a', "Rivers");
    field(r, 650, 'x', "History", 'a', "Floods");
    return r;
  }

  /**
   * Subfields come in letter/value pairs, and a letter becomes a tag counted from 'a' as 1: 'a' is
   * 1, 'c' is 3 and 'x' is 24. Child 0 holds the indicators " 0".
   */
  static void field(DataDir r, int tag, Object... subfields) {
    DataDir f = r.add(tag, 1);
    f.add(0, 2, " 0");
    for (int i = 0; i < subfields.length; i += 2)
      f.add((Character) subfields[i] - 'a' + 1, 2, (String) subfields[i + 1]);
  }

  static FCL fcl(String spec) throws IOException {
    // The spec text is turned into ISO-8859-1 bytes, the same charset used for the captured DbDemo
    // output.
    return new FCL(new ByteArrayInputStream(spec.getBytes(StandardCharsets.ISO_8859_1)));
  }

  static String cite(String spec) throws IOException {
    return new overcite(record(), fcl(spec)).record();
  }

  /** Job: DbDemo's fcl command, then display prints citations; a bad spec is reported. */
  @Test
  void dbDemoDisplaysCitationsAndReportsABadSpec() throws Exception {
    // The token "lable" is not one FCL knows, so loading this spec must report it instead of
    // formatting.
    Files.writeString(dir.resolve("bad.fcl"), "field 245 {\n   lable \"Title\"\n}\n");
    Files.writeString(dir.resolve("cmds"), String.join("\n", "fcl site/dbs/citation.fcl",
        "find cats", "display 1-2", "fcl " + dir.resolve("bad.fcl"), "display 1", "find bridges", "quit", ""));
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream out = System.out, err = System.err;
    // Both streams go into buf and are restored in finally, even if main throws.
    System.setOut(new PrintStream(buf, true, "ISO-8859-1"));
    System.setErr(System.out);
    try {
      // -d names the database ini and -i the command script written above.
      DbDemo.main(new String[] {"-d" + ZBaseSite.shared().dir.resolve("books.ini"), "-b", "-t",
          "-i" + dir.resolve("cmds")});
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    String shown = buf.toString("ISO-8859-1");
    // Two citations from citation.fcl, each with its subjects and record id lines, after the first
    // find.
    assertTrue(shown.contains("2 records returned\n"
        + "Fischer, Lena, Cats of the old town. Kestrel Bay : Lantern House, 2020. \n281 p.\n"
        + "   Subjects: Cats. -- Local history.\n   Record bk0023\n\n"
        + "Fischer, Lena, A cat in the library. Kestrel Bay : Lantern House, 2012. \n190 p.\n"
        + "   Subjects: Cats. -- Libraries. -- Fiction.\n   Record bk0010\n"), shown);
    // The parse error for the bad spec is printed after the "1 records returned" line.
    assertTrue(shown.contains("1 records returned\n *** unrecognized token 'lable' in line 2\n"), shown);
    // The second find, "bridges", reports its own result set, numbered #2.
    assertTrue(shown.contains("#2: 2 records found"), shown);
  }

  @Test
  void fieldsComeInTheSpecsOrderAndTagPathsSelectSubfields() throws Exception {
    // Trace: 245/a gives the title plus a space, then the 100 field. Next, 650/a 245/c follows the
    // record's order, so 245 $c comes before both 650 $a, joined by "|". Then 245/a and 245/c, the
    // id "bk0001", and last the whole 245 with its subfields joined by spaces, ended by a newline.
    assertEquals("The quiet river : Harrow, Ada, Ada Harrow.|Rivers|Floods The quiet river :|Ada Harrow. bk0001 "
        + "The quiet river : a history / Ada Harrow.\n", cite(String.join("\n",
        "field 245/a {", "trailer \" \"", "}",
        "field 100 {", "trailer \" \"", "}",
        "/* several paths: the record's order */",
        "field 650/a 245/c {", "separator \"|\"", "trailer \" \"", "}",
        "/* paths under one tag: each of them */",
        "field 245/a 245/c {", "separator \"|\"", "trailer \" \"", "}",
        "field 001 {", "trailer \" \"", "}",
        "field 245 {", "}")));
  }

  @Test
  void conditionsDecideWhatIsPrinted() throws Exception {
    // 650 exists, so its block prints the 100 field inside "[" and "] ". 700 is missing, so
    // neither its conditional block nor its own label appears. 260 is missing too, but
    // substitute_data prints "none" between its label and trailer.
    assertEquals("[Harrow, Ada,] Imprint: none.\n", cite(String.join("\n",
        "conditional_field 650 {", "label \"[\"", "field 100 {", "}", "trailer \"] \"", "}",
        "conditional_field 700 {", "label \"never\"", "field 100 {", "}", "}",
        "field 700 {", "label \"Added: \"", "trailer \"!\"", "}",
        "field 260 {", "label \"Imprint: \"", "substitute_data \"none\"", "trailer \".\"", "}")));
  }

  @Test
  void repeatsTakeSeparatorsLabelsAndLines() throws Exception {
    // The first spec joins the two 650 $a with "; ". repeat_with_label puts each 650 on its own
    // line with "- ", and the second line gives $x and $a. not_repeatable keeps only the first
    // "Rivers". The unconditional separator follows every repeat, the last one included.
    assertEquals("Subjects: Rivers; Floods.\n- Rivers\n- History Floods\nRivers\nRivers / Floods / \n",
        cite(String.join("\n",
        "field 650/a {", "label \"Subjects: \"", "separator \"; \"", "trailer \".\"", "}",
        "field 650 {", "relative_lines 1", "repeat_with_label", "repeat_lines 1", "label \"- \"", "}",
        "field 650/a {", "relative_lines 1", "not_repeatable", "}",
        "field 650/a {", "relative_lines 1", "unconditional_separator \" / \"", "}")));
  }

  @Test
  void subfieldsComeInTheFormatsOrderOrTheRecords() throws Exception {
    // In the format's order, $c with its ": " comes before $a. With data_ordered the record's
    // order holds, and $b has no entry of its own, so it takes the default with a leading space:
    // "The quiet river :", " a history /", "<…>".
    assertEquals("Ada Harrow.: The quiet river :\nThe quiet river : a history /<Ada Harrow.>\n",
        cite(String.join("\n",
        "field 245 {", "field c {", "trailer \": \"", "}", "field a {", "}", "trailer \"\\n\"", "}",
        "field 245 {", "data_ordered",
        "field c {", "label \"<\"", "trailer \">\"", "}", "field a {", "}",
        "field default {", "label \" \"", "}", "}")));
  }

  @Test
  void layoutBreaksLinesIndentsAndHighlights() throws Exception {
    // Lines are wrapped at 20 columns and each one starts with a 2-space indent. relative_lines 1
    // starts the 100 field on a new line, and relative_columns 3 puts it 3 columns past the
    // indent, so 5 spaces.
    assertEquals("  The quiet river : \n  a history / Ada \n  Harrow.\n     Harrow, Ada,\n", cite(String.join("\n",
        "line_len 20", "indent 2", "field 245 {", "}",
        "field 100 {", "relative_lines 1", "relative_columns 3", "}")));
    // The highlighting strings wrap only the field's data, with no spaces or newline added inside
    // them.
    assertEquals("<i>Ada Harrow.</i>\n", cite(String.join("\n",
        "field 245/c {", "highlighting_on \"<i>\"", "highlighting_off \"</i>\"", "}")));
  }

  @Test
  void theBinaryFormFormatsAsTheTextDoes() throws Exception {
    FCL text = new FCL(new FileInputStream("site/dbs/citation.fcl"));
    // The parsed text spec is written to its BER bytes and read back, so the second FCL comes only
    // from the binary form.
    FCL binary = new FCL(new BerString(new FCL(new FileInputStream("site/dbs/citation.fcl")).toByteArray()));
    String citation = new overcite(record(), text).record();
    assertEquals("Harrow, Ada, The quiet river : a history / Ada Harrow. [no imprint] \n"
        + "   Subjects: Rivers -- History Floods\n   Record bk0001\n", citation);
    assertEquals(citation, new overcite(record(), binary).record());
  }
}

/*
 * Evaluates postfix query strings against the shared books database, which is opened once for the
 * class and closed after all tests. Each query string is turned into Z39.50 RPN attributes and a
 * term, run through ResultSet.doSearch, and read back as record numbers. Other tests reach
 * lightTerm.isStopWord by reflection, check WeightList's top-N ranking and run BitSet.main.
 * Because db is static and shared, no test may close it or depend on another test's leftovers.
 */
package ORG.fenrotra.Newton.query;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.Newton.db.Term;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.client.Z39search;
import ORG.fenrotra.zbase.server.ZBaseSite;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Searches on the sample database books (record n is bk000n; built by the loader,
 * ZBaseSite.shared()) through NewtonDatabase.SetupDatabase and ResultSet.doSearch, as DbNewton
 * runs them; and BitSet's main.
 */
class NewtonEngineTest {

    /**
     * Bib-1 attribute suffixes: use 1016 (any keyword) or 4 (title), with structure 2 (word). The
     * trailing space ends the token so that the next operand or operator can follow.
     */
    static final String KW = "/u=1016;s=2; ", TI = "/u=4;s=2; ";

    static NewtonDatabase db;

    @BeforeAll
    static void open() throws Exception {
        db = NewtonDatabase.SetupDatabase(
            new IniFile(ZBaseSite.shared().dir.resolve("books.ini").toString()), "database");
    }

    @AfterAll
    static void close() {
        db.close();
    }

    /**
     * The record numbers of a postfix query, in presentation order.
     */
    static int[] search(String postfix, Object additionalSearchInfo) throws Throwable {
        DataDir rpn = new DataDir(0, 0);
        assertTrue(Z39search.makeZ39AttributesPlusTerm(rpn, postfix, 101));
        ResultSet rs = ResultSet.doSearch(db, null, rpn.child(), null, new Hashtable(),
            additionalSearchInfo, null);
        // last() gives the first record in presentation order and each previous() gives the next
        // one, so the numbers come out highest first; for "cats" that is 23, then 10.
        int[] recnos = new int[rs.count()];
        for (int i = 0; i < recnos.length; i++) {
            recnos[i] = (i == 0) ? rs.last() : rs.previous();
        }
        return recnos;
    }

    @Test
    void wordSearchFindsItsRecords() throws Throwable {
        assertArrayEquals(new int[] {23, 10}, search("cats" + KW, null));
        assertArrayEquals(new int[] {30, 16, 5, 2, 1}, search("harrow/u=1003;s=2;", null));
        assertArrayEquals(new int[0], search("kittens" + KW, null));
        // Record n's field 1 is bk000n, so record 10 is bk0010.
        assertEquals("bk0010", new DataDir(db.getRecord(10, "F", null)).find(1).getString());
    }

    @Test
    void booleanOperatorsAndStopWords() throws Throwable {
        // Postfix form: both operands, then the operator; river AND harrow leaves records 5 and 1.
        assertArrayEquals(new int[] {5, 1}, search("river" + KW + "harrow" + KW + "and", null));
        assertArrayEquals(new int[] {23, 20, 10, 2}, search("cats" + KW + "bridges" + KW + "or", null));
        assertArrayEquals(new int[] {5, 1}, search("rivers" + KW + "floods" + KW + "not", null));
        // "the" is a stop word, so ANDing it with "cats" leaves the cats set, {23, 10}, unchanged.
        assertArrayEquals(new int[] {23, 10}, search("the" + KW + "cats" + KW + "and", null));
    }

    /** The stop-word check on given term bytes judges each term it is given, not the first one. */
    @Test
    void stopWordCheckJudgesEachGivenTerm() throws Throwable {
        // The term is released in finally even when an assertion fails.
        Term t = (Term) db.findTerm("cats", "u=1016;s=2", null);
        Method isStopWord = Class.forName("ORG.fenrotra.Newton.db.light.lightTerm")
            .getDeclaredMethod("isStopWord", byte[].class, char.class);
        isStopWord.setAccessible(true);
        try {
            assertEquals(true, isStopWord.invoke(t, "the".getBytes(), '\1'));
            assertEquals(false, isStopWord.invoke(t, "cats".getBytes(), '\1'));
        } finally {
            t.cleanUp();
        }
    }

    @Test
    void proximityKeepsOrderAndDistance() throws Throwable {
        // w1 requires "quiet" directly before "river", so the reversed order finds nothing; n1
        // ignores order and finds record 1 either way.
        assertArrayEquals(new int[] {1}, search("quiet" + TI + "river" + TI + "w1", null));
        assertArrayEquals(new int[0], search("river" + TI + "quiet" + TI + "w1", null));
        assertArrayEquals(new int[] {1}, search("river" + TI + "quiet" + TI + "n1", null));
    }

    @Test
    void rightTruncationTakesEveryTermWithThePrefix() throws Throwable {
        // t=1 is right truncation: every indexed term starting with "riv" is ORed together.
        assertArrayEquals(new int[] {16, 14, 5, 1}, search("riv/u=1016;s=2;t=1;", null));
        // "year" ends the index, as a keyword and a title word only: no subject word starts "yea"
        assertArrayEquals(new int[0], search("yea/u=21;s=2;t=1;", null));
    }

    @Test
    void unknownIndexEndsInDiagnostic() {
        // Use attribute 9999 is not an index of this database.
        Diagnostic1 d = assertThrows(Diagnostic1.class, () -> search("cat/u=9999;s=2;", null));
        assertEquals(114, d.condition());
    }

    /** Ranking keeps the highest scores once its list is full. */
    @Test
    void rankingKeepsTheHighestScores() {
        // Capacity 2: 10 and 5 fill the list, 8 replaces 5, and 6 is below both kept scores,
        // leaving {10, 8}.
        WeightList w = new WeightList(2);
        for (long score : new long[] {10, 5, 8, 6}) {
            w.addWeight(score, (int) score, null);
        }
        w.finished();
        assertArrayEquals(new long[] {10, 8}, w.getRankScores());
    }

    /** Job: BitSet's main sets and compresses a bit set; it prints nothing. */
    @Test
    void bitSetMainRunsQuietly() throws Exception {
        // System.out is swapped for a buffer and restored in finally, so a failing main cannot
        // leave later output captured.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            BitSet.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("", buf.toString());
    }
}

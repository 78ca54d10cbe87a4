package ORG.fenrotra.Newton.query;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.Newton.db.RestrictorSummary;
import ORG.fenrotra.Newton.db.RestrictorSummaryEntry;
import ORG.fenrotra.Newton.db.Term;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.client.Z39search;
import ORG.fenrotra.z39.oclcUserInformation8;

import java.io.File;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Searches on a small database written in the on-disk layout of Newton/db/light, through
 * NewtonDatabase.SetupDatabase and ResultSet.doSearch, as DbNewton runs them.
 */
class NewtonEngineTest {

    static final String TI = "/u=4;s=2; ";

    @TempDir
    static File dir;

    static NewtonTestDb data;

    static NewtonDatabase db;

    @BeforeAll
    static void open() throws Exception {
        data = new NewtonTestDb();
        data.add("the cat sat", "smith", "eng");
        data.add("black cat dog", "jones", "fre");
        data.add("dog house", "smith", "eng");
        data.add("cat dog cat", "brown", "fre");
        data.add("catalog of birds", "jones", "eng");
        db = NewtonDatabase.SetupDatabase(new IniFile(data.write(dir).getPath()), "database");
        assertNotNull(db);
    }

    @AfterAll
    static void close() {
        db.close();
    }

    /**
     * The record numbers of a postfix query, in presentation order.
     */
    static int[] search(String postfix, Object additionalSearchInfo) throws Throwable {
        return recnos(doSearch(postfix, null, additionalSearchInfo));
    }

    static ResultSet doSearch(String postfix, RestrictorSummary summary,
        Object additionalSearchInfo) throws Throwable {
        DataDir rpn = new DataDir(0, 0);
        assertTrue(Z39search.makeZ39AttributesPlusTerm(rpn, postfix, 101));
        return ResultSet.doSearch(db, null, rpn.child(), summary, new Hashtable(),
            additionalSearchInfo, null);
    }

    static int[] recnos(ResultSet rs) {
        int[] recnos = new int[rs.count()];
        for (int i = 0; i < recnos.length; i++) {
            recnos[i] = (i == 0) ? rs.last() : rs.previous();
        }
        return recnos;
    }

    @Test
    void wordSearchFindsItsRecords() throws Throwable {
        assertArrayEquals(new int[] {4, 2, 1}, search("cat" + TI, null));
        assertArrayEquals(new int[] {3, 1}, search("smith/u=1003;s=2;", null));
        assertArrayEquals(new int[0], search("cats" + TI, null));
        assertArrayEquals(data.record(2), db.getRecord(2, "F", null).record());
    }

    @Test
    void booleanOperatorsAndStopWords() throws Throwable {
        assertArrayEquals(new int[] {4, 2}, search("cat" + TI + "dog" + TI + "and", null));
        assertArrayEquals(new int[] {4, 3, 2, 1}, search("cat" + TI + "house" + TI + "or", null));
        assertArrayEquals(new int[] {1}, search("cat" + TI + "dog" + TI + "not", null));
        assertArrayEquals(new int[] {4, 2, 1}, search("the" + TI + "cat" + TI + "and", null));
    }

    @Test
    void proximityKeepsOrderAndDistance() throws Throwable {
        assertArrayEquals(new int[] {2}, search("black" + TI + "cat" + TI + "w1", null));
        assertArrayEquals(new int[] {4, 2}, search("cat" + TI + "dog" + TI + "w1", null));
        assertArrayEquals(new int[] {4}, search("dog" + TI + "cat" + TI + "w1", null));
        assertArrayEquals(new int[] {4, 2}, search("dog" + TI + "cat" + TI + "n1", null));
    }

    @Test
    void rightTruncationTakesEveryTermWithThePrefix() throws Throwable {
        assertArrayEquals(new int[] {5, 4, 2, 1}, search("cat/u=4;s=2;t=1;", null));
    }

    @Test
    void browseWalksOneIndexWithPostings() throws Throwable {
        Term t = db.browseTerm("cat", "u=4;s=2", 'n');
        assertEquals("cat", t.term());
        assertEquals(3, t.postings());
        t = t.nextTerm("u=4;s=2");
        assertEquals("catalog", t.term());
        assertEquals(1, t.postings());
        assertEquals("dog", t.nextTerm("u=4;s=2").term());
    }

    @Test
    void ttnRankPutsTheRecordWithMostOccurrencesFirst() throws Throwable {
        int[] r = search("cat" + TI + "dog" + TI + "or",
            new oclcUserInformation8("1.2.840.10003.6.1000.17.1", null));
        assertEquals(4, r.length);
        assertEquals(4, r[0]);
        assertEquals(2, r[1]);
    }

    @Test
    void restrictorsFilterAndSummarize() throws Throwable {
        assertArrayEquals(new int[] {4, 2}, search("cat" + TI + "fre/u=54;s=2; and", null));
        assertArrayEquals(new int[] {1}, search("cat" + TI + "fre/u=54;s=2; not", null));
        assertArrayEquals(new int[] {5, 3, 1}, search("eng/u=54;s=2;", null));
        ResultSet rs = doSearch("cat" + TI, db.getRestrictorSummary(), null);
        assertArrayEquals(new int[] {4, 2, 1}, recnos(rs));
        RestrictorSummary summary = rs.getRestrictorSummary();
        RestrictorSummaryEntry e = summary.nextRestrictorEntry();
        assertEquals("eng", e.getName());
        assertEquals(1, e.getCount());
        e = summary.nextRestrictorEntry();
        assertEquals("fre", e.getName());
        assertEquals(2, e.getCount());
    }

    @Test
    void unknownIndexEndsInDiagnostic() {
        Diagnostic1 d = assertThrows(Diagnostic1.class, () -> search("cat/u=21;s=2;", null));
        assertEquals(114, d.condition());
    }
}

package ORG.fenrotra.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.z39.DbPresentData;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.DuplicateCriteria;
import ORG.fenrotra.zbase.access.DefaultAccessClient;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the Db jobs rest on: result set names and deletion, local sort and dedup (keys,
 * order, duplicates kept by count or percentage), and element sets.
 */
class DbRulesTest {
  @TempDir
  static Path dir;
  static Ztest ztest;
  static Db db;

  @BeforeAll
  static void start() throws Exception {
    ztest = new Ztest(dir);
    db = Db.SetupDatabase(new IniFile(dir.resolve("ztest.ini").toString()), "database");
  }

  @AfterAll
  static void stop() throws Exception {
    db.close();
    ztest.stop();
  }

  static Object session() {
    return db.initDbUserData("test", new DefaultAccessClient(), null, null);
  }

  static int condition(Executable e) {
    try {
      e.run();
    } catch (Diagnostic1 d) {
      return d.condition();
    } catch (Throwable x) {
      throw new AssertionError(x);
    }
    throw new AssertionError("no diagnostic");
  }

  interface Executable {
    void run() throws Throwable;
  }

  /** The title (245, subfield 1) of each record. */
  static String[] titles(DbPresentData[] recs) {
    String[] t = new String[recs.length];
    for (int i = 0; i < recs.length; i++) {
      t[i] = new DataDir((BerString) recs[i].data).find(245).find(1).getString();
    }
    return t;
  }

  @Test
  void resultSetsAreKeptByNameUntilDeleted() throws Throwable {
    Object s = session();
    assertEquals(3, db.search("3", "a", true, null, false, null, s));
    assertEquals(5, db.search("5", "b", true, null, false, null, s));
    assertEquals(3, db.postings("a", s));
    assertEquals(21, condition(() -> db.search("4", "a", false, null, false, null, s)));
    assertEquals(13, condition(() -> db.present("a", 4, 1, "F", null, s)));
    db.deleteHitlist("a", s);
    assertEquals(30, condition(() -> db.present("a", 1, 1, "F", null, s)));
    assertEquals(1, db.present("b", 5, 3, "F", null, s).length);
    assertEquals(30, condition(() -> db.postings("nosuch", s)));
  }

  @Test
  void sortOrdersByTheKeysAscendingOrDescending() throws Throwable {
    Object s = session();
    db.search("5", "1", true, null, false, null, s);
    db.sort("1", "2", new String[] {"Title"}, new int[] {0}, false, false, null, s);
    db.sort("1", "3", new String[] {"4"}, new int[] {1}, false, false, null, s);
    assertArrayEquals(new String[] {"Computer processing of dynamic images from an Anger scintillation camera :",
        "How to program a computer", "How to program a computer", "The Computer Bible /",
        "The Puget Sound Region :"}, titles(db.present("2", 1, 5, "F", null, s)));
    assertArrayEquals(new String[] {"The Puget Sound Region :", "The Computer Bible /",
        "How to program a computer", "How to program a computer",
        "Computer processing of dynamic images from an Anger scintillation camera :"},
        titles(db.present("3", 1, 5, "F", null, s)));
    assertEquals(237, condition(() -> db.sort("1", "4", new String[] {"nokey"}, new int[] {0},
        false, false, null, s)));
  }

  @Test
  void dedupKeepsTheFirstOfEqualKeysAndAPercentageOfItsDuplicates() throws Throwable {
    Object s = session();
    db.search("24", "1", true, null, false, null, s);   // titles 1, 2 and 24 are the same
    db.sort("1", "2", null, null, false, false, new DuplicateCriteria(1, 0, new String[] {"4"}), s);
    db.sort("1", "3", null, null, false, false, new DuplicateCriteria(2, 50, new String[] {"4"}), s);
    assertEquals(22, db.postings("2", s));
    DbPresentData[] all = db.present("2", 1, 22, "F", null, s);
    int i = java.util.Arrays.asList(titles(all)).indexOf("How to program a computer");
    assertEquals(2, all[i].getDuplicates().size());
    all = db.present("3", 1, 22, "F", null, s);
    assertEquals(1, all[i].getDuplicates().size());   // 50% of 2
    assertNull(all[i + 1].getDuplicates());
  }

  @Test
  void genericSortKeepsBuildOrderForEqualKeysAndPutsFillKeysLast() throws Throwable {
    final Key[] keys = {new Key("b", 1, false, 0, "x"), new Key(null, 2, true, 0, "x"),
        new Key("a", 3, false, 0, "x"), new Key(SortKey.defaultFillkey, 4, false, 0, "x"),
        new Key("a", 5, false, 0, "x")};
    DbRemoteZ keyed = new DbRemoteZ() {
      @Override
      protected Key[] buildSortKeys(String h, String[] k, int[] o, Object d, Object u) {
        return keys;
      }
    };
    Object[] sorted = keyed.sort("1", new String[] {"t"}, new int[] {0}, null, null);
    int[] offsets = new int[sorted.length];
    for (int i = 0; i < offsets.length; i++) {
      offsets[i] = ((SortResult) sorted[i]).offset;
    }
    assertArrayEquals(new int[] {3, 5, 1, 2, 4}, offsets);
    DedupedSort[] deduped = (DedupedSort[]) keyed.sort("1", null, null,
        new DuplicateCriteria(1, 0, null), null);
    assertEquals(4, deduped.length);   // records without a key are never duplicates
    assertEquals(3, deduped[0].sortResult.offset);
    assertEquals(5, ((SortResult) deduped[0].duplicateRecords.elementAt(0)).offset);
  }

  @Test
  void elementSetsPickTheRecordFormAndSyntax() throws Throwable {
    ElementSetName r = new ElementSetNameSCORES();
    r.initialize("books", new IniFile(dir.resolve("ztest.ini").toString()));
    DbPresentData[] recs = r.getRecords(null, null, null, new int[] {7, 3}, new long[] {90, 40},
        new DbNewtonUserData(0, null, null));
    DataDir first = new DataDir((BerString) recs[0].data);
    assertEquals(7, first.find(1001).getInt());
    assertEquals(90, first.find(1002).getInt());
    assertEquals("books", recs[1].dbName);
    assertEquals(ElementSetName.BER, recs[1].recordSyntax);
    assertEquals(239, condition(() -> r.getRecords(null, ElementSetName.MARC, null, new int[] {1},
        new DbNewtonUserData(0, null, null))));
  }
}

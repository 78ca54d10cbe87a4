/*
 * Checks the Db rules directly on the books database, which is opened once for the class and
 * closed after it. Each case takes a fresh session from session() and passes it to every search,
 * present, sort and postings call. condition() turns an expected failure into its Diagnostic1
 * code. fields() reduces each presented record to one subfield plus a duplicate count, so sort and
 * dedup order compare as string arrays. The generic sort case needs no database: it runs
 * DbRemoteZ's sort on fixed keys.
 */
package ORG.fenrotra.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.z39.DbPresentData;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.DuplicateCriteria;
import ORG.fenrotra.zbase.access.DefaultAccessClient;
import ORG.fenrotra.zbase.server.ZBaseSite;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the Db jobs rest on, on the sample database books (DbNewton, ZBaseSite.shared()):
 * result set names and deletion, local sort and dedup (keys, order, duplicates kept by count or
 * percentage), the generic sort, and element sets.
 */
class DbRulesTest {
  static Path ini;
  static Db db;

  @BeforeAll
  static void open() throws Exception {
    ini = ZBaseSite.shared().dir.resolve("books.ini");
    db = Db.SetupDatabase(new IniFile(ini.toString()), "database");
  }

  @AfterAll
  static void close() {
    db.close();
  }

  static Object session() {
    return db.initDbUserData("test", new DefaultAccessClient(), Log.out, null);
  }

  /**
   * Returns the condition code of the Diagnostic1 the call throws; any other throwable, or no
   * throw at all, fails the case.
   */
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

  /** Field tag/subfield 1 of each record, with its number of duplicates when it has some. */
  static String[] fields(DbPresentData[] recs, int tag) {
    String[] t = new String[recs.length];
    for (int i = 0; i < recs.length; i++) {
      // Only a non-null duplicate list adds " +n", so a record shown without a suffix has no list
      // at all, not an empty one.
      t[i] = new DataDir((BerString) recs[i].data).find(tag).find(1).getString()
          + (recs[i].getDuplicates() == null ? "" : " +" + recs[i].getDuplicates().size());
    }
    return t;
  }

  @Test
  void resultSetsAreKeptByNameUntilDeleted() throws Throwable {
    Object s = session();
    assertEquals(2, db.search("cats", "a", true, null, false, null, s));
    assertEquals(7, db.search("fiction", "b", true, null, false, null, s));
    assertEquals(2, db.postings("a", s));
    // With the third argument false, searching into the existing name "a" is refused with
    // condition 21.
    assertEquals(21, condition(() -> db.search("bridges", "a", false, null, false, null, s)));
    // Set "a" holds 2 records, so starting a present at 3 gives condition 13.
    assertEquals(13, condition(() -> db.present("a", 3, 1, "F", null, s)));
    db.deleteHitlist("a", s);
    // After deleteHitlist the name is unknown (condition 30), while set "b" still serves records 5
    // to 7.
    assertEquals(30, condition(() -> db.present("a", 1, 1, "F", null, s)));
    assertEquals(3, db.present("b", 5, 3, "F", null, s).length);
    assertEquals(30, condition(() -> db.postings("nosuch", s)));
  }

  @Test
  void sortOrdersByTheKeysAscendingOrDescending() throws Throwable {
    Object s = session();
    db.search("fiction", "1", true, null, false, null, s);
    db.sort("1", "2", new String[] {"Title"}, new int[] {0}, false, false, null, s);
    // Order 0 sorts ascending (titles A to T) and order 1 descending (authors from Perez down to
    // Fischer).
    db.sort("1", "3", new String[] {"1003"}, new int[] {1}, false, false, null, s);
    assertArrayEquals(new String[] {"A cat in the library.", "Lanterns at the harbour.",
        "The clockmaker's daughter.", "The library at night.", "The long bridge.",
        "The watchmaker's apprentice.", "Time and the tide."}, fields(db.present("2", 1, 7, "F", null, s), 245));
    assertArrayEquals(new String[] {"Perez, Carmen,", "Perez, Carmen,", "Perez, Carmen,", "Okafor, Ben,",
        "Ito, Haruki,", "Fischer, Lena,", "Fischer, Lena,"}, fields(db.present("3", 1, 7, "F", null, s), 100));
    // A sort key name that does not exist gives condition 237.
    assertEquals(237, condition(() -> db.sort("1", "4", new String[] {"nokey"}, new int[] {0},
        false, false, null, s)));
  }

  @Test
  void dedupKeepsTheFirstOfEqualKeysAndAPercentageOfItsDuplicates() throws Throwable {
    Object s = session();
    db.search("fiction", "1", true, null, false, null, s);
    db.sort("1", "2", null, null, false, false, new DuplicateCriteria(1, 0, new String[] {"1003"}), s);
    db.sort("1", "3", null, null, false, false, new DuplicateCriteria(2, 50, new String[] {"1003"}), s);
    // Criteria (1, 0) keeps every duplicate: Fischer's one and Perez's two. Criteria (2, 50) keeps
    // half: Perez's 2 become 1, and Fischer's 1 becomes none, shown with no list.
    assertArrayEquals(new String[] {"Fischer, Lena, +1", "Ito, Haruki,", "Okafor, Ben,", "Perez, Carmen, +2"},
        fields(db.present("2", 1, 4, "F", null, s), 100));
    assertArrayEquals(new String[] {"Fischer, Lena,", "Ito, Haruki,", "Okafor, Ben,", "Perez, Carmen, +1"},
        fields(db.present("3", 1, 4, "F", null, s), 100));
  }

  @Test
  void genericSortKeepsBuildOrderForEqualKeysAndPutsFillKeysLast() throws Throwable {
    final Key[] keys = {new Key("b", 1, false, 0, "x"), new Key(null, 2, true, 0, "x"),
        new Key("a", 3, false, 0, "x"), new Key(SortKey.defaultFillkey, 4, false, 0, "x"),
        new Key("a", 5, false, 0, "x")};
    // Overriding buildSortKeys lets DbRemoteZ's sort run on the fixed keys without any server.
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
    // The two "a" keys keep build order, 3 then 5, "b" follows, and the null key (2) and the fill
    // key (4) go last, in build order.
    assertArrayEquals(new int[] {3, 5, 1, 2, 4}, offsets);
    DedupedSort[] deduped = (DedupedSort[]) keyed.sort("1", null, null,
        new DuplicateCriteria(1, 0, null), null);
    assertEquals(4, deduped.length);   // records without a key are never duplicates
    assertEquals(3, deduped[0].sortResult.offset);
    // Offset 5 is kept as the duplicate of offset 3, the first "a".
    assertEquals(5, ((SortResult) deduped[0].duplicateRecords.elementAt(0)).offset);
  }

  @Test
  void elementSetsPickTheRecordFormAndSyntax() throws Throwable {
    ElementSetName r = new ElementSetNameSCORES();
    r.initialize("books", new IniFile(ini.toString()));
    // Records 7 and 3 are given scores 90 and 40; the first record's children 1001 and 1002 carry
    // 7 and 90.
    DbPresentData[] recs = r.getRecords(null, null, null, new int[] {7, 3}, new long[] {90, 40},
        new DbNewtonUserData(0, null, null));
    DataDir first = new DataDir((BerString) recs[0].data);
    assertEquals(7, first.find(1001).getInt());
    assertEquals(90, first.find(1002).getInt());
    assertEquals("books", recs[1].dbName);
    // With no syntax requested, the records come back as BER.
    assertEquals(ElementSetName.BER, recs[1].recordSyntax);
    // books.ini names a MARC formatter ([Formats]) and none for SUTRS
    assertEquals(ElementSetName.MARC, r.getRecords(null, ElementSetName.MARC, null, new int[] {1},
        new DbNewtonUserData(0, null, null))[0].recordSyntax);
    // Asking for SUTRS, for which books.ini names no formatter, yields condition 239.
    assertEquals(239, condition(() -> r.getRecords(null, ElementSetName.SUTRS, null, new int[] {1},
        new DbNewtonUserData(0, null, null))));
  }
}

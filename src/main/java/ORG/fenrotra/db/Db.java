package ORG.fenrotra.db;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.util.IniFileSection;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.DbPresentData;
import ORG.fenrotra.z39.DbResults;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.ExtSvcData;
import ORG.fenrotra.z39.ExtSvcHandler;
import ORG.fenrotra.z39.TermComponentPostings;
import ORG.fenrotra.z39.TermInfo;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the database back ends a Z39.50 server loads (DbNewton, DbRemoteZ, DbMerge,
 * lock.db.DbLock). The static part is the registry of open databases, keyed by lower-cased
 * name, and the factory that picks the class from <code>[database] ZBaseDbType</code>. The
 * instance part is the Z39.50 service contract each back end implements, plus the generic sort
 * and dedup built on the back end's own sort keys.
 */
public abstract class Db {
  public static final int CLOSED = 0;
  public static final int OPEN = 1;
  public static final int UPDATE = 2;
  public static final int WAITINGTOCLOSE = 3;

  /** Open databases: lower-cased name to Db (or a DbDeleted left by close). */
  public static Hashtable dbs = new Hashtable();

  /**
   * Server-wide settings (maxSortRecords, maxDedupRecords, maxRankPostings). The server that
   * loads the databases may replace it with a section of its own ini; by default it is empty, so
   * every reader gets its default.
   */
  public static IniFileSection globals = emptySection();

  private static int openedFiles = 0;

  /** The name(s) of this database; a String for the back ends here. */
  public Object dbNames;
  public int mode = CLOSED;
  public int users;
  public int dbVersion;
  public Sorts sortMap;
  public boolean dumpConfigInfo = false;

  private int numPresents, numSearches, numDeletes, numBrowses, numSorts;

  private static IniFileSection emptySection() {
    try {
      return new IniFile(new ByteArrayInputStream("[globals]\n".getBytes())).getSection("globals");
    } catch (final Exception e) {
      return null;
    }
  }

  public static IniFileSection getGlobals() {
    return globals;
  }

  /**
   * Returns the open database the ini names, opening and registering it when it is not open yet.
   * Throws when the database cannot be opened.
   */
  public static synchronized Db SetupDatabase(final IniFile inifile, final String section)
      throws Exception {
    String name = inifile.getValue(section, "dbName");
    if (name != null) {
      final Object o = dbs.get(name.trim().toLowerCase());
      if ((o instanceof Db) && ((Db) o).OK()) {
        return (Db) o;
      }
    }
    final Db db = openDb(inifile, section);
    if (db == null) {
      throw new Exception("cannot open database " + name + " from " + inifile.fileName);
    }
    dbs.put(db.getName().trim().toLowerCase(), db);
    return db;
  }

  /**
   * Makes a new Db of the class <code>[section] ZBaseDbType</code> names (DbNewton when it is
   * missing) and initialises it. Returns null when init fails. The new Db is not registered.
   */
  public static Db openDb(final IniFile inifile, final String section) throws Exception {
    final String className = inifile.getValue(section, "ZBaseDbType", "ORG.fenrotra.db.DbNewton");
    final Db db = (Db) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
    if (Log.out != null && Log.out.traceOn(8)) {
      Log.out.println("Db.openDb", className + " from " + inifile.fileName);
    }
    if (!db.init(inifile, section)) {
      return null;
    }
    return db;
  }

  /**
   * Sets the mode (OPEN or UPDATE) of the named open database, and of the copies of it that the
   * open databases hold (a DbMerge's parts); unknown names are ignored.
   */
  public static void setSearchMode(final String dbname, final int mode) {
    for (final Enumeration e = dbs.elements(); e.hasMoreElements();) {
      final Object o = e.nextElement();
      if (o instanceof Db) {
        ((Db) o).setMode(dbname, mode);
      }
    }
  }

  public String getName() {
    return (dbNames == null) ? null : dbNames.toString();
  }

  /** Trims a configured name; null or blank gives null. */
  public String filterName(final String name) {
    if (name == null || name.trim().length() == 0) {
      return null;
    }
    return name.trim();
  }

  private static final Object openedFilesLock = new Object();

  /** Counts the files the open databases hold, for getStats (not under Db.class: DbMerge opens
   *  its parts in threads while SetupDatabase holds that lock). */
  public void updateOpenedFiles(final int n) {
    synchronized (openedFilesLock) {
      openedFiles += n;
    }
  }

  void setMode(final int mode) {
    this.mode = mode;
  }

  /** Sets the mode when this is the named database. */
  void setMode(final String dbname, final int mode) {
    if (dbname.equalsIgnoreCase(getName())) {
      setMode(mode);
    }
  }

  // Counters for getStats, called by the back ends at the start of each service.
  public void present() {
    ++numPresents;
  }

  public void search() {
    ++numSearches;
  }

  public void deleteHitlist() {
    ++numDeletes;
  }

  public void browse() {
    ++numBrowses;
  }

  public void sort() {
    ++numSorts;
  }

  public String getStats() {
    return "mode=" + mode + "; users=" + users + "; version=" + dbVersion + "; searches="
        + numSearches + "; presents=" + numPresents + "; browses=" + numBrowses + "; sorts="
        + numSorts + "; deletes=" + numDeletes + "; files open=" + openedFiles + "\n";
  }

  public void closewhenidle() {
    mode = WAITINGTOCLOSE;
    if (users <= 0) {
      close();
    }
  }

  /** A back end that cannot switch copies reports false and keeps its current one. */
  public boolean rolldatabase(final IniFile inifile, final String section) {
    return false;
  }

  public int rolldatabaseusers() {
    return 0;
  }

  public void closeOlddb() {
  }

  /**
   * The generic sort and dedup. Sorts the back end's keys (stable, so equal keys keep the order
   * the back end built them in) and returns a SortResult per record, or, with dupCriteria, a
   * DedupedSort per distinct key: the first record of a run of equal keys is kept and the others
   * become its duplicates. Records without key data (fill keys) never count as duplicates.
   */
  protected Object[] sort(final String hitlist, final String[] keys, final int[] order,
      final Object dupCriteria, final Object userData) throws Exception, Diagnostic1 {
    final Key[] built = buildSortKeys(hitlist, keys, order, dupCriteria, userData);
    if (built == null) {
      throw new Diagnostic1(237, null);
    }
    final Key[] sorted = built.clone();
    Arrays.sort(sorted);
    if (dupCriteria == null) {
      final SortResult[] result = new SortResult[sorted.length];
      for (int i = 0; i < sorted.length; ++i) {
        result[i] = new SortResult(sorted[i].recno, sorted[i].recLen);
      }
      return result;
    }
    final Vector deduped = new Vector();
    DedupedSort current = null;
    Key first = null;
    for (int i = 0; i < sorted.length; ++i) {
      final Key k = sorted[i];
      if (current != null && !k.fill && !first.fill && k.key.equals(first.key)) {
        current.addDuplicate(k.recno);
      } else {
        current = new DedupedSort(k.recno, k.recLen);
        first = k;
        deduped.addElement(current);
      }
    }
    final DedupedSort[] result = new DedupedSort[deduped.size()];
    deduped.copyInto(result);
    return result;
  }

  protected abstract boolean init(IniFile inifile, String section) throws Exception;

  public abstract void close();

  public abstract boolean OK();

  public abstract DbPresentData[] present(String hitlist, int startPoint, int numRecs,
      String elementSetName, String syntax, Object userData) throws Exception, Diagnostic1;

  public abstract int postings(String hitlist, Object userData) throws Diagnostic1;

  public abstract int search(String query, String hitlist, boolean replaceFlag,
      DataDir Z39attributesPlusTerm, boolean doRestrictorSummary, Object additionalSearchInfo,
      Object userData) throws Exception, Diagnostic1, AccessControl;

  public abstract void deleteHitlist(String hitlist, Object userData)
      throws Exception, Diagnostic1;

  public abstract TermInfo[] browse(String query, int preferredPosition, int numTerms,
      DataDir Z39attributes, DataDir resultSetAttributes, int stepSize, Object userData)
      throws Exception, Diagnostic1, AccessControl;

  public abstract DbResults[] getDbResults(String hitlist, Object userData);

  public abstract TermComponentPostings[] getComponentResults(String hitlist, Object userData);

  protected abstract boolean supportsSort();

  protected abstract boolean supportsScan();

  public abstract void accessAllowed(Object dbUserData) throws AccessControl, Diagnostic1;

  public abstract Object initDbUserData(String sessionId, Object access, Log log,
      Object userDbMap);

  public abstract void accessControl(Object accessControlResponse, Object dbUserData);

  public abstract void connect(Object userInformation, Object dbUserData) throws Diagnostic1;

  public abstract void disconnect(Object userData);

  public abstract void sort(String hitlist, String sortedList, String[] keys, int[] order,
      boolean fUseSortAttributes, boolean sortAccrossDbs, Object dupCriteria, Object userData)
      throws Exception, Diagnostic1;

  protected abstract void unsort(String hitlist, Object userData);

  protected abstract Key[] buildSortKeys(String hitlist, String[] keys, int[] order,
      Object dedupCriteria, Object userData) throws Exception, Diagnostic1;

  public abstract ExtSvcData extsvc(ExtSvcData esData, ExtSvcHandler esHandler, Object userData)
      throws Exception, Diagnostic1, AccessControl;
}

package ORG.fenrotra.db;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.Attribute;
import ORG.fenrotra.z39.DbPresentData;
import ORG.fenrotra.z39.DbResults;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.ExtSvcData;
import ORG.fenrotra.z39.ExtSvcHandler;
import ORG.fenrotra.z39.TermComponentPostings;
import ORG.fenrotra.z39.TermInfo;

import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

/**
 * One logical database over several others:
 * <pre>
 * [database]
 * dbName      = both
 * ZBaseDbType = ORG.fenrotra.db.DbMerge
 * parts       = dbs/one.ini dbs/two.ini     ; the parts' ini files (IniDb writes this list)
 * </pre>
 * The parts are opened side by side, one DbMergeInitPartThread each; a part that fails to open
 * is left out. A search runs on every part under the same result set name, the merged set being
 * the parts' sets one after the other; a browse merges the parts' term lists. A sort sorts each
 * part's set and orders the merged set across the parts by the same keys.
 */
public class DbMerge extends Db {
  Db[] parts;

  DbMerge() {
  }

  @Override
  protected boolean init(final IniFile inifile, final String which) throws Exception {
    final String name = filterName(inifile.getValue(which, "dbName"));
    final String partList = inifile.getValue(which, "parts");
    if (name == null || partList == null) {
      Log.out.println("DbMerge.init", "dbName or parts missing in " + inifile.fileName);
      return false;
    }
    dbNames = name.toLowerCase();
    final Vector threads = new Vector();
    for (final StringTokenizer st = new StringTokenizer(partList, " ,"); st.hasMoreTokens();) {
      final String piece = st.nextToken();
      try {
        final DbMergeInitPartThread t = new DbMergeInitPartThread(piece, this, new IniFile(piece));
        t.start();
        threads.addElement(t);
      } catch (final Exception e) {
        Log.out.println("DbMerge.init", getName() + ": cannot read part " + piece + " " + e);
      }
    }
    final Vector opened = new Vector();
    for (int i = 0; i < threads.size(); ++i) {
      final DbMergeInitPartThread t = (DbMergeInitPartThread) threads.elementAt(i);
      t.join();
      if (t.openWorked) {
        opened.addElement(t.part);
      } else {
        Log.out.println("DbMerge.init", getName() + ": part " + t.pieceName + " left out");
      }
    }
    parts = new Db[opened.size()];
    opened.copyInto(parts);
    Log.out.println("Loaded Database Name: " + getName() + " (" + parts.length + " parts)");
    mode = OPEN;
    return parts.length > 0;
  }

  @Override
  public void close() {
    if (mode == CLOSED) {
      return;
    }
    if (dbNames != null) {
      dbs.put(dbNames.toString(), new DbDeleted(this));
    }
    for (int i = 0; i < parts.length; ++i) {
      parts[i].close();
    }
    mode = CLOSED;
  }

  /** Passes the mode of the named database on to the parts. */
  @Override
  void setMode(final String dbname, final int mode) {
    super.setMode(dbname, mode);
    for (int i = 0; i < parts.length; ++i) {
      parts[i].setMode(dbname, mode);
    }
  }

  @Override
  public boolean OK() {
    if (mode == CLOSED || parts == null || parts.length == 0) {
      return false;
    }
    for (int i = 0; i < parts.length; ++i) {
      if (!parts[i].OK()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public Object initDbUserData(final String sessionId, final Object access, final Log log,
      final Object userDbMap) {
    if (mode == WAITINGTOCLOSE) {
      return null;
    }
    final DbMergeUserData data = new DbMergeUserData(parts.length, access, log);
    for (int i = 0; i < parts.length; ++i) {
      data.partsData[i] = parts[i].initDbUserData(sessionId, access, log, userDbMap);
    }
    return data;
  }

  @Override
  public void accessAllowed(final Object dbUserData) throws AccessControl, Diagnostic1 {
    final DbMergeUserData data = (DbMergeUserData) dbUserData;
    for (int i = 0; i < parts.length; ++i) {
      parts[i].accessAllowed(data.partsData[i]);
    }
  }

  @Override
  public void accessControl(final Object accessControlResponse, final Object dbUserData) {
    final DbMergeUserData data = (DbMergeUserData) dbUserData;
    for (int i = 0; i < parts.length; ++i) {
      parts[i].accessControl(accessControlResponse, data.partsData[i]);
    }
  }

  @Override
  public void connect(final Object userInformation, final Object dbUserData) throws Diagnostic1 {
    final DbMergeUserData data = (DbMergeUserData) dbUserData;
    for (int i = 0; i < parts.length; ++i) {
      parts[i].connect(userInformation, data.partsData[i]);
    }
    synchronized (this) {
      ++users;
    }
  }

  @Override
  public void disconnect(final Object userData) {
    final DbMergeUserData data = (DbMergeUserData) userData;
    for (int i = 0; i < parts.length; ++i) {
      parts[i].disconnect(data.partsData[i]);
    }
    data.map.clear();
    synchronized (this) {
      --users;
      if (mode == WAITINGTOCLOSE && users <= 0) {
        close();
      }
    }
  }

  /** The hit count is the sum of the parts'; the first part's failure ends the search. */
  @Override
  public int search(final String query, final String hitlist, final boolean replaceFlag,
      final DataDir Z39attributesPlusTerm, final boolean doRestrictorSummary,
      final Object additionalSearchInfo, final Object userData)
      throws Exception, Diagnostic1, AccessControl {
    super.search();
    final DbMergeUserData data = (DbMergeUserData) userData;
    if (!replaceFlag && data.map.containsKey(hitlist)) {
      throw new Diagnostic1(21, getName() + ":ResultSet exists and replace is false");
    }
    data.map.remove(hitlist);
    final int[] counts = new int[parts.length];
    for (int i = 0; i < parts.length; ++i) {
      counts[i] = parts[i].search(query, hitlist, replaceFlag, Z39attributesPlusTerm,
          doRestrictorSummary, additionalSearchInfo, data.partsData[i]);
    }
    final MergeResult r = new MergeResult(counts);
    data.map.put(hitlist, r);
    return r.postings();
  }

  @Override
  public int postings(final String hitlist, final Object userData) throws Diagnostic1 {
    final MergeResult r = (MergeResult) ((DbMergeUserData) userData).map.get(hitlist);
    return (r == null) ? 0 : r.postings();
  }

  /** Positions run through the first part's records, then the next part's, and so on. */
  @Override
  public DbPresentData[] present(final String hitlist, int startPoint, int numRecs,
      final String elementSetName, final String syntax, final Object userData)
      throws Exception, Diagnostic1 {
    super.present();
    final DbMergeUserData data = (DbMergeUserData) userData;
    final MergeResult r = (MergeResult) data.map.get(hitlist);
    if (r == null) {
      throw new Diagnostic1(30, null);
    }
    final int count = r.postings();
    if (numRecs < 0 || startPoint <= 0 || startPoint > count) {
      throw new Diagnostic1(13, null);
    }
    numRecs = Math.min(numRecs, count - startPoint + 1);
    final Vector out = new Vector(numRecs);
    final int[] local = new int[1];
    while (numRecs > 0) {
      final int part = r.partOf(startPoint, local);
      final int n = r.run(startPoint, part, local[0], numRecs);
      final DbPresentData[] recs = parts[part].present(hitlist, local[0], n, elementSetName,
          syntax, data.partsData[part]);
      for (int i = 0; recs != null && i < recs.length; ++i) {
        out.addElement(recs[i]);
      }
      startPoint += n;
      numRecs -= n;
    }
    final DbPresentData[] result = new DbPresentData[out.size()];
    out.copyInto(result);
    return result;
  }

  @Override
  public void deleteHitlist(final String hitlist, final Object userData)
      throws Exception, Diagnostic1 {
    super.deleteHitlist();
    final DbMergeUserData data = (DbMergeUserData) userData;
    data.map.remove(hitlist);
    for (int i = 0; i < parts.length; ++i) {
      parts[i].deleteHitlist(hitlist, data.partsData[i]);
    }
  }

  /**
   * Scans every part term by term (step 0) over all the terms the merged window can span and
   * merges the lists by term text, adding up the postings of a term found in several parts, so
   * each term of the window counts over all the parts. The anchor is the smallest of the parts'
   * anchor terms (the entry at each part's scanPosition; a part with no term at or after the
   * scanned one tells a slot past its list), else the last term. The window then takes every
   * (stepSize+1)-th term from up to preferredPosition-1 steps before the anchor.
   */
  @Override
  public TermInfo[] browse(final String query, final int preferredPosition, final int numTerms,
      final DataDir Z39attributes, final DataDir resultSetAttributes, final int stepSize,
      final Object userData) throws Exception, Diagnostic1, AccessControl {
    super.browse();
    final DbMergeUserData data = (DbMergeUserData) userData;
    final TreeMap merged = new TreeMap();
    final int k = stepSize + 1, pos = Math.max(0, preferredPosition - 1) * k + 1;
    String anchor = null;
    for (int i = 0; i < parts.length; ++i) {
      final TermInfo[] terms = parts[i].browse(query, pos, pos + (numTerms - 1) * k,
          Z39attributes, resultSetAttributes, 0, data.partsData[i]);
      if (terms == null) {
        continue;
      }
      final int p = ((DbUserData) data.partsData[i]).scanPosition;
      final int a = Math.max(0, ((p > 0) ? p : pos) - 1);
      if (a < terms.length && terms[a].Term != null
          && (anchor == null || terms[a].Term.compareTo(anchor) < 0)) {
        anchor = terms[a].Term;
      }
      for (int j = 0; j < terms.length; ++j) {
        if (terms[j].Term == null) {
          continue;
        }
        TermInfo t = (TermInfo) merged.get(terms[j].Term);
        if (t == null) {
          merged.put(terms[j].Term, t = new TermInfo(terms[j].Term, null));
        }
        t.addByAttribute(new Attribute[0], parts[i].getName(), terms[j].termCount());
      }
    }
    if (merged.isEmpty()) {
      return null;
    }
    final TermInfo[] all = (TermInfo[]) merged.values().toArray(new TermInfo[merged.size()]);
    final int at = (anchor == null) ? all.length - 1 : merged.headMap(anchor).size();
    final int before = Math.min(Math.max(0, preferredPosition - 1), at / k);
    final Vector window = new Vector();
    for (int x = at - before * k; x < all.length && window.size() < numTerms; x += k) {
      window.addElement(all[x]);
    }
    data.scanPosition = before + 1;
    final TermInfo[] result = new TermInfo[window.size()];
    window.copyInto(result);
    return result;
  }

  /** One entry for the merged database, with the summed count and the first part diagnostic. */
  @Override
  public DbResults[] getDbResults(final String hitlist, final Object userData) {
    final DbMergeUserData data = (DbMergeUserData) userData;
    final MergeResult r = (MergeResult) data.map.get(hitlist);
    final DbResults merged = new DbResults(getName(), (r == null) ? 0 : r.postings());
    for (int i = 0; i < parts.length; ++i) {
      final DbResults[] p = parts[i].getDbResults(hitlist, data.partsData[i]);
      for (int j = 0; p != null && j < p.length; ++j) {
        if (p[j].diagnostic != null && merged.diagnostic == null) {
          merged.addDiagnostic(p[j].diagnostic);
        }
      }
    }
    return new DbResults[] { merged };
  }

  @Override
  public TermComponentPostings[] getComponentResults(final String hitlist,
      final Object userData) {
    return null;
  }

  @Override
  protected boolean supportsSort() {
    return true;
  }

  @Override
  protected boolean supportsScan() {
    return true;
  }

  /**
   * Sorts each part's set into sortedList; the parts' keys, sorted together, give the part of
   * each position of the merged sorted set (the part's next record in its own sorted set).
   * Duplicate detection across the parts is not supported (diagnostic 237).
   */
  @Override
  public void sort(final String hitlist, final String sortedList, final String[] keys,
      final int[] order, final boolean fUseSortAttributes, final boolean sortAccrossDbs,
      final Object dupCriteria, final Object userData) throws Exception, Diagnostic1 {
    final DbMergeUserData data = (DbMergeUserData) userData;
    if (dupCriteria != null) {
      throw new Diagnostic1(237, null);
    }
    if (!data.map.containsKey(hitlist)) {
      throw new Diagnostic1(30, null);
    }
    super.sort();
    final Vector all = new Vector();
    final int[] counts = new int[parts.length];
    for (int i = 0; i < parts.length; ++i) {
      final Key[] built = parts[i].buildSortKeys(hitlist, keys, order, null, data.partsData[i]);
      for (int j = 0; built != null && j < built.length; ++j) {
        built[j].recno = i;   // the part the key came from
        all.addElement(built[j]);
      }
      parts[i].sort(hitlist, sortedList, keys, order, fUseSortAttributes, sortAccrossDbs, null,
          data.partsData[i]);
      counts[i] = parts[i].postings(sortedList, data.partsData[i]);
    }
    final Key[] sorted = new Key[all.size()];
    all.copyInto(sorted);
    Arrays.sort(sorted);
    final MergeResult r = new MergeResult(counts);
    r.order = new int[sorted.length];
    for (int i = 0; i < sorted.length; ++i) {
      r.order[i] = sorted[i].recno;
    }
    data.map.put(sortedList, r);
  }

  @Override
  protected void unsort(final String hitlist, final Object userData) {
  }

  @Override
  protected Key[] buildSortKeys(final String hitlist, final String[] keys, final int[] order,
      final Object dedupCriteria, final Object userData) throws Exception, Diagnostic1 {
    return null;
  }

  @Override
  public ExtSvcData extsvc(final ExtSvcData esData, final ExtSvcHandler esHandler,
      final Object userData) throws Exception, Diagnostic1, AccessControl {
    throw new Diagnostic1(100, "extended services unsupported");
  }

  @Override
  public String getStats() {
    final StringBuffer sb = new StringBuffer(getName() + ": merge of " + parts.length
        + " parts\n" + super.getStats());
    for (int i = 0; i < parts.length; ++i) {
      sb.append(parts[i].getStats());
    }
    return sb.toString();
  }
}

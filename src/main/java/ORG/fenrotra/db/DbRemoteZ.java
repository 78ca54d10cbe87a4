package ORG.fenrotra.db;

import ORG.fenrotra.RecordHandler.RecordHandler;
import ORG.fenrotra.ber.BerConnect;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.qparse.ASTStart;
import ORG.fenrotra.qparse.DbAttributes;
import ORG.fenrotra.qparse.TokenMgrError;
import ORG.fenrotra.qparse.Util;
import ORG.fenrotra.qparse.Z3958Parser;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.AttributeUtil;
import ORG.fenrotra.z39.DbPresentData;
import ORG.fenrotra.z39.DbResults;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.DuplicateCriteria;
import ORG.fenrotra.z39.ExtSvcData;
import ORG.fenrotra.z39.ExtSvcHandler;
import ORG.fenrotra.z39.TermComponentPostings;
import ORG.fenrotra.z39.TermInfo;
import ORG.fenrotra.z39.Z39session;
import ORG.fenrotra.z39.oclcAccessControl1;

/**
 * Db over a database of a remote Z39.50 server. Each session gets its own association, opened
 * by the first operation that needs it. Result sets stay on the remote server under the names
 * used here; sort and dedup are done here (the remote server may not sort), by presenting the
 * records one at a time in sorted order (SortedRemoteResult). Settings:
 * <pre>
 * [database]
 * dbName              = ztest
 * ZBaseDbType         = ORG.fenrotra.db.DbRemoteZ
 * RemoteZDbName       = Default          ; the name on the remote server (default dbName)
 * RemoteZRecordSyntax = USMARC           ; syntax asked of the server (default: the caller's)
 * RemoteZRecordHandler = USMARC          ; RecordHandler that turns other syntaxes into BER
 * ServerName          = ztest            ; section of the server ini
 * ServerIniFile       = servers/ztest.ini  (default: this ini)
 * [ztest]
 * hostname = 127.0.0.1
 * port = 9999
 * autho, password, ReadTimeout (seconds, default 480)
 * [database] RemoteAuthorizationRequired = true   ; each session needs its own autho for the
 *                                                  ; server (none above): see accessAllowed
 * [attributes]                           ; index maps for parsing text queries (qparse)
 * </pre>
 * Records in another syntax than BER are turned into BER trees by the RecordHandler when the
 * caller asked for BER (the code's own syntax) or for none.
 */
public class DbRemoteZ extends Db {
  private String remoteDbName;
  private String remoteSyntax;
  private String recordHandler;
  private String host;
  private int port;
  private int readTimeout;
  private String autho, password;
  private boolean authoRequired;
  private DbAttributes attributes;

  DbRemoteZ() {
  }

  @Override
  protected boolean init(final IniFile inifile, final String which) throws Exception {
    final String name = filterName(inifile.getValue(which, "dbName"));
    if (name == null) {
      Log.out.println("DbRemoteZ.init", "dbName missing in " + inifile.fileName);
      return false;
    }
    dbNames = name.toLowerCase();
    remoteDbName = inifile.getValue(which, "RemoteZDbName", name);
    remoteSyntax = inifile.getValue(which, "RemoteZRecordSyntax");
    recordHandler = inifile.getValue(which, "RemoteZRecordHandler", "USMARC");
    final String serverName = inifile.getValue(which, "ServerName", "server");
    final String serverIniName = inifile.getValue(which, "ServerIniFile");
    final IniFile serverIni = (serverIniName == null) ? inifile : new IniFile(serverIniName);
    host = serverIni.getValue(serverName, "hostname");
    port = serverIni.getIntValue(serverName, "port", 210);
    readTimeout = serverIni.getIntValue(serverName, "ReadTimeout", 480);
    autho = serverIni.getValue(serverName, "autho");
    password = serverIni.getValue(serverName, "password");
    authoRequired = inifile.getBooleanValue(which, "RemoteAuthorizationRequired", false);
    if (host == null) {
      Log.out.println("DbRemoteZ.init", "no hostname in [" + serverName + "] of " + serverIni.fileName);
      return false;
    }
    attributes = new DbAttributes("attributes", inifile, false);
    if (inifile.getBooleanValue("sort", "localsort", false)) {
      sortMap = new Sorts(inifile, "sort");
    }
    Log.out.println("Loaded Database Name: " + getName() + " (" + remoteDbName + " at " + host + ":"
        + port + ")");
    mode = OPEN;
    return true;
  }

  @Override
  public void close() {
    if (dbNames != null) {
      dbs.put(dbNames.toString(), new DbDeleted(this));
    }
    mode = CLOSED;
  }

  @Override
  public boolean OK() {
    return mode != CLOSED;
  }

  @Override
  public Object initDbUserData(final String sessionId, final Object access, final Log log,
      final Object userDbMap) {
    if (mode == WAITINGTOCLOSE) {
      return null;
    }
    final Z39session zs = new Z39session();
    zs.host = host;
    zs.port = port;
    zs.readTimeout = readTimeout;
    zs.autho = autho;
    zs.password = password;
    zs.sessionId = sessionId;
    zs.initClient();
    return new DbRemoteZUserData(zs, access, (log == null) ? Log.out : log);
  }

  /** Opens the session's association with an Init when it has none. */
  private Z39session session(final DbRemoteZUserData data) throws Diagnostic1 {
    final Z39session zs = data.zsession;
    if (zs.fInitDone && zs.isConnected()) {
      return zs;
    }
    try {
      zs.init.doInit(0, "yyynynyyynynnnynnny", 5000000, 10000000, zs.autho, zs.password, null,
          null, false);
    } catch (final Diagnostic1 d) {
      zs.closeConnection();
      throw d;
    } catch (final Exception e) {
      zs.closeConnection();
      throw new Diagnostic1(109, getName() + ": cannot reach " + host + ":" + port + " " + e);
    }
    if (zs.init.failureCode != 0) {
      final String msg = zs.init.getFailureMsg();
      zs.closeConnection();
      throw new Diagnostic1(109, getName() + ": Init refused " + msg);
    }
    return zs;
  }

  /** Sends one encoded request on the session's association and returns the encoded answer. */
  Object sendRequest(final Object userData, final BerString req) throws Exception, Diagnostic1 {
    final Z39session zs = session((DbRemoteZUserData) userData);
    return ((BerConnect) zs.connection).doRequest(req);
  }

  /**
   * With RemoteAuthorizationRequired a session without an autho for the remote server is asked
   * for one: the challenge (AccessControl type 1) names this database.
   */
  @Override
  public void accessAllowed(final Object dbUserData) throws AccessControl, Diagnostic1 {
    final Z39session zs = ((DbRemoteZUserData) dbUserData).zsession;
    if (authoRequired && (zs.autho == null || zs.autho.length() == 0)) {
      final oclcAccessControl1 oac = new oclcAccessControl1();
      oac.resourceName = new String[] { getName() };
      throw new AccessControl(1, oac);
    }
  }

  /** Takes the autho and password the answer (an oclcAccessControl1) gives for this database. */
  @Override
  public void accessControl(final Object accessControlResponse, final Object dbUserData) {
    if (!(accessControlResponse instanceof oclcAccessControl1)) {
      return;
    }
    final oclcAccessControl1 oac = (oclcAccessControl1) accessControlResponse;
    final Z39session zs = ((DbRemoteZUserData) dbUserData).zsession;
    for (int i = 0; i < oac.resources(); i++) {
      if (getName().equalsIgnoreCase(oac.getResource(i)[0])) {
        zs.autho = oac.getResource(i)[1];
        zs.password = oac.getResource(i)[2];
      }
    }
  }

  @Override
  public void connect(final Object userInformation, final Object dbUserData) throws Diagnostic1 {
    final DbRemoteZUserData data = (DbRemoteZUserData) dbUserData;
    session(data);
    synchronized (this) {
      if (!data.connected) {
        ++users;
        data.connected = true;
      }
    }
  }

  @Override
  public void disconnect(final Object userData) {
    final DbRemoteZUserData data = (DbRemoteZUserData) userData;
    final Z39session zs = data.zsession;
    if (zs.isConnected()) {
      try {
        zs.close.doClose(0, 0);
      } catch (final Throwable t) {
        // the association is dropped whatever the server answers
      }
      zs.closeConnection();
    }
    synchronized (this) {
      if (data.connected) {
        --users;
        data.connected = false;
        if (mode == WAITINGTOCLOSE && users <= 0) {
          close();
        }
      }
    }
    data.results.clear();
    data.dbResults.clear();
  }

  /** Parses a text query into the postfix form with this database's index maps. */
  private String parse(final String query) throws Diagnostic1 {
    final Z3958Parser parser = new Z3958Parser(Util.escapedByteArrayInputStream(query));
    final StringBuffer s = new StringBuffer();
    parser.setUp(attributes, null, 0);
    try {
      final ASTStart nodeTree = parser.Start();
      nodeTree.rpn(s);
    } catch (final TokenMgrError e) {
      throw new Diagnostic1(108, "Invalid query input: " + e.getMessage());
    } catch (final Exception e) {
      throw new Diagnostic1(108, "Invalid query input: " + e.getMessage());
    }
    return s.toString();
  }

  @Override
  public int search(final String query, final String hitlist, final boolean replaceFlag,
      final DataDir Z39attributesPlusTerm, final boolean doRestrictorSummary,
      final Object additionalSearchInfo, final Object userData)
      throws Exception, Diagnostic1, AccessControl {
    super.search();
    final DbRemoteZUserData data = (DbRemoteZUserData) userData;
    if (hitlist == null || hitlist.length() == 0) {
      throw new Diagnostic1(128, getName() + ": result set name is null");
    }
    final DbResults results = new DbResults(getName(), 0);
    data.dbResults.put(hitlist, results);
    try {
      if (!replaceFlag && data.results.containsKey(hitlist)) {
        throw new Diagnostic1(21, getName() + ":ResultSet exists and replace is false");
      }
      if (data.access != null && !data.access.dbAccessAllowed(getName())) {
        throw new Diagnostic1(236, Diagnostic1.msg(236));
      }
      final String rpn = (query == null) ? null : parse(query);
      final Z39session zs = session(data);
      if (data.log.traceOn(64)) {
        data.log.println("DbRemoteZ.search()." + getName(), "query<" + rpn + ">");
      }
      zs.search.doSearch(0, 0, 1, 0, 1, hitlist, remoteDbName, null, null, null, rpn, 101, null,
          (rpn == null) ? Z39attributesPlusTerm : null, null, null, null, null, false);
      if (zs.search.searchStatus == 0 && zs.search.errorCode != 0) {
        throw new Diagnostic1(zs.search.errorCode, zs.search.errorMsg);
      }
      data.results.put(hitlist, new RemoteResult(zs.search.resultCount));
      results.count = zs.search.resultCount;
      return zs.search.resultCount;
    } catch (final Diagnostic1 d) {
      // A set that may not be replaced stays; a failed search leaves no set of that name.
      if (d.condition() != 21) {
        data.results.remove(hitlist);
      }
      results.addDiagnostic(d);
      throw d;
    }
  }

  @Override
  public int postings(final String hitlist, final Object userData) throws Diagnostic1 {
    final RemoteResult r = getHitlist(hitlist, (DbRemoteZUserData) userData);
    return (r == null) ? 0 : r.postings;
  }

  private RemoteResult getHitlist(final String hitlist, final DbRemoteZUserData data)
      throws Diagnostic1 {
    if (hitlist == null || hitlist.length() == 0) {
      return null;
    }
    final RemoteResult r = (RemoteResult) data.results.get(hitlist);
    if (r == null) {
      throw new Diagnostic1(30, null);
    }
    return r;
  }

  @Override
  public DbPresentData[] present(final String hitlist, final int startPoint, int numRecs,
      final String elementSetName, final String syntax, final Object userData)
      throws Exception, Diagnostic1 {
    super.present();
    final DbRemoteZUserData data = (DbRemoteZUserData) userData;
    final RemoteResult r = getHitlist(hitlist, data);
    if (r == null || numRecs < 0 || startPoint <= 0 || startPoint > r.postings) {
      throw new Diagnostic1(13, null);
    }
    if (startPoint + numRecs > r.postings) {
      numRecs = r.postings - startPoint + 1;
    }
    final String askSyntax = (remoteSyntax != null) ? remoteSyntax : syntax;
    final DbPresentData[] records = (DbPresentData[]) r.getRecords(hitlist, startPoint, numRecs,
        elementSetName, askSyntax, userData, this);
    if (records == null) {
      throw new Diagnostic1(2, "Unable to return records in the requested record syntax");
    }
    for (int i = 0; i < records.length; ++i) {
      toBer(records[i], syntax);
      if ((r instanceof SortedRemoteDedupResult)
          && ((SortedRemoteDedupResult) r).hasDuplicates(startPoint + i)) {
        final Object[] dups = ((SortedRemoteDedupResult) r).readDuplicates(hitlist,
            startPoint + i, elementSetName, askSyntax, userData, this);
        for (int j = 0; dups != null && j < dups.length; ++j) {
          toBer((DbPresentData) dups[j], syntax);
          records[i].saveDuplicate((DbPresentData) dups[j]);
        }
      }
    }
    return records;
  }

  /**
   * Names the record after this database and, when BER (or nothing) was asked for and the
   * server sent another syntax, turns it into a BER tree with the RecordHandler; a record the
   * handler cannot read is left as it came.
   */
  private void toBer(final DbPresentData rec, final String syntax) {
    rec.dbName = getName();
    if ((syntax != null && !syntax.equals(ElementSetName.BER))
        || ElementSetName.BER.equals(rec.recordSyntax) || !(rec.data instanceof BerString)) {
      return;
    }
    try {
      final DataDir dir = RecordHandler.getHandler(recordHandler).toDataDir(
          ((BerString) rec.data).record());
      if (dir != null) {
        rec.data = new BerString(dir);
        rec.recordSyntax = ElementSetName.BER;
      }
    } catch (final Exception e) {
      Log.out.println(8, "DbRemoteZ.present()." + getName(), "record of syntax "
          + rec.recordSyntax + " not converted: " + e);
    }
  }

  @Override
  public void deleteHitlist(final String hitlist, final Object userData)
      throws Exception, Diagnostic1 {
    super.deleteHitlist();
    final DbRemoteZUserData data = (DbRemoteZUserData) userData;
    if (hitlist == null || hitlist.length() == 0) {
      return;
    }
    final RemoteResult r = (RemoteResult) data.results.remove(hitlist);
    data.dbResults.remove(hitlist);
    // A sorted view under another name leaves the remote set it reads from alone.
    if (r != null && r.deleteOK(hitlist) && data.zsession.isConnected()) {
      try {
        data.zsession.delete.doDelete(0, 0, new String[] { hitlist });
      } catch (final Throwable t) {
        data.log.println("DbRemoteZ.deleteHitlist()." + getName(), "remote delete: " + t);
      }
    }
  }

  @Override
  public TermInfo[] browse(String query, final int preferredPosition, final int numTerms,
      final DataDir Z39attributes, final DataDir resultSetAttributes, final int stepSize,
      final Object userData) throws Exception, Diagnostic1, AccessControl {
    super.browse();
    final DbRemoteZUserData data = (DbRemoteZUserData) userData;
    if (Z39attributes == null) {
      query = parse(query);
    } else {
      query = query + "/" + AttributeUtil.getAttributes(Z39attributes.child());
    }
    final Z39session zs = session(data);
    zs.scan.doScan(0, remoteDbName, query.trim(), (resultSetAttributes == null) ? null
        : AttributeUtil.getAttributes(resultSetAttributes), stepSize, numTerms, preferredPosition);
    if (zs.scan.errorCode != 0 && (zs.scan.terms == null || zs.scan.terms.length == 0)) {
      throw new Diagnostic1(zs.scan.errorCode, zs.scan.errorMsg);
    }
    final TermInfo[] terms = zs.scan.terms;
    data.scanPosition = zs.scan.positionOfTerm;
    return (terms == null || terms.length == 0) ? null : terms;
  }

  /** One-shot, as in DbNewton. */
  @Override
  public DbResults[] getDbResults(final String hitlist, final Object userData) {
    final DbRemoteZUserData data = (DbRemoteZUserData) userData;
    final DbResults r = (DbResults) data.dbResults.remove(hitlist);
    return (r == null) ? null : new DbResults[] { r };
  }

  @Override
  public TermComponentPostings[] getComponentResults(final String hitlist,
      final Object userData) {
    return null;
  }

  @Override
  protected boolean supportsSort() {
    return sortMap != null;
  }

  @Override
  protected boolean supportsScan() {
    return true;
  }

  /**
   * Sorts or dedups here: the records of the unsorted remote set are presented in BER, keyed,
   * and the sorted view stored under sortedList, reading from that remote set.
   */
  @Override
  public void sort(final String hitlist, final String sortedList, final String[] keys,
      final int[] order, final boolean fUseSortAttributes, final boolean sortAccrossDbs,
      final Object dupCriteria, final Object userData) throws Exception, Diagnostic1 {
    final DbRemoteZUserData data = (DbRemoteZUserData) userData;
    if (!supportsSort()) {
      throw new Diagnostic1(237, null);
    }
    if ((dupCriteria == null) && (keys == null || order == null)) {
      throw new Diagnostic1(237, "Invalid SortKeys specified");
    }
    RemoteResult r = getHitlist(hitlist, data);
    final String base = (r.getOrigHitlistName() != null) ? r.getOrigHitlistName() : hitlist;
    final int limit = globals.getIntValue((dupCriteria != null) ? "maxDedupRecords"
        : "maxSortRecords", 0);
    if (limit > 0 && r.postings > limit) {
      throw new Diagnostic1(230, String.valueOf(limit));
    }
    if (r.postings == 0) {
      data.results.put(sortedList, r);
      return;
    }
    super.sort();
    final Object[] sorted = sort(base, keys, order, dupCriteria, userData);
    if (sorted instanceof SortResult[]) {
      r = new SortedRemoteResult((SortResult[]) sorted, base);
    } else {
      r = new SortedRemoteDedupResult((DedupedSort[]) sorted, (DuplicateCriteria) dupCriteria,
          base);
    }
    data.results.put(sortedList, r);
  }

  @Override
  protected void unsort(final String hitlist, final Object userData) {
    final DbRemoteZUserData data = (DbRemoteZUserData) userData;
    final RemoteResult r = (RemoteResult) data.results.get(hitlist);
    if (!(r instanceof SortedRemoteResult)) {
      return;
    }
    final RemoteResult u = r.unsort(hitlist);
    if (u != null) {
      data.results.put(hitlist, u);
    } else {
      data.results.remove(hitlist);
    }
  }

  /** One key per record of the remote set, its offset the 0-based position there. */
  @Override
  protected Key[] buildSortKeys(final String hitlist, final String[] keys, final int[] order,
      final Object dedupCriteria, final Object userData) throws Exception, Diagnostic1 {
    final RemoteResult r = new RemoteResult(postings(hitlist, userData));
    final SortKey sk = new SortKey(sortMap,
        (dedupCriteria != null) ? ((DuplicateCriteria) dedupCriteria).applicableKeys : keys,
        (dedupCriteria != null) ? null : order);
    final Key[] built = new Key[r.postings];
    for (int i = 0; i < built.length; ++i) {
      final Object[] recs = r.getRecords(hitlist, i + 1, 1, "F",
          (remoteSyntax != null) ? remoteSyntax : ElementSetName.BER, userData, this);
      if (recs == null || recs.length == 0) {
        throw new Diagnostic1(2, "sort");
      }
      final DbPresentData rec = (DbPresentData) recs[0];
      toBer(rec, null);
      final DataDir dir = new DataDir((BerString) rec.data);
      built[i] = new Key(sk.getKey(dir), i, false, dir.recLen(), getName());
    }
    return built;
  }

  @Override
  public ExtSvcData extsvc(final ExtSvcData esData, final ExtSvcHandler esHandler,
      final Object userData) throws Exception, Diagnostic1, AccessControl {
    throw new Diagnostic1(100, "extended services unsupported");
  }

  @Override
  public String getStats() {
    return getName() + ": remote " + remoteDbName + " at " + host + ":" + port + "\n"
        + super.getStats();
  }
}

/*
 * Serves search, present, scan, sort and extended-service requests against a NewtonDatabase built
 * from an ini section. Per-session state lives in a DbNewtonUserData that callers pass in as an
 * Object. init builds the database, the element-set table and the extended-service class table.
 * search stores each ResultSet in the session's map under its hitlist name, and present, postings,
 * sort and getComponentResults read it back from there. Each session is stamped with the dbVersion
 * current when it started, and getNewtonDB sends it to current or, after rolldatabase swapped in a
 * new copy while users were connected, to old. users and oldUsers count connected sessions;
 * disconnect decrements them and closes old, or the whole database when it is waiting to close,
 * once the count reaches zero.
 */
package ORG.fenrotra.db;

import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.Newton.db.RestrictorSummary;
import ORG.fenrotra.Newton.db.RestrictorSummaryEntry;
import ORG.fenrotra.Newton.db.Term;
import ORG.fenrotra.Newton.query.EstimatedResults;
import ORG.fenrotra.Newton.query.ResultSet;
import ORG.fenrotra.Newton.query.SortedDedupedResultSet;
import ORG.fenrotra.Newton.query.SortedResultSet;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.qparse.ASTStart;
import ORG.fenrotra.qparse.TermNormalizer;
import ORG.fenrotra.qparse.TokenMgrError;
import ORG.fenrotra.qparse.Util;
import ORG.fenrotra.qparse.Z3958Parser;
import ORG.fenrotra.util.CancellableThread;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.util.IniFileSection;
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
import ORG.fenrotra.z39.client.Z39scan;
import ORG.fenrotra.z39.client.Z39search;
import ORG.fenrotra.z39.oclcUserInformation7;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DbNewton extends Db {
  private static final boolean debug = false;

  /**
   * Reassigned at the start of present, search, browse, deleteHitlist, sort and buildSortKeys from
   * the caller's trace level 8, then read by the helpers that request calls, such as
   * browse_forward.
   */
  private boolean logmsgs = false;

  /**
   * Public handle set to current only at the end of a successful init and cleared by close;
   * rolldatabase swaps current without touching it.
   */
  public NewtonDatabase newtonDb;

  /**
   * Database served to sessions whose dbVersion equals the inherited dbVersion; null before init
   * succeeds and after close.
   */
  NewtonDatabase current;

  /**
   * Previous database kept open after rolldatabase while sessions stamped with oldVersion are
   * still connected; null otherwise.
   */
  NewtonDatabase old;

  /**
   * dbVersion that old serves; stays -1 until a roll happens while users are connected.
   */
  int oldVersion = -1;

  /**
   * Number of sessions still bound to old; disconnect counts it down and closes old when it
   * reaches zero.
   */
  int oldUsers;

  /**
   * Set once in init from the sort section's localsort flag; sort and supportsSort both read it.
   */
  private boolean supportsSort;

  /**
   * Maps an upper-case element set name to the ElementSetName handler that builds its records in
   * present.
   */
  private Hashtable elementSetNames;

  /**
   * Maps an extended-service package OID string to a Class that extsvc instantiates anew on each
   * request.
   */
  private Hashtable extendedSvcsClasses;

  /**
   * Leaves every field at its default; init must run before any request is served.
   */
  DbNewton() {
  }

  @Override
  protected boolean init(final IniFile inifile, final String which)
      throws Exception {
    String iniSection = which;
    // A missing dbName aborts loading before anything else is built, so the instance keeps no
    // database.
    dbNames = filterName(inifile.getValue(iniSection, "dbName"));
    if (dbNames == null) {
      if (Log.out != null) {
        Log.out.println("DbName missing. cannot load db from "
            + inifile.fileName + " " + iniSection);
      } else {
        System.out.println("DbName missing. cannot load db from "
            + inifile.fileName + " " + iniSection);
      }
      return false;
    }
    // Kept lower-case; close uses this value as the key it overwrites in dbs.
    dbNames = ((String) dbNames).toLowerCase();

    if (Log.out != null && Log.out.traceOn(8)) {
      Log.out.println("iniName is " + which + "; iniSection is " + iniSection);
    }
    // When setup fails, current stays null, so the OK() below returns false and the rest of the
    // configuration is skipped.
    current = NewtonDatabase.SetupDatabase(inifile, iniSection);
    old = null;
    final String dbName = getName();
    if (current == null) {
      return OK();
    }
    if (Log.out != null
        && (dumpConfigInfo || Log.out.traceOn(64))) {
      Log.out.println(current);
    }

    // Built-in handlers go in first so that the elementSetNames ini section, whose keys are
    // upper-cased into the same table, can replace any of them.
    elementSetNames = new Hashtable();
    ElementSetName elementObj;

    elementObj = new ElementSetNameF();
    elementObj.initialize(dbName, inifile);
    elementSetNames.put("F", elementObj);
    if (Log.out != null
        && (dumpConfigInfo || Log.out.traceOn(64))) {
      Log.out.println(elementObj);
    }

    elementObj = new ElementSetNameT();
    elementObj.initialize(dbName, inifile);
    elementSetNames.put("T", elementObj);

    elementObj = new ElementSetNameFH();
    elementObj.initialize(dbName, inifile);
    elementSetNames.put("FH", elementObj);

    elementObj = new ElementSetNameFA();
    elementObj.initialize(dbName, inifile);
    elementSetNames.put("FA", elementObj);

    elementObj = new ElementSetNameFI();
    elementObj.initialize(dbName, inifile);
    elementSetNames.put("FI", elementObj);

    elementObj = new ElementSetNameB();
    elementObj.initialize(dbName, inifile);
    elementSetNames.put("B", elementObj);

    elementObj = new ElementSetNameB2();
    elementObj.initialize(dbName, inifile);
    elementSetNames.put("B2", elementObj);

    elementObj = new ElementSetNameBH();
    elementObj.initialize(dbName, inifile);
    elementSetNames.put("BH", elementObj);

    elementObj = new ElementSetNameBI();
    elementObj.initialize(dbName, inifile);
    elementSetNames.put("BI", elementObj);

    elementObj = new ElementSetNameITEM();
    elementObj.initialize(dbName, inifile);
    elementSetNames.put("ITEM", elementObj);

    elementObj = new ElementSetNameR();
    elementObj.initialize(dbName, inifile);
    elementSetNames.put("R", elementObj);

    elementObj = new ElementSetNameSCORES();
    elementObj.initialize(dbName, inifile);
    elementSetNames.put("SCORES", elementObj);

    elementObj = new ElementSetNameX();
    elementObj.initialize(dbName, inifile);
    elementSetNames.put("X", elementObj);

    // Each key names an element set and its value a class with a no-argument constructor; a class
    // that fails to load, cast or initialize is logged and skipped, leaving any built-in handler
    // under that name in place.
    IniFileSection section = inifile.getSection("elementSetNames");
    String className = null;
    if (section != null) {
      final String k[] = section.getKeys();
      for (int i = 0; (k != null) && (i < k.length); i++) {
        try {
          className = section.getValue(k[i]);
          final Class elementClass = Class.forName(className);
          elementObj = (ElementSetName) elementClass.newInstance();
          elementObj.initialize(dbName, inifile);

          elementSetNames.put(k[i].toUpperCase(), elementObj);
        } catch (final Exception e) {
          if (Log.out != null) {
            Log.out.println("Cannot load elementSetName= " + k[i]
                + "; CLASS= " + className + " " + e);
          }
        }
      }
    }
    if (Log.out != null
        && (dumpConfigInfo || Log.out.traceOn(64))) {
      final Enumeration names = elementSetNames.keys();
      while (names.hasMoreElements()) {
        final String name = (String) names.nextElement();
        final ElementSetName obj = (ElementSetName) elementSetNames.get(name);
        Log.out.println("elementSetName= '" + name + "' : uses "
            + obj.getClass().getName());
      }
    }

    // Classes are only loaded here, not instantiated; a name that cannot be found is logged and
    // left out of the table, so extsvc later treats that OID as unknown.
    extendedSvcsClasses = new Hashtable(1);
    section = inifile.getSection("ExtendedServices");
    if (section != null) {
      final String k[] = section.getKeys();
      for (int i = 0; i < k.length; i++) {
        try {
          className = section.getValue(k[i]);
          extendedSvcsClasses.put(k[i], Class.forName(className));
          if (Log.out != null) {
            Log.out.println("Extended Service for OID " + k[i]
                + " ; CLASS= " + className);
          }
        } catch (final ClassNotFoundException e) {
          if (Log.out != null) {
            Log.out
                .println("Cannot load extended Services class= " + k[i]
                    + "; CLASS= " + className + " " + e);
          }
        }
      }
    }

    // Local sorting is enabled only when the sort section sets localsort; otherwise sortMap is
    // left as inherited and sort answers with diagnostic 237.
    if (inifile.getBooleanValue("sort", "localsort", false)) {
      sortMap = new Sorts(inifile, "sort");
      supportsSort = true;
    } else {
      supportsSort = false;
    }

    if (Log.out != null) {
      if (!dumpConfigInfo && !Log.out.traceOn(64)) {
        Log.out.println("Loaded Database Name: " + getName());
      } else {
        Log.out.println("sortMap=" + sortMap);
      }
      Log.out.println("------------------------------------------------");
    }

    // Goes through the setMode override below, which only touches current's update mode on
    // OPEN/UPDATE transitions.
    setMode(OPEN);

    updateOpenedFiles(5);

    // Published only after every table is built, so a failed init leaves newtonDb null.
    newtonDb = current;
    return OK();
  }

  @Override
  public void close() {
    // Repeat calls return at once, so finalize calling close after an explicit close has no
    // effect.
    if (mode == CLOSED) {
      return;
    }
    if (dbNames != null) {
      // Replaces this database's entry in dbs with a DbDeleted wrapped around this instance, under
      // the lower-cased name from init.
      dbs.put(dbNames.toString(), new DbDeleted(this));
    }

    dbNames = null;

    // Both database copies are closed before the references are dropped, so any session still
    // holding a version number now falls through to diagnostic 109 in getNewtonDB.
    current.close();

    if (old != null) {
      old.close();
    }

    old = current = null;
    newtonDb = null;
    oldUsers = users = 0;
    mode = CLOSED;
  }

  @Override
  public boolean OK() {
    // Healthy only when a current database exists and reports itself healthy; callers such as init
    // and rolldatabase return this value.
    if (current == null) {
      return false;
    }

    return current.OK();
  }

  @Override
  public DbPresentData[] present(final String hitlist, int startPoint,
      int numRecs, String elementSetName, final String syntax,
      final Object userData) throws IOException, Diagnostic1 {
    super.present();
    final String method = "DbNewton.present()." + getName();

    // The cast assumes userData came from initDbUserData of this class.
    final DbNewtonUserData data = (DbNewtonUserData) userData;

    DbPresentData[] presentData = null;

    data.access.get("UserHoldings", "UserHoldings");

    if (logmsgs = data.log.traceOn(8)) {
      data.log.println(method, "Present hitlist: " + hitlist);
    }

    // Chosen by the session's version stamp, so a session started before a roll keeps reading the
    // copy it searched.
    final NewtonDatabase thisDb = getNewtonDB(data);
    // An empty or null hitlist name gives null here; the record numbers are then taken straight
    // from startPoint.
    final ResultSet results = getHitlist(hitlist, data);
    // Locks the result set, the same object sort locks, so its cursor moved by getRecno and
    // previous is not shared mid-walk; without a result set it locks the session data instead.
    synchronized ((results != null) ? (Object) results : data) {
      if (results != null) {
        // Example: a set of 10 with startPoint 8 and numRecs 5 is clamped to 3 records, positions
        // 8 to 10.
        numRecs = checkPresentRange(results.count(), startPoint, numRecs);
      } else if (numRecs < 0) {
        throw new Diagnostic1(13, null);
      }

      // Record number at the 1-based startPoint; the loop below walks on from it with previous().
      int rec_no = getFirstRecno(results, startPoint);

      String parms = null;
      int i;
      // Upper-cased and interned so that the identity comparison with the literal "SCORES" just
      // below holds for equal text.
      elementSetName = elementSetName.toUpperCase().intern();
      boolean wantsScores = false;
      // A trailing SCORES asks for rank scores too: "FSCORES" becomes "F" with wantsScores set,
      // while plain "SCORES" keeps its own handler.
      if ((i = elementSetName.indexOf("SCORES")) != -1) {
        wantsScores = true;
        if (elementSetName != "SCORES") { // got more then scores
          // included in set name
          elementSetName = elementSetName.substring(0, i).intern();
        }
      }

      if (logmsgs) {
        data.log.println(method, "recno: " + rec_no + " numrecs: " + numRecs);
      }

      // allows a database level plugin to pick up and parse everything after
      // the colon
      if ((i = elementSetName.indexOf(":")) != -1) {
        parms = elementSetName.substring(i + 1);
        elementSetName = elementSetName.substring(0, i).intern();
      }
      final ElementSetName elementObj = (ElementSetName) elementSetNames
          .get(elementSetName);
      // Names with no registered handler, built-in or configured, are refused with diagnostic 2.
      if (elementObj == null) {
        throw new Diagnostic1(2,
            "Unable to return records in the requested record syntax");
      }

      long[] scores;
      if (wantsScores) {
        // Scores come from the result set's ranking; a set without them returns null and gets
        // diagnostic 2, and the range is then re-clamped to the scores array length.
        scores = results.getRankScores();
        if (scores == null) {
          throw new Diagnostic1(2,
              "Unable to return records in the requested record syntax");
        }
        numRecs = checkPresentRange(scores.length, startPoint, numRecs);
      } else {
        scores = null;
      }

      // From here startPoint is 0-based, indexing the scores array and the dedup positions below.
      --startPoint;
      int recnos[];
      // Record numbers are gathered by stepping the result set backwards; with no result set they
      // simply count down, so startPoint 3 with 3 records gives 3, 2, 1.
      if (numRecs > 1) {
        recnos = new int[numRecs];
        for (int which = 0; which < numRecs; ++which) {
          // Checked once per record so a cancelled request stops between fetches with an empty
          // Diagnostic1.
          if (CancellableThread.cancelled()) {
            throw new Diagnostic1();
          }
          recnos[which] = rec_no;
          rec_no = (results != null) ? results.previous() : rec_no - 1;
          if (logmsgs) {
            data.log.println(method, "Setting rec_no to: " + rec_no);
          }
        }
        if (wantsScores) {
          final long[] t = new long[numRecs];
          // Copies the requested slice of scores: startPoint 5 and 3 records take indices 4 to 6.
          System.arraycopy(scores, startPoint, t, 0, numRecs);
          scores = t;
        }
      } else { // it's a special case of one record
        recnos = new int[] { rec_no };
        if (wantsScores) {
          scores = new long[] { scores[startPoint] };
        }
      }

      // Record building belongs to the handler; this class passes only the database copy, syntax,
      // parms, record numbers, scores and session.
      presentData = elementObj.getRecords(thisDb, syntax, parms, recnos,
          scores, data);

      // For a deduplicated set, each returned record at position startPoint+i gets its duplicates
      // fetched through the overload without scores and attached with saveDuplicate.
      if (results instanceof SortedDedupedResultSet) {
        final SortedDedupedResultSet res = (SortedDedupedResultSet) results;
        final int whichRecord = startPoint;
        int numDups = 0;
        int j = 0, which = 0;
        for (i = 0; i < presentData.length; ++i) {
          numDups = res.countDups(whichRecord + i);
          if (numDups > 0) {
            recnos = new int[numDups];
            which = 0;
            for (j = 0; j < numDups; ++j) {
              recnos[which++] = res.getDupRecno(whichRecord + i, j);
            }

            final DbPresentData[] dups = elementObj.getRecords(thisDb, syntax,
                parms, recnos, data);
            for (j = 0; j < dups.length; ++j) {
              presentData[i].saveDuplicate(dups[j]);
            }
          }
        }
      }
    }
    return presentData;
  }

  @Override
  public int postings(final String hitlist, final Object userData)
      throws Diagnostic1 {
    // An empty hitlist name yields 0, while a name not in the session map raises diagnostic 30
    // from getHitlist.
    final ResultSet results = getHitlist(hitlist, (DbNewtonUserData) userData);

    return (results != null) ? results.count() : 0;
  }

  @Override
  public int search(String query, String hitlist, final boolean replaceFlag,
      DataDir Z39attributesPlusTerm, final boolean doRestrictorSummary,
      final Object additionalSearchInfo, final Object userData)
      throws IOException, Diagnostic1 {
    super.search();
    final DbNewtonUserData data = (DbNewtonUserData) userData;
    ResultSet result = null;
    final String method = "DbNewton.search()." + getName();
    Diagnostic1 d = null;
    EstimatedResults e = null;
    oclcUserInformation7 oclc7 = null;

    if (logmsgs = data.log.traceOn(8)) {
      data.log.println(method, "start");
    }

    // A result set name is mandatory because the result is filed in both data.map and
    // data.dbResults under it.
    if ((hitlist == null) || (hitlist.length() == 0)) {
      throw new Diagnostic1(128, getName()
          + ": result set name is null");
    }
    final NewtonDatabase thisDb = getNewtonDB(data);

    // A refused session gets diagnostic 29 only when accessErrorCode is the Integer 29; anything
    // else, including a missing or non-Integer code, gives 236. The diagnostic is saved as this
    // hitlist's DbResults before it is thrown.
    if (!data.dbAccessAllowed(getName())) {
      data.log.println(method, "User not allowed to search this database");
      Object errorCode = null;
      if ((errorCode = data.access.get("accessErrorCode", getName())) != null) {
        if (errorCode instanceof Integer) {
          final int error = ((Integer) errorCode).intValue();
          if (error == 29) {
            d = new Diagnostic1(29,
                "The select database is at maximum capacity");
          } else {
            d = new Diagnostic1(236, Diagnostic1.msg(236));
          }
        } else {
          d = new Diagnostic1(236, Diagnostic1.msg(236));
        }
      } else {
        d = new Diagnostic1(236, Diagnostic1.msg(236));
      }
      saveDbResults(null, hitlist, 0, data.dbResults, d);
      throw d;
    }

    try {
      // A search runs when replacement is allowed or the name is new; otherwise control falls to
      // diagnostic 21 below.
      if (replaceFlag || !data.map.containsKey(hitlist)) {
        if (logmsgs) {
          data.log.println("DbNewton.search() additionalSearchInfo="
              + additionalSearchInfo);
        }
        // A text query is parsed to RPN in mode 0 and turned into an attributes-plus-term tree.
        // query is then nulled so doSearch works from the tree alone, and child() steps into the
        // tree's first element.
        if (query != null) {
          query = doQParse(query, 0, thisDb);
          if (data.log.traceOn(64)) {
            data.log.println(method, "Parsed query<" + query + ">");
          }
          Z39attributesPlusTerm = new DataDir(0, 0);
          if (!Z39search.makeZ39AttributesPlusTerm(Z39attributesPlusTerm,
              query, 101)) {
            d = new Diagnostic1(108, "Invalid query input");
            throw d;
          }
          query = null;
          Z39attributesPlusTerm = Z39attributesPlusTerm.child();
        }

        // An oclcUserInformation7 request takes the estimated path, bounded by its minimum and
        // maximum record counts and completion percentage; every other request gets a full search,
        // with restrictor counting only when asked.
        if ((additionalSearchInfo != null)
            && (additionalSearchInfo instanceof oclcUserInformation7)) {
          if (logmsgs) {
            data.log.println("doing estimated results");
          }
          oclc7 = (oclcUserInformation7) additionalSearchInfo;
          e = new EstimatedResults(thisDb, Z39attributesPlusTerm, data.map,
              oclc7.minimumRecordsToRetrieve(),
              oclc7.maximumRecordsToRetrieve(),
              oclc7.percentToComplete(), data.access);
          result = e.result();
        } else {
          result = ResultSet.doSearch(thisDb, query, Z39attributesPlusTerm,
              (doRestrictorSummary) ? thisDb.getRestrictorSummary() : null,
              data.map, additionalSearchInfo, data.access);
        }

        if (logmsgs) {
          data.log.println(method, "result=" + result + ";count="
              + result.count());
        }
        // Stored under the name, replacing any earlier set; postings, present and sort look it up
        // here.
        data.map.put(hitlist, result);
        return result.count();
      }
      // the named result set already exists and may not be replaced
      d = new Diagnostic1(21, getName()
          + ":ResultSet exists and replace is false");
      throw d;
    } catch (final OutOfMemoryError excep) {
      Log.out.printError(this, 1024, excep, excep.toString(),
          "DbNewton.search() Out of Memory exception");
      Log.out.println("total = " + Runtime.getRuntime().totalMemory());
      Log.out.println("free = " + Runtime.getRuntime().freeMemory());
      Log.out.println("users = " + users);
      throw excep;
    } catch (final ArrayIndexOutOfBoundsException excep) {
      Log.out.printError(this, 1024, excep, excep.toString(),
          "DbNewton.search() Array out of bounds");
      Log.out.println("total = " + Runtime.getRuntime().totalMemory());
      Log.out.println("free = " + Runtime.getRuntime().freeMemory());
      Log.out.println("users = " + users);
      throw excep;
    } catch (final NullPointerException excep) {
      Log.out.printError(this, 1024, excep, excep.toString(),
          "DbNewton.search() Null ptr");
      Log.out.println("total = " + Runtime.getRuntime().totalMemory());
      Log.out.println("free = " + Runtime.getRuntime().freeMemory());
      Log.out.println("users = " + users);
      throw excep;
    } catch (final Diagnostic1 diag) {
      d = diag;
      throw d;
    } finally {
      if (oclc7 != null) {
        if (e != null) {
          oclc7.changeToResponse(getName(), e.numRecs(), e.lastRecnoExamined());
        } else {
          oclc7.changeToResponse(getName(), thisDb.getLargestRecordNumber(), 0);
        }
      }
      // A DbResults entry is always written for the hitlist, with count 0 and the diagnostic when
      // no result was produced; getDbResults hands it out once.
      if (result != null) {
        saveDbResults(result.getRestrictorSummary(), hitlist, result.count(),
            data.dbResults, d);
      } else {
        saveDbResults(null, hitlist, 0, data.dbResults, d);
      }
    }
  }

  private String doQParse(final String query, final int polish,
      final NewtonDatabase thisDb) throws Diagnostic1 {
    // The query text is decoded through Util's escaped byte stream before tokenizing.
    final Z3958Parser parser = new Z3958Parser(Util.escapedByteArrayInputStream(query));

    ASTStart nodeTree;
    final StringBuffer s = new StringBuffer();

    // The parser is primed with this copy's attributes; polish is 0 from search and 2 from browse.
    parser.setUp(thisDb.getDbAttributes(), null, polish);

    try {
      nodeTree = parser.Start();
      // The parse tree writes its RPN form into s, which becomes the returned query string.
      nodeTree.rpn(s);
    } catch (final TokenMgrError e) {
      System.out.println("Caught " + e);
      throw new Diagnostic1(108, "Invalid query input: " + e.getMessage());
    } catch (final Exception e) {
      throw new Diagnostic1(108, "Invalid query input: " + e.getMessage());
    }
    return s.toString();
  }

  @Override
  public void deleteHitlist(final String hitlist, final Object userData) {
    super.deleteHitlist();
    final DbNewtonUserData data = (DbNewtonUserData) userData;
    final String method = "DbNewton.deleteHitlist()." + getName();
    // An empty or null name is ignored rather than reported.
    if ((hitlist == null) || (hitlist.length() == 0)) {
      return;
    }
    if (logmsgs = data.log.traceOn(8)) {
      data.log.println(method, "DbNewton: deleting hitlist " + hitlist);
    }
    // Drops both the result set and its pending DbResults, so later present or postings calls on
    // this name get diagnostic 30.
    data.map.remove(hitlist);
    data.dbResults.remove(hitlist);
  }

  private ResultSet getHitlist(final String hitlist_id, final DbNewtonUserData data)
      throws Diagnostic1 {
    ResultSet results = null;

    // A null or empty id is not an error and returns null; callers treat that as
    // present-by-record-number or as zero postings.
    if ((hitlist_id != null) && (hitlist_id.length() > 0)) {
      results = (ResultSet) data.map.get(hitlist_id);
      if (results == null) {
        throw new Diagnostic1(30, null);
      }
    }
    return results;
  }

  /**
   * Checks in order: negative request gives 13, an unknown count of -1 gives 27, and a 1-based
   * startPoint outside 1..count gives 13. Example: count 10, startPoint 10, request 4 is cut to 10
   * - 10 + 1 = 1.
   */
  private int checkPresentRange(final int count, final int startPoint, int numRequested)
      throws Diagnostic1 {
    if (numRequested < 0) {
      throw new Diagnostic1(13, null);
    }
    if (count == -1) {
      throw new Diagnostic1(27, null);
    }
    if ((startPoint > count) || (startPoint <= 0)) {
      throw new Diagnostic1(13, null);
    }
    if ((startPoint + numRequested) > count) {
      numRequested = count - startPoint + 1;
    }
    return numRequested;
  }

  private int getFirstRecno(final ResultSet results, final int first) {
    // Without a result set, the position itself is used as the record number.
    return (results != null) ? results.getRecno(first) : first;
  }

  @Override
  public TermInfo[] browse(String query, final int preferredPosition,
      final int numTerms, DataDir Z39attributes,
      final DataDir resultSetAttributes, final int stepSize,
      final Object userData) throws Exception, Diagnostic1 {
    super.browse();
    final DbNewtonUserData data = (DbNewtonUserData) userData;
    final String method = "DbNewton.browse()." + getName();
    String Attributes = null;
    TermInfo terms[] = null;
    int numForward, numToGet, numBackward;
    String Term;

    // Always true in this class, so this return only matters for a subclass that overrides
    // supportsScan.
    if (!supportsScan()) {
      return null;
    }

    if (logmsgs = data.log.traceOn(8)) {
      data.log.println(method, "browse() " + "query='" + query
          + "';\nZ39attributes=" + Z39attributes + "\nuserData=" + userData);
    }
    final NewtonDatabase thisDb = getNewtonDB(data);

    // Scan refusals always use diagnostic 236, with no use of accessErrorCode as search has.
    if (!data.dbAccessAllowed(getName())) {
      data.log.println(method, "User not allowed to search this database");
      throw new Diagnostic1(236, Diagnostic1.msg(236));
    }

    // Without attributes, the query is text. It is parsed to RPN (a term without a label in the
    // default browse index) and attributes are rebuilt from it, leaving query holding only the term.
    if (Z39attributes == null) {
      if (logmsgs) {
        data.log.println(method, "Input query<" + query + ">");
      }
      // Mode 2 parsing, then the attribute tree is rebuilt from the RPN; only the text before the
      // last '/' is kept as the term.
      query = doQParse(query, 2, thisDb);
      Z39attributes = new DataDir(44, (byte) 2);
      Z39scan.makeZ39AttributesPlusTerm(query, Z39attributes, false);
      query = query.substring(0, query.lastIndexOf('/'));

      // strip the surrounding quotes from the term
      if ((query.startsWith("\"")) && (query.endsWith("\""))) {
        query = query.substring(1, query.length() - 1);
      }
      if (logmsgs) {
        data.log.println(method, "Output query<" + query + ">");
        data.log.println(method, "Z39attributes=" + Z39attributes);
      }
    }
    if (Z39attributes != null)
     {
      // Attribute string taken from the tree's first child, used to locate the starting term.
      Attributes = AttributeUtil.getAttributes(Z39attributes.child());
    }
    
    String ResultsAttributes;
    // Result-set attributes, defaulting to the scan attributes, select the normalizer and are
    // passed to nextTerm and prevTerm when stepping through the index.
    if (resultSetAttributes != null)
     {
      ResultsAttributes = AttributeUtil .getAttributes(resultSetAttributes);
    } else {
      ResultsAttributes = Attributes;
    }

    final TermNormalizer filter = thisDb
        .termNormalizerObject(ResultsAttributes);
    // The normalizer may rewrite the term; only its first output form is used, and a null result
    // means diagnostic 228.
    if (filter != null) {
      final String trm[] = filter.filterit(query);
      Term = trm[0];
    } else {
      Term = query;
    }

    if (logmsgs) {
      data.log.println(method, "browse() " + "Term='" + Term
          + "'; Attributes='" + Attributes + "'; ResultsAttributes='"
          + ResultsAttributes + "'");
    }

    if (Term == null) {
      throw new Diagnostic1(228, null);
    }

    // Slots to gather: numTerms 10 and preferred 15 gives 15; preferred 0 gives 1+0+10 = 11;
    // preferred -2 gives 13; preferred 3 gives 10.
    numToGet = numTerms;
    if (preferredPosition > numTerms) {
      numToGet = preferredPosition;
    } else if (preferredPosition <= 0) {
      numToGet = 1 + Math.abs(preferredPosition) + numToGet;
    }

    terms = new TermInfo[numToGet];
    if (logmsgs) {
      data.log.println(method, "pref=" + preferredPosition + "; toGet="
          + numToGet + "; Req=" + numToGet);
    }

    // The backward pass fills slots 0 to numBackward-1, anchor included. The forward pass
    // then continues from slot numBackward.
    if (preferredPosition > 1) // browse backward portion
    {
      if (logmsgs) {
        data.log.println(method, "trying for " + preferredPosition
            + " backward terms");
      }
      // Fills slots from preferredPosition-1 down to 0 and returns how many terms were found.
      numBackward = browse_backward(Term, Attributes, ResultsAttributes,
          preferredPosition, stepSize, terms, thisDb);
      if (logmsgs) {
        data.log.println(method, "got " + numBackward + " backward terms");
      }
      // Where no term follows the scanned one, the anchor is the term before it and the scanned
      // term's slot comes after the anchor.
      data.scanPosition = (numBackward > 0 && terms[numBackward - 1].Term.compareTo(Term) < 0)
          ? numBackward + 1 : numBackward;
      // When preferredPosition exceeds numTerms, only the first numTerms backward terms are kept;
      // preferred 15 with numTerms 10 keeps 10 and skips the forward pass.
      if (numBackward > numTerms) {
        numBackward = numTerms;
      }
      numForward = numToGet - numBackward;
    } else {
      numBackward = 0;
      numForward = numToGet;
      // With preferred 1 or less, no backward pass runs and the reported position is the requested
      // one, zero or negative included.
      data.scanPosition = preferredPosition;
    }

    if (preferredPosition <= numTerms) // browse forward portion
    {
      if (logmsgs) {
        data.log.println(method, "trying for " + numForward + " forward terms");
      }
      // Continues at slot numBackward; the first index entry it meets is the anchor already in
      // place, which it steps over.
      numForward = browse_forward(Term, Attributes, ResultsAttributes,
          stepSize, numForward, numBackward, terms, thisDb);
      if (logmsgs) {
        data.log.println(method, "got " + numForward + " forward terms");
      }
    } else {
      numForward = 0;
    }

    // Neither pass found anything, so the scan returns null rather than an empty array.
    if ((numForward + numBackward) == 0) {
      return null;
    }
    if (preferredPosition > numTerms) {
      numToGet = Math.min(numTerms, numBackward + numForward);
      final TermInfo[] t = new TermInfo[numToGet];
      System.arraycopy(terms, 0, t, 0, numToGet);
      terms = t;
    } else if (preferredPosition <= 0) {
      numToGet = Math.min(numTerms, numBackward + numForward);
      final TermInfo[] t = new TermInfo[numToGet];
      System.arraycopy(terms, Math.abs(preferredPosition), t, 0, numToGet);
      terms = t;
    } else {
      // Resized only when fewer or more than numTerms terms were gathered.
      if ((numBackward + numForward) != numTerms) {
        numToGet = Math.min(numTerms, numBackward + numForward);
        final TermInfo[] t = new TermInfo[numToGet];
        System.arraycopy(terms, 0, t, 0, numToGet);
        terms = t;
      }
    }

    if (logmsgs) {
      data.log.println(method, "terms.length is " + terms.length);
      data.log.println(method, "returning " + numToGet + " terms");
      data.log.println(method, "terms[0] is " + terms[0]);
    }
    return terms;
  }

  private int browse_forward(final String term, final String Attributes,
      final String resultsAttributes, final int stepSize, final int numToGet,
      int offset, final TermInfo[] terms, final NewtonDatabase thisDb)
      throws Exception, Diagnostic1 {
    String skipped = null;
    final String method = "DbNewton.browse_forward()." + getName();

    int i, skip;
    Term temp = null, entry = null;

    // A backward pass that filled every slot leaves nothing to fetch.
    if (numToGet == 0) {
      return 0;
    }

    // Forward lookup; find_index_term steps past a term that sorts below the request.
    entry = find_index_term(term, Attributes, resultsAttributes, 'n', thisDb);
    if (entry == null) {
      return 0;
    }

    if (logmsgs) {
      Log.out.println(method, "offset is " + offset + ";terms.length is "
          + terms.length);
    }

    if (logmsgs) {
      Log.out.println(" terms[" + offset + "] is " + terms[offset]);
    }

    // Without a backward pass the anchor is the first term kept.
    for (i = 0, skip = (offset > 0) ? stepSize : 0; i < numToGet; ++i) {
      if (CancellableThread.cancelled()) {
        throw new Diagnostic1();
      }

      // Further index entries for a term being stepped over restore the skip counter, so entries
      // of one term under several attributes count as a single step.
      if ((skipped != null) && skipped.equals(entry.term())) {
        ++skip;
      }

      // An entry equal to the last filled slot adds its attributes there and uses no slot. On the
      // first pass that entry is the anchor, whose attributes browse_backward already recorded, so
      // none are added.
      if ((offset > 0) && terms[offset - 1].Term.equals(entry.term())) {
        // more attributes for the one we have
        if (i != 0) {
          addAttrs(entry, terms[offset - 1]);
        }
        --i;
        --offset;
      } else if ((skip == 0) && (i < numToGet)) {
        terms[offset] = toTermInfo(entry);
        skip = stepSize;
        skipped = null;
      } else if (i < numToGet) // this eats entry for comparison with next
      // term
      {
        --skip;
        skipped = entry.term();
        --i;
        --offset;
      }

      if (logmsgs) {
        Log.out.println("prev is " + entry);
      }

      // Advances before freeing the previous entry, since nextTerm is called on it.
      temp = entry;
      entry = entry.nextTerm(resultsAttributes);
      temp.cleanUp();
      if (logmsgs) {
        Log.out.println("next is " + entry);
      }
      // End of the index: merges and skips have already decremented i, so i + 1 equals the slots
      // filled.
      if (entry == null) {
        return i + 1;
      }
      ++offset;
    }
    return i;
  }

  private int browse_backward(final String term, final String Attributes,
      final String resultsAttributes, final int preferredPosition,
      final int stepSize, final TermInfo[] terms, final NewtonDatabase thisDb)
      throws Exception, Diagnostic1 {
    String skipped = null;

    int i, skip;
    Term temp = null, entry;

    // Tries the term at or after the request first and falls back to the one before it.
    entry = find_index_term(term, Attributes, resultsAttributes, 'n', thisDb);
    if (entry == null) {
      entry = find_index_term(term, Attributes, resultsAttributes, 'p', thisDb);
    }

    if (entry == null) {
      return 0;
    }

    entry.compare(term.getBytes()); // set the count of attributes
    // The anchor occupies slot preferredPosition-1; earlier terms fill downward from there.
    terms[preferredPosition - 1] = toTermInfo(entry);
    temp = entry;

    // Each prevTerm call frees the entry it stepped from, so only the latest entry is kept live.
    for (i = 1, skip = stepSize; i < preferredPosition; ++i) {
      if (CancellableThread.cancelled()) {
        throw new Diagnostic1();
      }

      entry = entry.prevTerm(resultsAttributes);
      temp.cleanUp();
      temp = entry;
      if (entry == null) {
        // Start of the index reached with i slots filled at the top; they move to the front.
        // Example: preferred 5 with two terms found copies slots 3 and 4 to 0 and 1 and returns 2.
        System.arraycopy(terms, (preferredPosition - i), terms, 0, i);
        break;
      }

      if ((skipped != null) && skipped.equals(entry.term())) {
        ++skip;
      }

      // An earlier entry for the same term merges its attributes into the slot already filled and
      // takes no slot.
      if (terms[preferredPosition - i].Term.equals(entry.term())) {
        // more attributes for the one we have
        entry.attributes();
        addAttrs(entry, terms[preferredPosition - i]);
        --i;
      } else if (skip == 0) {
        terms[preferredPosition - i - 1] = toTermInfo(entry);
        skipped = null;
        skip = stepSize;
      } else {
        --skip;
        skipped = entry.term();
        --i;
      }
    }
    if (temp != null) {
      temp.cleanUp();
    }
    // A full walk returns preferredPosition; an early stop returns the number of filled slots.
    return i;
  }

  // might return a different term if existing term does not exist
  Term find_index_term(final String term, final String attributes,
      final String resultsAttributes, final char direction,
      final NewtonDatabase thisDb) throws IOException, Diagnostic1 {
    // direction is 'n' for at-or-after and 'p' for before, as browse_forward and browse_backward
    // pass it.
    Term t = thisDb.browseTerm(term, attributes, direction);

    if (t == null) {
      return t;
    }
    // A forward lookup that lands on a term sorting below the request moves one term on under the
    // result-set attributes.
    if (t.LT() && (direction == 'n')) {
      t = t.nextTerm(resultsAttributes);
    }
    return t;
  }

  @Override
  public DbResults[] getDbResults(final String hitlist, final Object userData) {
    final DbNewtonUserData data = (DbNewtonUserData) userData;
    final ResultSet rs = (ResultSet) data.map.get(hitlist);
    // Deduplicated sets report no per-database results.
    if (rs instanceof SortedDedupedResultSet) {
      return null;
    }

    final DbResults results = (DbResults) data.dbResults.get(hitlist);
    if (results == null) {
      return null;
    }

    // Handed out once: the entry is removed, so a second call for the same hitlist returns null.
    data.dbResults.remove(hitlist);
    results.dbName = new String[] { getName() };
    return new DbResults[] { results };
  }

  /**
   * Builds one DbResults per hitlist, replacing any earlier one, with parallel arrays of
   * restrictor name, use and count.
   */
  private void saveDbResults(final RestrictorSummary restrictSummary, final String hitlist,
      final int postings, final Hashtable dbResults, final Diagnostic1 diagnostic) {
    final Vector entries = new Vector();
    final DbResults results = new DbResults(getName(), postings);
    RestrictorSummaryEntry entry;
    int i;

    if (diagnostic != null) {
      results.addDiagnostic(diagnostic);
    }
    if (restrictSummary != null) {
      // The summary is drained through its iterator into a Vector, so the arrays can be sized
      // before they are filled.
      while ((entry = restrictSummary.nextRestrictorEntry()) != null) {
        entries.addElement(entry);
      }

      // With no restrictor entries the three arrays stay unset.
      if (entries.size() > 0) {
        results.restrictorNames = new String[entries.size()];
        results.restrictorUses = new int[entries.size()];
        results.restrictorCounts = new int[entries.size()];

        Enumeration e = entries.elements();
        i = 0;
        while (e.hasMoreElements()) {
          entry = (RestrictorSummaryEntry) e.nextElement();
          results.restrictorNames[i] = entry.getName();
          results.restrictorUses[i] = entry.getUse();
          results.restrictorCounts[i] = entry.getCount();
          ++i;
        }
      }
    }
    dbResults.put(hitlist, results);
  }

  @Override
  public TermComponentPostings[] getComponentResults(final String hitlist,
      final Object userData) {

    // Errors are swallowed: an unknown hitlist gives null just like an empty name.
    try {
      final ResultSet results = getHitlist(hitlist, (DbNewtonUserData) userData);
      if (results == null) {
        return null;
      }
      return results.getTermComponentPostings();
    } catch (final Diagnostic1 diagnostic) {
    }
    return null;
  }

  @Override
  public String getStats() {
    String t;
    final StringBuffer status = new StringBuffer(getName());
    status.append((OK() ? ": OK" : ": Database Not Open"));
    status.append('\n');
    status.append(super.getStats());
    if ((current != null) && ((t = current.getStats()) != null)) {
      status.append(t);
    }
    // When a roll left an older copy open, its version, remaining users and stats are appended.
    if (old != null) {
      status.append("previous version=").append(oldVersion).append(
          "; previous users=").append(oldUsers).append(
          "; previous db stats=");
      if ((t = old.getStats()) != null) {
        status.append(t);
      }
    }
    return status.toString();
  }

  @Override
  protected boolean supportsSort() {
    return supportsSort;
  }

  @Override
  protected boolean supportsScan() {
    return true;
  }

  @Override
  public void finalize() {
    // Closes the database if the object is collected while still open.
    if (Log.out.traceOn(8)) {
      Log.out.println("DbNewton FINALIZE");
    }
    close();
  }

  @Override
  public void accessAllowed(final Object dbUserData) throws AccessControl, Diagnostic1 {
  }

  @Override
  public Object initDbUserData(final String sessionId, final Object access, final Log log,
      final Object userDbMap) {
    final String method = "DbNewton.initDbUserData()." + getName();

    // No new sessions while waiting to close, so the user count can only fall to zero.
    if (mode == WAITINGTOCLOSE) {
      return null;
    }

    // Each session is stamped with the version current at creation; getNewtonDB and disconnect
    // both route on this stamp.
    return new DbNewtonUserData(dbVersion, access, log);
  }

  @Override
  public void accessControl(final Object accessControlResponse, final Object dbUserData) {
  }

  @Override
  public void connect(final Object userInformation, final Object dbUserData)
      throws Diagnostic1 {
    final String method = "DbNewton.connect()." + getName();
    final DbNewtonUserData data = (DbNewtonUserData) dbUserData;

    // The connected flag keeps a repeated connect from counting one session twice.
    synchronized (this) {
      if (!data.connected) {
        ++users;
        data.connected = true;
      }
    }
    // At trace 8 a collection is forced so the logged memory figure reflects live objects.
    if (((DbNewtonUserData) dbUserData).log.traceOn(8)) {
      System.runFinalization();
      System.gc();
      Log.out.println(method, "connect mem used="
          + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
              .freeMemory()));
    }

  }

  @Override
  public void disconnect(final Object userData) {
    final DbNewtonUserData data = (DbNewtonUserData) userData;
    final String method = "DbNewton.disconnect()." + getName();

    // The session's result sets and pending DbResults are dropped before the counts change.
    data.map = null;
    data.dbResults = null;

    synchronized (this) {
      // A session on the retired copy counts against oldUsers, and the last one closes old; a
      // session on the current version counts against users and may finish a pending
      // closewhenidle. Other stamps change neither count.
      if ((data.dbVersion == oldVersion) && (old != null) && (oldUsers != 0)) {
        --oldUsers;
        if (oldUsers == 0) {
          old.close();
          old = null;
        }
      } else if (data.dbVersion == dbVersion) {
        --users;
        if ((mode == WAITINGTOCLOSE) && (users == 0)) {
          close();
        }
      }
    }

    if ((data.log != null) && data.log.traceOn(8)) {

      System.runFinalization();
      System.gc();

      data.log.println(method, "disconnect mem used="
          + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
              .freeMemory()));
    }
    // Cleared last because the trace check above still uses it.
    data.log = null;
  }

  /**
   * Builds the scan entry from the term text, then merges the term's attributes and postings under
   * this database's name.
   */
  public TermInfo toTermInfo(final Term term) {
    final TermInfo t = new TermInfo(term.term(), null);

    addAttrs(term, t);
    return t;
  }

  @Override
  public void sort(final String hitlist, final String sortedList, final String[] keys,
      final int[] order, final boolean fUseSortAttributes,
      final boolean sortAccrossDbs, final Object dupCriteria, final Object userData)
      throws Diagnostic1, Exception {

    final String method = "DbNewton.sort()." + getName();
    ResultSet origResults;
    final DbNewtonUserData data = (DbNewtonUserData) userData;
    Object[] sorted;
    int sortLimit = 0;

    if (!supportsSort) {
      throw new Diagnostic1(237, null);
    }
    // Deduplication may run without sort keys; a plain sort needs both keys and order.
    if ((dupCriteria == null) && (keys == null || order == null)) {
      throw new Diagnostic1(237,
          "Invalid SortKeys specified");
    }

    origResults = getHitlist(hitlist, (DbNewtonUserData) userData);

    // A set that is already sorted or deduplicated is first reduced to its source, so each sort
    // starts from the unsorted order.
    if ((origResults instanceof SortedResultSet)
        || (origResults instanceof SortedDedupedResultSet)) {
      origResults = ((SortedResultSet) origResults).unsort();
    }

    synchronized (origResults) {

      // Limits come from globals, with 0 meaning none; a limit of 5000 against 6000 hits gives
      // diagnostic 230 carrying "5000".
      if (dupCriteria != null) {
        sortLimit = Db.globals.getIntValue("maxDedupRecords", 0);
      } else {
        sortLimit = Db.globals.getIntValue("maxSortRecords", 0);
      }
      if (sortLimit > 0) {
        if (origResults.count() > sortLimit) {
          throw new Diagnostic1(230,
              String.valueOf(sortLimit));
        }
      }
      // An empty set is not sorted; under a different target name the target simply points at the
      // same set.
      if (origResults.count() == 0) { // nothing to sort
        if (!sortedList.equals(hitlist)) {
          ((DbNewtonUserData) userData).map.put(sortedList, origResults);
        }
        return;
      }

      super.sort();
      // The inherited sort returns SortResult entries for a plain sort and DedupedSort entries
      // otherwise; the array type chooses the wrapper below.
      sorted = sort(hitlist, keys, order, dupCriteria, userData);
    }
    if (logmsgs = data.log.traceOn(8)) {
      data.log.println(method, "sorted list:");
      for (int i = 0; i < sorted.length; ++i) {
        data.log.println("sorted(" + i + ") = " + sorted[i]);
      }
    }

    // The wrapper keeps origResults so unsort can restore it; it is stored under sortedList, which
    // may replace hitlist's own entry.
    if (sorted instanceof SortResult[]) {
      final SortedResultSet result = new SortedResultSet((SortResult[]) sorted,
          origResults);
      ((DbNewtonUserData) userData).map.put(sortedList, result);
    } else {
      final SortedDedupedResultSet result = new SortedDedupedResultSet(
          (DedupedSort[]) sorted, (DuplicateCriteria) dupCriteria, origResults);
      ((DbNewtonUserData) userData).map.put(sortedList, result);
    }
    if (logmsgs) {
      data.log.println(method, "saving the new set=" + sortedList);
    }
  }

  @Override
  protected void unsort(final String hitlist, final Object userData) {
    final DbNewtonUserData data = (DbNewtonUserData) userData;

    ResultSet rs = (ResultSet) data.map.get(hitlist);
    // Sets that are not sorted are left as they are.
    if (!(rs instanceof SortedResultSet)
        && !(rs instanceof SortedDedupedResultSet)) {
      return;
    }

    // The sorted wrapper is replaced by its source; a null source removes the name.
    rs = ((SortedResultSet) rs).unsort();
    if (rs != null) {
      data.map.put(hitlist, rs);
    } else {
      data.map.remove(hitlist);
    }
  }

  @Override
  protected Key[] buildSortKeys(final String hitlist, final String[] keys,
      final int[] order, final Object dedupCriteria, final Object userData)
      throws Exception, Diagnostic1 {

    final String method = "DbNewton.buildSortKeys()." + getName();
    SortKey sk = null;
    int rec_no, j;
    Key[] builtKeys;

    final DbNewtonUserData data = (DbNewtonUserData) userData;
    final Object userHolding = data.access.get("UserHoldings", "UserHoldings");

    if (logmsgs = data.log.traceOn(8)) {
      data.log
          .println(method, "sortMap=" + sortMap + " hitlist= " + hitlist);
    }

    if (logmsgs) {
      data.log.println(method, "SortKey OK");
    }

    final NewtonDatabase thisDb = getNewtonDB(data);
    final ResultSet results = getHitlist(hitlist, (DbNewtonUserData) userData);

    // Sized for every hit and trimmed at the end if the walk yields fewer keys.
    builtKeys = new Key[results.count()];

    // If sort keys cannot be built, a dedup request still gets one default key per position with
    // its flag set, while a plain sort rethrows the diagnostic.
    try {
      if (dedupCriteria != null) {
        sk = new SortKey(sortMap,
            ((DuplicateCriteria) dedupCriteria).applicableKeys, null);
      } else {
        sk = new SortKey(sortMap, keys, order);
      }
    } catch (final Diagnostic1 d) {
      if (dedupCriteria != null) {
        for (j = 0; j < results.count(); ++j) {
          builtKeys[j] = new Key(SortKey.defaultFillkey, j, true, 0,
              getName());
        }
        return builtKeys;
      }
      throw d;
    }

    if (logmsgs) {
      data.log.println(method, "DbNewton postings=" + results.count());
    }

    try {
      // Walks the set from last to first, fetching each record in the FI form with the user's
      // holdings and extracting its key; a missing record stops the sort with diagnostic 2.
      for (j = 0, rec_no = results.last(); rec_no != -1; rec_no = results
          .previous(), ++j) {

        final BerString r = thisDb.getRecord(rec_no, "FI", userHolding);
        if (r == null) {
          data.log.println(method, getName()
              + " getRecord returned null; recno=" + rec_no);
          throw new Diagnostic1(2, "sort");
        }

        DataDir record = new DataDir(r);

        // Each key keeps its record number, record length and database name alongside the key
        // value.
        builtKeys[j] = new Key(sk.getKey(record), rec_no, false, record
            .recLen(), getName());
        record = null;
      }
    } catch (final Exception e) {
      data.log.println(method, getName() + " caught exception " + e);
      Log.out.printError(this, 1024, e, e.toString(),
          "DbNewton.buildSortKeys() exception");
      throw e;
    }
    // Example: 100 hits with 98 keys built gives a 98-entry array.
    if (j < builtKeys.length) {
      final Key[] t = new Key[j];
      System.arraycopy(builtKeys, 0, t, 0, j);
      builtKeys = t;
    }
    return builtKeys;
  }

  /**
   * Runs a fresh instance of the class configured for the package OID. operationStatus becomes 1
   * only on success (the task package's updateStatus 1). On failure the error is logged and
   * esData is returned with its status untouched. Unknown OIDs return esData unchanged.
   */
  @Override
  public ExtSvcData extsvc(final ExtSvcData esData, final ExtSvcHandler esHandler,
      final Object dbUserData) throws Exception, Diagnostic1, AccessControl {
    final DbNewtonUserData data = (DbNewtonUserData) dbUserData;

    IDbExtSvc service;
    final String method = "DbNewton.extsvc()." + getName();
    Class cl;

    // The table maps the package OID to a class; an OID absent from it falls through and returns
    // esData unchanged.
    if ((cl = (Class) extendedSvcsClasses.get(esData.packageTypeOID)) != null) {
      service = (IDbExtSvc) cl.newInstance();
      data.log.println(8, method, "invoking class "
          + service.getClass().getName() + " for extsvc "
          + esData.packageTypeOID);
      try {
        esData.responseTaskPackage = service.doService(esData,
            esHandler,
            dbUserData, this);
        // the task package's targetPart tells the outcome: updateStatus 1 is success
        if (esData.responseTaskPackage.find(2, 2).find(16, 0).find(1, 2).getInt() == 1) {
          esData.operationStatus = 1;
        }
      } catch (final Exception e) {
        Log.out.printError(this, 1024, e, e.toString(),
            "DbNewton.extsvc() exception in running the ExtSvc class for OID: "
            + esData.packageTypeOID);
        data.log.println(1, method, "exited");
        return esData;
      }
    }

    return esData;

  }

  void addAttrs(final Term term, final TermInfo t) {
    // The term's attributes and posting count are recorded on t under this database's name.
    t.addByAttribute(term.attributes(), getName(), term.postings());
  }

  @Override
  void setMode(final int mode) {
    final int oldMode = this.mode;

    // The base mode is set first; current's update flag then follows only OPEN to UPDATE and
    // UPDATE to OPEN transitions.
    super.setMode(mode);
    if ((oldMode == OPEN) && (mode == UPDATE)) {
      if (Log.out.traceOn(64)) {
        Log.out.println("DbNewton.setMode turning UPDATE ON for " + getName());
      }
      current.setUpdateMode(true);
    } else if ((oldMode == UPDATE) && (mode == OPEN)) {
      if (Log.out.traceOn(64)) {
        Log.out
            .println("DbNewton.setMode turning UPDATE OFF for  " + getName());
      }
      current.setUpdateMode(false);
    }
  }

  private NewtonDatabase getNewtonDB(final DbNewtonUserData userData)
      throws Diagnostic1 {
    // Example: dbVersion 4 with oldVersion 3 sends stamp 4 to current and stamp 3 to old while it
    // is open; any other stamp, or 3 after old closed, gets diagnostic 109.
    if (userData.dbVersion == dbVersion) {
      return current;
    }

    if ((userData.dbVersion == oldVersion) && (old != null)) {
      return old;
    }

    throw new Diagnostic1(109, "db version not found "
        + dbVersion);
  }

  @Override
  public void closewhenidle() {
    // New sessions are refused from now on; with users still connected, the last disconnect calls
    // close.
    mode = WAITINGTOCLOSE;
    if (users == 0) {
      close();
    }
  }

  @Override
  public boolean rolldatabase(final IniFile inifile, final String iniSection) {
    NewtonDatabase currentCopy;

    // A database that is not open is not rolled; OK() is false here.
    if (!OK()) {
      return OK();
    }

    final NewtonDatabase newCopy = NewtonDatabase.SetupDatabase(inifile,
        iniSection);
    if (newCopy != null) {

      // With nobody connected, the new copy replaces current at once and the previous one is
      // closed.
      if (users == 0) {
        currentCopy = current;
        current = newCopy;
        currentCopy.close();
        ++dbVersion;
      } else {
        // An older copy still open is closed first, so sessions on it then get diagnostic 109.
        // Example: dbVersion 2 with 3 users gives oldVersion 2, oldUsers 3, users 0, dbVersion 3.
        if (old != null) {
          old.close();
        }
        old = current; // copy of old stuff
        oldVersion = dbVersion; // save old number before new version
        oldUsers = users; // save user count
        users = 0; // don't inc this until old users finish
        ++dbVersion; // new version for new use

        current = newCopy;
      }

      return OK();
    } 
      // A failed setup leaves current, old and the version untouched.
      return false;
    
  }

  @Override
  public int rolldatabaseusers() {
    // Sessions still bound to the previous copy after a roll.
    return oldUsers;
  }

  @Override
  public void closeOlddb() {
    // Closes the previous copy regardless of its users; sessions stamped with oldVersion then get
    // diagnostic 109, and their disconnects change neither count.
    if (old != null) {
      old.close();
      old = null;
    }
    oldUsers = 0;
  }

}

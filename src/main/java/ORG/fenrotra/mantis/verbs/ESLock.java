/*
 * Sends one lock, unlock or status request for an edit session to the Lock database by running a
 * QUERY verb, then turns what that verb leaves in the user state into results for the caller. The
 * three-argument constructor must supply the session, the action word and the timeout before runit
 * is called. After the query, the first raw record is stored as UnformattedLockData. When tzcode
 * is positive, code and msg are set from the result set's diagnostic, or else from tzmsg. A
 * missing session or lock key, or any exception from the query, sets code 89 with its standard
 * message.
 */
package ORG.fenrotra.mantis.verbs;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.mantis.EditSessionInfo;
import ORG.fenrotra.webz.QUERY;
import ORG.fenrotra.webz.WebZErrors;
import ORG.fenrotra.webz.ZUserData;
import ORG.fenrotra.z39.DbPresentData;
import ORG.fenrotra.z39.DbResults;
import ORG.fenrotra.z39.Diagnostic1;

import java.net.URLEncoder;
import java.util.Vector;

public class ESLock extends MVerb {
  private static final String nL            = System.getProperty("line.separator");
  private EditSessionInfo     esi;
  /**
   * Compared without regard to case against lock, unlock and query; any other word leaves queryURL
   * empty, and QUERY still runs with an empty string.
   */
  private String              action        = "";
  /**
   * Sent to the Lock database only by the lock request, as termC.
   */
  private int                 editTimeout   = 0;
  private RequestManager      rMngr         = null;
  private UserStateObject     user          = null;

  /**
   * Leaves esi null, so runit only reports code 89.
   */
  public ESLock() {
  }

  public ESLock(EditSessionInfo e, String locktype, int timeout) {
    esi = e;
    action = locktype;
    editTimeout = timeout;
  }

  public void runit(RequestManager r) {
    String method = "ESLock.runit";
    rMngr = r;
    user = rMngr.user;

    if (user.out.traceOn(8))
      user.out.println(method, "Enter method.");

    ZUserData zUser = ZUserData.get(user);
    String resultset = null;
    DbResults[] dbResArray = (DbResults[]) null;
    DbResults dbRes = null;
    Diagnostic1 diag = null;
    int condition = 0;
    String addinfo = null;
    String msg = null;
    int tzcode = 0;
    String tzmsg = null;

    String queryURL = "";

    // The lock key is needed by every request; userKey is read only when building a lock request.
    if ((esi != null) && (esi.lockKey != null)) {

      try {

        if (action.equalsIgnoreCase("lock")) {
          queryURL = buildLockQuery("lk:");
        } else if (action.equalsIgnoreCase("unlock")) {
          queryURL = buildUnLockQuery("un:");
        } else if (action.equalsIgnoreCase("query")) {
          queryURL = buildQuery("qu:");
        }

        if (user.out.traceOn(64))
          user.out.println(method, "QUERY: '" + queryURL + "'" + nL);

        QUERY qry = new QUERY();
        qry.runit(rMngr, queryURL);

        // QUERY leaves its results in the user state, and they are read back from these keys.
        resultset = (String) user.get("tresultset");

        Vector rawRecords = (Vector) user.get("tUnformattedRecordData");
        Object o = null;

        // Cleared before the check so that a record from an earlier request does not stay when
        // this one returns none.
        user.put("UnformattedLockData", (Object) null);

        if ((rawRecords != null) && (rawRecords.size() > 0)) {
          o = rawRecords.elementAt(0);

          // Only the first record is kept; a DbPresentData wrapper is unwrapped to its data.
          if (o instanceof DataDir) {
            user.put("UnformattedLockData", (DataDir) o);
          } else if (o instanceof DbPresentData) {
            DbPresentData dp = (DbPresentData) o;

            user.put("UnformattedLockData", (DataDir) dp.data);
          }
        }

        // If resultset is null, dbResArray stays null and the indexing below throws; this catch
        // only logs, and diag stays null, so the message falls back to tzmsg.
        try {

          if (resultset != null) {
            dbResArray = zUser.getSearchResults(resultset);
          }

          dbRes = dbResArray[0];
          diag = dbRes.diagnostic;
        } catch (Exception e) {
          Log.out.printError(this, 1024, e, e.toString(),
            "Exception getting DbResults from Lock Server query.");
        }

        if (diag != null) {
          condition = diag.condition();
          addinfo = diag.addinfo();
          msg = Diagnostic1.msg(condition);
        }

        tzcode = user.getInt("tzcode");
        tzmsg = (String) user.get("tzmsg");

        // Example: tzcode 3, diagnostic text X and addinfo Y give msg "X - Y"; with no diagnostic,
        // msg is tzmsg. A tzcode of 0 leaves code and msg as they were.
        if (tzcode > 0) {
          user.put("code", tzcode);

          StringBuffer b = new StringBuffer();

          if (msg != null) {
            b.append(msg);

            if (addinfo != null) {
              b.append(" - " + addinfo);
            }
          } else {
            b.append(tzmsg);
          }

          user.put("msg", b.toString());
        }

        if (user.out.traceOn(64)) {
          user.out.println(method, "Query to Lock Server Results:");
          user.out.println("-----------------------------");
          user.out.println("tdbname              : Lock");
          user.out.println("resultset            : " + resultset);
          user.out.println("tzcode               : " + tzcode);
          user.out.println("tzmsg                : " + tzmsg);
          user.out.println("Diagnostic condition : " + condition);
          user.out.println("Diagnostic msg       : " + msg);
          user.out.println("Diagnostic addinfo   : " + addinfo);

          DataDir d = (DataDir) user.get("UnformattedLockData");

          if (d != null) {
            user.out.println("Lock Response Record : " + nL + d.toString() +
              nL);
          }
        }
      } catch (Exception e) {
        Log.out.println(method, "QUERY to Lock Server Exception.");
        Log.out.printError(this, 1024, e, e.toString(),
          "Query exception during query to Lock Server.");
        user.put("code", 89);
        user.put("msg", WebZErrors.msg(89));
      }
    } else {
      if (user.out.traceOn(8)) {
        user.out.println(method,
          "ESI object contains 'null'. ESLock failed to issue a Lock Server request.");
      }

      user.put("code", 89);
      user.put("msg", WebZErrors.msg(89));
    }
  }

  /**
   * Example: lockKey k1, userKey u1 and timeout 30 give
   * /QUERY?tdbname=Lock:termA=k1:indexA=lk%3A:termB=u1:indexB=lk%3A:termC=30:indexC=lk%3A:numrecs=1:format=F.
   * Encoding turns each colon in a value into %3A, so it cannot be read as a parameter separator.
   */
  private String buildLockQuery(String indexAbb) {
    StringBuffer qryStr = new StringBuffer();
    qryStr.append("/QUERY?tdbname=Lock");
    qryStr.append(":termA=");
    qryStr.append(URLEncoder.encode(esi.lockKey));
    qryStr.append(":indexA=");
    qryStr.append(URLEncoder.encode(indexAbb));
    qryStr.append(":termB=");
    qryStr.append(URLEncoder.encode(esi.userKey));
    qryStr.append(":indexB=");
    qryStr.append(URLEncoder.encode(indexAbb));
    qryStr.append(":termC=");
    qryStr.append(URLEncoder.encode((new Integer(editTimeout)).toString()));
    qryStr.append(":indexC=");
    qryStr.append(URLEncoder.encode(indexAbb));
    qryStr.append(":numrecs=1:format=F");

    return qryStr.toString();
  }

  /**
   * Only the lock key is sent; the lock is named by its key alone.
   */
  private String buildUnLockQuery(String indexAbb) {
    StringBuffer qryStr = new StringBuffer();
    qryStr.append("/QUERY?tdbname=Lock");
    qryStr.append(":termA=");
    qryStr.append(URLEncoder.encode(esi.lockKey));
    qryStr.append(":indexA=");
    qryStr.append(URLEncoder.encode(indexAbb));
    qryStr.append(":numrecs=1:format=F");

    return qryStr.toString();
  }

  /**
   * Unlike the other two builders, this adds no numrecs or format parameters.
   */
  private String buildQuery(String indexAbb) {
    StringBuffer qryStr = new StringBuffer();
    qryStr.append("/QUERY?tdbname=Lock");
    qryStr.append(":termA=");
    qryStr.append(URLEncoder.encode(esi.lockKey));
    qryStr.append(":indexA=");
    qryStr.append(URLEncoder.encode(indexAbb));

    return qryStr.toString();
  }
}

/*
 * Serves one client connection on its own thread. It reads one BER-encoded request from the
 * socket, picks a handler from the request's field ids, and writes one BER-encoded reply before
 * closing both streams. Handlers read their arguments from requestDirs, call the JDBC_Client or
 * AuthoMgr, and append to the shared resultDirs tree, which run then encodes. Each reply built
 * here carries field 21: handlers put 22 on success, the validation handlers put 23 for a false
 * answer, and run's catch block puts 23 for an AuthoException or 24 for any other failure.
 */
package ORG.fenrotra.access.server;

import ORG.fenrotra.access.api.AccessBerApi;
import ORG.fenrotra.access.api.AccessException;
import ORG.fenrotra.access.api.AuthoException;
import ORG.fenrotra.access.api.AuthoResults;
import ORG.fenrotra.access.api.MetaData;
import ORG.fenrotra.ber.BerHashtable;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.BerVector;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

class RequestThread extends Thread implements AccessBerApi {
  private JDBC_Client jdbc;
  private Socket sock;
  /**
   * The parsed request. Before dispatch, run replaces it with the top-level node's first child, so
   * handlers search among the operation's own fields.
   */
  private DataDir requestDirs;
  /**
   * The reply tree. It is created at the start of run, handlers and run's error path append to it,
   * and it is encoded once at the end.
   */
  private DataDir resultDirs;
  private AuthoResults authoResults;
  /**
   * Scratch cursor that handlers reuse for the result of the latest find call. It is null when
   * that field is absent.
   */
  private DataDir dir = null;
  /**
   * Set by authoByIP, authoByDomain and endUserSession, and only when field 14 is present.
   * authoByName uses a local variable of the same name, so it leaves this field untouched.
   */
  private String serverType;
  private AuthoMgr authoMgr;
  /**
   * Maximum session count from the last authorization lookup. Zero is treated as unlimited and
   * starts no tracked session.
   */
  private Integer sessions;
  private Vector resultVector;
  private BerVector vectorDir;
  private Hashtable resultHash;
  private BerHashtable hashDir;

  public RequestThread(JDBC_Client jdbcClient, Socket theSocket, AuthoMgr theAuthoMgr) {
    jdbc = jdbcClient;
    sock = theSocket;

    authoMgr = theAuthoMgr;
  }

  public void run() {
    if (Log.out.traceOn(1))
      Log.out.println("RequestThread.run entered");

    AccessOpsManager ops = AccessServer.getOps();

    // Taken before any I/O, so the reported response time covers reading, handling and writing.
    long startTime = System.currentTimeMillis();
    
    // Failures in the statistics calls are printed and ignored, so they do not stop the request
    // from being served.
    try {
      ops.updateTransRate();
    } catch(Exception e) {
      e.printStackTrace();
    }

    DataOutputStream out = null;
    DataInputStream in = null;

    BerString result = null;
    // Created before the try block so the catch block can still append a status when reading or
    // parsing the request fails.
    resultDirs = new DataDir(2, 1);
    DataDir subDir = null;

    try {
      in = new DataInputStream(sock.getInputStream());
      out = new DataOutputStream(sock.getOutputStream());

      BerString request = new BerString(in);

      requestDirs = new DataDir(request);

      if (Log.out.traceOn(8)) {
        Log.out.println("Incoming Request:");
        Log.out.println(requestDirs);
      }

      // Only a top-level field 1 is accepted. Anything else is answered with status 24 and a
      // message under 28/27, and no handler runs.
      if (requestDirs.fldid() != 1) {
        // return invalid request result
        System.out.println("Request received not an AccessRequest");
        resultDirs.add(21, 2, 24);
        subDir = resultDirs.add(28, 2);
        subDir.add(27, 2,
            "Request received not an Access Request");
        result = new BerString(resultDirs);
        result.writeBerString(out);

        if (Log.out.traceOn(8)) {
          Log.out.println("Outgoing response:");
          Log.out.println(resultDirs);
        }
      } else {

      // Descends to the operation node, whose id selects the handler. For example, a child with id
      // 6 runs authoByIP.
      requestDirs = requestDirs.child();
      switch (requestDirs.fldid()) {
        case 4:
          authoByName();
          break;
        case 5:
          validAuthoName();
          break;
        case 6:
          authoByIP();
          break;
        case 7:
          validIP();
          break;
        case 30:
          authoByDomain();
          break;
        case 3:
          selectResource();
          break;
        case 32:
          insertResource();
          break;
        case 31:
          updateResource();
          break;
        case 29:
          deleteResource();
          break;
        case 45:
          endUserSession();
          break;
        case 50:
          getMetaData();
          break;
        case 76:
          getList();
          break;
        // An unrecognised operation id is reported with status 24 and a message that echoes the
        // id.
        default:
          System.out.println("Unknown request received.  Value : " +
              requestDirs.fldid());
          resultDirs.add(21, 2, 24);
          subDir = resultDirs.add(28, 2);
          subDir.add(27, 2,
              "Unknown request received.  Value : " + requestDirs.fldid());

      }
      if (Log.out.traceOn(8)) {
        Log.out.println("Outgoing response:");
        Log.out.println(resultDirs);
      }

      // Encoding waits until the handler returns, so everything it appended goes out in a single
      // message.
      result = new BerString(resultDirs);
      result.writeBerString(out);
      }

    } catch (Throwable e) {
      Log.out.println(e.toString());

      if (Log.out.traceOn(64))
        e.printStackTrace();

      // AuthoException is tested before AccessException, so an exception matching both gets the 23
      // form, with error code 26 and message 27 under field 25.
      if (e instanceof AuthoException) {
        AuthoException ae = (AuthoException) e;

        resultDirs.add(21, 2, 23);

        subDir = resultDirs.add(25, 2);

        subDir.add(26, 2,
            ae.getErrCode());

        subDir.add(27, 2,
            ae.getMessage());
      } else if (e instanceof AccessException) {

        AccessException ae = (AccessException) e;
        resultDirs.add(21, 2, 24);

        subDir = resultDirs.add(28, 2);

        subDir.add(26, 2,
            ae.getErrCode());

        subDir.add(27, 2,
            ae.getMessage());
        Log.out.println("Exception : " + e.toString());
      } else {
        // Any other Throwable closes the JDBC client and replies with a bare status 24 and no
        // message.
        jdbc.close();

        resultDirs.add(21, 2, 24);
        Log.out.println("Exception : " + e.toString());
      }

      // Writing the error reply can itself fail on a broken socket; that failure is dropped so the
      // streams still get closed.
      try {
        result = new BerString(resultDirs);
        result.writeBerString(out);
      } catch (Exception ex) {
      }
    } finally {
      try {
        if (out != null)
          out.close();
        if (in != null)
          in.close();
      } catch (Exception e) {
      }
    }
    // Recorded after the streams are closed, for both successful and failed requests.
    try {
      ops.responseTime(System.currentTimeMillis() - startTime);
      ops.updateStatus(false);
    } catch(Exception e) {
      e.printStackTrace();
    }

    if (Log.out.traceOn(1))
      Log.out.println("RequestThread.run exited");
  }

  /**
   * Authorizes by user id (field 8), optionally with a password (9), a system (80) and a server
   * type (14). With a system it uses the row lookup and returns the row as a hashtable under field
   * 33; without one it returns the AuthoResults tree.
   */
  private void authoByName() throws Throwable {
    if (Log.out.traceOn(1))
      Log.out.println("RequestThread.authoByName entered");

    String password = null;
    String userId = null;
    String system = null;
    // This local shadows the serverType field, so the value read here is not kept on the instance.
    String serverType = null;

    dir = requestDirs.find(8, 2);

    userId = dir.getString();

    dir = requestDirs.find(9, 2);

    if (dir != null)
      password = dir.getString();

    dir = requestDirs.find(80, 2);

    if (dir != null)
      system = dir.getString();

    dir = requestDirs.find(14, 2);

    if (dir != null)
      serverType = dir.getString();

    // The password is logged only as "****", or as null when it is absent.
    Log.out.println("AuthoByName", "autho: '" + userId + "' " + "password: '" +
        (password == null ? null : "****") + "' " + "system: '" + system + "' " + "from: " + serverType +
        " session start.");

    if (system != null) {
      // The password-less overload is chosen when field 9 is missing.
      if (password == null)
        resultHash = jdbc.AuthoRowByName(userId, system);
      else
        resultHash = jdbc.AuthoRowByName(userId, system, password);

      // The row is read for an Integer "sessions" and a String "autho". For example, sessions 3
      // with server type "web" calls beginSession(autho, "web", 3), while sessions 0 skips session
      // tracking.
      sessions = (Integer) resultHash.get("sessions");
      String newautho = (String) resultHash.get("autho");

      if (sessions.intValue() != 0 && serverType != null)
        authoMgr.beginSession(newautho, serverType, sessions);
      else if (Log.out.traceOn(64))
        Log.out.println("Unlimited sessions");

      // The status is added only after the lookup and session start, so if either throws, run's
      // catch block supplies the only status.
      resultDirs.add(21, 2, 22);

      DataDir newDir = new DataDir(33, 2);

      hashDir = new BerHashtable(resultHash);

      newDir.add(hashDir.getDataDir());

      resultDirs.add(newDir);

    } else {
      if (password == null) {
        authoResults = jdbc.AuthoByName(userId);
      } else {
        authoResults = jdbc.AuthoByName(userId, password);
      }

      sessions = authoResults.getMaxSessions();

      if (sessions.intValue() != 0 && serverType != null)
        authoMgr.beginSession(authoResults.getUserAutho(), serverType, sessions);
      else if (Log.out.traceOn(64))
        Log.out.println("Unlimited sessions");

      resultDirs.add(21, 2, 22);

      resultDirs.add(authoResults.toDataDir());
    }

    if (Log.out.traceOn(1))
      Log.out.println("RequestThread.AuthoByName exited");
  }

  /**
   * Answers with a status alone: 22 when jdbc reports the user id valid, 23 otherwise. The
   * password in field 9 is optional.
   */
  private void validAuthoName() throws Throwable {
    if (Log.out.traceOn(1))
      Log.out.println("RequestThread.validAuthoName entered");

    String password = null;
    boolean result;

    dir = requestDirs.find(8, 2);
    String userId = dir.getString();

    dir = requestDirs.find(9, 2);
    if (dir != null)
      password = dir.getString();

    if (password == null) {
      result = jdbc.validAuthoName(userId);
    }
    else
      result = jdbc.validAuthoName(userId, password);

    if (Log.out.traceOn(1))
      Log.out.println("RequestThread.validAuthoName exited");

    if (result)
      resultDirs.add(21, 2, 22);
    else
      resultDirs.add(21, 2, 23);
  }

  /**
   * The IP in field 10 is required and the server type in field 14 is optional. The session rule
   * is the same as in authoByName: tracking starts only for a non-zero maximum and a known server
   * type.
   */
  private void authoByIP() throws Throwable {
    if (Log.out.traceOn(1))
      Log.out.println("RequestThread.authoByIP entered");

    dir = requestDirs.find(10, 2);

    String ip = dir.getString();

    dir = requestDirs.find(14, 2);

    if (dir != null)
      serverType = dir.getString();

    Log.out.println("AuthoByIP", "ip: '" + ip + "' " + "from: " + serverType +
        " session start.");

    authoResults = jdbc.AuthoByIP(ip);

    if (Log.out.traceOn(64))
      Log.out.println("authoResults: " + authoResults);

    sessions = authoResults.getMaxSessions();
    if (sessions.intValue() != 0 && serverType != null)
      authoMgr.beginSession(authoResults.getUserAutho(), serverType, sessions);
    else if (Log.out.traceOn(64))
      Log.out.println("Unlimited sessions");

    resultDirs.add(21, 2, 22);

    resultDirs.add(authoResults.toDataDir());

    if (Log.out.traceOn(1))
      Log.out.println("RequestThread.authoByIP exited");
  }

  private void validIP() throws Throwable {
    if (Log.out.traceOn(1))
      Log.out.println("RequestThread.validIP entered");

    dir = requestDirs.find(10, 2);
    String ip = dir.getString();

    // No payload is returned; 22 means the IP is valid and 23 means it is not.
    resultDirs.add(21, 2, jdbc.validIP(ip) ? 22 : 23);

    if (Log.out.traceOn(1))
      Log.out.println("RequestThread.validIP exited");
  }

  /**
   * Same flow as authoByIP, but the lookup key is the domain in field 37.
   */
  private void authoByDomain() throws Throwable {
    if (Log.out.traceOn(1))
      Log.out.println("RequestThread.authoByDomain entered");

    dir = requestDirs.find(37, 2);

    String domain = dir.getString();

    dir = requestDirs.find(14, 2);

    if (dir != null)
      serverType = dir.getString();

    Log.out.println("AuthoByDomain", "domain: '" + domain + "' " + "from: '" +
        serverType + " session start.");

    authoResults = jdbc.AuthoByDomain(domain);

    if (Log.out.traceOn(64))
      Log.out.println("authoResults: " + authoResults);

    sessions = authoResults.getMaxSessions();
    if (sessions.intValue() != 0 && serverType != null)
      authoMgr.beginSession(authoResults.getUserAutho(), serverType, sessions);
    else if (Log.out.traceOn(64))
      Log.out.println("Unlimited sessions");

    resultDirs.add(21, 2, 22);

    resultDirs.add(authoResults.toDataDir());

    if (Log.out.traceOn(1))
      Log.out.println("RequestThread.authoByDomain exited");
  }

  private void insertResource() throws Throwable {
    if (Log.out.traceOn(1))
      Log.out.println("insertResource entered");

    Hashtable row = null;
    BerHashtable hashDir = null;

    dir = requestDirs.find(11, 2);

    String table = dir.getString();

    // The row to insert is the child of field 36, decoded as a hashtable of column values.
    dir = requestDirs.find(36, 2);

    hashDir = new BerHashtable(dir.child());
    row = hashDir.getHashtable();

    jdbc.InsertResource(table, row);

    resultDirs.add(21, 2, 22);

    if (Log.out.traceOn(1))
      Log.out.println("RequestThread.insertResource exited");

  }

  private void selectResource() throws Throwable {

    if (Log.out.traceOn(1))
      Log.out.println("selectResource entered");

    Object value = null;

    dir = requestDirs.find(11, 2);

    String table = dir.getString();

    dir = requestDirs.find(12, 2);
    String column = dir.getString();

    // The optional value in field 13 becomes an Integer when its child has id 2 and a String for
    // id 27. If the field is absent or has any other id, value stays null.
    dir = requestDirs.find(13, 2);

    if (dir != null) {
      if (dir.child().fldid() == 2) {
        value = new Integer(dir.child().getInt());
      } else if (dir.child().fldid() == 27) {
        value = dir.child().getString();
      }
    }

    // The comparison operator from field 35 is required here, as are the table (11) and column
    // (12).
    dir = requestDirs.find(35, 2);

    String op = dir.getString();

    resultVector = jdbc.SelectResource(table, column, value, op);

    resultDirs.add(21, 2, 22);

    // The selected rows are wrapped as a BER vector under field 33, after the success status.
    DataDir newDir = new DataDir(33, 2);

    vectorDir = new BerVector(resultVector);

    newDir.add(vectorDir.getDataDir());

    resultDirs.add(newDir);

    if (Log.out.traceOn(1))
      Log.out.println("RequestThread.selectResource exited");
  }

  private void updateResource() throws Throwable {

    if (Log.out.traceOn(1))
      Log.out.println("updateResource entered");

    String column[] = (String []) null;
    Object value[] = (Object []) null;
    String op[] = (String []) null;

    Vector cols = new Vector();
    Vector vals = new Vector();
    Vector ops = new Vector();

    Hashtable changes = null;
    BerHashtable hashDir = null;
    DataDir subdir;

    dir = requestDirs.find(11, 2);

    String table = dir.getString();

    // The column changes come from field 34's child, decoded as a hashtable.
    dir = requestDirs.find(34, 2);

    hashDir = new BerHashtable(dir.child());

    changes = hashDir.getHashtable();

    // Walks every child of the operation in order, collecting columns (12), values (13) and
    // operators (35). Other ids such as 11 and 34 are skipped.
    subdir = requestDirs.child();

    while (subdir != null) {

      switch (subdir.fldid()) {
        case 12:
          cols.addElement(subdir.getString());
          break;
        case 13:
          // A value whose child is neither 2 nor 27 is dropped, so the value array can be shorter
          // than the column array.
          if (subdir.child().fldid() == 2)
            vals.addElement(new Integer(subdir.child().getInt()));
          else if (subdir.child().fldid() == 27)
            vals.addElement(subdir.child().getString());
          break;
        case 35 :
          ops.addElement(subdir.getString());
      }

      subdir = subdir.next();
    }

    // Each array stays null, not empty, when no such field was seen. For example, children 12 "a",
    // 13{2:5} and 35 "=" give ["a"], [5] and ["="].
    if(cols.size() > 0) {
      column = new String[cols.size()];
      cols.copyInto(column);
    }

    if(ops.size() > 0) {
      op = new String[ops.size()];
      ops.copyInto(op);
    }

    if(vals.size() > 0) {
      value = new Object[vals.size()];
      vals.copyInto(value);
    }

    jdbc.UpdateResource(table, changes, column, value, op);

    resultDirs.add(21, 2, 22);

    if (Log.out.traceOn(1))
      Log.out.println("RequestThread.updateResource exited");
  }

  private void deleteResource() throws Throwable {

    if (Log.out.traceOn(1))
      Log.out.println("deleteResource entered");

    Object value[] = (Object []) null;
    String column[] = (String []) null;
    String op[] = (String []) null;
    DataDir subdir;

    Vector cols = new Vector();
    Vector vals = new Vector();
    Vector ops = new Vector();

    dir = requestDirs.find(11, 2);

    String table = dir.getString();

    // Uses the same child walk as updateResource to build the column, value and operator arrays
    // that select the rows to delete.
    subdir = requestDirs.child();

    while (subdir != null) {

      switch (subdir.fldid()) {
        case 12:
          cols.addElement(subdir.getString());
          break;
        case 13:
          if (subdir.child().fldid() == 2)
            vals.addElement(new Integer(subdir.child().getInt()));
          else if (subdir.child().fldid() == 27)
            vals.addElement(subdir.child().getString());
          break;
        case 35 :
          ops.addElement(subdir.getString());
      }

      subdir = subdir.next();
    }

    if(cols.size() > 0) {
      column = new String[cols.size()];
      cols.copyInto(column);
    }

    if(ops.size() > 0) {
      op = new String[ops.size()];
      ops.copyInto(op);
    }

    if(vals.size() > 0) {
      value = new Object[vals.size()];
      vals.copyInto(value);
    }

    jdbc.DeleteResource(table, column, value, op);

    resultDirs.add(21, 2, 22);

    if (Log.out.traceOn(1))
      Log.out.println("RequestThread.deleteResource exited");
  }

  private void endUserSession() throws Throwable {
    String userAutho = null;

    if (Log.out.traceOn(1))
      Log.out.println("RequestThread.endUserSession entered");

    dir = requestDirs.find(8, 2);

    // When field 8 is absent, a null user is still passed to endSession.
    if (dir != null)
      userAutho = dir.getString();

    dir = requestDirs.find(14, 2);

    if (dir != null)
      serverType = dir.getString();

    Log.out.println("EndSession", "userId: '" + userAutho + "' from: " +
        serverType + " session end.");

    // Releases the session for this user and server type.
    authoMgr.endSession(userAutho, serverType);

    resultDirs.add(21, 2, 22);

    if (Log.out.traceOn(1))
      Log.out.println("RequestThread.endUserSession exited");
  }

  private void getMetaData() throws Throwable {
    if (Log.out.traceOn(1))
      Log.out.println("RequestThread.getMetaData entered");

    MetaData mData = jdbc.getMetaData();

    // A missing MetaData object and a null tree both raise NO_METADATA, which run turns into
    // status 24. The 22 status is added only after both checks pass.
    if(mData == null)
      throw new AccessException(AccessException.NO_METADATA);

    DataDir mDataDir = mData.toDataDir();

    if(mDataDir == null)
      throw new AccessException(AccessException.NO_METADATA);

    resultDirs.add(21, 2, 22);

    resultDirs.add(mDataDir);

    if (Log.out.traceOn(1))
      Log.out.println("RequestThread.getMetaData exited");
  }

  private void getList() throws Throwable {
    if (Log.out.traceOn(1))
      Log.out.println("RequestThread.getList() entered");

    String uid = null;
    String accessType = null;
    String objectType = null;

    // The user id (8), access type (77) and object type (78) are all read without null checks.
    dir = requestDirs.find(8, 2);
    uid = dir.getString();

    dir = requestDirs.find(77, 2);
    accessType = dir.getString();

    dir = requestDirs.find(78, 2);
    objectType = dir.getString();

    Log.out.println("RequestThread.getList() calling JDBC_Client.getList(), "
                  + "uid=" + uid
                  + " accessType=" + accessType
                  + " objectType=" + objectType);

    resultVector = jdbc.getList(uid, accessType, objectType);
    // A null from jdbc becomes an empty vector, so the client gets status 22 with an empty list
    // under field 33.
    if(resultVector == null)	// none of these objects is open to the user: an empty list
      resultVector = new Vector();

    if(resultVector != null) {
      resultDirs.add(21, 2, 22);

      DataDir newDir = new DataDir(33, 2);

      vectorDir = new BerVector(resultVector);

      newDir.add(vectorDir.getDataDir());

      resultDirs.add(newDir);
    }

    if (Log.out.traceOn(1))
      Log.out.println("RequestThread.getList() exited");
  }
}

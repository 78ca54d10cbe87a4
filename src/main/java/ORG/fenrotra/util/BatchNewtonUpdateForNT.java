/*
 * Serves a Z39.50 extended service update for one database in one of two ways. A task package that
 * carries an update schema is treated as a lock or unlock request, which is passed on to a lock
 * server. Without a schema, the update record is applied by running a chain of external programs
 * while the whole database is locked. doService sets the fields, then calls initialize, which
 * reads the properties and writes the record into a per-session work directory. The later steps
 * (lock lookup, size check, program runs, journal and cleanup) read those fields. Every program's
 * standard output is added to one shared buffer, and the log checks search that whole buffer.
 */
package ORG.fenrotra.util;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.db.Db;
import ORG.fenrotra.db.DbNewton;
import ORG.fenrotra.db.IDbExtSvc;
import ORG.fenrotra.lock.LockClient;
import ORG.fenrotra.lock.LockResponse;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.mantis.IRecordId;
import ORG.fenrotra.ops.ServerLocation;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.ESUpdate;
import ORG.fenrotra.z39.ExtSvcData;
import ORG.fenrotra.z39.ExtSvcHandler;
import ORG.fenrotra.zbase.server.ZBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * An instance keeps the arguments and configuration of the request in fields, so initialize must
 * run before any helper that reads them.
 */
public class BatchNewtonUpdateForNT implements IDbExtSvc {
  private static final String nL = System.getProperty("line.separator");
  private static final String fSep = File.separator;
  private static final int TOTAL_LOG_SIZE = 50000; // bytes

  private ExtSvcData esData = null;
  private ExtSvcHandler esHandler = null;
  private Object userData = null;
  private Db dbObject = null;
  private ServerLocation locator = null;
  private Runtime rt = Runtime.getRuntime();
  private Process process;
  private DataDir updateRecord = null;
  /**
   * True means an update record is to be applied. doService clears it when the task package names
   * an update schema, which turns the call into a lock request.
   */
  private boolean online_update_flag = true;

  /**
   * Collects the standard output of every program that runProgram has started since the object was
   * created. It starts at 50000 bytes and doubles when a read does not fit. updateLogLen counts
   * the valid bytes, while the check*Log methods decode the whole array.
   */
  byte[] updateLogBuffer = new byte[50000];
  private int updateLogLen = 0;

  // update file named in a 999 field, used in place of the update record
  private String overrideUpdateFile = null;

  /**
   * Set to the thread name. It names the work subdirectory and is the session key for the database
   * lock.
   */
  private String sessionId = "";
  /**
   * Stays null when the journalUpdateDir property is absent, and then no journal copy is written.
   */
  private String journalDir = null;
  private String exesDir = null;
  /**
   * After initialize this is the per-session work directory with a trailing separator, so work
   * file names are appended to it directly.
   */
  private String logsDir = null;
  private String lockName = null;
  private String recIdTag = null;
  private String recIdFile = null;
  private String recIdClass = null;
  private String dbname = null;
  /**
   * These five database file locations are passed, each as a single token, to the newtsize, pippin
   * and rome command lines.
   */
  private String hedr = null;
  private String hdir = null;
  private String post = null;
  private String pdir = null;
  private String indx = null;
  private String recId = "0";
  /**
   * Percentage limit. If any database file is at or above it, the online update is refused. It is
   * overwritten from the properties, with 95 as the default.
   */
  private int dbPercentFull = 95;
  /**
   * Diagnostic number sent when a lock request fails. doExtSvcLock sets it to 90 for a refused
   * lock and to 89 when the lock record cannot be read.
   */
  private int lockFailedStatus = 89;

  /**
   * Returns the response that ESUpdate.buildResponse produces: status 1 on success, or status 3
   * with a diagnostic number as a string. Each early return handles a failed step before any later
   * step runs.
   */
  public DataDir doService(final ExtSvcData esdata, final ExtSvcHandler eshandler, 
      final Object userdata, final Db dbobject) throws Diagnostic1, AccessControl, Exception {
    final String method = "BatchNewtonUpdateForNT.doService";
    if (Log.out.traceOn(64)) {
      Log.out.println(method, "Start method.");
    }

    DataDir dir = null;
    esData = esdata;
    esHandler = eshandler;
    userData = userdata;
    dbObject = dbobject;

    // A non-null schema marks this call as a lock request and not a record update.
    final String schema = ((ESUpdate) esHandler).getUpdateSchema(esData.requestTaskPackage);
    if (schema != null) {
      // If an update schema was inserted, then this is a request for doing a db
      // lock.
      online_update_flag = false;
    }

    /*
     * Get all initialization parameters and set internal data accordingly.
     */
    initialize();

    /*
     * Get host and port of the lock server from the ZBase ops client.
     */
    if (!initLockServer()) {
      // The lock server could not be located, so the request fails before any lock or update is
      // tried.
      dir = ((ESUpdate) esHandler).buildResponse(3, dbname, Integer
          .toString(88), null);
      // Removes whatever initialize wrote into the session work directory.
      deleteWorkFiles();
      return dir;
    }

    // Lock requests end here. They never reach the size check or the update programs.
    if (!online_update_flag) {
      // Only this one schema value is handled as a lock or unlock request.
      if (schema.equals("1.2.840.10008.13.6")) {
        // If the call has returned false, then a lock was unsuccessful.
        if (doExtSvcLock()) {
          dir = ((ESUpdate) esHandler).buildResponse(1, dbname, null, null);
          deleteWorkFiles();
          return dir;
        }
        // Sends 89 or 90, whichever doExtSvcLock left in lockFailedStatus.
        dir = ((ESUpdate) esHandler).buildResponse(3, dbname, Integer
            .toString(lockFailedStatus), null);
        deleteWorkFiles();
        return dir;
      }
      // Any other schema is logged and refused with diagnostic 83.
      Log
          .out
          .println(
              method,
              "Found an unidentified schema during the Z39.50 Extended Service Update request: "
                  + schema);
      dir = ((ESUpdate) esHandler).buildResponse(3, dbname, Integer
          .toString(83), null);
      return dir;
    }

    /*
     * Refuse the update if any database file is too full.
     */
    if (checkDbForGrow()) {
      // True means newtsize reported at least one file at or above dbPercentFull. If newtsize
      // itself fails, checkDbForGrow returns false and the update goes ahead.
      dir = ((ESUpdate) esHandler).buildResponse(3, dbname, Integer
          .toString(87), null);
      deleteWorkFiles();
      Log.out.println(method, "No online update submitted - database full." + nL
          + "Run initdb grow to database = '" + dbname
          + "' before submitting online updates.");
      return dir;
    }

    /*
     * Send 'lock' request to server and get exclusive lock on db.
     */
    LockClient lc = new LockClient(locator.host, locator.port);
    // Takes the lock on the database name, with the thread name as the session. Status 0 means
    // locked; statuses 1 and 2 are answered below with different diagnostics.
    LockResponse lr = lc.lock(sessionId, dbname, "Lock database");
    if (Log.out.traceOn(64)) {
      if (lr.status == 0) {
        Log.out.println(method, "Successfully locked the database: " + dbname);
      }
    }

    if (lr.status == 1) {
      dir = ((ESUpdate) esHandler).buildResponse(3, dbname, Integer
          .toString(85), null);
      deleteWorkFiles();
      return dir;
    }
    if (lr.status == 2) {
      dir = ((ESUpdate) esHandler).buildResponse(3, dbname, Integer
          .toString(88), null);
      deleteWorkFiles();
      return dir;
    }

    /*
     * Run the Newton update executables.
     */
    boolean updateCompleted = updateDb();

    /*
     * Send 'unlock' request to server.
     */
    lr = lc.unlock(sessionId, dbname);
    // The unlock runs after updateDb whatever its outcome. A failed unlock is only logged and does
    // not change the response.
    if (lr.status == 1) {
      Log.out.println(method, "Failed unlocking the database: " + dbname);
    }
    if (Log.out.traceOn(64)) {
      if (lr.status == 0) {
        Log.out.println(method, "Successfully unlocked the database: " + dbname);
      }
      if (lr.status == 1) {
        Log.out.println(method, "Failed unlocking the database: " + dbname);
      }
    }

    // On success the response carries updateRecord, which may now include a record id added by
    // checkRecordId. The journal copy is written before the work directory is deleted.
    if (updateCompleted) {
      dir = ((ESUpdate) esHandler).buildResponse(1, dbname, null, updateRecord);
      if (journalDir != null) {
        journalUpdateRecord();
      }
      deleteWorkFiles();
    } else {
      // The update failed; keep the program output in the log file.
      dir = ((ESUpdate) esHandler).buildResponse(3, dbname, Integer
          .toString(83), null);
      // On failure the work directory is kept, and the collected program output is saved into it
      // as online_update.log.
      writeUpdateLog();
    }

    if (Log.out.traceOn(64)) {
      Log.out.println("BatchNewtonUpdateForNT.doService(): Exit method.");
    }
    return dir;
  }

  private void initialize() {
    final String method = "BatchNewtonUpdateForNT.initialize";

    // Thread name, used as the session key, for example "worker-1".
    sessionId = Thread.currentThread().getName();
    dbname = ((DbNewton) dbObject).getName();

    // What name to give the lock server to get the lock.
    lockName = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue(
        "ExtendedServicesDbUpdate", "LockServerName");
    // Falls back to the server type name "Lock" when the property is missing.
    if (lockName == null) {
      lockName = "Lock";
    }

    /*
     * Get the update record from the task package.
     */
    final DataDir tmpDir = ((ESUpdate) esHandler).getUpdateRecord(esData.requestTaskPackage);
    // Re-parses the task package's update record from its raw bytes into a new DataDir, which
    // later steps read and may change.
    final BerString bString = new BerString(tmpDir.data());
    updateRecord = new DataDir(bString);
    if (Log.out.traceOn(64) && updateRecord != null) {
      Log.out.println(method,
          "Z39.50 Extended Service Database Update record:" + nL
              + updateRecord.toString());
    }

    // The database paths, limits and directories are read only for online updates. Lock requests
    // need only dbname, lockName and the update record.
    if (online_update_flag == true) {
      hedr = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue(
          "database", "hedr");
      hdir = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue(
          "database", "hdir");
      post = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue(
          "database", "post");
      pdir = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue(
          "database", "pdir");
      indx = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue(
          "database", "indx");

      dbPercentFull = ((DbNewton) dbObject).newtonDb.getRichProperties()
          .getIntValue("ExtendedServicesDbUpdate", "databasepercentfull", 95);
      exesDir = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue(
          "ExtendedServicesDbUpdate", "exes");
      logsDir = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue(
          "ExtendedServicesDbUpdate", "logs");
      journalDir = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue(
          "ExtendedServicesDbUpdate", "journalUpdateDir");
      recIdTag = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue(
          "ExtendedServicesDbUpdate", "recordIdTag");
      recIdFile = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue(
          "ExtendedServicesDbUpdate", "recordIdFile");
      recIdClass = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue(
          "ExtendedServicesDbUpdate", "recordIdClass");
      // Default IRecordId implementation, used when no recordIdClass property is set.
      if (recIdClass == null) {
        recIdClass = "ORG.fenrotra.mantis.util.GetRecordIdFromFile";
      }

      // Creates the logs directory and then this session's subdirectory. mkdir creates only the
      // last level and returns false quietly when the directory already exists.
      File f = new File(logsDir);
      f.mkdir(); // general directory for logs
      f = new File(logsDir + fSep + sessionId);
      f.mkdir(); // session work files

      // For example, logs "upd" with thread "worker-1" gives "upd/worker-1/" where the separator
      // is "/". exesDir likewise gets a trailing separator, so program names can be appended.
      logsDir += fSep + sessionId + fSep;
      exesDir += fSep;

      /*
       * If the update record contains just one field (999), its first subfield
       * holds the name of an update file to use in place of the update record.
       */
      if (updateRecord != null) {
        // The override applies only when the record's first and only field has id 999. Its first
        // subfield's string then becomes the update file name.
        if (updateRecord.child().fldid() == 999 && updateRecord.count() == 1) {
          final DataDir dir = updateRecord.child().child();
          overrideUpdateFile = dir.getString();
        } else {
          /*
           * We had a real update record. Make sure it carries a record id,
           * adding one if it is missing.
           */
          checkRecordId();
        }

        // Write out ber file for passing to executables.
        try {
          final FileOutputStream fout = new FileOutputStream(logsDir + "update.ber");
          final BufferedOutputStream out = new BufferedOutputStream(fout);
          // update.ber is written even when an override file was found, but updateDb passes it to
          // pippin only when there is no override.
          out.write(new BerString(updateRecord).record());
          out.close();

          if (Log.out.traceOn(64)) {
            Log.out.println(method, "Succesfully wrote online update record: "
                + logsDir + "update.ber");
          }
        } catch (Exception e) {
          // A failed write is only logged, and initialize carries on.
          Log.out.printError(this, 1024, e, e.toString(),
              "Error writing online update record file: " + logsDir
                  + "update.ber");
        }
      }
    }

    if (Log.out.traceOn(64)) {
      Log.out.println(method + nL + toString());
    }
  }

  /**
   * Returns false if the ops client lookup throws or returns no host. doService then answers with
   * diagnostic 88.
   */
  private boolean initLockServer() {
    try {
      locator = ZBase.opsClient().getServerLocation(lockName, sessionId);
    } catch (Exception e) {
      Log.out.printError(this, 1024, e, e.toString(),
          "Error getting host/port from ZBase opsClient for Lock Server type: "
              + lockName);
      return false;
    }
    if (locator.host == null) {
      return false;
    }
    return true;
  }

  /**
   * Reads the top-level fields of the update record: id 1 is the action, 3 the expiry, 4 the
   * description, 6 the lock key and 7 the user key. Other ids are skipped, and a repeated id
   * overwrites the earlier value. Returns true unless the record is missing or incomplete, the
   * action is unknown, or the lock server answers status 1 or 2.
   */
  private boolean doExtSvcLock() {
    final String method = "BatchNewtonUpdateForNT.doExtSvcLock";
    /*
     * Read update_record to check if it contains 'action'
     */
    String lockAction = "";
    String userKey = "";
    String lockKey = "";
    String lockDesc = "";
    // Passed to the lock server as -1 when field 3 is absent.
    int lockExpire = -1;
    DataDir tdir;

    if (updateRecord == null) {
      return false;
    }
    if (Log.out.traceOn(64)) {
      Log.out.println(method, "Extended Services update lock record:" + nL
          + updateRecord.toString());
    }
    try {
      tdir = updateRecord.child();
      while (tdir != null) {
        switch (tdir.fldid()) {
          case 1:
            lockAction = tdir.getString();
            break;
          case 3:
            lockExpire = tdir.getInt();
            break;
          case 4:
            lockDesc = tdir.getString();
            break;
          case 6:
            lockKey = tdir.getString();
            break;
          case 7:
            userKey = tdir.getString();
            break;
          default:
            break;
        }
        tdir = tdir.next();
      }
      // Both an action and a lock key are required. In that case lockFailedStatus keeps its
      // current value.
      if (lockAction.equals("") || lockKey.equals("")) {
        return false;
      }

      if (Log.out.traceOn(64)) {
        final StringBuffer buf = new StringBuffer();
        buf.append("-----------------------------" + nL);
        buf.append("BatchNewtonUpdateForNT Lock Object" + nL);
        buf.append("-----------------------------" + nL);
        buf.append("database name = " + dbname + nL);
        buf.append("lockAction    = " + lockAction + nL);
        buf.append("userKey       = " + userKey + nL);
        buf.append("lockKey       = " + lockKey + nL);
        buf.append("lockDesc      = " + lockDesc + nL);
        buf.append("lockExpire    = " + lockExpire + nL);
        Log.out.println(method + nL + buf.toString());
      }
    } catch (Exception e) {
      Log.out.printError(this, 1024, e, e.toString(),
          "Error getting Extended Service update lock information.");
      lockFailedStatus = 89;
      return false;
    }

    LockClient lc = new LockClient(locator.host, locator.port);
    LockResponse lr = null;
    // The action is compared case-sensitively, so only "lock" and "unlock" exactly are acted on.
    if (lockAction.equals("lock")) {
      lr = lc.lock(userKey, lockKey, lockDesc, lockExpire);
    }
    if (lockAction.equals("unlock")) {
      lr = lc.unlock(userKey, lockKey);
    }
    // unknown lock action
    if (lr == null) {
      return false;
    }

    if (Log.out.traceOn(64)) {
      if (lr.status == 0) {
        Log.out.println(method, "Successfully locked the database record: "
            + lockKey + " in database: " + dbname);
      } else {
        Log.out.println(method, "Failed locking the database record: " + lockKey
            + " in database: " + dbname);
      }
    }

    // A refused lock sends 90. A refused unlock keeps the current value.
    if (lr.status == 1) {
      if (lockAction.equals("lock")) {
        lockFailedStatus = 90;
      }
      return false;
    }
    if (lr.status == 2) {
      return false;
    }

    return true;

  }

  /**
   * Runs the update chain. pippin reads the update and writes nips, and sortnip sorts nips into
   * sortnips. rome applies sortnips and writes sparsenips, which sortnip sorts into sortsparsenips
   * for a second rome pass. pippin and rome may exit with codes up to 8, but sortnip must exit
   * with 0. After each run, the matching log check must also pass. Either sortnip check can end
   * the chain early with success.
   */
  private boolean updateDb() {
    final String method = "BatchNewtonUpdateForNT.updateDb";
    String exeString = "";
    int pstatus = 0;

    if (Log.out.traceOn(64)) {
      Log.out.println(method, "Enter Method.");
    }

    // Each path property must be free of whitespace, because runProgram splits the command into
    // arguments at whitespace.
    exeString = exesDir + "pippin" + " -h" + hedr + " -d" + hdir + " -u"
        + post + " -v" + pdir + " -x" + indx + " -p" + logsDir
        + "pippin.restart" + " -n" + logsDir + "nips";
    // The override file's normalized absolute path must lie under the parent of the session
    // directory. With logsDir "/u/logs/s1/", "/u/logs/a.upd" passes, while "/u/logs/../etc/a"
    // normalizes to "/u/etc/a" and is rejected. Path.startsWith compares whole name parts, so
    // "/u/logs2/a" is rejected too.
    if (overrideUpdateFile != null) {
      // The update file must lie in the update logs folder, the parent of this session's.
      if (!new File(overrideUpdateFile).getAbsoluteFile().toPath().normalize()
          .startsWith(new File(logsDir).getAbsoluteFile().toPath().normalize().getParent())) {
        Log.out.println(method, "Update file not in the folder of " + logsDir + ": " + overrideUpdateFile);
        return false;
      }
      // The update file name is passed as a single argument of its own.
      pstatus = runProgram(exeString, overrideUpdateFile);
    } else {
      // "-i" and the path are joined without a space, so they form one argument.
      pstatus = runProgram(exeString + " -i" + logsDir + "update.ber");
    }
    // Exit codes up to 8 are accepted, and pippin's logged result then decides.
    if (pstatus > 8) {

      return false;
    }
    // Any positive result stops the chain before sortnip runs.
    pstatus = checkPippinLog();
    if (pstatus > 0) {

      return false;
    }

    exeString = exesDir + "sortnip" + " -i" + logsDir + "nips" + " -o" + logsDir
        + "sortnips";
    pstatus = runProgram(exeString);
    if (pstatus > 0) {

      return false;
    }
    // When the shared log shows both "2 nips sorted" markers, the chain stops here and counts as a
    // success without running rome.
    pstatus = checkSortnipLog();
    if (pstatus == 1) {

      return true;
    }

    // Reads sortnips and writes the sparsenips file named by -s, which the next sortnip reads.
    exeString = exesDir + "rome" + " -fs" + " -p" + post + " -d" + pdir
        + " -i" + indx + " -n" + logsDir + "sortnips" + " -r" + logsDir
        + "rome.restart" + " -s" + logsDir + "sparsenips";
    pstatus = runProgram(exeString);
    if (pstatus > 8) {

      return false;
    }
    // Since the buffer holds all output so far, the rome check also sees the pippin and sortnip
    // text.
    pstatus = checkRomeLog();
    if (pstatus > 0) {

      return false;
    }

    exeString = exesDir + "sortnip" + " -i" + logsDir + "sparsenips" + " -o"
        + logsDir + "sortsparsenips";
    pstatus = runProgram(exeString);
    if (pstatus > 0) {

      return false;
    }
    // The same early-success test as after the first sort. The first test failed to reach this
    // point, so a match here must come from output added since then.
    pstatus = checkSortnipLog();
    if (pstatus == 1) {

      return true;
    }

    // Second rome pass over the sorted sparse nips, with its own restart file.
    exeString = exesDir + "rome" + " -p" + post + " -d" + pdir + " -i" + indx
        + " -r" + logsDir + "romesparse.restart" + " -n" + logsDir
        + "sortsparsenips";
    pstatus = runProgram(exeString);
    if (pstatus > 8) {
      return false;
    }
    // This rome check also sees the first rome pass's output, which has already passed the same
    // check.
    pstatus = checkRomeLog();
    if (pstatus > 0) {
      return false;
    }

    if (Log.out.traceOn(64)) {
      Log.out.println(method, "Exit Method.");
    }
    return true;
  }

  /**
   * Runs a command with no extra input-file argument.
   */
  private int runProgram(final String runCommand) {
    return runProgram(runCommand, null);
  }

  /**
   * Runs the command, adds its standard output to updateLogBuffer, and returns the larger of the
   * exit code and 12 if reading failed. It also returns 12 when the process cannot start or cannot
   * be waited on.
   */
  private int runProgram(final String runCommand, final String inputFile) {
    final String method = "BatchNewtonUpdateForNT.runProgram";
    int pstatus = 0;

    try {
      if (Log.out.traceOn(64)) {
        Log.out.println(method, "Executing command: " + nL + runCommand
            + (inputFile != null ? " -i" + inputFile : "") + nL);
      }
      // Standard error is discarded, so only standard output reaches the log buffer and the log
      // checks.
      if (inputFile == null) {
        process = new ProcessBuilder(runCommand.trim().split("\\s+"))
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
      } else {
        // Splits the command into words and adds "-i" plus the file name as one final argument, so
        // a name with spaces stays whole. For example, "pippin -hH" with "x y.upd" gives
        // ["pippin", "-hH", "-ix y.upd"].
        final StringTokenizer st = new StringTokenizer(runCommand);
        final String[] cmd = new String[st.countTokens() + 1];
        int i = 0;
        while (st.hasMoreTokens()) {
          cmd[i++] = st.nextToken();
        }
        cmd[i] = "-i" + inputFile;
        process = new ProcessBuilder(cmd)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
      }

      final BufferedInputStream in = new BufferedInputStream(process
          .getInputStream());
      int len = 0;
      final byte[] data = new byte[5000];// 5K
      try {
        // Reads until end of stream (-1). Reads that return 0 bytes copy nothing.
        while (len != -1) {
          if ((len = in.read(data, 0, 5000)) > 0) {
            // The chunk is copied only if it is strictly smaller than the free space. Otherwise
            // one doubling is always enough, because a chunk is at most 5000 bytes and the buffer
            // is never below 50000. For example, with 48000 used and a 5000-byte chunk, 5000 <
            // 2000 fails, the buffer grows to 100000, and 53000 bytes are then used.
            if (len < updateLogBuffer.length - updateLogLen) {
              System.arraycopy(data, 0, updateLogBuffer, updateLogLen, len);
              updateLogLen += len;
            } else {
              // Log no longer fits: copy it into a buffer twice its current size.
              final byte[] newbuffer = new byte[updateLogBuffer.length * 2];
              System.arraycopy(updateLogBuffer, 0, newbuffer, 0, updateLogLen);
              updateLogBuffer = newbuffer;
              System.arraycopy(data, 0, updateLogBuffer, updateLogLen, len);
              updateLogLen += len;
            }
          }
        }
      } catch (Exception n) {
        Log.out.printError(this, 1024, n, n.toString(),
            "Error reading from Process InputStream during execution of command: "
                + nL + runCommand);
        // After a read failure the process is still waited for, and 12 is kept in the result.
        pstatus = 12;
      }
      in.close();
      // For example, if reading failed and the exit code is 0, the result stays 12. If the exit
      // code is 9, a read error still makes the result 12.
      pstatus = Math.max(pstatus, process.waitFor());
      if (Log.out.traceOn(64)) {
        Log.out.println(method, "Program completed: error code = '" + pstatus
            + "'  for program: " + runCommand.substring(0, runCommand
            .indexOf(" ")));

      }
      // The same threshold of 8 that updateDb applies to pippin and rome.
      if (pstatus > 8) {
        Log.out.println(method, "Program failed: error code = '" + pstatus
            + "' for program: " + runCommand.substring(0, runCommand
            .indexOf(" ")));
      }
    } catch (Exception e) {
      pstatus = 12;
      Log.out.printError(this, 1024, e, e.toString(),
          "Error during exec of Newton update program for execution of command: "
              + nL + runCommand);

    }

    return pstatus;
  }

  /**
   * Decodes the whole buffer with the default charset. Returns 12 only when the failure marker
   * appears and the success marker does not. When neither appears, it returns 0.
   */
  private int checkPippinLog() {
    final String method = "BatchNewtonUpdateForNT.checkPippinLog";

    final String s = new String(updateLogBuffer);
    if (s.indexOf("PIPPIN ended SUCCESSFULLY") > 0) {
      if (Log.out.traceOn(64)) {
        Log.out.println(method,
            "Newton database update - Pippin ended successfully.");
      }
      return 0;
    } else if (s.indexOf("PIPPIN ended UNSUCCESSFULLY") > 0) {
      if (Log.out.traceOn(64)) {
        Log.out.println(method,
            "Newton database update error - Pippin ended unsuccessfully.");
      }
      return 12;
    }
    return 0;
  }

  /**
   * Both marker strings must be present somewhere in the accumulated output. Then it returns 1,
   * which ends the update chain early with success.
   */
  private int checkSortnipLog() {
    final String method = "BatchNewtonUpdateForNT.checkSortnipLog";

    final String s = new String(updateLogBuffer);
    if (s.indexOf("2 nips sorted") > 0 && s.indexOf(
        "Total Number of nips sorted         : 2 ") > 0) {
      if (Log.out.traceOn(64)) {
        Log.out
            .println(method,
                "Newton database update - Sortnip completed with 2 nips - update completed successfully.");
      }
      return 1;
    }
    return 0;
  }

  /**
   * Returns 12 only when both " CAUTION " and the warning text appear. Otherwise it returns 0.
   */
  private int checkRomeLog() {
    final String method = "BatchNewtonUpdateForNT.checkRomeLog";

    final String s = new String(updateLogBuffer);
    if (s.indexOf(" CAUTION ") > 0 
        && s.indexOf("AN ERROR/WARNING HAS OCCURRED") > 0) {
      if (Log.out.traceOn(64)) {
        Log.out.println(method,
            "Newton database update error - Rome ended unsuccessfully.");
      }
      return 12;
    }
    if (Log.out.traceOn(64)) {
      Log.out.println(method,
          "Newton database update - Rome ended successfully.");
    }
    return 0;
  }

  /**
   * Runs newtsize on the five database files and collects its standard output. growDb then decides
   * from that output. An exec or read failure returns false, which lets the update proceed. A high
   * exit code is only logged.
   */
  private boolean checkDbForGrow() {
    final String method = "BatchNewtonUpdateForNT.checkDbForGrow";
    int pstatus = 0;
    final StringBuffer nBuf = new StringBuffer(5000);
    final String exeString = exesDir + "newtsize" + " -h" + hedr + " -d"
        + hdir + " -p" + post + " -r" + pdir + " -i" + indx;
    try {
      if (Log.out.traceOn(64)) {
        Log.out
            .println(method, "Executing command: " + nL + exeString + nL);
      }

      // Runtime.exec splits this command string into arguments at whitespace.
      process = rt.exec(exeString);

      final BufferedInputStream in = new BufferedInputStream(process
          .getInputStream());

      int c;
      try {
        while ((c = in.read()) != -1) {
          // Each byte is stored as one char, so the output is read as single-byte text.
          nBuf.append((char) c);

        }
      } catch (Exception n) {
        Log.out.printError(this, 1024, n, n.toString(),
            "Error reading from Process InputStream during execution of command: "
                + nL + exeString);
        return false;
      }
      in.close();
      pstatus = process.waitFor();

      if (pstatus > 8) {
        Log.out.println(method, "Program failed: error code = '" + pstatus
            + "' for program: Newtsize");

      }
      if (Log.out.traceOn(64)) {
        Log.out.println(method, "Program completed: error code = '" + pstatus
            + "'  for program: Newtsize");
      }
    } catch (Exception e) {
      Log.out.printError(this, 1024, e, e.toString(),
          "Error during exec of Newton newtsize program for execution of command: "
              + nL + exeString);
      return false;
    }
    if (Log.out.traceOn(64)) {
      Log.out.println(method, "Newtsize Program output:" + nL + nBuf.toString());
    }
    return growDb(nBuf);
  }

  /**
   * Returns true when any of the five file percentages is at or above dbPercentFull. For example,
   * with a limit of 95, a POST value of 96 refuses the update, while all values at 94 let it
   * proceed. A value that cannot be parsed reads as 0 and so never counts as full.
   */
  private boolean growDb(final StringBuffer nBuf) {
    final String method = "BatchNewtonUpdateForNT.growDb";

    final String newtsizeBuf = nBuf.toString();
    int hedrSize = 0;
    int hdirSize = 0;
    int postSize = 0;
    int pdirSize = 0;
    int indxSize = 0;
    try {
      hedrSize = getNewtsizePercentFull(newtsizeBuf, "% of HEDR");
      hdirSize = getNewtsizePercentFull(newtsizeBuf, "% of HDIR");
      postSize = getNewtsizePercentFull(newtsizeBuf, "% of POST");
      pdirSize = getNewtsizePercentFull(newtsizeBuf, "% of PDIR");
      indxSize = getNewtsizePercentFull(newtsizeBuf, "% of INDX");

      if (Log.out.traceOn(64)) {
        Log.out.println(dbname + " - HEDR percent full = " + hedrSize);
        Log.out.println(dbname + " - HDIR percent full = " + hdirSize);
        Log.out.println(dbname + " - POST percent full = " + postSize);
        Log.out.println(dbname + " - PDIR percent full = " + pdirSize);
        Log.out.println(dbname + " - INDX percent full = " + indxSize);
      }

      // When the update is refused, the five values are logged even with tracing off.
      if (hedrSize >= dbPercentFull || hdirSize >= dbPercentFull
          || postSize >= dbPercentFull || pdirSize >= dbPercentFull
          || indxSize >= dbPercentFull) {
        Log.out.println(dbname + " - HEDR percent full = " + hedrSize);
        Log.out.println(dbname + " - HDIR percent full = " + hdirSize);
        Log.out.println(dbname + " - POST percent full = " + postSize);
        Log.out.println(dbname + " - PDIR percent full = " + pdirSize);
        Log.out.println(dbname + " - INDX percent full = " + indxSize);
        return true;
      }
    } catch (Exception e) {
      Log.out.printError(this, 1024, e, e.toString(),
          "Error checking for grow to database: " + dbname);
      return false;
    }
    return false;
  }

  /**
   * Finds the label, then takes the text between the first "=" after it and two characters before
   * the next "---". For the PDIR label the text runs to the end of the output. For example, "% of
   * INDX = 37\r\n---" gives " 37", which trims to 37. On any parse error it logs the problem and
   * returns 0.
   */
  private int getNewtsizePercentFull(final String newtsizeBuf, final String cmp) {
    String tmp = null;
    int pos = 0;
    int pos1 = 0;
    int pos2 = 0;
    int tmpInt = 0;
    try {
      pos1 = newtsizeBuf.indexOf(cmp);
      pos2 = newtsizeBuf.indexOf("---", pos1);
      pos2 = pos2 - 2;
      if (cmp.equals("% of PDIR")) {
        pos2 = newtsizeBuf.length();
      }
      pos = pos1;
      pos1 = newtsizeBuf.indexOf("=", pos);
      tmp = newtsizeBuf.substring(pos1 + 1, pos2);
      tmpInt = Integer.parseInt(tmp.trim());
    } catch (Exception e) {
      Log.out.printError(this, 1024, e, e.toString(),
          "Error parsing newtsize output to determine " + cmp + " full.");
    }
    return tmpInt;
  }

  /**
   * Check the update record for a value in the Record Id field. If the id is
   * present, it is left untouched. If the id is not present, one is obtained
   * from the configured IRecordId class and inserted into the update record.
   */
  private void checkRecordId() {
    final String method = "BatchNewtonUpdateForNT.checkRecordId";
    DataDir subdir = null;
    String tmp = null;
    final Vector vTag = new Vector(5);
    int tag = 0;

    boolean found_recIdTag = false;
    if (updateRecord == null) {
      return;
    }

    //first, parse the recIdTag 
    final StringTokenizer st = new StringTokenizer(recIdTag, "/", false);
    while (st.hasMoreTokens()) {
      vTag.addElement(st.nextToken());
    }

    //next, drill down thru the update record to see if the subfield exists
    subdir = updateRecord.child();
    int cnt = 0;
    while ((found_recIdTag == false) && (subdir != null)) {
      cnt = 0;
      tag = Integer.parseInt(((String) vTag.elementAt(cnt)).trim());
      while ((subdir != null) && (found_recIdTag == false) && (cnt < vTag
          .size())) {
        //we've got the tag at this level
        if (subdir.fldid() == tag) {
          subdir = subdir.child();
          if (cnt == vTag.size() - 1) {
            found_recIdTag = true;
          } else {
            cnt++;
            tag = Integer.parseInt(((String) vTag.elementAt(cnt)).trim());
          }
        } else {
          subdir = subdir.next();
        }
      }
    }

    //if the lowest one isn't there, get a record id and add it to the record
    if (found_recIdTag == false) {
      // Loads the IRecordId class by name and asks it for the id. incrementit is called once the
      // id has been taken. If anything here throws, the id falls back to the current time in
      // milliseconds.
      if (recIdClass != null) {
        try {
          final Class sysClass = Class.forName(recIdClass);
          final IRecordId thisClass = (IRecordId) sysClass.newInstance();
          recId = thisClass.runit(dbObject, updateRecord);
          thisClass.incrementit();
          if (Log.out.traceOn(64)) {
            Log.out.println(method, "Successfully Loaded IRecordId Class: "
                + recIdClass);
          }
        } catch (Exception e) {
          recId = Long.toString(System.currentTimeMillis());
          Log.out.printError(this, 1024, e,
              "IRecordId Class exception",
              "Error loading (IRecordId) class: " + recIdClass);
        }
      }

      //Build the field and add to last subfield
      subdir = updateRecord;
      int j = 0;
      for (j = 0; j < vTag.size() - 1; j++) {
        subdir = subdir
            .add(Integer.parseInt(((String) vTag.elementAt(j)).trim()),
                1);
      }
      //last tag is added as a subfield holding the record id
      subdir.add(Integer.parseInt(((String) vTag.elementAt(j)).trim()),
          2, recId);
    }

  }

  /**
   * Writes only the valid bytes of the shared buffer to online_update.log in the session
   * directory, replacing any earlier file. A write error is only logged.
   */
  private void writeUpdateLog() {
    try {
      final FileOutputStream fout = new FileOutputStream(logsDir
          + "online_update.log");
      final BufferedOutputStream out = new BufferedOutputStream(fout);
      if (updateLogLen > 0) {
        out.write(updateLogBuffer, 0, updateLogLen);
      }

      out.close();

    } catch (Exception n) {
      Log.out.printError(this, 1024, n, n.toString(),
          "Error writing Newton db update log file: " + nL + logsDir
              + "online_update.log");
    }
  }

  /**
   * Deletes the entries directly inside the session directory and then the directory itself. A
   * non-empty subdirectory or a failed delete is left as it is, and all exceptions are ignored.
   */
  private void deleteWorkFiles() {
    String fileName = "";
    try {
      final File updateFile = new File(logsDir);
      final String[] buf = updateFile.list();
      if (buf != null) {
        for (int i = 0; i < buf.length; i++) {
          fileName = logsDir + buf[i];
          final File tFile = new File(fileName);
          tFile.delete();
        }
      }
      updateFile.delete();
    } catch (Exception e) {
    }
  }

  /**
   * Saves the final update record, including any added record id, as a BER file in the journal
   * directory. Any failure is only logged.
   */
  private void journalUpdateRecord() {
    final String method = "BatchNewtonUpdateForNT.journalUpdateRecord";

    String fName = journalDir;

    try {
      final File f = new File(journalDir);
      f.mkdir();

      // With the default time zone, the name has the form record_DyyyyMMdd_THHmmss.ber.
      final SimpleDateFormat date1 = new SimpleDateFormat("'D'yyyyMMdd");
      date1.setTimeZone(TimeZone.getDefault());
      final String dateNow = date1.format(new Date());

      final SimpleDateFormat time1 = new SimpleDateFormat("'T'HHmmss");
      time1.setTimeZone(TimeZone.getDefault());
      final String timeNow = time1.format(new Date());

      fName = journalDir + fSep + "record_" + dateNow + "_" + timeNow + ".ber";
      // createNewFile fails when the name already exists, so "_1", "_2" and so on are tried in
      // turn. Two updates within the same second therefore get separate files.
      for (int n = 1; !new File(fName).createNewFile(); n++) {
        fName = journalDir + fSep + "record_" + dateNow + "_" + timeNow + "_" + n + ".ber";
      }

      final FileOutputStream fout = new FileOutputStream(fName);
      final BufferedOutputStream out = new BufferedOutputStream(fout);

      out.write(new BerString(updateRecord).record());
      out.close();

      if (Log.out.traceOn(64)) {
        Log.out.println(method, "Succesfully journalled online update record: "
            + fName);
      }
    } catch (Exception e) {
      Log.out.printError(this, 1024, e, e.toString(),
          "Error journalling online update record file: " + fName);
    }
  }

  // ----------------------
  // for debug / diagnostics
  // ----------------------
  @Override
  public final String toString() {
    // Used by the trace in initialize. It shows the configuration read there, but not recIdClass
    // or the update record.
    final StringBuffer buf = new StringBuffer();
    buf.append("------------------------" + nL);
    buf.append("BatchNewtonUpdateForNT Object" + nL);
    buf.append("------------------------" + nL);
    buf.append("database name = " + dbname + nL);
    buf.append("hedr          = " + hedr + nL);
    buf.append("hdir          = " + hdir + nL);
    buf.append("post          = " + post + nL);
    buf.append("pdir          = " + pdir + nL);
    buf.append("indx          = " + indx + nL);
    buf.append("Exes dir      = " + exesDir + nL);
    buf.append("Logs dir      = " + logsDir + nL);
    buf.append("Journal dir   = " + journalDir + nL);
    buf.append("Lock Server   = " + lockName + nL);
    buf.append("DbPercentFull = " + dbPercentFull + nL);
    buf.append("RecordIdTag   = " + recIdTag + nL);
    buf.append("RecordIdFile  = " + recIdFile + nL);

    return buf.toString();
  }

}

package ORG.fenrotra.mantis.util;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.db.Db;
import ORG.fenrotra.db.DbNewton;
import ORG.fenrotra.lock.LockClient;
import ORG.fenrotra.lock.LockResponse;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.mantis.IRecordId;
import ORG.fenrotra.ops.ServerLocation;
import ORG.fenrotra.util.RichProperties;
import ORG.fenrotra.zbase.server.ZBase;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.RandomAccessFile;

/**
 * The default record-id class of the online update (ExtendedServicesDbUpdate recordIdClass).
 * The database ini's [database] recnumfile holds the last number given out. runit locks that
 * file at the lock server (the file name is the lock key, as in MantisUtil.getNextSequentialId),
 * reads the number and returns the next one; incrementit writes the new number back and releases
 * the lock. The lock server is the one the operations server of ZBase locates under
 * [ExtendedServicesDbUpdate] LockServerName (default Lock).
 */
public class GetRecordIdFromFile implements IRecordId {

  private LockClient lc = null;
  private String userKey = null;
  private String recnumfile = null;
  private long next = -1;

  public GetRecordIdFromFile() {
  }

  /**
   * Locks the counter and returns the next record id.
   * @exception IllegalStateException no recnumfile, no lock, or no number in the file
   */
  public String runit(Db db, DataDir dir) {
    String method = "GetRecordIdFromFile.runit";
    RichProperties rProps = ((DbNewton)db).newtonDb.getRichProperties();
    recnumfile = rProps.getValue("database", "recnumfile");
    if (recnumfile == null || recnumfile.equals(""))
      throw new IllegalStateException("no [database] recnumfile for " + db.getName());
    String lockName = rProps.getValue("ExtendedServicesDbUpdate", "LockServerName", "Lock");
    userKey = Thread.currentThread().getName();
    try {
      ServerLocation locator = ZBase.opsClient().getServerLocation(lockName, userKey);
      lc = new LockClient(locator.host, locator.port);
    }
    catch (Exception e) {
      throw new IllegalStateException("no lock server " + lockName + ": " + e);
    }
    // Try for 30 seconds to get the lock, like the database lock of the update
    LockResponse lr = lc.lock(userKey, recnumfile, "Creating a new record in " + db.getName(), 60000);
    for (int wait = 0; lr.status == 1 && wait < 300; wait++) {
      try {
        Thread.sleep(100L);
      }
      catch (InterruptedException e) {
      }
      lr = lc.lock(userKey, recnumfile, "Creating a new record in " + db.getName(), 60000);
    }
    if (lr.status != 0)
      throw new IllegalStateException("could not lock " + recnumfile + " (status " + lr.status + ")");
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader(recnumfile));
      next = Long.parseLong(br.readLine().trim()) + 1;
    }
    catch (Exception e) {
      lc.unlock(userKey, recnumfile);
      throw new IllegalStateException("no number in " + recnumfile + ": " + e);
    }
    finally {
      if (br != null) {
        try {
          br.close();
        }
        catch (Exception e) {
        }
      }
    }
    if (Log.out.traceOn(64))
      Log.out.println(method, "new record id " + next + " from " + recnumfile);
    return String.valueOf(next);
  }

  /**
   * Writes the id runit gave back to the counter file and releases its lock.
   */
  public void incrementit() {
    if (lc == null || next < 0)
      return;
    try {
      RandomAccessFile raf = new RandomAccessFile(recnumfile, "rw");
      byte[] b = String.valueOf(next).getBytes();
      raf.write(b);
      raf.setLength((long)b.length);
      raf.close();
    }
    catch (Exception e) {
      Log.out.printError(this, 1024, e, e.toString(), "Error writing " + recnumfile);
    }
    finally {
      lc.unlock(userKey, recnumfile);
    }
  }
}

/*
 * Handles an extended-services database update request for a Newton database in one of two modes,
 * chosen by whether the request carries an update schema: a record lock or unlock against a lock
 * server, or an online update applied by external programs. doService drives both. initialize
 * reads configuration and the update record, and initLockServer finds the lock server. Then either
 * doExtSvcLock runs, or the online path checks fullness with newtsize, locks the whole database
 * under the thread name and runs the pippin, sortnip and rome chain through runProgram. Work files
 * sit in a per-session folder under the configured logs folder; they are deleted on success, and
 * on failure the collected program output is added there as a log. Instance fields carry state
 * between these steps, so initialize must run before any other helper.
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
 * State set by one doService call stays in the fields until the next call overwrites it; the
 * output buffer and lockFailedStatus persist in the instance.
 */
public class BatchNewtonUpdate
    implements IDbExtSvc
{
    /* system-dependent line separator string */
    private static final String nL = System.getProperty("line.separator");
    /* system-dependent file separator character */
    private static final String fSep = File.separator;
    /**
     * Starting size in bytes of updateLogBuffer; runProgram doubles the buffer when a chunk no
     * longer fits, so this is not a cap.
     */
    private static final int TOTAL_LOG_SIZE         = 50000;

    private ExtSvcData      esData                  = null;
    private ExtSvcHandler   esHandler               = null;
    private Object          userData                = null;
    private Db              dbObject                = null;

    private ServerLocation  locator                 = null;
    private Runtime         rt                      = Runtime.getRuntime();
    private Process         process;
    private DataDir         updateRecord            = null;
    /**
     * True for an online update and false when the request carries a schema and is handled as a
     * lock request; it also decides whether initialize reads the Newton file names and folders.
     */
    private boolean         online_update_flag      = true;

    /**
     * Collects the standard output of every program run by runProgram, in order; only the first
     * updateLogLen bytes are valid, and writeUpdateLog saves them when an update fails.
     */
    byte[] updateLogBuffer                          = new byte[TOTAL_LOG_SIZE];
    private int updateLogLen                        = 0;
    /**
     * Path taken from a record whose first element has field id 999; when set, pippin reads this
     * file instead of the session's update.ber.
     */
    private String overrideUpdateFile               = null;

    /**
     * Set to the current thread's name; it is the owner of the whole-database lock and the name of
     * the per-session log folder.
     */
    private String  sessionId                       = "";
    private String  journalDir                      = null;
    private String  exesDir                         = null;
    private String  logsDir                         = null;
    private String  lockName                        = null;
    private String  recIdTag                        = null;
    private String  recIdFile                       = null;
    private String  recIdClass                      = null;
    private String  dbname                          = null;
    private String  hedr                            = null;
    private String  hdir                            = null;
    private String  post                            = null;
    private String  pdir                            = null;
    private String  indx                            = null;
    /**
     * Record id that checkRecordId inserts when the configured tag path is absent; it stays "0"
     * otherwise.
     */
    private String  recId                           = "0";
    /**
     * Threshold in percent; growDb reports the database full when any of the five areas reaches
     * it. It is overwritten from configuration, with 95 as the default there too.
     */
    private int     dbPercentFull                   = 95;
    /**
     * Diagnostic returned for a failed lock request: 89 by default or on a malformed lock record,
     * and 90 when the lock server reports status 1 for a lock action.
     */
    private int     lockFailedStatus                = 89;

    public DataDir doService(ExtSvcData esdata, ExtSvcHandler eshandler, 
                             Object userdata, Db dbobject)
        throws Diagnostic1, AccessControl, Exception
    {
        String method = "BatchNewtonUpdate.doService";
        if (Log.out.traceOn(64))
          Log.out.println(method, "Start method.");
        DataDir dir = null;
        esData = esdata;
        esHandler = eshandler;
        this.userData = userdata;
        dbObject = dbobject;
        // a schema marks a lock request rather than an online update
        String schema = ((ESUpdate) esHandler).getUpdateSchema(esData.requestTaskPackage);
        if (schema != null)
          online_update_flag = false;
        // initialize must run first, because it sets dbname, lockName and the update record and,
        // for online updates, the folders and file names every later step uses.
        initialize();
        // Failing to locate the lock server gives diagnostic 88 before any lock or update is
        // tried.
        if (!initLockServer())
        {
            dir = ((ESUpdate) esHandler).buildResponse(3, 
                                                       dbname, 
                                                       Integer.toString(88), 
                                                       null);
            deleteWorkFiles();
            return dir;
        }
        if (!online_update_flag)
        {
            // Only this one schema is handled as a lock request; any other schema gives diagnostic
            // 83 and returns without calling deleteWorkFiles.
            if (schema.equals("1.2.840.10008.13.6"))
            {
                if (doExtSvcLock())
                {
                    dir = ((ESUpdate) esHandler).buildResponse(1, dbname, null, null);
                    deleteWorkFiles();
                }
                else
                {
                    dir = ((ESUpdate) esHandler).buildResponse(3, dbname, 
                                                               Integer.toString(lockFailedStatus), null);
                    deleteWorkFiles();
                }
            }
            else
            {
                Log.out.println(method, "Found an unidentified schema during the Z39.50 Extended Service Update request: " + schema);
                dir = ((ESUpdate) esHandler).buildResponse(3, dbname,
                                                           Integer.toString(83),
                                                           null);
            }
            return dir;
        }
        // The fullness check runs before locking, so a full database is refused without contacting
        // the lock server, and diagnostic 87 is returned.
        if (checkDbForGrow())
        {
            dir = ((ESUpdate) esHandler).buildResponse(3, dbname, Integer.toString(87), null);
            deleteWorkFiles();
            Log.out.println(method, "No online update submitted - database full."+nL+
                                    "Run initdb grow to database = '"+dbname+"' before submitting online updates.");
            return dir;
        }
        // Locks the whole database under the session id. Status 0 lets the update go on, 1 gives
        // diagnostic 85 and 2 gives diagnostic 88; other statuses are not checked and fall through
        // to the update.
        LockClient lc = new LockClient(locator.host, locator.port);
        LockResponse lr = lc.lock(sessionId, dbname, "Lock database");
        if (Log.out.traceOn(64) && lr.status == 0)
            Log.out.println(method, "Successfully locked the database: " + dbname);
        if (lr.status == 1)
        {
            dir = ((ESUpdate) esHandler).buildResponse(3, dbname, Integer.toString(85), null);
            deleteWorkFiles();
            return dir;
        }
        if (lr.status == 2)
        {
            dir = ((ESUpdate) esHandler).buildResponse(3, dbname, Integer.toString(88), null);
            deleteWorkFiles();
            return dir;
        }
        // The unlock runs whatever updateDb returned, so the database lock is released after both
        // success and failure; an unlock failure is only logged and does not change the response.
        boolean updateCompleted = updateDb();
        lr = lc.unlock(sessionId, dbname);
        if (lr.status == 1)
            Log.out.println(method, "Failed unlocking the database: " + dbname);
        if (Log.out.traceOn(64))
        {
            if (lr.status == 0)
                Log.out.println(method, "Successfully unlocked the database: " + dbname);
            if (lr.status == 1)
                Log.out.println(method, "Failed unlocking the database: " + dbname);
        }
        // On success the response carries the update record, including any record id added by
        // checkRecordId; the record is journalled when a journal folder is configured, and the
        // session folder is removed. On failure the folder is kept and the program output is added
        // to it as online_update.log.
        if (updateCompleted)
        {
            dir = ((ESUpdate) esHandler).buildResponse(1, dbname, null, updateRecord);
            if (journalDir != null)
                journalUpdateRecord();
            deleteWorkFiles();
        }
        else
        {
            dir = ((ESUpdate) esHandler).buildResponse(3, dbname, Integer.toString(83), null);
            writeUpdateLog();
        }
        if (Log.out.traceOn(64))
          Log.out.println("BatchNewtonUpdate.doService(): Exit method.");
        return dir;
    }

    private void initialize()
    {
        String method = "BatchNewtonUpdate.initialize";
        
        // The thread name is both the owner of the database lock and the name of the session
        // folder.
        sessionId = Thread.currentThread().getName();
        dbname = ((DbNewton) dbObject).getName();
        lockName = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue("ExtendedServicesDbUpdate", "LockServerName");
        if (lockName == null)
            lockName = "Lock";
        // The update record is re-encoded through BerString into a new DataDir, which then serves
        // lock parsing, record-id insertion, update.ber and the journal.
        DataDir tmpDir = ((ESUpdate) esHandler).getUpdateRecord(esData.requestTaskPackage);
        BerString bString = new BerString(tmpDir.data());
        updateRecord = new DataDir(bString);
        if (Log.out.traceOn(64))
          if (updateRecord != null)
            Log.out.println(method, "Z39.50 Extended Service Database Update record:"+nL+updateRecord.toString());
        // Lock requests skip this block, so for them exesDir, logsDir and the Newton file names
        // stay null.
        if (online_update_flag)
        {
            hedr = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue("database", "hedr");
            hdir = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue("database", "hdir");
            post = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue("database", "post");
            pdir = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue("database", "pdir");
            indx = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue("database", "indx");
            dbPercentFull = ((DbNewton) dbObject).newtonDb.getRichProperties().getIntValue("ExtendedServicesDbUpdate", "databasepercentfull", 95);
            exesDir = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue("ExtendedServicesDbUpdate", "exes");
            this.logsDir = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue("ExtendedServicesDbUpdate", "logs");
            this.journalDir = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue("ExtendedServicesDbUpdate", "journalUpdateDir");
            this.recIdTag = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue("ExtendedServicesDbUpdate", "recordIdTag");
            recIdFile = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue("ExtendedServicesDbUpdate", "recordIdFile");
            recIdClass = ((DbNewton) dbObject).newtonDb.getRichProperties().getValue("ExtendedServicesDbUpdate", "recordIdClass");
            // Default IRecordId implementation that checkRecordId loads when no class is
            // configured.
            if (recIdClass == null)
                recIdClass = "ORG.fenrotra.mantis.util.GetRecordIdFromFile";
            // Creates the logs root and then this session's subfolder; mkdir makes one level only.
            // logsDir then ends with a separator so that file names can be appended directly, e.g.
            // a root logs and session t1 give logs/t1/ with the platform separator.
            File f = new File(logsDir);
            f.mkdir();
            f = new File(logsDir+fSep+sessionId);
            f.mkdir();
            logsDir = logsDir+fSep+sessionId+fSep;
            exesDir += fSep;
            if (updateRecord != null)
            {
                // A record whose first child has field id 999 and whose count() is 1 names a
                // ready-made update file in its grandchild's string. Otherwise the record itself
                // is the update and gets a record id if it lacks one.
                if (updateRecord.child().fldid() == 999 && updateRecord.count() == 1)
                {
                	DataDir dir = updateRecord.child().child();
                    overrideUpdateFile = dir.getString();
                }
                else
                	checkRecordId();
                try
                {
                    // update.ber is written even when an override file is set; a write failure is
                    // only logged and initialize carries on.
                    FileOutputStream fout = new FileOutputStream(logsDir+"update.ber");
                    BufferedOutputStream out = new BufferedOutputStream(fout);
                    out.write(new BerString(updateRecord).record());
                    out.close();
                    if (Log.out.traceOn(64))
                        Log.out.println(method, "Succesfully wrote online update record: " + logsDir + "update.ber");
                }
                catch (Exception e)
                {
                	Log.out.printError(this, 1024, e, e.toString(), "Error writing online update record file: " + logsDir + "update.ber");
                }
            }
        }
        if (Log.out.traceOn(64))
            Log.out.println(method + nL + this.toString());
    }

    private boolean initLockServer()
    {
        try
        {
            // Asks the ops client for the host and port of the server registered under lockName;
            // an exception or a null host means no lock server, and doService then answers with
            // diagnostic 88.
            locator = ZBase.opsClient().getServerLocation(lockName, sessionId);
        }
        catch (Exception e)
        {
            Log.out.printError(this, 1024, e, e.toString(), 
                               "Error getting host/port from ZBase opsClient for Lock Server type: " + lockName);
            return false;
        }
        if (locator.host == null)
            return false;
        return true;
    }
    
    private boolean doExtSvcLock()
    {
        String method = "BatchNewtonUpdate.doExtSvcLock";
        String lockAction = "";
        String userKey = "";
        String lockKey = "";
        String lockDesc = "";
        int lockExpire = -1;
        DataDir tdir = null;
        if (updateRecord == null)
            return false;
        if (Log.out.traceOn(64))
          Log.out.println(method, "Extended Services update lock record:"+nL+updateRecord.toString());
        try
        {
            // Fields are read by field id: 1 action, 3 expiry, 4 description, 6 lock key and 7
            // user key. Other ids are ignored, and a repeated id keeps its last value.
            tdir = updateRecord.child();
            while (tdir != null)
            {
                switch (tdir.fldid())
                {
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
                }
                tdir = tdir.next();
            }
            // Both an action and a lock key are required; without them the request fails and
            // lockFailedStatus is left unchanged.
            if (lockAction.equals("") || lockKey.equals(""))
                return false;
            if (Log.out.traceOn(64))
            {
                StringBuffer buf = new StringBuffer();
                buf.append("-----------------------------" + nL);
                buf.append("BatchNewtonUpdate Lock Object" + nL);
                buf.append("-----------------------------" + nL);
                buf.append("database name = " + dbname + nL);
                buf.append("lockAction    = " + lockAction + nL);
                buf.append("userKey       = " + userKey + nL);
                buf.append("lockKey       = " + lockKey + nL);
                buf.append("lockDesc      = " + lockDesc + nL);
                buf.append("lockExpire    = " + lockExpire + nL);
                Log.out.println(method + nL + buf.toString());
            }
        }
        catch (Exception e)
        {
            Log.out.printError(this, 1024, e, e.toString(), "Error getting Extended Service update lock information.");
            lockFailedStatus = 89; 
            return false;
        }
        // Unlike the database lock, this lock is owned by the client's user key and may carry an
        // expiry; lockExpire stays -1 when field 3 is absent.
        LockClient lc = new LockClient(locator.host, locator.port);
        LockResponse lr = null;
        if (lockAction.equals("lock"))
            lr = lc.lock(userKey, lockKey, lockDesc, lockExpire);
        if (lockAction.equals("unlock"))
            lr = lc.unlock(userKey, lockKey);
        // An action other than "lock" or "unlock" leaves lr null, and the request fails.
        if (lr == null)
            return false;
        if (Log.out.traceOn(64))
        {
            if (lr.status == 0)
                Log.out.println(method, "Successfully locked the database record: " + lockKey + " in database: " + dbname);
            else
                Log.out.println(method, "Failed locking the database record: " + lockKey + " in database: " + dbname);
        }
        // Status 1 sets diagnostic 90 only for a lock action, and a failed unlock keeps the
        // previous value. Any status other than 1 or 2 counts as success.
        if (lr.status == 1)
        {
            if (lockAction.equals("lock"))
                lockFailedStatus = 90; 
            return false;
        }
        if (lr.status == 2)
            return false;
        return true;
    }

    private boolean updateDb()
    {
        String method = "BatchNewtonUpdate.updateDb";
        String exeString = "";
        int pstatus = 0;
         
        if (Log.out.traceOn(64))
          Log.out.println(method, "Enter Method.");
        //---------------------------
        // online updates - apply update
        //---------------------------
        exeString = exesDir+"pippin"+" -h"+hedr+" -d"+hdir+" -u"+post+" -v"+pdir+" -x"+indx+
                    " -p"+logsDir+"pippin.restart"+" -n"+logsDir+"nips"+" -i"+logsDir+"update.ber";
        // Path.startsWith compares whole name components after normalising, so with logsDir
        // logs/t1/ and root logs, logs/batch/u.ber passes, while logs/../u.ber and logsX/u.ber
        // fail and the update stops before any program runs.
        if (overrideUpdateFile != null)
        {
            // The update file must lie in the update logs folder, the parent of this session's.
            if (!new File(overrideUpdateFile).getAbsoluteFile().toPath().normalize()
                    .startsWith(new File(logsDir).getAbsoluteFile().toPath().normalize().getParent()))
            {
                Log.out.println(method, "Update file not in the folder of "+logsDir+": "+overrideUpdateFile);
                return false;
            }
            String baseCmd = exesDir+"pippin"+" -h"+hedr+" -d"+hdir+" -u"+post+" -v"+pdir+" -x"+indx+
            		           " -p"+logsDir+"pippin.restart"+" -n"+logsDir+"nips";
            exeString = baseCmd+" -i"+overrideUpdateFile;
            // The command is split into an argument array here so that the -i argument stays one
            // element even if the override path contains spaces; the default path instead lets
            // runProgram split the whole string on whitespace.
            StringTokenizer cmdTokens = new StringTokenizer(baseCmd);
            String[] cmdArray = new String[cmdTokens.countTokens()+1];
            int idx = 0;
            while (cmdTokens.hasMoreTokens())
                cmdArray[idx++] = cmdTokens.nextToken();
            cmdArray[idx] = "-i"+overrideUpdateFile;
            pstatus = runProgram(exeString, cmdArray);
        }
        else
            pstatus = runProgram(exeString);
        // A program signals failure with a status above 8; statuses 1 to 8 are let through. For
        // example, pippin returning 4 still goes on to sortnip.
        if (pstatus > 8)
            return false;
        // sortnip sorts the nips file written by pippin. Any nonzero status stops the chain here,
        // and the update is still reported as completed.
        exeString = exesDir+"sortnip"+" -i"+logsDir+"nips"+" -o"+logsDir+"sortnips";
        pstatus = runProgram(exeString);
        if (pstatus > 0)
            return true;
        // The first rome pass (-fs) applies sortnips and writes sparsenips, which are sorted and
        // applied by the second pass below; each step keeps its restart file in the session
        // folder.
        exeString = exesDir+"rome"+" -fs"+" -p"+post+" -d"+pdir+" -i"+indx+
                    " -n"+logsDir+"sortnips"+" -r"+logsDir+"rome.restart"+" -s"+logsDir+"sparsenips";
        pstatus = runProgram(exeString);
        if (pstatus > 8)
            return false;
        exeString = exesDir+"sortnip"+" -i"+logsDir+"sparsenips"+" -o"+logsDir+"sortsparsenips";
        pstatus = runProgram(exeString);
        if (pstatus > 0)
            return true;
        exeString = exesDir+"rome"+" -p"+post+" -d"+pdir+" -i"+indx+
                    " -r"+logsDir+"romesparse.restart"+" -n"+logsDir+"sortsparsenips";
        pstatus = runProgram(exeString);
        if (pstatus > 8)
            return false;
        if (Log.out.traceOn(64))
          Log.out.println(method, "Exit Method.");
        return true;
    }

    private int runProgram(String runCommand)
    {
        // With no argument array, the command string is split on whitespace.
        return runProgram(runCommand, null);
    }

    private int runProgram(String runCommand, String[] cmdArray)
    {
        String method = "BatchNewtonUpdate.runProgram";
        int pstatus = 0;
        BufferedInputStream in;
        try 
        {
            if (Log.out.traceOn(64))
            	Log.out.println(method, "Executing command: "+nL+runCommand+nL);
            // Standard error is discarded, so only standard output needs draining; it is read to
            // the end before waitFor so that the child cannot block on a full pipe.
            process = new ProcessBuilder((cmdArray != null) ? cmdArray : runCommand.trim().split("\\s+"))
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            in = new BufferedInputStream(process.getInputStream());
            int len = 0;
            /* used to read process console output */
            byte[] data = new byte[5000];
            try 
            {
                while (len != -1) 
                {
                    len = in.read(data, 0, 5000);
                    if (len > 0)
                    {
                        // Appends the chunk, doubling the buffer when the chunk does not strictly
                        // fit. E.g. with capacity 50000, 48000 used and a 5000-byte chunk, 2000
                        // bytes are free, so capacity becomes 100000 and the chunk lands at offset
                        // 48000. One doubling always suffices because chunks are at most 5000
                        // bytes.
                        if (len < (updateLogBuffer.length - updateLogLen))
                        {
                            System.arraycopy(data, 0, updateLogBuffer, updateLogLen, len);
                            updateLogLen += len;
                        }
                        else
                        {
                            byte[] newbuffer = new byte[updateLogBuffer.length * 2];
                            System.arraycopy(updateLogBuffer, 0, newbuffer, 0, updateLogLen);
                            updateLogBuffer = newbuffer;
                            System.arraycopy(data, 0, updateLogBuffer, updateLogLen, len);
                            updateLogLen += len;
                        }
                    }
                }
            } 
            catch (Exception n) 
            {
            	Log.out.printError(this, 1024, n, n.toString(),
            			           "Error reading from Process InputStream during execution of command: "+nL+runCommand);
            }
            // The exit status is the step's result; a read error is only logged, and the status is
            // still awaited.
            in.close();
            pstatus = process.waitFor();
            if (Log.out.traceOn(64))
              Log.out.println(method, "Program completed: error code = '"+pstatus+"'  for program: "+runCommand.substring(0, runCommand.indexOf(" ")));
            if (pstatus > 8)
              Log.out.println(method, "Program failed: error code = '"+pstatus+"' for program: "+runCommand.substring(0, runCommand.indexOf(" ")));
        } 
        catch (Exception e) 
        {
            // 12 is above the failure threshold of 8, so a failed start or wait aborts the update
            // chain.
            pstatus = 12;
            Log.out.printError(this, 1024, e, e.toString(),
                               "Error during exec of Newton update program for execution of command: "+nL+runCommand);
        }
        return pstatus;
    }

    private boolean checkDbForGrow()
    {
        String method = "BatchNewtonUpdate.checkDbForGrow";
        BufferedInputStream in;
        StringBuffer nBuf = new StringBuffer(5000);
        int c;
        int pstatus = 0;
        // newtsize reports how full each of the five Newton areas is, and growDb decides from its
        // output whether the update is refused.
        String exeString = exesDir+"newtsize"+" -h"+hedr+" -d"+hdir+" -p"+post+" -r"+pdir+" -i"+indx;
        try 
        {
            if (Log.out.traceOn(64))
            	Log.out.println(method, "Executing command: "+nL+exeString+nL);
            // Runtime.exec splits the string on whitespace; the output is read only after the
            // process has exited.
            process = rt.exec(exeString);
            pstatus = process.waitFor();
            in = new BufferedInputStream(process.getInputStream());
            try 
            {
                while ((c = in.read()) != -1) 
                {
                    nBuf.append((char) c);
                }
            } 
            catch (Exception n) 
            {
            	Log.out.printError(this, 1024, n, n.toString(),
            			           "Error reading from Process InputStream during execution of command: "+nL+exeString);
                // A read error returns false, which doService treats as not full, so the update
                // still goes ahead; an exec error below does the same.
                return false;
            }
            in.close();
            // A failing status is only logged, and whatever output was read is still parsed.
            if (pstatus > 8)
                Log.out.println(method, "Program failed: error code = '"+pstatus+"' for program: Newtsize");
            if (Log.out.traceOn(64))
              Log.out.println(method, "Program completed: error code = '"+pstatus+"'  for program: Newtsize");
        } 
        catch (Exception e) 
        {
        	Log.out.printError(this, 1024, e, e.toString(),
        			           "Error during exec of Newton newtsize program for execution of command: "+nL+exeString);
        	return false;
        }
        if (Log.out.traceOn(64))
        	Log.out.println(method, "Newtsize Program output:"+nL+nBuf);
        return growDb(nBuf);
    }
    
    private boolean growDb(StringBuffer nBuf)
    {
        String method = "BatchNewtonUpdate.growDb";
        String newtsizeBuf = nBuf.toString();
        int hedrSize = 0;
        int hdirSize = 0;
        int postSize = 0;
        int pdirSize = 0;
        int indxSize = 0;
        try
        {
            hedrSize = getNewtsizePercentFull(newtsizeBuf, "% of HEDR");
            hdirSize = getNewtsizePercentFull(newtsizeBuf, "% of HDIR");
            postSize = getNewtsizePercentFull(newtsizeBuf, "% of POST");
            pdirSize = getNewtsizePercentFull(newtsizeBuf, "% of PDIR");
            indxSize = getNewtsizePercentFull(newtsizeBuf, "% of INDX");
            if (Log.out.traceOn(64))
            {
                Log.out.println(dbname+" - HEDR percent full = "+hedrSize);
                Log.out.println(dbname+" - HDIR percent full = "+hdirSize);
                Log.out.println(dbname+" - POST percent full = "+postSize);
                Log.out.println(dbname+" - PDIR percent full = "+pdirSize);
                Log.out.println(dbname+" - INDX percent full = "+indxSize);
            }
            // Any one area at or above the threshold marks the database full. E.g. with the
            // default 95, POST at 96 and the others at 40 returns true. The percentages are logged
            // here even without tracing, so the reason for the refusal is recorded.
            if (hedrSize >= dbPercentFull || hdirSize >= dbPercentFull || postSize >= dbPercentFull || pdirSize >= dbPercentFull || indxSize >= dbPercentFull)
            {
                Log.out.println(dbname+" - HEDR percent full = "+hedrSize);
                Log.out.println(dbname+" - HDIR percent full = "+hdirSize);
                Log.out.println(dbname+" - POST percent full = "+postSize);
                Log.out.println(dbname+" - PDIR percent full = "+pdirSize);
                Log.out.println(dbname+" - INDX percent full = "+indxSize);
                return true;
            }
        }
        catch (Exception e)
        {
        	Log.out.printError(this, 1024, e, e.toString(), "Error checking for grow to database: "+dbname);
            return false;
        }
        return false;
    }
    
    /**
     * Finds the label, takes the text from the first '=' after it to the end of that line, trims
     * it and parses an integer. For a line ending "% of POST = 42", the substring is " 42", giving
     * 42. If parsing throws, 0 is returned, which never reaches the threshold.
     */
    private int getNewtsizePercentFull(String newtsizeBuf, String cmp)
    {
        String tmp = null;
        int pos = 0;
        int pos1 = 0;
        int pos2 = 0;
        int tmpInt = 0;
        
        try
        {
            pos1 = newtsizeBuf.indexOf(cmp);
            pos2 = newtsizeBuf.indexOf(nL, pos1);
            // For PDIR the value runs to the end of the whole output rather than to the next
            // separator, so it parses only when nothing but whitespace follows it.
            if (cmp.equals("% of PDIR"))
                pos2 = newtsizeBuf.length();
            pos = pos1;
            pos1 = newtsizeBuf.indexOf("=", pos);
            tmp = newtsizeBuf.substring(pos1+1, pos2);
            tmpInt = Integer.parseInt(tmp.trim());
        }
        catch (Exception e)
        {
        	Log.out.printError(this, 1024, e, e.toString(), "Error parsing newtsize output to determine "+cmp + " full.");
        }
        return tmpInt;
    }
    
   
    /**
     * recordIdTag is a slash-separated path of field ids such as "10/20". The walk searches
     * siblings for the first node matching the current id, then descends into that node's children
     * for the next id, without going back to later siblings. With "10/20" it succeeds if the first
     * field 10 holds a field 20. If the path is absent, a record id is generated and the path is
     * appended from the root.
     */
    private void checkRecordId()
    {
        String method = "BatchNewtonUpdate.checkRecordId";
        DataDir subdir = null;
        String tmp = null;
        Vector vTag = new Vector(5);
        StringTokenizer st = null;
        int tag = 0;
        int cnt = 0;
        boolean found_recIdTag = false;
        
        if (updateRecord == null)
            return;
        st = new StringTokenizer(recIdTag, "/", false);
        while (st.hasMoreTokens())
            vTag.addElement(st.nextToken());
        subdir = updateRecord.child();
        while(!found_recIdTag && subdir != null)
        {
        	cnt = 0;
        	// The inner walk ends only when the path is found or the siblings run out, so the
        	// outer loop makes a single pass in practice.
        	tag = Integer.parseInt(((String) vTag.elementAt(cnt)).trim());
        	while(subdir != null && !found_recIdTag && cnt < vTag.size())
        	{
		        if (subdir.fldid() == tag)
		        {
		       		subdir = subdir.child();
		       		if (cnt == vTag.size()-1)
		       		{
		       			found_recIdTag = true;
		       			break;
		       		}
		       		else
		       		{
		       			cnt++;
	       			    tag = Integer.parseInt(((String) vTag.elementAt(cnt)).trim());
	       			    continue;
		       		}
		        }
		        subdir = subdir.next();
        	}
        }
        
        // The IRecordId class is loaded by name on every call; runit supplies the id and
        // incrementit is called after it. Any failure falls back to the current time in
        // milliseconds as the id.
        if (!found_recIdTag)
        {
            if (recIdClass != null)
            {
                try
                {
                    Class sysClass = Class.forName(recIdClass);
                    IRecordId thisClass = (IRecordId) sysClass.newInstance();
                    recId = thisClass.runit(dbObject, updateRecord);
                    thisClass.incrementit();
                    if (Log.out.traceOn(64))
                      Log.out.println(method, "Successfully Loaded IRecordId Class: " + recIdClass);
                }
                catch (Exception e)
                {
                	recId = Long.toString(System.currentTimeMillis());
                	Log.out.printError(this, 1024, e, "IRecordId Class exception", "Error loading (IRecordId) class: "+recIdClass);
                }
            }
            // build the missing tag path and put the record id at its end
            subdir = updateRecord;
        	// Each intermediate id is added under the previous node via add, and the returned node
        	// becomes the parent for the next id. This starts from the root even if part of the
        	// path existed; the last id gets recId as its value.
        	for (int j=0; j<vTag.size()-1;j++)
        	{
                subdir = subdir.add(Integer.parseInt(((String) vTag.elementAt(j)).trim()), 1);
        	}
            subdir.add(Integer.parseInt(((String) vTag.elementAt(vTag.size()-1)).trim()),2,recId);
        }
    }
    
    /**
     * Saves all program output gathered by runProgram into online_update.log in the session
     * folder, next to update.ber and the restart files that a failed update leaves behind; a write
     * error is only logged.
     */
    private void writeUpdateLog()
    {
        try
        {
            FileOutputStream fout = new FileOutputStream(logsDir+"online_update.log");
            BufferedOutputStream out = new BufferedOutputStream(fout);
            if (updateLogLen > 0)
                out.write(updateLogBuffer, 0, updateLogLen);
            out.close();
        }
        catch (Exception n)
        {
        	Log.out.printError(this, 1024, n, n.toString(), "Error writing Newton db update log file: "+nL+logsDir+"online_update.log");
        }
    }

    /**
     * Removes every entry listed in the session folder and then the folder itself; logsDir ends
     * with a separator, so names are appended directly. All errors are ignored, so cleanup never
     * affects the response already built.
     */
    private void deleteWorkFiles()
    {
        String fileName = "";
        try
        {
            File updateFile = new File(logsDir);
            String[] buf = updateFile.list();
            if (buf != null)
                for (int i=0;i<buf.length;i++)
                {
                    fileName = logsDir+buf[i];
                    File tFile = new File(fileName);
                    tFile.delete();
                }
            updateFile.delete();
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Stores the applied update record in the journal folder under a name built from the local
     * date and time. createNewFile reserves the name atomically; if it already exists, _1, _2 and
     * so on are tried, so two updates in the same second get distinct files. Errors are only
     * logged and do not change the successful response.
     */
    private void journalUpdateRecord()
    {
        String method = "BatchNewtonUpdate.journalUpdateRecord";
        String fName = journalDir;
        try
        {
            File f = new File(journalDir);
            f.mkdir();
            SimpleDateFormat date1 = new SimpleDateFormat("'D'yyyyMMdd");
            date1.setTimeZone(TimeZone.getDefault());
            String dateNow = date1.format(new Date());
            SimpleDateFormat time1 = new SimpleDateFormat("'T'HHmmss");
            time1.setTimeZone(TimeZone.getDefault());
            String timeNow = time1.format(new Date());
            fName = journalDir+fSep+"record_"+dateNow+"_"+timeNow+".ber";
            File jFile = new File(fName);
            for (int n = 1; !jFile.createNewFile(); n++)
            {
                fName = journalDir+fSep+"record_"+dateNow+"_"+timeNow+"_"+n+".ber";
                jFile = new File(fName);
            }
            FileOutputStream fout = new FileOutputStream(fName);
            BufferedOutputStream out = new BufferedOutputStream(fout);
            out.write(new BerString(updateRecord).record());
            out.close();
            if (Log.out.traceOn(64))
              Log.out.println(method, "Succesfully journalled online update record: " + fName);
        }
        catch (Exception e)
        {
            Log.out.printError(this, 1024, e, e.toString(), "Error journalling online update record file: "+fName);
        }
    }

    /**
     * Configuration dump for trace output, printed at the end of initialize.
     */
    public final String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("------------------------"+nL);
        buf.append("BatchNewtonUpdate Object"+nL);
        buf.append("------------------------"+nL);
        buf.append("database name = "+dbname+nL);
        buf.append("hedr          = "+hedr+nL);
        buf.append("hdir          = "+hdir+nL);
        buf.append("post          = "+post+nL);
        buf.append("pdir          = "+pdir+nL);
        buf.append("indx          = "+indx+nL);
        buf.append("Exes dir      = "+exesDir+nL);
        buf.append("Logs dir      = "+logsDir+nL);
        buf.append("Journal dir   = "+journalDir+nL);
        buf.append("Lock Server   = "+lockName+nL);
        buf.append("DbPercentFull = "+dbPercentFull+nL);
        buf.append("RecordIdTag   = "+recIdTag+nL);
        buf.append("RecordIdFile  = "+recIdFile+nL);
        return buf.toString();
    }
}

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
import ORG.fenrotra.opserve.tty.OpsClient;
import ORG.fenrotra.pears.Bartlett.Bartlett;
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

public class BatchPearsUpdate implements IDbExtSvc {

  private static final boolean debug = false;

  private static final String nL = System.getProperty("line.separator");
  private static final String fSep = File.separator;

  // Initial size of the update log buffer.  The buffer is
  // enlarged when the output of a program does not fit.
  final private static int TOTAL_LOG_SIZE = 50000;

  private static boolean usingIsoft =
    (System.getProperty("infra.ptype") != null);
  private static OpsClient ttyOpsClient = null;
  private static Vector runningUpdates;

  /**
     Sets up the list of running updates when running under
     <code>infra.ptype</code>.

     @param inifile the <code>IniFile</code> containing the
     <code>IniFileSection</code> label.

     @param section the <code>IniFileSection</code> containing the
     parameters.
  */
  public boolean load(IniFile inifile, IniFileSection section) {
    if (usingIsoft) runningUpdates = new Vector();
    return true;
  }

  static void rememberUpdate() {
    if (usingIsoft) runningUpdates.add(Thread.currentThread());
  }

  static void unrememberUpdate() {
    if (usingIsoft) runningUpdates.remove(Thread.currentThread());
  }

  /**
     Does an update to a pears database.

     <DL COMPACT>

     <DT><B>doUpdate:</B></DT>

     <DD> the update parameters are set up and verified.

     <DD> the update action is checked for record file overriding
     based on a single 999 field in the update record.

     <DD> the database is locked at the lockserver.  If this succeeds
     processing continues.

     <DD> the update action is checked for a pears types by looking at
     the <code>updateType</code> attribute.

     <DD> if the action is not a pears database, a check is made to
     verify that the database does not need to grow before performing
     the update.

     <DD> the process to update a database is run.  <li>pippin<li>sortnip<li>rome<li>sortnip<li>rome

     <DD> a DataDir containing the status of the update is returned.

     </DL>

     @param esdata Z39.50 Extended Service Data object.
     @param eshandler Extended Services Handler object.
     @param userdata user data object.
     @param dbobject database object.

     @return a DataDir object containing the status of the update.

     @exception Diagnostic1 in case of error.
     @exception Exception in case of error.
     @exception AccessControl in case of error.
  */
  public DataDir doService (ExtSvcData esdata, ExtSvcHandler eshandler, Object userdata, Db dbobject)
           throws Diagnostic1,AccessControl,Exception {

    String method = "BatchPearsUpdate.doService";
    DataDir dir = null;

    if (Log.out.traceOn(64)) Log.out.println(method, "Start method.");

    esData = esdata;
    esHandler = eshandler;
    userData = userdata;
    dbObject = dbobject;

    // An update schema in the request means this is not an online update
    String schema = ((ESUpdate)esHandler).getUpdateSchema(esData.requestTaskPackage);
    if (schema != null) {
      online_update_flag = false;
    }

    // Initialize all member variables needed for update
    dir = initialize();
    if (dir != null){
      deleteWorkFiles();
      return dir;
    }

    method = key+":"+"BatchPearsUpdate.doService";

    if ((updateType != null && updateType.equalsIgnoreCase ("pears")) || !checkDbForGrow()) {    // only check for grow if not a pears datbase

      // At this point we need to determine if another process could also have the
      // same database open for an online update.  To do this we will need to lock the
      // lock server.
      if(!initLockServer()) {
        Log.out.println(method, "initLockServer() failed");
        deleteWorkFiles();
        dir = ((ESUpdate)esHandler).buildResponse(3, dbname, Integer.toString(88), null);
        return dir;
      }

      // Lock the database; failing to reach the lock server ends the request.
      LockClient lc = new LockClient(locator.host, locator.port);
      LockResponse lr = lc.lock(sessionId,lockKey,"Lock database",180000);  // lock for 3 minutes to start
      if (lr.status == 2) {
	  	Log.out.println(method, "Unable to connect to the lock server.");
		dir = ((ESUpdate)esHandler).buildResponse(3,dbname,Integer.toString(88),null);
		deleteWorkFiles();
		return dir;
	  }
      // Try for 30 seconds to get the lock before failing
      int step = 1;
      int wait = 0;
      while ((lr.status != 0 ) && (wait < 30000)) {

        // wait 100ms, 200ms, 300ms, 400ms, 100ms, 200ms, ...
        try {
          Thread.sleep(step*100L);
        } catch (Exception e) {}
        wait += step*100;
        if (++step > 4) step = 1;
        lr = lc.lock(sessionId,lockKey,"Lock database",180000);
      }
      if (lr.status != 0) {
        Log.out.println(method, "Could not acquire db update lock after 30 seconds of trying for "+dbname+".");
        deleteWorkFiles();
	dir = ((ESUpdate)esHandler).buildResponse(3, dbname, Integer.toString(85), null);
    return dir;
      }
      if (Log.out.traceOn(64)) {
        Log.out.println(method, "Successfully locked the database: "+dbname+" at "+System.currentTimeMillis());
      }

      dir = prepRecsForUpdate();
      if (dir != null) {
        lr = lc.unlock(sessionId,lockKey);
        if (Log.out.traceOn(64)) {
          if ( lr.status == 0 ) Log.out.println(method, "Successfully unlocked the database: "+dbname);
          if ( lr.status == 1 ) Log.out.println(method, "Failed unlocking the database: "+dbname);
        }
        deleteWorkFiles();
        return dir;
      }

      if(updateType == null || (!updateType.equalsIgnoreCase ("pears"))){        // don't need to do this if this is a pears db

        // Write the updates to a file.  updateRecord was
        // set up in the initialize() method.
        try {
          if (overrideUpdateFile == null){
            updateRecord.writeToFile(updateFile, false);
          }
        } catch (Exception e){
          e.printStackTrace();
          Log.out.printError(this, 1024, e, e.toString (), "Error writing update record file: " + updateFile);
          lc.unlock(sessionId,lockKey);
	  dir = ((ESUpdate)esHandler).buildResponse(3, dbname, Integer.toString(94), null);
          return dir;
        }
      }

      rememberUpdate();
      try {
        // run the update
        boolean updateCompleted = updateDb();

        // Unlock the database
        lr = lc.unlock(sessionId,lockKey);
        if (Log.out.traceOn(64)) {
          if ( lr.status == 0 ) Log.out.println(method, "Successfully unlocked the database: "+dbname+" at "+System.currentTimeMillis());
          if ( lr.status == 1 ) Log.out.println(method, "Failed unlocking the database: "+dbname+" at "+System.currentTimeMillis());
        }

        if (updateCompleted) {

          if (Log.out.traceOn(64)) Log.out.println(method, "SUCCESS!");

          deleteWorkFiles();

          dir = ((ESUpdate)esHandler).buildResponse(1, dbname, null, updateRecord);
        } else {
	  dir = ((ESUpdate)esHandler).buildResponse(3, dbname, Integer.toString(83), null);
        }

        if (Log.out.traceOn(64)) Log.out.println("BatchPearsUpdate.doService(): Exit method.");

        return dir;

      } // try
      finally {
        unrememberUpdate();
      }
    } else {
      Log.out.println(method, "No online update submitted - database full."+nL+
			"Run initdb grow to database = '"+dbname+"' before submitting online updates.");
      deleteWorkFiles();
      dir = ((ESUpdate)esHandler).buildResponse(3, dbname, Integer.toString(87), null);
      return dir;
    }
  } // doService

  private DataDir initialize() {
    key = sessionId+":"+System.currentTimeMillis()+":"+dbname;
    String method = key+":"+"BatchPearsUpdate.initialize";
    DataDir d = null;

    // the session id is the name of the current thread
    sessionId = Thread.currentThread().getName();

    // set up the database name
    dbname = ((DbNewton)dbObject).getName();

    // load up the database properties
    RichProperties rProps =
      ((DbNewton)dbObject).newtonDb.getRichProperties();

    // set up the db name
    dbName = rProps.getValue("database", "dbname");
    // set up the lock name
    lockName = rProps.getValue("ExtendedServicesDbUpdate", "LockServerName");
    // if lockName is not set use Lock
    if(lockName == null) {
       lockName = "Lock";
    }    // if lockName null

    // set up the lock key
    // set lockKey to value for lockKey or to dbname if not set
    lockKey = rProps.getValue("ExtendedServicesDbUpdate", "lockKey", dbname);

    if ((lockKey == null) || (lockKey.equals(""))) {
      Log.out.println (method, "lockKey not set in ini file for " + dbname);
      d = ((ESUpdate)esHandler).buildResponse(3, dbname, Integer.toString (91), null);
      return d;
    }
    DataDir tmpDir = esData.requestTaskPackage.find(1);
    if (tmpDir != null) {
      tmpDir = tmpDir.find(1);
      if (tmpDir != null) {
        tmpDir = tmpDir.find(16);
        if (tmpDir != null) tmpDir = tmpDir.find(1);
      }
    }
    if (tmpDir != null) updateAction = tmpDir.getInt();
    else updateAction = 2;

    // get database update package record
    tmpDir = ((ESUpdate)esHandler).getUpdateRecord(esData.requestTaskPackage);
    BerString bString = new BerString(tmpDir.data());
    updateRecord = new DataDir(bString);
    if (Log.out.traceOn(64) && updateRecord != null) {
      Log.out.println(method, "Z39.50 Extended Service Database Update record:" + nL + updateRecord.toString());
    }

    overrideUpdateFile = null;
    records = null;
    if (updateRecord.child().fldid() == 999 && updateRecord.count() == 1) {

      DataDir dir = updateRecord.child().child();
      overrideUpdateFile = dir.getUTFString();
      // The file must lie in the folder of the database's update file, which it is moved onto.
      String dbUpdateFile = rProps.getValue("database", "updatefile");
      if (dbUpdateFile == null || !new File(overrideUpdateFile).getAbsoluteFile().toPath().normalize()
	    .startsWith(new File(dbUpdateFile).getAbsoluteFile().toPath().normalize().getParent())) {
	Log.out.println(method, "Update file not in the folder of "+dbUpdateFile+": "+overrideUpdateFile);
	deleteWorkFiles();
	dir = ((ESUpdate)esHandler).buildResponse(3, dbname, Integer.toString(95), null);
	return dir;
      }
      // Build Vector of Records from file
      records = ORG.fenrotra.mantis.util.Util.readAndWriteRecords(overrideUpdateFile, null, null);
      if (records == null) {
	Log.out.println(method, "No records in "+overrideUpdateFile);
	deleteWorkFiles();
	dir = ((ESUpdate)esHandler).buildResponse(3, dbname, Integer.toString(95), null);
	return dir;
      }
    }

    //only get these if this is an online update
    if(online_update_flag) {
      // Set up where the update log will go
      logsDir = rProps.getValue("ExtendedServicesDbUpdate", "logs");
      // set up the journal update record dir
      journalDir = rProps.getValue("ExtendedServicesDbUpdate", "journalUpdateDir");
      // set up the journal file name
      journalFile = rProps.getValue("database", "journalfile");
      // set up the update file name
      updateFile = rProps.getValue("database", "updatefile");
      // set up the record id tag
      recIdTag = rProps.getValue("ExtendedServicesDbUpdate", "recordIdTag");
      recIdClass = rProps.getValue("ExtendedServicesDbUpdate", "recordIdClass");

      if (recIdClass == null) recIdClass = "ORG.fenrotra.mantis.util.GetRecordIdFromFile";
      // get the database type from the ini files
      updateType = rProps.getValue("database", "updateType");

      if(updateType != null && updateType.equalsIgnoreCase ("pears")){        // make sure all of the Properties for a Pears database are set up
        pdbFile = rProps.getValue("database", "pdbFile");

	descFile = rProps.getValue("database", "descFile");

        if (pdbFile == null || logsDir == null || journalDir == null || journalFile == null ||
            updateFile == null || recIdTag == null || recIdClass == null) {
          Log.out.println (method, "Property not set in ini file for " + dbname);
          d = ((ESUpdate)esHandler).buildResponse(3, dbname, Integer.toString (91), null);
          return d;
        }
        if (pdbFile.endsWith(".pdb")){
	  /* for the PDB */
          pdbFile = pdbFile.substring(0,(pdbFile.length()-4));
	}

      }
      // otherwise, it's a Newton database, which has other things to set
      else {

        // set up the hedr counter file name
        hedr =  rProps.getValue("database", "hedr");
        // set up the hdir counter file name
        hdir =  rProps.getValue("database", "hdir");
        // set up the post counter file name
        post =  rProps.getValue("database", "post");
        // set up the pdir counter file name
        pdir =  rProps.getValue("database", "pdir");
        // set up the indx file name
        indx =  rProps.getValue("database", "indx");
        // set up the percent full of database for checking grow
        dbPercentFull = rProps.getIntValue("ExtendedServicesDbUpdate", "databasepercentfull", 95);
        // set up the newton exe dir
        exesDir = rProps.getValue("ExtendedServicesDbUpdate", "exes");
        if(exesDir != null){
          exesDir = exesDir + fSep;
        }
        if (hedr == null || hdir == null || post == null || pdir == null || 
            logsDir == null || journalDir == null || journalFile == null ||
            updateFile == null || recIdTag == null || recIdClass == null) {
          Log.out.println (method, "Property not set in ini file for " + dbname);
          d = ((ESUpdate)esHandler).buildResponse(3, dbname, Integer.toString (91), null);
          return d;
        }
      }

      // put the session id in the logs dir
      File f = new File(logsDir);
      f.mkdir();
      f = new File(logsDir + fSep + sessionId);
      f.mkdir();
      logsDir = logsDir + fSep + sessionId + fSep;
    }

    if (Log.out.traceOn(64)) {
      Log.out.println(method + nL + toString());
    }

    return d;
  } // initialize()

  private boolean initLockServer() {
    // use the opsClient of the ZBase server to locate the host:port of
    // the lock server
    try {
      locator = ZBase.opsClient().getServerLocation(lockName,realSessionId);
    } catch (Exception e) {
      Log.out.printError(this, 1024, e, e.toString (), 
	   "Error getting host/port from ZBase opsClient for Lock Server type: " + lockName);
      return false;
    }
    if ( locator.host == null ) {
      return false;
    }
    return true;
  } // initLockServer()


  private boolean updateDb() {
    String method = "BatchPearsUpdate.updateDb()";
    String exeString = "";
    int pstatus = 0;
    long starttime = 0;
    long endtime = 0;
    boolean status = true;

    if (Log.out.traceOn(64)) {
      Log.out.println( method, "Enter Method.");     
      Log.out.println(method, "updateType = " + updateType);
    }    // if tracing DEBUG level

    if(updateType != null && updateType.equalsIgnoreCase ("pears")){        // call the pears Update

      if (Log.out.traceOn(64)) Log.out.println(method, "Updating a Pears DB: "+pdbFile+" at "+System.currentTimeMillis());

      Bartlett b = null;
      try {
        starttime = System.currentTimeMillis();
        b = Bartlett.newBartlett(pdbFile,new IniFile(descFile));

	String os = System.getProperty("os.name"); 
	if (!Log.out.traceOn(64)) {
	    if ( os.toUpperCase().indexOf("WINDOWS") == -1 )
		b.setOut("/dev/null");
	    else
		b.setOut("NUL");
	}
        if(!b.OK())
          throw new Exception("Bartlett not OK");
	
	// Force to single threaded
	b.setNumBoscThreads(1);

	///////////////////////////////////////////////////
	//////////// Set Pears Db for Update //////////////
	///////////////////////////////////////////////////

	setZbaseMode(dbname, "update");

	if (Log.out.traceOn(64)) {
	    Log.out.println(method, "Update started at "+System.currentTimeMillis());	  
	}

	if((overrideUpdateFile == null)&&(updateRecord != null)){
	    switch (updateAction) {
	    case 1:
		b.AddJustOneRecord(updateRecord);     	    
		break;
	    case 2:
		b.AddJustOneRecord(updateRecord);
		break;
	    case 3:
		b.DeleteJustOneRecord(updateRecord);
		break;
	    default:
		break;
	    }
	    endtime = System.currentTimeMillis();

	}	
	else if(overrideUpdateFile != null) {

	    switch (updateAction) {
	    case 1:
		b.addRecords(records);
		break;
	    case 2:
		b.addRecords(records);
		break;
	    case 3:
		for (int i=0; i<records.size(); i++) { 
		    DataDir d = (DataDir)records.elementAt(i);
		    b.DeleteJustOneRecord(d);
		}
		break;
	    default:
		break;
	    }
	    endtime = System.currentTimeMillis();
	}
      } catch(Exception e) {
	  e.printStackTrace();
	  String msg = e.getMessage();
	  String message = key + " " + msg + "\npdb file: " + pdbFile + "\nini root: " + IniFile.rootDir;
	  Log.out.println(message);
	  if ( b != null ) b.close();
	  b = null;
	  status = false;
      } finally {
	// restore it to normal zbase mode
	setZbaseMode(dbname, "normal");

	if ( b != null ) {
	    b.EndReport();
	    b.resetStats();
	    b.close();
	}

	if (endtime != 0) {
	    if (Log.out.traceOn(64)) {
		Log.out.println(method, "Update finished at "+endtime);
		Log.out.println(method, "Total update time: "+((endtime-starttime)/1000));
	    }
	} else Log.out.println(method, "Update failed.");
      }
      return status;
    } else {                        // call the Newton update programs

      // ************* Update Pippin ****************** //
      String pippinString = exesDir+"pippin"+
	    " -h"+hedr+
	    " -d"+hdir+
	    " -u"+post+
	    " -v"+pdir+
	    " -x"+indx+
	    " -p"+logsDir+"pippin.restart"+
	    " -n"+logsDir+"nips";
      if (overrideUpdateFile != null) {
	String[] pippinArgs = commandArgs(pippinString);
	String[] cmdarray = new String[pippinArgs.length+1];
	System.arraycopy(pippinArgs, 0, cmdarray, 0, pippinArgs.length);
	cmdarray[pippinArgs.length] = "-i"+updateFile;
	exeString = pippinString+" -i"+updateFile;
	pstatus = runProgram(cmdarray, exeString);
      } else {
	exeString = pippinString+" -i"+updateFile;
	pstatus = runProgram(exeString);
      }

      // return if failed
      if(pstatus > 8) return false;


      // ************* SortNips ****************** //
      exeString = exesDir+"sortnip"+
	    " -i"+logsDir+"nips"+
	    " -o"+logsDir+"sortnips";
      pstatus = runProgram(exeString);
      // a non-zero status ends the update as successful
      if(pstatus > 0) return true;


      // ************* Update Rome ****************** //
      exeString = exesDir+"rome"+
	    " -fs"+
	    " -p"+post+
	    " -d"+pdir+
	    " -i"+indx+
	    " -n"+logsDir+"sortnips"+
	    " -r"+logsDir+"rome.restart"+
	    " -s"+logsDir+"sparsenips";
      pstatus = runProgram(exeString);

      // return if failed
      if(pstatus > 8) return false;

      // ************* SortSparseNips ****************** //
      exeString = exesDir+"sortnip"+
	    " -i"+logsDir+"sparsenips"+
	    " -o"+logsDir+"sortsparsenips";
      pstatus = runProgram(exeString);
      // a non-zero status ends the update as successful
      if(pstatus > 0) return true;

      // ************* Rome Sparse ****************** //
      exeString = exesDir+"rome"+
	    " -p"+post+
	    " -d"+pdir+
	    " -i"+indx+
	    " -r"+logsDir+"romesparse.restart"+
	    " -n"+logsDir+"sortsparsenips";
      pstatus = runProgram(exeString);

      // return if failed
      if(pstatus > 8) return false;

    }

    if (Log.out.traceOn(64)) Log.out.println(method, "Exit Method.");

    return true;

  } // updateDb()


  /**
     Runs a passed program with the passed input parameters.  This
     method uses the <code>java.lang.Runtime</code> object to start a
     new <code>Process</code> to run the program.

     @param runCommand The command to run.

     @return the return code from the process.
  */
  private int runProgram (String runCommand) {
    return runProgram(commandArgs(runCommand), runCommand);
  }

  private static String[] commandArgs(String command) {
    StringTokenizer st = new StringTokenizer(command);
    String[] args = new String[st.countTokens()];
    for (int i = 0; i < args.length; i++) args[i] = st.nextToken();
    return args;
  }

  /**
     Runs a program given as separate arguments.

     @param cmdarray The program and its arguments.
     @param runCommand The command line shown in the log.

     @return the return code from the process.
  */
  private int runProgram (String[] cmdarray, String runCommand) {
    String method = key+":"+"BatchPearsUpdate.runProgram";
    int pstatus = 0;

    try {
      if (Log.out.traceOn(64)) Log.out.println(method, "Executing command: "+nL+runCommand+nL);

      try {
        process = new ProcessBuilder(cmdarray).redirectError(ProcessBuilder.Redirect.DISCARD).start();
      } catch (Exception e) {
        Log.out.println("runCommand failed" );
        e.printStackTrace();
        return 12;
      }

      // Read the output of the newton program into the update log buffer
      BufferedInputStream in = new BufferedInputStream(process.getInputStream());

      int len = 0;
      byte[] data = new byte[5000];

      try {
        while (len != -1) {

          len = in.read(data, 0, 5000);

	  if (len > 0) {

	    // Each read is at most 5000 bytes; enlarge the
	    // buffer when the next read does not fit.
            if(len <= (updateLogBuffer.length-updateLogLen)) {
              System.arraycopy(data, 0, updateLogBuffer, updateLogLen, len);
              updateLogLen += len;
            }
            else {
              byte[] newbuffer = new byte[(updateLogBuffer.length*2)];
              System.arraycopy(updateLogBuffer, 0, newbuffer, 0, updateLogLen);
              updateLogBuffer = newbuffer;
              System.arraycopy(data, 0, updateLogBuffer, updateLogLen, len);
              updateLogLen += len;
            }

          }	    
        } // while len ...
      } catch (Exception ex)  {
	  Log.out.printError(this, 1024, ex, ex.toString(), 
		"Error reading from Process InputStream during execution of command: "+nL+runCommand);
	}
	in.close();

	/* retry waitFor() if it is interrupted */
	try {
		pstatus = process.waitFor();
	} catch (InterruptedException e) {
		Log.out.println("Process.waitFor() interrupted.  Reentering");
		e.printStackTrace();
		boolean interrupted = true;
		while (interrupted) {
			try {
				pstatus = process.waitFor();
				interrupted = false;
			} catch (InterruptedException ix) {
				Log.out.println("Process.waitFor() interrupted.  Reentering");
				e.printStackTrace();
			}
		}
	}

        if (Log.out.traceOn(64)) {
	    Log.out.println(method, "Program completed: error code = '" +
		 pstatus + "'  for program: " + runCommand.substring( 0, runCommand.indexOf(" ") ));
	}

	if(pstatus > 8){
	    Log.out.println(method, "Program failed: error code = '" +
	      pstatus + "' for program: " + runCommand.substring( 0, runCommand.indexOf(" ") ));
	}

    } catch (Exception e) {
      pstatus = 12;
      Log.out.printError(this, 1024, e, e.toString(), "Error during exec of Newton update program for execution of command: "+nL+runCommand);
    }
    // Return if there was a problem running one of the scripts
     return pstatus;
  }

  private boolean checkDbForGrow(){
    String method = key+":"+"BatchPearsUpdate.checkDbForGrow";
    int pstatus = 0;
    StringBuffer nBuf = new StringBuffer(5000);
    // set up the program arguments
    String exeString = exesDir+"newtsize"+
	  " -h"+hedr+
	  " -d"+hdir+
	  " -p"+post+
	  " -r"+pdir+
	  " -i"+indx;

    try {
      if (Log.out.traceOn(64)) Log.out.println(method, "Executing command: "+nL+exeString+nL);
      process = rt.exec(exeString);

      // Read the return value of the program and load up the buffer
      // with the output
      pstatus = process.waitFor();
      BufferedInputStream in = new BufferedInputStream(process.getInputStream());
      int c;
      try {
        while ((c = in.read()) != -1) {
          nBuf.append( (char) c);
        }
      } catch (Exception ex) {
	  Log.out.printError(this, 1024, ex, ex.toString(), 
		"Error reading from Process InputStream during execution of command: "+nL+exeString);
    	  return false;
      }
      in.close();
      if(pstatus > 8){
        Log.out.println(method, "Program failed: error code = '" + pstatus + "' for program: Newtsize");
      }
      if (Log.out.traceOn(64)) Log.out.println(method, "Program completed: error code = '" + pstatus + "'  for program: Newtsize");
    } catch (Exception e) {
      Log.out.printError(this, 1024, e, e.toString(),
	    "Error during exec of Newton newtsize program for execution of command: "+nL+exeString);
      return false;
    }

    if (Log.out.traceOn(64)) Log.out.println(method, "Newtsize Program output:"+nL+nBuf);

    return growDb(nBuf);
  }

  // Returns true if any of the Newton files in the passed newtsize output
  // is at least dbPercentFull percent full.
  private boolean growDb(StringBuffer nBuf){
    String method = key+":"+"BatchPearsUpdate.growDb";
    // newtsizeBuf is the output of the newtsize program
    String newtsizeBuf = nBuf.toString();
    int hedrSize=0;
    int hdirSize=0;
    int postSize=0;
    int pdirSize=0;
    int indxSize=0;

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

      if(hedrSize >= dbPercentFull ||
	 hdirSize >= dbPercentFull ||
	 postSize >= dbPercentFull ||
	 pdirSize >= dbPercentFull ||
	 indxSize >= dbPercentFull){

	  Log.out.println(dbname + " - HEDR percent full = " + hedrSize);
	  Log.out.println(dbname + " - HDIR percent full = " + hdirSize);
	  Log.out.println(dbname + " - POST percent full = " + postSize);
	  Log.out.println(dbname + " - PDIR percent full = " + pdirSize);
	  Log.out.println(dbname + " - INDX percent full = " + indxSize);

	return true;
      }
    } catch (Exception e) {
	Log.out.printError(this, 1024, e, e.toString(), "Error checking for grow to database: "+dbname);
	return false;
    }

    return false;
  }

  private int getNewtsizePercentFull( String newtsizeBuf, String cmp){
    String tmp = null;
    int pos=0;
    int pos1=0;
    int pos2=0;
    int tmpInt=0;

    try {

      pos1 = newtsizeBuf.indexOf(cmp);
      pos2 = newtsizeBuf.indexOf(nL, pos1);

      // The final output from the newtsize program will not have a CR at the end
      if (cmp.equals("% of PDIR")) pos2 = newtsizeBuf.length();

      pos = pos1;
      pos1 = newtsizeBuf.indexOf("=", pos);

      tmp = newtsizeBuf.substring((pos1+1),pos2);

      tmpInt = Integer.parseInt(tmp.trim());
    } catch (Exception e) {
	Log.out.printError(this, 1024, e, e.toString(), "Error parsing newtsize output to determine "+cmp+" full.");
    }

    return tmpInt;

  }

  private boolean checkRecordIds(String file){
  DataDir d = null;
  // Build Vector of Records from file
    records = ORG.fenrotra.mantis.util.Util.readAndWriteRecords(file, null, null);
    if (records == null) return false;
    for(int i = 0; i < records.size(); i++){
      d = (DataDir)records.elementAt(i);
      if(!checkRecordId(d)) return false;
    }
  return true;
  }

  private boolean checkRecordId(DataDir rec){
    String method = key+":"+"BatchPearsUpdate.checkRecordId";
    DataDir subdir = null;
    String tmp = null;
    Vector vTag = new Vector(5);
    int tag = 0;
    boolean found_recIdTag = false;

    if (Log.out.traceOn(64)) Log.out.println(method, " recIdTag = " + recIdTag);
    if(rec == null) return false;
    // break up into a Vector
    StringTokenizer st = new StringTokenizer(recIdTag, "/", false);
    while(st.hasMoreTokens()){vTag.addElement(st.nextToken());}

    // walk the record along the tag path
    subdir = rec.child();    
    int cnt = 0;
    // tags are arranged in the order specified
    while((!found_recIdTag) && (subdir != null)){
      cnt = 0;
      tag = Integer.parseInt(((String)(vTag.elementAt(cnt))).trim());
      while((subdir != null) && (!found_recIdTag) && (cnt < vTag.size())){
	if(subdir.fldid() == tag){
	  // reached the last tag of the path
	  if(cnt == (vTag.size()-1)){
	    found_recIdTag = true;	    
	    if(subdir == null || subdir.getUTFString() == null){
		Log.out.println(method, " problem:");
		return false;
	    } else {
		if (Log.out.traceOn(64)) Log.out.println(method, " found number: " + subdir.getUTFString());
		return true;
	    }
	  }
	  // found the tag, and not yet found the recIdTag, so go down one level
	  else {
	    cnt++;
	    tag = Integer.parseInt(((String)(vTag.elementAt(cnt))).trim());
	    subdir = subdir.child();
	  }
	}
	else {
	  subdir = subdir.next();
	}
      }
    }

    // If not found, instantiate the specified Class interface for
    // IRecordId which will generate a recordId for this record.
    // Call the routine to write the recordID out as the
    // specified tag.
  
    if (!found_recIdTag) {

      if (recIdClass == null) {
	Log.out.println(method, " no recIdClass");
	return false;
      }
  
      try {
	Class sysClass = Class.forName(recIdClass);
	IRecordId thisClass = (IRecordId)sysClass.newInstance();
	// get the record id
	recId = thisClass.runit( dbObject, rec );
  	// get nextrecordid
  	thisClass.incrementit();
	if (Log.out.traceOn(64)) Log.out.println(method, " Successfully Loaded IRecordId Class: " + recIdClass);
      }
    
      catch( Exception e ){
	return false;
      }

      if (Log.out.traceOn(64)) Log.out.println(method, "\nBefore RecId Insertion DataDir rec = \n" + rec.toString());


      subdir = rec.child();    
      int j=0;

      // Add record id tag path at the front of the record.
      if (vTag.size() != 1){
        Log.out.println(method, "Walk TagPath for "+vTag.size()+" tag nodes");

        for(j=0; j < vTag.size()-1; j++){
          if(j==0) {
            rec.child().insertBefore(new DataDir(Integer.parseInt(((String)(vTag.elementAt(j))).trim()), 1));
            subdir = rec.child();
          } else 
            subdir = subdir.add(Integer.parseInt(((String)(vTag.elementAt(j))).trim()), 1);
        }
        // Add Record Id Tag to last tag in tagpath
        subdir.addUTF(Integer.parseInt(((String)(vTag.elementAt(j))).trim()), 2, recId);
        Log.out.println(method, "Tag = "+((String)(vTag.elementAt(j))).trim()+" Assigned recId = "+recId);

        if (Log.out.traceOn(64)) Log.out.println(method, "\nDataDir rec = \n" + rec.toString());

      } else {
    
      Log.out.println(method, "TagPath is "+((String)(vTag.elementAt(j))).trim()+" Assigned recId = "+recId);
      DataDir tempDir = new DataDir(0, 1);
      // Add Record Id Tag to last tag in tagpath
      tempDir.addUTF(Integer.parseInt(((String)(vTag.elementAt(j))).trim()), 2, recId);
      rec.child().insertBefore(tempDir.child());       
      } 

    } else {
      return true;
    }
  
    return true;
  } // checkRecordId


private void writeUpdateLog() {
  try {
    FileOutputStream fout = new FileOutputStream(logsDir+"online_update"+".log");
    BufferedOutputStream out = new BufferedOutputStream(fout);
    if(updateLogLen > 0) out.write(updateLogBuffer, 0, updateLogLen);
    out.close();
  } catch (Exception ex){
    Log.out.printError(this, 1024, ex, ex.toString(), "Error writing Newton db update log file: "+ nL +logsDir+"online_update"+".log");
  }
}

private void deleteWorkFiles() {

  String fileName = "";
  try {
    // delete all files in directory
    File updateFile = new File(logsDir);
    String buf[] = updateFile.list();

    if(buf != null) for(int i = 0; i < buf.length; i++){
	  fileName = logsDir + buf[i];
	  File tFile = new File(fileName);
	  tFile.delete();
    }
    updateFile.delete();

  } catch(Exception e){}
}

private void journalUpdateRecord() {
    String method = key+":"+"BatchPearsUpdate.journalUpdateRecord";

  String fName = journalDir;

  try {
    File f = new File(journalDir);
    f.mkdir();

  SimpleDateFormat date1 = new SimpleDateFormat("'D'yyyyMMdd");
  date1.setTimeZone(TimeZone.getDefault());
  String dateNow = date1.format(new Date());

  SimpleDateFormat time1 = new SimpleDateFormat("'T'HHmmss");
  time1.setTimeZone(TimeZone.getDefault());
  String timeNow = time1.format(new Date());

  fName = journalDir + fSep + dbname + "_record_" + dateNow + "_" + timeNow +".ber";
  for (int n = 1; !new File(fName).createNewFile(); n++)
    fName = journalDir + fSep + dbname + "_record_" + dateNow + "_" + timeNow + "_" + n + ".ber";
  FileOutputStream fout = new FileOutputStream(fName);

  BufferedOutputStream out = new BufferedOutputStream(fout);
  out.write(new BerString(updateRecord).record());
  out.close();

  updateRecord.writeToFile(journalFile, true);
  if (Log.out.traceOn(64)) Log.out.println(method, "Succesfully journalled online update record: " + fName);
  } catch (Exception e){
    Log.out.printError(this, 1024, e, e.toString(), "Error journalling online update record file: " + fName);
  }
}

  /**
     Displays the class data as a string.

     @return the class member data as a string.
  */
  @Override
  public final String toString () {
    Log.out.println("in BatchPearsUpdate.toString()");
    StringBuffer buf = new StringBuffer();
    buf.append("------------------------"+nL);
    buf.append("BatchPearsUpdate Object"+nL);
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
    return buf.toString();
  } // toString()

  private void setZbaseMode(String dbname, String mode) {
    if (Log.out.traceOn(64)) Log.out.println( "BatchPearsUpdate, setZbaseMode to: "+mode+" for " + dbname);
    if (ttyOpsClient == null) { 
  	ttyOpsClient = OpsClient.get(IniFile.rootDir + "/SSAdmin.ini");
    }
    ttyOpsClient.execCmd("update -t zbase "+mode+"mode "+dbname);
    if (mode.equalsIgnoreCase("update"))
	  Db.setSearchMode(dbname, Db.UPDATE);
    else if (mode.equalsIgnoreCase("normal"))
          Db.setSearchMode(dbname, Db.OPEN);
  }
  /**
  Prepare the records for update
   
  @return DataDir if there is a problem, otherwise null
  */
 private DataDir prepRecsForUpdate() {
  String method = key+"BatchPearsUpdate.prepRecsForUpdate";
  DataDir d = null;
  if(updateRecord != null) {
    if (updateRecord.child().fldid() == 999 && updateRecord.count() == 1) {

      DataDir dir = updateRecord.child().child();
      overrideUpdateFile = dir.getUTFString();

      // check record ids of the records in the records file
      if(!checkRecordIds( overrideUpdateFile )) {
	  Log.out.println(method, "checkRecordIds() failed");
	  d = ((ESUpdate)esHandler).buildResponse(3, dbname, Integer.toString(92), null);
	  return d;
      }
    } 
    else {
	  if(!checkRecordId(updateRecord)){
	    Log.out.println(method, "checkRecordId() failed");
	    d = ((ESUpdate)esHandler).buildResponse(3, dbname, Integer.toString(92), null);
	    return d;
	  }
    } 
 
    if(updateType == null || (!updateType.equalsIgnoreCase ("pears"))){        // don't need to do this if this is a pears db

      try {
        if (overrideUpdateFile == null){
          updateRecord.writeToFile(updateFile, false);

        }
      // If there was an override file update and it wasn't what was added or
      // updated then move it to be the required update file name.
      else if (!overrideUpdateFile.equals(updateFile)) {
        //delete the updatefile, rename the overridefile to be the updatefile name
        try{
          File o = new File(overrideUpdateFile);
          File u = new File(updateFile);
          u.delete();
          o.renameTo(u);
        } catch (Exception x) {
	  x.printStackTrace();
	  Log.out.println(method, "Renaming the overrideUpdateFile failed");
	  d = ((ESUpdate)esHandler).buildResponse(3, dbname, Integer.toString(93), null);
	  return d;
        }
      }

      if (Log.out.traceOn(64))  {
        Log.out.println(method, "Succesfully wrote update record(s): " + logsDir + "update" + ".ber");
      }

    } catch (Exception e){
      e.printStackTrace();
      Log.out.printError(this, 1024, e, e.toString(), "Error writing update record file: " + logsDir + "update" + ".ber");
      d = ((ESUpdate)esHandler).buildResponse(3, dbname, Integer.toString(94), null);
      return d;
    }
  } else {                //pears logic
    if (Log.out.traceOn(64)) Log.out.println(method, "start of pears logic");
    try{
      if (overrideUpdateFile == null){
        if (Log.out.traceOn(64)) Log.out.println(method, "single record");
      }
      // read the records of the override file if not read yet
      else {
        if (Log.out.traceOn(64)) Log.out.println(method, "multiple records");
        if (!overrideUpdateFile.equals(updateFile)) {
          if (records == null) {
            records = ORG.fenrotra.mantis.util.Util.readAndWriteRecords(overrideUpdateFile, null, null);
            Log.out.println(method, "records.size() = " + records.size() );
          }
        }
      }
      if (Log.out.traceOn(64))  {
        Log.out.println(method, "Got record(s) for pears update.");
      }
    } catch (Exception e){
      Log.out.printError(this, 1024, e, e.toString(), "Error getting record(s) for pears update.");
      e.printStackTrace();
      Log.out.println(method, "Should never get here!");
      d = ((ESUpdate)esHandler).buildResponse(3, dbname, Integer.toString(95), null);
      return d;
    }
  }
 } // if(updateRecord != null)
 return d;
} // prepRecsForUpdate()

  private ExtSvcData esData = null;          // Extended Services Data object
  private ExtSvcHandler esHandler = null;    // Extended Services Handler object
  private Object userData = null;            // user data object
  private Db dbObject = null;                // The Db object

  private ServerLocation locator = null;
  private Runtime rt = Runtime.getRuntime();
  private Process process = null;
  private DataDir updateRecord = null;
  private boolean online_update_flag = true;      // default is online update

  private byte[] updateLogBuffer = new byte[TOTAL_LOG_SIZE];
  private int updateLogLen = 0;

  private String overrideUpdateFile = null;
  private String sessionId = "";
  private String realSessionId = "";	
  private String journalDir = null;
  private String exesDir = null;
  private String logsDir = null;
  private String lockName = null;
  private String lockKey = null;
  private String journalFile = null;
  private String updateFile = null;
  private String updateType = null;

  private String recIdTag = null;
  private String recIdClass = null;
  private String dbname = null, dbName = null;
  private String pdbFile = null;
  private String descFile = null;
  private String hedr = null, hdir = null;
  private String post = null, pdir = null, indx = null;
  private String key = null;
  private String recId = "0";

  private int dbPercentFull = 95;

  private int updateAction = 2;

  private Vector records = null;

  private int lockFailedStatus = 89;
} // class BatchPearsUpdate

/*
 * Adds records to a database under a lock held on the lock server, either one record from a
 * DataDir or a whole BER batch file. Each entry point follows the same order. It takes the
 * "updatedb:" lock, may stamp sequential record numbers, and writes a time-stamped update file. It
 * switches the database into update mode, runs the add, and on success starts an archive thread in
 * the background. It then returns to normal mode and unlocks. Results come back in a Msg with a
 * return code and a text instead of as exceptions.
 */
package ORG.fenrotra.mantisbase.util;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.BufferedBerStream;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.lock.Lock;
import ORG.fenrotra.lock.LockClient;
import ORG.fenrotra.lock.LockResponse;
import ORG.fenrotra.opserve.tty.OpsClient;
import ORG.fenrotra.util.IniFile;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Adds records to a database in batch, optionally assigning
 * sequential record numbers.
 **/
public class BatchUpdate {

/**
 * updates a single record
 **/
	public static Msg update( 
		DataDir dir,
		String recNumFlag,
		String lockServerPort,
		String lockServerHost,
		String dbname,
		String installationRoot
	){
		// Every return path goes through this Msg; exceptions are caught below and turned into
		// UPDATEFAILED.
		Msg msg = new Msg();
		OpsClient o = null;
		LockClient lockClient = null;
		String userKey = "BatchUpdate:" + "1" ;
		// locked and updating record how far the work got, so the catch block only undoes the
		// states that were actually entered.
		boolean locked = false;
		boolean updating = false;
		try {
			o = new OpsClient( installationRoot + "/ini/SSAdmin.ini" );
			String currUpdateFile;
			lockClient = new LockClient( lockServerHost, lockServerPort );

			int wait = 0;
			LockResponse lr = null;

			// At most 60 attempts about a second apart: after attempt 1 fails wait becomes 1, and
			// after attempt 60 fails wait reaches 60 and the method returns NOLOCKUPDATE.
			while(lr == null || lr.status != 0) {
				lr = lockClient.lock(userKey, "updatedb:" + dbname, "User is updating " + dbname);
				if(lr.status == 0) {
					break;
				}
				else if (lr.results != null) {
					for (int i = 0; i < lr.results.size(); i++) {
						Lock tmpLock = (Lock)lr.results.elementAt(i);
						// If any current holder of the lock is described as "Nightly Backup", the
						// wait ends at once with NOLOCKBACKUP and no further attempts.
						if (tmpLock.getLockDesc().equalsIgnoreCase("Nightly Backup")) {
							System.out.println("backup in progress can't update " + dbname + ".");
							msg.data = "Backup in progress";
							msg.rc = Msg.NOLOCKBACKUP;
							return msg;
						}
					}
				}
				try {
						Thread.sleep(1000);
				}
				catch(Exception e) {
				}
				wait++;
				if(wait >= 60) {
					System.out.println("waited for 60 tries to update record from " + dbname + ".");
					msg.data = "Can't get lock";
					msg.rc = Msg.NOLOCKUPDATE;
					return msg;
				}
			}


			locked = true;
			IniFile iniFile = new IniFile( installationRoot + "/ini/dbs/" + dbname + ".ini");
			DataDir sd = null;

			// "new" puts a field 1 holding the next id in front of the record's first child;
			// "replace" overwrites the value of the first field 1 already present; any other flag
			// leaves the record as it is.
			if (recNumFlag != null && (recNumFlag.equals("new") || recNumFlag.equals("replace"))) {
				long id = MBUtil.getNextSequentialId(lockServerPort, lockServerHost, userKey, iniFile, dbname);
				// The lock is released before returning, because this early exit skips the common
				// unlock at the end.
				if(id == -1) {
					lr = lockClient.unlock(userKey, "updatedb:" + dbname);
					msg.data = "getNextSequentialId() failed for " + dbname + ".  Aborting.";
					msg.rc = Msg.NOSEQUENTIALID;
					return msg;
				}

				if(recNumFlag.equals("new")) {
					DataDir tmp = new DataDir( 0, (byte)1 );
					tmp = tmp.add( 1, (byte)2, String.valueOf(id) );
					sd = dir.child().insertBefore(tmp);
				} else {
					sd = dir.find( 1, -1 );
					sd.replace(String.valueOf(id));
				}
			}
			
			// Adding the current time in milliseconds to the configured update-file path gives
			// each run a distinct file name.
			currUpdateFile = iniFile.getValue("database", "updatefile") + ":" +
							System.currentTimeMillis();
			dir.writeToFile(currUpdateFile);

			o.execCmd("update -t zbase updatemode " + dbname);
			updating = true;

			int res = MBUtil.exec(dbname, installationRoot, currUpdateFile, "add");
			// A non-zero exit code skips the archive step but still falls through to normal mode
			// and unlock.
			if(res != 0) {
				msg.rc = Msg.UPDATEFAILED;
				msg.data = "exec returned: " + res + ".  Archive not updated!";
				System.out.println(msg.data);
			}
			else {
				// The archive runs on its own thread, so this method returns while archiving may
				// still be under way; the thread waits for the archive's own lock, which is
				// separate from this one.
				doArchive(dbname, installationRoot, currUpdateFile, o, "update", lockClient, userKey);
				msg.rc = Msg.SUCCESS;
				msg.data = "Update completed";
			}

			o.execCmd("update -t zbase normalmode " + dbname);
			lr = lockClient.unlock(userKey, "updatedb:" + dbname);
			return msg;
		} catch(Exception e) {
			System.out.println("Failed to run make");
			e.printStackTrace();
			msg.rc = Msg.UPDATEFAILED;
			msg.data = "Update failed: " + e;
			// Normal mode is restored only if update mode was entered, and failures during this
			// cleanup are ignored so that the Msg still returns.
			if (updating) {
				try { o.execCmd("update -t zbase normalmode " + dbname); } catch (Exception m) {}
			}
			if (locked) {
				try { lockClient.unlock(userKey, "updatedb:" + dbname); } catch (Exception m) {}
			}
		}
		return msg;
	}	
	
	
/**
 * Updates a full batch file.
 **/
	public static Msg update(
		String batchFile,
		String recNumFlag,
		String lockServerPort,
		String lockServerHost,
		String dbname,
		String installationRoot
	) {
		Msg msg = new Msg();
		OpsClient o = null;
		LockClient lockClient = null;
		String userKey = "BatchUpdate:" + "1" ;
		boolean locked = false;
		boolean updating = false;
		try {
			o = new OpsClient( installationRoot + "/ini/SSAdmin.ini" );
			String currUpdateFile;
			lockClient = new LockClient( lockServerHost, lockServerPort );

			int wait = 0;
			LockResponse lr = null;

			// keep trying to get the lock
			while(lr == null || lr.status != 0) {
				lr = lockClient.lock(userKey, "updatedb:" + dbname, "User is updating " + dbname);
				if(lr.status == 0) {
					break;
				}
				else if (lr.results != null) {
					for (int i = 0; i < lr.results.size(); i++) {
						Lock tmpLock = (Lock)lr.results.elementAt(i);
						if (tmpLock.getLockDesc().equalsIgnoreCase("Nightly Backup")) {
							System.out.println("backup in progress can't update " + dbname + ".");
							msg.data = "Backup in progress";
							msg.rc = Msg.NOLOCKBACKUP;
							return msg;
						}
					}
				}
				try {
						Thread.sleep(1000);
				}
				catch(Exception e) {
				}
				wait++;
				if(wait >= 60) {
					System.out.println("waited for 60 tries to update record from " + dbname + ".");
					msg.data = "Can't get lock";
					msg.rc = Msg.NOLOCKUPDATE;
					return msg;
				}
			}


			// we have the lock so lets do what we're here for...
			locked = true;

			IniFile iniFile = new IniFile( installationRoot + "/ini/dbs/" + dbname + ".ini");
			DataDir sd = null;

			currUpdateFile = iniFile.getValue("database", "updatefile") + ":" +
							System.currentTimeMillis();

			// The record count decides both how many ids are reserved and how many records the
			// copy loop reads.
			int numRecs = MBUtil.countRecs(batchFile);

			if (recNumFlag != null && (recNumFlag.equals("new") || recNumFlag.equals("replace"))) {
				// Asks for numRecs ids in one call and uses them in order: if id comes back as 500
				// and the batch holds 3 records, they get 500, 501 and 502.
				long id = MBUtil.getNextSequentialId(lockServerPort, lockServerHost, 
								userKey, iniFile, dbname, numRecs);
				if(id == -1) {
					lr = lockClient.unlock(userKey, "updatedb:" + dbname);
					msg.data = "getNextSequentialId() failed for " + dbname + ".  Aborting.";
					msg.rc = Msg.NOSEQUENTIALID;
					return msg;
				}

				BufferedBerStream berStream = null;
				BufferedOutputStream berout = null;
				DataDir dir = null;
				BerString berRec = null;

				try {
					berStream=new BufferedBerStream(
							new FileInputStream(batchFile));
					berout=new BufferedOutputStream(
							new FileOutputStream(currUpdateFile));

					// Each record is read, renumbered in the same way as in the single-record
					// update, re-encoded and written to the update file, with a flush after every
					// record.
					for( int i = 0; i < numRecs; i++) {
						berRec = berStream.readBerString();
						dir = new DataDir(berRec);
						if(recNumFlag.equals("new")) {
							DataDir tmp = new DataDir( 0, (byte)1 );
							tmp = tmp.add( 1, (byte)2, String.valueOf(id) );
							sd = dir.child().insertBefore(tmp);
						} else {
							sd = dir.find( 1, -1 );
							sd.replace(String.valueOf(id));
						}

						berRec = new BerString(dir);
						berRec.writeBerString(berout);
						berout.flush();
						id++;
					}

				}
				catch (FileNotFoundException n){
					n.printStackTrace();
					throw n;
				}
				catch (EOFException n){
					try{
						berout.close();
					}
					catch (Exception m) {}
				}
				catch (IOException n){
					n.printStackTrace();
					throw n;
				}
				catch (NullPointerException n) {
					if (dir != null) {
						System.out.println("dir = " + dir.toString());
					}
					n.printStackTrace();
					throw n;
				}
			}
			else {
				// Without renumbering, the batch file is copied unchanged to the time-stamped
				// update file.
				Files.copy(Paths.get(batchFile), Paths.get(currUpdateFile));
			}

			o.execCmd("update -t zbase updatemode " + dbname);
			updating = true;

			int res = MBUtil.exec(dbname, installationRoot, currUpdateFile, "add");
			if(res != 0) {
				msg.rc = Msg.UPDATEFAILED;
				msg.data = "exec returned: " + res + ".  Archive not updated!";
				System.out.println(msg.data);
			}
			else {
				doArchive(dbname, installationRoot, currUpdateFile, o, "update", lockClient, userKey);
				msg.rc = Msg.SUCCESS;
				msg.data = "Update completed";
			}

			o.execCmd("update -t zbase normalmode " + dbname);
			lr = lockClient.unlock(userKey, "updatedb:" + dbname);
			return msg;
		} catch(Exception e) {
			System.out.println("Failed to run make");
			e.printStackTrace();
			msg.rc = Msg.UPDATEFAILED;
			msg.data = "Update failed: " + e;
			if (updating) {
				try { o.execCmd("update -t zbase normalmode " + dbname); } catch (Exception m) {}
			}
			if (locked) {
				try { lockClient.unlock(userKey, "updatedb:" + dbname); } catch (Exception m) {}
			}
		}
		return msg;
	}	



	/**
	 * Archive launch that also passes a dir, which the thread writes to a ":archive" side file
	 * before loading.
	 */
	private static void doArchive( 
		String dbname,
		String installationRoot,
		String currUpdateFile,
		DataDir newdir,
		OpsClient o,
		String action,
		LockClient lockClient,
		String userKey
	){
		Thread t = new BatchArchiveThread( dbname, installationRoot, 
								currUpdateFile, newdir, o, 
								action, lockClient, userKey );
		t.start();
	}

	/**
	 * The overload both update methods use: with no dir, the thread only loads currUpdateFile into
	 * the archive.
	 */
	private static void doArchive( 
		String dbname,
		String installationRoot,
		String currUpdateFile, 
		OpsClient o,
		String action,
		LockClient lockClient,
		String userKey
	){
		Thread t = new BatchArchiveThread( dbname, installationRoot, 
								currUpdateFile, o, action, lockClient, userKey );
		t.start();
	}
}

/*
 * Runs on its own thread to load an update file that was already written into the archive database
 * paired with the source database. It takes the archive's update lock by polling, with no limit on
 * attempts. It can write an optional dir to a side file, switches the archive into update mode,
 * and runs the add. It then switches back to normal mode and releases the lock.
 */
package ORG.fenrotra.mantisbase.util;

import ORG.fenrotra.ber.BufferedBerStream;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.lock.LockClient;
import ORG.fenrotra.lock.LockResponse;
import ORG.fenrotra.opserve.tty.OpsClient;

import java.io.BufferedOutputStream;

/**
 * this thread manages all the actions necessary to update a local
 * archive from the dir passed to it.
 **/

public class BatchArchiveThread extends Thread {

/**
 * Only "corc3" and "Portal" have an archive mapping in run; any other name makes the thread end at
 * once.
 */
String dbname;
String installationRoot;
String currUpdateFile;
DataDir newdir;
OpsClient o;
String action;
LockClient lockClient;
String userKey;

	public BatchArchiveThread(
		
		String dbname,
		String installationRoot,
		String currUpdateFile,
		DataDir newdir,
		OpsClient o,
		String action,
		LockClient lockClient,
		String userKey
	){
		this.dbname = dbname;
		this.installationRoot = installationRoot;
		this.currUpdateFile = currUpdateFile;
		this.newdir = newdir;
		this.o = o;
		this.action = action;
		this.lockClient = lockClient;
		this.userKey = userKey;
	}

	public BatchArchiveThread(
		String dbname,
		String installationRoot,
		String currUpdateFile, 
		OpsClient o,
		String action,
		LockClient lockClient,
		String userKey
	){
		this.dbname = dbname;
		this.installationRoot = installationRoot;
		this.currUpdateFile = currUpdateFile;
		// A null newdir makes run skip writing the ":archive" side file and just load
		// currUpdateFile.
		this.newdir = null;
		this.o = o;
		this.action = action;
		this.lockClient = lockClient;
		this.userKey = userKey;
	}
/**
 * waits for the archive lock, then loads the update file into the archive database.
 **/

	public void run(){
		BufferedBerStream berStream = null;
		BufferedOutputStream berout = null;
		DataDir dir = null;
		String archDbName = null;

		if (dbname.equals("corc3")) archDbName = "corc3_arch";
		else if (dbname.equals("Portal")) archDbName = "Portal_archive";
		// Unknown databases are skipped quietly, with no lock taken and no command run.
		if (archDbName == null) return;

		LockResponse lr = null;
		
		// sleeps before each attempt, including the first
		while(lr == null || lr.status != 0) {
			try {
				Thread.sleep(1000);
			}
			catch(Exception e) {
			}
			lr = lockClient.lock(userKey, "updatedb:" + archDbName, 
										"User is updating " + archDbName);
		}
		
		if (newdir != null){
			// Field id 0 is set on the dir before it is written out to the side file.
			newdir.setFldid( 0 );
			newdir.writeToFile( currUpdateFile + ":archive" );
		}
			
		o.execCmd( "update -t zbase updatemode " + archDbName );
		MBUtil.exec( archDbName, 
					installationRoot,
					currUpdateFile, "add");
		// Normal mode is restored and the lock released in the order the commands run, with no
		// exception handling, so a failure in exec leaves both states unchanged.
		o.execCmd("update -t zbase normalmode " + archDbName);
		lr = lockClient.unlock(userKey, "updatedb:" + archDbName);
	}
}

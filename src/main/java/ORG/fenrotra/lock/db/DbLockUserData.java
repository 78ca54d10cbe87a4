/*
 * Holds one session's state for the lock database: the session id, the DbResults summaries waiting
 * for getDbResults, and the LockResult record sets with their names in order of use. Result sets
 * are capped at the two most recently added, while DbLock adds and removes summaries directly.
 * Disk writing and reading delegate to each stored LockResult.
 */
package ORG.fenrotra.lock.db;

import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.db.DbUserData;
import ORG.fenrotra.log.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** 
  Maintain the per session information required by the search engine.
**/
public class DbLockUserData extends DbUserData {
	String sessionId;
	String autho;
	Hashtable dbResults;  // hitlist name -> DbResults[]
	Hashtable resultSets;  // hitlist name -> LockResult
	/**
	 * Result-set names from least to most recently added; the first element is the one evicted.
	 */
	Vector resultSetNames;  //String
	/**
	 * Read by the private reconnect check in DbLock; true from construction.
	 */
	boolean allowReconnectAttempt;

	public DbLockUserData() {}

	public DbLockUserData(String s, Object access) {
		this(s, access, null);
	}

	public DbLockUserData(String s, Object access, Log userlog) {
		sessionId = s;
		dbResults = new Hashtable(10);
		resultSets = new Hashtable(10);
		resultSetNames = new Vector(10);
		log = userlog;
		this.access = (AccessClient) access;
		allowReconnectAttempt = true;
	}

	/*
	** Public methods
	*/
	// Only the two most recent result sets are kept.
	public final void addResults(String hitlistName, LockResult searchResults) {
		resultSetNames.removeElement(hitlistName);
		resultSetNames.addElement(hitlistName);
		resultSets.put(hitlistName, searchResults);
		if( resultSetNames.size() > 2 ) {
			String oldName = (String) resultSetNames.firstElement();
			resultSetNames.removeElementAt(0);
			resultSets.remove(oldName);
		}
	}

	public final LockResult getResults(String hitlistName) {
		return (LockResult) resultSets.get(hitlistName);
	}

	/**
	 * Removes the name from both the order list and the map; a null name is ignored.
	 */
	public final void deleteResults(String hitlistName) {
		if( hitlistName == null ) return;
		int i = resultSetNames.indexOf(hitlistName);
		if( i != -1 ) resultSetNames.removeElementAt(i);
		resultSets.remove(hitlistName);
	}

	public synchronized void writeToDisk(ObjectOutputStream os) throws IOException {
		Enumeration enumer = resultSets.elements();
		while (enumer.hasMoreElements()) {
			LockResult rro = (LockResult) enumer.nextElement();
			rro.writeToDisk(os);
		}
	}

	/**
	 * Reads into the sets already held, in the table's enumeration order; it creates no new ones.
	 */
	public synchronized void readFromDisk(ObjectInputStream is)
		throws IOException, ClassNotFoundException {
		Enumeration enumer = resultSets.elements();
		while (enumer.hasMoreElements()) {
			LockResult rro = (LockResult) enumer.nextElement();
			rro.readFromDisk(is);
		}
	}
}

/*
 * Holds the outcome of one lock server request as a single record with a posting count fixed at
 * construction. getRecords gives the record out once and then clears it, and the disk methods
 * store nothing.
 */
package ORG.fenrotra.lock.db;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LockResult {
  static final boolean debug = false;
	
  int postings;
  DataDir record;

  LockResult() {}

  LockResult(int postings, DataDir record) {
	this.postings = postings;
	this.record = record;
  }

  int postings() {
	return postings;
  }

  boolean deleteOK(String hitlist) {
	return true;
  }

  String getOrigHitlistName() {
		return null;
  }

  // The record can be returned only once.
  BerString[] getRecords(String hitlist, int startPoint, int numRecs,
						 Object userData, DbLock db) throws Exception {
	// startPoint, numRecs and the other arguments are not used; whatever range is asked for, the
	// whole one-element array is returned.
	if( record == null ) return null;
	BerString returnData[] = new BerString[] { new BerString(record) };
	record = null;
	return returnData;
  }

  public synchronized void writeToDisk(ObjectOutputStream os) throws IOException {
  }

  public synchronized void readFromDisk(ObjectInputStream is)
	throws IOException, ClassNotFoundException {
  }

}

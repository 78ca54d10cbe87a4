package ORG.fenrotra.db;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.z39.DbPresentData;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.client.Z39present;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A result set that lives on the remote server under the same name as here; only its size is
 * kept. Records are presented straight from the remote set.
 */
class RemoteResult {
    int postings;

    RemoteResult() {
    }

    RemoteResult(int postings) {
	this.postings = postings;
    }

    /** The remote set is this set's own, so deleting it is always fine. */
    boolean deleteOK(String hitlist) {
	return true;
    }

    /** Not a sorted view of another set. */
    String getOrigHitlistName() {
	return null;
    }

    /**
     * Presents numRecs records from startPoint (1-based) of the remote set named hitlist. Returns
     * null when none came back.
     */
    Object[] getRecords(String hitlist, int startPoint, int numRecs,
			String elementSetName, String syntax,
			Object userData, DbRemoteZ db)
	throws Diagnostic1, Exception
    {
	Z39present present = new Z39present(((DbRemoteZUserData) userData).zsession);
	BerString req = present.Request(0, hitlist, startPoint, numRecs,
					elementSetName, syntax);
	present.Response(db.sendRequest(userData, req));
	if (present.errorCode != 0)
	    throw new Diagnostic1(present.errorCode, present.errorMsg);
	if (present.records == null || present.records.length == 0)
	    return null;
	DbPresentData[] records = new DbPresentData[present.records.length];
	for (int i = 0; i < records.length; i++) {
	    records[i] = new DbPresentData(null, present.records[i]);
	    records[i].recordSyntax = present.recordSyntax[i];
	}
	return records;
    }

    /** Already unsorted. */
    RemoteResult unsort(String hitlist) {
	return this;
    }

    synchronized public void writeToDisk(ObjectOutputStream os)
	throws IOException
    {
    }

    synchronized public void readFromDisk(ObjectInputStream is)
	throws IOException, ClassNotFoundException
    {
    }
}

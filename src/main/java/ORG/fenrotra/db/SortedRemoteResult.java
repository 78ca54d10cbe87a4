/*
 * Keeps a sorted view of a remote result set as an array of SortResult entries whose offsets point
 * into the original server-side hitlist. Records are fetched in sorted order by requesting them
 * one at a time at those offsets. getRecords maps a 1-based position in the sorted order to a
 * present request on origHitlist. deleteOK and unsort tie release of the result to that original
 * name. The disk methods page the sorted array out and back in after the inherited state.
 */
package ORG.fenrotra.db;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.z39.DbPresentData;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.Z39session;
import ORG.fenrotra.z39.client.Z39present;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class SortedRemoteResult extends RemoteResult {
    private static final boolean debug = false;
    /**
     * sorted[i] is the i-th record in sorted order; its offset is its 0-based position in the
     * original result.
     */
    SortResult sorted[];
    String origHitlist;

    SortedRemoteResult() {
    }

    SortedRemoteResult(SortResult sorted[], String origHitlist) {
	super(sorted.length);
	this.sorted = sorted;
	this.origHitlist = origHitlist;
    }

    boolean deleteOK(String hitlist) {
	if (hitlist.equals(origHitlist)) return true;
	return false;
    }

    String getOrigHitlistName() {
	return origHitlist;
    }

    /**
     * Returns up to numRecs records starting at 1-based startPoint, stopping early at the end of
     * sorted, so fewer or none may come back.
     */
    Object[] getRecords(String hitlist, int startPoint,
			int numRecs, String elementSetName, String syntax,
			Object userData, DbRemoteZ db)
	throws ORG.fenrotra.z39.Diagnostic1, Exception
    {
	DbRemoteZUserData data = (DbRemoteZUserData) userData;
	Z39session zsession = ((DbRemoteZUserData) userData).zsession;
	Z39present present = new Z39present(zsession);
	int numToGet;

	int numReceived = 0;
	int savedRecs = 0;
	int recOffset = 0;
	boolean logMsgs = false;
	if (logMsgs = data.log.traceOn(8))
	    data.log.println("SortedRemoteResult.getRecords",
			    "In sortedRemote.getRecords: startpt: "+startPoint+
			    " numRecs: "+numRecs+" hitlist: "+hitlist+
			    " origHitList: "+origHitlist);
			
	DbPresentData[] records = new DbPresentData[numRecs];
	startPoint--;
	if (logMsgs)
	    for (int i = 0; i < sorted.length; i++)
		data.log.println("Sorted("+i+") = "+sorted[i]);
	while ((numRecs > 0) && (startPoint < sorted.length)) {
	    // E.g. startPoint 3 becomes index 2; if sorted[2].offset is 9, present asks for position
	    // 10.
	    int realSp = sorted[startPoint].offset + 1;
	    if (logMsgs)
		data.log.println("Realsp: "+realSp);

	    // Each request fetches a single record at that entry's offset, so numRecs sorted records
	    // cost numRecs round trips.
	    numToGet = 1;

	    if (logMsgs)
		data.log.println("Calling present for : realStart: "+
				realSp+" numToGet: "+numToGet+" syntax: "+syntax);
	    BerString req = present.Request(0, origHitlist,
					    realSp, numToGet,
					    elementSetName, syntax);
	    present.Response(db.sendRequest(userData, req));
	    if (logMsgs)
		data.log.println("Got back "+present.numberOfRecordsReturned+
				 " records"+" numRecieved count:"+numReceived);
	    if (present.records != null)
		for (int jj = 0; jj < present.records.length; jj++) {
		    DbPresentData pdata = new DbPresentData(null, present.records[jj]);
		    pdata.recordSyntax = present.recordSyntax[jj];
		    records[recOffset++] = pdata;
		}
	    numReceived += present.numberOfRecordsReturned;
	    // An error code raises Diagnostic1 after this response's records are stored, discarding
	    // what was gathered.
	    if (present.errorCode != 0) {
		data.log.println("SortedRemoteResult.getRecords",
				 "Present had error: throw diagnostic1. "+
				 "Error Code: "+present.errorCode+" msg: "+
				 present.errorMsg);
		throw new Diagnostic1(present.errorCode, present.errorMsg);
	    }
	    numRecs -= numToGet;
	    startPoint += numToGet;
	}
	// Null when nothing came back; otherwise the array is cut to the filled prefix, e.g. 5 asked
	// but 3 received gives a 3-element array.
	if (numReceived == 0)
	    records = null;
	else if (numReceived != records.length) {
	    if (logMsgs) data.log.println("records.length = "+records.length);
	    DbPresentData[] t = new DbPresentData[numReceived];
	    System.arraycopy(records, 0, t, 0, numReceived);
	    records = t;
	    if (logMsgs)
		data.log.println("copied OK");
	}
	return records;
    }

    RemoteResult unsort(String hitlist) {
	// Unsorting is allowed only under the original hitlist name and yields a plain RemoteResult
	// with the same posting count; any other name gets null.
	if (deleteOK(hitlist)) return new RemoteResult(postings);
	return null;
    }

    synchronized public void writeToDisk(ObjectOutputStream os)
	throws IOException
    {
	super.writeToDisk(os);
	// The sorted array is written after the inherited state and released from memory; readFromDisk
	// reads in the same order and skips the stream when the array is still present.
	if ((os == null) || (sorted == null)) return;
	os.writeObject(sorted);
	sorted = null;
    }

    synchronized public void readFromDisk(ObjectInputStream is)
	throws IOException, ClassNotFoundException
    {
	super.readFromDisk(is);
	if (sorted != null) return;
	sorted = (SortResult[]) is.readObject();
    }

}

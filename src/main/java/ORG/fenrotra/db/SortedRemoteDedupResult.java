/*
 * Holds a sorted remote result set in which duplicate records are folded under one representative
 * each, and fetches those duplicates from the server on demand. The constructor takes the
 * deduplicated sort output. It keeps the representatives in the inherited sorted array, and keeps
 * the duplicates, trimmed by the retention criteria, in a parallel array with the same indexing.
 * readDuplicates and hasDuplicates take a 1-based record number into that array. The disk methods
 * write the duplicates after the inherited state and read them back in the same order.
 */
package ORG.fenrotra.db;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.z39.DbPresentData;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.DuplicateCriteria;
import ORG.fenrotra.z39.Z39session;
import ORG.fenrotra.z39.client.Z39present;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class SortedRemoteDedupResult extends SortedRemoteResult {
    private static final boolean debug = false;
    /**
     * duplicates[i] belongs to sorted[i]; it stays null when that entry had no duplicate list, and
     * may be an empty array when retention trimmed everything.
     */
    SortResult duplicates[][];
    /**
     * Counts representatives plus every duplicate before trimming; e.g. three entries, one with
     * four duplicates, gives 7.
     */
    int totalpostings;
    DuplicateCriteria criteria;

    SortedRemoteDedupResult() {
    }

    SortedRemoteDedupResult(DedupedSort deduped[],
			    DuplicateCriteria dupCriteria,
			    String origHitlist) {
	postings = deduped.length;
	criteria = dupCriteria;
	sorted = new SortResult[deduped.length];
	duplicates = new SortResult[deduped.length][];
	this.origHitlist = origHitlist;
	float divisor = 0;
	totalpostings = 0;
	// retention type 2: retentionValue is a percentage
	if (criteria.retentionType == 2 &&
	    (criteria.retentionValue > 0))
	    divisor = criteria.retentionValue / (float) 100.0;
	// make duplicate array and count number of postings in resultset
	for (int i=0;i<deduped.length;i++) {
	    sorted[i] = deduped[i].sortResult;
	    totalpostings++;
	    if (deduped[i].duplicateRecords != null) {
		// Counted before setSize below, so duplicates dropped by retention still count toward
		// totalpostings.
		totalpostings += deduped[i].duplicateRecords.size();
		// A retentionValue of zero or less keeps all duplicates; otherwise it caps them, either as
		// a percentage (type 2) or as a plain count. For 50 percent and 7 duplicates, 7 * 0.5 =
		// 3.5 truncates to keep 3.
		if (criteria.retentionValue > 0) {
		    int numToKeep;
		    if (divisor != 0) // percent
			numToKeep = (int) (deduped[i].duplicateRecords.size() * 
					   divisor);
		    else
			numToKeep = criteria.retentionValue;
		    if (deduped[i].duplicateRecords.size() > numToKeep) {
			deduped[i].duplicateRecords.setSize(numToKeep);
		    }
		}
		duplicates[i] = new SortResult[deduped[i].duplicateRecords.size()];
		for (int j=0;j<deduped[i].duplicateRecords.size();j++) {
		    duplicates[i][j] =
			(SortResult) deduped[i].duplicateRecords.elementAt(j);
		}
	    }
	}
    }

    /**
     * Fetches all kept duplicates of one record with one present request per duplicate against
     * origHitlist; the hitlist argument is only logged.
     */
    Object[] readDuplicates(String hitlist, int startPoint,
			    String elementSetName, String syntax,
			    Object userData, DbRemoteZ db)
	throws ORG.fenrotra.z39.Diagnostic1, Exception
    {
	DbRemoteZUserData data = (DbRemoteZUserData) userData;
	Z39session zsession = ((DbRemoteZUserData) userData).zsession;
	Z39present present = new Z39present(zsession);

	int numReceived = 0;
	int savedRecs = 0;
	int recOffset = 0;
	int numRecs = 1;
	boolean logMsgs = false;

	if (logMsgs = data.log.traceOn(8))
	    data.log.println("SortedRemoteDedupResult.getRecords",
			    "In sortedRemote.getRecords: startpt: "+startPoint+
			    " numRecs: "+numRecs+" hitlist: "+hitlist+
			    " origHitList: "+origHitlist);

	// The record number is 1-based, and the duplicates entry for it must be non-null, as
	// hasDuplicates reports.
	startPoint--;

	numRecs = duplicates[startPoint].length;
			
	DbPresentData[] records = new DbPresentData[numRecs];
	if (logMsgs)
	    for (int i = 0; i < duplicates[startPoint].length; i++)
		data.log.println("readDuplicate for recno: "+startPoint+"("+i+") = "+
				 duplicates[startPoint][i]);
	int dupOffset = 0;
	while (numRecs > 0) {
	    // SortResult offsets are 0-based positions in the original result set, while present
	    // positions start at 1.
	    int realSp = duplicates[startPoint][dupOffset].offset + 1;
	    if (logMsgs)
		data.log.println("Realsp: "+realSp);
	    if (logMsgs)
		data.log.println("SortedRemoteDedup-Calling present for  : realStart: "+
				realSp+" numToGet: "+1+" syntax: "+syntax);
	    BerString req = present.Request(0, origHitlist,
					    realSp, 1,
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
	    // Records from this response are already stored when an error code raises Diagnostic1, and
	    // everything gathered so far is discarded.
	    if (present.errorCode != 0) {
		data.log.println("SortedRemoteDedupResult.readDups",
				 "Present had error: throw diagnostic1. "+
				 "Error Code: "+present.errorCode+" msg: "+
				 present.errorMsg);
		throw new Diagnostic1(present.errorCode, present.errorMsg);
	    }
	    numRecs--;
	    dupOffset++;
	}
	// No records yields null rather than an empty array; a short count cuts the array to the
	// filled prefix.
	if (numReceived == 0)
	    records = null;
	else if (numReceived != records.length) {
	    if (logMsgs)
		data.log.println("records.length = "+records.length);
	    DbPresentData[] t = new DbPresentData[numReceived];
	    System.arraycopy(records, 0, t, 0, numReceived);
	    records = t;
	    if (logMsgs)
		data.log.println("copied OK");
	}
	return records;
    }

    /**
     * Also true for an entry trimmed to zero duplicates, since only a null entry reports none.
     */
    boolean hasDuplicates(int recordnumber) {
	if (duplicates[recordnumber-1] != null)
	    return true;
	return false;
    }

    RemoteResult unsort(String hitlist) {
	// Only the original hitlist name gets an unsorted result, sized by totalpostings so it covers
	// the duplicates too; any other name gets null.
	if (deleteOK(hitlist)) return new RemoteResult(totalpostings);
	return null;
    }

    synchronized public void writeToDisk(ObjectOutputStream os)
	throws IOException
    {
	super.writeToDisk(os);
	// The duplicates are written after the inherited state and then dropped from memory until
	// readFromDisk reloads them in the same order.
	if ((os == null) || (duplicates == null)) return;
	os.writeObject(duplicates);
	duplicates = null;
    }

    synchronized public void readFromDisk(ObjectInputStream is)
	throws IOException, ClassNotFoundException
    {
	super.readFromDisk(is);
	// An array still in memory means nothing was paged out, so the stream is not read.
	if (duplicates != null) return;
	duplicates = (SortResult[][]) is.readObject();
    }

}

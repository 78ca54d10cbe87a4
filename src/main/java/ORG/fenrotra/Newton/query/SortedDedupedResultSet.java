/*
 * Builds a sorted result set in which each entry also carries the record offsets of its
 * duplicates, trimmed by the retention rule in a DuplicateCriteria. The constructor copies each
 * DedupedSort's sort result into list and its duplicate offsets into duplicates. Each entry has a
 * cursor in previousDup: lastDup rewinds it, previousDup steps it forward, and getDupRecno sets it
 * to a position. writeToDisk and readFromDisk spill and restore the duplicate arrays after the
 * parent's state, so reads must follow the same order as writes.
 */
package ORG.fenrotra.Newton.query;

import ORG.fenrotra.db.DedupedSort;
import ORG.fenrotra.db.SortResult;
import ORG.fenrotra.z39.DuplicateCriteria;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Holds a deduplicated, sorted result set.
 */

public class SortedDedupedResultSet extends SortedResultSet {
    /**
     * duplicates[i] holds the kept duplicate offsets for list[i], or null when that entry had
     * none; previousDup[i] is the read cursor for that row.
     */
    int[][] duplicates;
    int[] previousDup;
    int totalpostings;
    public DuplicateCriteria criteria;

    public SortedDedupedResultSet(DedupedSort[] deduped,
			DuplicateCriteria dupCriteria, ResultSet origResults) {
	this.origResults = origResults;
	previous = 0;
	criteria = dupCriteria;
	list = new SortResult[deduped.length];
	duplicates = new int[deduped.length][];
	previousDup = new int[deduped.length];
	int numToKeep;
	float divisor = 0;
	totalpostings = 0;
	// retention type 2 keeps a percentage of the duplicates
	if (criteria.retentionType == 2 &&
		criteria.retentionValue > 0) {
	    // For example, a value of 25 gives 0.25, so 10 duplicates keep (int)2.5 = 2 and 3
	    // duplicates keep 0.
	    divisor = criteria.retentionValue / 100f;
	}
	for (int i = 0; i < deduped.length; i++) {
	    list[i] = deduped[i].sortResult;
	    ++totalpostings;
	    if (deduped[i].duplicateRecords != null) {
		// This is added before trimming, so totalpostings counts every duplicate found, not only
		// the ones kept.
		totalpostings += deduped[i].duplicateRecords.size();
        	if (criteria.retentionValue > 0) {
		    if (divisor != 0) {
		    	numToKeep = (int) (deduped[i].duplicateRecords.size() *
					   divisor);
		    } else {
			// Any other retention type with a positive value is a fixed count: a value of 3 keeps
			// the first 3 duplicates.
			numToKeep = criteria.retentionValue;
		    }
		    // This trims the caller's duplicateRecords in place; a retentionValue of zero or less
		    // keeps them all.
		    if (deduped[i].duplicateRecords.size() > numToKeep)
			deduped[i].duplicateRecords.setSize(numToKeep);
		}
		duplicates[i] = new int[deduped[i].duplicateRecords.size()];
		for (int j = 0; j < deduped[i].duplicateRecords.size(); j++)
		    duplicates[i][j] = ((SortResult)deduped[i]
					.duplicateRecords.elementAt(j)).offset;
	    }
	}
    }

    public int lastDup(int recno)
    {
	// Rewinds entry recno to its first duplicate and returns that duplicate's offset.
	previousDup[recno] = 0;
	return previousDup(recno);
    }

    public int previousDup(int recno)
    {
	// Returns -1 when the entry has no duplicates or the cursor is past the last one.
	if (duplicates[recno] == null ||
		previousDup[recno] >= duplicates[recno].length)
	    return -1;
	return duplicates[recno][previousDup[recno]++];
    }

    public int getDupRecno(int recno, int offset)
    {
	// offset is used directly as a zero-based index into the duplicates, with no base-1
	// adjustment.
	previousDup[recno] = offset;
	return previousDup(recno);
    }

    public int countDups(int recno)
    {
	return (duplicates[recno] != null) ? duplicates[recno].length : 0;
    }

    public String toString()
    {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < list.length; i++) {
	    sb.append("list[" + i + "]=" + list[i] + "\n");
	    if (duplicates[i] != null)
		for (int j = 0; j < duplicates[i].length; j++)
		    sb.append(" duplicate[" + j + "]: " + duplicates[i][j] +
			      "\n");
	}
	return sb.toString();
    }

    public Object clone()
    {
	DedupedSort[] d = new DedupedSort[list.length];
	for (int i = 0; i < d.length; i++) {
	    d[i] = new DedupedSort(list[i].offset, list[i].reclen);
	    if (duplicates[i] != null)
		for (int j = 0; j < duplicates[i].length; j++)
		    d[i].addDuplicate(duplicates[i][j]);
	}
	SortedDedupedResultSet copy = new SortedDedupedResultSet(d, criteria,
		(ResultSet)origResults.clone());
	// The constructor may trim again under the same criteria, so the original arrays are copied
	// over to keep the copy identical; the copy's cursors start at zero.
	for (int i = 0; i < duplicates.length; i++)
	    copy.duplicates[i] = (duplicates[i] != null) ?
		duplicates[i].clone() : null;
	return copy;
    }

    public synchronized void writeToDisk(ObjectOutputStream os)
	throws IOException
    {
	super.writeToDisk(os);
	// After a write the arrays are dropped to free memory, so a second write finds null and writes
	// nothing more.
	if (os == null || duplicates == null) return;
	os.writeObject(duplicates);
	os.writeObject(previousDup);
	duplicates = null;
	previousDup = null;
    }

    public synchronized void readFromDisk(ObjectInputStream is)
	throws IOException, ClassNotFoundException
    {
	super.readFromDisk(is);
	// Arrays still in memory mean nothing was written for them, so nothing is read.
	if (duplicates != null) return;
	duplicates = (int[][])is.readObject();
	previousDup = (int[])is.readObject();
    }
}

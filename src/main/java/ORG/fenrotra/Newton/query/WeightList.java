package ORG.fenrotra.Newton.query;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
  * Interface to a WeightList result set.  The records are ordered by
  * descending rank weight.
  */
public class WeightList extends ResultSet
{
    ResultSet result;
    Weight list[];
    long[] weights;
    int[] recnums;
    int previous;

    WeightList(int startSize) {

        list = new Weight[startSize];
    }

   /**
     * Get the number of records in the result set.
     *
     * @return  Number of records in result set.
     */
    public int count() { return result.count(); }

   /**
     * Set the result set to the last record for backward iteration.
     *
     * @return  The last record in the result set.
     */
    public int last()
    {
        previous = 0;
        return previous();
    }

   /**
     * Get the previous record in the result set.
     *
     * @return  The previous record in the result set.
     */
    public int previous()
    {
        // recnums exists only after finished() has run.
        if (previous >= recnums.length) return -1;
        return recnums[previous++];
    }

   /**
     * Get the particular record of the result set
     *
     * @return  That recno
     */
    public int getRecno(int offset) {
        offset--;       // offset comes base(1)
        previous = offset;
        return previous();
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        return sb.toString();
    }

    ResultSet truncated() { // This result set cannot support paging
        return this;
    }

    void setResult(ResultSet result) { this.result = result; }

    RecList getRecList() {
        return result.getRecList();
    }

    public long[] getRankScores() {
	return weights;
    }

    private int count = 0;
    private boolean sorted = false;
    private long cutOff = Long.MAX_VALUE;

    /**
     * Keeps the highest list.length scores. While filling, cutOff tracks the lowest score seen.
     * Once the list is full, only scores above cutOff enter: the list is sorted once, in
     * descending order, and each insertion drops the last entry and reuses its Weight object.
     */
    void addWeight(long score, int resultRec, byte[] restrictor) {
	if (count < list.length) {
	    list[count] = new Weight(score, resultRec, restrictor);
	    if (score < cutOff) cutOff = score;
	    ++count;
	} else if (cutOff < score) {
	    if (!sorted) {
		doSort();
		sorted = true;
	    }
	    // A new top score shifts every entry right by one.
	    if (list[0].weight < score) {
		Weight save = list[list.length - 1];
		System.arraycopy(list, 0, list, 1, list.length - 1);
		save.reset(score, resultRec, restrictor);
		list[0] = save;
	    } else if (list[list.length - 2].weight > score) {
		list[list.length - 1].reset(score, resultRec, restrictor);
	    } else {
		// Binary search for the insertion point
		int first = 0, last = list.length;
		int middle = (first + last + 1)/2;
		long cmp; 
		for (middle = (first + last + 1)/2; middle != first &&
			middle != last; middle = (first + last + 1)/2) {
		    if ((cmp=list[middle].weight - score) == 0) {
			first = last = middle;
		    } else if (cmp > 0)
			first = middle;
		    else last = middle;
		}
		Weight save = list[list.length - 1];
		System.arraycopy(list, middle, list, middle + 1,
				list.length - middle - 1);
		save.reset(score, resultRec, restrictor);
		list[middle] = save;
	    }
	    cutOff = list[list.length - 1].weight;
	}
    }

    void summarizeRestrictors() {
        for (int i = 0; i < list.length; i++) {
            // Slots past count are still null until finished() trims the array.
            if (list[i] == null) break;
	    restrictSummary.addEntry(list[i].restrictor);
	}
    }

    /**
     * Trims the list to count, sorts it, and copies it into parallel weights/recnums arrays. After
     * this, list is null and only those arrays are read.
     */
    void finished() {
	if (count < list.length) {
	    Weight[] tw = new Weight[count];
	    System.arraycopy(list, 0, tw, 0, count);
	    list = tw;
	}
	if (!sorted) doSort();
        weights = new long[list.length];
        recnums = new int[list.length];
        for (int i = 0; i < list.length; i++) {
            weights[i] = list[i].weight;
            recnums[i] = list[i].recnum;
        }
        list=null;
    }

    /**
     * Shell sort, in descending weight order, with gaps 1, 4, 13, 40 and so on. For N=100 the
     * passes use h=13, 4, 1. Indexes i and j are 1-based, mapping to list[i-1]. Every slot must be
     * non-null, which holds because the list is sorted only when full or after trimming.
     */
    void doSort() {
	int N = list.length;
	int h;
	for (h = 1; h <= N/9; h = 3*h+1);
	for ( ; h > 0; h /= 3) {
	    for (int i = h+1; i <= N; i++) {
	        // Simple insertion sort which hopefully won't take long since all
		// the elements in the array should be close to sorted order already.
		Weight w = list[i-1]; int j = i;
		while (j > h && list[j-h-1].weight < w.weight) {
		    list[j-1] = list[j-h-1];
		    j -= h;
		}
		list[j-1] = w;
	    }
	}
    }

    public Object clone() {
	WeightList w = new WeightList(list == null ? 0 : list.length);
	if (list != null) System.arraycopy(list, 0, w.list, 0, list.length);
	w.recnums = recnums;
	w.weights = weights;
	w.result = (ResultSet) result.clone();
	return w;
    }

    public synchronized void writeToDisk(ObjectOutputStream os)
	throws IOException
    {
	super.writeToDisk(os);
	result.writeToDisk(os);
	if (os == null || recnums == null) return;
	// Writes in the order superclass, result, recnums, weights, and readFromDisk reads in the same
	// order. A null recnums marks the data as written out.
	os.writeObject(recnums);
	os.writeObject(weights);
	recnums = null;
	weights = null;
    }

    public synchronized void readFromDisk(ObjectInputStream is)
	throws IOException, ClassNotFoundException
    {
	super.readFromDisk(is);
	result.readFromDisk(is);
	if (recnums != null) return;
	recnums = (int[])is.readObject();
	weights = (long[])is.readObject();
    }
}

package ORG.fenrotra.Newton.query;

import ORG.fenrotra.db.SortResult;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Interface to a sorted result set.
 */
public class SortedResultSet extends ResultSet
{
	SortResult[] list;
	ResultSet origResults;
	int previous;

    /**
	 * Creates an empty sorted result set.
     */
    public SortedResultSet() {}

    /**
	 * Creates a result set with sorted records.
     *
	 * @param sorted    the array of sorted records.
	 * @param origResults  the original result set that was sorted.
     */
    public SortedResultSet(SortResult[] sorted, ResultSet origResults)
    {
	list = sorted;
	this.origResults = origResults;
	previous = 0;
    }

   /**
     * Get the number of records in the result set.
     *
     * @return	Number of records in result set.
     */
    public int count()
    {
	return list.length;
    }

   /**
     * Set the result set to the last record for backward iteration.
     *
     * @return	The last record in the result set.
     */
    public int last()
    {
	// The cursor walks list forward from index 0 even though these methods are named
	// last/previous.
	previous = 0;
	return previous();
    }
 
   /**
     * Get the previous record in the result set.
     *
     * @return	The previous record in the result set.
     */
    public int previous()
    {
	// Returns -1 once the cursor is past the end of the list.
	if (previous >= list.length) return -1;
	return list[previous++].offset;
    }

   /**
     * Get the particular record of the result set
     *
     * @return	That recno
     */
    public int getRecno(int offset) {
	// An offset of 1 selects list[0].
	offset--;	// offset comes base(1)
	previous = offset;      
	return previous();
    }

    public String toString()
    {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < list.length; i++) {
	    sb.append("list[" + i + "]=" + list[i] + "\n");
	}
	return sb.toString();
    }

    ResultSet truncated() {	// This result set cannot support paging
	return this;
    }

    RecList getRecList() {
	return origResults.getRecList();
    }

    public ResultSet unsort() {
	return origResults;
    }

    /**
     * The copy is a new array holding the same SortResult elements.
     */
    public Object clone()
    {
	SortResult[] t = new SortResult[list.length];
	System.arraycopy(list, 0, t, 0, list.length);
	return new SortedResultSet(t, (ResultSet)origResults.clone());
    }

    public synchronized void writeToDisk(ObjectOutputStream os)
	throws IOException
    {
	super.writeToDisk(os);
	origResults.writeToDisk(os);
	// Writes in the order superclass, origResults, list, and readFromDisk reads in the same order.
	// A null list marks the data as written out, and readFromDisk loads it only while list is
	// null.
	if (os == null || list == null) return;
	os.writeObject(list);
	list = null;
    }

    public synchronized void readFromDisk(ObjectInputStream is)
	throws IOException, ClassNotFoundException
    {
	super.readFromDisk(is);
	origResults.readFromDisk(is);
	if (list != null) return;
	list = (SortResult[])is.readObject();
    }
}

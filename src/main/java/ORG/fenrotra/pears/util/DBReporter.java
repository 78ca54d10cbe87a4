package ORG.fenrotra.pears.util;

/**
 * The figures of one database (or partition) that the loader and the validator report: records,
 * terms, posting lists and the regions of its five files (data = hedr, indx = the term index,
 * misc = hdir, post and pdir).
 */
public class DBReporter
{
	private int numRecs, numTerms, numPostingsLists;
	private int numDataRegions, numIndxRegions, numMiscRegions, blocksize;

	public DBReporter(int numRecs, int numTerms, int numPostingsLists, int numDataRegions,
		int numIndxRegions, int numMiscRegions, int blocksize)
	{
		this.numRecs = numRecs;
		this.numTerms = numTerms;
		this.numPostingsLists = numPostingsLists;
		this.numDataRegions = numDataRegions;
		this.numIndxRegions = numIndxRegions;
		this.numMiscRegions = numMiscRegions;
		this.blocksize = blocksize;
	}

	public int getNumRecs() { return numRecs; }
	public int getNumTerms() { return numTerms; }
	public int getNumPostingsLists() { return numPostingsLists; }
	/** All regions of the five files. */
	public int getNumRegions() { return numDataRegions + numIndxRegions + numMiscRegions; }
	public int getNumDataRegions() { return numDataRegions; }
	public int getNumIndxRegions() { return numIndxRegions; }
	public int getNumMiscRegions() { return numMiscRegions; }
	public int getBlocksize() { return blocksize; }

	public String toString()
	{
		return numRecs + " records, " + numTerms + " terms, " + numPostingsLists + " posting lists, "
			+ getNumRegions() + " regions of " + blocksize + " bytes";
	}
}

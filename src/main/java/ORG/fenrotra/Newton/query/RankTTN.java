/*
 * Weights each term by its own weight times the record count over its posting count, then by 1 +
 * ln(extensions), read from a table below 256.
 */
package ORG.fenrotra.Newton.query;

import ORG.fenrotra.Newton.db.NewtonDatabase;

class RankTTN extends Rank {
	private static final boolean debug = false;
	
	private static final boolean lotsaDebug = false;
	
	public RankData term(RecListTerm term) {
		try {
			return(new RankData((long)(((Double)term.o).doubleValue() * weights[term.numExtensions()])));
		} catch (ArrayIndexOutOfBoundsException e) {
			// Extension counts of 256 or more miss the table and use the same formula directly.
			return(new RankData((long)(((Double)term.o).doubleValue() * (1.0+Math.log(term.numExtensions())))));
		}
	}
		
	public void termInit(RecListTerm term, NewtonDatabase db) {
		largest = db.getLargestRecordNumber();
		// E.g. weight 2, largest record 1000 and 10 postings give 200; with 3 extensions term then
		// scores 200 times about 2.099, truncated to 419.
		term.o = new Double(term.weight()*((double)largest/(double)term.num_postings));
	}
	
	public long rank() {
		return rankTree.rank(this).score();
	}
	
	// precomputed 1 + ln(extensions) for small extension counts
	private static double[] weights = new double[256];
	static {
		for (int i = 0; i < 256; i++)
			weights[i] = 1.0+Math.log(i);
	}
}

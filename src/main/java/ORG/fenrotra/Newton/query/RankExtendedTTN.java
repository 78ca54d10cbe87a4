/*
 * Adds proximity to the weighted term ranking: rank packs three parts into one long. Ordering by
 * that long compares the extension count in the top byte first, then how close the hits lie, then
 * the base score in the low 31 bits. The prox data is loaded in init with key "2" and read from
 * the rank tree for each record.
 */
package ORG.fenrotra.Newton.query;

import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.Newton.db.Prox;

class RankExtendedTTN extends RankTTN {
	private static final boolean debug = false;
	Prox prox;
	public void init(NewtonDatabase db, Query101 rankComp, RecList tree,
                     RecList resultTree) {
		super.init(db,rankComp,tree,resultTree);
		prox = db.getProx(String.valueOf(2));
	}
	
	public long rank() {
		long scoreP3, scoreP2, scoreP1;
		java.util.BitSet bits;
		bits = rankTree.getProxInfo(prox,null);
		scoreP3 = (long)rankTree.rank(this).doublescore();
		scoreP1 = (scoreP3>>56) & 0x7F; //high byte has number of extensions
		if (scoreP1 > 1) {
			try {
				int i, size, lastbit = 0;
				scoreP2 = Integer.MAX_VALUE;
				// Finds the smallest gap between consecutive set positions, stopping early at 1;
				// any exception leaves the worst gap.
				for (i = 0, size = bits.size(); i < size; i++) {
					if (bits.get(i)) {
						if (lastbit > 0) {
							scoreP2 = Math.min(scoreP2,i-lastbit);
							if (scoreP2 == 1) break;
						}
						lastbit = i;
					}
				}
			} catch (Exception e) {scoreP2 = Integer.MAX_VALUE;}
		} else scoreP2 = 0;
		scoreP2 = scoreP2 ^ 0xFFFFFFFF; //invert so smaller distances score higher
		// Only 23 bits of the inverted gap are kept: e.g. gap 3 gives 0x7FFFFC, the worst gap
		// gives 0, and the single-extension case gives 0x7FFFFF, the highest.
		return ((scoreP1&0x7F)<<56) | ((scoreP2&0x7FFFFFL)<<32) | (scoreP3 &0x7FFFFFFF);
	}
	
	public RankData term(RecListTerm term) {
		RankData r = super.term(term);
		//single terms are always treated as having one extension
		r.setScore(0x0100000000000000L | (r.score() & 0x7FFFFFFFL));
		return r;
	}
	
	public Prox proxData(NewtonDatabase db) {
		return prox;
	}
}

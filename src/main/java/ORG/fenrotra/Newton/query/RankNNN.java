/*
 * Ranks by extension count alone: each term scores the number of its extensions, and rank returns
 * whatever the rank tree computes from those term scores.
 */
package ORG.fenrotra.Newton.query;

import ORG.fenrotra.Newton.db.NewtonDatabase;

class RankNNN extends Rank {
	private static final boolean debug = false;
	
	public void init(NewtonDatabase db, Query101 rankComp, RecList tree,
                     RecList resultTree) {
		super.init(db,rankComp,tree,resultTree);
	}
	
	public long rank() {
		RankData value = rankTree.rank(this);
		return value.score();
	}
	
	public RankData term(RecListTerm term) {
		return new RankData(term.numExtensions());
	}
}

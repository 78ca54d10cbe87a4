/*
 * Ranks records by a restrictor value instead of term weights. init takes the attribute string
 * from the rank tree term or, failing that, from the "attrs" value in the properties section named
 * by the term. It falls back to a dummy restrictor when none is found or any exception occurs.
 */
package ORG.fenrotra.Newton.query;

import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.Newton.db.Restrictor;
import ORG.fenrotra.util.RichProperties;
import ORG.fenrotra.z39.Diagnostic1;

class RankRestrictor extends Rank {
	private static final boolean debug = false;
	
	private Restrictor restrictor;
	
	public void init(NewtonDatabase db, Query101 rankComp, RecList tree,
                     RecList resultTree) {
		super.init(db,rankComp,tree,resultTree);
		try {
			String	attrs = null;
			if (rankTree instanceof RecListTerm) {
				if (rankTree.attributes != null) 
					attrs = rankTree.attributes;
				else {
					String section = ((RecListTerm)rankTree).term();
					final RichProperties props = db.getRichProperties();
					attrs = props.getValue(section,"attrs");
				}
			}
			restrictor = db.getRestrictor(null,attrs,null);
			if (restrictor == null) restrictor = new dummyRestrictor();
		} catch (Diagnostic1 d) {
			restrictor = new dummyRestrictor();
		} catch (Exception e) {
			restrictor = new dummyRestrictor();
		}
		// Clearing rankTree makes getWeightArray rank on the result tree, so rank reads each
		// record's restrictor value in step with that walk.
		rankTree = null;
	}
	
	public long rank() {
		return resultTree.nextRestrictorValue(restrictor);
	}
	
	public boolean restData() {return true;}
}

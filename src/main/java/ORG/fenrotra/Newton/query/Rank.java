/*
 * Base ranker that scores each record of a result list and collects the scores in a WeightList
 * bounded by a document limit. init reads the limits. getWeightArray then walks the result tree,
 * matches each record against the rank tree and calls rank. Subclasses override rank; the base
 * version scores every record 0. term, termInit, proxData and restData are hooks with neutral
 * defaults.
 */
package ORG.fenrotra.Newton.query;

import ORG.fenrotra.Newton.db.DbOutOfSyncException;
import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.Newton.db.Prox;
import ORG.fenrotra.Newton.db.RestrictorSummary;
import ORG.fenrotra.db.Db;

import java.io.IOException;

public class Rank {
	private static final boolean debug = false;
	public int largest;
	public int docLimit;
	public int scoreLimit;
	
	public RecList rankTree;
	public RecList resultTree;
	
	public ResultSet resultSet;
	
	public void init(NewtonDatabase db, Query101 rankComp, RecList rankTree, RecList resultTree) {
		QueryComponent qc;
		int use;
		docLimit = Db.getGlobals().getIntValue("maxRankPostings",1000);
		
		this.rankTree = rankTree;
		this.resultTree = resultTree;
		largest = db.getLargestRecordNumber();
		
		// Use 1 sets a minimum score. Use 2 can only lower the document limit, which starts at the
		// global "maxRankPostings" (1000 when unset). Other uses are ignored.
		while ((qc = rankComp.nextLimit()) != null) {
			use = Integer.parseInt(qc.modifier());
			switch (use) {
				case 1:
					scoreLimit = Integer.parseInt(qc.str());
					break;
				case 2:
					docLimit = Math.min(Integer.parseInt(qc.str()),docLimit);
					break;
				default:
					break;
			}
		}
	}
	
	public WeightList getWeightArray(RestrictorSummary summary)
	throws DbOutOfSyncException, IOException {

		long   score;
		WeightList  ww = new WeightList(docLimit);
		int		resultRec;
		// Starting above the largest record number forces the rank tree to advance for the first
		// result record.
		int		rankRec = largest + 1;
		byte[]	restrictor = null;
		
		if (rankTree==null) rankTree = resultTree;
		BitSet result = new BitSet(largest,resultTree.postings());
		
		while ((resultRec = resultTree.nextRecno()) != -1) {
			// The record joins the result set before the score check, so records dropped by
			// scoreLimit still count as results.
			result.set(resultRec);
			
			if (rankTree != resultTree) {
				try {   
					while (rankRec > resultRec) rankRec = rankTree.nextRecno(resultRec);
				} catch (IOException ioe) {rankRec = -1;}
			} else rankRec = resultRec;
			
			if (summary != null)
				restrictor = resultTree.nextRestValue();

			if (rankRec == resultRec) {
				score = rank();
			} else score = 0;
			
			if (scoreLimit != 0 && score < scoreLimit) {
				continue;
			}
			
			ww.addWeight(score, resultRec, restrictor);
		}
		resultSet = result;
		ww.setResult(resultSet);
		if (ww.count()>0)
			ww.restrictSummary = summary;
		else
			ww.restrictSummary = null;
		if (ww.restrictSummary != null && resultTree.hasRestrictors())
			ww.summarizeRestrictors();
		return ww;
	}
	
	public RankData term(RecListTerm term) {
		return new RankData(0);
	}
	public void termInit(RecListTerm term, NewtonDatabase db) {}
	public long rank() {return 0;}
	public Prox proxData() {return null;}
	public boolean restData() {return false;}
}

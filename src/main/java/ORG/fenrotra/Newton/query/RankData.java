/*
 * Holds a summed score for combining query parts: and and or add the other score into this one and
 * return it, e.g. 3 and 4 gives 7, while not keeps the left score unchanged.
 */
package ORG.fenrotra.Newton.query;

public class RankData {
	protected long score;
	
	public RankData() {}
	public RankData(long score) { this.score = score; }
	
	public void setScore(long score) { this.score = score; }
	public long score() {return score;}
	public double doublescore() {return (double)score;}
	
	public RankData and(RankData other) {
		score += other.score();
		return this;
	}
	
	public RankData or(RankData other) {
		score += other.score();
		return this;
	}
	
	public RankData not(RankData other) {
		return this;
	}
	
	public String toString() {
		return "RankData score="+score;
	}
}

/*
 * Holds a floating-point rank score. Both and and or add the other RankData's doublescore into
 * this one, not returns this unchanged, and score truncates toward zero into a long.
 */
package ORG.fenrotra.Newton.query;

public class DoubleRankData extends RankData {
  protected double doublescore;

  public DoubleRankData(double init_score) {
    doublescore = init_score;
  }

  public void setDoubleScore(double init_score) {
    doublescore = init_score;
  }

    public double doublescore() {
      return doublescore;
    }
    public long score() {
      return (long) doublescore;
    }

  public RankData and(RankData b) {
    doublescore += b.doublescore();
    return this;
  }

  public RankData or(RankData b) {
    doublescore += b.doublescore();
    return this;
  }

  public RankData not(RankData b) {
    return this;
  }

  public String toString() {
    return "DoubleRankData doublescore="+doublescore;
  }
}

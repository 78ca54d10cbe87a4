package ORG.fenrotra.Newton.query;

/**
 * ATC ranking: the term weights of ATN, cosine-normalised: the record scores the sum of its
 * weights over their length (the square root of the sum of their squares), times 1000 to keep
 * three decimals in the whole-number score. A record holding more of the query's terms, in more
 * even weights, scores higher.
 */
class RankATC extends RankATN {

	double recordScore(double[] weights) {
		double squares = 0;
		for (int i = 0; i < weights.length; i++)
			squares += weights[i] * weights[i];
		return (squares == 0) ? 0 : 1000 * super.recordScore(weights) / Math.sqrt(squares);
	}
}

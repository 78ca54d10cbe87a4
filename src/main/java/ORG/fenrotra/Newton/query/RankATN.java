package ORG.fenrotra.Newton.query;

import java.util.Vector;

/**
 * ATN ranking: each query term a record holds weighs its augmented frequency, 0.5 + 0.5 *
 * extensions / the most extensions of any query term in the record, times TTN's term weight
 * (rarer terms weigh more); the record scores the sum of its weights, not normalised.
 */
class RankATN extends RankTTN {

	public RankData term(RecListTerm term) {
		return new Terms(term.numExtensions(), ((Double)term.o).doubleValue());
	}

	/**
	 * The record's score from the weights of its terms.
	 */
	double recordScore(double[] weights) {
		double sum = 0;
		for (int i = 0; i < weights.length; i++)
			sum += weights[i];
		return sum;
	}

	/**
	 * The extensions and term weights of the query terms a record holds; and and or gather them
	 * (a side without terms adds none), not keeps this side. The score is worked out once every
	 * term is in.
	 */
	class Terms extends RankData {
		Vector extensions = new Vector(), termWeights = new Vector();

		Terms(int extensions, double termWeight) {
			this.extensions.addElement(new Integer(extensions));
			termWeights.addElement(new Double(termWeight));
		}

		public RankData and(RankData other) {
			if (other instanceof Terms) {
				extensions.addAll(((Terms)other).extensions);
				termWeights.addAll(((Terms)other).termWeights);
			}
			return this;
		}

		public RankData or(RankData other) {
			return and(other);
		}

		public double doublescore() {
			int most = 1;
			for (int i = 0; i < extensions.size(); i++)
				most = Math.max(most, ((Integer)extensions.elementAt(i)).intValue());
			double[] weights = new double[extensions.size()];
			for (int i = 0; i < weights.length; i++)
				weights[i] = (0.5 + 0.5 * ((Integer)extensions.elementAt(i)).intValue() / most)
					* ((Double)termWeights.elementAt(i)).doubleValue();
			return recordScore(weights);
		}

		public long score() {
			return (long)doublescore();
		}
	}
}

/*
 * Holds a rank score together with a record number and restrictor bytes. reset overwrites all
 * three fields, so a holder can reuse one instance in place of allocating a new one.
 */
package ORG.fenrotra.Newton.query;

import java.io.Serializable;

class Weight implements Serializable {
    protected long weight;
    protected int recnum;
    protected byte[] restrictor;
    
    final int recnum() { return recnum; }
    final byte[] restrictor() { return restrictor; }
    final long weight() { return weight; }

    Weight(long weight, int recnum, byte[] restrictor) {
	    this.weight = weight;
	    this.recnum = recnum;
	    this.restrictor = restrictor;
    }

    void reset(long weight, int recnum, byte[] restrictor) {
	    this.weight = weight;
	    this.recnum = recnum;
	    this.restrictor = restrictor;
    }

    /**
     * Compares by weight only, ignoring recnum and restrictor: weights 5 and 9 give -1, and equal
     * weights give 0 even for different records.
     */
    int compareTo(Weight w) {
	long l = w.weight();
	if (weight == l) return 0;
	else return (weight < l) ? -1 : 1;
    }

    public String toString() {
        return "Weight: weight=" + weight + "; recnum=" + recnum +
	   "; rest=" + restrictor + '\n';
    }
}

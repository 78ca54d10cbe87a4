package ORG.fenrotra.Newton.query;

import ORG.fenrotra.Newton.db.DbOutOfSyncException;
import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.Newton.db.Prox;
import ORG.fenrotra.Newton.db.Restrictor;
import ORG.fenrotra.Newton.db.RestrictorSummary;
import ORG.fenrotra.z39.TermComponentPostings;

import java.io.IOException;

/**
 * The records in both lists where an occurrence of the left term and one of the right term meet
 * the proximity rule, e.g. "2=@1" (the right word right after the left one) or "2=3" (within three
 * words either way).
 */
class RecListProx extends RecList {

    RecList left;

    RecList right;

    Prox prox;

    /**
     * The positions of the occurrences that met the rule in the current record.
     */
    java.util.BitSet matched;

    /**
     * Set once the right list has been read for the first time.
     */
    private boolean started;

    RecListProx(RecList r1, RecList r2, String prox, NewtonDatabase db) {
        left = r1;
        right = r2;
        this.prox = db.getProx(prox);
        num_postings = Math.min(r1.postings(), r2.postings());
        termCount = r1.termCount + r2.termCount;
    }

    int nextRecno() throws DbOutOfSyncException, IOException {
        return recNo = find(left.nextRecno());
    }

    int nextRecno(int n) throws DbOutOfSyncException, IOException {
        return recNo = find(left.nextRecno(n));
    }

    /**
     * From left record r down, the first record both lists hold whose occurrences are near
     * enough.
     */
    private int find(int r) throws DbOutOfSyncException, IOException {
        while (r != -1) {
            if (!started || right.recNo > r) {
                right.nextRecno(r);
                started = true;
            }
            if (right.recNo == -1) {
                return -1;
            }
            if (right.recNo < r) {
                r = left.nextRecno(right.recNo);
            }
            else if (near()) {
                return r;
            }
            else {
                r = left.nextRecno();
            }
        }
        return -1;
    }

    private boolean near() {
        java.util.BitSet b1 = left.getProxInfo(prox, null);
        java.util.BitSet b2 = right.getProxInfo(prox, null);
        matched = new java.util.BitSet();
        if (b1 == null || b2 == null) {
            return false;
        }
        for (int p1 = b1.nextSetBit(0); p1 >= 0; p1 = b1.nextSetBit(p1 + 1)) {
            for (int p2 = b2.nextSetBit(0); p2 >= 0; p2 = b2.nextSetBit(p2 + 1)) {
                if (prox.compare(p1, p2) == 0) {
                    matched.set(p1);
                    matched.set(p2);
                }
            }
        }
        return !matched.isEmpty();
    }

    /**
     * The positions that met the rule, so an enclosing proximity node (a phrase of three words,
     * say) measures from them.
     */
    public java.util.BitSet getProxInfo(Prox piece, java.util.BitSet bs) {
        if (matched == null) {
            return bs;
        }
        if (bs == null) {
            return (java.util.BitSet) matched.clone();
        }
        bs.or(matched);
        return bs;
    }

    public RankData rank(Rank rankClass) {
        RankData d = left.rank(rankClass);
        return (d != null) ? d.and(right.rank(rankClass)) : right.rank(rankClass);
    }

    public byte[] nextRestValue() {
        return left.nextRestValue();
    }

    public int nextRestrictorValue(Restrictor r) {
        return left.nextRestrictorValue(r);
    }

    boolean addSummaryEntry(RestrictorSummary r) {
        return left.addSummaryEntry(r);
    }

    boolean hasRestrictors() {
        return left.hasRestrictors() || right.hasRestrictors();
    }

    void restrict(RecList rest, int operator) {
        left.restrict(rest, operator);
        right.restrict(rest, operator);
    }

    public TermComponentPostings[] getTermComponentPostings() {
        if (termComponentPostings == null) {
            termComponentPostings = RecListOr.join(left.getTermComponentPostings(),
                right.getTermComponentPostings());
        }
        return termComponentPostings;
    }

    /**
     * A side that reduces to stop words leaves the other one alone.
     */
    RecList optimize(Rank rankMethod, Prox proxPiece, boolean restData)
        throws DbOutOfSyncException, IOException {
        left = left.optimize(rankMethod, proxPiece, restData);
        right = right.optimize(rankMethod, proxPiece, restData);
        if (left == null || right == null) {
            return (left == null) ? right : left;
        }
        return this;
    }

    void cleanUp() {
        left.cleanUp();
        right.cleanUp();
    }

    void uninit() {
        left.uninit();
        right.uninit();
    }
}

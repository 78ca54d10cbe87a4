package ORG.fenrotra.Newton.query;

import ORG.fenrotra.Newton.db.DbOutOfSyncException;
import ORG.fenrotra.Newton.db.Prox;
import ORG.fenrotra.Newton.db.Restrictor;
import ORG.fenrotra.Newton.db.RestrictorSummary;
import ORG.fenrotra.z39.TermComponentPostings;

import java.io.IOException;

/**
 * The records of the left list that are not in the right one, highest first. The per-record
 * methods read the left list.
 */
class RecListNot extends RecList {

    RecList left;

    RecList right;

    /**
     * Set once the right list has been read for the first time.
     */
    private boolean started;

    RecListNot(RecList r1, RecList r2) {
        left = r1;
        right = r2;
        num_postings = r1.postings();
        termCount = r1.termCount + r2.termCount;
    }

    int nextRecno() throws DbOutOfSyncException, IOException {
        return recNo = skip(left.nextRecno());
    }

    int nextRecno(int n) throws DbOutOfSyncException, IOException {
        return recNo = skip(left.nextRecno(n));
    }

    /**
     * Steps the left list past the records the right list holds, starting at r.
     */
    private int skip(int r) throws DbOutOfSyncException, IOException {
        while (r != -1) {
            if (!started || right.recNo > r) {
                right.nextRecno(r);
                started = true;
            }
            if (right.recNo != r) {
                break;
            }
            r = left.nextRecno();
        }
        return r;
    }

    public RankData rank(Rank rankClass) {
        return left.rank(rankClass);
    }

    public java.util.BitSet getProxInfo(Prox piece, java.util.BitSet bs) {
        return left.getProxInfo(piece, bs);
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
        return left.hasRestrictors();
    }

    void restrict(RecList rest, int operator) {
        left.restrict(rest, operator);
    }

    public TermComponentPostings[] getTermComponentPostings() {
        if (termComponentPostings == null) {
            termComponentPostings = RecListOr.join(left.getTermComponentPostings(),
                right.getTermComponentPostings());
        }
        return termComponentPostings;
    }

    /**
     * A left side of stop words leaves nothing; a right side of stop words excludes nothing.
     */
    RecList optimize(Rank rankMethod, Prox prox, boolean restData)
        throws DbOutOfSyncException, IOException {
        left = left.optimize(rankMethod, prox, restData);
        right = right.optimize(rankMethod, prox, restData);
        if (left == null || right == null) {
            return left;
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

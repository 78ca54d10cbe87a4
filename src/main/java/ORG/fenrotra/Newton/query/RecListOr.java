package ORG.fenrotra.Newton.query;

import ORG.fenrotra.Newton.db.DbOutOfSyncException;
import ORG.fenrotra.Newton.db.Prox;
import ORG.fenrotra.Newton.db.Restrictor;
import ORG.fenrotra.Newton.db.RestrictorSummary;
import ORG.fenrotra.z39.TermComponentPostings;

import java.io.IOException;

/**
 * Union of the child lists, walked through the head/next chain. Records come out highest first,
 * each once; the per-record methods read the children positioned on the current record.
 */
class RecListOr extends RecList {

    /**
     * Set once the children have been read for the first time.
     */
    private boolean started;

    RecListOr() {
    }

    RecListOr(RecList l1, RecList l2) {
        l1.next = l2;
        l2.next = null;
        init(l1);
    }

    RecListOr(RecList[] lx) {
        for (int i = 0; i < lx.length; i++) {
            lx[i].next = (i + 1 < lx.length) ? lx[i + 1] : null;
        }
        init(lx[0]);
    }

    /**
     * Takes the chain starting at lx as the children. The sum of their postings bounds the
     * union.
     */
    void init(RecList lx) {
        head = lx;
        num_postings = 0;
        for (RecList l = head; l != null; l = l.next) {
            num_postings += l.postings();
            termCount += l.termCount;
            tail = l;
        }
    }

    /**
     * Moves every child still on the current record (all of them at the start) to its next record
     * at or below n, or simply its next one when n is -1, and returns the highest of them.
     */
    private int advance(int n) throws DbOutOfSyncException, IOException {
        int max = -1;
        for (RecList l = head; l != null; l = l.next) {
            if (!started || (l.recNo != -1 && (l.recNo == recNo || (n != -1 && l.recNo > n)))) {
                if (n == -1) {
                    l.nextRecno();
                }
                else {
                    l.nextRecno(n);
                }
            }
            if (l.recNo > max) {
                max = l.recNo;
            }
        }
        started = true;
        return recNo = max;
    }

    int nextRecno() throws DbOutOfSyncException, IOException {
        if (started && recNo == -1) {
            return -1;
        }
        return advance(-1);
    }

    int nextRecno(int n) throws DbOutOfSyncException, IOException {
        if (started && recNo == -1) {
            return -1;
        }
        return advance(n);
    }

    public RankData rank(Rank rankClass) {
        RankData listWeight = null;
        for (RecList l = head; l != null; l = l.next) {
            if (l.recNo == recNo) {
                RankData d = l.rank(rankClass);
                if (listWeight == null) {
                    listWeight = d;
                }
                else if (d != null) {
                    listWeight.or(d);
                }
            }
        }
        return (listWeight != null) ? listWeight : new RankData(0L);
    }

    public java.util.BitSet getProxInfo(Prox piece, java.util.BitSet bs) {
        for (RecList l = head; l != null; l = l.next) {
            if (l.recNo == recNo) {
                bs = l.getProxInfo(piece, bs);
            }
        }
        return bs;
    }

    /**
     * The first child on the current record, or null.
     */
    private RecList current() {
        for (RecList l = head; l != null; l = l.next) {
            if (l.recNo == recNo) {
                return l;
            }
        }
        return null;
    }

    public byte[] nextRestValue() {
        RecList l = current();
        return (l != null) ? l.nextRestValue() : null;
    }

    public int nextRestrictorValue(Restrictor r) {
        RecList l = current();
        return (l != null) ? l.nextRestrictorValue(r) : 0;
    }

    boolean addSummaryEntry(RestrictorSummary r) {
        RecList l = current();
        return (l != null) && l.addSummaryEntry(r);
    }

    boolean hasRestrictors() {
        for (RecList l = head; l != null; l = l.next) {
            if (l.hasRestrictors()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A restrictor is a property of the record, so filtering every child filters the union.
     */
    void restrict(RecList rest, int operator) {
        for (RecList l = head; l != null; l = l.next) {
            l.restrict(rest, operator);
        }
    }

    public TermComponentPostings[] getTermComponentPostings() {
        if (termComponentPostings == null) {
            for (RecList l = head; l != null; l = l.next) {
                termComponentPostings = join(termComponentPostings, l.getTermComponentPostings());
            }
        }
        return termComponentPostings;
    }

    static TermComponentPostings[] join(TermComponentPostings[] a, TermComponentPostings[] b) {
        if (a == null || b == null) {
            return (a == null) ? b : a;
        }
        TermComponentPostings[] t = new TermComponentPostings[a.length + b.length];
        System.arraycopy(a, 0, t, 0, a.length);
        System.arraycopy(b, 0, t, a.length, b.length);
        return t;
    }

    /**
     * Optimizes the children and drops those that reduce to stop words. No child left gives null
     * and a single one is returned in place of this node.
     */
    RecList optimize(Rank rankMethod, Prox prox, boolean restData)
        throws DbOutOfSyncException, IOException {
        RecList first = null, last = null, nextL;
        for (RecList l = head; l != null; l = nextL) {
            nextL = l.next;
            RecList o = l.optimize(rankMethod, prox, restData);
            if (o == null) {
                continue;
            }
            o.next = null;
            if (first == null) {
                first = o;
            }
            else {
                last.next = o;
            }
            last = o;
        }
        if (first == null || first.next == null) {
            return first;
        }
        termCount = 0;
        init(first);
        return this;
    }

    void cleanUp() {
        for (RecList l = head; l != null; l = l.next) {
            l.cleanUp();
        }
    }

    void uninit() {
        for (RecList l = head; l != null; l = l.next) {
            l.uninit();
        }
    }
}

/*
 * Intersects child record lists that are chained through head and next. The node's size estimate
 * is the smallest child posting count, and setSeed moves a child with the fewest postings to the
 * head. Records come out in descending order: nextRecno takes a candidate from the head, and
 * nextRecno(int) makes every child seek to it, lowering the candidate and restarting from the head
 * whenever a child lands below it, until all children agree or one runs out.
 */
package ORG.fenrotra.Newton.query;

import ORG.fenrotra.Newton.db.DbOutOfSyncException;
import ORG.fenrotra.Newton.db.Prox;

import java.io.IOException;

class RecListAnd extends RecListOr {

    private static final boolean debug = false;

    RecListAnd(RecList l1, RecList l2) {

        super(l1, l2);
        // An intersection cannot be larger than its smaller operand, so that count is used as the
        // estimate.
        num_postings = Math.min(l1.postings(), l2.postings());
    }

    RecListAnd(RecList[] lx) {

        super(lx);
        num_postings = Integer.MAX_VALUE;
        for (RecList l = head; l != null; l = l.next) {
            num_postings = Math.min(num_postings, l.postings());
        }
    }

    RecListAnd() {

    }

    /**
     * Rebuilds the node around the chain starting at lx, recomputing the minimum count and tail,
     * then reseeds the head.
     */
    void init(RecList lx) {

        head = lx;
        num_postings = Integer.MAX_VALUE;
        for (RecList l = head; l != null; l = l.next) {
            num_postings = Math.min(num_postings, l.postings());
            tail = l;
        }
        setSeed();
    }

    /**
     * E.g. with candidate 50, a child that lands on 42 makes 42 the new candidate and the scan
     * restarts; once every child sits on 42, 42 is returned. Any child reaching -1 ends the whole
     * intersection.
     */
    int nextRecno(int next) throws DbOutOfSyncException, IOException {

        for (RecList l = head; l != null;) {
            RecList nextL = l.next;
            while (l.recNo != next) {
                l.nextRecno(next);
                if (l.recNo == -1) {
                    return recNo = -1;
                }
                if (l.recNo < next) {
                    next = l.recNo;
                    nextL = head; // must keep seeking ...
                    break;
                }
            }
            l = nextL;
        }
        return recNo = next;
    }

    int nextRecno() throws DbOutOfSyncException, IOException {

        int next = head.nextRecno();
        if (next == -1) {
            return recNo = next;
        } else {
            return nextRecno(next);
        }
    }

    public RankData rank(Rank rankClass) {

        // Rank data of all children is merged with and, starting from the head's.
        RankData listWeight = head.rank(rankClass);
        for (RecList l = head.next; l != null; l = l.next) {
            listWeight.and(l.rank(rankClass));
        }
        return listWeight;
    }

    RecList optimize(Rank rankMethod, Prox proxPiece, boolean restData) throws DbOutOfSyncException, IOException {

        RecList r = super.optimize(rankMethod, proxPiece, restData);
        // Reseeds after the inherited optimize, so the head again has the fewest postings.
        setSeed();
        return r;
    }

    /**
     * Example: the chain A(10), B(5), C(20) becomes B, A, C.
     */
    void setSeed() {

        int minPost = Integer.MAX_VALUE;
        RecList last = head;
        for (RecList l = head; l != null; l = l.next) {
            if (l.num_postings < minPost) {
                if (l != head) {
                    last.next = head;
                    RecList savedHeadnext = head.next;
                    head.next = l.next;
                    head = l;
                    l.next = savedHeadnext;
                }
                minPost = l.num_postings;
            }
            last = l;
        }
    }
}

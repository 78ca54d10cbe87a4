package ORG.fenrotra.Newton.query;

import ORG.fenrotra.Newton.db.DbOutOfSyncException;
import ORG.fenrotra.Newton.db.List;
import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.Newton.db.Prox;
import ORG.fenrotra.Newton.db.Restrictor;
import ORG.fenrotra.Newton.db.RestrictorSummary;
import ORG.fenrotra.Newton.db.Term;

import java.io.IOException;
import java.util.Vector;

/**
 * Leaf of the query tree: the postings of one index term, highest record first. A leaf without a
 * term (nothing matched) yields no records. Restrictors attached by restrict() filter the
 * postings.
 */
class RecListTerm extends RecList {

    /**
     * Rank data the Rank class keeps for this term (RankTTN stores the term weight here).
     */
    Object o;

    NewtonDatabase db;

    Term term;

    List list;

    int termWeight = 1;

    /**
     * Restrictor nodes (RecLists whose helper is a RestrictorTerm) and their operators, 1 AND or
     * 3 NOT; null until restrict() is called.
     */
    Vector restrictions;

    Vector restrictOps;

    private RecListTerm() {
    }

    RecListTerm(NewtonDatabase db, String originalStr, Term term, String attributes,
        Object userObject) throws DbOutOfSyncException, IOException {
        this.db = db;
        this.term = term;
        this.originalTerm = originalStr;
        this.attributes = attributes;
        termCount = 1;
        if (term != null) {
            // postings() reads the term's region, which getList hands back
            num_postings = Math.max(term.postings(), 0);
            list = db.getList(term);
        }
    }

    String term() {
        return (term != null) ? term.term() : originalTerm;
    }

    int numExtensions() {
        return (list != null) ? list.numExtensions(null) : 0;
    }

    int weight() {
        return termWeight;
    }

    void incrTermWeight() {
        termWeight++;
    }

    void resetList() throws DbOutOfSyncException, IOException {
        recNo = -1;
        if (list != null) {
            list.resetList();
        }
    }

    int getRecno(int offset) throws DbOutOfSyncException, IOException {
        return recNo = (list != null) ? list.getRecno(offset) : -1;
    }

    int nextRecno() throws DbOutOfSyncException, IOException {
        if (list == null) {
            return recNo = -1;
        }
        int r = list.nextRecno();
        while (r != -1 && !passes()) {
            r = list.nextRecno();
        }
        return recNo = r;
    }

    int nextRecno(int n) throws DbOutOfSyncException, IOException {
        if (list == null) {
            return recNo = -1;
        }
        int r = list.nextRecno(n);
        while (r != -1 && !passes()) {
            r = list.nextRecno();
        }
        return recNo = r;
    }

    /**
     * Whether the current posting meets every attached restrictor.
     */
    private boolean passes() {
        if (restrictions == null) {
            return true;
        }
        for (int i = 0; i < restrictions.size(); i++) {
            RestrictorTerm r = (RestrictorTerm) ((RecList) restrictions.elementAt(i)).helper;
            boolean match = r.matches(list);
            if (((Integer) restrictOps.elementAt(i)).intValue() == 3 ? match : !match) {
                return false;
            }
        }
        return true;
    }

    boolean hasRestrictors() {
        return term != null && term.hasRestrictors();
    }

    void restrict(RecList rest, int operator) {
        if (restrictions == null) {
            restrictions = new Vector();
            restrictOps = new Vector();
        }
        restrictions.addElement(rest);
        restrictOps.addElement(new Integer(operator));
    }

    public RankData rank(Rank rankClass) {
        return rankClass.term(this);
    }

    public byte[] nextRestValue() {
        return (list != null) ? list.nextRestrictor() : null;
    }

    public int nextRestrictorValue(Restrictor r) {
        return (list != null) ? list.nextRestrictorValue(r) : 0;
    }

    boolean addSummaryEntry(RestrictorSummary r) {
        if (list == null || !hasRestrictors()) {
            return false;
        }
        list.addRestrictorSummary(r);
        return true;
    }

    public java.util.BitSet getProxInfo(Prox piece, java.util.BitSet bs) {
        return (list != null) ? list.getProxInfo(piece, bs) : bs;
    }

    /**
     * Lets the rank method set up its per-term data.
     */
    RecList optimize(Rank rankMethod, Prox prox, boolean restData)
        throws DbOutOfSyncException, IOException {
        if (rankMethod != null) {
            rankMethod.termInit(this, db);
        }
        return this;
    }

    void cleanUp() {
        if (list != null) {
            list.cleanUp();
        }
        if (term != null) {
            term.cleanUp();
        }
    }

    /**
     * A copy positioned before its first record, over a copy of the list.
     */
    public Object clone() {
        RecListTerm t = new RecListTerm();
        t.db = db;
        t.term = term;
        t.list = (list != null) ? (List) list.clone() : null;
        t.originalTerm = originalTerm;
        t.attributes = attributes;
        t.num_postings = num_postings;
        t.termCount = termCount;
        t.termWeight = termWeight;
        t.o = o;
        t.restrictions = restrictions;
        t.restrictOps = restrictOps;
        return t;
    }
}

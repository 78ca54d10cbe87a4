package ORG.fenrotra.Newton.query;

import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.Newton.db.RestrictorSummary;
import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.TermComponentPostings;
import ORG.fenrotra.z39.oclcUserInformation8;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * The records a search found. last() gives the first record to present and previous() each one
 * after it; for plain results that is highest record number first, for ranked ones highest
 * score first.
 */
public abstract class ResultSet {

    RestrictorSummary restrictSummary;

    TermComponentPostings[] componentPostings;

    public abstract int count();

    public abstract int last();

    public abstract int previous();

    /**
     * The record at offset (1 is the first) in presentation order, or -1.
     */
    public int getRecno(int offset) {
        int recno = last();
        while (--offset > 0 && recno != -1) {
            recno = previous();
        }
        return recno;
    }

    /**
     * Only ranked results have scores.
     */
    public long[] getRankScores() {
        return null;
    }

    public RestrictorSummary getRestrictorSummary() {
        return restrictSummary;
    }

    /**
     * The postings count of each term of the query, as found when the search ran.
     */
    public TermComponentPostings[] getTermComponentPostings() {
        return componentPostings;
    }

    abstract RecList getRecList();

    abstract ResultSet truncated();

    public abstract Object clone();

    /**
     * Subclasses write their records after this and drop them from memory; this part holds
     * nothing of its own.
     */
    public synchronized void writeToDisk(ObjectOutputStream os) throws IOException {
    }

    public synchronized void readFromDisk(ObjectInputStream is)
        throws IOException, ClassNotFoundException {
    }

    /**
     * Runs the Type-1 query rpn: builds the query tree, then ranks the records when
     * additionalSearchInfo is an oclcUserInformation8 naming a ranking this engine has, or else
     * collects them in a BitSet (record numbers, which outlive an update). The text query, when
     * there is one, has already been parsed into rpn by the caller; a rank query that came as text
     * (DbDemo sends its query text) is not RPN, so the search's own query ranks. When summary is
     * given it is filled from the records found.
     */
    public static ResultSet doSearch(NewtonDatabase db, String query, DataDir rpn,
        RestrictorSummary summary, Hashtable map, Object additionalSearchInfo, AccessClient access)
        throws IOException, Diagnostic1 {
        if (rpn == null) {
            throw new Diagnostic1(108, "missing query");
        }
        Query101 q = new Query101(rpn, db, access);
        RecList tree = RecList.BuildQueryTree(db, q, map, access);
        Rank rank = null;
        Query101 rankQuery = q;
        RecList rankTree = null;
        if (additionalSearchInfo instanceof oclcUserInformation8) {
            oclcUserInformation8 oclc8 = (oclcUserInformation8) additionalSearchInfo;
            rank = getRank(oclc8.rankingAlgorithm());
            if (rank != null && oclc8.rankQuery() != null && oclc8.rankQuery().child() != null) {
                rankQuery = new Query101(oclc8.rankQuery(), db, access);
                rankTree = RecList.BuildQueryTree(db, rankQuery, map, access)
                    .finalChecks(db, access, rank, rank.restData());
            }
        }
        tree = tree.finalChecks(db, access, rank, summary != null);

        ResultSet result;
        if (tree == null) { // the whole query was stop words
            result = new BitSet(db.getLargestRecordNumber(), 0);
        }
        else if (rank != null) {
            rank.init(db, rankQuery, rankTree, tree);
            WeightList ww = rank.getWeightArray(summary);
            ww.finished();
            result = ww;
        }
        else {
            BitSet bs = new BitSet(db.getLargestRecordNumber(), tree.postings());
            int recno;
            while ((recno = tree.nextRecno()) != -1) {
                bs.set(recno);
                if (summary != null) {
                    tree.addSummaryEntry(summary);
                }
            }
            bs.restrictSummary = summary;
            result = bs.truncated();
        }
        if (tree != null) {
            result.componentPostings = tree.getTermComponentPostings();
            tree.cleanUp();
        }
        if (rankTree != null && rankTree != tree) {
            rankTree.cleanUp();
        }
        return result;
    }

    /**
     * The Rank class of a ranking OID: TTN, extended TTN, restrictor, ATC, NNN and ATN. Unknown
     * OIDs search unranked.
     */
    static Rank getRank(String oid) {
        if ("1.2.840.10003.6.1000.17.1".equals(oid)) {
            return new RankTTN();
        }
        if ("1.2.840.10003.6.1000.17.2".equals(oid)) {
            return new RankExtendedTTN();
        }
        if ("1.2.840.10003.6.1000.17.3".equals(oid)) {
            return new RankRestrictor();
        }
        if ("1.2.840.10003.6.1000.17.4".equals(oid)) {
            return new RankATC();
        }
        if ("1.2.840.10003.6.1000.17.5".equals(oid)) {
            return new RankNNN();
        }
        if ("1.2.840.10003.6.1000.17.6".equals(oid)) {
            return new RankATN();
        }
        return null;
    }
}

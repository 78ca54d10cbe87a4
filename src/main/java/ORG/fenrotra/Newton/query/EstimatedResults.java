package ORG.fenrotra.Newton.query;

import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.z39.Diagnostic1;

import java.io.IOException;
import java.util.Hashtable;

/**
 * A search that stops early and estimates its count (oclcUserInformation7). Records are read
 * highest first until max have been found, or until at least min have been found and percent of
 * the record range has been examined; the count is then extrapolated over the whole range.
 * A limit of 0 is no limit.
 */
public class EstimatedResults {

    private ResultSet result;

    private int numRecs;

    private int lastRecnoExamined;

    public EstimatedResults(NewtonDatabase db, DataDir rpn, Hashtable map, int min, int max,
        int percent, AccessClient access) throws IOException, Diagnostic1 {
        int largest = db.getLargestRecordNumber();
        Query101 q = new Query101(rpn, db, access);
        RecList tree = RecList.BuildQueryTree(db, q, map, access).finalChecks(db, access, null,
            false);
        BitSet bs = new BitSet(largest, (tree != null) ? tree.postings() : 0);
        int count = 0, recno = -1;
        lastRecnoExamined = 1;
        if (tree != null) {
            while ((recno = tree.nextRecno()) != -1) {
                bs.set(recno);
                count++;
                if ((max > 0 && count >= max)
                    || (count >= min && percent > 0
                        && (largest - recno + 1) * 100L >= (long) percent * largest)) {
                    lastRecnoExamined = recno;
                    break;
                }
            }
            tree.cleanUp();
        }
        numRecs = (recno == -1) ? count
            : (int) ((long) count * largest / (largest - recno + 1));
        result = bs.truncated();
    }

    /**
     * The records found, not the estimate.
     */
    public ResultSet result() {
        return result;
    }

    /**
     * The estimated number of records the whole search would find.
     */
    public int numRecs() {
        return numRecs;
    }

    /**
     * The lowest record number examined, 1 when the search ran to the end.
     */
    public int lastRecnoExamined() {
        return lastRecnoExamined;
    }
}

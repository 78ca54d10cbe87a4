/*
 * Buffers a subtree's output in chunks of up to CHUNKSIZE records and calls subTree.uninit after
 * each chunk. getNextChunk pulls record numbers from subTree and, while subTree is still on each
 * record, also captures its restrictor value, proximity bits and rank data when those were
 * requested. nextRecno then serves records from the buffer, and the accessors read the captured
 * data at next_recno - 1, the record returned most recently.
 */
package ORG.fenrotra.Newton.query;

import ORG.fenrotra.Newton.db.DbOutOfSyncException;
import ORG.fenrotra.Newton.db.Prox;
import ORG.fenrotra.Newton.db.RestrictorSummary;
import ORG.fenrotra.z39.TermComponentPostings;

import java.io.IOException;

class RecListIntermediate extends RecList {

    private static final boolean debug = false;

    static final int CHUNKSIZE = 500;

    /**
     * Shared counter that gives each instance its own thisListNo, which toString reports.
     */
    private static int listNo = 1;
    
    int thisListNo = listNo ++;

    /**
     * Index of the next buffered record to return; next_recno - 1 is the current record.
     */
    int next_recno;

    /**
     * Number of filled slots in recnos; 0 means the subtree is exhausted.
     */
    int chunksize;

    int[] recnos;

    /**
     * Parallel to recnos; allocated in getNextChunk only when needed.
     */
    byte[][] rests = null;

    java.util.BitSet[] prox = null;

    RankData[] rankData = null;

    RecList subTree;

    boolean restData = false;

    Prox proxPiece = null;

    Rank rankMethod = null;

    RecListIntermediate(RecList subTree, Rank rankMethod, Prox proxPiece,
            boolean restData) throws IOException, DbOutOfSyncException {

        this.subTree = subTree;
        num_postings = subTree.num_postings;
        termCount = 0;
        this.restData = restData;
        this.proxPiece = proxPiece;
        // A rank method supplies the prox piece when none was given, and it can force restrictor
        // values to be collected.
        if (rankMethod != null) {
            if (this.proxPiece == null) {
                this.proxPiece = rankMethod.proxData();
            }
            this.restData = restData | rankMethod.restData();
        }
        this.rankMethod = rankMethod;
        if (num_postings > 0) {
            // The buffer is never larger than the subtree's posting estimate, e.g. 120 postings
            // give 120 slots and 5000 give 500.
            recnos = new int[Math.min(CHUNKSIZE, subTree.postings())];
            getNextChunk();
        } else {
            chunksize = 0;
        }
    }

    private void getNextChunk() throws IOException, DbOutOfSyncException {

        boolean second;
        chunksize = 0;
        next_recno = 0;
        recnos[0] = -1; // in case first call, important
        second = false;
        int rec;
        // This slower loop runs only when per-record data is needed; the side arrays are created
        // once, sized like recnos, and reused for later chunks.
        if (restData || proxPiece != null || rankMethod != null) {
            if (rests != null || prox != null || rankData != null) {
                second = true;
            }
            if (restData && rests == null) {
                rests = new byte[recnos.length][];
            }
            if (proxPiece != null && prox == null) {
                prox = new java.util.BitSet[recnos.length];
            }
            if (rankMethod != null && rankData == null) {
                rankData = new RankData[recnos.length];
            }

            while (chunksize < recnos.length && (rec = subTree.nextRecno()) != -1) {
                recnos[chunksize] = rec;
                if (restData) {
                    rests[chunksize] = subTree.nextRestValue();
                }
                if (proxPiece != null) {
                    // Captured right after nextRecno, so each entry belongs to the record stored
                    // in the same slot.
                    prox[chunksize] = subTree.getProxInfo(proxPiece, null);
                }
                if (rankMethod != null) {
                    rankData[chunksize] = subTree.rank(rankMethod);
                }
                chunksize++;
            }
        } else {
            while (chunksize < recnos.length && (rec = subTree.nextRecno()) != -1) {
                recnos[chunksize++] = rec;
            }
        }
        // Called after every chunk, including the one in which the subtree ran out.
        subTree.uninit();
    }

    int nextRecno(int n) throws IOException, DbOutOfSyncException {

        int rec;
        do {
            // Records above n are skipped, so the first buffered record at or below n is returned;
            // e.g. with a buffer of 90, 70, 40 and n = 60, the result is 40, and 90 and 70 are
            // consumed.
            if (chunksize == 0) {
                return recNo = -1;
            }
            if (next_recno == chunksize) {
                getNextChunk();
                if (chunksize == 0) {
                    return recNo = -1;
                }
            }
            rec = recnos[next_recno++];
        } while (rec > n);
        return recNo = rec;
    }

    int nextRecno() throws IOException, DbOutOfSyncException {

        if (chunksize == 0) {
            return recNo = -1;
        }
        // When the buffer is used up the next chunk is fetched; an empty fetch means the end of
        // the list.
        if (next_recno == chunksize) {
            getNextChunk();
            if (chunksize == 0) // EOF
            {
                return recNo = -1;
            }
        }
        return recNo = recnos[next_recno++];
    }

    void cleanUp() {

        // Passes cleanUp down to the subtree, then drops the references to the subtree and the
        // buffer.
        subTree.cleanUp();
        recnos = null;
        subTree = null; // make sure things aren't pointing at anything
    }

    public TermComponentPostings[] getActualTermComponentPostings() {

        // Postings summaries come from the wrapped subtree, not from the buffer.
        return subTree.getActualTermComponentPostings();
    }

    public TermComponentPostings[] getTermComponentPostings() {

        return subTree.getTermComponentPostings();
    }

    public boolean addSummaryEntry(RestrictorSummary r) {

        // Adds the captured restrictor value of the current record, if there is one, and reports
        // whether it was added.
        if (rests != null && rests[next_recno - 1] != null) {
            r.addEntry(rests[next_recno - 1]);
            return true;
        }
        return false;
    }

    public byte[] nextRestValue() {

        if (rests != null) {
            return rests[next_recno - 1];
        }
        return null;
    }

    public byte[] nextRestValue(@SuppressWarnings("unused") // in derived classes
    byte[] buffer) {

        return nextRestValue();
    }

    public RankData rank(@SuppressWarnings("unused") // in derived classes
    Rank rankClass) {

        if (rankData != null) {
            return rankData[next_recno - 1];
        }
        return null;
    }

    boolean hasRestrictors() {

        return subTree.hasRestrictors();
    }

    public java.util.BitSet getProxInfo(@SuppressWarnings("unused") // in derived classes
    Prox piece, java.util.BitSet inBits) {

        java.util.BitSet myBits;
        // Stored bits are ORed into inBits; when inBits is null, the stored BitSet itself is
        // returned rather than a copy, so changes the caller makes also affect the buffer.
        if (prox == null || (myBits = prox[next_recno - 1]) == null) {
            // no stored prox data for the current record
            return inBits;
        }
        if (inBits == null) {
            return myBits;
        }
        for (int i = 0; i < myBits.size(); i++) {
            if (myBits.get(i)) {
                inBits.set(i);
            }
        }
        return inBits;
    }

    public String toString() {

        StringBuffer sb = new StringBuffer("RecListIntermediate ");
        sb.append(super.toString()).append('\n').append(
                "IntermediateListNo=").append(thisListNo).append(
                ";next_recno=")
                .append(next_recno).append(";chunksize=")
                .append(chunksize).append(";postings=").append(
                        num_postings).append(";recnos=").append(recnos)
                .append(";rests=").append(rests).append(";prox=").append(prox)
                .append(";rankData=").append(rankData).append(";restData=")
                .append(restData).append(";proxPiece=")
                .append(proxPiece).append(";rankMethod=").append(rankMethod);
        return sb.toString();
    }
}

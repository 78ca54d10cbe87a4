/*
 * Serves a prebuilt bit set of record numbers as a list, starting at its last set position and
 * stepping backward; cnt is -1 before the first call and afterwards counts the remaining steps.
 */
package ORG.fenrotra.Newton.query;

class RecListBitSet extends RecList {

    private BitSet bitset;

    private int cnt;

    RecListBitSet(BitSet b1) {

        bitset = b1;
        cnt = -1;
        hasProx = false;
        num_postings = b1.count();
    }

    /**
     * Seeking is not supported: the target is ignored and the next position is returned.
     */
    int nextRecno(@SuppressWarnings("unused") // in derived classes
    int next) {

        return nextRecno();
    }

    int nextRecno() {

        if (cnt == 0) {
            return recNo = -1;
        }
        if (cnt == -1) {
            cnt = bitset.count();
            return recNo = bitset.last(); // reverse order
        }
        --cnt;
        return recNo = bitset.previous();
    }

    public byte[] nextRestValue() {

        return null;
    }

    BitSet GetBitSet() {

        return bitset;
    }
}

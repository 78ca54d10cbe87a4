/*
 * Parses a table of fixed-size index rules from a byte buffer and answers per-index questions
 * about sparseness and count size, looked up by primary index id. The constructor fills parallel
 * arrays indexed by rule position, plus a 256-slot table from id to position. exists, is_sparse
 * and count_size all resolve the id through entry, and return false or 0 when no rule carries that
 * id.
 */
package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.io.ByteOrder;

class Indexes {

    private final static int MAX_INDEX = 255;

    private final static int INDEXRULE_primary_index = 0;
    private final static int INDEXRULE_secondary_index = 1;
    private final static int INDEXRULE_routine_num = 2;
    private final static int INDEXRULE_num_parms = 4;
    private final static int INDEXRULE_parms = 6;
    private final static int INDEXRULE_count_count = 8;
    private final static int INDEXRULE_count_num = 10;
    private final static int INDEXRULE_count_size = 22;
    private final static int INDEXRULE_sparse_flag = 24;
    private final static int NEWINDEXRULE_rangeable = 26;

    private final static int sizeof_INDEXRULE = 26;
    private final static int sizeof_NEWINDEXRULE = sizeof_INDEXRULE + 1;


    private int num_indexes;
    private int[] id2entry;
    private int[] countsize;
    private boolean[] sparse;

    /**
     * Reads the index rules, one entry per index, and maps each
     * primary index id to the first rule entry that uses it.
     */

    Indexes(int num_indexes, byte[] rule, int offset, boolean new_rule, ByteOrder byteorder) {
        this.num_indexes = num_indexes;
        countsize = new int[num_indexes];
        sparse = new boolean[num_indexes];
        // One slot per possible unsigned-byte id, 0 through 255; -1 marks an id with no rule.
        id2entry = new int[MAX_INDEX+1];
        for(int i = 0; i <= MAX_INDEX; i++) id2entry[i] = -1;
        for(int i = 0; i < num_indexes; i++) {
            countsize[i] = byteorder.dbShortAt(rule, offset+INDEXRULE_count_size);
            // Any nonzero stored flag counts as sparse.
            int j = byteorder.dbShortAt(rule, offset+INDEXRULE_sparse_flag);
            if(j == 0)  sparse[i] = false;
            else        sparse[i] = true;
            int primary_index = rule[offset+INDEXRULE_primary_index] & 0x000000ff;
            // A later rule sharing a primary id still fills its own countsize and sparse slots,
            // but no lookup ever reaches them.
            if(id2entry[primary_index] == -1)
                id2entry[primary_index] = i;
            // New-style rules carry one extra byte, the rangeable flag at byte 26, so the stride
            // is 27 instead of 26; for example, the third new-style rule starts at offset+54.
            offset += ((new_rule)? sizeof_NEWINDEXRULE : sizeof_INDEXRULE);
        }
    }

    boolean exists(int index_id) {
        if(entry(index_id) != -1) return true;
        return false;
    }

    boolean is_sparse(int index_id) {
        if(exists(index_id))
            return sparse[entry(index_id)];
        return false;
    }

    int count_size(int index_id) {
        if(exists(index_id))
            return countsize[entry(index_id)];
        return 0;
    }

    /**
     * index_id must be within 0..255; a larger or negative id throws
     * ArrayIndexOutOfBoundsException rather than returning -1.
     */
    private int entry(int index_id) {
        if(id2entry != null)    return id2entry[index_id];
        else                    return -1;
    }
}

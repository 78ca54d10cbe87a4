package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.db.DbOutOfSyncException;
import ORG.fenrotra.Newton.db.List;
import ORG.fenrotra.Newton.db.Prox;
import ORG.fenrotra.Newton.db.Restrictor;
import ORG.fenrotra.Newton.db.RestrictorSummary;
import ORG.fenrotra.Newton.io.Buffer;
import ORG.fenrotra.Newton.io.ByteOrder;

import java.io.IOException;
import java.util.BitSet;

/**
 * The <code>lightList</code> class implements the <code>ORG.fenrotra.Newton.db.List</code> interface. It is this class that
 * traverses individual <b>tuples</b> in the <b>[p]osting</b> sections of the PC-Index
 * file, in order to locate individual [rec]ords.
 * 
 */
public class lightList implements List {
    /**
     * When set, each entry carries a variable-length integer right after its restrictor bytes, and
     * every step over an entry must skip it.
     */
    private final static boolean debug = false;

    private int tuplenum; // index of tuple
    private Tuple[] tuples;
    /**
     * Kept in step with buffer: each place that replaces buffer reloads region when the new buffer
     * is non-null.
     */
    private byte[] region; // REGION buffer of current List
    private Buffer buffer; // buffer holding current list
    private int restSize;
    private int countSize;
    private int recordOffset;
    /**
     * Bytes from the start of an entry to its optional variable-length integer: a 4-byte record
     * number plus restSize restrictor bytes. For example, restSize 3 gives 7.
     */
    private int incr;
    private boolean rest2;
    private ByteOrder byteorder;
    /**
     * Non-null only once the tuples array is used up and traversal follows the nextList chain. It
     * then stands in for tuples[tuplenum], which is out of range by then.
     */
    private Tuple miscTuple;
    /**
     * Offset of the current entry in region, or 0 before the first entry of the current list. 0
     * can't be a real entry, since entries start at listOffset + 12.
     */
    private int next_rec_ptr;
    private int next_exten_ptr;
    /**
     * Cached count for numExtensions; reset to 0 whenever the current entry moves.
     */
    private int number_of_extents;
    private Posting posting;
    private int num_exten;

    lightList() {
    }

    /**
     * Create a new <code>lightList</code>.
     * 
     * @param term
     *            the term whose postings are traversed
     * @param posting
     *            a reference to the <code>Posting</code> master controller
     * @param dbdesc
     *            a reference to the <code>Dbdesc</code> for access to database constant data
     */
    lightList(lightTerm term, Posting posting, Dbdesc dbdesc) throws DbOutOfSyncException, IOException {
        this.posting = posting;
        byteorder = dbdesc.byteorder();
        restSize = dbdesc.restsize();
        countSize = dbdesc.index_count_size(term.indexId());
        recordOffset = dbdesc.recnum_norm();
        incr = restSize + 4;
        rest2 = dbdesc.issnruleIndexID() != 0;
        tuples = Tuple.getTuples(term.buffer, term.termDataOffset(), byteorder, recordOffset, posting);
        // tuplenum is still 0 here. A null buffer makes every read method return -1.
        buffer = posting.findList(tuples[tuplenum]);
        if (buffer != null)
            region = buffer.region;
    }

    /**
     * Returns the next record number in this list, or -1 if at the end of the list.
     * 
     * @return the next record number in this list.
     */
    public int nextRecno() throws DbOutOfSyncException, IOException {
        // A null buffer means traversal has ended; see nextList.
        if (buffer == null)
            return -1;
        int offset;
        Tuple tuple = (miscTuple != null) ? miscTuple : tuples[tuplenum];

        // Drop the extension count cached for the previous entry.
        number_of_extents = 0;

        if (next_rec_ptr == 0) {
            // this is the first record being retrieved. The offset
            // starts at the beginning of the List's region, plus 12
            offset = tuple.listOffset + Post.listHdrSize;
        } else {
            // not at the beginning of the List, bump the ptr to the
            // next record.
            offset = next_rec_ptr;
            // Step over the entry just returned: record number and restrictor bytes, the optional
            // variable-length integer, the extension count, and countSize bytes per extension.
            offset += incr;
            int extCnt;
            if (rest2)
                offset += ByteOrder.SizeOfVInt(region, offset);
            if (countSize != 0) {
                // The extension count is one byte, or two when the first byte's high bit is set.
                // Bytes 0x81 0x02 give (0x01 << 8) | 0x02 = 258.
                extCnt = region[offset++];
                if (extCnt < 0)
                    extCnt = ((extCnt & 0x7f) << 8) | (region[offset++] & 0xff);
            } else
                extCnt = 0;
            offset += countSize * extCnt;
            if (offset >= tuple.listEnd) { // reached the end of this list, go to the next one
                nextList();
                if (buffer == null) {
                    return -1;
                }
                tuple = (miscTuple != null) ? miscTuple : tuples[tuplenum];
                offset = tuple.listOffset + Post.listHdrSize;
            }
        }
        next_rec_ptr = offset;

        // Stored record numbers carry recordOffset; subtract it to give the caller's numbering.
        return byteorder.dbIntAt(region, offset) - recordOffset;
    }

    /**
     * Returns the next record number in this list that is at or past the given record number, or -1 if there is
     * none.
     * 
     * @return the next record number in this list.
     */
    public int nextRecno(int next) throws DbOutOfSyncException, IOException {
        int offset;
        int end;
        int incr = this.incr;
        if (buffer == null) {
            return -1;
        }
        // Past the tuples array, the chained lists have no smallestRecnum to skip by. This falls
        // back to plain stepping, and the result then ignores next.
        if (tuplenum >= tuples.length) {
            return nextRecno();
        }
        int i;
        // Skip tuples whose smallest record number is above the target. Together with the <= test
        // below, this relies on record numbers falling as the list is walked.
        for (i = tuplenum; i < tuples.length && next < tuples[i].smallestRecnum; ++i)
            ;
        if (i != tuplenum) {
            // The adjacent tuple is entered through nextList, which releases the current buffer
            // and links its regionNumber. A farther tuple is loaded directly and starts at its
            // first entry.
            if (i == tuplenum + 1)
                nextList();
            else if (i < tuples.length) {
                tuplenum = i;
                posting.putRegionBuffer(buffer);
                buffer = null;
                buffer = posting.findList(tuples[tuplenum]);
                if (buffer != null)
                    region = buffer.region;
                next_rec_ptr = next_exten_ptr = 0;
            } else {
                // The target is below every tuple: take the last tuple and move on into the chain
                // that follows it.
                tuplenum = tuples.length - 1;
                posting.putRegionBuffer(buffer);
                buffer = null;
                buffer = posting.findList(tuples[tuplenum]);
                if (buffer != null)
                    region = buffer.region;
                if (buffer != null)
                    nextList();
            }
        }
        if (buffer == null) {
            return -1;
        }
        number_of_extents = 0;
        // Convert the target to stored form, and to bytes in the database's order, so entries can
        // be compared in place without decoding.
        next += recordOffset;
        byte b[] = byteorder.dbBytesFromInt(next);
        Tuple tuple = (miscTuple != null) ? miscTuple : tuples[tuplenum];
        end = tuple.listEnd;
        if (next_rec_ptr == 0) {
            // this is the first record being retrieved. The offset
            // starts at the beginning of the List's region, plus 12
            offset = tuple.listOffset + Post.listHdrSize;
        } else {
            // not at the beginning of the List, bump the ptr to the
            // next record.
            offset = next_rec_ptr;
            offset += incr;
            int extCnt;
            if (rest2)
                offset += ByteOrder.SizeOfVInt(region, offset);
            if (countSize != 0) {
                extCnt = region[offset++];
                if (extCnt < 0)
                    extCnt = ((extCnt & 0x7f) << 8) | (region[offset++] & 0xff);
            } else
                extCnt = 0;
            offset += countSize * extCnt;
            if (offset >= end) { // reached the end of this list, go to the next one
                nextList();
                if (buffer == null) {
                    return -1;
                }
                tuple = (miscTuple != null) ? miscTuple : tuples[tuplenum];
                offset = tuple.listOffset + 12;
                end = tuple.listEnd;
            }
        }

        byte[] r = region; // optimize var access
        do {
            // The first entry at or below the target ends the search and becomes the current
            // entry.
            if (byteorder.compare(r, offset, 4, b, 0, 4) <= 0) {
                next_rec_ptr = offset;
                return byteorder.dbIntAt(r, offset) - recordOffset;
            }
            offset += incr;
            if (rest2)
                offset += ByteOrder.SizeOfVInt(region, offset);
            int extCnt;
            if (countSize != 0) {
                extCnt = r[offset++];
                if (extCnt < 0)
                    extCnt = ((extCnt & 0x7f) << 8) | (r[offset++] & 0xff);
            } else
                extCnt = 0;
            offset += countSize * extCnt;
        } while (offset < end);
        // No entry left in this list at or below the target; next_rec_ptr stays where it was
        // before the search.
        return -1;
    }

    /**
     * Returns the Nth record number in this list, or -1 if there is no Nth. <br>
     * <br>
     * The list is reset and then stepped through entry by entry.
     * 
     * @param whichRecno
     *            the 'Index' of the record to return; e.g., use a value of 1 to return the 1st record in the list.
     * @return the specified (Nth) record number.
     */
    public int getRecno(int whichRecno) throws DbOutOfSyncException, IOException {
        int offset;
        int end = 0;
        int i;
        int incr = this.incr;
        resetList();
        // Make the index zero-based. For 0 or less, the stepping loop below doesn't run.
        --whichRecno;
        if (buffer == null) {
            return -1;
        }
        // Skip whole tuples by their numRecs. With numRecs 10 and 10, index 15 becomes 14, then 4
        // in the second tuple, which is its fifth entry.
        for (i = tuplenum; i < tuples.length && whichRecno > tuples[i].numRecs; whichRecno -= tuples[i++].numRecs)
            ;
        // Same tuple moves as in nextRecno(int): nextList for the adjacent tuple, a direct load
        // for a farther one, and the last tuple's chain when the index runs past all tuples.
        if (i == tuplenum + 1)
            nextList();
        else if (i != tuplenum) {
            if (i < tuples.length) {
                tuplenum = i;
                posting.putRegionBuffer(buffer);
                buffer = null;
                buffer = posting.findList(tuples[tuplenum]);
                if (buffer != null)
                    region = buffer.region;
                next_rec_ptr = next_exten_ptr = 0;
            } else {
                tuplenum = tuples.length - 1;
                posting.putRegionBuffer(buffer);
                buffer = null;
                buffer = posting.findList(tuples[tuplenum]);
                if (buffer != null)
                    region = buffer.region;
                if (buffer != null)
                    nextList();
            }
        }
        if (buffer == null) {
            return -1;
        }
        number_of_extents = 0;
        Tuple tuple = (miscTuple != null) ? miscTuple : tuples[tuplenum];
        end = tuple.listEnd;
        if (next_rec_ptr == 0) {
            // this is the first record being retrieved. The offset
            // starts at the beginning of the List's region, plus 12
            offset = tuple.listOffset + 12;
        } else {
            // not at the beginning of the List, bump the ptr to the
            // next record.
            offset = next_rec_ptr;
            offset += incr;
            int extCnt;
            if (rest2)
                offset += ByteOrder.SizeOfVInt(region, offset);
            if (countSize != 0) {
                extCnt = region[offset++];
                if (extCnt < 0)
                    extCnt = ((extCnt & 0x7f) << 8) | (region[offset++] & 0xff);
            } else
                extCnt = 0;
            offset += countSize * extCnt;
            if (offset >= end) { // reached the end of this list, go to the next one
                nextList();
                if (buffer == null) {
                    return -1;
                }
                tuple = (miscTuple != null) ? miscTuple : tuples[tuplenum];
                offset = tuple.listOffset + 12;
                end = tuple.listEnd;
            }
        }
        byte[] r = region; // optimize var access
        // Step whichRecno entries, crossing into following lists as each one ends.
        for (i = 0; i < whichRecno; ++i) {
            offset += incr;
            if (rest2)
                offset += ByteOrder.SizeOfVInt(region, offset);
            int extCnt;
            if (countSize != 0) {
                extCnt = r[offset++];
                if (extCnt < 0)
                    extCnt = ((extCnt & 0x7f) << 8) | (r[offset++] & 0xff);
            } else
                extCnt = 0;
            offset += countSize * extCnt;
            if (offset >= end) {
                nextList();
                if (buffer == null) {
                    return -1;
                }
                tuple = (miscTuple != null) ? miscTuple : tuples[tuplenum];
                offset = tuple.listOffset + 12;
                end = tuple.listEnd;
                // nextList swapped in a new region, so refresh the local copy.
                r = region;
            }
        }
        next_rec_ptr = offset;
        return byteorder.dbIntAt(r, offset) - recordOffset;
    }

    /**
     * Reused by the Restrictor paths below; each call overwrites the bytes the previous call
     * returned.
     */
    byte[] restBuffer = null;

    /**
     * Add the current record's restrictor value to a summary of restrictor values.
     * 
     * @param r
     *            the RestrictorSummary
     * @see RestrictorSummary
     */
    public void addRestrictorSummary(RestrictorSummary r) {
        // lightRestrictorSummary reads the restrictor bytes in place, 4 bytes past the record
        // number; other summaries get a copy.
        if (r instanceof lightRestrictorSummary)
            ((lightRestrictorSummary) r).addEntry(region, next_rec_ptr + 4);
        else {
            restBuffer = nextRestrictor(restBuffer);
            r.addEntry(restBuffer);
        }
    }

    /**
     * Returns the value the given <b>Restrictor</b> computes from the current record's restrictor data.
     * 
     * @param r
     *            a Restrictor object
     */
    public int nextRestrictorValue(Restrictor r) {
        // lightRestrictorAPI restrictors read straight from region; others need the bytes copied
        // out first.
        if (r instanceof lightRestrictorAPI)
            return ((lightRestrictorAPI) r).getValue(region, next_rec_ptr + 4);
        restBuffer = nextRestrictor(restBuffer);
        return r.getValue(restBuffer);
    }

    /**
     * Calls the given <b>Restrictor</b>'s <code>matches</code> method to determine if the current list entry's
     * Restrictor value satisfies the criteria previously set by the Restrictor's <code>init</code> method.
     * 
     * @param r
     *            a Restrictor object
     * @see Restrictor
     */
    public boolean nextRestrictorMatch(Restrictor r) {
        if (r instanceof lightRestrictorAPI)
            return ((lightRestrictorAPI) r).matches(region, next_rec_ptr + 4);
        restBuffer = nextRestrictor(restBuffer);
        return r.matches(restBuffer);
    }

    /**
     * Return the 'raw' Restrictor value for the current record.
     * 
     * @param target
     *            if non-null, the buffer to write the restrictor value into; if null a new buffer will be allocated and
     *            returned.
     * @return a buffer containing the 'raw' restrictor value.
     */
    byte[] nextRestrictor(byte[] target) {
        // No restrictor bytes in this database. The null result is treated by the restrictors as
        // no match, or value 0.
        if (restSize == 0)
            return null;
        if (target == null) {
            // With rest2, the buffer has 4 extra bytes so the variable-length integer can follow
            // the fixed bytes at index restSize, where lightRestrictor2 reads it.
            if (rest2)
                target = new byte[restSize + 4];
            else
                target = new byte[restSize];
        }
        // Only fixed sizes 1 to 4 are copied; any other restSize leaves those bytes of target as
        // they were.
        switch (restSize) {
        case 1:
            target[0] = region[next_rec_ptr + 4];
            break;
        case 2:
            byteorder.dbGetBytes(region, next_rec_ptr + 4, 2, target, 0);
            break;
        case 3:
            byteorder.dbGetBytes(region, next_rec_ptr + 4, 3, target, 0);
            break;
        case 4:
            byteorder.dbGetBytes(region, next_rec_ptr + 4, 4, target, 0);
            break;
        default:
            break;
        }
        if (rest2)
            ByteOrder.copyVInt(region, next_rec_ptr + 4 + restSize, target, restSize);

        return target;
    }

    /**
     * Return the current row's Restrictor value.
     */
    public byte[] nextRestrictor() {
        // Unlike the buffer-reusing form, this allocates a new array on every call, so the caller
        // may keep it.
        if (restSize == 0)
            return null;
        byte[] b;
        if (rest2) {
            b = new byte[restSize + 4];
        } else
            b = new byte[restSize];
        switch (restSize) {
        case 1:
            b[0] = region[next_rec_ptr + 4];
            break;
        case 2:
            byteorder.dbGetBytes(region, next_rec_ptr + 4, 2, b, 0);
            break;
        case 3:
            byteorder.dbGetBytes(region, next_rec_ptr + 4, 3, b, 0);
            break;
        case 4:
            byteorder.dbGetBytes(region, next_rec_ptr + 4, 4, b, 0);
            break;
        default:
            break;
        }
        if (rest2)
            ByteOrder.copyVInt(region, next_rec_ptr + 4 + restSize, b, restSize);

        return b;
    }

    /**
     * Returns a <code>BitSet</code> containing the extension field entries for the current record, as selected by
     * the given proximity rule.
     * 
     * @param prox
     *            the {@link Prox Prox} object
     * @param bitset
     *            the bitset to contain the result; if null a new set is created.
     * @return the requested information.
     * @see Prox
     */
    public BitSet getProxInfo(Prox prox, BitSet bitset) {
        // Called first so the count is known. A count above 127 took two bytes, and both must be
        // skipped.
        int n = numExtensions(prox);
        // Skip the record number, the restrictor bytes and the first count byte. The
        // variable-length integer and any second count byte are added below.
        int exten_ptr = next_rec_ptr + incr + 1;
        if (rest2)
            exten_ptr += ByteOrder.SizeOfVInt(region, next_rec_ptr + incr);
        if (n > 127)
            ++exten_ptr;
        if (bitset == null)
            bitset = new BitSet();
        for (int i = 0; i < n; ++i) {
            // prox must be a lightProx. Each extension entry's selected piece becomes a bit index,
            // so a negative piece makes BitSet.set throw.
            bitset.set(((lightProx) prox).getPiece(region, exten_ptr, byteorder));
            exten_ptr += countSize;
        }
        return bitset;
    }

    /**
     * Returns the number of extension fields available in the current record.
     * 
     * @param prox
     *            the {@link Prox Prox} object
     * @return the number of extension fields in this located record.
     */
    public int numExtensions(Prox prox) {
        // Cached per entry; a count of 0 is simply read again each time.
        if (number_of_extents > 0)
            return number_of_extents;
        next_exten_ptr = next_rec_ptr + incr;
        if (rest2)
            next_exten_ptr += ByteOrder.SizeOfVInt(region, next_exten_ptr);
        // Same one-or-two byte count encoding as in nextRecno. next_exten_ptr ends on the first
        // extension entry.
        number_of_extents = region[next_exten_ptr++];
        if (number_of_extents < 0)
            number_of_extents = ((number_of_extents & 0x7f) << 8) | (region[next_exten_ptr++] & 0xff);
        return number_of_extents;
    }

    /**
     * Resets this list to the point it was when the list object was first returned. <br>
     * <br>
     * This method can be called at any point in the list traversal to return the current list to it's initial state. It
     * is called automatically by {@link #getRecno(int)}.
     */
    public void resetList() throws DbOutOfSyncException, IOException {
        miscTuple = null;
        // Starts again from the first tuple through getList and clears the chain state held in
        // miscTuple.
        posting.putRegionBuffer(buffer);
        buffer = null;
        buffer = posting.getList(tuples[tuplenum = 0]);
        if (buffer != null)
            region = buffer.region;
        next_rec_ptr = next_exten_ptr = 0;
    }

    /**
     * Clone a copy of this list. It will be fully reset and ready to traverse. Do not call after you have discarded the
     * original.
     * 
     * @return a copy of the current list.
     */
    public Object clone() {
        if (tuples == null)
            return null;
        lightList newOne = new lightList();
        // Tuples are shared, not copied. nextList writes regionNumber into them, so both lists see
        // those writes. The copy holds its own buffer and needs its own cleanUp.
        newOne.tuples = tuples;
        newOne.posting = posting;
        newOne.tuplenum = 0;
        newOne.next_rec_ptr = newOne.next_exten_ptr = 0;
        newOne.restSize = restSize;
        newOne.countSize = countSize;
        newOne.rest2 = rest2;
        newOne.recordOffset = recordOffset;
        newOne.incr = incr;
        newOne.byteorder = byteorder;
        newOne.miscTuple = null;
        try {
            newOne.buffer = posting.getList(tuples[0]);
            if (newOne.buffer != null)
                newOne.region = newOne.buffer.region;
        } catch (IOException e) {
            // Returns null if the first list can't be read.
            return null;
        }
        return newOne;
    }

    /**
     * Move on to the next leaf List up for this term.
     */
    private final void nextList() throws DbOutOfSyncException, IOException {
        // Hand the current buffer back before loading the next one. buffer stays null if nothing
        // follows, which callers read as the end.
        posting.putRegionBuffer(buffer);
        buffer = null;
        // tuplenum is incremented even past the array. That is why other code checks tuplenum >=
        // tuples.length and uses miscTuple instead.
        if (++tuplenum < tuples.length) {
            // The next tuple's region comes from the link stored in the previous tuple.
            tuples[tuplenum].regionNumber = tuples[tuplenum - 1].nextList;
            buffer = posting.getList(tuples[tuplenum]);
            if (buffer != null)
                region = buffer.region;
        } else {
            if (miscTuple == null)
                miscTuple = tuples[tuples.length - 1];
            // A nextList of 0 ends the chain.
            if (miscTuple.nextList != 0) {
                miscTuple = new Tuple(miscTuple.nextList);
                buffer = posting.findList(miscTuple);
                if (buffer != null)
                    region = buffer.region;
            }
        }
        // 0 makes the next read start at the first entry of the new list.
        next_rec_ptr = next_exten_ptr = 0;
    }

    int numLists() {
        return tuples.length;
    }

    /**
     * Release any posting.getRegionBuffer()'d buffers. Be sure to call this when discarding a list.
     */
    public void cleanUp() {
        miscTuple = null;
        posting.putRegionBuffer(buffer);
        buffer = null;
        // region is cleared too, so later restrictor reads fail rather than read a buffer already
        // handed back.
        region = null;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("lightList: tuplenum=");
        sb.append(tuplenum).append("; tuples=").append(tuples).append("; region=").append(region).append("; posting=")
                .append(posting);
        return sb.toString();
    }

}

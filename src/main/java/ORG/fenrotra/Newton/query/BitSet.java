/*
 * Stores a set of record numbers in a nibble code and combines sets by merging. Records are added
 * in strictly decreasing order, and each is coded as its distance from the previous one. Short
 * distances are marked positions in a four-bit pattern, longer gaps are a zero nibble plus a
 * base-8 count, and four or more adjacent records are a 1111 nibble plus a count. flush ends the
 * code with record -1. last rewinds and returns the highest record, and previous walks downward
 * until it returns -1.
 */
package ORG.fenrotra.Newton.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/*
 *  bits:   nibble
 *  0ddd  0 + 3 bits of data accumulate in nibble;  occurs when length_in_nibble < 4
 *  1ddd  1 + nibble is a field length if non-zero counting from the bottom;
 *          + 3 bits of data
 *  0000  all zero bits, runs of zeros with len > 4 are represented:
 *          + continuation of previous nibble w/length in nibble
 *	    or + continuation w/length in next nibble
 *          or + next 4 bits contain length in n*3 bits + 4 bits,
 *                 sign bit = 1 for continuation
 */

public class BitSet extends ResultSet implements Cloneable {

    private final static boolean debug = false;

    private final static int LOWNIBBLE = 0xf;
    private final static int CONTINUE_BIT = 1<<3;
    private final static int VALUE_BITS = 7; // rightmost 3 bits


    /*
     * given a length_in_nibble return the corresponding bit to set in the
     * nibble
     */
    private static final int[] offset_to_nibble = { 0,8,4,2,1 };


    /*
     * Given a nibble return the offset to the next one bit in the nibble
     */
    private static final int[] nibble_to_offset = {
	/* 0000 */ 0,
	/* 0001 */ 4,
	/* 0010 */ 3,
	/* 0011 */ 3,
	/* 0100 */ 2,
	/* 0101 */ 2,
	/* 0110 */ 2,
	/* 0111 */ 2,

	/* 1000 */ 1,
	/* 1001 */ 1,
	/* 1010 */ 1,
	/* 1011 */ 1,
	/* 1100 */ 1,
	/* 1101 */ 1,
	/* 1110 */ 1,
	/* 1111 */ 1,
    };

    /**
     * Packed code, two nibbles per byte, high nibble first. length_of_bitset counts the bytes in
     * use, and the array may be longer.
     */
    private byte[] bit_storage;
    private int offset;
    private int count_of_bits;
    /**
     * Adjacent set records still pending in a run, both while writing and while reading.
     */
    private int run_of_ones;
    /**
     * While writing, this is the last record set, starting at maximum_rec_no+1. While reading, it
     * is maximum_rec_no minus the last record returned.
     */
    private int previous_bit;
    private byte topNibble;
    private byte letter;
    private byte cur_nibble;
    private boolean bottom_half;
    private int length_in_nibble;
    private int length_of_bitset;
    private int maximum_rec_no;
    private boolean flushed;

    BitSet(int maximum_rec_no) {
	if (maximum_rec_no <= 0) maximum_rec_no = 1;
	this.maximum_rec_no = maximum_rec_no;
	// Writing starts one above the top record, so setting maximum_rec_no itself is a distance of
	// 1.
	previous_bit = maximum_rec_no+1;
	offset = -1;
	bit_storage = new byte[(maximum_rec_no+7)>>3];
    }

    BitSet(int maximum_rec_no, int estimatedCount) {
	if (maximum_rec_no <= 0) maximum_rec_no = 1;
	this.maximum_rec_no = maximum_rec_no;
	previous_bit = maximum_rec_no+1;
	offset = -1;

	int m;
	// The buffer guess is 4 bytes per expected record below 100, 3 below 1000, and 2 otherwise,
	// capped at the plain bitmap size. Example: maximum 10000 and estimate 50 give min(1250, 200)
	// = 200 bytes.
	if (estimatedCount < 100) {
	    m = 4;
	} else if (estimatedCount < 1000) {
	    m = 3;
	} else {
	    m = 2;
	}
	int l = Math.min((maximum_rec_no+7)>>3, estimatedCount*m);
	bit_storage = new byte[l];
    }

    /**
     * The layout is four big-endian ints (count, maximum record, bytes used, array length)
     * followed by the whole array. On failure it prints the error and returns null.
     */
    public byte[] serialize() throws IOException {
	try {
	    ByteArrayOutputStream baout = new ByteArrayOutputStream(bit_storage.length+16);
	    DataOutputStream dbaout = new DataOutputStream(baout);

	    dbaout.writeInt(count_of_bits);
	    dbaout.writeInt(maximum_rec_no);
	    dbaout.writeInt(length_of_bitset);
	    dbaout.writeInt(bit_storage.length);
	    dbaout.write(bit_storage);

	    return baout.toByteArray();
	} catch (Exception e) { System.err.println(e); }
	return null;
    }

    public BitSet(byte[] serialized) {
	try {
	    ByteArrayInputStream bain = new ByteArrayInputStream(serialized);
	    DataInputStream dbain = new DataInputStream(bain);

	    cur_nibble = 0;
	    letter = 0;
	    bottom_half = false;
	    length_in_nibble = 0;
	    offset = -1;
	    count_of_bits = dbain.readInt();
	    run_of_ones = 0;
	    previous_bit = maximum_rec_no+1;
	    maximum_rec_no = dbain.readInt();
	    length_of_bitset = dbain.readInt();
	    bit_storage = new byte[dbain.readInt()];
	    bain.read(bit_storage, 0, bit_storage.length);
	    flushed = true;
	} catch (Exception e) { System.err.println(e); }
    }

    RecList getRecList() {
	return new RecListBitSet((BitSet)this.clone());
    }

    public Object clone() {
	BitSet bs = new BitSet(maximum_rec_no, count());
	bs.copy(this);
	return bs;
    }

    /**
     * Calls must come in strictly decreasing order, all before the first flush. A record not below
     * the previous one gives a distance of zero or less and is ignored without counting. Example:
     * with maximum 5, set(1) is distance 6-1 = 5, coded as a zero nibble followed by 1.
     */
    void set(int bit) {
	bit = previous_bit - bit;
	if (bit <= 0) return;	// assert(bit > 0);
	set_offset(bit);
	count_of_bits++;
	previous_bit -=bit;
    }

    /**
     * Rewinds the read cursor. Starting previous_bit at -1 makes a first distance d yield record
     * maximum_rec_no-(d-1), the highest one. An empty set decodes straight to the terminator and
     * returns -1.
     */
    public int last() {
	flush();			// make sure it's up to date

	offset = 0;
	bottom_half = false;
	run_of_ones = 0;
	previous_bit = -1;

	get_nibble();

	if (cur_nibble == LOWNIBBLE) {
	    run_of_ones = get_number()+4;
	    length_in_nibble = 0;
	    previous_bit = 0;
	} else if (cur_nibble != 0) {
	    previous_bit += get_from_nibble();
	} else /* (cur_nibble == 0) */ {
	    previous_bit += get_number()+4;
        }
	return maximum_rec_no - previous_bit;
    }

    public int previous() {

	// Inside a run, each call steps one record down. When the run ends, previous_bit already sits
	// one past the run's last record, which is why the writer codes the next distance minus one.
	if (run_of_ones != 0) {
	    previous_bit++;
	    run_of_ones--;
	    if (run_of_ones > 0)
	        return maximum_rec_no - previous_bit;
	}

	// No ones are left in this pattern nibble, so its remaining positions are skipped.
	if (length_in_nibble != 0 && cur_nibble == 0) {
	    previous_bit += length_in_nibble;
	    length_in_nibble = 0;
	}
	if (length_in_nibble == 0)
	    get_nibble();
	// get_from_nibble shifts in zeros, so only a freshly read nibble can equal 1111 and start a
	// run.
	if (cur_nibble == LOWNIBBLE) {
	    run_of_ones = get_number()+4;
	    length_in_nibble = 0;
	    ++previous_bit;
	} else if (cur_nibble != 0) {
	    previous_bit += get_from_nibble();
	} else /* (cur_nibble == 0) */ {
	    previous_bit += get_number()+4;
        }
	if (maximum_rec_no < previous_bit)
	    return -1;
	else
	    return maximum_rec_no - previous_bit;
    }

    public boolean empty() {
      if(count_of_bits == 0) return true;
      return false;
    }

    public int count() {
	return count_of_bits;
    }

    public int maxRecNo() { return maximum_rec_no; }

    /**
     * Walks both sets from the top and advances whichever current record is higher, keeping
     * records that are equal. This set then adopts temp's storage. Both sets' read cursors are
     * moved.
     */
    public void and(BitSet bs) {
	int	 rec1, rec2;
	int	 cnt1, cnt2;
	int	 new_maximum_rec_no;

	rec1 = last();
	rec2 = bs.last();
	cnt1 = count();
	cnt2 = bs.count();
	new_maximum_rec_no = Math.max(maximum_rec_no, bs.maxRecNo());
	BitSet temp = new BitSet(new_maximum_rec_no, Math.min(cnt1,cnt2));

	while (cnt1 != 0 && cnt2 != 0) {
	    if (rec1 >= rec2) {
		if (rec1 == rec2) {
		    temp.set(rec1);
		}
		rec1 = previous();
	        cnt1--;
	    } else if (rec1 < rec2) {
		rec2 = bs.previous();
		cnt2--;
	    }
	}
	temp.flush();
	maximum_rec_no = new_maximum_rec_no;
	offset = 0;
	bit_storage = temp.bit_storage;
	temp.bit_storage = null;
	length_of_bitset = temp.length_of_bitset;
	count_of_bits = temp.count_of_bits;
	temp = null;
    }

    /**
     * On a tie, rec2 is set first, and set's distance check then drops the equal rec1. Example:
     * {7,3} or {7,5} sets 7, ignores the second 7, then sets 5 and 3.
     */
    public void or(BitSet bs) {
	int	 rec1, rec2;
	int	 cnt1, cnt2;
	int	 new_maximum_rec_no;

	if (bs.count_of_bits == 0) return;

	if (count_of_bits == 0) {
	  copy(bs);
	  return;
	}

	rec1 = last();
	rec2 = bs.last();
	cnt1 = count();
	cnt2 = bs.count();
	new_maximum_rec_no = Math.max(maximum_rec_no, bs.maxRecNo());
	BitSet temp = new BitSet(new_maximum_rec_no, cnt1+cnt2);

	while (cnt1 != 0 || cnt2 != 0) {
	    if ((cnt1 != 0 && cnt2 == 0) ||
	        (cnt1 != 0 && cnt2 != 0 && rec1 > rec2)) {
		temp.set(rec1);
		rec1 = previous();
	        cnt1--;
	    } else if ((cnt2 != 0 && cnt1 == 0) ||
	        (cnt1 != 0 && cnt2 != 0 && rec1 <= rec2)) {
		temp.set(rec2);
		rec2 = bs.previous();
		cnt2--;
	    }
	}
	temp.flush();
	maximum_rec_no = new_maximum_rec_no;
	offset = 0;
	bit_storage = temp.bit_storage;
	temp.bit_storage = null;
	length_of_bitset = temp.length_of_bitset;
	count_of_bits = temp.count_of_bits;
	temp = null;
    }

    /**
     * Keeps each record of this set that is not in bs. Once bs is used up, its cursor has returned
     * the -1 terminator, so every remaining rec1 is above rec2 and is kept.
     */
    public void andnot(BitSet bs) {
	int	 rec1, rec2;
	int	 cnt1, cnt2;

	rec1 = last();
	rec2 = bs.last();
	cnt1 = count();
	cnt2 = bs.count();
	BitSet temp = new BitSet(maximum_rec_no, cnt1);

	while (cnt1 != 0) {
	    if (rec1 >= rec2) {
		if (rec1 > rec2) {
		    temp.set(rec1);
		}
		rec1 = previous();
	        cnt1--;
	    } else if (rec1 < rec2) {
		rec2 = bs.previous();
		cnt2--;
	    }
	}
	temp.flush();
	offset = 0;
	bit_storage = temp.bit_storage;
	temp.bit_storage = null;
	length_of_bitset = temp.length_of_bitset;
	count_of_bits = temp.count_of_bits;
	temp = null;
    }


    public int length() {
	return length_of_bitset;
    }

    public ResultSet truncated() {
	flush();
	return this;
    }

    final private void copy(BitSet bs) {
	if (bit_storage.length < bs.bit_storage.length)
	    bit_storage = new byte[bs.bit_storage.length];
	offset = 0;
	count_of_bits = bs.count_of_bits;
	run_of_ones = bs.run_of_ones;
	previous_bit = bs.previous_bit;
	letter = bs.letter;
	topNibble = bs.topNibble;
	cur_nibble = bs.cur_nibble;
	bottom_half = bs.bottom_half;
	length_in_nibble = bs.length_in_nibble;
	length_of_bitset = bs.length_of_bitset;
	maximum_rec_no = bs.maximum_rec_no;
	System.arraycopy(bs.bit_storage, 0, bit_storage, 0, bs.bit_storage.length);
    }

    /**
     * Expands the set to a plain bitmap with record r in byte r>>3 under mask 0x80>>(r&7). For
     * example, record 10 goes to byte 1 with mask 0x20. The array just covers the highest record.
     */
    public byte[] uncompress() {
	int BITS = 3;
	int MASK = (1<<BITS) - 1;
	int lastBit = last();
	if (lastBit == -1)	// special case
	    return new byte[4];
        byte[] ucbits = new byte[(lastBit+1+MASK)>>BITS];
	for (int bit = lastBit; bit != -1; bit = previous()) {
	    ucbits[bit>>BITS] |= 0x80>>(bit&MASK);
	}
	return ucbits;
    }

    /**
     * Codes a distance down to record -1 as the terminator and pads a partial nibble. A lone
     * pending high nibble is written with a zero low half. The overflow path sizes the array to
     * exactly the bytes used.
     */
    private final void flush() {
	if (flushed) return;
	flushed = true;
	set_offset(previous_bit+1);
	if (length_in_nibble != 0)
	    add_nibble();
	if (bottom_half) {
            try { 
	        bit_storage[length_of_bitset++] = (byte)((topNibble << 4)|cur_nibble);
	    } catch (ArrayIndexOutOfBoundsException e) {
		byte tmp[] = new byte[length_of_bitset];
		System.arraycopy(bit_storage, 0, tmp, 0, bit_storage.length);
		bit_storage = tmp;
	        bit_storage[length_of_bitset-1] = (byte)((topNibble << 4)|cur_nibble);
	    }
	}
	offset = 0;
    }

    /**
     * Writes one distance. A run continues only on distance 1; otherwise the run's excess over 4
     * is written as a number, and the distance less one is coded afresh. A distance that fits in
     * the open nibble marks its position. From an empty nibble, a long distance is written as a
     * zero nibble plus distance-4.
     */
    private final void set_offset(int offset) {
	if (run_of_ones != 0) {
	    if (offset == 1) {
    		run_of_ones++;
	    } else {
		add_number(run_of_ones-4, 0);
		run_of_ones = 0;
		set_offset(offset-1);
	    }
	} else if ((offset + length_in_nibble) <= 4) {
	    length_in_nibble += offset;
	    cur_nibble |= offset_to_nibble[length_in_nibble];
	} else if (length_in_nibble != 0) {
	    // The distance uses up the nibble's free positions, and a full 1111 opens a run. Example:
	    // nibble 1100 (length 2) with distance 5 leaves 5+2-4 = 3, coded next as 0010.
	    offset += (length_in_nibble - 4);
	    if (cur_nibble == LOWNIBBLE)
		run_of_ones = 4;
	    add_nibble();
	    set_offset(offset);
	} else {
	    add_nibble();
	    add_number(offset - 4, 0);
	}
    }

    private final void add_letter() {
        try {
	    bit_storage[length_of_bitset++] = (byte)((topNibble << 4)|cur_nibble);
	} catch (ArrayIndexOutOfBoundsException e) {
	    int incr = Math.max(20, bit_storage.length/20);
	    byte tmp[] = new byte[incr+bit_storage.length];
	    System.arraycopy(bit_storage, 0, tmp, 0, bit_storage.length);
	    bit_storage = tmp;
	    bit_storage[length_of_bitset-1] = (byte)((topNibble << 4)|cur_nibble);
	}
    }

    private final void get_letter() {
	letter = bit_storage[offset++];
    }

    private final void add_nibble() {
	if (bottom_half) {
            try { 
	        bit_storage[length_of_bitset++] = (byte)((topNibble << 4)|cur_nibble);
	    } catch (ArrayIndexOutOfBoundsException e) {
		int incr = Math.max(20, bit_storage.length/20);
		byte tmp[] = new byte[incr+bit_storage.length];
		System.arraycopy(bit_storage, 0, tmp, 0, bit_storage.length);
		bit_storage = tmp;
	        bit_storage[length_of_bitset-1] = (byte)((topNibble << 4)|cur_nibble);
	    }
	    bottom_half = false;
	} else {
	    topNibble =  cur_nibble;
	    bottom_half = true;
	}
	cur_nibble = 0;
	length_in_nibble = 0;
    }

    private final void get_nibble() {
	if (!bottom_half) {
	    get_letter();
	    cur_nibble = (byte)((letter & 0xf0) >> 4);
	} else {
	    cur_nibble = (byte)(letter & 0xf);
	}
	bottom_half = !bottom_half;
	length_in_nibble = 4;
    }

    /**
     * Moves to the next set position in the pattern. The table gives the one-based index of the
     * nibble's highest one bit, which is then consumed and shifted out.
     */
    private final int get_from_nibble () {
	int offset = nibble_to_offset[cur_nibble];
	length_in_nibble -= offset;
	cur_nibble = (byte)((cur_nibble << offset) & 0xf);
	return offset;
    }

    /**
     * Writes the number in base 8, most significant digit first, with bit 8 set on every digit but
     * the last. Example: 20 becomes 1010 then 0100, and get_number reads back (2<<3)|4 = 20.
     */
    private final void add_number(int number, int cont) {
	if (number > VALUE_BITS) {
	    add_number(number >> 3, CONTINUE_BIT);
	}
	cur_nibble = (byte)(cont | (number & VALUE_BITS));
	add_nibble();
    }

    private final int get_number() {
	int number = 0;
	do {
	    get_nibble();
	    number = (number << 3) |
	    	          (cur_nibble & VALUE_BITS);
	} while((cur_nibble & CONTINUE_BIT) != 0);
	length_in_nibble = 0;
	return number;
    }

    public static void main(String[] args) {
	BitSet bs = new BitSet(5);
	bs.set(1);
	bs.truncated();
    }

    public synchronized void writeToDisk(ObjectOutputStream os)
    	throws IOException {
	super.writeToDisk(os);
	if (os == null || bit_storage == null) return;
	os.writeObject(bit_storage);
	bit_storage = null;
    }

    public synchronized void readFromDisk(ObjectInputStream is)
    	throws IOException,ClassNotFoundException {
	super.readFromDisk(is);
	if (bit_storage != null) return;
	bit_storage = (byte[])is.readObject();
    }
}

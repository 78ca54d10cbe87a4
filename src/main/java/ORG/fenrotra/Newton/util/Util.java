package ORG.fenrotra.Newton.util;

import ORG.fenrotra.ber.DataDir;

/**
 * A class with some static, assorted, useful functions.
 * @see DataDir
 */
public class Util {
	/**
	 * Constant false, so any code guarded by it is compiled out.
	 */
	private static final boolean	debug = false;

    /**
     * Big-endian 4-byte read; bytes 01 02 03 04 give 0x01020304. The unmasked top byte is harmless
     * because the shift drops its sign bits.
     */
    static final int dbIntAt(byte[] data, int offset) {
	return( (data[offset]<<24) |
		((data[offset+1]&0xff)<<16) |
		((data[offset+2]&0xff)<<8) |
		 (data[offset+3]&0xff) );
    }

    /**
     * Same big-endian value as dbIntAt, returned as int; bytes FF FF FF FF give -1.
     */
    static final int dbLongAt(byte[] data, int offset) {
	return( ((data[offset]&0xff)<<24) +
		((data[offset+1]&0xff)<<16) +
		((data[offset+2]&0xff)<<8) +
		 (data[offset+3]&0xff) );
    }

    /**
     * Big-endian 2-byte read; bytes FF FE give (short)0xFFFE, which is -2.
     */
    static final short dbShortAt(byte[] data, int offset) {
	return (short)( ((data[offset]&0xff)<<8) | (data[offset+1]&0xff) );
    }

	/**
	 * Converts a byte array into a String of hex digits, 20 per line.
	 * This static method is useful for dumping a byte array in a human-readable
	 * hexadecimal form.  It returns a String of hex digits which represents
	 * each byte of the array as a 2-digit hexadecimal number.  The digits
	 * are separated by blanks, with a newline every 20 bytes.
	 *
	 * @param array   The byte array to return as a String.
	 * @return        A String of hex digits.
	 */
    public static String byteArrayToString(byte[] array) {
	return byteArrayToString(array, 0, array.length);
    }

	/**
	 * Converts a byte array into a String of hex digits, 20 per line.
	 * This static method is useful for dumping a byte array in a human-readable
	 * hexadecimal form.  It returns a String of hex digits which represents
	 * each byte of the array as a 2-digit hexadecimal number.  The digits
	 * are separated by blanks, with a newline every 20 bytes.
	 *
	 * @param array   The byte array to return as a String.
	 * @param offset  A start offset within the array.
	 * @param length  The number of bytes to translate.
	 * @return        A String of hex digits.
	 */
    public static String byteArrayToString(byte[] array, int offset, int length) {
	// No bounds check; offset + length past the array end throws ArrayIndexOutOfBoundsException. A
	// length of zero returns "".
	StringBuffer result = new StringBuffer();
	int stopat = length + offset;
	int count = 1;
	while(offset < stopat) {
	    // Masking makes byte -1 print as "ff". Values under 16 get a leading 0, so 0x0a prints as
	    // " 0a".
	    if((array[offset]&0xff) < 16)
		result = result.append(" 0");
	    else
		result = result.append(" ");
	    result = result.append(Integer.toString(array[offset]&0xff, 16));
	    // count starts at 1, so the newline follows the 20th, 40th, ... byte.
	    if(count%20 == 0)
		result = result.append("\n");
	    offset++;
	    count++;
	}
	offset = 0;
	return result.toString();
    }

	/**
	 * Prefix all history references in the DataDir beneath node with the
	 * specified substring.
	 * This method is useful after calling {@link DataDir#concat concat} on two
	 * DataDir objects.  If there are no hitlist arrays in the second DataDir (the
	 * one appended to) then this method is a safe no-op, which hopefully proves to
	 * the user that it's okay it was called even though there were no hitlist
	 * arrays to fix.
	 * @param node   The DataDir node at which to start the fixes.
	 * @param hitlistPrefix   The substring to prefix onto u like/u following fldIds.
	 */
    public static void fixHistoryRefs(DataDir node, String hitlistPrefix) {
		// Only tags 0 and 1 are walked; other tags are left unchanged.
		switch(node.fldid()) {
		  case 0:
			node = node.child();
			// Only the first child is checked, and it is rewritten only if it carries tag 31.
			if(node != null && node.fldid() == 31) {
			    node.drepChar(hitlistPrefix + node.dgetChar());
			}
			break;
		  case 1:
			// A tag-1 node must have two operands, its first child and that child's next sibling.
			node = node.child();
			fixHistoryRefs(node, hitlistPrefix);
			node = node.next();
			fixHistoryRefs(node, hitlistPrefix);
			break;
		}
	}

	/**
	 * Prefix all history references in the RPN representation with the specified
	 * substring.
	 * This method is useful as a primitive way for you to generate u like/u references
	 * yourself.  It's not fully debugged nor optimized, but does the job.
	 * @param rpn   The RPN String to work on.
	 * @param hitlistPrefix   The substring to prefix onto u like/u following fldIds.
	 */
    public static String fixHistoryRefs(String rpn, String hitlistPrefix) {
		// Null input and input without '#' come back as the same object.
		if(rpn == null)
			return rpn;
		if(rpn.indexOf('#') == -1)
			return rpn;
		int	i = 0;
		StringBuffer newRpn = new StringBuffer(rpn);
		// hitlistPrefix must not contain '#', because the search resumes inside the inserted text.
		// With prefix "x", "a#1 b#2" becomes "a#x1 b#x2".
		while((i = newRpn.toString().indexOf('#', i)) != -1)
			newRpn.insert(++i, hitlistPrefix);
		return newRpn.toString();
	}
}

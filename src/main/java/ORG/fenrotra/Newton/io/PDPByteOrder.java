package ORG.fenrotra.Newton.io;

public class PDPByteOrder extends ByteOrder {

    /**
     * Byte 1 is the most significant, then 0, 3, 2; bytes {0x22,0x11,0x44,0x33} give 0x11223344.
     */
    public final int dbIntAt(byte[] a, int a_offset) {
      return  (((int) a[(0 + a_offset)+1] << 24) & 0xFF000000)
            | (((int) a[ 0 + a_offset   ] << 16) & 0x00FF0000)
            | (((int) a[(0 + a_offset)+3] << 8 ) & 0x0000FF00)
            | (((int) a[(0 + a_offset)+2]      ) & 0x000000FF);
    }

    /**
     * Low byte first; the result is 0..65535, while dbShortAt gives the same bits sign-extended.
     */
    public final int dbUShortAt(byte[] a, int a_offset) {
      return  (((int)a[1+a_offset] <<8) & 0x0000ff00)
            | (((int)a[  a_offset] )   & 0x000000ff);
    }

    public final short dbShortAt(byte[] a, int a_offset) {
      return (short)((((int)a[1+a_offset] <<8) & 0xff00)
                    | (((int)a[  a_offset] )   & 0x00ff));
    }

    /**
     * Inverse of dbIntAt: 0x11223344 gives {0x22,0x11,0x44,0x33}. The sign-extending shift only
     * touches bits above the byte kept.
     */
    public final byte[] dbBytesFromInt(int i) {
        byte[] b = new byte[4];
	b[2] = (byte)i;
	b[3] = (byte)(i >>= 8);
	b[0] = (byte)(i >>= 8);
	b[1] = (byte)(i >>= 8);
	return b;
    }

    public final void dbGetBytes(byte[]src, int s_offset, int length,
    		       		byte[]dest, int d_offset) {
    	// Lengths 2 and 4 are rearranged so the most significant byte lands first; any other
    	// length is copied unchanged.
    	switch (length) {
    	    case 2:
    		dest[0+d_offset] =   src[1+s_offset];
    		dest[1+d_offset] =   src[s_offset];
    		break;
    	    case 4:
		dest[0+d_offset] =   src[1+s_offset];
		dest[1+d_offset] =   src[s_offset];
		dest[2+d_offset] =   src[3+s_offset];
		dest[3+d_offset] =   src[2+s_offset];
    		break;
    	    default:
    		System.arraycopy(src, s_offset, dest, d_offset, length);
    	}
    }

    /*
     * Compare two 4-byte integers stored in PDP byte order, byte by byte as
     * unsigned values starting with the most significant one. Returns a
     * negative integer, zero, or a positive integer as the first is less
     * than, equal to, or greater than the second.
     */
    public final int compare(byte[] a, int a_offset, int a_length,
    			      byte[] b, int b_offset, int b_length) {
    	// Bytes are tested in the order 1, 0, 3, 2, and the first unequal pair decides, as an
    	// unsigned difference in -255..255.
    	if (a[1+a_offset] == b[1+b_offset]) {
	    if (a[0+a_offset] == b[0+b_offset]) {
	    	if (a[3+a_offset] == b[3+b_offset]) {
		    if (a[2+a_offset] == b[2+b_offset]) {
	    		return 0;
	    	    } else {
	    		return (a[2+a_offset]&0xff) - (b[2+b_offset]&0xff);
	    	    }
	    	} else {
	    	    return (a[3+a_offset]&0xff) - (b[3+b_offset]&0xff);
	    	}
	    } else {
	    	return (a[0+a_offset]&0xff) - (b[0+b_offset]&0xff);
	    }
	} else {
	    return (a[1+a_offset]&0xff) - (b[1+b_offset]&0xff);
	}
    }

    /*
     * Compare a 4-byte integer stored in PDP byte order against the bytes
     * b0..b3 given in the same order. Returns a negative integer, zero, or a
     * positive integer as the first is less than, equal to, or greater than
     * the second.
     */
    public final int compare(byte[] a, int a_offset,
    			      byte b0, byte b1, byte b2, byte b3) {
    	byte bT;

    	if ((bT = a[1+a_offset]) == b1) {
	    if ((bT = a[0+a_offset]) == b0) {
	    	if ((bT = a[3+a_offset]) == b3) {
		    if ((bT = a[2+a_offset]) == b2) {
	    		return 0;
	    	    } else {
	    		return (bT&0xff) - (b2&0xff);
	    	    }
	    	} else {
	    	    return (bT&0xff) - (b3&0xff);
	    	}
	    } else {
	    	return (bT&0xff) - (b0&0xff);
	    }
	} else {
	    return (bT&0xff) - (b1&0xff);
	}
    }

    /**
     * Packs the first a_length bytes, each ANDed with a mask byte, in dbIntAt order. Lengths
     * outside 1..4, or a null array or mask, yield 0.
     */
    public int maskIt(byte[] a, int a_offset, int a_length, byte[] mask) {
      try {
        switch (a_length) {
        case 1:
            return a[a_offset]&mask[0]&0xff;
        case 2:
            return ((a[1+a_offset]&mask[1]&0xff)<<8)|(a[a_offset]&mask[0]&0xff);
        case 3:
            return ((a[1+a_offset]&mask[1]&0xff)<<16)|((a[a_offset]&mask[0]&0xff)<<8)
                |  (a[2+a_offset]&mask[2]&0xff);
        case 4:
            return (a[1+a_offset]&mask[1]&0xff)<<24|((a[a_offset]&mask[0]&0xff)<<16)
                |  ((a[3+a_offset]&mask[3]&0xff)<<8)|(a[2+a_offset]&mask[2]&0xff);
        default:
            return 0;
        }
      } catch(NullPointerException e) {
        return 0;
      }
    }
}

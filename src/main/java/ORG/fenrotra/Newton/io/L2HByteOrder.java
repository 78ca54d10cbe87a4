/*
 * Reads and writes little-endian values, where the byte at the highest of the two or four offsets
 * is the most significant. The reads, writes, comparisons and masks mirror H2LByteOrder with the
 * byte positions reversed.
 */
package ORG.fenrotra.Newton.io;

public class L2HByteOrder extends ByteOrder {
  private static final boolean debug = false;

  /**
   * Bytes 02 01 00 00 give 258; the byte at offset+3 is shifted unmasked because its sign bits
   * leave the int.
   */
  public final int dbIntAt(byte[] data, int offset) {
    return ((data[offset + 3] << 24) | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 1] & 0xff) << 8) | (data[offset] & 0xff));
  }

  public final int dbUShortAt(byte[] data, int offset) {
    return ((data[offset + 1] & 0xff) << 8) | (data[offset] & 0xff);
  }

  public final short dbShortAt(byte[] data, int offset) {
    return (short) (((data[offset + 1] & 0xff) << 8) | (data[offset] & 0xff));
  }

  // XXX: should this be tha abstracted function?
  public final byte[] dbBytesFromInt(int number) {
    // The low byte goes to b[0], so 258 becomes {2, 1, 0, 0}.
    byte[] b = new byte[4];

    b[0] = (byte) number;
    number >>= 8;

    b[1] = (byte) number;
    number >>= 8;

    b[2] = (byte) number;
    number >>= 8;

    b[3] = (byte) number;

    return b;
  }

  public final void dbGetBytes(byte[] source, int sOffset, int length, byte[] dest, int dOffset) {
    // Lengths 2 and 4 are written byte-reversed, so 01 02 is stored as 02 01; any other length,
    // including 3, is copied unchanged.
    switch (length) {
      case 2:
        dest[dOffset] = source[sOffset + 1];
        dest[dOffset + 1] = source[sOffset];
        break;
      case 4:
        dest[dOffset] = source[sOffset + 3];
        dest[dOffset + 1] = source[sOffset + 2];
        dest[dOffset + 2] = source[sOffset + 1];
        dest[dOffset + 3] = source[sOffset];
        break;
      default:
        System.arraycopy(source, sOffset, dest, dOffset, length);
        break;
    }
  }

  /**
   * Bytes are compared from offset+3 down, most significant first, each one unsigned; the lengths
   * are not read.
   */
  public final int compare(byte[] a, int a_offset, int a_length, byte[] b, int b_offset, int b_length) {
    byte a3 = a[3 + a_offset];
    byte b3 = b[3 + b_offset];
    if (a3 == b3) {
      byte a2 = a[2 + a_offset];
      byte b2 = b[2 + b_offset];
      if (a2 == b2) {
        byte a1 = a[1 + a_offset];
        byte b1 = b[1 + b_offset];
        if (a1 == b1) {
          byte a0 = a[a_offset];
          byte b0 = b[b_offset];
          if (a0 == b0)
            return 0;
          return (a0 & 0xff) - (b0 & 0xff);
        }
        return (a1 & 0xff) - (b1 & 0xff);
      }
      return (a2 & 0xff) - (b2 & 0xff);
    }
    return (a3 & 0xff) - (b3 & 0xff);
  }

  /**
   * b0 to b3 line up with a[a_offset] to a[a_offset+3], so b3 is compared first.
   */
  public final int compare(byte[] a, int a_offset, byte b0, byte b1, byte b2, byte b3) {
    byte a3 = a[3 + a_offset];
    if (a3 == b3) {
      byte a2 = a[2 + a_offset];
      if (a2 == b2) {
        byte a1 = a[1 + a_offset];
        if (a1 == b1) {
          byte a0 = a[a_offset];
          if (a0 == b0)
            return 0;
          return (a0 & 0xff) - (b0 & 0xff);
        }
        return (a1 & 0xff) - (b1 & 0xff);
      }
      return (a2 & 0xff) - (b2 & 0xff);
    }
    return (a3 & 0xff) - (b3 & 0xff);
  }

  /**
   * Length n applies mask[0] to mask[n-1] to the matching bytes, so a = 34 12 with mask 0F FF
   * gives 0x1204; a length outside 1 to 4, or a null array, gives 0.
   */
  public int maskIt(byte[] a, int a_offset, int a_length, byte[] mask) {
    try {
      switch (a_length) {
        case 1:
          return a[a_offset]
              & mask[0]
              & 0xff;
        case 2:
          return ((a[1 + a_offset]
              & mask[1]
              & 0xff) << 8)
              | a[a_offset] & mask[0] & 0xff;
        case 3:
          return ((a[2 + a_offset]
              & mask[2]
              & 0xff) << 16)
              | ((a[1 + a_offset]
              & mask[1]
              & 0xff) << 8)
              | a[a_offset] & mask[0] & 0xff;
        case 4:
          return ((a[3 + a_offset]
              & mask[3]
              & 0xff) << 24)
              | ((a[2 + a_offset]
              & mask[2]
              & 0xff) << 16)
              | ((a[1 + a_offset]
              & mask[1]
              & 0xff) << 8)
              | a[a_offset] & mask[0] & 0xff;
        default:
          break;
      }
    } catch (NullPointerException e) {
      // missing data or mask yields 0
    }
    return 0;
  }

}

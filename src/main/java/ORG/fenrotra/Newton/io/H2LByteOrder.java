/*
 * Reads and writes big-endian values in byte arrays, where the byte at the lowest offset is the
 * most significant. The int and short reads build values by shifting bytes together. compare
 * orders four bytes as an unsigned big-endian number. maskIt ANDs one to four bytes against the
 * low end of a four-byte mask and returns the result as an int.
 */
package ORG.fenrotra.Newton.io;

public class H2LByteOrder extends ByteOrder {
  private static final boolean debug = false;

  /**
   * The first byte needs no 0xff mask because its sign-extended upper bits are shifted out of the
   * int; bytes 00 00 01 02 give 258.
   */
  public final int dbIntAt(byte[] data, int offset) {
    return ((data[offset] << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff));
  }

  public final int dbUShortAt(byte[] data, int offset) {
    return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
  }

  /**
   * The cast keeps the sign, so bytes FF FE give -2, while dbUShortAt gives 65534 for the same
   * bytes.
   */
  public final short dbShortAt(byte[] data, int offset) {
    return (short) (((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff));
  }

  // XXX: should this be tha abstracted function?
  public final byte[] dbBytesFromInt(int number) {
    // Each store keeps only the low 8 bits, so the sign fill from the arithmetic shift never
    // reaches the result; 258 becomes {0, 0, 1, 2}.
    byte[] b = new byte[4];

    b[3] = (byte) number;
    number >>= 8;

    b[2] = (byte) number;
    number >>= 8;

    b[1] = (byte) number;
    number >>= 8;

    b[0] = (byte) number;

    return b;
  }

  public final void dbGetBytes(byte[] source, int sOffset, int length, byte[] dest, int dOffset) {
    // Big-endian data is stored as read, so every length is copied in order; lengths 2 to 4 are
    // unrolled and other lengths go through System.arraycopy.
    switch (length) {
      case 2:
        dest[dOffset] = source[sOffset];
        dest[dOffset + 1] = source[sOffset + 1];
        break;
      case 3:
        dest[dOffset] = source[sOffset];
        dest[dOffset + 1] = source[sOffset + 1];
        dest[dOffset + 2] = source[sOffset + 2];
        break;
      case 4:
        dest[dOffset] = source[sOffset];
        dest[dOffset + 1] = source[sOffset + 1];
        dest[dOffset + 2] = source[sOffset + 2];
        dest[dOffset + 3] = source[sOffset + 3];
        break;
      default:
        System.arraycopy(source, sOffset, dest, dOffset, length);
        break;
    }
  }

  /**
   * Only the four bytes at each offset are read and the lengths are not used; the first differing
   * byte decides, compared unsigned, so 0x80 against 0x01 gives 127.
   */
  public final int compare(byte[] a, int a_offset, int a_length, byte[] b, int b_offset, int b_length) {
    byte a0 = a[a_offset];
    byte b0 = b[b_offset];
    if (a0 == b0) {
      byte a1 = a[1 + a_offset];
      byte b1 = b[1 + b_offset];
      if (a1 == b1) {
        byte a2 = a[2 + a_offset];
        byte b2 = b[2 + b_offset];
        if (a2 == b2) {
          byte a3 = a[3 + a_offset];
          byte b3 = b[3 + b_offset];
          if (a3 == b3)
            return 0;
          return (a3 & 0xff) - (b3 & 0xff);
        }
        return (a2 & 0xff) - (b2 & 0xff);
      }
      return (a1 & 0xff) - (b1 & 0xff);
    }
    return (a0 & 0xff) - (b0 & 0xff);
  }

  public final int compare(byte[] a, int a_offset, byte b0, byte b1, byte b2, byte b3) {
    byte a0 = a[a_offset];
    if (a0 == b0) {
      byte a1 = a[1 + a_offset];
      if (a1 == b1) {
        byte a2 = a[2 + a_offset];
        if (a2 == b2) {
          byte a3 = a[3 + a_offset];
          if (a3 == b3)
            return 0;
          return (a3 & 0xff) - (b3 & 0xff);
        }
        return (a2 & 0xff) - (b2 & 0xff);
      }
      return (a1 & 0xff) - (b1 & 0xff);
    }
    return (a0 & 0xff) - (b0 & 0xff);
  }

  /**
   * Length n uses the last n mask bytes, so a = 12 34 with mask 00 00 FF 0F gives 0x1204; a length
   * outside 1 to 4, or a null array, gives 0.
   */
  public int maskIt(byte[] a, int a_offset, int a_length, byte[] mask) {
    try {
      switch (a_length) {
        case 1:
          return a[a_offset]
              & mask[3]
              & 0xff;
        case 2:
          return ((a[a_offset]
              & mask[2]
              & 0xff) << 8)
              | a[1 + a_offset]
              & mask[3]
              & 0xff;
      case 3:
        return ((a[a_offset]
            & mask[1]
            & 0xff) << 16)
            | ((a[1 + a_offset]
            & mask[2]
            & 0xff) << 8)
            | (a[2 + a_offset]
            & mask[3]
            & 0xff);
      case 4:
        return ((a[a_offset]
            & mask[0]
            & 0xff) << 24)
            | ((a[1 + a_offset]
            & mask[1]
            & 0xff) << 16)
            | ((a[2 + a_offset]
            & mask[2]
            & 0xff) << 8)
            | (a[3 + a_offset]
            & mask[3]
            & 0xff);
        default:
          break;
      }
    } catch (NullPointerException e) {
      // missing data or mask yields 0
    }
    return 0;
  }

}

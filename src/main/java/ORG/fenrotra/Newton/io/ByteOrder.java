package ORG.fenrotra.Newton.io;

public abstract class ByteOrder {
  public static final byte HIGHTOLOW = 1;
  public static final byte LOWTOHIGH = 2;
  public static final byte PDP = 4;

  /**
   * Get a new ByteOrder object based on the <code>byteOrder</code> parameter.
   * 
   * @param byteOrder set byte ordering, one of:
   *          <code>ByteOrder.HIGHTOLOW, ByteOrder.LOWTOHIGH</code> or
   *          <code> ByteOrder.PDP</code>; any other value gives high-to-low
   */
  public static ByteOrder setByteOrder(int byteOrder) {
    // default sits above HIGHTOLOW and falls through into it, so 0 and any unknown code give
    // high-to-low.
    switch (byteOrder) {
      default: // catch zeros and weirdos
      case HIGHTOLOW:
        return new H2LByteOrder();
      case LOWTOHIGH:
        return new L2HByteOrder();
      case PDP:
        return new PDPByteOrder();
    }
  }

  /**
   * Get a new ByteOrder object based on the <code>byteOrder</code> parameter.
   * 
   * @param byteOrder set byte ordering, eg. "H2LByteOrder"
   * @return the ByteOrder, or null if the class cannot be instantiated
   */
  public static ByteOrder setByteOrder(String byteOrder) {
    try {
      // Class.forName takes a fully qualified name. A class that is missing, has no public no-arg
      // constructor or does not extend ByteOrder gives null.
      Class boClass = Class.forName(byteOrder);
      return (ByteOrder) boClass.newInstance();
    } catch (Exception e) {
      System.out.println("byteorder " + e);
    }
    return null;
  }

  /**
   * Always reads high-to-low, whatever instance exists. The first byte needs no 0xff mask because
   * shifting it by 24 drops its sign bits.
   */
  public static int IntAt(byte[] data, int offset) {
    return (((data[offset] << 24))
        | ((data[offset + 1] & 0xff) << 16)
        | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff));
  }

  /**
   * Reads 0..65535, so bytes FF FE give 65534. ShortAt below casts the same bits to short and
   * gives -2.
   */
  public static int UShortAt(byte[] data, int offset) {
    return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
  }

  public static short ShortAt(byte[] data, int offset) {
    return (short) (((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff));
  }

  // XXX: should this be tha abstracted function?
  public static byte[] BytesFromInt(int number) {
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

  /**
   * Read a variable-sized integer out of memory. VInts are between one and five
   * bytes.
   * 
   * @param data byte array from which to read
   * @return the value read
   */
  public static final int readVInt(byte[] data) {
    return readVInt(data, 0);
  }

  /**
   * Base-128, high digit first. A byte above 0x7F carries 7 bits and means more follow. The first
   * byte below 0x80 ends the value, e.g. 81 82 03 gives 1*16384 + 2*128 + 3 = 16643.
   */
  public static final int readVInt(byte[] data, int offset) {
    int val = 0;
    int o = offset;
    int i = data[o++] & 0xff;
    while (i > 0x7F) {
      val = (val << 7) + ((i - 0x80) << 7);
      i = data[o++] & 0xff;
    }
    val += i;
    return val;
  }

  /**
   * Given a pointer to a variable-sized integer (VInt), return the size of the
   * VInt.
   * 
   * @param data byte array from which to read
   * @return size of the VInt pointed to by data[offset]
   */
  public static final int SizeOfVInt(byte[] data, int offset) {
    // Counts bytes through the first one below 0x80, so a single byte below 0x80 gives 1.
    int val = 1;
    int o = offset;
    int i = data[o++] & 0xff;
    while (i > 0x7F) {
      val++;
      i = data[o++] & 0xff;
    }
    return val;
  }

  /**
   * Determine the size of the variable-sized integer that will be required to
   * encode <code>value</code>.
   * 
   * @param value
   * @return size required to encode <code>value</code>
   */
  public static final int SizeOfVInt(int value) {
    // Limits are 2^7, 2^14, 2^21 and 2^28. A negative value passes the first test and gives 1.
    if (value < 0x80)
      return 1;
    if (value < 0x4000)
      return 2;
    if (value < 0x200000)
      return 3;
    if (value < 0x10000000)
      return 4;
    return 5;
  }

  /**
   * Copies bytes through the first one below 0x80. dest needs room for SizeOfVInt(source, sOffset)
   * bytes from dOffset.
   */
  public static final void copyVInt(byte[] source, int sOffset, byte[] dest, int dOffset) {
    dest[dOffset] = source[sOffset++];
    int i = dest[dOffset] & 0xff;
    while (i > 0x7F) {
      dest[++dOffset] = source[sOffset++];
      i = dest[dOffset] & 0xff;
    }
  }

  /**
   * Get short based on byte order.
   * 
   * @param data
   * @param offset
   */
  public abstract short dbShortAt(byte[] data, int offset);

  /**
   * Get ushort based on byte order.
   * 
   * @param data
   * @param offset
   */
  public abstract int dbUShortAt(byte[] data, int offset);

  /**
   * Get int based on byte order.
   * 
   * @param data
   * @param offset
   */
  public abstract int dbIntAt(byte[] data, int offset);

  public abstract byte[] dbBytesFromInt(int number);

  /**
   * Copy an array of bytes based on byte order.
   * 
   * @param source
   * @param sOffset
   * @param length
   * @param dest
   * @param dOffset
   */
  public abstract void dbGetBytes(byte[] source, int sOffset, int length, byte[] dest, int dOffset);

  public abstract int compare(byte[] a, int a_offset, int a_length, byte[] b, int b_offset, int b_length);

  public abstract int compare(byte[] a, int a_offset, byte b0, byte b1, byte b2, byte b3);

  public abstract int maskIt(byte[] a, int a_offset, int a_length, byte[] mask);

}

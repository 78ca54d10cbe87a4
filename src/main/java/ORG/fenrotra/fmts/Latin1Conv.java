package ORG.fenrotra.fmts;

import java.nio.charset.Charset;

/**
 * Byte-for-byte translations into Latin-1 (ISO 8859-1). Each one translates len bytes of src into
 * dst; src and dst may be the same array.
 */
public class Latin1Conv {

    /**
     * EBCDIC to Latin-1. The code page is IBM037 (US/Canada EBCDIC), whose 256 codes map one to
     * one onto Latin-1.
     */
    private static final byte[] ebcdic = new byte[256];

    static {
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++)
            all[i] = (byte) i;
        String s = new String(all, Charset.forName("IBM037"));
        for (int i = 0; i < 256; i++)
            ebcdic[i] = (byte) s.charAt(i);
    }

    /**
     * The records' "ASCII" character set to Latin-1. The bytes are taken to be Latin-1 already and
     * are copied unchanged.
     */
    public static void asciiToLatin1(byte[] src, byte[] dst, int len) {
        if (src != dst)
            System.arraycopy(src, 0, dst, 0, len);
    }

    public static void ebcdicToLatin1(byte[] src, byte[] dst, int len) {
        for (int i = 0; i < len; i++)
            dst[i] = ebcdic[src[i] & 0xff];
    }
}

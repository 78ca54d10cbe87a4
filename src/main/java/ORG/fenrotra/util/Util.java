package ORG.fenrotra.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import sun.io.ByteToCharConverter;

/**
 * Static string helpers.
 */
public class Util
{
    /* system-dependent line separator string */
    private static final String nL = System.getProperty("line.separator");

    /* free UTF-8 converters, handed out by getUTF8ByteToCharConverter */
    private static Vector utf8Converters = new Vector();

    /**
     * Returns s with every occurrence of from replaced by to. A null s gives null; a null or empty
     * from leaves s unchanged.
     */
    public static String replaceString(String s, String from, String to)
    {
        if (s == null || from == null || from.length() == 0)
            return s;
        StringBuffer sb = new StringBuffer(s.length());
        int start = 0, pos;
        while ((pos = s.indexOf(from, start)) >= 0)
        {
            sb.append(s, start, pos).append(to);
            start = pos + from.length();
        }
        sb.append(s.substring(start));
        return sb.toString();
    }

    /** Returns s with every occurrence of remove deleted. A null s gives null. */
    public static String collapseString(String s, String remove)
    {
        return replaceString(s, remove, "");
    }

    /** Readable form of all the bytes, see <code>byteArrayToString(byte[],int,int)</code>. */
    public static String byteArrayToString(byte[] b)
    {
        if (b == null)
            return "null";
        return byteArrayToString(b, 0, b.length);
    }

    /**
     * Readable form of len bytes from off: printable ASCII as itself, any other byte as
     * <code>\xx</code> (two hex digits).
     */
    public static String byteArrayToString(byte[] b, int off, int len)
    {
        if (b == null)
            return "null";
        StringBuffer sb = new StringBuffer(len);
        for (int i = off; i < off + len && i < b.length; i++)
        {
            int c = b[i] & 0xff;
            if (c >= 0x20 && c < 0x7f)
                sb.append((char)c);
            else
                sb.append('\\').append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * Hex dump of the first len characters of data (low 8 bits of each), 16 to a line: offset,
     * hex values, then the printable characters ('.' for the others). A non-empty title comes
     * first on a line of its own.
     */
    public static String hexDump(String data, int len, String title)
    {
        StringBuffer sb = new StringBuffer();
        if (title != null && title.length() > 0)
            sb.append(title).append(nL);
        if (data == null)
            return sb.append("null").toString();
        if (len > data.length())
            len = data.length();
        for (int line = 0; line < len; line += 16)
        {
            String off = Integer.toHexString(line);
            sb.append("0000".substring(Math.min(4, off.length()))).append(off).append(": ");
            StringBuffer chars = new StringBuffer(16);
            for (int i = line; i < line + 16; i++)
            {
                if (i < len)
                {
                    int c = data.charAt(i) & 0xff;
                    sb.append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 0xf, 16)).append(' ');
                    chars.append(c >= 0x20 && c < 0x7f ? (char)c : '.');
                }
                else
                    sb.append("   ");
            }
            sb.append(' ').append(chars).append(nL);
        }
        return sb.toString();
    }

    /** The UTF-8 bytes of s. */
    public static byte[] getUTF8Bytes(String s)
    {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A UTF-8 to char converter, taken from a pool. Give it back with
     * <code>freeUTF8ByteToCharConverter</code> when done.
     */
    public static ByteToCharConverter getUTF8ByteToCharConverter()
    {
        synchronized (utf8Converters)
        {
            if (utf8Converters.size() > 0)
            {
                ByteToCharConverter c = (ByteToCharConverter)utf8Converters.lastElement();
                utf8Converters.removeElementAt(utf8Converters.size() - 1);
                return c;
            }
        }
        try
        {
            return ByteToCharConverter.getConverter("UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is always supported.
            throw new IllegalStateException(e.toString());
        }
    }

    /** Returns a converter from <code>getUTF8ByteToCharConverter</code> to the pool. */
    public static void freeUTF8ByteToCharConverter(ByteToCharConverter c)
    {
        if (c == null)
            return;
        utf8Converters.addElement(c);
    }
}

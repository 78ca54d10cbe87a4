package ORG.fenrotra.util;

import java.io.UnsupportedEncodingException;

/**
 * URL encoding that appends to a StringBuffer.
 */
public class URLEncoder
{
    /**
     * Appends <code>s</code> to <code>buf</code> in application/x-www-form-urlencoded form
     * (blank as '+', other unsafe characters as %XX of their ISO-8859-1 byte, as the pages are
     * written in that encoding). A null <code>s</code> appends nothing.
     */
    public static void encodeAndAppend(String s, StringBuffer buf)
    {
        if (s == null)
            return;
        try
        {
            buf.append(java.net.URLEncoder.encode(s, "ISO-8859-1"));
        }
        catch (UnsupportedEncodingException e)
        {
            // ISO-8859-1 is always supported.
            buf.append(s);
        }
    }
}

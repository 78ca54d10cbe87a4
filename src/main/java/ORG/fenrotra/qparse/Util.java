package ORG.fenrotra.qparse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Moves query text through the byte-oriented parser: escapedByteArrayInputStream writes every
 * character outside ASCII as a Java escape (\\u00e9), so the bytes are ASCII whatever the
 * platform encoding; unescape turns those escapes back in the terms the parser hands out, and
 * a backslash before any other character into that character. (A query that itself holds the
 * text "\\u" followed by four hex digits is read as that character.)
 */
public class Util {

    public static InputStream escapedByteArrayInputStream(String s) {
       StringBuffer b = new StringBuffer(s.length());
       for (int i = 0; i < s.length(); i++) {
          char c = s.charAt(i);
          if (c < 0x80) {
             b.append(c);
          }
          else {
             String hex = Integer.toHexString(c);
             b.append("\\u").append("0000".substring(hex.length())).append(hex);
          }
       }
       byte[] bytes = new byte[b.length()];
       for (int i = 0; i < bytes.length; i++) {
          bytes[i] = (byte)b.charAt(i);
       }
       return new ByteArrayInputStream(bytes);
    }

    /**
     * A null string gives null.
     */
    public static String unescape(String s) {
       if (s == null || s.indexOf('\\') == -1) {
          return s;
       }
       StringBuffer b = new StringBuffer(s.length());
       for (int i = 0; i < s.length(); i++) {
          char c = s.charAt(i);
          if (c == '\\' && i + 5 < s.length() && s.charAt(i + 1) == 'u') {
             try {
                b.append((char)Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
                continue;
             }
             catch (NumberFormatException e) {
             }
          }
          if (c == '\\' && i + 1 < s.length()) {
             c = s.charAt(++i);
          }
          b.append(c);
       }
       return b.toString();
    }
}

package ORG.fenrotra.fmts;

/**
 * Diacritics in display text and in query terms.
 * <p>
 * The records' 8-bit character set is taken to be Latin-1 (the formatters call this after
 * asciiToLatin1 or ebcdicToLatin1).
 */
public class Diacritic {

    /**
     * Query normalising table, indexed by a character's low byte. 0 means "no mapping": the term
     * normalisers keep printable ASCII (so every entry from 32 to 126 is 0) and drop the rest. A
     * mapped entry is the replacement: the base letter of an accented Latin-1 letter, or one of
     * the ligature and thorn codes of qnorm.BaseTermNormalizer, which expand to "ae", "th".
     * Letters that fold to q, r or s cannot be given (those values mean alpha, beta, gamma), so
     * sharp s stays unmapped.
     */
    public static final int[] queryDiacriticsTable = new int[256];

    static {
        // Latin-1 0xC0-0xDF; the lower-case letters 0xE0-0xFF sit 32 further on, in the same
        // order ('_' = unmapped: the multiplication and division signs, sharp s).
        String base = "aaaaaa_ceeeeiiiidnooooo_ouuuuy__";
        for (int i = 0; i < 32; i++) {
            char c = base.charAt(i);
            if (c != '_') {
                queryDiacriticsTable[0xc0 + i] = c;
                queryDiacriticsTable[0xe0 + i] = c;
            }
        }
        queryDiacriticsTable[0xff] = 'y';     // y with diaeresis
        queryDiacriticsTable[0xc6] = 0xca;    // AE    -> UC_AE
        queryDiacriticsTable[0xe6] = 0x8a;    // ae    -> LC_AE
        queryDiacriticsTable[0xde] = 0xdc;    // THORN -> UC_THORN
        queryDiacriticsTable[0xfe] = 0x9c;    // thorn -> LC_THORN
    }

    /**
     * Turns every character above 126 into a numeric character reference (&amp;#233;). ASCII is
     * left as it is, '&amp;' and '&lt;' included, so text that is already escaped, or that went
     * through here before, comes out unchanged. Null gives null.
     */
    public static String doHtmlDiacritics(String s) {
        if (s == null)
            return null;
        StringBuffer sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 126) {
                if (sb == null)
                    sb = new StringBuffer(s.substring(0, i));
                sb.append("&#").append((int) c).append(';');
            } else if (sb != null)
                sb.append(c);
        }
        return sb == null ? s : sb.toString();
    }
}

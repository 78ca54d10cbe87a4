package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.db.Prox;
import ORG.fenrotra.Newton.io.ByteOrder;

import java.util.Hashtable;

/**
 * Class for pairwise proximity comparisons.
 * 
 */
public class lightProx implements Prox {
    // extension field offset (skipping extension field identifier):
    int offset;
    // size of extension field entry:
    int size;
    // max pairwise offset value:
    int value;
    // true => absolute pairwise positions, false = relative:
    boolean absolute;
    // piece type of this pairwise uint:
    int prox_piece;
    /**
     * Parsed rules keyed by rule string, shared by all instances and never cleared. offset and
     * size aren't cached, since they depend on the Dbdesc.
     */
    static Hashtable<String, lightProx> known = new Hashtable<>(3);

    /**
     * Create a new pairwise proximity object for the specified string; where the string is in the form:
     * 
     * <pre>
     * <code>
     * 	digit ('=' '@'? value)?
     * </code>
     * </pre>
     * 
     * where the leading digit selects the extension piece, a leading '@' on the value marks absolute positions, and
     * 'value' specifies the maximum pair difference.
     * 
     * @param dbdesc
     *            a reference to the <code>Dbdesc</code> with access to db-wide constants.
     * @param piece
     *            the ProxRange rule
     */
    lightProx(Dbdesc dbdesc, String piece) {
        lightProx k = known.get(piece);
        if (k != null) {
            prox_piece = k.prox_piece;
            absolute = k.absolute;
            value = k.value;
        } else {
            // The leading digit picks the piece: 4 gives piece 3, 5 gives piece 4, and anything
            // else gives piece 2. For "4=@5": piece 3, absolute, value 5.
            switch (piece.charAt(0) - '0') {
            case 4:
                prox_piece = 3;
                break;
            case 5:
                prox_piece = 4;
                break;
            default:
                prox_piece = 2;
                break;
            }
            int i = piece.indexOf('=') + 1;
            if (i == 0 || piece.length() <= i || piece.charAt(i) != '@')
                absolute = false;
            else {
                absolute = true;
                ++i;
            }
            // A value that isn't an integer throws NumberFormatException before the rule is
            // cached.
            value = Integer.parseInt(piece.substring(i));
            known.put(piece, this);
        }
        // With no Dbdesc, size stays 0 and getPiece always returns 0.
        if (dbdesc != null) {
            offset = dbdesc.prox_offset(prox_piece);
            size = dbdesc.prox_size(prox_piece);
        }
    }

    /**
     * Returns the pairwise extension entry at the given offset in the given region.
     * 
     * @param region
     *            the index region
     * @param offset
     *            offset of the index field at the current location.
     * @param byteorder
     *            the byte order for extracting entries from <code>region</code>.
     * @return the extension entry.
     */
    int getPiece(byte[] region, int offset, ByteOrder byteorder) {
        switch (size) {
        case 1:
            // One-byte pieces are signed and two-byte pieces unsigned; other sizes give 0.
            return region[offset + this.offset];
        case 2:
            return byteorder.dbUShortAt(region, offset + this.offset);
        case 4:
            return byteorder.dbIntAt(region, offset + this.offset);
        default:
            return 0;
        }
    }

    /**
     * Compare two extension field entries.
     * 
     * @param p1
     *            an extension field entry of the current record.
     * @param p2
     *            an extension field entry of the prior record.
     * @return an integral difference between the two values: 0 = match, nonzero = no match.
     */
    public int compare(int p1, int p2) {
        // Equal positions never match. With value 3, p1 5 and p2 7 give cmp 2, a match in either
        // mode. p1 7 and p2 5 give -2, a match only when relative.
        int cmp = p2 - p1;
        if (cmp == 0)
            return -1;
        return (absolute ? (cmp <= value && cmp > 0) : (Math.abs(cmp) <= value)) ? 0 : cmp;
    }
}

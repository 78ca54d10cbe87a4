package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.db.Restrictor;
import ORG.fenrotra.Newton.io.ByteOrder;
import ORG.fenrotra.util.Util;

/**
 * Interface for checking masked values of restrictor entries, according to a supplied byte array matching mask.
 * <p>
 * The use of Restrictors is outlined with the Restrictor interface. Generally, a Restrictor is bound to a user's
 * initial request for data, and then used when moving through the lists of entries associated with each term. During
 * traversal of the record list, the accompanying Restrictor value is checked for each entry before the entry is added
 * to (or merged into) the current result List.
 * 
 */
public class lightRestrictor implements Restrictor, lightRestrictorAPI {
    private static final boolean debug = false;

    byte[] mask;
    int value1;
    int value2;
    int shift;
    int normalize;
    Restrictionrule restrule;
    int restSize;
    ByteOrder byteorder;

    lightRestrictor() {
    }

    /**
     * Initialize this Restrictor.
     * 
     * @param dbdesc
     *            object providing database guidance
     * @param restIndex
     *            the index of the restriction rule
     * @param term
     *            the specific term involved
     * @param userData
     *            any user data needed by the user's restrictor.
     * @return <code>true</code> if this Restrictor is usable for this database.
     */
    public boolean init(Dbdesc dbdesc, int restIndex, String term, Object userData) {
        // The default range 1..-1 is empty, so matches is false until init is given a real range.
        return init(dbdesc, restIndex, 1, -1, userData);
    }

    public boolean init(Dbdesc dbdesc, int restIndex, Object userData) {
        return init(dbdesc, restIndex, 1, -1, userData);
    }

    /**
     * Initialize this Restrictor with the minimum and maximum restrictor values.
     * <p>
     * The returned boolean indicates whether the Restrictor implementation is usable for this database.
     * 
     * @param dbdesc
     *            The Dbdesc handle.
     * @param restIndex
     *            the restriction rule index.
     * @param value1
     *            the minimum restriction value.
     * @param value2
     *            the maximum restriction value; 0 means the same as value1.
     * @param userData
     *            any user data needed by the user's restrictor.
     * @return true if this restriction rule is applicable to this index
     */
    public boolean init(Dbdesc dbdesc, int restIndex, int value1, int value2, Object userData) {
        // restIndex must be a valid index into the rule table.
        restrule = dbdesc.restrule()[restIndex];
        mask = restrule.mask();
        shift = restrule.shift();
        normalize = restrule.normalize();
        this.value1 = value1;
        // value2 of 0 means a single value: init(d, i, 7, 0, u) matches only 7.
        if (value2 == 0)
            this.value2 = value1;
        else
            this.value2 = value2;
        restSize = dbdesc.restsize();
        byteorder = dbdesc.byteorder();
        return true;
    }

    /**
     * Determines if the supplied byte array is a match with the mask and values supplied at the Restrictor init time.
     * 
     * @param restValue
     *            the byte array containing the value to be compared to the mask for this Restrictor.
     * @param offset
     *            offset in restValue
     * @return <code>true</code> if the supplied value is a match with the settings established at creation of this
     *         Restrictor.
     * @see Restrictor
     */
    public boolean matches(byte[] restValue, int offset) {
        // A null value counts as no match; nextRestrictor gives null when restSize is 0. So does a
        // restrictor whose init never ran.
        try {
            int masked = maskIt(restValue, offset, mask);
            // The range is checked on the masked value before shift and normalize, so value1 and
            // value2 must be in masked form.
            return (masked >= value1 && masked <= value2);
        } catch (NullPointerException e) {
            return false;
        }
    }

    public boolean matches(byte[] restValue) {
        try {
            int masked = maskIt(restValue, mask);
            return (masked >= value1 && masked <= value2);
        } catch (NullPointerException e) {
            return false;
        }
    }

    public int getValue(byte[] restValue, int offset) {
        try {
            // Unsigned shift, then offset. Masked 0x30 with shift 4 and normalize 10 gives 3 + 10
            // = 13.
            return (maskIt(restValue, offset, mask) >>> shift) + normalize;
        } catch (NullPointerException e) {
            return 0;
        }
    }

    public int getValue(byte[] restValue) {
        try {
            return (maskIt(restValue, mask) >>> shift) + normalize;
        } catch (NullPointerException e) {
            return 0;
        }
    }

    public int isRestrictor(String term) {
        return restrule.is_restrictor(term);
    }

    public boolean rangeValid() {
        return restrule.range_valid();
    }

    /**
     * The array form masks the full array length; the offset form reads exactly restSize bytes.
     */
    int maskIt(byte[] restValue, byte[] mask) {
        return byteorder.maskIt(restValue, 0, restValue.length, mask);
    }

    int maskIt(byte[] restValue, int offset, byte[] mask) {
        return byteorder.maskIt(restValue, offset, restSize, mask);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("lightRestrictor ");
        sb.append("value1=").append(value1).append("; value2=").append(value2).append("; shift=").append(shift)
                .append("; normalize=").append(normalize).append("; mask=").append(Util.byteArrayToString(mask));
        return sb.toString();
    }
}

package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.db.Restrictor;
import ORG.fenrotra.Newton.io.ByteOrder;

/**
 * Restrictor that reads the variable-length integer stored after the fixed restrictor bytes and checks it against a
 * range of values.
 */
public class lightRestrictor2 implements Restrictor, lightRestrictorAPI {
    private static final boolean debug = false;

    int value1;
    int value2;
    int restSize;
    Restrictionrule restrule;

    lightRestrictor2() {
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
        // The default range 1..-1 is empty, so nothing matches until init is given a range.
        return init(dbdesc, restIndex, 1, -1, userData);
    }

    public boolean init(Dbdesc dbdesc, int restIndex, Object userData) {
        return init(dbdesc, restIndex, 1, -1, userData);
    }

    /**
     * Initialize this Restrictor with the minimum and maximum restriction values; a maximum of 0 means the same as
     * the minimum.
     * 
     * @return <code>true</code>
     * @see Restrictor
     */
    public boolean init(Dbdesc dbdesc, int restIndex, int value1, int value2, Object userData) {
        // No mask, shift or normalize here; the rule is kept only for isRestrictor and rangeValid.
        this.value1 = value1;
        if (value2 == 0)
            this.value2 = value1;
        else
            this.value2 = value2;
        restSize = dbdesc.restsize();
        restrule = dbdesc.restrule()[restIndex];
        return true;
    }

    /**
     * Determines if the value stored in <var>restValue</var> lies within the range value1..value2, that is, matches
     * this Restrictor.
     * 
     * @param restValue
     *            the byte array containing the value to be compared.
     * @param offset
     *            offset in restValue
     * @return <code>true</code> if the supplied value is valid for this Restrictor.
     */
    public boolean matches(byte[] restValue, int offset) {
        try {
            // The variable-length integer follows the restSize fixed bytes. lightList passes the
            // offset of those fixed bytes in region, and nextRestrictor copies the integer to
            // index restSize, so both forms land on it.
            int value = ByteOrder.readVInt(restValue, offset + restSize);
            return (value >= value1 && value <= value2);
        } catch (NullPointerException e) {
            return false;
        }
    }

    public boolean matches(byte[] restValue) {
        // Offset 0 suits buffers laid out by lightList.nextRestrictor.
        return matches(restValue, 0);
    }

    public int getValue(byte[] restValue, int offset) {
        try {
            return ByteOrder.readVInt(restValue, offset + restSize);
        } catch (NullPointerException e) {
            return 0;
        }
    }

    public int getValue(byte[] restValue) {
        return getValue(restValue, 0);
    }

    public int isRestrictor(String term) {
        return restrule.is_restrictor(term);
    }

    public boolean rangeValid() {
        return restrule.range_valid();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("lightRestrictor2 ");
        sb.append("value1=").append(value1).append("; value2=").append(value2);
        return sb.toString();
    }
}

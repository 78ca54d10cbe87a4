/*
 * Tallies numeric restrictor values as a list of distinct values with counts, kept in first-seen
 * order. A prototype built from the rule is cloned to get the arrays. addEntry stores each value
 * relative to the rule's normalization base. nextRestrictorEntry walks the list once, adds the
 * base back for display and reports a stored value of 0 as "other".
 */
package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.db.RestrictorSummaryEntry;
import ORG.fenrotra.qparse.Map;

class RSnumber extends RS {

    private final static boolean debug = false;

    Restrictionrule restrule;
    int[] values;
    int[] counts;
    int next = 0;
    int used = 0;
    int increment;

    RSnumber(Restrictionrule restrule, Map map, lightRestrictorAPI restObj) {
        super(restrule, map, restObj);
        this.restrule = restrule;
    }
    RSnumber(String abbreviation, int use, lightRestrictorAPI restObj, int entryLength) {
        super(abbreviation, use, restObj, entryLength);
    }
    public Object clone() {
        RSnumber newOne = new RSnumber(abbreviation, use, restObj, entryLength);
        // The clone's arrays start with min(50, entryLength) slots; for example, entryLength 12
        // gives 12. The constructors leave values and counts null, so only a clone can tally.
        increment = Math.min(50, entryLength);
        newOne.values = new int[increment];
        newOne.counts = new int[increment];
        newOne.restrule = restrule;
        newOne.increment = increment;
        return newOne;
    }
    void addEntry(byte[] restrictor, int offset) {
        // values are kept relative to the rule's normalization base;
        // anything out of range is counted as 0 ("other")
        int value = restObj.getValue(restrictor, offset) - restrule.normalize();
        // Example: with base 1900 and entryLength 102, 1995 is stored as 95, while 1850 gives -50
        // and 1900 gives 0, and both of those are counted as "other".
        if(value < 0 || value >= entryLength) value = 0;
        // A linear search keeps each distinct value once, so cost grows with the number of
        // distinct values.
        for(int i = 0; i < used; i++) {
            if(values[i] == value) { counts[i]++; return; }
        }
        // When full, the arrays grow by increment slots, copying only the used part.
        if(used >= values.length) {
            int[] t = new int[values.length + increment];
            System.arraycopy(values, 0, t, 0, used);
            values = t;
            t = new int[counts.length + increment];
            System.arraycopy(counts, 0, t, 0, used);
            counts = t;
        }
        values[used] = value;
        counts[used++]++;
    }
    void addEntry(byte[] restrictor) {
        // Same as the offset form, but reads the value from the start of the buffer.
        int value = restObj.getValue(restrictor, 0) - restrule.normalize();
        if(value < 0 || value >= entryLength) value = 0;
        for(int i = 0; i < used; i++) {
            if(values[i] == value) { counts[i]++; return; }
        }
        if(used >= values.length) {
            int[] t = new int[values.length + increment];
            System.arraycopy(values, 0, t, 0, used);
            values = t;
            t = new int[counts.length + increment];
            System.arraycopy(counts, 0, t, 0, used);
            counts = t;
        }
        values[used] = value;
        counts[used++]++;
    }
    public RestrictorSummaryEntry nextRestrictorEntry() {
        RestrictorSummaryEntry rse;
        // next counts the entries already returned; once it passes used, every later call returns
        // null.
        if(++next > used) return null;
        if(values[next-1] == 0) {
            rse = new RestrictorSummaryEntry("other", abbreviation, use);
            rse.setCount(counts[next-1]);
        } else {
            rse = new RestrictorSummaryEntry(
                            String.valueOf(values[next-1] + restrule.normalize()),
                            abbreviation,
                            use);
            rse.setCount(counts[next-1]);
        }
        return rse;
    }
    public String toString() {
        return "RSnumber restrule="+restrule+
            "; values="+values+
            "; counts="+counts+
            "; next="+next+
            "; used="+used+
            "; increment="+increment+
            "; "+super.toString();
    }
}

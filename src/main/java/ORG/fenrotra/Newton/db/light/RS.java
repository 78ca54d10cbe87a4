/*
 * Base for restrictor summaries, which tally restrictor values and hand them back one at a time as
 * RestrictorSummaryEntry objects. Subclasses take values through addEntry and return them through
 * nextRestrictorEntry; entryLength bounds the value range.
 */
package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.db.RestrictorSummaryEntry;
import ORG.fenrotra.qparse.Map;

abstract class RS implements Cloneable {

    String abbreviation;
    int use;
    int entryLength;
    lightRestrictorAPI restObj;

    RS(Restrictionrule restrule, Map map, lightRestrictorAPI restObj) {
        this.abbreviation = map.getAbb();
        this.use = map.getUse();
        // Two more than the rule's span; for example, minimum 1 and maximum 10 give 11.
        this.entryLength = restrule.maximum() - restrule.minimum() + 2;
        // the range may overflow int; clamp it to the largest value
        if(this.entryLength < 0)
            this.entryLength = Integer.MAX_VALUE;
        this.restObj = restObj;
    }
    RS(String abbreviation, int use, lightRestrictorAPI restObj, int entryLength) {
        this.abbreviation = abbreviation;
        this.use = use;
        this.entryLength = entryLength;
        this.restObj = restObj;
     }
    abstract void addEntry(byte[] restrictor, int offset);
    abstract void addEntry(byte[] restrictor);
    public abstract RestrictorSummaryEntry nextRestrictorEntry();
    /**
     * Returns null here; subclasses override clone to build a working copy with fresh tally
     * arrays.
     */
    public Object clone() { return null; }
    public String toString() {
     return "RS abbreviation=" + abbreviation +
            "; use=" + use +
            "; entryLength=" + entryLength +
            "; restObj=" + restObj;
    }
}

/*
 * Tallies word-type restrictor values in a fixed array indexed by the value, with slot 0 for
 * anything outside the range. nextRestrictorEntry skips empty slots, reports slot 0 as "other" and
 * reports slot k under terms[k-1].
 */
package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.db.RestrictorSummaryEntry;
import ORG.fenrotra.qparse.Map;

class RSword extends RS {

    String[] terms;
    int[] entries;
    int next = 0;

    RSword(Restrictionrule restrule, Map map, String[] terms, lightRestrictorAPI restObj) {
        super(restrule, map, restObj);
        this.terms = terms;
    }
    RSword(String abbreviation, int use, lightRestrictorAPI restObj, int entryLen, String[] terms) {
        super(abbreviation, use, restObj, entryLen);
        this.terms = terms;
    }
    public Object clone() {
        RSword newOne = new RSword(abbreviation, use, restObj, entryLength, terms);
        // One counter per possible value; the constructors leave entries null, so only clones can
        // tally.
        newOne.entries = new int[entryLength];
        return newOne;
    }
    void addEntry(byte[] restrictor, int offset) {
        try {
            // A value outside 0..entryLength-1 throws, and is counted in slot 0 instead.
            entries[restObj.getValue(restrictor, offset)]++;
        } catch (ArrayIndexOutOfBoundsException e) {
            entries[0]++;
        }
    }
    void addEntry(byte[] restrictor) {
        try {
            entries[restObj.getValue(restrictor, 0)]++;
        } catch (ArrayIndexOutOfBoundsException e) {
            entries[0]++;
        }
    }
    public RestrictorSummaryEntry nextRestrictorEntry() {
        RestrictorSummaryEntry rse;
        while(next < entryLength && entries[next] == 0) next++;
         if(next >= entryLength) return null;
        if(next == 0) {
            rse = new RestrictorSummaryEntry("other", abbreviation, use);
            rse.setCount(entries[next++]);
            return rse;
         }
         // Example: entries[3] = 5 moves next to 4, then reports terms[2] with count 5.
         next++;
         // note that terms[] array index is offset by 1,
         // since entry 0 is used for the "other" category
         rse = new RestrictorSummaryEntry(terms[next-2], abbreviation, use);
         rse.setCount(entries[next-1]);
         return rse;
    }
    public String toString() {
        return "RSword terms="+terms+
            "; entries="+entries+
            "; next="+next+
            "; "+super.toString();
    }
}

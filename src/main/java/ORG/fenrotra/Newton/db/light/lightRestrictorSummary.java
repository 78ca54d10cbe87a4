/*
 * Combines several per-field summaries, each cloned from a RestrictorSummaryMap, passing every
 * restrictor value to all of them and returning their entries field by field.
 */
package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.db.RestrictorSummary;
import ORG.fenrotra.Newton.db.RestrictorSummaryEntry;

/**
 * Class for summarizing the restriction information for each field of the index.
 * <p>
 * RestrictorSummaries are created from a RestrictorSummaryMap.
 * 
 */
public class lightRestrictorSummary implements RestrictorSummary {
    private final static boolean debug = false;

    private RestrictorSummaryMap map;
    /**
     * Kept in the map's order; nextRestrictorEntry scans them by index.
     */
    RS[] rs;

    public lightRestrictorSummary(RestrictorSummaryMap map) {
        this.map = map;
        rs = new RS[map.rs.length];
        for (int i = 0; i < map.rs.length; ++i)
            rs[i] = (RS) map.rs[i].clone();
    }

    /**
     * lightList calls this to read the value in place from the posting region.
     */
    void addEntry(byte[] restrictorValue, int offset) {
        for (int i = 0; i < rs.length; ++i)
            rs[i].addEntry(restrictorValue, offset);
    }

    public void addEntry(byte[] restrictorValue) {
        for (int i = 0; i < rs.length; ++i)
            rs[i].addEntry(restrictorValue);
    }

    /**
     * Each call rescans from the first field, so null means every field returned null this time.
     */
    public RestrictorSummaryEntry nextRestrictorEntry() {
        RestrictorSummaryEntry res = null;
        for (int i = 0; i < rs.length && res == null; ++i) {
            res = rs[i].nextRestrictorEntry();
        }
        return res;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < rs.length; ++i)
            sb.append(rs[i]);
        return sb.toString();
    }
}

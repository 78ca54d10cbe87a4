/*
 * Holds one subfield's tag and data, plus the tag with a "MARC:Tag" prefix.
 */
package ORG.fenrotra.mantis.hooks;

class SubfieldData {
    String data;
    String tagString;
    String tag;

    public SubfieldData(String t, String d) {
    tag = t;
    data = d;

    tagString = "MARC:Tag" + t;

    }
}

package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.io.ByteOrder;

/**
 * A much simplified restriction rule that only
 * reads the index id from the rule.
 */

public class Restriction2rule extends Restrictionrule {

    static final int sizeof_rule = 6;

    Restriction2rule(byte[] rule, int offset, boolean newStyle, ByteOrder byteorder)
    { this.index_id = (short)(rule[offset] & 0x000000ff); }

    /**
     * This rule has no terms to load.
     */
    void loadTerms(byte[] rule, int index) {
    }

    }

/*
 * Reads the link fields of a node region header in the database byte order: previous and next node
 * numbers as ints at bytes 8 and 12, and the last offset as an unsigned short at byte 16.
 */
package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.io.ByteOrder;

class NodeRegion {

    static final int PREVNODE = 8;
    static final int NEXTNODE = 12;
    static final int LASTOFFSET = 16;
    static final int NodeSize = 18;

    /**
     *     public int prevnode;
     *     public int nextnode;
     *     public short last_offset;
     */

    static final int prev_node(byte[] region, ByteOrder byteorder) {
        return byteorder.dbIntAt(region, PREVNODE);
    }

    static final int next_node(byte[] region, ByteOrder byteorder) {
        return byteorder.dbIntAt(region, NEXTNODE);
    }

    static final int last_offset(byte[] region, ByteOrder byteorder) {
        return byteorder.dbUShortAt(region, LASTOFFSET);
    }

}

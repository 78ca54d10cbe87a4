package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.io.ByteOrder;

/**
 * One count rule of sizeof_rule bytes decoded from a buffer at offset, read in the database byte
 * order.
 */
class Countrule {
 
    Countrule(byte[] rule, int offset, ByteOrder byteorder) {
 
        count = byteorder.dbIntAt(rule, offset);
        // Bytes 4 to 11 hold the padded name. It is trimmed and interned so that names can be
        // compared with ==.
        count_name = new String(rule, offset+4, 8);
        count_name = count_name.trim().intern();
 
        count_size = byteorder.dbShortAt(rule, offset+12);
        routine_num = byteorder.dbShortAt(rule, offset+14);
        num_parms = byteorder.dbShortAt(rule, offset+16);
        parms = byteorder.dbShortAt(rule, offset+18);
        reset = byteorder.dbShortAt(rule, offset+20);
 
    }
 
    int   count;                /*  count  */
    String count_name;          /*  count name  */
    short count_size;           /*  this entry's size   */
    short routine_num;          /*  num routine for count   */
    short num_parms;            /*  num of integer parms    */
    short parms;                /* actual parms - IT WILL BE COPIED */
    short reset;                /* reset value for this count   */
 
    /**
     * 4-byte count, 8-byte name and five 2-byte shorts: 4 + 8 + 10 = 22.
     */
    static final int sizeof_rule = 22;
 
}

/*
 * Reads a stored record fragment: a 20-byte header followed by data. The header holds the record
 * number, record length, next and previous region, fragment length and fragment number. The static
 * getters read each header field at a given offset in the database byte order. The region
 * constructor fills the fields and copies the fragment's data bytes, while the other constructor
 * wraps a record that is already built.
 */
package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.io.ByteOrder;
import ORG.fenrotra.ber.BerString;

class Record {

    /**
     *     public int recordnum;
     *     public int reclen;
     *     public int next_reg;
     *     public int prev_reg;
     *     public short frag_len;
     *     public short frag_num;
     */
    static final int HdrSize = 20;

    static final int recordnum(byte[] buffer, int offset, ByteOrder byteorder)
    { return byteorder.dbIntAt(buffer, offset); }

    static final int reclen(byte[] buffer, int offset, ByteOrder byteorder)
    { return byteorder.dbIntAt(buffer, offset + 4); }

    static final int next_reg(byte[] buffer, int offset, ByteOrder byteorder)
    { return byteorder.dbIntAt(buffer, offset + 8); }

    static final int prev_reg(byte[] buffer, int offset, ByteOrder byteorder)
    { return byteorder.dbIntAt(buffer, offset + 12); }

    static final int frag_len(byte[] buffer, int offset, ByteOrder byteorder)
    { return byteorder.dbUShortAt(buffer, offset + 16); }

    static final int frag_num(byte[] buffer, int offset, ByteOrder byteorder)
    { return byteorder.dbUShortAt(buffer, offset + 18); }

    int recordnum;
    int reclen;
    int next_reg;
    int prev_reg;
    int frag_len;
    int frag_num;

    byte[] rec;

    byte[] rec(){return rec;}

    Record(BerString rec) {
        this.rec = rec.record();
         // The header fields stay 0; reclen here is the whole byte length, with no header to
         // subtract.
         this.reclen = this.rec.length;
         }

    Record(byte[] region, int offset, ByteOrder byteorder) {

        recordnum = recordnum(region, offset, byteorder);
        reclen = reclen(region, offset, byteorder);
        // reclen is kept as a data length, excluding the 20-byte header.
        reclen -= HdrSize;
        next_reg = next_reg(region, offset, byteorder);
        prev_reg = prev_reg(region, offset, byteorder);
        frag_len = frag_len(region, offset, byteorder);
        frag_num = frag_num(region, offset, byteorder);
        // Only this fragment's data is copied; for example, frag_len 120 yields 100 bytes. A
        // frag_len below 20 makes the array size negative and throws.
        rec = new byte[frag_len - HdrSize];
        System.arraycopy(region, offset+HdrSize, rec, 0, frag_len - HdrSize);
    }

    public String toString() {
        return new String("Record: \n"+
                            "\trecordnum="+recordnum+"\n"+
                            "\treclen="+reclen+"\n"+
                            "\tnext_reg="+next_reg+"\n"+
                            "\tprev_reg="+prev_reg+"\n"+
                            "\tfrag_len="+frag_len+"\n"+
                            "\tfrag_num="+frag_num+"\n"+
                            "\trec.length="+rec.length);
    }
}

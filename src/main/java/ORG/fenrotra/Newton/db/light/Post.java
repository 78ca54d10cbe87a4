/*
 * Opens the postings file and locates a numbered list inside one of its regions. Each list begins
 * with a 12-byte header holding the list number, the next list number and the list length. The
 * static getters read those fields at a given offset, and find_list walks the headers to find that
 * offset.
 */
package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.io.ByteOrder;
import ORG.fenrotra.Newton.io.Mfile;
import ORG.fenrotra.Newton.io.Region;

import java.io.IOException;

class Post extends Mfile {

    /**
     *	struct PostListHdr {
     *	    int list;
     *          The list number
     *	    int next_list;
     *          Next list number in Region, or 0
     *	    short lis_len;
     *          List length in Region
     *	    short count;
     *          Number of items in list
     *	}
     */

    static final int listHdrSize = 12;

    private ByteOrder byteorder;
    private int blockSize;

    Post(String post_file, ByteOrder byteorder)
        throws IOException
    {
        super(post_file);
        this.byteorder = byteorder;
        this.blockSize = block_size();
    }

    int find_list(byte[] region, int listnum) {
        int list_offset;
        // Only bytes in use count; the free space at the end of the block is excluded.
        int blockLength = blockSize - Region.freebytes(region, byteorder);
        // listnum is encoded in the database byte order, so the four header bytes can be compared
        // directly.
        byte[] ln = byteorder.dbBytesFromInt(listnum);
        for(list_offset = Region.regionHdrSize;
            (region[list_offset+3] != ln[3]) ||
             (region[list_offset+2] != ln[2]) ||
             (region[list_offset+1] != ln[1]) ||
             (region[list_offset  ] != ln[0]); ) {
            // A zero list number marks the end of the lists; a return of 0 means not found.
            if( (region[list_offset+3] == 0) &&
                (region[list_offset+2] == 0) &&
                (region[list_offset+1] == 0) &&
                (region[list_offset  ] == 0) )	return 0;
            int len = byteorder.dbUShortAt(region, list_offset + 8);
            // A zero length would keep the walk at the same offset forever, so it also ends the
            // search.
            if(len == 0) return 0;
            list_offset += len;
            if(	list_offset >= blockLength)	return 0;
        }
        return list_offset;
    }

    static final int getListnum(byte[] region, int list_offset, ByteOrder byteorder)
    { return byteorder.dbIntAt(region, list_offset); }

    static final int getNextList(byte[] region, int list_offset, ByteOrder byteorder)
    { return byteorder.dbIntAt(region, list_offset+4); }

    static final int getListLen(byte[] region, int list_offset, ByteOrder byteorder)
    { return byteorder.dbUShortAt(region, list_offset + 8); }


}

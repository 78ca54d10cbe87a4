/*
 * Maps a postings list number to the region holding it, using a directory file of 4-byte region
 * numbers packed after an 8-byte header in each block.
 */
package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.io.Buffer;
import ORG.fenrotra.Newton.io.ByteOrder;
import ORG.fenrotra.Newton.io.Mfile;

import java.io.IOException;

class Pdir extends Mfile {

    private int factor;
    private ByteOrder byteorder;

    Pdir(String dir_name, ByteOrder byteorder)
        throws IOException {
        super(dir_name);
	this.factor = (this.block_size() - 8)/4;
        this.byteorder = byteorder;
    }

    final int get_post_region(int list_num)
        throws IOException
    {
        // For example, a 1024-byte block gives a factor of 254, so list 300 is read from block 2,
        // slot 46, at byte 192.
        Buffer new_region = GetRegion((list_num/factor)+1, null);
        int region_num = byteorder.dbIntAt(
                new_region.region,
                8 + (list_num % factor) * 4);
        putRegionBuffer(new_region);
        return region_num;
    }
}

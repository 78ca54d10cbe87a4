/*
 * Decodes fixed-position header fields. It reads the block size from the first ten bytes of region
 * 0, and reads a region's type, free byte count and number through a caller-chosen ByteOrder.
 */
package ORG.fenrotra.Newton.io;

import java.io.IOException;

public class Region {

    int block_size;


    public static final int regionHdrSize = 8;
    public static final int region0HdrSize = 28;
    public static final int new_rec_dir_r0 = 48;

    public static final int freebytes(byte[] region, ByteOrder db) {
	return db.dbShortAt(region, 2);
    }

    final int blocksize() {
	return block_size;
    }

    void readRegion0(RandomAccessInterface fd) throws IOException {
	// Reads from fd's current position, so the result is the block size only if fd sits at region
	// 0's start.
	byte[] buff = new byte[10];
	fd.readFully(buff);	// the block size is the short at byte 8 of Region_0
        block_size = ByteOrder.ShortAt(buff, 8);
    }

    public static final short getType(byte[] region, ByteOrder db) {
	return db.dbShortAt(region, 0);
    }

    public static final int getRegionNumber(byte[] region, ByteOrder db) {
	return db.dbIntAt(region, 4);
    }
}

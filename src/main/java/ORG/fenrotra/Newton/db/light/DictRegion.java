/*
 * Reads two header fields of a dictionary region: the 4-byte ints at offsets 8 and 12 of its
 * 16-byte header.
 */
package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.io.ByteOrder;

class DictRegion
{	static final int HdrSize		= 16;

	static final int bytesneeded(byte[] region, ByteOrder byteorder)
		{ return byteorder.dbIntAt(region, 8); 	}
	static final int num_entries(byte[] region, ByteOrder byteorder)
		{ return byteorder.dbIntAt(region, 12); 	}
}

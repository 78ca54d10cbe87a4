/*
 * Parses region 0 of a database header into its geometry and record-count fields at fixed byte
 * offsets, decoding multi-byte fields with the supplied ByteOrder. The static byteorder(region)
 * reads the byte-order code from the low four bits of byte 44 and needs no ByteOrder object.
 */
package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.io.ByteOrder;

class HeadReg0
{	static final int offsetToDBDESC = 126;

	private int num_regions;
	private short reserved_regions;
	private short bytes_per_paragraph;
	private short free_bytes_per_region;
	private short paragraphs_per_region;
	private int record_count;
	private byte  byte_order;
	private byte  character_set;
	private int dictionary_regionnum;

	static byte byteorder(byte[] region)
	{	return (byte) (region[44] & (byte) 0x0f);
	}

	HeadReg0(byte[] region, ByteOrder byteorder)
	{	this.num_regions = byteorder.dbIntAt(region, 28);
		this.reserved_regions = byteorder.dbShortAt(region, 32);
		this.bytes_per_paragraph = byteorder.dbShortAt(region, 34);
		this.free_bytes_per_region = byteorder.dbShortAt(region, 36);
		this.paragraphs_per_region = byteorder.dbShortAt(region, 38);
		this.record_count = byteorder.dbIntAt(region, 40);
		// Uses the same mask as the static byteorder method, so both report the same code.
		this.byte_order = (byte) (region[44] & (byte) 0x0f);
		this.character_set = region[45];
		this.dictionary_regionnum = byteorder.dbIntAt(region, 48);
	}

	final int num_regions()	{ return num_regions;	}
	final int reserved_regions()	{ return reserved_regions;	}
	final int bytes_per_paragraph()	{ return bytes_per_paragraph;	}
	final int free_bytes_per_region()	{ return free_bytes_per_region;	}
	final int paragraphs_per_region()	{ return paragraphs_per_region;	}
	final int record_count()	{ return record_count;		}
	final byte byte_order()	{ return byte_order;		}
	final byte character_set()	{ return character_set;		}
	final int dictionary_regionnum()	{ return dictionary_regionnum;		}
}

/*
 * Holds layout fields read at fixed byte offsets from region 0 of an hdir file: the record range,
 * entry size and entries per region. The trec layout fields come after them and are read only when
 * the region type is 48.
 */
package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.io.ByteOrder;
import ORG.fenrotra.Newton.io.Region;

class HdirReg0
{	private int num_regions;
	private int last_recnum;
	private short entry_size;
	private short entries_per_region;
	private int first_recnum;

	private int trec_start_region;
	private int num_trec_entries;
	private short trec_num_size;
	private short trec_entry_size;
	private short trec_entries_per_region;

	HdirReg0(byte[] region, ByteOrder byteorder)
	{	this.num_regions = byteorder.dbIntAt(region, 28);
		this.last_recnum = byteorder.dbIntAt(region, 32);
		this.entry_size = byteorder.dbShortAt(region, 36);
		this.entries_per_region = byteorder.dbShortAt(region, 38);
		this.first_recnum = byteorder.dbIntAt(region, 40);

		// region type 48 carries the trec layout fields
		if (Region.getType(region, byteorder) != 48)
		{	this.trec_start_region = 0;
			this.num_trec_entries = 0;
			this.trec_num_size = 0;
			this.trec_entry_size=0;
			this.trec_entries_per_region=0;
		}
		else
		{	this.trec_start_region = byteorder.dbIntAt(region, 44);
			this.num_trec_entries = byteorder.dbIntAt(region, 48);
			this.trec_num_size = byteorder.dbShortAt(region, 52);
			this.trec_entry_size = byteorder.dbShortAt(region, 54);
			this.trec_entries_per_region = byteorder.dbShortAt(region, 56);
		}
	}

	final int num_regions()	{ return num_regions;	}
	final int last_recnum()	{ return last_recnum;	}
	final int entry_size()	{ return entry_size;	}
	final int entries_per_region()	{ return entries_per_region;	}
	final int first_recnum() { return first_recnum;	}
	final int trec_start_region() { return trec_start_region;	}
	final int num_trec_entries() { return num_trec_entries;	}
	final int trec_num_size() { return trec_num_size;	}
	final int trec_entry_size() { return trec_entry_size;	}
	final int trec_entries_per_region() { return trec_entries_per_region;	}
}

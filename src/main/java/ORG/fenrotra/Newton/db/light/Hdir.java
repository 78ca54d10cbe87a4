/*
 * Maps record numbers to entries in the hdir file, a region-structured Mfile whose region 0 header
 * resync() parses into HdirReg0. Each lookup computes the entry's region and byte offset from the
 * record number, then reads a header-region number or a truncated record. A truncated record is
 * either a one-liner stored in the entry itself or a fixed-size trec entry found through a trec
 * number. The trec entry lives in the separate trec file when one is named, otherwise in trec
 * regions of this file. The array forms keep the last fetched region and reuse it while
 * consecutive records share it.
 */
package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.io.Buffer;
import ORG.fenrotra.Newton.io.ByteOrder;
import ORG.fenrotra.Newton.io.Mfile;
import ORG.fenrotra.ber.BerString;

import java.io.IOException;

class Hdir extends Mfile
{	private Dbdesc dbdesc;
	private ByteOrder byteorder;
	private Mfile TrecFile;
	private HdirReg0 hdirreg0;

	/**
	 * If the base file did not open, returns before region 0 is read, leaving hdirreg0 null;
	 * TrecFile stays null when no trec name is given.
	 */
	Hdir(String hdir_name, String trec_name, Dbdesc dbdsc)
		throws IOException
	{	super(hdir_name);
		this.dbdesc = dbdsc;
		this.byteorder = dbdsc.byteorder();
		if (!OK()) return;
		resync();
		if (trec_name != null) this.TrecFile = new Mfile(trec_name);
	}

	/**
	 * Rereads region 0 so the record limits match the file's current header.
	 */
	void resync()
		throws IOException
	{	Buffer region = GetRegion(0, null);
		hdirreg0 = new HdirReg0(region.region, byteorder);
		putRegionBuffer(region);
	}

	@Override
	public void close()
	{	dbdesc = null;
		if (TrecFile != null) TrecFile.close();
		hdirreg0 = null;
		super.close();
	}

	/**
	 * Returns the 4-byte value at the start of the record's hdir entry, or -1 when the record
	 * number is out of range.
	 */
	int get_hedr_region(int record_number)
		throws IOException
	{	int reg_num;
		reg_num = get_region_num(record_number);
		if (reg_num < 0) return -1;

		Buffer region = GetRegion(reg_num, null);
		reg_num = byteorder.dbIntAt(region.region, get_offset(record_number));
		putRegionBuffer(region);

		return reg_num;
	}

	/**
	 * Out-of-range records and failed region reads give -1 for that slot only; after a failed read
	 * the next record fetches its region again.
	 */
	int[] get_hedr_region(int[] record_number)
	{	int last_reg_num = -1;
		int[] results = new int[record_number.length];
		Buffer region = null;

		for (int i=0; i<results.length; i++)
		{	int reg_num = get_region_num(record_number[i]);
			if (reg_num < 0)
				results[i] = -1;
			else
			{	if (reg_num != last_reg_num)
				{	try
					{	region = GetRegion(reg_num, region);
						last_reg_num = reg_num;
					}
					catch (IOException e)
					{	last_reg_num = -1;
						region = null;
						results[i] = -1;
						continue;
					}
				}

				results[i] = byteorder.dbIntAt(region.region,
										get_offset(record_number[i]));
			}
		}

		putRegionBuffer(region);
		return results;
	}

	/**
	 * Number of record numbers covered: first 1 and last 100 give 100.
	 */
	final int largest()
		{ return hdirreg0.last_recnum() -
						hdirreg0.first_recnum()+ 1; }

	/**
	 * After the 4-byte header-region field, an entry holds either oneliner_size bytes of text or a
	 * 2- or 4-byte trec number, chosen by trec_num_size.
	 */
	BerString get_truncated(int recnum)
		throws IOException
	{	int reg_num = get_region_num(recnum);
		if (reg_num < 0) return null;

		Buffer region = GetRegion(reg_num, null);
		int offset = get_offset(recnum) + 4;	// skip hedr indir field

		int trec_num;
		if (hdirreg0.trec_start_region() == 0 && TrecFile == null)
		{	// no trec regions: the one-liner sits in the hdir entry
			String rec = new String( region.region, offset,
									 dbdesc.oneliner_size() );
			putRegionBuffer(region);
			return new Trec(rec, recnum).toBerString();
		}

		if (hdirreg0.trec_num_size() == 2)
			trec_num = byteorder.dbUShortAt(region.region, offset);
		else
			trec_num = byteorder.dbIntAt(region.region, offset);

		reg_num = get_trec_region_num(trec_num);
		Buffer region1 = (TrecFile != null)
							? TrecFile.GetRegion(reg_num, null)
							: GetRegion(reg_num, region);

		offset = get_trec_offset(trec_num);
		String rec = new String( region1.region, offset,
								 hdirreg0.trec_entry_size() );
		if (TrecFile != null) TrecFile.putRegionBuffer(region1);
		putRegionBuffer(region);
		return new Trec(rec, recnum).toBerString();
	}

	BerString[] get_truncated(int[] recnos)
	{	int last_reg_num = -1;
		int last_trec_regnum = -1;
		Buffer region = null;
		Buffer tregion = null;
		BerString[] results = new BerString[recnos.length];
		int offset, reg_num, trec_num;

		for (int i=0; i<results.length; i++)
		{	try
			{	reg_num = get_region_num(recnos[i]);
				// An out-of-range number makes the batch reread region 0 and retry through the
				// single-record method, which returns null if the number is still out of range.
				if (reg_num < 0)
				{	resync();
					results[i] = get_truncated(recnos[i]);
					continue;
				}

				if (reg_num != last_reg_num)
				{	region = GetRegion(reg_num, region);
					last_reg_num = reg_num;
				}

				offset = get_offset(recnos[i]) + 4;	// skip hedr indir field

				if (hdirreg0.trec_start_region() == 0 && TrecFile == null)
				{	// no trec regions: the one-liner sits in the hdir entry
					String rec = new String( region.region, offset,
											 dbdesc.oneliner_size() );
					results[i] = new Trec(rec, recnos[i]).toBerString();
					continue;
				}

				if (hdirreg0.trec_num_size() == 2)
					trec_num = byteorder.dbUShortAt(region.region, offset);
				else
					trec_num = byteorder.dbIntAt(region.region, offset);

				reg_num = get_trec_region_num(trec_num);
				if (reg_num != last_trec_regnum)
				{	if (TrecFile != null)
						tregion = TrecFile.GetRegion(reg_num, tregion);
					else
						tregion = GetRegion(reg_num, tregion);
					last_trec_regnum = reg_num;
				}

				offset = get_trec_offset(trec_num);
				String rec = new String( tregion.region, offset,
								 hdirreg0.trec_entry_size() );
				results[i] = new Trec(rec, recnos[i]).toBerString();
			}
			catch (IOException e)
			{	results[i] = null;
			}
		}

		if (TrecFile != null) TrecFile.putRegionBuffer(tregion);
		else if (tregion != null) putRegionBuffer(tregion);
		putRegionBuffer(region);

		return results;
	}


	/**
	 * Region 0 holds the header, so entries start in region 1, and numbers below 1 or above
	 * last_recnum - recnum_norm give -1. With 50 entries per region, record 50 is in region 1 and
	 * record 51 in region 2.
	 */
	private int get_region_num(int recnum)
	{	if (recnum > hdirreg0.last_recnum() - dbdesc.recnum_norm() )
			return -1;
		if (recnum < 1)
			return -1;
		return (recnum-1)/hdirreg0.entries_per_region() + 1;
	}

	/**
	 * Record numbers are 1-based; with 50 entries of 12 bytes, record 52 sits at 8 + 1*12 = 20.
	 */
	private final int get_offset(int record_number)
	{	return 8 +
			   ( ((record_number-1) % hdirreg0.entries_per_region())
				   							* hdirreg0.entry_size() );
	}

	/**
	 * Trec numbers are 0-based. With 100 entries of 80 bytes per region, trec 205 is at 8 + 5*80 =
	 * 408, in region trec_start_region + 2.
	 */
	private final int get_trec_offset(int trecnum)
	{	return 8 +
					(trecnum % hdirreg0.trec_entries_per_region()) *
					 hdirreg0.trec_entry_size();
	}

	/**
	 * A trec number outside 0 to num_trec_entries - 1 maps to region 0.
	 */
	private final int get_trec_region_num(int trecnum)
	{	if (trecnum >= hdirreg0.num_trec_entries()) return 0;
		if (trecnum < 0) return 0;
		return trecnum/hdirreg0.trec_entries_per_region() +
					hdirreg0.trec_start_region();
	}
}

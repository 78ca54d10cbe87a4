package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.io.Buffer;
import ORG.fenrotra.ber.BerString;

import java.io.IOException;

/**
 * The Header class is responsible for getting the individual records
 * from the database and returning them as BerStrings. There are two
 * index files, the Hedr file and the Hdir file. The Hdir file is optional.
 */
public class Header
{
private static final boolean debug = false;

private Hedr hedr = null;
private Hdir hdir = null;
private Dbdesc dbdesc = null;

/**
 * Creates the support structures for manipulating a document.
 * Note that one need not have an Hdir file.
 *
 * @param hedr_name the path to the Hedr file.
 * @param hdir_name the path to the Hdir file.
 * @param trecFileName the path to the TREC file, if needed. Can be null.
 *
 * @exception java.io.IOException if a file cannot be read.
 */
 public Header(String hedr_name, String hdir_name, String trecFileName) throws IOException
{
	hedr = new Hedr(hedr_name);
	dbdesc = hedr.getDbdesc();
	// A file without a description leaves hdir null, so get_record and get_records return null and
	// OK() depends on the Hedr file alone.
	if (dbdesc == null) return;

	// The Hdir file is opened only for databases with Hedr indirection. The TREC file is passed
	// only when one-line truncated forms exist.
	if (dbdesc.hedr_indirection())
	{
		try
		{
		if (dbdesc.oneliner_size() > 0)
		{ // use trec
			hdir = new Hdir(hdir_name, trecFileName, dbdesc);
		}
		else
		{ // straight
			hdir = new Hdir(hdir_name, null, dbdesc);
		}
		}
		catch (IOException e)
		{
			hedr.close();
			throw e;
		}
	}
}

final String hedrFileName()
{
	if (hedr != null)
		return hedr.filename();
	return null;
}

final String hdirFileName()
{
	if (hdir != null)
		return hdir.filename();
	return null;
}

/**
 * Closes the Hedr and Hdir (and TREC, if necessary) files.
 */
 public void close()
{
	if (hedr != null) hedr.close();
	if (hdir != null) hdir.close();
	dbdesc = null;
}

/**
 * Returns the Dbdesc record which describes the database we're looking at.
 */
public Dbdesc getDbdesc()
{
	return dbdesc;
}

boolean OK()
{
	if (hdir == null) return hedr.OK();
	if (hedr.OK() && hdir.OK()) return true;
	return false;
}

/**
 * Get a record.
 *
 * @param record_num the record you want to retrieve.
 *
 * @exception java.io.IOException if a file cannot be read.
 */
public BerString get_record(int record_num) throws IOException
{
	if (hdir == null) return null;
	BerString rec = getRecord(record_num);
	// A miss may come from stale header data. Region 0 of both files is reread, and the lookup is
	// retried exactly once.
	if (rec == null)	{ // resync and try again
		resync();
		rec = getRecord(record_num);
	}
	return rec;
}

/**
 * Get several records.
 *
 * @param recnos a list of record numbers that you want to retrieve.
 *
 * @return an array of BerStrings, each of which represents one complete
 * record, or null if that record is not found.
 */
public BerString[] get_records(int[] recnos)
{
	if (hdir == null) return null;

	BerString[] results = new BerString[recnos.length];
	int lastRegNum = -1;
	Buffer region = null;
	int[] hedrRegnos = hdir.get_hedr_region(recnos);
	// Stored record numbers are offset by recnum_norm. getRecord adds the offset itself, so the
	// fallback paths pass the caller's raw number.
	int norm = dbdesc.recnum_norm();
	for (int i = 0; i < recnos.length; i++)
	{
		try
		{
			Record record;
			if (hedrRegnos[i] <= 0)
			{ // find it the hard way
				resync();
				results[i] = getRecord(recnos[i]);
			}
			else
			{
				int rec_num = recnos[i] + norm;
				// One region buffer is reused across the loop, and a region is reread only when
				// the next request maps to a different region.
				if (lastRegNum != hedrRegnos[i])
				{
					lastRegNum = hedrRegnos[i];
					region = hedr.GetRegion(lastRegNum, region);
				}
				if ((record = hedr.find_rec(region, rec_num, 0)) == null)
				{ // find it the hard way
					resync();
					results[i] = getRecord(recnos[i]);
				}
				else
				{
					if (record.rec.length < record.reclen)
					{
						// The buffer now holds the region of the last fragment read, so lastRegNum
						// is updated to match it.
						lastRegNum = assembleFragments(record, region, rec_num);
						if (record.rec == null)
						{ // find it the hard way
							resync();
							results[i] = getRecord(recnos[i]);
							continue;
						}
					}
					results[i] = new BerString(record.rec);
				}
			}
		}
		catch (IOException e)
		{
			// A read failure empties only this slot, and the remaining records are still fetched.
			results[i] = null;
		}
	}
	// The shared buffer is returned once, after the loop.
	hedr.putRegionBuffer(region);
	return results;
}

private BerString getRecord(int record_num) throws IOException
{
	int region_num = hdir.get_hedr_region(record_num);
	if (region_num <= 0) return null;
	record_num += dbdesc.recnum_norm();

	Buffer region = hedr.GetRegion(region_num, null);
	Record record = hedr.find_rec(region, record_num, 0);
	if (record == null)
	{
		hedr.putRegionBuffer(region);
		return null;
	}
	if (record.rec.length < record.reclen)
	{
		assembleFragments(record, region, record_num);
	}
	hedr.putRegionBuffer(region);
	if (record.rec == null) return null;
	return new BerString(record.rec);
}

/**
 * Fragments are numbered upward from the first one, and each fragment's next_reg names the region
 * of the next. For example, with reclen 1000 and pieces of 400, 400 and 200, len goes 400, 800,
 * 1000. Returns the region left in the buffer.
 */
int assembleFragments(Record record, Buffer region, int record_num) throws IOException
{
	int len = record.rec.length;
	byte[] tmp = new byte[record.reclen];
	int frag_num = record.frag_num + 1;
	int region_num = record.next_reg;
	System.arraycopy(record.rec, 0, tmp, 0, len);

	region = hedr.GetRegion(region_num, region);
	while (len < record.reclen)
	{
		Record r = hedr.find_rec(region, record_num, frag_num);
		if (r == null)
		{
			// A null rec tells the caller that a fragment is missing.
			record.rec = null;
			return region_num;
		}
		System.arraycopy(r.rec, 0, tmp, len, r.rec.length);
		len += r.rec.length;
		frag_num += 1;
		region_num = r.next_reg;
		region = hedr.GetRegion(region_num, region);
	}
	record.rec = tmp;
	return region_num;
}

/**
 * Retrieve a truncated record, if possible.
 *
 * @param record_num the record you want to retrieve.
 *
 * @return the truncated BerString, or the entire record if no truncated
 * form is available.
 *
 * @exception java.io.IOException if a file cannot be read.
 */
BerString get_truncated(int record_num) throws IOException
{
	// Truncated forms exist only with an Hdir file and a positive oneliner_size. Otherwise the
	// full record is returned.
	if (hdir == null || dbdesc.oneliner_size() <= 0)
		return get_record(record_num);
	return hdir.get_truncated(record_num);
}

/**
 * Retrieve several truncated records.
 *
 * @param recnos a list of records you want to retrieve.
 *
 * @return an array of BerStrings, one per requested record.
 */
BerString[] get_truncateds(int[] recnos)
{
	if (hdir == null || dbdesc.oneliner_size() <= 0)
		return get_records(recnos);
	return hdir.get_truncated(recnos);
}

boolean has_truncated()
{
	if (hdir == null || dbdesc.oneliner_size() <= 0)
		return false;
	return true;
}

/**
 * Identifies the largest record number found in this database.
 */
 public int largest()
{
	if (hdir != null)
		return hdir.largest();
	return hedr.largest();
}

String getStats()
{
	StringBuffer stats = new StringBuffer(hedr.getStats());
	if (hdir != null) stats.append("\n" + hdir.getStats());
	return stats.toString();
}

void resync() throws IOException
{
	hedr.resync();
	hdir.resync();
}
}

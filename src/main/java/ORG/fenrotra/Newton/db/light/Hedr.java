/*
 * Reads the header index file as fixed-size regions through Mfile. Region 0 supplies the byte
 * order, a HeadReg0 and the Dbdesc, and when header compression is set, a whitespace-separated
 * term dictionary is loaded from consecutive regions. find_rec scans the records packed in a
 * region for a record number and fragment; callers obtain regions with GetRegion and hand them
 * back with putRegionBuffer.
 */
package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.io.Buffer;
import ORG.fenrotra.Newton.io.ByteOrder;
import ORG.fenrotra.Newton.io.Mfile;
import ORG.fenrotra.Newton.io.Region;

import java.io.IOException;
import java.util.StringTokenizer;

class Hedr extends Mfile
{
private String[] term_dict = null;	// term dictionary
private Dbdesc dbdesc = null;
private ByteOrder byteorder;
private HeadReg0 headreg0;

Hedr(String name) throws IOException
{
	super(name);
	// If the file failed to open, resync is skipped, so dbdesc stays null and OK() returns false.
	if (!super.OK()) return;
	resync();
}

void resync() throws IOException
{
	Buffer region = GetRegion(0, null);
	byteorder = ByteOrder.setByteOrder(HeadReg0.byteorder(region.region));
	headreg0 = new HeadReg0(region.region, byteorder);
	// The Dbdesc and the dictionary load only on the first call; later resyncs refresh just the
	// byte order and HeadReg0.
	if (dbdesc == null)
	{
		dbdesc = new Dbdesc(region, HeadReg0.offsetToDBDESC, byteorder, this);
		if (dbdesc.hedrcompression())
			load_dict(headreg0.dictionary_regionnum());
	}
	putRegionBuffer(region);
}

 public void close()
{
	term_dict = null;
	dbdesc = null;
	headreg0 = null;
	super.close();
}

Dbdesc getDbdesc()
{
	return dbdesc;
}

Record find_rec(Buffer region, int rec_num, int frag_num)
{
	Record rec;
	int blockEnd = block_size() - Region.freebytes(region.region, byteorder);
	int frag_len;

	// A frag_num of 0 accepts any fragment, so the first fragment found for the record is
	// returned.
	for (int offset = 8; offset < blockEnd; offset += frag_len)
	{ // records start after the 8-byte region header
		if (Record.recordnum(region.region, offset, byteorder) == rec_num &&
			(frag_num == 0 || Record.frag_num(region.region, offset, byteorder) == frag_num))
		{
			rec = new Record(region.region, offset, byteorder);
			return rec;
		}
		frag_len = Record.frag_len(region.region, offset, byteorder);
		// A length of zero or less would never advance offset, so the scan stops here.
		if (frag_len <= 0) return null;
	}
	return null;
}

final int largest()
{
	return headreg0.record_count();
}

 public final boolean OK()
{
	if (	(super.OK()) &&
			(dbdesc != null) &&
			(!dbdesc.hedrcompression() || (dbdesc.hedrcompression() && term_dict != null))
		) return true;
	return false;
}

private void load_dict(int dict_reg_num) throws IOException
{

	Buffer region = GetRegion(dict_reg_num, null);
	int bytesmoved = 0;
	int bytesneeded = DictRegion.bytesneeded(region.region, byteorder);
	int num_entries = DictRegion.num_entries(region.region, byteorder);
	term_dict = new String[num_entries];
	byte[] list = new byte[bytesneeded];
	
	// The first dictionary region has a 16-byte header and each later region an 8-byte one.
	int offset = 16;

	do
	{
	    // With a block size of 4096 and 10000 bytes needed, the pieces are 4080, 4088 and 1832.
	    int piecesize = Math.min(bytesneeded, block_size() - offset);
	    System.arraycopy(region.region, offset, list, bytesmoved, piecesize);
	    bytesmoved += piecesize;
	    bytesneeded -= piecesize;
		dict_reg_num ++;

	    region = GetRegion(dict_reg_num, region);
	    offset = 8;
	} while (bytesneeded > 0);

	StringTokenizer terms = new StringTokenizer(new String(list));

	int i = 0;
	while (terms.hasMoreTokens())
	{
		term_dict[i] = terms.nextToken();
		i++;
	}
	putRegionBuffer(region);
}
}

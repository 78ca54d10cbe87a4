package ORG.fenrotra.pears.Bartlett;

import ORG.fenrotra.Newton.io.ByteOrder;
import ORG.fenrotra.pears.util.DBReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * Writes one database in the file format that Newton.db.light reads; those readers are the
 * specification. The five files are built anew from the records and their terms:
 * <ul>
 * <li>hedr: region 0 holds the header and the database description (version 5, count rules
 * fldid and pos, one index rule per index, the stop words); then the records, as fragments of at
 * most one region each, chained through next_reg.
 * <li>hdir: for record n the hedr region of its first fragment; 0 for a deleted record.
 * <li>post: the posting lists, records in descending order, each record with its occurrences
 * (field id and word position, two bytes each).
 * <li>pdir: for list n the post region that holds it.
 * <li>indx: the terms, sorted as lightTerm.compare sorts them, in leaf regions chained both
 * ways; above them internal regions whose keys are the last key of each child (0xff for the
 * last child), up to one root.
 * </ul>
 * Byte order high-to-low; 4096-byte regions. Terms that need no prefix compression are written
 * with prefix length 0.
 */
class NewtonWriter
{
	static final int BLOCK = 4096;
	/** Extension entry of a posting: field id (2 bytes), then word position (2 bytes). */
	static final int EXT_SIZE = 4;
	/** At most this many occurrences of a term are kept per record. */
	static final int MAX_OCC = 1000;
	private static final int DBDESC = 126, STRUCLEN = 56;

	int numLists, hedrRegions, hdirRegions, postRegions, pdirRegions, indxRegions;

	/**
	 * One index term: its text, its index id and the records it occurs in (ascending), with the
	 * field id and word position of each occurrence.
	 */
	static final class Term
	{
		final byte[] text;
		final int id;
		int[] recs = new int[2], starts = new int[2], occ = new int[4];
		int nrecs = 0, nocc = 0;

		Term(byte[] text, int id)
		{
			this.text = text;
			this.id = id;
		}

		void add(int recno, int fldid, int pos)
		{
			if(nrecs == 0 || recs[nrecs - 1] != recno) {
				if(nrecs == recs.length) {
					recs = Arrays.copyOf(recs, nrecs * 2);
					starts = Arrays.copyOf(starts, nrecs * 2);
				}
				recs[nrecs] = recno;
				starts[nrecs++] = nocc;
			}
			else if(nocc - starts[nrecs - 1] >= 2 * MAX_OCC)
				return;
			if(nocc + 2 > occ.length)
				occ = Arrays.copyOf(occ, occ.length * 2);
			occ[nocc++] = fldid;
			occ[nocc++] = pos;
		}
	}

	/** The order of lightTerm.compare: bytes unsigned, then the shorter first, then the index id. */
	static final Comparator ORDER = new Comparator() {
		public int compare(Object o1, Object o2)
		{
			Term a = (Term)o1, b = (Term)o2;
			int n = Math.min(a.text.length, b.text.length);
			for(int i = 0; i < n; i++)
				if(a.text[i] != b.text[i])
					return (a.text[i] & 0xff) - (b.text[i] & 0xff);
			if(a.text.length != b.text.length)
				return a.text.length - b.text.length;
			return a.id - b.id;
		}
	};

	/**
	 * Writes the five files. records[n-1] is record n (null when deleted); terms are sorted here;
	 * indexIds are the ids of the index rules.
	 */
	DBReporter write(String hedr, String hdir, String post, String pdir, String indx,
		byte[][] records, Term[] terms, int[] indexIds, String[] stopwords)
	throws IOException
	{
		Arrays.sort(terms, ORDER);
		int[] first = new int[records.length];
		hedrRegions = writeHedr(hedr, records, first, indexIds, stopwords);
		hdirRegions = writeHdir(hdir, first);
		byte[][] data = new byte[terms.length][];
		Vector postRegs = new Vector(), listRegs = new Vector();
		listRegs.addElement(Integer.valueOf(0));
		for(int i = 0; i < terms.length; i++)
			data[i] = postings(terms[i], postRegs, listRegs);
		postRegions = writeFile(post, postRegs, null);
		numLists = listRegs.size() - 1;
		pdirRegions = writePdir(pdir, listRegs);
		indxRegions = writeIndex(indx, terms, data);
		int live = 0;
		for(int i = 0; i < records.length; i++)
			if(records[i] != null)
				live++;
		return new DBReporter(live, terms.length, numLists, hedrRegions, indxRegions,
			hdirRegions + postRegions + pdirRegions, BLOCK);
	}

	// ------------------------------------------------------------------ hedr and hdir

	private int writeHedr(String file, byte[][] records, int[] first, int[] indexIds, String[] stopwords)
	throws IOException
	{
		Vector regs = new Vector();
		byte[] r = newRegion(1, 1);
		regs.addElement(r);
		int used = 8;
		for(int n = 1; n <= records.length; n++) {
			byte[] rec = records[n - 1];
			if(rec == null)
				continue;
			int done = 0, frag = 1, prevReg = 0, prevAt = 0;
			byte[] prev = null;
			do {
				if(BLOCK - used < 20 + 16) {
					setFree(r, used);
					r = newRegion(1, regs.size() + 1);
					regs.addElement(r);
					used = 8;
				}
				int regnum = regs.size();
				int len = Math.min(rec.length - done, BLOCK - used - 20);
				if(frag == 1)
					first[n - 1] = regnum;
				else
					putInt(prev, prevAt + 8, regnum);
				putInt(r, used, n);
				putInt(r, used + 4, rec.length + 20);
				putInt(r, used + 8, regnum);		// the last fragment names its own region
				putInt(r, used + 12, prevReg);
				putShort(r, used + 16, len + 20);
				putShort(r, used + 18, frag);
				System.arraycopy(rec, done, r, used + 20, len);
				prev = r;
				prevAt = used;
				prevReg = regnum;
				used += len + 20;
				done += len;
				frag++;
			} while(done < rec.length);
		}
		setFree(r, used);
		byte[] r0 = newRegion0();
		putInt(r0, 40, records.length);
		r0[44] = 1;					// byte order: high to low
		writeDbdesc(r0, indexIds, stopwords);
		return writeFile(file, regs, r0);
	}

	/**
	 * The database description, version 5, at byte 126 of hedr region 0, followed by its rule
	 * table: count rules (fldid and pos, two bytes each), one index rule per index (count size
	 * EXT_SIZE), the stop words (NUL-separated) and the end of the table.
	 */
	private void writeDbdesc(byte[] r0, int[] indexIds, String[] stopwords)
	throws IOException
	{
		StringBuffer sw = new StringBuffer();
		for(int i = 0; i < stopwords.length; i++)
			sw.append(stopwords[i]).append('\0');
		byte[] words = sw.toString().getBytes();
		int o = DBDESC, at = o + STRUCLEN;
		int len = STRUCLEN + (8 + 2 * 22) + (8 + 26 * indexIds.length) + (8 + words.length) + 8;
		if(o + len > BLOCK)
			throw new IOException("database description too long: " + indexIds.length + " indexes, "
				+ stopwords.length + " stop words");
		r0[o] = 1;
		r0[o + 2] = r0[o + 3] = (byte)0xff;
		putInt(r0, o + 4, len);
		putShort(r0, o + 8, 2);				// count rules
		putShort(r0, o + 14, indexIds.length);
		putShort(r0, o + 18, stopwords.length);
		putShort(r0, o + 22, 1);
		putInt(r0, o + 28, 5);				// version
		putInt(r0, o + 32, STRUCLEN);
		putInt(r0, at, 1);
		putInt(r0, at + 4, 8 + 2 * 22);
		at = countRule(r0, at + 8, "fldid", 2);
		at = countRule(r0, at, "pos", 2);
		putInt(r0, at, 5);
		putInt(r0, at + 4, 8 + 26 * indexIds.length);
		at += 8;
		for(int i = 0; i < indexIds.length; i++, at += 26) {
			r0[at] = r0[at + 1] = (byte)indexIds[i];
			putShort(r0, at + 22, EXT_SIZE);
		}
		putInt(r0, at, 10);
		putInt(r0, at + 4, 8 + words.length);
		System.arraycopy(words, 0, r0, at + 8, words.length);
	}

	private static int countRule(byte[] r, int at, String name, int size)
	{
		byte[] n = (name + "        ").getBytes();
		System.arraycopy(n, 0, r, at + 4, 8);
		putShort(r, at + 12, size);
		return at + 22;
	}

	private int writeHdir(String file, int[] first)
	throws IOException
	{
		int perRegion = (BLOCK - 8) / 4;
		Vector regs = new Vector();
		for(int i = 0; i == 0 || i < first.length; i += perRegion) {
			byte[] r = newRegion(1, regs.size() + 1);
			int n = Math.min(perRegion, first.length - i);
			for(int j = 0; j < n; j++)
				putInt(r, 8 + 4 * j, first[i + j]);
			setFree(r, 8 + 4 * n);
			regs.addElement(r);
		}
		byte[] r0 = newRegion0();
		putInt(r0, 32, first.length);		// last record number
		putShort(r0, 36, 4);				// entry: the hedr region
		putShort(r0, 38, perRegion);
		putInt(r0, 40, 1);					// first record number
		return writeFile(file, regs, r0);
	}

	// ------------------------------------------------------------------ post and pdir

	/**
	 * Puts the term's posting lists into post regions (regs) and notes each list's region
	 * (listRegs, by list id); returns the term's data for its leaf entry: the list type and tuple
	 * count, the number of records and one tuple {list id, largest and smallest record, count} per
	 * list. A term with several lists chains them through next_list, which holds the region of the
	 * next list, as lightList.nextList reads it.
	 */
	private byte[] postings(Term t, Vector regs, Vector listRegs)
	throws IOException
	{
		int room = BLOCK - 8 - 12 - 4;
		Vector tuples = new Vector();
		byte[] list = new byte[room];
		int len = 0, count = 0, largest = 0, smallest = 0, lastHdr = -1;
		byte[] lastReg = null;
		for(int k = t.nrecs - 1; k >= -1; k--) {
			byte[] e = (k >= 0) ? entry(t, k) : null;
			if(count > 0 && (e == null || len + e.length > room)) {
				int id = listRegs.size();
				byte[] r = (regs.size() == 0) ? null : (byte[])regs.lastElement();
				int used = (r == null) ? BLOCK : BLOCK - ByteOrder.UShortAt(r, 2);
				if(used + 12 + len + 4 > BLOCK) {
					if(r != null)
						setFree(r, used);
					r = newRegion(1, regs.size() + 1);
					regs.addElement(r);
					used = 8;
				}
				putInt(r, used, id);
				putShort(r, used + 8, 12 + len);
				putShort(r, used + 10, count);
				System.arraycopy(list, 0, r, used + 12, len);
				setFree(r, used + 12 + len);
				if(lastReg != null)
					putInt(lastReg, lastHdr + 4, regs.size());
				lastReg = r;
				lastHdr = used;
				listRegs.addElement(Integer.valueOf(regs.size()));
				tuples.addElement(new int[] { id, largest, smallest, count });
				len = count = 0;
			}
			if(e == null)
				break;
			if(count == 0)
				largest = t.recs[k];
			smallest = t.recs[k];
			System.arraycopy(e, 0, list, len, e.length);
			len += e.length;
			count++;
		}
		int n = tuples.size();
		byte[] d = new byte[3 + 5 + 14 * n];
		int at = 0;
		if(n < 63)
			d[at++] = (byte)n;
		else if(n < 256) {
			d[at++] = 0;
			d[at++] = (byte)n;
		}
		else {
			d[at++] = 63;
			putShort(d, at, n);
			at += 2;
		}
		at = putVInt(d, at, t.nrecs);
		for(int i = 0; i < n; i++, at += 14) {
			int[] tu = (int[])tuples.elementAt(i);
			putInt(d, at, tu[0]);
			putInt(d, at + 4, tu[1]);
			putInt(d, at + 8, tu[2]);
			putShort(d, at + 12, tu[3]);
		}
		return Arrays.copyOf(d, at);
	}

	/** The posting of record k of t: record number, occurrence count, occurrences. */
	private static byte[] entry(Term t, int k)
	{
		int end = (k + 1 < t.nrecs) ? t.starts[k + 1] : t.nocc;
		int n = (end - t.starts[k]) / 2;
		byte[] e = new byte[4 + (n > 127 ? 2 : 1) + EXT_SIZE * n];
		putInt(e, 0, t.recs[k]);
		int at = 4;
		if(n > 127)
			e[at++] = (byte)(0x80 | (n >> 8));
		e[at++] = (byte)n;
		for(int i = t.starts[k]; i < end; i += 2, at += EXT_SIZE) {
			putShort(e, at, t.occ[i]);
			putShort(e, at + 2, t.occ[i + 1]);
		}
		return e;
	}

	private int writePdir(String file, Vector listRegs)
	throws IOException
	{
		int perRegion = (BLOCK - 8) / 4;
		Vector regs = new Vector();
		for(int i = 0; i == 0 || i < listRegs.size(); i += perRegion) {
			byte[] r = newRegion(1, regs.size() + 1);
			int n = Math.min(perRegion, listRegs.size() - i);
			for(int j = 0; j < n; j++)
				putInt(r, 8 + 4 * j, ((Integer)listRegs.elementAt(i + j)).intValue());
			setFree(r, 8 + 4 * n);
			regs.addElement(r);
		}
		return writeFile(file, regs, null);
	}

	// ------------------------------------------------------------------ indx

	private int writeIndex(String file, Term[] terms, byte[][] data)
	throws IOException
	{
		Vector regs = new Vector();
		Vector keys = new Vector();
		byte[][] entries = new byte[terms.length][];
		for(int i = 0; i < terms.length; i++) {
			entries[i] = entry(terms[i].text, terms[i].id, data[i]);
			keys.addElement(terms[i]);
		}
		int type = 0;
		do {
			Vector upper = new Vector(), upperNodes = new Vector();
			byte[] r = null;
			int used = BLOCK;
			for(int i = 0; i == 0 || i < entries.length; i++) {
				byte[] e = (entries.length > 0) ? entries[i] : new byte[0];
				if(r == null || used + e.length + 1 > BLOCK) {
					if(e.length + 18 + 1 > BLOCK)
						throw new IOException("index entry too long for one region: "
							+ new String(((Term)keys.elementAt(i)).text));
					int prevNode = 0;
					if(r != null) {
						prevNode = regs.size();
						closeNode(r, used, regs.size() + 1, upper, keys.elementAt(i - 1));
					}
					r = newRegion(type, regs.size() + 1);
					putInt(r, 8, prevNode);
					regs.addElement(r);
					upperNodes.addElement(Integer.valueOf(regs.size()));
					used = 18;
				}
				System.arraycopy(e, 0, r, used, e.length);
				putShort(r, 16, used);
				used += e.length;
			}
			closeNode(r, used, 0, upper, keys.isEmpty() ? null : keys.lastElement());
			if(upper.size() <= 1)
				break;
			// Index.findRootTermRegion needs a root key above every term, so the last node of a
			// level goes up with the highest key there is.
			upper.setElementAt(new Term(new byte[] { (byte)0xff }, 0xff), upper.size() - 1);
			entries = new byte[upper.size()][];
			for(int i = 0; i < upper.size(); i++) {
				byte[] child = new byte[4];
				putInt(child, 0, ((Integer)upperNodes.elementAt(i)).intValue());
				Term k = (Term)upper.elementAt(i);
				entries[i] = entry(k.text, k.id, child);
			}
			keys = upper;
			type = 1;
		} while(true);
		byte[] r0 = newRegion0();
		putInt(r0, 40, regs.size());			// the root is the last region written
		return writeFile(file, regs, r0);
	}

	/**
	 * Ends a node: the terminating zero, the free bytes and the link to the next node of its
	 * level; its last key goes up to the level above.
	 */
	private static void closeNode(byte[] r, int used, int next, Vector upper, Object lastKey)
	{
		putInt(r, 12, next);
		setFree(r, used + 1);
		if(lastKey != null)
			upper.addElement(lastKey);
	}

	/** A term entry: length, prefix length 0, text, index id, data length, data. */
	private static byte[] entry(byte[] text, int id, byte[] data)
	{
		byte[] e = new byte[text.length + data.length + 7];
		int at = putLen(e, 0, text.length + 2);
		e[at++] = 0;
		System.arraycopy(text, 0, e, at, text.length);
		at += text.length;
		e[at++] = (byte)id;
		at = putLen(e, at, data.length);
		System.arraycopy(data, 0, e, at, data.length);
		return Arrays.copyOf(e, at + data.length);
	}

	/** One byte below 128, else two with the high bit set (lightTerm.initTerm). */
	private static int putLen(byte[] b, int at, int len)
	{
		if(len < 128) {
			b[at] = (byte)len;
			return at + 1;
		}
		b[at] = (byte)(0x80 | (len >> 8));
		b[at + 1] = (byte)len;
		return at + 2;
	}

	// ------------------------------------------------------------------ regions

	private static byte[] newRegion(int type, int number)
	{
		byte[] r = new byte[BLOCK];
		putShort(r, 0, type);
		putInt(r, 4, number);
		return r;
	}

	/** Region 0, with the block size as a big-endian short at byte 8. */
	private static byte[] newRegion0()
	{
		byte[] r = newRegion(0, 0);
		putShort(r, 8, BLOCK);
		return r;
	}

	private static void setFree(byte[] r, int used)
	{
		putShort(r, 2, BLOCK - used);
	}

	/**
	 * Writes region 0 (r0, or a plain one when null) and then the regions in regs, at least one;
	 * returns the number of regions. The readers always read region 1 (Dbdesc), so an empty file
	 * still gets an empty region 1.
	 */
	private static int writeFile(String file, Vector regs, byte[] r0)
	throws IOException
	{
		if(regs.isEmpty()) {
			byte[] r = newRegion(1, 1);
			setFree(r, 8);
			regs.addElement(r);
		}
		if(r0 == null)
			r0 = newRegion0();
		putInt(r0, 28, regs.size() + 1);
		File parent = new File(file).getAbsoluteFile().getParentFile();
		if(parent != null)
			parent.mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(r0);
			for(int i = 0; i < regs.size(); i++)
				out.write((byte[])regs.elementAt(i));
		}
		finally {
			out.close();
		}
		return regs.size() + 1;
	}

	static void putInt(byte[] b, int at, int v)
	{
		b[at] = (byte)(v >> 24);
		b[at + 1] = (byte)(v >> 16);
		b[at + 2] = (byte)(v >> 8);
		b[at + 3] = (byte)v;
	}

	static void putShort(byte[] b, int at, int v)
	{
		b[at] = (byte)(v >> 8);
		b[at + 1] = (byte)v;
	}

	/** Base 128, high digit first, 0x80 on every byte but the last. */
	private static int putVInt(byte[] b, int at, int v)
	{
		int shift = 28;
		while(shift > 0 && (v >>> shift) == 0)
			shift -= 7;
		for(; shift > 0; shift -= 7)
			b[at++] = (byte)(0x80 | ((v >>> shift) & 0x7f));
		b[at++] = (byte)(v & 0x7f);
		return at;
	}
}

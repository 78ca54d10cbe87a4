package ORG.fenrotra.pears.util;

import ORG.fenrotra.Newton.db.light.Header;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.pears.Bartlett.Bartlett;
import ORG.fenrotra.util.IniFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Checks a database the loader wrote: every record comes back whole through the Newton readers
 * and is BER; the term index is in order, its leaves chained both ways; every posting list a term
 * names is where the posting directory says, holds as many records as the term says, in
 * descending order and of records that exist. Arguments: the database name, -ini&lt;description
 * ini&gt;, and -all (everything is checked; it is the only check there is). run prints each
 * fault and ends with an IllegalStateException when there was one; getDBReporter gives the
 * figures found.
 */
public class validate
{
	private String name, descFile;
	private DBReporter reporter;
	private int faults;

	public validate(String[] args) {
		for(int i = 0; i < args.length; i++) {
			if(args[i].startsWith("-ini"))
				descFile = args[i].substring(4);
			else if(!args[i].startsWith("-"))
				name = args[i];
		}
	}

	public void run() throws IOException {
		if(descFile == null)
			throw new IllegalArgumentException("validate: no description ini (-ini)");
		String[][] dbs = Bartlett.databaseFiles(new IniFile(descFile), name);
		int recs = 0, terms = 0, lists = 0, data = 0, indx = 0, misc = 0;
		for(int i = 0; i < dbs.length; i++) {
			String[] f = dbs[i];
			System.out.println("validating " + f[0] + " (" + f[1] + ")");
			recs += records(f[1], f[2]);
			int[] tl = index(f[5], f[3], f[4]);
			terms += tl[0];
			lists += tl[1];
			data += regions(f[1]);
			indx += regions(f[5]);
			misc += regions(f[2]) + regions(f[3]) + regions(f[4]);
		}
		reporter = new DBReporter(recs, terms, lists, data, indx, misc, BLOCK);
		System.out.println(name + ": " + reporter + ", " + faults + " faults");
		if(faults > 0)
			throw new IllegalStateException(name + ": " + faults + " faults, see above");
	}

	public DBReporter getDBReporter() throws IOException {
		return reporter;
	}

	private static final int BLOCK = 4096;
	private int largest;

	private void fault(String s) {
		faults++;
		System.out.println("  " + s);
	}

	private int records(String hedr, String hdir) throws IOException {
		Header h = new Header(hedr, hdir, null);
		int n = 0;
		try {
			largest = h.largest();
			for(int i = 1; i <= largest; i++) {
				BerString b = h.get_record(i);
				if(b == null)
					continue;
				try {
					new DataDir(b);
					n++;
				}
				catch(IllegalArgumentException e) {
					fault("record " + i + " is no BER record: " + e.getMessage());
				}
			}
		}
		finally {
			h.close();
		}
		return n;
	}

	private static int regions(String file) {
		return (int)(new File(file).length() / BLOCK);
	}

	/** Walks the leaves of the index from the first; returns the terms and lists counted. */
	private int[] index(String indx, String post, String pdir) throws IOException {
		RandomAccessFile ix = new RandomAccessFile(indx, "r"), po = null,
			pd = null;
		int terms = 0, lists = 0;
		try {
			po = new RandomAccessFile(post, "r");
			pd = new RandomAccessFile(pdir, "r");
			int reg = intAt(read(ix, 0), 40);
			byte[] r = read(ix, reg);
			while(shortAt(r, 0) != 0 && shortAt(r, 0) != 0xff) {		// down the first entries
				int at = 18 + lenSize(r, 18) + len(r, 18);
				reg = intAt(r, at + lenSize(r, at));
				r = read(ix, reg);
			}
			byte[] last = null;
			int prev = 0;
			while(true) {
				if(intAt(r, 8) != prev)
					fault("index region " + reg + " says its previous region is " + intAt(r, 8) + ", not " + prev);
				for(int at = 18; r[at] != 0; ) {
					int klen = len(r, at), kat = at + lenSize(r, at);
					byte[] key = new byte[klen - 1];
					System.arraycopy(r, kat + 1, key, 0, key.length);
					if(last != null && compare(last, key) >= 0)
						fault("index term '" + new String(key, 0, key.length - 1) + "' is out of order");
					last = key;
					terms++;
					at = kat + klen;
					lists += postings(r, at + lenSize(r, at), new String(key, 0, key.length - 1), po, pd);
					at += lenSize(r, at) + len(r, at);
				}
				prev = reg;
				if((reg = intAt(r, 12)) == 0)
					break;
				r = read(ix, reg);
			}
		}
		finally {
			ix.close();
			if(po != null)
				po.close();
			if(pd != null)
				pd.close();
		}
		return new int[] { terms, lists };
	}

	/** Checks the lists of one term's tuples; returns their number. */
	private int postings(byte[] r, int at, String term, RandomAccessFile po, RandomAccessFile pd)
	throws IOException {
		int n = r[at++] & 0x3f;
		if(n == 0)
			n = r[at++] & 0xff;
		else if(n == 63) {
			n = shortAt(r, at);
			at += 2;
		}
		int total = 0;
		while((r[at] & 0x80) != 0)
			total = (total + (r[at++] & 0x7f)) << 7;
		total += r[at++];
		int count = 0;
		for(int t = 0; t < n; t++, at += 14) {
			int id = intAt(r, at), num = shortAt(r, at + 12);
			byte[] d = read(pd, id / ((BLOCK - 8) / 4) + 1);
			byte[] p = read(po, intAt(d, 8 + 4 * (id % ((BLOCK - 8) / 4))));
			int o = 8;
			while(o + 12 <= BLOCK && intAt(p, o) != id && intAt(p, o) != 0)
				o += shortAt(p, o + 8);
			if(o + 12 > BLOCK || intAt(p, o) != id) {
				fault("term '" + term + "': list " + id + " is not where the posting directory says");
				continue;
			}
			int hdr = o, end = o + shortAt(p, o + 8), got = 0, before = Integer.MAX_VALUE;
			for(o += 12; o < end; got++) {
				int recno = intAt(p, o);
				if(recno >= before || recno < 1 || recno > largest)
					fault("term '" + term + "': list " + id + " holds record " + recno + " out of order or range");
				before = recno;
				o += 4;
				int ext = p[o++];
				if(ext < 0)
					ext = ((ext & 0x7f) << 8) | (p[o++] & 0xff);
				o += 4 * ext;
			}
			if(got != num || got != shortAt(p, hdr + 10))
				fault("term '" + term + "': list " + id + " holds " + got + " records, not " + num);
			count += got;
		}
		if(count != total)
			fault("term '" + term + "' has " + count + " postings, not " + total);
		return n;
	}

	private static byte[] read(RandomAccessFile f, int region) throws IOException {
		byte[] b = new byte[BLOCK];
		f.seek((long)region * BLOCK);
		f.readFully(b);
		return b;
	}

	private static int len(byte[] r, int at) {
		return ((r[at] & 0x80) == 0) ? r[at] : ((r[at] & 0x7f) << 8) | (r[at + 1] & 0xff);
	}

	private static int lenSize(byte[] r, int at) {
		return ((r[at] & 0x80) == 0) ? 1 : 2;
	}

	/** The order of the index: bytes unsigned, then the shorter first (the id is the last byte). */
	private static int compare(byte[] a, byte[] b) {
		int n = Math.min(a.length, b.length) - 1;
		for(int i = 0; i < n; i++)
			if(a[i] != b[i])
				return (a[i] & 0xff) - (b[i] & 0xff);
		if(a.length != b.length)
			return a.length - b.length;
		return (a[n] & 0xff) - (b[n] & 0xff);
	}

	private static int intAt(byte[] b, int at) {
		return (b[at] << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
	}

	private static int shortAt(byte[] b, int at) {
		return ((b[at] & 0xff) << 8) | (b[at + 1] & 0xff);
	}
}

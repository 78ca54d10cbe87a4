package ORG.fenrotra.ber;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A Hashtable as a DataDir tree and back: a constructed [CONTEXT 200] node whose children are
 * key, value, key, value ... Keys and values are written as described in BerVector.
 */
public class BerHashtable
{
	private Hashtable table;
	private DataDir dir;

	public BerHashtable(Hashtable h) {
		table = h;
		dir = new DataDir(BerVector.HASHTABLE, 2);
		for (Enumeration e = h.keys(); e.hasMoreElements(); ) {
			Object key = e.nextElement();
			dir.add(BerVector.toDir(key));
			dir.add(BerVector.toDir(h.get(key)));
		}
	}

	public BerHashtable(DataDir dir) {
		this.dir = dir;
		table = new Hashtable();
		for (DataDir k = dir.child(); k != null && k.next() != null; k = k.next().next()) {
			Object value = BerVector.fromDir(k.next());
			// Hashtable holds no null; a null value (never written by this class) is left out.
			if (value != null)
				table.put(BerVector.fromDir(k), value);
		}
	}

	public DataDir getDataDir() {
		return dir;
	}

	public Hashtable getHashtable() {
		return table;
	}
}

package ORG.fenrotra.ber;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A Vector as a DataDir tree and back: a constructed [CONTEXT 201] node with one child per
 * element, in order. The element layout (shared with BerHashtable) is:
 * <pre>
 *   [CONTEXT 200] Hashtable: key, value, key, value ...
 *   [CONTEXT 201] Vector: elements
 *   [CONTEXT 202] String, UTF-8
 *   [CONTEXT 203] Integer      [CONTEXT 204] Long
 *   [CONTEXT 205] byte[]       [CONTEXT 209] null
 *   [CONTEXT 206] IDataDir: { [1] class name, its toDataDir() }
 *   [CONTEXT 207] any other object: { [1] class name, [2] toString() }
 * </pre>
 * An object of kind 207 whose class is a Number, Boolean or java.util.Date (the database values
 * the writers send) is rebuilt with its class's static valueOf(String), else a constructor taking
 * a String, else a no-argument constructor; for any other class, or if none works, the string
 * itself is returned. A node of kind 206 is rebuilt only if its class implements IDataDir.
 */
public class BerVector
{
	static final int HASHTABLE = 200, VECTOR = 201, STRING = 202, INTEGER = 203, LONG = 204,
		BYTES = 205, IDATADIR = 206, OBJECT = 207, NULL = 209;

	private Vector vector;
	private DataDir dir;

	public BerVector(Vector v) {
		vector = v;
		dir = new DataDir(VECTOR, 2);
		for (int i = 0; i < v.size(); i++)
			dir.add(toDir(v.elementAt(i)));
	}

	public BerVector(DataDir dir) {
		this.dir = dir;
		vector = new Vector();
		for (DataDir d = dir.child(); d != null; d = d.next())
			vector.addElement(fromDir(d));
	}

	public DataDir getDataDir() {
		return dir;
	}

	public Vector getVector() {
		return vector;
	}

	/**
	 * One value as a DataDir node.
	 */
	static DataDir toDir(Object o) {
		if (o == null)
			return new DataDir(NULL, 2);
		// A leaf is made under a scratch node; the caller's add() takes it from there.
		DataDir d = new DataDir(0, 2);
		if (o instanceof String)
			return d.addUTF(STRING, 2, (String) o);
		if (o instanceof Integer)
			return d.add(INTEGER, 2, ((Integer) o).intValue());
		if (o instanceof Long)
			return d.add(LONG, 2, ((Long) o).longValue());
		if (o instanceof byte[])
			return d.add(BYTES, 2, (byte[]) o);
		if (o instanceof Vector)
			return new BerVector((Vector) o).getDataDir();
		if (o instanceof Hashtable)
			return new BerHashtable((Hashtable) o).getDataDir();
		if (o instanceof IDataDir) {
			d = new DataDir(IDATADIR, 2);
			d.add(1, 2, o.getClass().getName());
			d.add(((IDataDir) o).toDataDir());
			return d;
		}
		d = new DataDir(OBJECT, 2);
		d.add(1, 2, o.getClass().getName());
		d.addUTF(2, 2, o.toString());
		return d;
	}

	/**
	 * The value a node made by toDir stands for.
	 */
	static Object fromDir(DataDir d) {
		switch (d.fldid()) {
		case STRING: return d.getUTFString();
		case INTEGER: return Integer.valueOf(d.getInt());
		case LONG: return Long.valueOf(d.getLong());
		case BYTES: return d.data();
		case VECTOR: return new BerVector(d).getVector();
		case HASHTABLE: return new BerHashtable(d).getHashtable();
		case IDATADIR:
			try {
				IDataDir o = Class.forName(d.find(1).getString(), false, BerVector.class.getClassLoader())
					.asSubclass(IDataDir.class).getDeclaredConstructor().newInstance();
				o.init(d.find(1).next());
				return o;
			} catch (Exception e) {
				throw new IllegalArgumentException("cannot rebuild " + d.find(1).getString() + ": " + e);
			}
		case OBJECT:
			String s = d.find(2).getUTFString();
			try {
				Class c = Class.forName(d.find(1).getString(), false, BerVector.class.getClassLoader());
				if (!Number.class.isAssignableFrom(c) && !Boolean.class.isAssignableFrom(c)
					&& !java.util.Date.class.isAssignableFrom(c))
					return s;
				try {
					return c.getMethod("valueOf", String.class).invoke(null, s);
				} catch (NoSuchMethodException e) {}
				try {
					return c.getConstructor(String.class).newInstance(s);
				} catch (NoSuchMethodException e) {}
				return c.getConstructor().newInstance();
			} catch (Exception e) {
				return s;
			}
		default: return null;
		}
	}
}

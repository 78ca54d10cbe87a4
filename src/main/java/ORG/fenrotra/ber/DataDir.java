package ORG.fenrotra.ber;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * One node of a BER (Basic Encoding Rules) tree: a tag number (fldid), an ASN.1 class
 * (0 universal, 1 application, 2 context, 3 private) and a form (0 primitive, 1 constructed).
 * A primitive node holds its content bytes, a constructed node holds children. Nodes are linked
 * to their parent, their first child and their next sibling.
 *
 * The tree is purely structural: tag numbers and classes carry no meaning here, and the caller
 * chooses how to read a primitive value (getString, getInt, getOID ...).
 *
 * Encoding is definite-length BER with high tag numbers and long-form lengths; decoding also
 * accepts indefinite lengths.
 */
public class DataDir
	implements Cloneable
{
	private int fldid;
	private byte asn1class;
	private int form;
	private byte[] data;
	private Object object;
	private DataDir parent, child, next;

	private DataDir() {
	}

	/**
	 * New constructed node with no parent.
	 */
	public DataDir(int fldid, byte asn1class) {
		this.fldid = fldid;
		this.asn1class = asn1class;
		this.form = 1;
	}

	/**
	 * New constructed node with no parent.
	 */
	public DataDir(int fldid, int asn1class) {
		this(fldid, (byte) asn1class);
	}

	/**
	 * New constructed node, appended as the last child of parent.
	 */
	public DataDir(DataDir parent, int fldid, int asn1class) {
		this(fldid, (byte) asn1class);
		parent.add(this);
	}

	/**
	 * Decodes one BER TLV (and its contents) into a tree. The root is the outermost TLV.
	 * @exception IllegalArgumentException the bytes are not well-formed BER
	 */
	public DataDir(BerString ber) {
		byte[] b = ber.record();
		try {
			decode(b, 0, b.length);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new IllegalArgumentException("truncated BER record");
		}
	}

	// ------------------------------------------------------------------ navigation

	public DataDir child() { return child; }
	public DataDir next() { return next; }
	public DataDir parent() { return parent; }
	/** Same as child(). */
	public DataDir subElement() { return child; }
	/** Same as next(). */
	public DataDir nextElement() { return next; }

	public int fldid() { return fldid; }
	public void setFldid(int fldid) { this.fldid = fldid; }
	public byte asn1class() { return asn1class; }
	/** 0 primitive, 1 constructed. */
	public int form() { return form; }
	/** The object attached with daddObj, or null. */
	public Object object() { return object; }

	/**
	 * Number of direct children; for a primitive node, the length of its data
	 * (ImageFETCH writes count() bytes of data(), FormatBerUtil.convertData skips an empty leaf).
	 */
	public int count() {
		if (form == 0)
			return data == null ? 0 : data.length;
		int n = 0;
		for (DataDir d = child; d != null; d = d.next)
			n++;
		return n;
	}

	/**
	 * Length of this node's BER encoding: tag, length and contents.
	 */
	public int recLen() {
		return encode().length;
	}

	/**
	 * First direct child with this tag, of any class; null if none.
	 */
	public DataDir find(int fldid) {
		return find(fldid, -1, 0);
	}

	/**
	 * First direct child with this tag and class (-1 = any class); null if none.
	 */
	public DataDir find(int fldid, int asn1class) {
		return find(fldid, asn1class, 0);
	}

	/**
	 * The n-th (counting from 0) direct child with this tag and class (-1 = any class).
	 */
	public DataDir find(int fldid, int asn1class, int n) {
		for (DataDir d = child; d != null; d = d.next)
			if (d.fldid == fldid && (asn1class == -1 || d.asn1class == asn1class) && n-- == 0)
				return d;
		return null;
	}

	/**
	 * Next sibling with this tag and class (-1 = any class); null if none.
	 */
	public DataDir findNext(int fldid, byte asn1class) {
		for (DataDir d = next; d != null; d = d.next)
			if (d.fldid == fldid && (asn1class == -1 || d.asn1class == asn1class))
				return d;
		return null;
	}

	// ------------------------------------------------------------------ values

	/** Content bytes; null for a constructed node or an object node. */
	public byte[] data() { return data; }
	/** Same as data(). */
	public byte[] getBytes() { return data; }

	/**
	 * The content as a string, one char per byte (ISO-8859-1); null when there is no content.
	 */
	public String getString() {
		return data == null ? null : new String(data, StandardCharsets.ISO_8859_1);
	}
	/** Same as getString(). */
	public String dgetChar() { return getString(); }
	/** Same as getString(). */
	public String stringData() { return getString(); }

	/**
	 * The content decoded as UTF-8.
	 */
	public String getUTFString() {
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * The string content of the first child with this tag; null if there is none.
	 */
	public String getData(int fldid) {
		DataDir d = find(fldid);
		return d == null ? null : d.getString();
	}

	/**
	 * The content as a BER INTEGER (two's complement, big-endian); 0 when empty.
	 */
	public long getLong() {
		if (data == null || data.length == 0)
			return 0;
		long v = data[0];		// sign extends
		for (int i = 1; i < data.length; i++)
			v = (v << 8) | (data[i] & 0xff);
		return v;
	}
	public int getInt() { return (int) getLong(); }
	/** Same as getInt(). */
	public int dgetNum() { return getInt(); }
	/** Same as getInt(). */
	public int integerData() { return getInt(); }

	/**
	 * The content as an OBJECT IDENTIFIER in dotted form, e.g. "1.2.840.10003.5.10".
	 */
	public String getOID() {
		if (data == null)
			return null;
		StringBuffer sb = new StringBuffer();
		long v = 0;
		boolean first = true;
		for (int i = 0; i < data.length; i++) {
			v = (v << 7) | (data[i] & 0x7f);
			if ((data[i] & 0x80) != 0)
				continue;
			if (first) {
				// The first subidentifier packs the first two arcs as 40*x+y.
				int x = v < 80 ? (int) (v / 40) : 2;
				sb.append(x).append('.').append(v - 40 * x);
				first = false;
			} else
				sb.append('.').append(v);
			v = 0;
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ building

	/**
	 * Appends d (with its subtree) as the last child. If d still hangs under another parent it is
	 * first unlinked from there. Returns d.
	 */
	public DataDir add(DataDir d) {
		if (d.parent != null)
			d.delete();
		d.parent = this;
		d.next = null;
		form = 1;
		if (child == null)
			child = d;
		else {
			DataDir last = child;
			while (last.next != null)
				last = last.next;
			last.next = d;
		}
		return d;
	}

	/**
	 * Inserts d as child number pos (0 = first); a pos past the end appends. Returns d.
	 */
	public DataDir add(DataDir d, int pos) {
		if (d.parent != null)
			d.delete();
		if (pos <= 0 || child == null) {
			d.parent = this;
			d.next = child;
			child = d;
			form = 1;
			return d;
		}
		DataDir prev = child;
		while (--pos > 0 && prev.next != null)
			prev = prev.next;
		d.parent = this;
		d.next = prev.next;
		prev.next = d;
		return d;
	}

	/**
	 * Appends a copy of d (with its subtree); d itself is left where it is.
	 */
	public DataDir daddDir(DataDir d) {
		return add((DataDir) d.clone());
	}

	/**
	 * Inserts d just before this node, under this node's parent. If d hangs under another parent it
	 * is first unlinked from there. Returns d.
	 */
	public DataDir insertBefore(DataDir d) {
		if (d.parent != null)
			d.delete();
		DataDir p = parent;
		d.parent = p;
		d.next = this;
		if (p != null) {
			if (p.child == this)
				p.child = d;
			else {
				DataDir prev = p.child;
				while (prev.next != this)
					prev = prev.next;
				prev.next = d;
			}
		}
		return d;
	}

	/**
	 * Unlinks this node (with its subtree) from its parent. Afterwards it has no parent and no
	 * next sibling.
	 */
	public void delete() {
		if (parent != null) {
			if (parent.child == this)
				parent.child = next;
			else {
				DataDir prev = parent.child;
				while (prev != null && prev.next != this)
					prev = prev.next;
				if (prev != null)
					prev.next = next;
			}
		}
		parent = null;
		next = null;
	}
	/** Same as delete(). */
	public void ddelDir() { delete(); }

	private DataDir addLeaf(int fldid, int asn1class, byte[] bytes) {
		DataDir d = new DataDir();
		d.fldid = fldid;
		d.asn1class = (byte) asn1class;
		d.data = bytes;
		return add(d);
	}

	/** Appends an empty constructed child and returns it. */
	public DataDir add(int fldid, int asn1class) {
		return add(new DataDir(fldid, asn1class));
	}
	/** Same as add(int, int). */
	public DataDir daddTag(int fldid, byte asn1class) {
		return add(fldid, asn1class);
	}

	/** Appends a primitive child holding s, one byte per char (ISO-8859-1); null adds no bytes. */
	public DataDir add(int fldid, int asn1class, String s) {
		return addLeaf(fldid, asn1class, latin1(s));
	}
	/** Same as add(int, int, String). */
	public DataDir daddChar(int fldid, byte asn1class, String s) {
		return add(fldid, asn1class, s);
	}

	/** Appends a primitive child holding s as UTF-8. */
	public DataDir addUTF(int fldid, int asn1class, String s) {
		return addLeaf(fldid, asn1class, s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8));
	}

	/** Appends a primitive child holding the bytes as they are. */
	public DataDir add(int fldid, int asn1class, byte[] b) {
		return addLeaf(fldid, asn1class, b == null ? new byte[0] : b);
	}
	/** Same as add(int, int, byte[]). */
	public DataDir daddChar(int fldid, byte asn1class, byte[] b) {
		return add(fldid, asn1class, b);
	}

	/** Appends a primitive child holding n as a BER INTEGER. */
	public DataDir add(int fldid, int asn1class, int n) {
		return add(fldid, asn1class, (long) n);
	}
	/** Same as add(int, int, int). */
	public DataDir daddNum(int fldid, byte asn1class, int n) {
		return add(fldid, asn1class, (long) n);
	}

	/** Appends a primitive child holding n as a BER INTEGER in as few bytes as it takes. */
	public DataDir add(int fldid, int asn1class, long n) {
		int len = 1;
		while (len < 8 && (n >> (8 * len - 1)) != 0 && (n >> (8 * len - 1)) != -1)
			len++;
		byte[] b = new byte[len];
		for (int i = len - 1; i >= 0; i--, n >>= 8)
			b[i] = (byte) n;
		return addLeaf(fldid, asn1class, b);
	}

	/**
	 * Appends a primitive child holding a dotted OBJECT IDENTIFIER such as "1.2.840.10003.3.1"
	 * (read back with getOID). Used by the Z39.50 and ILL encoders.
	 */
	public DataDir addOID(int fldid, int asn1class, String oid) {
		String[] arcs = oid.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 1; i < arcs.length; i++) {
			long v = Long.parseLong(arcs[i]);
			if (i == 1)
				v += 40 * Long.parseLong(arcs[0]);
			int shift = 63;
			while (shift > 0 && (v >>> shift) == 0)
				shift -= 7;
			for (; shift > 0; shift -= 7)
				out.write((int) ((v >>> shift) & 0x7f) | 0x80);
			out.write((int) (v & 0x7f));
		}
		return addLeaf(fldid, asn1class, out.toByteArray());
	}

	/**
	 * Appends a primitive child that carries a Java object instead of bytes. When encoded, the
	 * object gives its bytes (see objectBytes).
	 */
	public DataDir daddObj(int fldid, byte asn1class, Object o) {
		DataDir d = addLeaf(fldid, asn1class, null);
		d.object = o;
		return d;
	}

	/**
	 * Attaches an object to this node itself; its content bytes, if any, are kept.
	 */
	public void daddObj(Object o) {
		object = o;
	}

	/** Replaces the content with s, one byte per char. */
	public void replace(String s) {
		data = latin1(s);
		object = null;
	}
	/** Same as replace(String). */
	public void drepChar(String s) { replace(s); }
	/** Replaces the content with s as UTF-8. */
	public void replaceUTF(String s) {
		data = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
		object = null;
	}

	/**
	 * Deep copy of this node and its subtree, with no parent and no next sibling.
	 */
	public Object clone() {
		DataDir d = new DataDir();
		d.fldid = fldid;
		d.asn1class = asn1class;
		d.form = form;
		d.data = data;		// content arrays are never changed in place, only replaced
		d.object = object;
		for (DataDir c = child; c != null; c = c.next)
			d.add((DataDir) c.clone());
		return d;
	}

	/**
	 * Deep copy. With siblings true the copy also carries copies of the nodes that follow this one
	 * as its own next siblings; with false it is the same as clone().
	 */
	public Object clone(boolean siblings) {
		DataDir d = (DataDir) clone();
		if (siblings && next != null)
			d.next = (DataDir) next.clone(true);
		return d;
	}

	// ------------------------------------------------------------------ output

	/**
	 * Writes the BER encoding of this node (and its subtree) to a file, replacing it.
	 * @exception java.io.UncheckedIOException the file could not be written
	 */
	public void writeToFile(String fileName) {
		writeToFile(fileName, false);
	}

	/**
	 * Writes the BER encoding of this node (and its subtree) to a file; append adds it at the end.
	 * Callers run it where no checked exception may be thrown (a Thread's run), so a failure comes
	 * as an UncheckedIOException.
	 */
	public void writeToFile(String fileName, boolean append) {
		try (FileOutputStream out = new FileOutputStream(fileName, append)) {
			out.write(encode());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Prints toString() on standard output. */
	public void print() {
		System.out.print(toString());
	}

	/**
	 * The tree, one node a line, indented by depth: "[class tag]" then, for a primitive node, its
	 * content as text in quotes when every byte is printable, otherwise as hex followed by its
	 * value as an integer (up to 8 bytes). Lines are separated by '\n', with none at the end.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		dump(sb, 0);
		sb.setLength(sb.length() - 1);		// no line end after the last line
		return sb.toString();
	}

	private static final String[] CLASSES = { "UNIV", "APPL", "CTX", "PRIV" };

	private void dump(StringBuffer sb, int depth) {
		for (int i = 0; i < depth; i++)
			sb.append("  ");
		sb.append('[').append(CLASSES[asn1class & 3]).append(' ').append(fldid).append(']');
		if (form == 1) {
			sb.append('\n');
			for (DataDir c = child; c != null; c = c.next)
				c.dump(sb, depth + 1);
			return;
		}
		if (object != null)
			sb.append(" object: ").append(object);
		else if (data != null) {
			boolean text = true;
			for (int i = 0; i < data.length; i++) {
				int c = data[i] & 0xff;
				if (c < 0x20 || (c >= 0x7f && c < 0xa0))
					text = false;
			}
			if (text)
				sb.append(" '").append(getString()).append('\'');
			else {
				sb.append(" x'");
				for (int i = 0; i < data.length; i++)
					sb.append(Character.forDigit((data[i] >> 4) & 15, 16)).append(Character.forDigit(data[i] & 15, 16));
				sb.append('\'');
				if (data.length > 0 && data.length <= 8)
					sb.append(" = ").append(getLong());
			}
		}
		sb.append('\n');
	}

	// ------------------------------------------------------------------ codec

	private static byte[] latin1(String s) {
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * The bytes an object node is encoded with: a byte[] as it is, else the result of the object's
	 * public toByteArray() if it has one, else its toString() one byte per char.
	 */
	private static byte[] objectBytes(Object o) {
		if (o instanceof byte[])
			return (byte[]) o;
		try {
			return (byte[]) o.getClass().getMethod("toByteArray").invoke(o);
		} catch (Exception e) {
			return latin1(o.toString());
		}
	}

	/**
	 * The BER encoding of this node and its subtree (not its siblings).
	 */
	byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encode(out);
		return out.toByteArray();
	}

	private void encode(ByteArrayOutputStream out) {
		byte[] content;
		if (form == 1) {
			ByteArrayOutputStream kids = new ByteArrayOutputStream();
			for (DataDir c = child; c != null; c = c.next)
				c.encode(kids);
			content = kids.toByteArray();
		} else if (data == null && object != null)
			content = objectBytes(object);
		else
			content = data == null ? new byte[0] : data;
		// identifier octets
		int first = (asn1class & 3) << 6 | (form == 1 ? 0x20 : 0);
		if (fldid < 31)
			out.write(first | fldid);
		else {
			out.write(first | 0x1f);
			int shift = 28;
			while (shift > 0 && (fldid >>> shift) == 0)
				shift -= 7;
			for (; shift > 0; shift -= 7)
				out.write(((fldid >>> shift) & 0x7f) | 0x80);
			out.write(fldid & 0x7f);
		}
		// length octets
		int len = content.length;
		if (len < 128)
			out.write(len);
		else {
			int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--)
				out.write(len >>> (8 * i));
		}
		out.write(content, 0, len);
	}

	/**
	 * Fills this node from the TLV at b[off]; returns the offset just past it. end bounds the
	 * enclosing contents.
	 */
	private int decode(byte[] b, int off, int end) {
		int t = b[off++] & 0xff;
		asn1class = (byte) (t >> 6);
		form = (t & 0x20) != 0 ? 1 : 0;
		fldid = t & 0x1f;
		if (fldid == 0x1f) {
			fldid = 0;
			do {
				t = b[off++] & 0xff;
				fldid = (fldid << 7) | (t & 0x7f);
			} while ((t & 0x80) != 0);
		}
		int len = b[off++] & 0xff;
		if (len == 0x80) {		// indefinite: children up to the end-of-contents octets 00 00
			if (form == 0)
				throw new IllegalArgumentException("indefinite length on a primitive BER element");
			DataDir last = null;
			while (b[off] != 0 || b[off + 1] != 0) {
				DataDir d = new DataDir();
				off = d.decode(b, off, end);
				last = link(d, last);
			}
			return off + 2;
		}
		if (len > 0x80) {
			int n = len & 0x7f;
			len = 0;
			while (n-- > 0)
				len = (len << 8) | (b[off++] & 0xff);
		}
		if (len < 0 || len > end - off)
			throw new IllegalArgumentException("BER length " + len + " runs past the end of the record");
		if (form == 0) {
			data = new byte[len];
			System.arraycopy(b, off, data, 0, len);
			return off + len;
		}
		int stop = off + len;
		DataDir last = null;
		while (off < stop) {
			DataDir d = new DataDir();
			off = d.decode(b, off, stop);
			last = link(d, last);
		}
		return stop;
	}

	/** Links a decoded child d after last (or as the first child) and returns it. */
	private DataDir link(DataDir d, DataDir last) {
		d.parent = this;
		if (last == null)
			child = d;
		else
			last.next = d;
		return d;
	}
}

/*
 * Exercises DataDir, the BER tree, with its codecs. Trees are encoded to bytes with BerString,
 * parsed back, and compared both as text and as bytes. Node edits are checked through the child,
 * next and parent links. Hashtables and Vectors are carried through BerHashtable and BerVector.
 * roundTrip is the shared encode-then-parse step most cases lean on.
 */
package ORG.fenrotra.ber;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * The BER tree and codec rules every server, record file and protocol in the suite rests on.
 */
class DataDirTest {

	private static DataDir roundTrip(DataDir dir) {
		// The inner BerString encodes the tree and record() gives its bytes; the outer BerString
		// parses those bytes and DataDir rebuilds the tree from them.
		return new DataDir(new BerString(new BerString(dir).record()));
	}

	@Test
	void nestedTreeRoundTripsWithBigTagsLongLengthsNumbersAndOids() {
		char[] big = new char[70000];
		Arrays.fill(big, 'x');
		DataDir root = new DataDir(1000, (byte) 1);
		DataDir rec = root.add(3025, 2);
		rec.add(30, 2, "short");
		rec.add(31, 0, new String(big, 0, 300));		// 2-byte tag, 2-byte length
		rec.add(16383, 3, new String(big));			// 3-byte tag, 3-byte length
		rec.addUTF(5, 2, "Caf\u00e9 \u4e2d");
		// The values straddle the one-byte two's-complement range: 127 and -128 fit one content
		// byte, 128 and -129 need two, and the Long extremes need eight.
		long[] nums = { 0, 127, 128, -1, -128, -129, 65535, Integer.MIN_VALUE, Long.MAX_VALUE, Long.MIN_VALUE };
		DataDir numbers = new DataDir(rec, 40, 2);
		for (long n : nums)
			numbers.add(2, 0, n);
		// In "2.999.0" the second arc is above 39, so the first two arcs combine to 2*40+999 =
		// 1079, which needs two base-128 bytes.
		root.addOID(6, 0, "1.2.840.10003.5.1000.17.1");
		root.addOID(6, 0, "2.999.0");
		root.add(7, 2);								// empty constructed node

		byte[] ber = new BerString(root).record();
		assertEquals(0x7f, ber[0] & 0xff);			// [APPLICATION 1000] constructed, high tag form
		// 1000 = 7*128 + 104, so the tag's base-128 digits are 7 with the continuation bit set
		// (0x87), then 104 (0x68).
		assertEquals(0x87, ber[1] & 0xff);
		assertEquals(0x68, ber[2] & 0xff);
		// recLen must predict the encoded size exactly.
		assertEquals(ber.length, root.recLen());

		DataDir back = roundTrip(root);
		assertEquals(root.toString(), back.toString());
		// Re-encoding the parsed tree gives identical bytes, so decoding keeps everything the
		// encoder wrote.
		assertArrayEquals(ber, new BerString(back).record());
		assertEquals(1000, back.fldid());
		assertEquals(1, back.asn1class());
		DataDir r = back.find(3025, 2);
		assertEquals(1, r.form());
		assertEquals("short", r.find(30).getString());
		assertEquals(300, r.find(31, 0).data().length);
		assertEquals(70000, r.find(16383, 3).getString().length());
		assertEquals("Caf\u00e9 \u4e2d", r.find(5).getUTFString());
		for (int i = 0; i < nums.length; i++)
			assertEquals(nums[i], r.find(40).find(2, 0, i).getLong());
		assertEquals(-129, r.find(40).find(2, 0, 5).getInt());
		assertEquals("1.2.840.10003.5.1000.17.1", back.find(6).getOID());
		assertEquals("2.999.0", back.find(6, 0, 1).getOID());
		assertEquals(1, back.find(7).form());
		assertNull(back.find(7).child());
		// The same tag under another class does not match.
		assertNull(back.find(3025, 1));
	}

	@Test
	void encodesOneNodeWithoutItsSiblingsAndKnownBytes() {
		DataDir root = new DataDir(1, 2);
		root.add(2, 0, 5);
		root.add(4, 0, "ab");
		// Encoding a child alone yields only its own INTEGER 02 01 05, without its sibling's
		// bytes.
		assertArrayEquals(new byte[] { 0x02, 0x01, 0x05 }, new BerString(root.child()).record());
		// 0xa1 is context class, constructed, tag 1; its length 7 covers both children, 3 + 4
		// bytes.
		assertArrayEquals(new byte[] { (byte) 0xa1, 0x07, 0x02, 0x01, 0x05, 0x04, 0x02, 'a', 'b' },
			new BerString(root).record());
	}

	@Test
	void decodesIndefiniteLengthsAndRejectsTruncatedRecords() {
		// 0x30 is constructed universal tag 16 and 0x80 an indefinite length, each closed by a 00
		// 00 pair. The nested 0xa1 holds the 'z' string and is followed by INTEGER 9, giving two
		// children.
		byte[] indef = { 0x30, (byte) 0x80, (byte) 0xa1, (byte) 0x80, 0x04, 0x01, 'z', 0, 0, 0x02, 0x01, 0x09, 0, 0 };
		DataDir d = new DataDir(new BerString(indef));
		assertEquals(16, d.fldid());
		assertEquals("z", d.find(1, 2).find(4).getString());
		assertEquals(9, d.find(2).getInt());
		assertEquals(2, d.count());
		assertThrows(IllegalArgumentException.class,
			() -> new DataDir(new BerString(new byte[] { 0x30, 0x05, 0x04, 0x03, 'a' })));
	}

	@Test
	void editsKeepOrderAndLinks() {
		DataDir root = new DataDir(0, 1);
		DataDir a = root.add(10, 2, "a");
		DataDir c = root.add(12, 2, "c");
		DataDir other = new DataDir(0, 1);
		DataDir b = other.add(11, 2, "b");
		// insertBefore unlinks b from its old parent, which is left with no child.
		assertSame(b, c.insertBefore(b));			// moved out of "other"
		assertNull(other.child());
		root.add((DataDir) a.clone(), 0);			// copy at the front
		root.daddDir(c);							// copy at the end; c stays
		assertEquals("a a b c c", values(root));
		assertSame(root, c.parent());
		assertSame(c.next(), root.find(12, 2, 1));
		assertSame(root.find(12, 2, 1), c.findNext(12, (byte) 2));
		b.delete();
		assertNull(b.parent());
		assertEquals("a a c c", values(root));
		// find(10) returns the copy at the front. Replacing it leaves the original "a" unchanged,
		// so the clone holds its own value.
		root.find(10).replace("A");
		assertEquals("A a c c", values(root));
		assertEquals("a", root.find(10, 2, 1).getString());
	}

	/**
	 * Joins the string values of the direct children in order, separated by spaces.
	 */
	private static String values(DataDir d) {
		StringBuffer sb = new StringBuffer();
		for (DataDir c = d.child(); c != null; c = c.next())
			sb.append(sb.length() > 0 ? " " : "").append(c.getString());
		return sb.toString();
	}

	/** A minimal IDataDir, rebuilt by class name. */
	public static class Item implements IDataDir {
		String name;
		public Item() {}
		Item(String name) { this.name = name; }
		/**
		 * Stores the name as child 71 of a tag 70 node; init reads it back from that same child.
		 */
		public DataDir toDataDir() {
			DataDir d = new DataDir(70, 1);
			d.add(71, 2, name);
			return d;
		}
		public void init(DataDir dir) { name = dir.find(71).getString(); }
	}

	@Test
	void hashtableOfVectorsRoundTripsThroughBer() {
		Vector row = new Vector();
		row.addElement("t\u00e9xt");
		row.addElement(Integer.valueOf(-42));
		row.addElement(Long.valueOf(1L << 40));
		row.addElement(new java.math.BigDecimal("3.25"));
		row.addElement(java.sql.Date.valueOf("2001-02-03"));
		row.addElement(new Item("col"));
		Hashtable h = new Hashtable();
		h.put("rows", row);
		h.put(Integer.valueOf(7), new Hashtable());
		DataDir wrapper = new DataDir(33, 2);
		wrapper.add(new BerHashtable(h).getDataDir());

		// The BerHashtable node is found here as tag 200 of class 2 under the wrapper after the
		// round trip.
		Hashtable back = new BerHashtable(roundTrip(wrapper).find(200, 2)).getHashtable();
		Vector v = (Vector) back.get("rows");
		// Only the five value kinds are compared with equals; Item has no equals of its own, so it
		// is checked by its name.
		assertEquals(row.subList(0, 5), v.subList(0, 5));
		assertEquals("col", ((Item) v.elementAt(5)).name);
		assertEquals(new Hashtable(), back.get(Integer.valueOf(7)));
	}

	/** Counts the instances made, to show which named classes a reply gets to construct. */
	public static class Made {
		/**
		 * The count is static, so it spans the whole class; the final assertion needs it to still
		 * be zero.
		 */
		static int count;
		public Made() { count++; }
		public Made(String s) { count++; }
	}

	/**
	 * The database value kinds come back as themselves; a node naming some other class gives its
	 * string (object) or fails (IDataDir) without making an instance of that class.
	 */
	@Test
	void onlyValueKindsAndIDataDirsAreRebuiltByClassName() {
		Vector row = new Vector();
		row.addElement(Boolean.TRUE);
		row.addElement(Double.valueOf(2.5));
		row.addElement(java.sql.Timestamp.valueOf("2001-02-03 04:05:06.7"));
		row.addElement(new java.math.BigInteger("12345678901234567890"));
		assertEquals(row, new BerVector(roundTrip(new BerVector(row).getDataDir())).getVector());

		DataDir v = new DataDir(BerVector.VECTOR, 2);
		DataDir o = v.add(BerVector.OBJECT, 2);
		o.add(1, 2, Made.class.getName());
		o.addUTF(2, 2, "x");
		// An OBJECT node naming Made gives back its UTF child's string, not a Made instance.
		assertEquals("x", new BerVector(v).getVector().elementAt(0));
		DataDir i = new DataDir(BerVector.VECTOR, 2).add(BerVector.IDATADIR, 2);
		i.add(1, 2, Made.class.getName());
		i.add(70, 1);
		// An IDATADIR node naming a class that does not implement IDataDir is refused with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new BerVector(i.parent()));
		assertEquals(0, Made.count);
	}
}

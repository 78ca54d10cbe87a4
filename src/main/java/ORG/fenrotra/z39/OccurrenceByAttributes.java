package ORG.fenrotra.z39;

import ORG.fenrotra.ber.DataDir;

/**
 * The postings of a scan term under one attribute list (an element of Z39.50
 * OccurrenceByAttributes): a global count, or one count per database.
 */
public class OccurrenceByAttributes
{
	public Attribute[] attributes;
	/** The global count, -1 when counted by database. */
	public int global = -1;
	private String[] names = new String[0];
	private Integer[] nums = new Integer[0];

	public OccurrenceByAttributes(Attribute[] attributes) {
		this.attributes = attributes;
	}

	/**
	 * Decodes one element: attributes [1] (explicit AttributeList), global [2] or byDatabase [3].
	 */
	public OccurrenceByAttributes(DataDir element) {
		DataDir d = element.find(1, 2);
		d = d == null ? null : d.child();
		attributes = new Attribute[d == null ? 0 : d.count()];
		for (int i = 0; i < attributes.length; i++)
			attributes[i] = new Attribute(i == 0 ? d = d.child() : (d = d.next()));
		if ((d = element.find(2, 2)) != null)
			global = (d.form() == 1 ? d.child() : d).getInt();
		if ((d = element.find(3, 2)) != null)
			for (DataDir e = d.child(); e != null; e = e.next()) {
				DataDir num = e.find(1, 2);
				add(e.getData(105), num == null ? null : Integer.valueOf(num.getInt()));
			}
	}

	/** Counts postings in one more database. */
	void add(String dbName, Integer num) {
		String[] n = new String[names.length + 1];
		Integer[] c = new Integer[nums.length + 1];
		System.arraycopy(names, 0, n, 0, names.length);
		System.arraycopy(nums, 0, c, 0, nums.length);
		n[names.length] = dbName;
		c[nums.length] = num;
		names = n;
		nums = c;
	}

	public String[] databaseNames() {
		return names;
	}

	/** The count of each database; an element is null when the target gave none. */
	public Integer[] nums() {
		return nums;
	}

	public void setDatabaseName(String name, int i) {
		names[i] = name;
	}

	/** The global count, else the sum of the database counts. */
	public int count() {
		if (global >= 0)
			return global;
		int n = 0;
		for (int i = 0; i < nums.length; i++)
			if (nums[i] != null)
				n += nums[i].intValue();
		return n;
	}

	public DataDir toDataDir() {
		DataDir d = new DataDir(16, 0);
		DataDir list = d.add(1, 2).add(44, 2);
		for (int i = 0; i < attributes.length; i++)
			list.add(attributes[i].toDataDir());
		if (global >= 0)
			d.add(2, 2).add(2, 0, global);
		else {
			DataDir db = d.add(3, 2);
			for (int i = 0; i < names.length; i++) {
				DataDir e = db.add(16, 0);
				e.add(105, 2, names[i]);
				if (nums[i] != null)
					e.add(1, 2, nums[i].intValue());
			}
		}
		return d;
	}
}

package ORG.fenrotra.webz;

import ORG.fenrotra.util.IniFile;

import java.util.Vector;

/**
 * The sort keys of a database and the most postings it sorts, read from the [sort] section of its
 * ini (the section the Z39.50 server takes its own sort keys from):
 * <pre>
 * [sort]
 * AutoSortThreshold = 25            most postings a sort asked for with a query takes
 * MaxSortThreshold = 100            most postings a later sort (FETCH) takes
 * UseSortAttributesField = false    keys go to the server as Bib-1 sort attributes (u=use)
 * key1 = titleKey                   one section per key; the first gap ends the list
 *
 * [titleKey]
 * name = Title                      the name a request's keyN widget gives (any case)
 * displayName = Title               shown in sort lists (default: name)
 * use = 4                           the key sent to the server (default: name)
 * direction = a                     a or d
 * </pre>
 */
public class SortInfo {

	/** The keyEntry of each key, in the order of the ini. */
	public Vector keys = new Vector(3);
	private int maxSortRecords;
	private int maxAutoSortRecords;
	private boolean useSortAttributes;

	public SortInfo(IniFile ini) {
		maxAutoSortRecords = ini.getIntValue("sort", "AutoSortThreshold", 25);
		maxSortRecords = ini.getIntValue("sort", "MaxSortThreshold", 100);
		useSortAttributes = ini.getBooleanValue("sort", "UseSortAttributesField", false);
		for (int i = 1; ; i++) {
			String section = ini.getValue("sort", "key" + i);
			if (section == null)
				break;
			section = section.trim();
			String name = ini.getValue(section, "name", section);
			String use = ini.getValue(section, "use", name);
			keys.addElement(new keyEntry(name, useSortAttributes ? "u=" + use : use,
				ini.getValue(section, "displayName", name), section,
				ini.getValue(section, "direction", "a")));
		}
	}

	/**
	 * The key to send for the name a request gives (a key's name or its use, any case); null when
	 * the database has no such key.
	 */
	public String getKey(String inputName) {
		keyEntry k = find(inputName);
		return (k == null) ? null : k.sortKey;
	}

	keyEntry find(String inputName) {
		for (int i = 0; inputName != null && i < keys.size(); i++) {
			keyEntry k = (keyEntry) keys.elementAt(i);
			if (k.name.equalsIgnoreCase(inputName.trim()) || k.sortKey.equalsIgnoreCase(inputName.trim())
					|| (useSortAttributes && k.sortKey.equalsIgnoreCase("u=" + inputName.trim())))
				return k;
		}
		return null;
	}

	public String[] getNames() {
		String[] names = new String[keys.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = ((keyEntry) keys.elementAt(i)).name;
		return names;
	}

	public String[] getDisplayNames() {
		String[] names = new String[keys.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = ((keyEntry) keys.elementAt(i)).displayname;
		return names;
	}

	public int maxSortRecords() {
		return maxSortRecords;
	}

	public int maxAutoSortRecords() {
		return maxAutoSortRecords;
	}

	public boolean useSortAttributes() {
		return useSortAttributes;
	}

	public String toString() {
		return "Sort keys " + keys.size() + ", sort up to " + maxSortRecords + " (with a query "
			+ maxAutoSortRecords + ")";
	}
}

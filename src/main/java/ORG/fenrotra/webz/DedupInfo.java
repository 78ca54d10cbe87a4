package ORG.fenrotra.webz;

import ORG.fenrotra.util.IniFile;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * How a database drops duplicate records. The keys are the [sort] dedupKeys the Z39.50 server
 * reads (sort keys, by use or name); the rest is in [dedup]:
 * <pre>
 * [sort]
 * dedupKeys = 4 1003
 *
 * [dedup]
 * AutoDedupEverySearch = false      every QUERY is deduped
 * MaxDedupRecords = 100             most postings a dedup takes
 * SortCriterion = 0                 which duplicate stays: 1-5, 6 preferred databases, 0 the server's choice
 * MaxDupRecordsToRetain = 0         duplicates kept with each record
 * MaxDupRecordCountIsPercent = false
 * </pre>
 */
public class DedupInfo {

	/** The dupkeyEntry of each key; null when the database has none. */
	public Vector dedupKeys = null;
	public int sortCriterion;
	private boolean autoDedupEverySearch;
	private int maxDedupRecords;
	private int maxDupRecordsToRetain;
	private boolean maxDupRecordCountIsPercent;

	public DedupInfo(IniFile ini, SortInfo sort) {
		autoDedupEverySearch = ini.getBooleanValue("dedup", "AutoDedupEverySearch", false);
		maxDedupRecords = ini.getIntValue("dedup", "MaxDedupRecords", 100);
		sortCriterion = ini.getIntValue("dedup", "SortCriterion", 0);
		maxDupRecordsToRetain = ini.getIntValue("dedup", "MaxDupRecordsToRetain", 0);
		maxDupRecordCountIsPercent = ini.getBooleanValue("dedup", "MaxDupRecordCountIsPercent", false);
		String keys = ini.getValue("sort", "dedupKeys");
		if (keys != null && keys.trim().length() > 0) {
			dedupKeys = new Vector(2);
			StringTokenizer st = new StringTokenizer(keys);
			while (st.hasMoreTokens()) {
				String key = st.nextToken();
				keyEntry k = sort.find(key);
				dedupKeys.addElement((k == null) ? new dupkeyEntry(key, key, key)
					: new dupkeyEntry(k.name, k.displayname, key));
			}
		}
	}

	public boolean autoDedupEverySearch() {
		return autoDedupEverySearch;
	}

	public int maxDedupRecords() {
		return maxDedupRecords;
	}

	public int maxDupRecordsToRetain() {
		return maxDupRecordsToRetain;
	}

	public boolean maxDupRecordCountIsPercent() {
		return maxDupRecordCountIsPercent;
	}
}

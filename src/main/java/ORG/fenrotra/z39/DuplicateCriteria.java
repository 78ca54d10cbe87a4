package ORG.fenrotra.z39;

/**
 * How a duplicate-detection request wants duplicates kept: retentionType 1 keeps retentionValue
 * duplicates of each record, 2 keeps retentionValue percent of them; applicableKeys are the sort
 * keys that make two records duplicates.
 */
public class DuplicateCriteria
{
	public int retentionType;
	public int retentionValue;
	public String[] applicableKeys;

	public DuplicateCriteria(int retentionType, int retentionValue, String[] applicableKeys) {
		this.retentionType = retentionType;
		this.retentionValue = retentionValue;
		this.applicableKeys = applicableKeys;
	}
}

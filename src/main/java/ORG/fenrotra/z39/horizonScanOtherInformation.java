package ORG.fenrotra.z39;

/**
 * "See" references a Horizon target gives with a scan term, shown in place of a count. The
 * client fills none of these; the class carries the fields the scan display reads.
 */
public class horizonScanOtherInformation
{
	public String[] authoritativeDisplayTerm = new String[0];
	public String[] authoritativeSearchTerm = new String[0];
}

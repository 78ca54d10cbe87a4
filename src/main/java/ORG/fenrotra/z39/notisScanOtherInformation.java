package ORG.fenrotra.z39;

/**
 * "See" references a NOTIS target gives with a scan term. As with horizonScanOtherInformation,
 * the class carries the field the scan display reads.
 */
public class notisScanOtherInformation
{
	public String[] authoritativeTerm = new String[0];
}

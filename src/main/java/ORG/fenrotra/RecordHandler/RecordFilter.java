package ORG.fenrotra.RecordHandler;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;

/**
 * Picks the records a handler passes on; the others are counted as skipped. A handler asks with
 * the decoded record when its ini sets isDataDirFilter, otherwise with the raw BER.
 */
public interface RecordFilter
{
	public boolean isKeeper(DataDir record);
	public boolean isKeeper(BerString record);
}

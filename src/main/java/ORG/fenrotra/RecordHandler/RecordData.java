package ORG.fenrotra.RecordHandler;

import ORG.fenrotra.ber.BerString;

/**
 * Holder that loadRecord(RecordData) fills with the record just read, as a BerString, so the
 * caller need not encode it again.
 */
public class RecordData
{
	public BerString	ber = null;
}

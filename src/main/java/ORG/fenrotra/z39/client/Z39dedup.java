package ORG.fenrotra.z39.client;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.z39.AccessControl;
import ORG.fenrotra.z39.DbResults;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.External;
import ORG.fenrotra.z39.OtherInformation;
import ORG.fenrotra.z39.Z39session;

import java.util.StringTokenizer;

/**
 * The Z39.50 Duplicate Detection ([49] DuplicateDetectionRequest, [50]
 * DuplicateDetectionResponse) of a result set into a new one.
 */
public class Z39dedup extends Z39op
{
	public int dedupedPostingsCount;
	/** The per-database counts of the new set when the target sends its summary, else null. */
	public DbResults[] dbResults;

	public Z39dedup(Z39session session) {
		super(session);
	}

	/**
	 * @param retentionValue duplicates kept per record: a number, or a percentage when
	 *	retentionIsPercent
	 * @param levelOfMatch, clustering sent when not 0 (duplicateDetectionCriteria levelOfMatch, and
	 *	clustering TRUE)
	 * @param sortCriterion 1-5 (most comprehensive ... least cost) or 6 preferred databases, given
	 *	space-separated in preferredDbNames; 0 for none
	 * @param applicableKeys the keys that make records duplicates, or null for the target's own;
	 *	sent as applicablePortionOfRecord, an EXTERNAL (no OID names this use) holding a SEQUENCE of
	 *	VisibleStrings
	 */
	public void doDedup(int refId, String inSet, String outSet, int retentionValue, boolean retentionIsPercent,
		int levelOfMatch, int clustering, int sortCriterion, String preferredDbNames, String[] applicableKeys)
		throws Diagnostic1, Exception {
		reset();
		dedupedPostingsCount = 0;
		dbResults = null;
		DataDir pdu = pdu(49, refId);
		pdu.add(3, 2).add(27, 0, inSet);
		pdu.add(4, 2, outSet);
		if (applicableKeys != null) {
			DataDir keys = new DataDir(16, 0);
			for (int i = 0; i < applicableKeys.length; i++)
				keys.add(27, 0, applicableKeys[i]);
			pdu.add(5, 2).add(new External(null, keys));
		}
		if (levelOfMatch != 0)
			pdu.add(6, 2).add(1, 2, levelOfMatch);
		if (clustering != 0)
			pdu.add(7, 2, 1);
		pdu.add(8, 2).add(retentionIsPercent ? 2 : 1, 2, retentionValue);
		if (sortCriterion == 6) {
			DataDir dbs = pdu.add(9, 2).add(6, 2);
			for (StringTokenizer st = new StringTokenizer(preferredDbNames == null ? "" : preferredDbNames); st.hasMoreTokens(); )
				dbs.add(27, 0, st.nextToken());
		} else if (sortCriterion > 0)
			pdu.add(9, 2).add(sortCriterion, 2, new byte[0]);
		OtherInformation info = new OtherInformation();
		info.add(16, 0).addOID(5, 2, DbResults.SUMMARY_OID);
		pdu.add(info);
		try {
			send(pdu);
		} catch (AccessControl a) {
			throw new Diagnostic1(101, "access control during Duplicate Detection");
		}
	}

	void response(DataDir r) throws Diagnostic1, Exception {
		expect(r, 50);
		dedupedPostingsCount = getInt(r, 4, 0);
		DataDir d = r.find(5, 2);
		if (d != null)
			setError(new Diagnostic1(d));
		else if (getInt(r, 3, 0) != 0)
			errorCode = 100;
		d = OtherInformation.find(r.find(201, 2), DbResults.SUMMARY_OID);
		if (d != null)
			dbResults = DbResults.decode(External.content(d));
	}
}

package ORG.fenrotra.Newton.db.light.holdings;

import ORG.fenrotra.ber.BerString;

import java.util.Vector;

/**
 * Interface for holdings implementations.
 */

public interface Holdings {
    /**
     * ALL is 3, the bitwise OR of OWNERSHIP (1) and HOLDINGS (2). It can be tested as a mask for
     * either kind.
     */
    static final int OWNERSHIP = 1;
    static final int HOLDINGS = 2;
    static final int ALL = 3;

    /**
     * Return the ownership and/or holdings for a set of records.
     *
     * @param dummy an object that can be interpreted by the implementation to get the configuration
     * @param holdingsType one of OWNERSHIP, HOLDINGS or ALL
     * @param ids an array of BerStrings containing the ids of the records whose holdings are desired
     * @param ownershipBitSets an empty Vector into which will be returned the ownership BitSets for
     * the requested records (or null if none)
     * @param holdingsBitSets an empty Vector into which will be returned the holding BitSets for
     * the requested records (or null if none)
     * @param otherHoldings an empty Vector into which will be returned the other holdings for
     * the requested records
     */
    BerString[] getHoldings(Object dummy, int holdingsType, BerString[] ids, int[] offsets, boolean displayAllHoldings,
			    Vector ownershipBitSets, Vector holdingsBitSets, Vector otherHoldings);

}

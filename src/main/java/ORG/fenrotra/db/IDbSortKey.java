package ORG.fenrotra.db;

import ORG.fenrotra.ber.DataDir;

/**
 * Makes the text of one sort key from a record: sortParms are the record fields to try,
 * charset the record's character set and keyLen the longest key wanted.
 */
public interface IDbSortKey
{ public String getKey(DataDir record, String[] sortParms, int charset, int keyLen);
}

package ORG.fenrotra.zsorts;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.db.IDbSortKey;
import ORG.fenrotra.fmts.FormatBerUtil;

/**
 * This is the marc008 date key generator for database records.
 * The sort parameters are tried in order and the first one that
 * picks data out of the record gives the key: the second date of
 * the 008 field when the date type is 'r', otherwise the first date.
 */
public class Marc008DateKey
    implements IDbSortKey
    {
    private static final boolean debug = false;

    /**
     * Each matching parameter yields four characters. With 's' at position 6 and "1999" at
     * positions 7 to 10, the key is "1999".
     */
    public String getKey(DataDir record, String[] sortParms, int inputDataCharacterset, int keyDataLen)
	{
	StringBuffer key = new StringBuffer();
	FormatBerUtil fmtUtil = new FormatBerUtil();
	fmtUtil.setCharSet(inputDataCharacterset);
	for (int j=0; j < sortParms.length; j++)
	    {
	    String recordFields = fmtUtil.getFormattedFields(record, sortParms[j]);
	    if (recordFields != null && recordFields.length() >= 11
		&& (recordFields.charAt(6) != 'r' || recordFields.length() >= 15))
		{
		
		// Positions count from 0: 6 holds the date type, 7 to 10 the first date and 11 to 14 the
		// second.
		if (recordFields.charAt(6) == 'r')
		    recordFields = recordFields.substring(11, 15);
		else
		    recordFields = recordFields.substring(7, 11);

		key.append(recordFields);
		}
	    if (key.length() > 0)
		break;
	    }
	return key.toString();
	}
    }

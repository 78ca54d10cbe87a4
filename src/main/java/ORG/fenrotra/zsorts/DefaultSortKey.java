package ORG.fenrotra.zsorts;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.db.IDbSortKey;
import ORG.fenrotra.fmts.FormatBerUtil;

/**
 * This is the default key generator for database records.
 * The sort parameters are tried in order and the first one that
 * picks formatted data out of the record, cut to the key length,
 * becomes the key.
 */
public class DefaultSortKey
    implements IDbSortKey
    {
    private static final boolean debug = false;

    /**
     * Returns an empty string when no parameter yields data. Shorter data is not padded. With
     * keyDataLen 10, "Smith, John Q" gives "Smith, Joh".
     */
    public String getKey(DataDir record, String[] sortParms, int inputDataCharacterset, int keyDataLen)
	{
	StringBuffer key = new StringBuffer();
	FormatBerUtil fmtUtil = new FormatBerUtil();
	fmtUtil.doHtmlDiacritics = false;
	fmtUtil.setCharSet(inputDataCharacterset);
	for (int j=0; j < sortParms.length; j++)
	    {
	    String recordFields = fmtUtil.getFormattedFields(record, sortParms[j]);
	    if (recordFields != null)
		{
		if (recordFields.length() > keyDataLen)
		    recordFields = recordFields.substring(0, keyDataLen);
		key.append(recordFields);
		}
	    // A parameter that yields an empty string leaves the key empty, so the next parameter is
	    // still tried.
	    if (key.length() > 0)
		break;
	    }
	return key.toString();
	}
    }

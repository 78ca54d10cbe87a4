package ORG.fenrotra.zsorts;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.db.IDbSortKey;
import ORG.fenrotra.fmts.FormatBerUtil;

/**
 * This is the standard number key generator for database records.
 * The sort parameters are tried in order and the first one that
 * picks data out of the record, cut to the key length and to the
 * text before the first blank, becomes the key.
 */
public class StandardNumberKey
    implements IDbSortKey
    {
    private static final boolean debug = false;

    /**
     * The cut to keyDataLen happens before the blank search. With keyDataLen 20, "0-306-40615-2
     * (pbk.)" gives "0-306-40615-2".
     */
    public String getKey(DataDir record, String[] sortParms, int inputDataCharacterset, int keyDataLen)
	{
	StringBuffer key = new StringBuffer();
	FormatBerUtil fmtUtil = new FormatBerUtil();
	fmtUtil.setCharSet(inputDataCharacterset);
	for (int j=0; j < sortParms.length; j++)
	    {
	    String recordFields = fmtUtil.getFormattedFields(record, sortParms[j]);
	    if (recordFields != null)
		{
		if (recordFields.length() > keyDataLen)
		    recordFields = recordFields.substring(0, keyDataLen);
		int pos = recordFields.indexOf(" ");
		// Data starting with a blank gives an empty string, so the next parameter is tried.
		if (pos != -1)
		    {
		    recordFields = recordFields.substring(0, pos);
		    }
		key.append(recordFields);
		}
	    if (key.length() > 0)
		break;
	    }
	return key.toString();
	}
    }

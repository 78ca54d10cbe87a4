/*
 * Builds the message shown after a sort of a result set from values in the user state: a
 * sortstatus of 0 gives the sort keys joined by ", ", and any other value gives the stored
 * sortmsg.
 */
package ORG.fenrotra.obi.util;

import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.webz.ZUserData;

public class Sorts
{
	//	return a message describing the outcome of the last sort of the result set
	public static String getSortResultMessage(UserStateObject user, String resultset)
	{
		StringBuffer message = new StringBuffer();
		boolean supportLang = user.getBoolean("supportLang");
		
		try 
		{
			if(user.getInt("sortstatus") == 0) 
			{
				// When supportLang is set, entity placeholders are written instead of English
				// text.
				if(supportLang)
				{
					message.append("&LangTable.textlabels.Sortedby;&nbsp;");
				}
				else message.append("Sorted by ");
				message.append(ZUserData.get(user).formattedSortKeys(resultset,", ",true));
			} 
			else 
			{
				if(supportLang)
				{
					message.append("&LangTable.textlabels.Sortnotperformed;&nbsp;");
				}
				else message.append("Sort not performed: ");
				message.append(user.get("sortmsg"));
			}
		} 
		catch (Exception ee) 
		{
			// Any exception thrown in the try, such as a missing sortstatus, is logged and
			// reported with the failure text followed by sortmsg.
			user.out.println(8,"Unable to locate Value \"sortstatus\"");
			if(supportLang)
			{
				message.append("&LangTable.textlabels.SortFailed;&nbsp;");
			}
			else message.append("Sort Failed: ");
			message.append(user.get("sortmsg"));
		}
		return message.toString();
	}
}

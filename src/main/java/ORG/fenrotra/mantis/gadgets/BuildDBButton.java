/*
 * Returns one table row linking to a rebuild script, but only when the displayed database is the
 * user's own and its ini file names a non-blank "updatefile" under section "database". Both dbname
 * and that updatefile value go into the link's query string. In every other case, including any
 * exception while reading the ini file, the result is an empty string.
 */
package ORG.fenrotra.mantis.gadgets;

import ORG.fenrotra.jassi.GadgetBuilder;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.webz.ZUserData;

import java.util.Hashtable;

public class BuildDBButton implements GadgetBuilder
{
	public String buildit(RequestManager rMngr, String name)
	{
		String method = "BuildDBButton.buildit()";
		UserStateObject user = rMngr.user;
		ZUserData zUserData = ZUserData.get(user);
		StyleTable style = (StyleTable)user.get("StyleTable");
		Hashtable gadgetInfo = (Hashtable)(style.get(name));

		String dbname = (String)user.get("dbname");
		String displayDBName = (String)user.get("displaydbname");
		// With no display name set, the user's own database counts as the displayed one.
		if (displayDBName==null) displayDBName = dbname;

		// only create the button when the displayed database is the user's
		// database.  If not, we return an empty string.
		if (dbname.equals(displayDBName))
		{
			ZUserData zUser = ZUserData.get(user);
			ZDb zDb = zUser.getZDb(displayDBName);
			String iniFile = zDb.dbIniFile();
			try
			{
				IniFile ini = new IniFile(iniFile);
				String updatefile = ini.getValue("database", "updatefile");
				// A value of only whitespace is treated the same as a missing one.
				if ((updatefile==null) || updatefile.trim().equals(""))
					// don't create the anchor until an updatefile is specified
					return "";
				return ("      <tr><td>"+
							 "<a href=\"/admin/build.pl.cgi?dbname="+dbname+"&updatefile="+updatefile+"\">"+
							 "Rebuild Database</a>"+
							 "<td>Fully Functional</tr>\n");
			}
			catch (Exception e)
			{
				// The exception is only printed; control then falls through to the empty result
				// below.
				System.out.println("Exception: "+e);
			}
		}
		return "";
	}

	public String toString( )
	{
		return "BuildDBButton (Dynamic Object Gadget)";
	}

} // class BuildDBButton

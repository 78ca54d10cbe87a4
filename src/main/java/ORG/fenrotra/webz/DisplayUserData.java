package ORG.fenrotra.webz;

import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.UserApplicationContext;
import ORG.fenrotra.jassi.UserStateObject;

/**
 * What the display rules of one user work with: the user, the database and result set of the
 * records, the caller's wrapper settings and the formatter the display is built in. Kept in the
 * user's application context like ZUserData.
 */
public class DisplayUserData implements UserApplicationContext {

	public UserStateObject user;
	public ZDb zDb;
	public String resultset;
	public DataPairs wrapperData;
	public FormatBerUtil fmtUtil = new FormatBerUtil();

	public void init(UserStateObject user) {
		this.user = user;
		user.applicationContext().put("DisplayUserData", this);
	}

	public void delete(UserStateObject user) {
		user.applicationContext().remove("DisplayUserData");
	}

	/**
	 * The user's DisplayUserData, made on first use.
	 */
	public static DisplayUserData get(UserStateObject user) {
		DisplayUserData ud = (DisplayUserData) user.applicationContext().get("DisplayUserData");
		if (ud == null) {
			ud = new DisplayUserData();
			ud.init(user);
		}
		return ud;
	}
}

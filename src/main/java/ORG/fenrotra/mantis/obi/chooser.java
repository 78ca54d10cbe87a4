/*
 * Picks the next page from the session's style table: the "full" page when MantisUtil has no
 * template file, otherwise the "display" page.
 */
package ORG.fenrotra.mantis.obi;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.mantis.MantisUtil;

public class chooser implements JavaPage {
	protected UserStateObject user = null;
	protected DataPairs widgets = null;

	public void runit(RequestManager rMngr) {
		final String method = "chooser.runit()";
		user = rMngr.user;
		widgets = rMngr.action.widgets;
		StyleTable style = (StyleTable)user.get("StyleTable");
		MantisUtil mu = MantisUtil.getInfo(user);
		String page;
		if (mu.templatefile == null) page = (String) style.get("pages", "full");
		else page = (String) style.get("pages", "display");
		// The looked-up value is passed to makeNext without any check.
		rMngr.makeNext(page);
	}
}

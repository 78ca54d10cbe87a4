/*
 * Sends the user to the page named by the style table's pages/homepage entry.
 */
package ORG.fenrotra.obi;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;

public class startscreen implements JavaPage {
	public void runit(RequestManager rMngr) {
		String method = "startscreen.runit()";
		UserStateObject user = rMngr.user;
		StyleTable style = (StyleTable) user.get("StyleTable");
		DataPairs widgets = rMngr.action.widgets;
		String nextPage;

		user.out.println(1, method, "Enter method.");

		nextPage = (String) style.get("pages", "homepage");
		// An empty entry falls back to html/homeframe.html.
		if (nextPage.length() == 0) nextPage = "html/homeframe.html";

		rMngr.makeNext(nextPage);

		user.out.println(1, method, "Exit method.");
	}
}

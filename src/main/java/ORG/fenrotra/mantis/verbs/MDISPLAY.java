/*
 * Shows the record of the current edit session on the display page, after optionally switching the
 * user's database and checking search rights on it. Unlike MCLONE, the dbname widget is kept. On
 * success, "previousAction" and "displayMethod" are set to display and the session is closed with
 * stdClose.
 */
package ORG.fenrotra.mantis.verbs;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.mantis.EditSessionInfo;

/**
 * Displays the record of the current edit session.<br>
**/
public class MDISPLAY extends MVerb {

	public MDISPLAY() { }
	public MDISPLAY(RequestManager r) { }

	@Override
	public void runit(RequestManager rMngr) { prunit(rMngr); }

	public void runit(RequestManager rMngr,
		String URLCmd) {
		DataPairs savewidgets = rMngr.action.widgets;
		rMngr.action.init(URLCmd);
		prunit(rMngr);
		rMngr.action.widgets = savewidgets;
	}

	private void prunit(RequestManager rMngr) {
		String method = "MDISPLAY.runit()";
		EditSessionInfo editInfo = null;
		String output = null;
		String next = null;
		String dbname = null;
		String localDbname = null;

		super.stdSetup(rMngr);
		user.out.println(1,method,"Enter method.");
		if(!widgets.contains("action")) widgets.addElement("action","display");

		localDbname = widgets.get("dbname");
		// do we have a dbname that need to be changed?
		if((localDbname != null) && (!localDbname.equals(""))) {
			if (user.out.traceOn(8))
			user.out.println("MDISPLAY: setting dbname("+localDbname+")");
			user.put("dbname",localDbname);
			user.put("displaydbname",localDbname);
		}
		editInfo = initMUser();
		editInfo = setupEditSession(editInfo);
		if (editInfo == null) return;

		dbname = (String)user.get("dbname");
		// A missing or empty user dbname falls back to the session's own dbname for the rights
		// check.
		if((dbname == null) || dbname.equals("")) {
			dbname = editInfo.dbname;
		}

		if(!accessClient.checkAutho("search", dbname,"db")) {
			user.out.println(64,method,"Failed Autho Check for dbname: " +
				dbname);
			user.put("MantisHdrMsg",
				authWarnMsg("DISPLAY",accessClient.autho()));
			next = (String)style.get("pages","display");
			user.put("displayMethod","display");
			user.put("authFlag",true);
			rMngr.makeNext(next);
			return;
		}
		user.put("authFlag",true);
		user.put("previousAction","display");
		user.put("displayMethod","display");
		unSetButton("displayButton");
		// clear all buttons when an update is being confirmed
		if ((widgets != null) &&
			(widgets.get("updateconfirm") != null) &&
			(widgets.get("updateconfirm").equals("true"))) {
			unSetAllButton();
		}

		next = (String)style.get("pages","display");
		rMngr.makeNext(next);
		// stdClose runs only on the success path, because a failed rights check returns before
		// reaching it.
		stdClose(editInfo);
		user.out.println(1,method,"Exit method.");
	}

}

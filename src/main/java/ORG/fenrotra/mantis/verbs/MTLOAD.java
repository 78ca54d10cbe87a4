/*
 * Loads a template for editing and forwards the request to another verb. prunit stores the
 * requested template and database on the user, checks edit rights on that database and sets up the
 * edit session. It then picks MEDIT, MDISPLAY or MVIEW from the submodule, or MAddBaseTemplate
 * when constant data is applied automatically. The remaining widgets, plus the user's
 * editsessionid, are written into the forward URL.
 */
package ORG.fenrotra.mantis.verbs;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.mantis.EditSessionInfo;

public class MTLOAD extends MVerb
{
	public MTLOAD(){}
	public MTLOAD(RequestManager r){}

	public void runit(RequestManager rMngr)
	{
		prunit(rMngr);
	}

	/**
	 * Parses URLCmd into the request's widgets for this run and puts the original widget set back
	 * afterwards.
	 */
	public void runit(RequestManager rMngr, String URLCmd)
	{
		DataPairs savewidgets = rMngr.action.widgets;
		rMngr.action.init(URLCmd);
		prunit(rMngr);
		rMngr.action.widgets = savewidgets;
	}

	private void prunit(RequestManager rMngr)
	{
		String method = "MTLOAD.runit()";
		EditSessionInfo editInfo = null;
		String output = null;
		StringBuffer next = new StringBuffer();
		String submodule = null;
		String module = null;
		String localDbname = null;
		String editSessionid = null;
		String dbname = null;
		String nextStr = null;

		super.stdSetup(rMngr);
		user.out.println(1, method, "Enter method.");
		dirtyTemplate = true;
		templateName = widgets.get("template");
		if(user.out.traceOn(8))
			user.out.println("templateName (action): '" + templateName + "'");
		// A name not starting with "template" is only logged; processing continues.
		if(!templateName.startsWith("template"))
			user.out.println(8, method, "Error templateName (action): '" + templateName + "'");
		localDbname = widgets.get("dbname");
		// A dbname widget is copied to the user's dbname and displaydbname and then removed, so it
		// is not forwarded; otherwise the user's current dbname is used.
		if(localDbname != null && !localDbname.equals(""))
		{
			if(user.out.traceOn(8))
				user.out.println("MTLOAD: setting dbname(" + localDbname + ")");
			user.put("dbname", localDbname);
			user.put("displaydbname", localDbname);
			widgets.removeAll("dbname");
		}
		else
			localDbname = (String)user.get("dbname");
		submodule = widgets.get("submodule");
		if(submodule != null && !submodule.equals(""))
		{
			if(user.out.traceOn(8))
				user.out.println("submodule: '" + submodule + "'");
		}
		else
		{
			// Without a submodule widget, the user's previousAction is used, or "-default-" when
			// that is null.
			submodule = (String)user.get("previousAction");
			if(submodule == null)
				submodule = "-default-";
			user.out.println(8, method, "previousAction: '" + action + "'");
		}
		// "-default-" is replaced by the user's defaultTemplate, and the result is stored back in
		// lower case.
		if(templateName.equals("-default-"))
		{
			templateName = (String)user.get("defaultTemplate");
			user.out.println(8, method, "templateName: '" + templateName + "'");
		}
		user.put("defaultTemplate", templateName.toLowerCase());
		// Edit rights are checked on the chosen database; on failure a warning is shown on the
		// display page.
		if(!accessClient.checkAutho("edit", localDbname, "db"))
		{
			user.out.println(64, method, "Failed Autho Check for dbname: " + localDbname);
			user.put("MantisHdrMsg", authWarnMsg("Edit", accessClient.autho()));
			nextStr = (String)style.get("pages", "display");
			user.put("authFlag", true);
			rMngr.makeNext(nextStr);
			return;
		}
 		user.put("authFlag", true);
		editInfo = initMUser();
		editInfo = setupEditSession(editInfo);
		if (editInfo == null) return;
		// Parse out the module and forward along
		if(submodule != null && !submodule.equals(""))
		{
			// edit, display and view map, in any case, to MEDIT, MDISPLAY and MVIEW; any other
			// value goes to MEDIT.
			if(submodule.equalsIgnoreCase("edit"))
				module = "MEDIT";
			else if(submodule.equalsIgnoreCase("display"))
				module = "MDISPLAY";
			else if(submodule.equalsIgnoreCase("view"))
				module = "MVIEW";
			else
				module = "MEDIT";
		}
		else
			module = "MEDIT";
		// apply constant data first when it is configured as automatic
		if(module.equals("MEDIT"))
		{
			// An applyConstantData value of "Auto", in any case, in the template data sends an
			// edit to MAddBaseTemplate instead.
			String applyConstantData = (String)editInfo.xmltree.mu.data.get("applyConstantData");
			if(applyConstantData != null && applyConstantData.equalsIgnoreCase("Auto"))
				module = "MAddBaseTemplate";
		}
		// build the forward URL
		widgets.removeAll("newblank");	// ensure no invalid persistence
		    // persist editsessionid to allow save/cancel on new record
		editSessionid = (String)user.get("editsessionid");
		// The session id is forwarded so that save or cancel can act on a new record.
		if(editSessionid != null)
			widgets.addElement("editsessionid", editSessionid);
		// The URL is the module path plus all remaining widgets, written out with "=" and ":" as
		// separators.
		next.append("/" + module);
		next.append("?" + widgets.toString("=", ":", true));
		if(user.out.traceOn(8))
			user.out.println("MTLOAD : next = " + next);
		rMngr.makeNext(next.toString());
		stdClose(editInfo);
		user.out.println(1, method, "Exit method.");
		return;
	}
}

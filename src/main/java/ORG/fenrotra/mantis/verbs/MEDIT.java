/*
 * Handles an edit request for one record by first copying the request's dbname and form into the
 * user session and then building an edit session. It then checks edit authorization and either
 * opens a new blank record for editing, takes an edit lock on an existing record, or falls back to
 * display mode and runs the display hooks. An editTextArea action builds the editable body under a
 * further check and lock, and an editTemplate action answers with a redirect to the template
 * editor. Both runit overloads share prunit, and the command-string overload restores the caller's
 * widgets afterwards.
 */
package ORG.fenrotra.mantis.verbs;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.mantis.EditSessionInfo;

public class MEDIT extends MVerb {

	public MEDIT(){}
	public MEDIT(RequestManager r){}


	public void runit(RequestManager rMngr) {
		prunit(rMngr);
	}

	/**
	 * Runs against a command string instead of the live request; action.init replaces the widget
	 * pairs, so the caller's widgets are saved first and put back once prunit returns.
	 */
	public void runit(RequestManager rMngr, String URLCmd) {
		DataPairs savewidgets = rMngr.action.widgets;
		rMngr.action.init(URLCmd);	// init resets our data pairs too
		prunit(rMngr);
		rMngr.action.widgets = savewidgets;
	}

	private void prunit(RequestManager rMngr) {
		String method="MEDIT.runit()";
		EditSessionInfo editInfo = null;
		String orig_action = null;
		String output = null;
		String dbname = null;
		String next = null;
		StyleTable style = null;
		String module = null;
		String localDbname=null;
		String form=null;

		super.stdSetup(rMngr);

		user.out.println(1,method,"Enter method.");

		templateName = widgets.get("template");
		form = widgets.get("form");
		if (templateName!=null && user.out.traceOn(8))
			user.out.println("templateName (action): '"+templateName+"'");

		module	= widgets.get("module");
		localDbname = widgets.get("dbname");

		// An empty dbname widget counts as missing, so the session keeps whatever database it
		// already had.
		if ((localDbname != null) && (!localDbname.equals(""))) {
			if (user.out.traceOn(8))
				user.out.println("MEDIT: setting dbname(" +	localDbname + ")");
			user.put("dbname", localDbname);
			user.put("displaydbname", localDbname);
		}
		
		// The form is stored now and settled later, once the record type is known: MARC records
		// may replace it and other records remove it.
		if (form != null) {
			user.put("MARCform", form);
		}
		editInfo = initMUser();
		// get both the local and global templates plus xmltree
		editInfo = setupEditSession(editInfo);
		// A null session from setupEditSession ends the request here, with no next page chosen by
		// this method.
		if (editInfo == null) return;
		dbname = (String) user.get ("dbname");
		style = (StyleTable)user.get("StyleTable");
		// no record found to work with: the display page tells so
		if (editInfo.xmltree == null) {
			rMngr.makeNext((String) style.get("pages", "display"));
			return;
		}

		// reset the focus when the database is "save"
		if ("save".equals (dbname))
			user.put("focus", new Integer (-1));

		// if this is a MARC record, use form from request if it's there, or from
		// editInfo if that's set there (when changing forms from a record).  Otherwise use
		// what was set earlier
		if (editInfo.xmltree.mu.MARC) {
			// The request's form is used only when the session has none; otherwise the session's
			// form wins. For example, request form "A" with session MARCform "B" stores "B".
			if (form != null && editInfo.MARCform == null)
				editInfo.MARCform = form;
			else
				form = editInfo.MARCform;
			user.put("MARCform", form);
		} else
			user.remove ("MARCform");

		if (user.out.traceOn(8))
			user.out.println("MEDIT: dbname = " + dbname);

		// check authorization for EDIT action
		if (! accessClient.checkAutho("edit", dbname, "db")) {
			user.out.println (64, method, "Failed Autho Check for dbname: "+dbname);
			user.put ("MantisHdrMsg", authWarnMsg ("Edit", accessClient.autho ()));
			next = (String) style.get("pages", "display");
			user.put ("authFlag", true);
			System.out.println("MEDIT: set authFlag to True");
			rMngr.makeNext(next);
			return;
		}

	 // A dbname the session already holds is kept; only a missing one is filled in.
	 if (editInfo.dbname == null)
		editInfo.dbname = dbname;

	 // if this is a new, blank record, just put up the screens
		if (module != null && module.equals("newblank")) {
			if (user.out.traceOn(8))
				user.out.println ("New blank record");
			setButton("updateButton", editInfo.user);
			editInfo.setUpdate (true);
			user.put("displayMethod", "EDIT");
			user.put("editFlag", true);
	  	user.put ("previousAction", "edit");
			next = widgets.get("next");
		} else if (getLock (editInfo, editTimeout, "Edit")) {
			if (user.out.traceOn(8))
				user.out.println("MEDIT: got a lock");
			setButton("updateButton", editInfo.user);
			editInfo.setUpdate (true);
			user.put("displayMethod", "EDIT");
			user.put("editFlag", true);
      user.put ("previousAction", "edit");
			next = widgets.get("next");
		} else {
			// On lock failure the action becomes display, and the display hooks run with the
			// session briefly exposed under "esi".
			System.out.println("MEDIT: failed to get a lock");
			action = "display";
			user.put("esi",editInfo);
			editInfo.xmltree.doHooks(action);
			user.remove("esi");
			next = (String) style.get("pages","display");
		}

     // Because a failed lock has already switched action to "display", the editTextArea and
     // editTemplate branches only run on the lock-held or new-blank paths.
     if (action.equals("editTextArea")) {
	// This separate numeric check sends failures to the request's "bad" page, or to the display
	// page when that widget is missing or empty.
	if (! accessClient.checkAutho(3)) {
	  System.out.println("Failed Autho Check");
	  next = widgets.get("bad");
	  if(next == null || next.equals("")) {
	    next = (String) style.get("pages","display");
	    rMngr.makeNext(next);
	  } else
	    rMngr.makeNext(next);
	  return;
	} 

	if (getLock(editInfo, editTimeout, "Edit")) {
		output = makeBody(1,editInfo);
		user.put("previousAction", "editTextArea");
		setButton ("updateButton");
		editInfo.setUpdate (true);
		// When displayWrapper is set, the generated rows are wrapped in a table element.
		if (editInfo.xmltree.displayWrapper)
			user.put("output", "<table>\n" + output + "\n</table>\n");
		else
			user.put("output", output);
	} else {
		action = "display";
		user.put("esi",editInfo);
		editInfo.xmltree.doHooks(action);
		user.remove("esi");
	} 
   } else if (action.equals("editTemplate")) {
	  String context = (String)user.get("context");
	  // Redirects the browser to the template editor, passing the session context and this
	  // record's template file.
	  rMngr.putHttpResponseStatus("302","Moved Temporarily");
	  rMngr.putHttpResponseHeader("Location", "/WebZ/mantis/TemplateEditor?"+context+":template="+
	      editInfo.xmltree.mu.templatefile);
	  rMngr.putHttpResponseBody("");
	}

     // With no next page from the request or any branch, the style's edit page is used.
     if ((next == null) || next.equals("")) {
        next = (String) style.get("pages","edit");

     }
     
     
     rMngr.makeNext(next);
     // Closing happens only after the next page is set, and the edit buttons are cleared last.
     stdClose(editInfo);

		unSetButton ("editButton");
		unSetButton ("MARCEditButton");
	}
}

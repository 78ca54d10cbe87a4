package ORG.fenrotra.webz;

import ORG.fenrotra.jassi.DataPair;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.FailurePage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.z39.ExtSvcData;

/**
 * Stores the per-database authorization sent by the form, then reruns the command that access
 * control interrupted.
 */
public class SETDBAUTHO extends ZVerb
{
	public SETDBAUTHO() {
		super();
	}

	public void runit(RequestManager rMngr) {
        this.widgets = rMngr.action.widgets();
		prunit(rMngr);
	}
	/**
	 * Runs on the widgets parsed from URLCmd and then restores the caller's widgets.
	 */
	public void runit(RequestManager rMngr, String URLCmd) {
    DataPairs savewidgets = rMngr.action.widgets;
    rMngr.action.init(URLCmd);
    this.widgets = rMngr.action.widgets();
    prunit(rMngr);
    rMngr.action.widgets = savewidgets;
  }
	private void prunit(RequestManager rMngr) {
		String method = "SETDBAUTHO.runit()";
		String nextPage = null;
		int status = 0;
		user = rMngr.user;
		user.out.println(1,method, "Enter method.");
		zUserData = ZUserData.get(user);
	// define output fields
		user.put("msg","");
		user.put("code",0);
		user.put("zcode",0);
		user.put("zmsg","");
		user.put("qmsg","");
		try {
            WebZUserHistory.add(user,WebZUserHistory.ACCESSCONTROL);  
			super.initZUser(false);
			setDbAutho(); // store the autho info from the form
            resumeCommand(rMngr);
            nextPage = widgets.get("next");
		} catch (FailurePage e) {
			if (Log.out.traceOn(64))
				Log.out.println(method, "SETDBAUTHO failed: status= " + e.code + " msg= " + e.msg);
			nextPage  = super.setUpPage("bad", e.code, e.msg);
            status = e.code;
		}
 		rMngr.makeNext(nextPage);
		WebZUserHistory.update(user, WebZUserHistory.ACCESSCONTROL, status
				, 0, z39session.accessControl.requestLength
				, z39session.accessControl.responseLength); 
		user.out.println(1, method, "Exit method.");
	}
	
	protected void setDbAutho()
		throws FailurePage {
		String method = "SETDBAUTHO.setDbAutho()";
		user.out.println(1, method, "Enter method.");
		// Iterate through the array of widget pairs. For any autho
		// pair, get the password field and store away the autho and pass.
		ZDb localzdb=null;
		String dbname=null;
		DataPair w=null;
		boolean gotAnAutho = false;
		// Looks for non-empty fields named "autho" plus a database name, each paired with
		// "password" plus the same name, e.g. "authoX" with "passwordX". A bare "autho" is ignored
		// and the password may be null.
		for (int i=0; i<widgets.size(); i++) {
			w = (DataPair)widgets.elementAt(i);
			String nameVal = w.name();
			String inputVal = w.get();
			if (inputVal != null && !inputVal.equals("")) {
				if (nameVal.startsWith("autho") && nameVal.length() > "autho".length()) {
					dbname = nameVal.substring("autho".length());
					String pwwidget = "password" + dbname;
					String autho = inputVal;
					String password = widgets.get(pwwidget);
					if (autho != null && autho.length() > 0 ) {
						user.out.println("Setting " + dbname + " dbautho to " + autho);
						gotAnAutho = true;
						zUserData.setDbAuthorization(dbname, autho, password);
					} // end if
				} // end if setting an access control variable (starts autho...)
			} // end if a non-null non-blank response to the autho question
		} // end loop to go through all the form responses
		// Code 5 is the same code SCAN treats as an access-control stop.
		if (!gotAnAutho)
			throw new FailurePage(5
				, WebZErrors.msg(user.getBoolean("supportLang"), 5));
		
		user.out.println(1, method, "Exit method.");
	} // end setDbAutho()

// resume the interrupted command based on the information in zUserData.
 protected void resumeCommand(RequestManager rMngr) {
  String method = "SETDBAUTHO.resumeCommand()";
  // Values not listed resume nothing; 4 is the value SCAN records when access control stops it.
  switch (zUserData.accessControlInterruptedCommand) {
  case 3:
   // The QUERY that access control stopped goes on, with the search it parsed.
   QUERY q = (QUERY) user.get("saveQuery");
   q.resume = true;
   // Reuses the last result set name so the rerun query fills the same set.
   q.resultSetName  = zUserData.getLastResultSet();
   user.out.println("Resetting ResultSetName to " + q.resultSetName);
   q.runit(rMngr);
   break;
  case 4:
   SCAN sc = new SCAN();
   sc.resume = true;
   // SCAN sees the interrupted-command value and resumes, so this form's widgets are not parsed as
   // a scan.
   sc.runit(rMngr);
   break;
  case 13:
   EXTSVC es = new EXTSVC();
   es.setESParms((ExtSvcData) user.get("saveESParms"));
   // Removed after handing over so the saved parameters are not used a second time.
   user.remove("saveESParms");
   es.runit(rMngr);
   user.out.println(method, "interrupted = " 
    + zUserData.accessControlInterruptedCommand);
   break;
  default:
   break;
  }
 } // resume command
}

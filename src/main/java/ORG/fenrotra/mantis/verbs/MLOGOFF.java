package ORG.fenrotra.mantis.verbs;

import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.mantis.EditSessionInfo;
import ORG.fenrotra.webz.LOGOFF;
import ORG.fenrotra.webz.Verb;

import java.util.Vector;

/**
 * The MLOGOFF verb wraps the LOGOFF verb to handle the
 * confirmation function.
 */
public class MLOGOFF extends Verb {
	private UserStateObject user = null;
	private RequestManager rMngr = null;
	
	/**
	 * Does nothing.
	 */
	public MLOGOFF() {
		super();
	}
	
	/**
	 * Does nothing.
	 */
	public MLOGOFF(RequestManager rMngr,
				   String URLstringPlusCommands,
				   UserStateObject user) {
	}
	
	/**
	 * When "confirmLogoff" is present the user logs off at once. Otherwise an edit session with
	 * doingUpdate sends the user to the "confirm" page first.
	 */
	public void runit(RequestManager rMngr) {
		user = rMngr.user;
		widgets = rMngr.action.widgets();
		
		this.rMngr = rMngr;
		
		String sessionid = null;
		
		if(widgets.contains("confirmLogoff")) {
			logoff(user);
			rMngr.makeNext(widgets.get("next"));
		}
		else  { // find out if there are any outstanding edit sessions
			sessionid = (String)user.get("sessionid");
			Vector v = EditSessionInfo.getEditSessionInfos(sessionid, user);
			if(v.size() != 0) { // there is at least one existing edit session
				boolean flag = false;
				for(int i=0; i<v.size(); i++) {
					EditSessionInfo esi =  (EditSessionInfo)v.elementAt(i);
					if(esi.doingUpdate) {
						flag = true;
						break;
					}
				}
				if(flag) {
					// The current corcLink is kept as lastCorcLink before it is pointed at the
					// confirm page.
					user.put("lastCorcLink", user.get("corcLink"));
					user.put("corcLink", widgets.get("confirm"));
					rMngr.makeNext(widgets.get("confirm"));
					return;
				}
				// the user does not have an outstanding update session
				logoff(user);
				rMngr.makeNext(widgets.get("next"));
				return;
			}
			logoff(user);								// the user does not have

			// any outstanding edit sessions
			rMngr.makeNext(widgets.get("next"));	// take the user where he wants to go
		}
	}
	
	private void logoff(UserStateObject user) {
		// Edit sessions are cleaned first, keyed by the session id in the user state, and then
		// LOGOFF runs.
		EditSessionInfo.cleanBySessionID((String)user.get("sessionid"), user, rMngr);
		LOGOFF l = new LOGOFF();
		l.runit(rMngr);
	}
}

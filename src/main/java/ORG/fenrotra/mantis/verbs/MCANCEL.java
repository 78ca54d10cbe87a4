package ORG.fenrotra.mantis.verbs;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.mantis.EditSessionInfo;
import ORG.fenrotra.mantis.ElementInfoObject;

/**
 * Cancel edits to a session.<br>
**/
public class MCANCEL extends MVerb {

	public MCANCEL() { }
	public MCANCEL(final RequestManager r) { }

	@Override
	public void runit(final RequestManager rMngr) { prunit(rMngr); }

	/**
	 * Runs this verb against URLCmd instead of the current request, then puts the caller's widgets
	 * back so its own parameters survive the call.
	 */
	public void runit(final RequestManager rMngr,
		final String URLCmd) {
		final DataPairs savewidgets = rMngr.action.widgets;
		rMngr.action.init(URLCmd);
		prunit(rMngr);
		rMngr.action.widgets = savewidgets;
	}

	private void prunit(RequestManager rMngr) {
		final String method = "MCANCEL.runit()";
		EditSessionInfo editInfo = null;
		String cancel_page = null;
		String cancel_target = null;
		final StringBuffer sb = new StringBuffer();
		String prevAct = null;
		String confirm = null;
		ElementInfoObject eio = null;

		super.stdSetup(rMngr);
		user.out.println(1,method,"Enter method.");

		// either go to confirm, if we just set the flag (by the user pressing
		// the cancel button, OR we getting confirm=true
		if(!widgets.contains("action")) widgets.addElement("action","cancel");
		editInfo = initMUser();
		editInfo = setupEditSession(editInfo);
		if (editInfo == null) return;

		cancel_page = (String)style.get("pages","cancel");
		cancel_target = "_top";

		// confirmCancel=true only comes from the YES link built below, so without it this is the
		// first press and the user is asked to confirm.
		confirm = editInfo.xmltree.getPost("confirmCancel");

		if((confirm != null) && confirm.equals("true")) {
			// On confirm, the lock goes, the update button is hidden and the update flag is
			// cleared, so the record shows as not being edited. A new record was never stored: its
			// session loses its new-record flag and dbname, as the one MSAVE leaves, so it leaves
			// the user's records.
			releaseLock(editInfo);
			unSetButton("updateButton");
			editInfo.setUpdate(false);
			if(editInfo.newRecord) {
				editInfo.newRecord = false;
				editInfo.dbname = null;
			}
			user.put("previousAction","display");
			action = "display";
		} else {
			prevAct = (String)user.get("previousAction");

			// An empty previous action falls back to display so the NO link always has a target.
			if((prevAct == null) || prevAct.equals(""))
			prevAct="display";

			// Only the YES and NO links should be offered while the question is pending.
			unSetAllButton();
			user.put("displayMethod","mcancelconfirm");
			unSetButton("cloneRecordButton");
			unSetButton("deleteButton");
			unSetButton("updateButton");
			sb.append("<a name=\"anchor\"></a>");
			sb.append("<hr><center><font color=\"red\">");
			sb.append("Are you sure you want to ");
			sb.append("<b>cancel</b> changes to this record?</font>");
			sb.append("<br>\n");
			sb.append("<b><a href=\"/WebZ/MCANCEL?&context;");
			sb.append(":editsessionid=" + htmlEscape(editsessionid));
			sb.append(":confirmCancel=true");
			sb.append(":action=" + htmlEscape(action) + "\" ");
			sb.append(cancel_target + ">");
			sb.append("<b>YES</b></a>");
			sb.append("&nbsp;&nbsp;&nbsp;");
			sb.append("<a href=\"/WebZ/MEDIT?&context;");
			sb.append(":editsessionid=" + htmlEscape(editsessionid));
			sb.append(":action=" + htmlEscape(prevAct));
			sb.append("\">NO</a></b></center>");
			eio = editInfo.xmltree.getElementInfo(
				editInfo.xmltree.getDoc().getRoot(),false);
			// The header is drawn with the current action before action switches to display.
			editInfo.xmltree.displayHeader(eio,sb,action);
			user.put("MantisHdrMsg",sb.toString());
			action = "display";
		}
		rMngr.makeNext(cancel_page);
		user.out.println(1,method,"Exit method.");
	}

	/**
	 * Escapes the five HTML-special characters for use inside attribute values, e.g. a"b becomes
	 * a&quot;b; null returns null.
	 */
	private static String htmlEscape(final String s) {
		if (s == null) return null;
		final StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}

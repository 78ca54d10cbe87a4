/*
 * Deletes the record of the current edit session over two requests: the first shows a YES/NO
 * prompt, and the YES link comes back with confirm=true, which runs the delete. Before either
 * step, prunit checks delete rights on the user's dbname and takes the record lock; if the lock is
 * refused, it goes straight to the display page. delete builds a native record from the session's
 * XML through the template and runs ESDbUpdate with updateaction set to delete. Success rests on
 * delete's "rc" and on the "code" value in user; on success the buttons are removed and the "F"
 * and "B" caches flushed, and the lock is released either way.
 */
package ORG.fenrotra.mantis.verbs;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.mantis.EditSessionInfo;
import ORG.fenrotra.mantis.ElementInfoObject;
import ORG.fenrotra.mantis.MantisInit;
import ORG.fenrotra.mantis.MantisUtil;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.webz.ZUserData;

import java.util.Date;

/**
 * Deletes the record of the current edit session after the user
 * has confirmed the delete.<br>
 **/
public class MDELETE extends MVerb {
	/**
	 * Set from user on each prunit call and used to look up the database's long name for the
	 * success message.
	 */
	private ZUserData zUser = null;

	public MDELETE() { }
	public MDELETE(RequestManager r) { }

	@Override
	public void runit(RequestManager rMngr) { prunit(rMngr); }

	/**
	 * Parses URLCmd into the request widgets for this run and puts back the caller's widgets once
	 * prunit returns.
	 */
	public void runit(RequestManager rMngr,
		String URLCmd) {
		DataPairs savewidgets = rMngr.action.widgets;
		rMngr.action.init(URLCmd);
		prunit(rMngr);
		rMngr.action.widgets = savewidgets;
	}

	private void prunit(RequestManager rMngr) {
		String method = "MDELETE.prunit()";
		EditSessionInfo editInfo = null;
		String orig_action = null;
		String output;
		String confirm;
		String prevAct;
		StringBuffer sb = new StringBuffer();
		ElementInfoObject eio = null;
		DataPairs msg = null;
		String next;
		String dbfilename;

		super.stdSetup(rMngr);
		user.out.println(1,method,"Enter method.");

		this.zUser = ZUserData.get(user);
		if(!widgets.contains("action")) widgets.addElement("action","delete");
		editInfo = initMUser();
		// set up editInfo
		editInfo = setupEditSession(editInfo);
		if (editInfo == null) return;
		dbfilename = (String)user.get("dbname");
		// The session's dbname is overwritten with the user's current one, which both the rights
		// check and the timestamp key in delete use.
		editInfo.dbname = dbfilename;

		if(!accessClient.checkAutho("delete",dbfilename,"db")) {
			user.out.println(64,method,"Failed Autho Check for dbname: " +
				dbfilename);
			user.put("MantisHdrMsg",
				authWarnMsg("Delete",accessClient.autho()));
			next = (String)style.get("pages","display");
			user.put("authFlag",true);
			rMngr.makeNext(next);
			return;
		}
		user.put("authFlag",true);

		// When getLock fails, none of the code below runs and the user is sent to the display
		// page.
		if(getLock(editInfo,editTimeout,"Delete")) {
			confirm = editInfo.xmltree.getPost("confirm");

			if((confirm != null) && confirm.equals("true")) {
				String rc = null;
				msg = delete(editInfo.xmltree.mu,editInfo);
				// destroy buttons
				unSetButton("cloneRecordButton");
				unSetButton("deleteButton");
				unSetButton("updateButton");
				rc = msg.get("rc");
				// delete() reports rc "0" unless the setup fails, so success also rests on the
				// "code" value left in user by the update.
				int errCode = user.getInt("code");

				// For example, rc "0" with code 3 takes the failure branch, which shows the "msg"
				// value from user followed by "( 3)".
				if(rc.equals("0") && errCode == 0) {
					StringBuffer buf = new StringBuffer();
					String longName =
					this.zUser.getLongDbName(editInfo.dbname);

					buf.append("<hr><center><font color=\"green\">");
					buf.append("<b>Delete completed<b> for ");
					buf.append(longName + "(");
					buf.append(editInfo.minfo.recid + ")</font></center>\n");
					user.put("MantisHdrMsg",buf.toString());

					editInfo.user.put("previousAction","display");
					action = "display";
					editInfo.isDeleted = true;
					unSetButton("displayButton");
					unSetButton("editButton");
					unSetButton("cloneRecordButton");
					unSetButton("deleteButton");
					unSetButton("updateButton");
					unSetButton("viewButton");
					unSetButton("viewPopButton");
					unSetButton("viewLongButton");
					unSetButton("viewWideButton");
					unSetButton("viewOrigButton");
					unSetButton("MARCEditButton");
					unSetButton("exporttofileButton");
					unSetButton("exporttobrowserButton");
					unSetButton("baseTemplateButton");
					user.put("displayMethod","display");
					releaseLock(editInfo);
					ZUserData zUser = ZUserData.get(user);
					String format = "F";
					if((zUser != null) && (format != null)) {
						if (user.out.traceOn(8))
							user.out.println(method,
							"About to flush FETCH cache");
						zUser.flushCache("F");
						zUser.flushCache("B");
					}
				} else {
					String errMsg = (String)user.get("msg");
					user.put("MantisHdrMsg","<hr><center><font " +
					"color=\"green\"><b>Delete unsuccessful: </b><i>" +
					errMsg + "( " + errCode + ")</i></font></center>\n");
					editInfo.user.put("previousAction","display");
					action = "display";
					releaseLock(editInfo);
				}
				eio = editInfo.xmltree.getElementInfo(
					editInfo.xmltree.getDoc().getRoot(),false);
				// note, we destroyed the buttons, let display draw them
				editInfo.xmltree.displayHeader(eio,sb,"delete_no_lock_db");
			} else {
				// Without confirm=true, the lock taken above is not released here and a prompt is
				// built. Its NO link goes back to MEDIT with the previous action, which defaults
				// to display when none is stored.
				prevAct = (String)user.get("previousAction");
				if((prevAct == null) || prevAct.equals(""))
					prevAct="display";
				user.put("displayMethod","deleteconfirm");
				unSetAllButton();
				sb.append("<a name=\"anchor\"><hr><center>");
				sb.append("<font color=\"red\">");
				sb.append("Are you sure you want to <b>delete</b> ");
				sb.append("this record?<br>\n");
				// The YES link carries the session id, confirm=true and the current action back to
				// MDELETE, each escaped for the attribute.
				sb.append("<a href=\"/WebZ/MDELETE?&context;");
				sb.append(":editsessionid=" + htmlEscape(editsessionid));
				sb.append(":confirm=true");
				sb.append(":action=" + htmlEscape(action) + "\">");
				sb.append("<b>YES</b></a>&nbsp;&nbsp;&nbsp;");
				sb.append("<a href=\"/WebZ/MEDIT?&context;");
				sb.append(":editsessionid=" + htmlEscape(editsessionid));
				sb.append(":action=" + htmlEscape(prevAct) + "\">");
				sb.append("<b>NO</b></a></font></center>");
				eio = editInfo.xmltree.getElementInfo(
					editInfo.xmltree.getDoc().getRoot(),false);
				editInfo.xmltree.displayHeader(eio,sb,action);
				user.put("MantisHdrMsg",sb.toString());
				action = "display";
			}
		}
		next = (String)style.get("pages","display");
		rMngr.makeNext(next);
		user.out.println(1,method,"Exit method.");
	}

	/**
	 * Escapes the five HTML-special characters for use inside attribute values, e.g. a<b becomes
	 * a&lt;b; null returns null.
	 */
	private static String htmlEscape(String s) {
		if (s == null) return null;
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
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


	/**
	 * Do the Delete through a callout to an online update.
	 *
	 * @param     mu  the MantisUtil holding the template and transform
	 * @param     esi EditSessionInfo object for this session.
	 * @return           DataPairs object whose "rc" entry is "0", or "-1" if the setup failed
	 */
	protected DataPairs delete(MantisUtil mu, EditSessionInfo esi) {
		String method = "MDELETE.delete";
		DataDir newdir = new DataDir(15,1);
		DataDir dir = null;

		int wait = 0;
		String userKey = null;
		DataPairs msg = new DataPairs();
		String dbname = esi.dbname;
		String rc = "0";

		try {
			// Same conversion as a clone: the XML document becomes a directory, which is stripped
			// against the template and turned into the native record that is stored in user as
			// "updaterecord" before ESDbUpdate runs.
			dir = mu.trans.toDir(esi.xmltree.getDoc());
			mu.trans.strip(mu.templatedir, dir, newdir, "");
			newdir = MantisXML.toNative(newdir, esi.xmltree.native_dir,
				mu.templatedoc.getRoot(), mu.trans.tf, user, mu);
			user.put("updaterecord", newdir);

			widgets.addElement("updateaction", "delete");

			ESDbUpdate esUpd = new ESDbUpdate();
			esUpd.runit(rMngr);
			
			//Get Date and Time of update.
			String dateTime = new Date(System.currentTimeMillis()).toString();
			// The time of the delete is kept in the global settings under the dbname plus
			// "DateTime", for example "booksDateTime" for dbname "books".
			if (dateTime != null) {
				//Store the date and time information in the global settings.
				MantisInit.putInGlobal(dbname + "DateTime", dateTime);
			} else {
				Log.out.println("date and time are not retrieve correctly. ");
			}
			
			esi.setUpdate(false);
			esi.setNewRecord(false);
		} catch (Exception e) {
			Log.out.println(method,
				"Failed setting up online update.");
			e.printStackTrace();
			rc = "-1";
		} //catch
		msg.addElement("rc",rc);
		return msg;
	}
}

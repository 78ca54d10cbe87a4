/*
 * Turns the record of the current edit session into an unsaved copy and sends the user on to MEDIT
 * to edit it. prunit checks edit rights on the user's database and releases the record lock. It
 * then rebuilds a native record from the session's XML document through the template, and
 * deleteRecId strips the record identifier and reloads the session from that record. The session
 * is then flagged as new and updated, its result set and record number are cleared, and hooks run
 * while it sits in user under "esi".
 */
package ORG.fenrotra.mantis.verbs;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.mantis.EditSessionInfo;
import ORG.fenrotra.mantis.MantisUtil;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.webz.Db;
import ORG.fenrotra.webz.ZDb;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Copies the record of the current edit session into a new record
 * and sends the user on to edit it.<br>
**/
public class MCLONE extends MVerb {

	public MCLONE() { }

	public MCLONE(RequestManager r) { }

	@Override
	public void runit(RequestManager rMngr) { prunit(rMngr); }

	public void runit(RequestManager rMngr, String URLCmd) {
		DataPairs savewidgets = rMngr.action.widgets;
		rMngr.action.init(URLCmd);
		prunit(rMngr);
		rMngr.action.widgets = savewidgets;
	}

	private void prunit(RequestManager rMngr)  {

		String method = "MCLONE.runit()";
		EditSessionInfo editInfo = null;
		String orig_action = null;
		String output = null;

		String esikey = null;
		Hashtable editrecs = null;
		StringBuffer buf = new StringBuffer();
		String next = null;
		String localDbname = null;
		String module = null;
		String dbname = null;
		DataDir dir = null;
		DataDir newdir = null;


		super.stdSetup(rMngr);
		user.out.println(1,method,"Enter method.");

		templateName = widgets.get("template");
		if (templateName != null) {
			Log.out.println("MCLONE templateName: '"+
				templateName+"'");
		}

		module = widgets.get("module");
		localDbname = widgets.get("dbname");
		// do we have a dbname that need to be changed?
		if((localDbname != null) && (!localDbname.equals(""))) {
			System.out.println("MCLONE: setting dbname("+localDbname+")");
			user.put("dbname",localDbname);
			user.put("displaydbname",localDbname);
			widgets.removeAll("dbname");
		}

		dbname = (String)user.get("dbname");
		editInfo = initMUser();
		editInfo = setupEditSession(editInfo);
		if (editInfo == null) return;

		// Copying needs edit rights, checked against the user's dbname as it was read before the
		// session setup.
		if(!accessClient.checkAutho("edit",dbname,"db")) {
			user.out.println(64,method,"Failed Autho Check for dbname: " +
				dbname);
			user.put("MantisHdrMsg",
				authWarnMsg("Copy",accessClient.autho()));
			next = (String)style.get("pages","display");
			user.put("authFlag",true);
			System.out.println("MCLONE: set authFlag to True");
			rMngr.makeNext(next);
			return;
		}
		user.put("authFlag",true);

		// release the lock held by the editing session
		releaseLock(editInfo);
		
		//runThroughTemplate
		MantisUtil mu = editInfo.xmltree.mu;

		newdir = new DataDir(9, 1);

		dir = mu.trans.toDir(editInfo.xmltree.getDoc());
		mu.trans.strip(mu.templatedir, dir, newdir, "");
		newdir = MantisXML.toNative(newdir, editInfo.xmltree.native_dir,
			mu.templatedoc.getRoot(), mu.trans.tf, user, mu);
		newdir = MantisXML.update(newdir, mu.templatedoc.getRoot(),
			mu.trans.tf, user, mu);

		if (editInfo.dbname == null)
			editInfo.dbname = dbname;
		deleteRecId(editInfo, newdir);

		if(user.get("editsessionIDs") != null) {
			editrecs = (Hashtable)user.get("editsessionIDs");
		} else {
			if (editrecs == null) {
				editrecs = new Hashtable();
			}
			if (widgets.get("editsessionid") != null)
				editrecs.put("esikey",widgets.get("editsessionid"));
		}
		// The key has the form dbname:recid and is read after deleteRecId may have rebuilt the
		// session. Removing it drops that entry from the user's table of edit sessions.
		esikey = editInfo.dbname + ":" + editInfo.minfo.recid;
		editrecs.remove(esikey);
		//blank the MFN so it will be new
		editInfo.resultset = null;
		editInfo.recno = null;
		editInfo.setUpdate(true);

		editInfo.setNewRecord(true);
		// The session is in user under "esi" only while doHooks runs for the current action, and
		// is removed right after.
		user.put("esi",editInfo);
		editInfo.xmltree.doHooks(action);
		user.remove("esi");

		// let them update the clone now
		setButton("updateButton");
		buf.append("/MEDIT?editsessionid=" +
			(String)user.get("editsessionid"));
		buf.append(":"+widgets.toString("=",":",true));
		rMngr.makeNext(buf.toString());
		user.out.println(1,method,"Exit method.");
	}

	/** deletes the record identifier in rec
	 * @param esi		the EditSessionInfo of interest
	 * @param rec		the native BER record that contains the rec id
	*/
	private void deleteRecId(EditSessionInfo esi, DataDir rec) {

		Db Db1 = ZDb.get (esi.dbname);
		String recIdTag = Db1.recordIdTag();
		if (rec == null || recIdTag == null) {
			return;
		}
		DataDir subdir = null, recIdDir = null;

		int tag = 0;
		String tmp = null;
		Vector vTag = new Vector(5);
		boolean found = false;
		// recordIdTag is a slash-separated path of field ids. For "1/2" the walk scans the
		// top-level fields for id 1 and remembers that field as recIdDir. It then descends into
		// that field's children and scans them for id 2, and a match there sets found.
		StringTokenizer st = new StringTokenizer(recIdTag, "/", false);
		int cnt = 0;
		while (st.hasMoreTokens()) {
			vTag.addElement(st.nextToken());
		}
		subdir = rec.child();
		// The search ends once the whole path is matched or subdir runs out of siblings. A record
		// without the path is left as it was.
		while (!found && subdir != null) {
			cnt = 0;
			tmp = (String)vTag.elementAt(cnt);
			tag = Integer.parseInt(tmp.trim());
			while (subdir != null && !found && cnt < vTag.size()) {
				if (subdir.fldid() == tag) {
					if (cnt == 0) recIdDir = subdir;
					if (cnt == vTag.size()-1) {
						// found the right one
						found = true;
						continue;
					}
					subdir = subdir.child(); cnt++;
					tmp = (String)vTag.elementAt(cnt);
					tag = Integer.parseInt(tmp.trim());
				} else {
					subdir = subdir.next();
				}
			}
		}

		// Only the top-level field of the path is deleted, so everything under it goes too. The
		// session is then rebuilt from the changed record with a null template name.
		if (found) {
			// finally, we can delete it
			if (recIdDir != null) {
				recIdDir.delete();
			}
			// rebuild the session from the modified record
			String templateName = null;
			esi.raw_data = rec;
			esi.setFromRawData(user, rMngr, templateName);
		}
	}

}

/*
 * Saves the record being edited into the local "save" database as a wrapper record. prunit checks
 * authorization first. Without confirmSave=true it only shows a YES/NO prompt built by confirmMsg;
 * with it, buildSaveRec builds the wrapper and update stores it by running ESDbUpdate.
 * buildSaveRec takes the record from extractRecord, BER-encodes and Base64-encodes it, and adds
 * timestamp, target database, status, author and title fields. After a successful save the old
 * edit session is torn down and a new one is built from the user's "responseUpdateRecord" value.
 */
package ORG.fenrotra.mantis.verbs;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.ecat.util.BASE64Encoder;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.mantis.EditSessionInfo;
import ORG.fenrotra.mantis.ElementInfoObject;
import ORG.fenrotra.mantis.MantisUtil;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.mantisbase.util.TagFile;
import ORG.fenrotra.webz.WebZErrors;
import ORG.fenrotra.webz.ZUserData;
import ORG.fenrotra.xml.om.Element;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

public class MSAVE extends MVerb
{
	// Save DB record fields
	public static final int ACCESSION	= 3000;
	public static final int CREATETIME	= 3001;
	public static final int MODTIME		= 3002;
	public static final int AUTHOR		= 3003;
	/**
	 * NAME through EMAIL are subfields of AUTHOR; buildSaveRec fills only NAME.
	 */
	public static final int NAME		= 45;
	public static final int ADDRESS		= 46;
	public static final int PHONE		= 47;
	public static final int EMAIL		= 48;
	/**
	 * Subfields of each timestamp field: milliseconds since the epoch, then the same instant
	 * through normFmt and through displayFmt.
	 */
	public static final int RAW			= 1;
	public static final int NORM		= 2;
	public static final int DISPLAY		= 3;
	public static final int REVIEWER	= 3004;
	public static final int ADMIN		= 3005;
	public static final int TARGETDBNAME	= 3006;
	public static final int TARGETTEMPLATENAME	= 3007;
	public static final int TARGETACCESSION	= 3008;
	public static final int IDENTIFIERTEXT	= 3009;
	public static final int STATUS		= 3010;
	public static final int NOTES		= 3011;
	public static final int ACCESSTIME	= 3012;
	public static final int TARGETLONGDBNAME	= 3013;
	public static final int LOCK		= 3014;
	public static final int RECORD		= 3025;

	/**
	 * Shared formatters; SimpleDateFormat holds mutable state, so buildSaveRec formats with clones
	 * taken while holding the MSAVE class lock.
	 */
	private static SimpleDateFormat displayFmt = new SimpleDateFormat("yyyyy.MMMM.dd hh:mm aaa");
	private static SimpleDateFormat normFmt = new SimpleDateFormat("yyyyy.MM.dd hh:mm aaa");

	public MSAVE()
	{
		// Each new instance resets both shared formatters to the current default time zone, under
		// the same lock that buildSaveRec uses when cloning them.
		synchronized (MSAVE.class)
		{
			displayFmt.setTimeZone(TimeZone.getDefault());
			normFmt.setTimeZone(TimeZone.getDefault());
		}
	}


	/**
	 * The request manager argument is ignored; this only runs the no-argument constructor.
	 */
	public MSAVE(RequestManager r)
	{
		this();
	}

	public void runit(RequestManager rMngr)
	{
		prunit(rMngr);
	}

	/**
	 * Runs with widgets parsed from URLCmd, then puts the caller's widget set back so the nested
	 * run does not leave its widgets in the request.
	 */
	public void runit(RequestManager rMngr, String URLCmd)
	{
		DataPairs savewidgets = rMngr.action.widgets;
		rMngr.action.init(URLCmd);
		prunit(rMngr);
		rMngr.action.widgets = savewidgets;
	}

	/**
	 * Works in two requests: the first only renders the confirmation prompt, and its YES link
	 * calls MSAVE again with confirmSave=true, which performs the save.
	 */
	private void prunit(RequestManager rMngr)
	{
		String method = "MSAVE.prunit()";
		EditSessionInfo editInfo = null;
		EditSessionInfo newESI = null;
		String next = null;
		String dbname = null;
		String status = null;
		String id = null;
		String targetId = null;
		DataDir rec = null;
		String displaydbname = null;
		StringBuffer sb = new StringBuffer();
		String confirm = null;

		super.stdSetup(rMngr);
		user.out.println(1, method, "Enter method.");
		// Defaults the action widget to "save" when the request gave none; confirmMsg later copies
		// the action into the YES link.
		if(!widgets.contains("action"))
			widgets.addElement("action", "save");
		editInfo = initMUser();
		editInfo = setupEditSession(editInfo);
		// A null session ends the verb here without choosing a next page.
		if (editInfo == null) return;
		// Level 3 authorization is required; on failure the "bad" widget names the next page,
		// falling back to the style's display page when it is missing or empty.
		if(!accessClient.checkAutho(3))
		{
			user.out.println(64, method, "Failed Autho Check");
			next = widgets.get("bad");
			if(next == null || next.equals(""))
			{
				next = (String)style.get("pages", "display");
				rMngr.makeNext(next);
			}
			else
				rMngr.makeNext(next);
			user.out.println(1, method, "Exit method.");
			return;
		}
 		user.put("autoFlag", true);
		// Save only once confirmSave is "true"; otherwise ask for confirmation
		confirm = widgets.get("confirmSave");
		if(confirm != null && confirm.equals("true"))
		{
			// buildSaveRec returns null when stripping the edit tree left no fields, so the user
			// gets a message instead of an empty record being stored.
			rec = buildSaveRec(editInfo);
			if(rec == null)
			{
				user.out.println("MSAVE: no data entered, nothing to save!");
				sb.append("<a name=\"anchor\"><hr><center>");
				sb.append("<font color=\"red\">");
				sb.append("No data entered, nothing to save!</a>\n");
				user.put("MantisHdrMsg", sb.toString());
				next = (String)style.get("pages", "display");
				rMngr.makeNext(next);
				user.out.println(1, method, "Exit method.");

				return;
			}
			// The save database becomes the current and displayed database before the update runs.
			user.put("dbname", "save");
			user.put("displaydbname", "save");
			displaydbname = (String)user.get("displaydbname");
			DataPairs msg = update(rec);
			String rc = msg.get("rc");
			// Only rc "0" counts as success; any other value sends the user to the page named by
			// the "bad" widget.
			if(rc.equals("0"))
			{
				releaseLock(editInfo);
				// Mark the import file as imported
				if (editInfo.importFile != null && !editInfo.importFile.getAbsolutePath().endsWith("imported") && editInfo.importInfo !=null && editInfo.importInfo.equals("isImport")) {
					String importFileName = editInfo.importFile.getAbsolutePath() + "_imported";
					File importedFile = new File(importFileName);
					boolean imported = false;
					if (importedFile != null) {
						try {
							imported = editInfo.importFile.renameTo(importedFile);
						}
						catch (SecurityException se) {
							se.printStackTrace();
							user.out.println("File name can not be renamed. Beacuse of the security reasion.");
						}
					} else {
						user.out.println("importedFile handle is null.");
					}
					if (imported) {
						editInfo.importInfo = null;
						user.out.println("Import Record has been add to the save database. The import file name is changed.");
					}
				}
				// Drops the saved session from the user's editsessionIDs table, whose keys are
				// dbname:recid, for example "mcat:42".
				Hashtable editrecs = (Hashtable)user.get("editsessionIDs");
				if(editrecs != null)
				{
					String esikey = editInfo.dbname + ":" + editInfo.minfo.recid;
					editrecs.remove(esikey);
				}
				sb.append("<a name=\"anchor\"><hr><center>");
				sb.append("<font color=\"red\">");
				sb.append("Save was successful.</a>\n");
				user.put("MantisHdrMsg", sb.toString());
				// newRecord is read before the reset below clears it, so the replacement session
				// can carry it.
				boolean isNewRec = editInfo.newRecord;

				// Clears the old session and every widget or user value that would tie the next
				// page to it.
				editInfo.doingUpdate = false;
				editInfo.newRecord = false;
				editInfo.dbname = null;
				editInfo.clean();
				editInfo.remove(user);
				widgets.removeAll("editsessionid");
				widgets.removeAll("recno");
				widgets.removeAll("resultset");
				widgets.removeAll("dbname");
				user.remove("editsessionid");
				user.remove("recno");
				templateName = null;
				// create a new edit session holding the saved record
				editsessionid = String.valueOf(System.currentTimeMillis());
				user.put("editsessionid", editsessionid);
				widgets.addElement("editsessionid", editsessionid);
				widgets.addElement("dbname", "save");
				widgets.addElement("displaydbname", "save");
				// templateName is null here, so the new session is registered without a template.
				EditSessionInfo.putEditSessionID(editsessionid, user, templateName);
				newESI = EditSessionInfo.getEditSessionInfo(editsessionid, user);
				newESI.editsessionid = editsessionid;
				newESI.setNewRecord(isNewRec);
				user.out.println(1, method, "Begin nested init");
				// The record returned by the update, stored under responseUpdateRecord, seeds
				// save_data and, after initMUser supplies the session again, raw_data, from which
				// setFromRawData loads it.
				newESI.save_data = (DataDir)user.get("responseUpdateRecord");
				newESI = initMUser();
				newESI.raw_data = (DataDir)user.get("responseUpdateRecord");
				newESI.setFromRawData(user, rMngr, templateName);
				newESI = setupEditSession(newESI);
				templateName = null;
				newESI.resultset = null;
				newESI.recno = null;
				// Leaves the new session out of update mode, with no result set or record number,
				// and flagged as having completed an update.
				newESI.setUpdate(false);
				newESI.didUpdate = true;
				newESI.setRecId(user);
				user.out.println(1, method, "end nested init");
				stdClose(newESI);
				next = (String)style.get("pages", "display");
				unSetButton("displayButton");
			}
		    else
				next = widgets.get("bad");
			rMngr.makeNext(next);
			user.out.println(1, method, "Exit method.");
			return;
		}
		// ask the user to confirm the save
		ElementInfoObject eio = null;
		// Confirmation pass: confirmMsg builds the prompt, the root element's header is appended,
		// and the redirect to the display page carries the current editsessionid.
		sb = confirmMsg();
		eio = editInfo.xmltree.getElementInfo(editInfo.xmltree.getDoc().getRoot(), false);
		editInfo.xmltree.displayHeader(eio, sb, action);
		user.put("MantisHdrMsg", sb.toString());
		// action is switched to "display" only after confirmMsg and displayHeader used the
		// incoming value, so the YES link resends the original action.
		action = "display";
		next = (String)style.get("pages", "display");
		rMngr.makeNext("/WebZ/" + next + "?&editsessionid=" + editsessionid + "&&context;");
		user.out.println(1, method, "Exit method.");
	}

	/** Interface to the ESDbUpdate class for update processing.
	* This method stores the given DataDir record as "updaterecord" and runs
	* ESDbUpdate, returning a DataPairs object in which the data field will be
	* a simple message to be displayed, including minimal HTML formatting, and
	* the rc field will contain the return code ("0"=no error, "-1"=error).
	*/
	protected DataPairs update(DataDir dir)
	{
		String method = "MSAVE.update";
		DataPairs msg = new DataPairs();
		int errCode = 0;
		String errMsg = null;

		try
		{
			// The record and the replace mode reach ESDbUpdate through the user value and the
			// widget rather than as arguments.
			user.put("updaterecord", dir);
			widgets.addElement("updateaction", "replace");
			ESDbUpdate esUpd = new ESDbUpdate();
			esUpd.runit(rMngr);
		}
		catch(Exception e)
		{
			// Only an exception raised while creating or running ESDbUpdate marks the result as
			// failed; errCode 12 and message 86 are then also stored on the user.
			Log.out.println(method, "Failed setting up online update.");
			e.printStackTrace();
			errCode = 12;
			user.put("code", errCode);
			errMsg = WebZErrors.msg(86);
			user.put("msg", errMsg);
		}
		finally
		{
			// The updateaction widget is removed whether or not the update threw, so it does not
			// carry into later steps.
			widgets.removeAll("updateaction");
		}
		if(errCode == 0)
		{
			msg.addElement("data", "<a name=\"anchor\"></a><center>" + "<font color=\"green\"><b>Update completed</b></font></center>\n");
			msg.addElement("rc", "0");
		}
		else
		{
			msg.addElement("data", "<a name=\"anchor\"></a><center>" + "<font color=\"green\"><b>Update failed: </b><i>"
				+ errMsg + "</i></font></center>\n");
			msg.addElement("rc", "-1");
		}
		// add return code to indicate success/failure to save
		return msg;
	}

	/**
	 * Returns null when extractRecord yields nothing; otherwise returns a tree whose top-level
	 * fields use the tags above, each value held in a PCDATA child.
	 */
	private DataDir buildSaveRec(EditSessionInfo editInfo)
	{// build the Save DB record for the record being edited

		DataDir savedir = new DataDir(9,1);
		DataDir subdir = null;
		DataDir dataNode = null;
		DataDir newdir = extractRecord(editInfo);
		String longName = null;
		String templateName = null;
		String author = null;
		String title = null;
		Date date = null;
		String dateStr = null;
		SimpleDateFormat normFmt;
		SimpleDateFormat displayFmt;
		synchronized (MSAVE.class)
		{
			normFmt = (SimpleDateFormat)MSAVE.normFmt.clone();
			displayFmt = (SimpleDateFormat)MSAVE.displayFmt.clone();
		}
		// Tag numbers come from the save database's tag file; the PCDATA value given above is
		// overwritten by the lookup below.
		MantisUtil mUtil = MantisUtil.getInfo("save");
		TagFile tf = mUtil.trans.tf;
		int RDFValue = 0;
		int PCDATA = 1001;
		String dbname = editInfo.dbname;
		String status = "In-process"; // Set to in-process by default
		String id = null;
		String targetId = null;
		ZUserData zUser = ZUserData.get(user);
		Element root = editInfo.xmltree.getDoc().getRoot();
		MantisXML xmltree = editInfo.xmltree;
		// Status is read from RB:Info/RB:Status/RB:StatusValue in the edit tree and stays
		// "In-process" when RB:Info or the value element is absent.
		Element RBinfo = MantisXML.findChild(root, "RB:Info");
		if(RBinfo != null)
		{
			MantisXML statusTree = editInfo.xmltree;
			Element elstatus = MantisXML.findChild(RBinfo, "RB:Status");
			MantisXML statusValueTree = editInfo.xmltree;
			Element elstatusValue = MantisXML.findChild(elstatus, "RB:StatusValue");
			if(elstatusValue != null)
			{
				MantisXML valueTree = editInfo.xmltree;
				status = MantisXML.getValue(elstatusValue);
			}
			else
				status = "In-process"; // Set to in-process by default
		}
			
		user.out.println(64, "MSAVE: buildSaveRec status = " + status, "");

		if(newdir == null)
			return null;
		RDFValue = tf.getTagNum("RDF:Value");
		PCDATA = tf.getTagNum("PCDATA");
		// An existing record gets ACCESSION dbname-recid, such as "mcat-42"; a new record gets
		// none.
		if(!editInfo.newRecord)
		{
			id = editInfo.dbname + "-" + editInfo.minfo.recid;
			dataNode = savedir.add(ACCESSION, 2);
			dataNode.add(PCDATA, 2, id);
		}
		// Each timestamp is stored three ways. CREATETIME is the moment of saving, MODTIME is the
		// session's lastUpdated and ACCESSTIME is its lastAccess.
		subdir = savedir.add(CREATETIME, 2);
		long now = System.currentTimeMillis();
		date = new Date(now);
		dataNode = subdir.add(RAW, 2);
		dataNode.add(PCDATA, 2, Long.toString(now));
		dateStr = normFmt.format(date);
		dataNode = subdir.add(NORM, 2);
		dataNode.add(PCDATA, 2, dateStr);
		dateStr = displayFmt.format(date);
		dataNode = subdir.add(DISPLAY, 2);
		dataNode.add(PCDATA, 2, dateStr);
		subdir = savedir.add(MODTIME, 2);
		date = new Date(editInfo.lastUpdated);
		dataNode = subdir.add(RAW, 2);
		dataNode.add(PCDATA, 2, Long.toString(editInfo.lastUpdated));
		dateStr = normFmt.format(date);
		dataNode = subdir.add(NORM, 2);
		dataNode.add(PCDATA, 2, dateStr);
		dateStr = displayFmt.format(date);
		dataNode = subdir.add(DISPLAY, 2);
		dataNode.add(PCDATA, 2, dateStr);
		// ADD ACCESSTIME
		subdir = savedir.add(ACCESSTIME, 2);
		date = new Date(editInfo.lastAccess);
		dataNode = subdir.add(RAW, 2);
		dataNode.add(PCDATA, 2, Long.toString(editInfo.lastAccess));
		dateStr = normFmt.format(date);
		dataNode = subdir.add(NORM, 2);
		dataNode.add(PCDATA, 2, dateStr);
		dateStr = displayFmt.format(date);
		dataNode = subdir.add(DISPLAY, 2);
		dataNode.add(PCDATA, 2, dateStr);

		dataNode = savedir.add(TARGETDBNAME, 2);
		dataNode.add(PCDATA, 2, dbname);
		// The target database name is also kept on the user as bakdbname.
		user.put("bakdbname", dbname);
		// The template name comes from the session, else from the user's templateName;
		// TARGETTEMPLATENAME is written only when it is non-empty.
		templateName = editInfo.templateName;
		if(templateName == null)
			templateName = (String)user.get("templateName");
		if(templateName != null && !templateName.equals(""))
		{
			dataNode = savedir.add(TARGETTEMPLATENAME, 2);
			dataNode.add(PCDATA, 2, templateName);
		}
		longName = zUser.getLongDbName(dbname);
		dataNode = savedir.add(TARGETLONGDBNAME, 2);
		dataNode.add(PCDATA, 2, longName);
		dataNode = savedir.add(STATUS, 2);
		dataNode.add(PCDATA, 2, status);
		dataNode = savedir.add(LOCK, 2);
		dataNode.add(PCDATA, 2, editInfo.lockKey);

		// The author is field 1352 of the record, else the user's autho value; AUTHOR is left out
		// when both are null or empty.
		author = extractField(newdir, 1352);
		if(author == null)
			author = (String)user.get("autho");
		if(author != null && !author.equals(""))
		{
			subdir = savedir.add(AUTHOR, 2);
			dataNode = subdir.add(NAME, 2);
			dataNode.add(PCDATA, 2, author);
		}
		// The title is the session's title, except for mcat, where extractMarcField joins the
		// subfields of MARC field 245.
		title = editInfo.minfo.title;
		if(dbname.equals("mcat"))
			title = extractMarcField(newdir, 245);  // MARC title field
		dataNode = savedir.add(IDENTIFIERTEXT, 2);
		dataNode.add(PCDATA, 2, title);
		dataNode = savedir.add(TARGETACCESSION, 2);
		// TARGETACCESSION holds the source record id, or "new" for a record not yet stored.
		if(!(editInfo.newRecord))
			targetId = editInfo.minfo.recid;
		else
			targetId = "new";
		dataNode.add(PCDATA, 2, targetId);
		// The native record is BER-encoded and then Base64-encoded so it can be carried as a
		// PCDATA string.
		BerString ber = new BerString(newdir);
		byte[] berRecord = ber.record();
		BASE64Encoder encoder = new BASE64Encoder();
		String encodedBer = encoder.encodeBuffer(berRecord);
		dataNode = savedir.add(RECORD, 2);
		dataNode.add(PCDATA, 2, encodedBer);
		if(user.out.traceOn(8))
			user.out.println("MSAVE:\nsavedir = " + savedir);
		return savedir;
	}

	/**
	 * Converts the edit tree to a directory and strips it against the template, returning null if
	 * nothing is left. Otherwise converts the result to native form and passes it through
	 * MantisXML.update.
	 */
	private DataDir extractRecord(EditSessionInfo editInfo)
	{
		MantisUtil mu = editInfo.xmltree.mu;
		DataDir newdir = new DataDir(9, 1);
		DataDir dir = mu.trans.toDir(editInfo.xmltree.getDoc());
		mu.trans.strip(mu.templatedir, dir, newdir, "");
		if(newdir.count() == 0)
			return null;
		newdir = MantisXML.toNative(newdir, editInfo.xmltree.native_dir, mu.templatedoc.getRoot(), mu.trans.tf, user, mu);
		newdir = MantisXML.update(newdir, mu.templatedoc.getRoot(), mu.trans.tf, user, mu);
		if(user.out.traceOn(8))
			user.out.println("MSAVE: final recdir = " + newdir);
		return newdir;
	}

	/**
	 * Scans the children of the record's first child for the first field with fieldTag and returns
	 * its first child's string, or null when no field matches.
	 */
	private String extractField(DataDir dir, int fieldTag)
	{
		String fieldValue = null;
		DataDir subdir = dir.child().child();
		while(subdir != null)
		{
			if(subdir.fldid() == fieldTag)
			{
				fieldValue = (subdir.child()).getString();
				break;
			}
			else
				subdir = subdir.next();
		}
		return fieldValue;
	}

	/**
	 * Finds the first top-level field with fieldTag and joins the strings of all its children
	 * after the first; returns an empty string when the field is absent.
	 */
	private String extractMarcField(DataDir dir, int fieldTag)
	{
		StringBuffer fieldValue = new StringBuffer();
		DataDir subdir = dir.child();
		while(subdir != null)
		{
			if(subdir.fldid() == fieldTag)
			{
				subdir = subdir.child();	// skip ind pos codes
				while(subdir.next() != null)
				{
					subdir = subdir.next();
					fieldValue.append(subdir.getString());
				}
				break;
			}
			else
				subdir = subdir.next();
		}
		return fieldValue.toString();
	}

	/**
	 * Hides the edit buttons, sets displayMethod to msaveconfirm and returns the prompt HTML. YES
	 * goes to MSAVE with confirmSave=true and the current action; NO goes to MEDIT with the
	 * previous action, or "display" when there is none.
	 */
	private StringBuffer confirmMsg()
	{
		StringBuffer sb = new StringBuffer();
		String prevAct = null;

		prevAct = (String)user.get("previousAction");
		if(prevAct == null || prevAct.equals(""))
			prevAct = "display";
		// unset constant buttons for editable styles
		unSetButton("cloneRecordButton");
		unSetButton("deleteButton");
		unSetButton("updateButton");
		unSetAllButton();
		user.put("displayMethod", "msaveconfirm");
		sb.append("<a name=\"anchor\"></a>");
		sb.append("<hr><center><font color=\"red\">");
		sb.append("Are you sure you want to ");
		sb.append("<b>save</b> this record to the local Save DB?</font>");
		sb.append("<br>\n");
		sb.append("<b><a href=\"/WebZ/MSAVE?&context;");
		sb.append(":editsessionid=" + editsessionid);
		sb.append(":confirmSave=true");
		sb.append(":module=MSAVE");
		sb.append(":action=" + action + "\">");
		sb.append("<b>YES</b></a>");
		sb.append("&nbsp;&nbsp;&nbsp;");
		sb.append("<a href=\"/WebZ/MEDIT?&context;");
		sb.append(":editsessionid=" + editsessionid);
		sb.append(":action=" + prevAct);
		sb.append("\">NO</a></b></center>");
		return sb;
	}
}

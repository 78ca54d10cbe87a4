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
import ORG.fenrotra.webz.Db;
import ORG.fenrotra.webz.WebZErrors;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.xml.om.Element;

import java.io.File;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>Title: MUPDATE.java</p>
 * <p>Description: MUPDATE class implements the UPDATE verb.
 * </p>
 */

public class MUPDATE
extends MVerb {

    /**
     * Constructor for MUPDATE
     */
    public MUPDATE() { super(); }
    
    /**
     * Constructor for MUPDATE
     */
    public MUPDATE(RequestManager r) { }
    
    // ------------------------------------------------------------------------
    //  Public methods
    // ------------------------------------------------------------------------
    
    
    /**
     * run the code for MUPDATE
     * 
     */
    @Override
    public void runit(RequestManager rMngr) {
        prunit(rMngr);
    }
    // ------------------------------------------------------------------------
    
    /**
     * runit: we change the action of the
     * widgets based on the url passed in.
     * 
     * @param rMngr RequestManager 
     * @param URLCmd String URL containing new action
     */
    public void runit(RequestManager rMngr, String URLCmd) {
        // The caller's widgets are set aside and put back after prunit, so the widgets parsed from
        // URLCmd apply only to this run.
        DataPairs savewidgets = rMngr.action.widgets;
        rMngr.action.init( URLCmd );
        prunit(rMngr);
        rMngr.action.widgets = savewidgets;
        
    }
    // ------------------------------------------------------------------------
    // Private methods
    // ------------------------------------------------------------------------
    
    /**
     * Posts the submit confirmation, or performs the update
     * once the user has confirmed.
     * 
     * @param rMngr
     */
    private void prunit(RequestManager rMngr) {
        // ----------------------------------------------------------------------
        String  method  = "MUPDATE.prunit()";
        // Posts the submit confirmation on the first pass. With confirm=true it cleans up DC
        // elements (except for mcat), runs the update and restores the buttons and display state.
        EditSessionInfo editInfo = null;
        // ----------------------------------------------------------------------
        //  Local vars
        // ----------------------------------------------------------------------
        String output = null;
        StringBuffer sb = new StringBuffer();
        String confirm = null;
        String prevAct = null;
        String module = null;
        ElementInfoObject eio = null;
        String dbname = null, next=null;

        // ----------------------------------------------------------------------
        //   call stdSetup()
        super.stdSetup(rMngr);
        
        user.out.println(1, method, "Enter method.");
        
        if (!widgets.contains("action")) {
                widgets.addElement("action", "update");
        }
        // the hooks run their Submit checks for the action "update"
        action = "update";
        
        // Misc setup  
        
		editInfo = initMUser();
		editInfo = setupEditSession( editInfo );
		if (editInfo == null) return;
		// A check failed (setupEditSession set action to "edit"): back to the edit form with the
		// hooks' messages and the header; nothing is stored and the record keeps its lock. The
		// record already holds the posted form, so MEDIT gets only the edit session (posted again
		// onto the fields the update checks left without values, a relabelled field's tag would
		// be added to the tag file).
		if (action.equals("edit")) {
			user.put("nestedHdrMsg", user.get("MantisHdrMsg"));
			rMngr.makeNext("/" + EDITCMD + ":editsessionid=" + editsessionid);
			return;
		}
		
		// The user's dbname wins; the session's dbname is used only when the user's is null or
		// empty.
		dbname=(String)user.get("dbname");
		if (dbname==null || dbname.equals("")) {
		    dbname = editInfo.dbname;
		}
		
        // Write authorization is checked per database. On failure a warning header is shown on the
        // display page and no update runs.
        if ( !accessClient.checkAutho("write", dbname, "db" ) ) {
            user.out.println(64, method,
                new StringBuilder("Failed Autho Check for dbname: ")
                .append(dbname).toString() );
            
            user.put( "MantisHdrMsg", 
                authWarnMsg( "Submit",  accessClient.autho()) );
            
            next = (String)style.get("pages", "display");  
            user.put("authFlag", true);
            rMngr.makeNext( next );
            
            return;
        }
  		
            user.put("authFlag", true);
  		
  		
  		// Set the proper button and navigate the proper next page
  		unSetButton("updateButton");
  		unSetButton("cloneRecordButton");
        unSetButton("deleteButton"); 
  		user.put("displayMethod", "DISPLAY");
  		
  		confirm = widgets.get("confirm");
		// Only the exact string "true" performs the update; anything else posts the confirmation.
		if ( confirm!=null && confirm.equals("true") ) {
			// Do not 'clean up' the DC if
			//  we are editing an mcat record
			if (!dbname.equals("mcat")) {
				// Clean up the DC elements before updating
				eio = 
					editInfo.xmltree.getElementInfo( 
							editInfo.xmltree.getDoc().getRoot(), false );	
				editInfo.xmltree.display( eio,"cleanUpDC");
			} 
			
			DataPairs msg = update(editInfo.xmltree.mu, editInfo);
			
			String rc = msg.get("rc");
			
			// if update is successful, we display the update 
			// message.
			if (rc.equals("0")) {		
				// When update completes successfully, we should remove the lock.
	        	releaseLock(editInfo);

				/*
				 *  added for import the metadata from file to the 
				 *  data base.
				 */
				if ( editInfo.importFile!=null && 
						!editInfo.importFile.getAbsolutePath().endsWith("imported") &&
						editInfo.importInfo!=null && 
						editInfo.importInfo.equals("isImport") ) {
					String importFileName = new StringBuilder(
							String.valueOf(editInfo.importFile.getAbsolutePath()))
							.append("_imported").toString();
					File importedFile = new File(importFileName);
					boolean imported = false;
					if (importedFile != null) {
						try {	
							// renameTo returns false on failure, and importInfo is then kept.
							imported = editInfo.importFile.renameTo( importedFile );
						}catch (SecurityException se) {
							se.printStackTrace();
							user.out.println(
									"File name can not be renamed because of the security reasion.");
						}			
					} else {
						user.out.println("importFile handle is null.");
					}
					if (imported) {
						editInfo.importInfo = null; 
						user.out.println("Import Record has been add to the database."+
								"The import file name is changed.");
					}
				} // end of handling the import record.
				// What we display as confirmation.
				user.put("nestedHdrMsg", msg.get("data"));

				// Update successful.  Remove the UPDATE button,
				//  change the action to 'display', and set the 
				//  edit session's 'isDirty' flag to false.
				unSetButton( "updateButton" );
				editInfo.setUpdate(false);
				// call setRecId() to refresh the record id
				editInfo.setRecId(user);

				// After an update, set the previousAction to display
				user.put("previousAction","display");
				// Action "display" routes the next page to MDISPLAY below.
				action = "display";
				setButton("updateButton");
				setButton("cloneRecordButton");
				setButton("deleteButton");	
				user.put("displayMethod", "DISPLAY");
			} else {
				// Not stored: the display page says why; the record keeps its lock and its changes.
				user.put("nestedHdrMsg", msg.get("data"));
				action = "display";
				setButton("updateButton");
				setButton("cloneRecordButton");
				setButton("deleteButton");
			}
			
		} else {            
			// Is this the first time through MUPDATE?
			//  Yes, then post confirmation screen and return
			prevAct = (String)user.get("previousAction");
	
			if (prevAct == null || prevAct.equals("")) {
				prevAct = "display";
			}
	
			// YES calls MUPDATE again with confirm=true; NO returns to MEDIT with the previous
			// action, or "display" when none was recorded.
			sb.append("<a name=\"anchor\"><hr><center>");
			sb.append("<font color=\"red\">");
			sb.append("Are you sure you want to <b>submit</b> ");
			sb.append("this record?<br>\n");
			sb.append("<a href=\"/WebZ/MUPDATE?&context;");
			sb.append(":editsessionid="+htmlEscape(editsessionid));
			sb.append(":confirm=true"+":action="+htmlEscape(action));
			sb.append("\"><b>YES</b></a>&nbsp;&nbsp;&nbsp;");
			sb.append("<a href=\"/WebZ/MEDIT?&context;");
			sb.append(":editsessionid="+htmlEscape(editsessionid));
			sb.append(":action="+htmlEscape(prevAct));
			sb.append("\"><b>NO</b></a></font></center>");
	
			// Get ElementInfoObject for the root.
			eio = editInfo.xmltree.getElementInfo( 
					editInfo.xmltree.getDoc().getRoot(), false );
	
			// Replace the displayed header with 'sb'
			editInfo.xmltree.displayHeader( eio, sb, action);
	
			user.put("nestedHdrMsg", sb.toString());
			action = "display";
			// updateconfirm travels in the MDISPLAY URL through the widget string.
			widgets.addElement( "updateconfirm", "true" );
		}
		
		// Any action other than "display" goes to the page named by the "bad" widget.
		if(action.equals("display")) {
			sb.setLength(0);
		    sb.append("/MDISPLAY?"+"editsessionid="+
		            (String)user.get("editsessionid"));
		    sb.append(":"+widgets.toString("=", ":", true));
		    rMngr.makeNext( sb.toString() );
		} else {
			String bad = widgets.get("bad");
			rMngr.makeNext(bad);
		}
		
		user.out.println(1, method, "Exit method.");
    }
	// ------------------------------------------------------------------------
	/**
	 * Description of mehtod update.
	 * 
	 * @param mu
	 * @param editInfo
	 * @return DataPairs msg
	 */
	protected DataPairs update(MantisUtil mu, EditSessionInfo editInfo) {
		// ------------------------------------------------------------------------
		String method = "MUPDATE.update";
		// ------------------------------------------------------------------------
		DataDir newdir = null;
		// Converts the edited XML tree into a native record in several steps. It converts to a
		// DataDir, strips it against the template, merges it with native_dir and applies
		// MantisXML.update. The result is handed to ESDbUpdate through "updaterecord" with
		// updateaction=replace. Any exception in these steps sets code 12 with WebZ error message
		// 86.
		DataDir dir = null;
		DataPairs msg = new DataPairs();
		Element root = editInfo.xmltree.getDoc().getRoot();
		Element el = null, group = null;
		String dbname = editInfo.dbname;
		try {
			newdir = new DataDir(9, 1);
			dir = mu.trans.toDir(editInfo.xmltree.getDoc());
			mu.trans.strip( mu.templatedir, dir, newdir, "" );
			newdir = MantisXML.toNative(newdir, editInfo.xmltree.native_dir, 
					mu.templatedoc.getRoot(),  mu.trans.tf, user, mu );
			// fields the template does not hold (it has no wildcard) stay as the record had them
			keepUntemplatedFields(newdir, editInfo.xmltree.native_dir, mu);
			newdir = MantisXML.update(newdir,  mu.templatedoc.getRoot(), mu.trans.tf, user, mu);
			user.put("updaterecord",newdir);
			widgets.addElement("updateaction", "replace");
			ESDbUpdate esUpd = new ESDbUpdate();
			esUpd.runit(rMngr);           
			
		} catch (Exception e) {
		    Log.out.println(method, "Failed setting up online update.");
		    e.printStackTrace();
			user.put( "code", 12 );
			user.put( "msg", WebZErrors.msg( 86 ) );
		} 

		// Code 0 produces the "Update completed" message; any other code produces the failure
		// message with that code.
		int errCode = user.getInt("code");

		if (errCode==0) {
		    msg.addElement("data",
		        "<a name=\"anchor\"></a><center><font color=\"green\"><b>Update completed</b></font></center>\n"
		    );
			msg.addElement("rc", "0");
			// a new record takes its data from the update response
			if (editInfo.newRecord) {
				String templateName = null;
				editInfo.raw_data = (DataDir)user.get("responseUpdateRecord");
				editInfo.setFromRawData(user, rMngr, templateName);
				editInfo.setRecId(user);
			}
			
			// Puts the date and time as a string into the global
			//   variable dbnameDateTime.
			String dateTime = new Date(System.currentTimeMillis()).toString();
			
			if (dateTime != null) {
				// The key is the dbname followed by "DateTime", for example "mcatDateTime"; a null
				// dbname gives "nullDateTime".
				MantisInit.putInGlobal(new StringBuilder(
						String.valueOf(dbname)).append("DateTime").toString(), dateTime);
			} else {
				Log.out.println(
						"date and time are not retrieve correctly. ");
			}						
			
			// reset editInfo: the record is the stored one now, no longer a working copy
			editInfo.setUpdate(false);
			editInfo.setNewRecord(false);
			editInfo.isSaved = false;
		} else {
		    String errMsg = (String)user.get("msg");
		    msg.addElement("data",
		        "<a name=\"anchor\"></a><center><font color=\"green\"><b>Update failed: </b><i>" +
		        errMsg + "( " + errCode + " )</i></font></center>\n"
		    );
			msg.addElement("rc", String.valueOf(errCode));
		}

		return msg;
	}
	// ------------------------------------------------------------------------
	/**
	 * findRecId locates the recordIdTag value in an update response message
	 * and resets the edit session data to that response when it is found.
	 * @param editInfo
	 */
	// -------------------------------------------------------------------------
	private void findRecId(EditSessionInfo editInfo) {
		// -------------------------------------------------------------------------
		Db db;
		// recordIdTag is a '/'-separated path of numeric tags. For example, "1/12" finds the first
		// sibling with fldid 1, then its child with fldid 12. Each token must parse as an int. The
		// session is reset only when the whole path matches.
		String recIdTag = null, templateName=null;
		DataDir rec4UpdReq, subdir;
		String tmp;
		// tag path to the recId in the update response;
		// values will be Strings; convert to ints when comparing in DataDir tree
		Vector vTag = new Vector(5);
		int tag = 0, cnt=0;
		boolean found=false;
		
		db = ZDb.get(editInfo.dbname);
		recIdTag = db.recordIdTag();
		rec4UpdReq = (DataDir)user.get("responseUpdateRecord");
		// nothing to do without a response record or a tag path
		if (rec4UpdReq == null || recIdTag == null) return;
		
		java.util.StringTokenizer st = new StringTokenizer(recIdTag, "/", false);
		while (st.hasMoreTokens()) {
			vTag.addElement(st.nextToken());	
		}
		subdir = rec4UpdReq.child();
		// walk the tree along the tag path
		while (!found && subdir != null) {
			cnt=0;
			tmp = ((String)vTag.elementAt(cnt)).trim();
			tag = Integer.parseInt(tmp);
			while (subdir != null && !found && cnt < vTag.size()) {
				if (subdir.fldid() == tag) {
					if (cnt == vTag.size()-1) {
						found = true;
						continue;
					}
					subdir = subdir.child();
					cnt++;
					tmp = ((String)vTag.elementAt(cnt));
					tmp = tmp.trim();
					tag = Integer.parseInt(tmp);
				} else {
					subdir = subdir.next();
				}
			}
		}
		if (found) {	
			// reset the edit session data to this update response
			editInfo.raw_data = rec4UpdReq;
			editInfo.setFromRawData(user, rMngr, templateName);
			editInfo.setRecId(user);
		}
	}
	// -------------------------------------------------------------------------
	/**
	 * Encodes the HTML special characters of a value placed in an attribute.
	 */
	private static String htmlEscape(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(s.length());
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
	// -------------------------------------------------------------------------
}

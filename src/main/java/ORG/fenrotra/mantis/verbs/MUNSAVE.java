package ORG.fenrotra.mantis.verbs;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.ecat.util.BASE64Decoder;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.mantis.EditSessionInfo;
import ORG.fenrotra.mantis.ElementInfoObject;
import ORG.fenrotra.mantis.MantisUtil;
import ORG.fenrotra.mantisbase.util.TagFile;

import java.io.IOException;

/**
 * Verb that restores or copies a saved record into a new edit session. The first pass posts a
 * confirmation header. The second pass, with confirmUnSave=true, decodes the saved record,
 * optionally deletes the save record, opens a new session and hands off to MEDIT.
 */
public class MUNSAVE 
extends MVerb {

	/**
     * Constructor for MUNSAVE
     */
    public MUNSAVE() { super(); }
    /**
     * Constructor for MUNSAVE
     */
    public MUNSAVE(RequestManager r) { }
    
    @Override
    public void runit(RequestManager rMngr) {
        prunit(rMngr);
    }
    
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
    
    /**
     * MUNSAVE: we post the unsave (copy or restore)
     * confirmation screen.  once the user confirms,
     * we remove the save record unless it is only
     * copied. Then we unsave the record into a new
     * edit session. Finally, we call MEDIT to edit
     * the unsaved record.
     */
    private void prunit(RequestManager rMngr) {
    	String method = "MUNSAVE.prunit()";
    	StringBuffer sb = new StringBuffer();
    	EditSessionInfo editInfo = null, newESI = null;    
        String next=null, dbname=null;
        String confirm, fDelete;
        
        //   call stdSetup()
        super.stdSetup(rMngr);
        
        user.out.println(1, method, "Enter method.");
        
        // A request without an action is treated as "unsave"; an action it already carries is
        // kept.
        if (!widgets.contains("action")) {
            widgets.addElement("action", "unsave");
        }
               
        editInfo = initMUser();
        editInfo = setupEditSession( editInfo );
        if (editInfo == null) return;
        
        // Check autho 
        //   if failed autho, then go to the 'bad' page or the display page
        if ( !accessClient.checkAutho(5) ) {
            user.out.println(64, 
                    method, "Failed Autho Check" );
            
            // A missing or empty "bad" widget falls back to the style's display page.
            next = widgets.get("bad");
            if (next == null || next.equals("")) {
                next = (String)style.get("pages","display");
                rMngr.makeNext(next);                
            } else {
                rMngr.makeNext(next);
            }
            
            user.out.println(1, method, "Exit method.");
            
            return;            
        }
        
        fDelete = widgets.get("delete");
        confirm = widgets.get("confirmUnSave");
        
		// Only the exact string "true" performs the unsave; a null or any other value posts the
		// confirmation screen instead.
		if ( confirm!=null && confirm.equals("true") ) {
			// initialize work objects
			DataDir newdir = null, dir = null, savedir = null;
			DataDir rec = new DataDir(9,1), dataNode=null;
			MantisUtil mUtil = null;
			TagFile tf = null;
			int RDFValue = 0, PCDATA = 1001;
			boolean newRec = false;
			String targetRecId=null, longDbName = null;
			
			if (user.out.traceOn(8)) {
				user.out.println("raw data = "+editInfo.raw_data);
			}
			
        	// data of the save record in ESI is BER encoded.
        	// Find the BER node before we lose the original data.
        	mUtil = MantisUtil.getInfo("save");
        	tf = mUtil.trans.tf;
        	// The tag numbers come from the "save" translation's tag file, so the initial PCDATA
        	// value of 1001 is always replaced here.
        	RDFValue = tf.getTagNum("RDF:Value");
			PCDATA = tf.getTagNum("PCDATA");
			
			savedir = editInfo.raw_data;
	    	// The 3025 node's PCDATA carries the Base64 text of the saved BER record; it is read
	    	// from raw_data before the session is cleared below.
	    	dataNode = savedir.find(MSAVE.RECORD); 
	    	String encodedBer = dataNode.getData(PCDATA);
	    	
    		// decode the Ber data
			BASE64Decoder decoder = new BASE64Decoder();
			byte[] berRecord = (byte[])null;
			try {
			    berRecord = decoder.decodeBuffer(encodedBer);
			} catch (IOException e) {
				System.out.println("decode failed");
			}
	    	
		    BerString ber = new BerString(berRecord);
		    DataDir tmpDir = new DataDir(ber);
	    	
		    // rec is a fresh wrapper, so its child after the add is the decoded record's own top
		    // node, and that node becomes the restored record.
		    rec.add(tmpDir);
		    
		    // Get the nested doc to update.
		    if ( rec != null) {
		    	rec = rec.child();
		    }
		    if ( rec != null) {
		    	user.out.println("MUNSAVE nested rec = "+rec);
			}
		    // get the nested doc's db name
	        dataNode = savedir.find(MSAVE.TARGETDBNAME); 
			dbname = dataNode.getData(PCDATA);
			
			// get the original recId for the target of saved record. 
			// If the original recId for the target of saved record is 
			//	 "new", then it is a new record. Otherwise, we do an update.
			dataNode = savedir.find(MSAVE.TARGETACCESSION); 
			// The match is a case-insensitive substring test, so "NEW" and "new123" both mark a
			// new record.
			targetRecId = dataNode.getData(PCDATA).toLowerCase();
			if (targetRecId.indexOf("new")!=-1) {
				newRec = true;
			}
			// Get the long db name for message display purpose. 
			dataNode = savedir.find(MSAVE.TARGETLONGDBNAME); 
			longDbName = dataNode.getData(PCDATA);
			
			// Only a delete value of "false" (any case) copies. A null or any other value
			// restores, which deletes the save record.
			if (dbname != null && ((fDelete != null && !fDelete.equalsIgnoreCase("false")) ||
					fDelete == null)) {
				MDELETE mDelete = new MDELETE();
				//  set the 'confirm' parm to true
		        widgets.removeAll("confirm");
		        widgets.addElement("confirm", "true");
		        
		        if (user.out.traceOn(8))
		            user.out.println("MUNSAVE: deleting save record = "+
		                editInfo.minfo.recid);
		        
		        // Obtain recid lock
		        if ( !getLock(editInfo, editTimeout, "Unsave") ) {
					Log.out.println("MUNSAVE: Error unable to lock record for deleting");
					user.out.println(1, method, "Exit method.");
					return;
				}
		        mDelete.runit(rMngr);
		           
		        if (user.out.traceOn(8))
		            user.out.println("MUNSAVE: deleting completed");
		        
		       //  Reset the widget
				widgets.removeAll("confirm"); 
			}else {
			    if (user.out.traceOn(8)) {
			    	user.out.println("MUNSAVE: copying saved record = "+editInfo.minfo.recid);
			    }
			}
			
			// Restore into the target db found in the raw data tree. 
			if (dbname != null) {
				if (user.out.traceOn(8))
					user.out.println("MUNSAVE dbname = "+dbname);
				
				// set the value of widgets
		        user.put( "dbname", dbname);     
		        user.put("displaydbname", dbname);
		        
		        // Reset the existing editsessioninfo
		        editInfo.doingUpdate = false;
		        editInfo.newRecord = false;
		        editInfo.dbname = null;
				
		        editInfo.clean();
		        editInfo.remove(user);
		        
		        // These widgets still hold the old session's values. They are dropped so the
		        // widget string appended to the MEDIT URL carries only the new session, and
		        // "delete" does not repeat.
		        widgets.removeAll("editsessionid");
				widgets.removeAll("recno");
				widgets.removeAll("resultset");
				widgets.removeAll("delete");
				
				// change the editsessionid
				widgets.removeAll("dbname");
				widgets.removeAll("displaydbname");
				user.remove("editsessionid");
				
				// Create a new temporary edit session
				editsessionid = String.valueOf(System.currentTimeMillis());
				user.put("editsessionid", editsessionid);
				widgets.addElement("editsessionid", editsessionid);
				
				widgets.addElement("dbname", dbname);
				widgets.addElement("displaydbname", dbname);
				
				templateName = null;
				EditSessionInfo.putEditSessionID(editsessionid, user, templateName);

				user.out.println(1, method, "Begin nested init");				
		        
		        // rec serves as both save_data and raw_data of the new session and is marked
		        // saved.
		        newESI = EditSessionInfo.getEditSessionInfo(editsessionid, user);
				newESI.save_data = rec;
				newESI.raw_data = rec;
				newESI.isSaved = true;
				newESI.editsessionid = editsessionid;				
				// A target id without "new" marks the restore as an update of an existing record;
				// otherwise it is a new record.
				if (!newRec) {
					newESI.setNewRecord(false);
					newESI.didUpdate = true;
				}else {
					newESI.setNewRecord(true);
				}
				newESI = initMUser();
				newESI = setupEditSession( newESI );
				
	            // Set the Elements, attributes with tags
				newESI.setFromRawData(user, rMngr, templateName);
	            
				// clear the result set position and the update flag
	            newESI.resultset = null;
	            // The restored record has no result-set position and starts with the update flag
	            // cleared.
	            newESI.recno=null;
			    newESI.setUpdate(false);
			    newESI.setRecId(user);
			    
			    user.out.println(1, method, "end nested init");
			    
			    sb.setLength(0);
				sb.append("<a name=\"anchor\"><hr><center>");
				sb.append("<font color=\"green\">"); 
				sb.append("Record was successfully <b>restored</b>!"+
				"</font></a>\n");
				user.put("nestedHdrMsg", sb.toString());
				
				setButton("updateButton");
				user.put("authFlag", true);
	            user.put("editFlag", true);
			    
				sb.setLength(0);
				// The URL uses ':' between pairs, as in
				// "/MEDIT?editsessionid=<id>:dbname=<db>:...".
				sb.append("/MEDIT?"+"editsessionid="+
						(String)user.get("editsessionid"));
				sb.append(":"+widgets.toString("=", ":", true));
				stdClose(newESI);
				next = sb.toString();
				rMngr.makeNext(next);
				user.out.println(1, method, "Exit method.");
				return;
			}
			else {
				// there is no dbname found in the tree 
				sb.setLength(0);
				sb.append("<a name=\"anchor\"><hr><center>");
				sb.append("<font color=\"red\">");
				sb.append("This save record misses target dbname! </a>\n");
				
				user.put("MantisHdrMsg", sb.toString());
				
				next = (String)style.get("pages", "display");
				
				unSetButton("displayButton");  
				rMngr.makeNext(next);
				
				user.out.println(1, method, "Exit method.");
				return;
			}
		}// end if confirm!=null && confirm.equals("true")
		
        // Is this the first time through MUNSAVE?
        //  Yes, then post confirmation screen and return
        ElementInfoObject eio = null;
        // First pass: the header asks for confirmation and the record is shown on the display
        // page.
        sb = confirmMsg(fDelete);
        
        // Get ElementInfoObject for the root.
        eio = 
            editInfo.xmltree.getElementInfo( 
            		editInfo.xmltree.getDoc().getRoot(), false );
        
        // Replace the displayed header with 'sb'
        editInfo.xmltree.displayHeader( eio, sb, action);
        
        user.put("MantisHdrMsg", sb.toString());
        action = "display";
        next = (String)style.get("pages", "display");
        
        // request Mantis to display the page 
        rMngr.makeNext("/WebZ/" + next 
                +"?&editsessionid="+ editsessionid +"&&context;"
        );
        
        user.out.println(1, method, "Exit method.");
        
        return;	    	
    }
    
    /** confirmMsg
     * Display the Unsave page.
     * @param fDelete: flag=true for restore; flag=false for copy.
     */
    private StringBuffer confirmMsg(String fDelete) {
        // Builds the unsave confirmation header. YES returns to MUNSAVE with confirmUnSave=true
        // and the same delete value; NO returns to MEDIT with the previous action. Only a delete
        // value of "false" (any case) means copy. A null value is written as "delete=null", which
        // the second pass treats as a restore.
        StringBuffer sb = new StringBuffer();
        String prevAct = null;
        
        prevAct = (String)user.get("previousAction");
        
        // With no recorded previous action, NO goes back to "display".
        if (prevAct == null || prevAct.equals("")) {
            prevAct = "display";
        }
        
        // It seems redundant here, but we want to be sure that updateButton
        //  is not displayed.
        unSetButton("cloneRecordButton");
        unSetButton("deleteButton");
        unSetButton("updateButton");
        
        unSetAllButton();
        
        user.put("displayMethod", "unsaveconfirm");
        
        // YES links back to MUNSAVE with the confirmation set
        sb.append("<a name=\"anchor\"></a>");
        sb.append("<hr><center><font color=\"red\">");
        sb.append("Are you sure you want to ");   
        
        if (fDelete != null && fDelete.equalsIgnoreCase("false"))
        	sb.append("<b>copy</b> this record to the target DB for editing?</font>"); 
        else
        	sb.append("<b>restore</b> this record to the target DB for editing?</font>"); 
        
        sb.append("<br>\n");
        
        sb.append("<b>"+"<a href=\"/WebZ/MUNSAVE"+
                  "?&context;");
        sb.append(":editsessionid="+htmlEscape(editsessionid));                
        sb.append(":confirmUnSave=true");
        sb.append(":delete="+htmlEscape(fDelete));
        sb.append(":action="+htmlEscape(action)+"\" ");
        sb.append("><b>YES</b></a>");
        sb.append("&nbsp;&nbsp;&nbsp;");
        
        sb.append("<a href=\"/WebZ/MEDIT"+
                "?&context;");
        sb.append(":editsessionid="+htmlEscape(editsessionid));
        sb.append(":action="+htmlEscape(prevAct));
        sb.append("\">NO</a></b></center>"); 
        
        return sb;
    }

    /**
     * Encodes the HTML special characters of a value placed in an attribute.
     */
    private static String htmlEscape(String s) {
        // A null value stays null, and concatenation then writes it as the text "null". For
        // example, a"b<c becomes a&quot;b&lt;c.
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

}

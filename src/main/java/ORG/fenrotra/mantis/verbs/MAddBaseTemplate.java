package ORG.fenrotra.mantis.verbs;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.mantis.EditSessionInfo;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Document;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.XMLOutputStream;

/**
 * Starts an edit session on the current record, then merges the stored constant data for the form
 * or template into it.
 */
public class MAddBaseTemplate extends MVerb{
	public MAddBaseTemplate()
    {
	}

	public MAddBaseTemplate (RequestManager rMngr)
    {
	}

	/**
	 * Applies the base template to the record being edited.
	 * 
	 * @param rMngr
	 */
	public void runit (RequestManager rMngr)
    {
		prunit (rMngr); 
	}

	/**
	 * Applies the base template using the given command string;
	 * the request's widgets are restored afterwards.
	 * 
	 * @param rMngr
	 * @param URLCmd
	 */
	public void runit (RequestManager rMngr, String URLCmd){
		// init replaces the widgets with those parsed from URLCmd. The caller's widgets are put
		// back afterwards.
		DataPairs savewidgets = rMngr.action.widgets;
		 rMngr.action.init(URLCmd);
		 prunit(rMngr);
		 rMngr.action.widgets = savewidgets;		
		}
	

	private void prunit(RequestManager	rMngr)
    {
		String		method = "MAddBaseTemplate.runit()";
		String		catpage = null;
		String		next="";
		EditSessionInfo editInfo = null;
		String MARCform = null;
	  	action = "addBaseTemplate";
		super.stdSetup(rMngr);
		if (widgets != null)
			MARCform = widgets.get ("form");
	  	if (MARCform != null){
			user.put ("MARCform", MARCform);
			}
		super.stdSetup(rMngr);
		user.out.println(1, method, "Enter method.");
		editInfo = initMUser();
		editInfo = setupEditSession(editInfo);
		if (editInfo == null) return;
		// A form in the request is used only when the session has none. Otherwise the session form
		// wins and is written back to the user.
		if(editInfo.xmltree.mu.MARC) { // Not Dublin Core
			if (MARCform != null && editInfo.MARCform == null)
				editInfo.MARCform = MARCform;
			else	
			MARCform = editInfo.MARCform;
		  	user.put ("MARCform", MARCform);
		} else { // Dublin Core
			user.remove("MARCform");
		}
		//Authorization (Autho) check
		if(!accessClient.checkAutho(3)){
			System.out.println("Failed Autho Check");
			next = widgets.get("bad");
			if(next != null && !next.equals("")) {
				rMngr.makeNext (next); // in case of Autho failure
			}else {
				next = (String)style.get("pages","display");
				rMngr.makeNext (next);
			}
			return;
		}

		// Processing goes on below even when the lock fails. In that case only the display hooks
		// run, with esi present in user for just their duration.
		if (getLock(editInfo, editTimeout,"Edit")){
			String output = makeBody (1,editInfo);			
			user.put("previousAction","editTextArea");
			setButton("updateButton");
			unSetButton("MARCEditButton");
			editInfo.setUpdate (true);
			user.put ("displayMethod", "EDIT");
			user.put ("editFlag", true);
			user.put ("previousAction", "edit");
			next = widgets.get ("next");
			if (editInfo.xmltree.displayWrapper)
	  			user.put ("output", "<table>\n"+output+"\n</table>\n");
			else
	  			user.put ("output", output);
	  	}else {
			System.out.println("MAddBaseTemplate: get lock failed");
			action="display";  // failed to get lock
			user.put ("esi",editInfo);		
			editInfo.xmltree.doHooks (action);
			user.remove ("esi");
			next = (String)style.get("pages","display");
	  	}
	
		DataDir newdir = new DataDir ( 9, 1);

		DataDir dir = editInfo.xmltree.mu.trans.toDir(editInfo.xmltree.getDoc());
		editInfo.xmltree.mu.trans.strip (editInfo.xmltree.mu.templatedir,
			dir, newdir, "");
		newdir = MantisXML.toNative (newdir, editInfo.xmltree.native_dir,
			editInfo.xmltree.mu.templatedoc.getRoot(), 
			editInfo.xmltree.mu.trans.tf, user, editInfo.xmltree.mu);

		/* Add the constantData if it exists.
		 * The key is built from the dbname and the MARC form
		 * (MARC) or the template name (otherwise).
		 */
		DataDir mdir = null;
		String constantDataKey=null;
		// The key is dbname + ":constant_dir:" + form, for example "<dbname>:constant_dir:BLN".
		if (editInfo.xmltree.mu.trans.getMARC()) {
			if (editInfo.MARCform != null && !editInfo.MARCform.equals(""))
				constantDataKey = editInfo.xmltree.mu.dbname+":constant_dir:"+
							editInfo.MARCform;
			else { // fall back to the BLN form
				// Only this BLN fallback sets MARCform to BLN and runs the beforeAddBaseTemplate
				// hooks.
				editInfo.xmltree.user.put ("MARCform", "BLN");
				constantDataKey = editInfo.xmltree.mu.dbname+":constant_dir:"+
							"BLN";
				editInfo.xmltree.doHooks("beforeAddBaseTemplate");
			}
		} else {
			constantDataKey = (String)editInfo.xmltree.mu.data.get("constantDataKey");
			if (constantDataKey == null || constantDataKey.equals("")){
				constantDataKey = editInfo.xmltree.mu.dbname+":constant_dir:"+
							editInfo.xmltree.mu.templateName;
			}
			
		}
		// On first use an empty directory is created and cached under the key, so later requests
		// find the same object.
		if(user.get(constantDataKey) == null){
			mdir = new DataDir(0,1);
			user.put(constantDataKey,mdir);
			}else{
			mdir = ((DataDir)user.get(constantDataKey));
			}

		user.out.println(64,method,"found constant data for key ="+constantDataKey);
		user.out.println(64,method,"the constantData dir ="+mdir.toString());

		
		
		user.remove("dobasemerge");
		// The hooks receive the clone, not the directory cached under the key.
		DataDir dtmp = (DataDir) mdir.clone();
		// run the constant data hooks
		// if return is false, don't do the merge
		if(MantisXML.doConstantDataHooks(dtmp, newdir,
			editInfo.xmltree.mu.templatedoc.getRoot(),
			editInfo.xmltree.mu.templateName, user)
				&& dtmp != null &&
				dtmp.child() != null){
				DataDir child = dtmp.child();
				while (child != null){
					newdir.add((DataDir)child.clone(false));
					child = child.next();
					}
			}
		// Element 0 is the record directory and element 1 is the new native directory.
		DataDir[] ary = MantisXML.fromNative(newdir,
			editInfo.xmltree.mu.templatedoc.getRoot(),
			editInfo.xmltree.mu.trans.tf, user,editInfo.xmltree.mu);
		newdir = ary[0];
		editInfo.xmltree.native_dir = ary[1];

		Document xmldoc = new Document();
		Element root = xmldoc.createElement(0, editInfo.xmltree.mu.trans.recordSeparator);
		xmldoc.setEncoding("ASCII");
		xmldoc.setOutputStyle(XMLOutputStream.PRETTY);
		xmldoc.addChild(root, null);
		editInfo.xmltree.mu.trans.merge (
			editInfo.xmltree.mu.templatedoc.getRoot(),
			newdir, xmldoc.getRoot(), xmldoc);
		
		editInfo.xmltree.setDoc(xmldoc);
		editInfo.xmltree.doHooks ("afterAddBaseTemplate");
		// next comes from the widgets after a successful lock, the display page after a failed one;
		// otherwise the edit page is used.
		if(next != null && !next.equals("")) {
			rMngr.makeNext (next);
		} else {
			next = (String)style.get("pages","edit");
			rMngr.makeNext (next);
			}
		stdClose (editInfo); 
		unSetButton("editButton");

		user.out.println(1, method, "Exit method.");


		}
	}

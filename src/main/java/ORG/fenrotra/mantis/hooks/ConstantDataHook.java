/*
 * Builds, caches and applies a record of constant field values taken from the template named by
 * the "constantxml" setting. run derives a cache key from the database and template names. When
 * the user table holds nothing under that key, or the template cache reports a new instance, run
 * calls createConstantDataFromTemplate, which turns the template's top-level elements into a
 * DataDir stored under that key. doConstantData later merges such a DataDir into the current
 * record: it first deletes fields the constants replace, then puts the constant fields in front,
 * as the apply rule allows.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.mantis.TemplateCache;
import ORG.fenrotra.mantisbase.util.TagFile;
import ORG.fenrotra.xml.om.Element;

import java.util.Enumeration;
import java.util.Hashtable;

public class ConstantDataHook extends MantisHook {

	public ConstantDataHook( ) {
		processChildren = true;
		noDisplay = true;
	}

	@Override
	public boolean run(String action, Element el, MantisXML xmltree) {
		String ctemplate = (String)xmltree.mu.data.get("constantxml");
		TemplateCache tc = null;
		String key = null;
		DataDir constants = null;
		
		// The same key format is built in createConstantDataFromTemplate, so run finds what the
		// builder stored; database "cat" with template "dc" gives "cat:constant_dir:dc".
		key = xmltree.mu.dbname+":constant_dir:"+xmltree.mu.templateName;
		Log.out.println(64, "ConstantDataHook: run(), looking for consantdata_dir key ="+key);
		
		if (ctemplate != null) {
			tc = TemplateCache.get(ctemplate, false, false);
		}
		
		/* 
		 check to see if a constant template exists.  If no, return
		 use the emptyDataDir as a place holder so that there is no
		 error
		 */
		if (constants == null && ctemplate == null) {
			// Without a constant template, an empty DataDir is still stored so lookups by this key
			// find a dir rather than null. constants is always null at this point, so only
			// ctemplate decides this branch.
			DataDir dir = new DataDir(0, 1);
			xmltree.user.put(key, dir);
			Log.out.println(64, "no constant xml is found!, put a empty dir as constant data");
			return isError();
		}
		
		constants = (DataDir) xmltree.user.get(key);
		
		//for each new instance of the template, create a new constant data
		if (constants == null || tc.newInstance == true){
			 createConstantDataFromTemplate(xmltree);
			 Log.out.println(64, "can't find constantData, creating one! ");
				
		} else {
			Log.out.println(64, "found constant_dir in user = "+constants.toString());
		}
		
		return isError();
	}

	public boolean createConstantDataFromTemplate(MantisXML xmltree) {
		String ctemplate = (String)xmltree.mu.data.get("constantxml");
		TemplateCache tc = TemplateCache.get(ctemplate, false, false);
		TemplateCache tco = TemplateCache.get(ctemplate);
		String key = xmltree.mu.dbname+":constant_dir:"+xmltree.mu.templateName;
		
		int colon = -1;
		String tagName = null, mainElement = null;
		Element c_root = tco.templatedoc.getRoot();
		xmltree.getDoc().getRoot();
		DataDir constant_dir = null;;
		TagFile tf = xmltree.mu.trans.tf;
		
		Log.out.println(64, "ConstantDataHook: createConstantFromTemplate", "ctemplate ="+ctemplate);
		
		constant_dir = new DataDir(0,1);
		
		// Tag names are mapped to numbers through the TagFile held by mu.trans. Each field,
		// qualifier and scheme node carries its value in a PCDATA child.
		int qualifierTag = tf.getTagNum("DC:Qualifier");
		int schemeTag = tf.getTagNum("DC:Scheme");
		int PCDATATag = tf.getTagNum("PCDATA");
		
		Enumeration e = c_root.getElements();
		while (e.hasMoreElements()) {
			Element el_tmp = (Element) e.nextElement();
			tagName = el_tmp.getTagName().toString();
			int dataTag = tf.getTagNum(tagName);
			String e_val = MantisXML.getValue(el_tmp);
			// For a root child DC:Title with a DC:Qualifier child, this adds a node tagged with
			// DC:Title's number that holds the element's value. The qualifier step below then
			// nests its own node with a PCDATA value under it.
			DataDir dataNode = constant_dir.add(dataTag, 2);
			dataNode.add(PCDATATag , 2, e_val);

			/*qualifier*/
			Element qel_tmp = null;
			qel_tmp = MantisXML.findChild(el_tmp, "DC:Qualifier");
			
			if (qel_tmp != null) {
				String q_val = MantisXML.getValue(qel_tmp);
				DataDir subdir = dataNode.add(qualifierTag, 2);
				subdir.add(PCDATATag , 2, q_val);
			}

			Element sel_tmp = null;
			sel_tmp = MantisXML.findChild(el_tmp, "DC:Scheme");
			
			if (sel_tmp != null) {
				String s_val = MantisXML.getValue(sel_tmp);
				DataDir subdir = dataNode.add(schemeTag, 2);
				subdir.add(PCDATATag , 2, s_val);
			}
		}
		
		// The key is also recorded under "constantDataKey" in mu.data. The method always returns
		// false.
		xmltree.user.put(key, constant_dir);
		xmltree.mu.data.put("constantDataKey", key);
		
		Log.out.println(64, "ConstantDataHook: createConstantFromTemplate", ", constantData created, put it into user:"+key+" =\n"+constant_dir.toString());
		return false;
		
	}
	
	/*apply constant data on top of current data
	 */

	@Override
	public boolean doConstantData(DataDir constantDataDir, 
	                              DataDir currentDataDir, 
	                              String  templateName, 
	                              Hashtable user) {
		
		String chkval = null;
		DataDir chks = null;
		
		//really add everything from constant data?
		// we skip 0, 1, 7, 8
		for(int i=0;i<10;i++) {
			if (i == 0 || i == 1 || i == 7 || i == 8)
				continue;
			chkval = null;
			chks = constantDataDir.find(i);
			if (chks != null) {
				if (chks.child() != null) {
					chkval = chks.child().getUTFString();
				} else {
					chkval = chks.getUTFString();
				}
			}
			if (chkval != null)
				chkval = chkval.trim();
			else
				chkval = "";
			if (!chkval.equals(""))
				chks = currentDataDir.find(i);
			if (chks != null) {
				chks.delete();
			}
		}
		
		// The default rule is "wholeRecord". The user table's "applyConstantDataRule" can replace
		// it only for a null, "default" or marc (any case) template.
		String applyConstantDataRule = "wholeRecord";
		if (templateName == null || templateName.equals("default") ||
		    templateName.equalsIgnoreCase("marc")) {
			String tmp = (String)user.get("applyConstantDataRule");
			if (tmp != null) {
				applyConstantDataRule = tmp;
			}
		}
		
		if (constantDataDir==null || constantDataDir.child() == null) {
			return false;
		}
		
		// Constant fields are inserted at positions 0, 1, 2 and so on, ahead of existing ones. Ids
		// 0 and 8 count as fixed and are skipped under "variableFieldsOnly"; others are skipped
		// under "fixedFieldsOnly". For example, ids 0, 3 and 5 under "fixedFieldsOnly" add only id
		// 0, at position 0.
		int offset = 0;
		for (DataDir tempDir = constantDataDir.child(); tempDir != null; tempDir = tempDir.next()) {
			if (tempDir.fldid() == 0 || tempDir.fldid() == 8) {// fixed fields
				if (!applyConstantDataRule.equals("variableFieldsOnly")) {
					currentDataDir.add((DataDir) tempDir.clone(false) , offset++);
				}
			} else {// variable fields
				if (!applyConstantDataRule.equals("fixedFieldsOnly")) {
					currentDataDir.add((DataDir) tempDir.clone(false) , offset++);
				}
			}
		}
		
		//rebuild the child list from a copy of the current data
		DataDir newDir = (DataDir) currentDataDir.clone();
		for (DataDir tempDir = currentDataDir.child(); tempDir != null;) {
			// The successor is read before delete so the walk can go on after the node is
			// unlinked.
			DataDir tempDir2 = tempDir.next();
			tempDir.delete();
			tempDir = tempDir2;
		}
		for (DataDir tempDir = newDir.child(); tempDir != null; tempDir = tempDir.next()) {
			currentDataDir.add((DataDir) tempDir.clone(false));
		}
		
		return false;
	}
}

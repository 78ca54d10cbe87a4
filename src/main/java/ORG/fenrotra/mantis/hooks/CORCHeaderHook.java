/*
 * Builds the submit confirmation shown in place of the record header when the action is "update".
 * A blank record gets only a refusal and a link back to the previous edit action. Otherwise it
 * gets a pulldown of statuses from the style table's StatusList source, preselected from this
 * institution's local CORC:Status value. Yes/No links naming the target database and a
 * background-build checkbox follow. isBlank decides between the two by inspecting the root
 * element's children.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.mantis.EditSessionInfo;
import ORG.fenrotra.mantis.ElementInfoObject;
import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisInit;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;

import java.util.Vector;

public class CORCHeaderHook extends MantisHook {
	public CORCHeaderHook() {
		processChildren = true;
	}
	
	/**
	 * On "update", replaces the header with the submit confirmation,
	 * including the status pulldown and the target database.
	 */
	public String displayHeader(String action,
			ElementInfoObject eio,
			MantisXML xmltree,
			boolean editable,
			boolean templateEditor,
			StringBuffer buf,
			String id		// not used
	) {
		// The links back to the editor reuse previousAction as their action.
		String	prevAct = (String)xmltree.getEntity("previousAction");
		String	editsessionid = (String)xmltree.getEntity("editsessionid");
		EditSessionInfo	esi;
		esi = EditSessionInfo.getEditSessionInfo(editsessionid, xmltree.getUser());

		StyleTable	style = (StyleTable)xmltree.getEntity("StyleTable");
		String		src = (String)style.get("StatusList", "source");
		if(action.equals("update")){
			// On update, the header text built so far is discarded and replaced by the
			// confirmation.
			buf.setLength(0);
			if(isBlank(xmltree)){
				buf.append("\n<center>\n");
				buf.append("<hr>\n<font color=red size=2 face=\"Arial\">A blank record " +
					"cannot be submitted.<br>");
				buf.append("<a href=\"/WebZ/UpdateXML?" +
						"&context;:editsessionid=" + editsessionid +
						":action=" + prevAct + "\">Return to the View/Edit " +
						"page</a></font>.\n</center>");
			}
			else{
				Vector v = MantisInit.handleList(src);
				int size = v.size();
				if(size > 0) {
					buf.append("\n<center>\n");
					buf.append("After successful submission of this record, the status should be set to: ");
					buf.append("<input type=hidden name=confirmUpdate value=true>\n");
					Element eltmp = xmltree.getElement(eio.self, "CORC:Status");
					// Status comes from the local data matching the institutionCode entity. With
					// none it stays empty, which preselects Complete.
					Element localstatus_el = HookUtil.findLocalDataFor(eltmp,
						(String)xmltree.getEntity("institutionCode"), xmltree, false
					);
					String status = "";
					if (localstatus_el != null) {
						status = MantisXML.getValue(localstatus_el, "CORC:StatusValue");
					}
					// The select is named by the CORC:Status element id, so the chosen status is
					// posted as that field.
					buf.append("<select name=\"" + xmltree.getElementID(eltmp) + "\">\n");
					// Complete is preselected when there is no status. Private and
					// Private-Harvested are listed only for new records or when already the
					// current status, and other entries are selected on an exact match. Entry
					// names match ignoring case, but status comparisons are exact. Example: an
					// existing record with status "Private" lists Private selected and omits
					// Private-Harvested.
					for(int i=0; i<size; i++) {
						String entry = (String)v.elementAt(i);
						if(entry.equalsIgnoreCase("Complete")&& status.equals("")) {
							buf.append("   <option value=\"" + entry + "\" selected>" +
								entry + "</option>\n");
						} else if (entry.equalsIgnoreCase("Private")) {
								if (esi.newRecord == true || status.equals("Private")) {
									if(status.equals(entry)) {
										buf.append("   <option value=\"" + entry + "\" selected>" +
											entry + "</option>\n");
									}
									else {
										buf.append("   <option value=\"" + entry + "\">" +
											entry + "</option>\n");
									}
								}
						} else if (entry.equalsIgnoreCase("Private-Harvested")) {
								if (esi.newRecord == true || status.equals("Private-Harvested")) {
									if(status.equals(entry)) {
										buf.append("   <option value=\"" + entry + "\" selected>" +
											entry + "</option>\n");
									}
									else {
										buf.append("   <option value=\"" + entry + "\">" +
											entry + "</option>\n");
									}
								}							
			
						} else {
							if(status.equals(entry)) {
								buf.append("   <option value=\"" + entry + "\" selected>" +
									entry + "</option>\n");
							}
							else {
								buf.append("   <option value=\"" + entry + "\">" +
									entry + "</option>\n");
							}
						}	
						
					}
					buf.append("</select><br>\n");
				}
				// display database being used.  
				String system = (String)xmltree.getEntity("systemtype");
				// An unknown or missing systemtype leaves the placeholder in the database label.
				String systemName = "????";
				if(system != null) {
					if(system.equals("CORCDEV")) {
						systemName = "<i>development</i>";
					} else if(system.equals("CORCPRACTICE")) {
						systemName = "<i>practice</i>";
					
					} else if(system.equals("CORCSTABLE")) {
						systemName = "<i>stable</i>";
					} 
				}
				// Yes sets myaction to update and submits form f, while No returns to the editor
				// without submitting.
				buf.append("<b>Select " +
						"<a href=\"javascript:document.f.myaction.value='update';document.f.submit()\">Yes</a>" +
						" to submit record to the " + systemName + " database<br>\n");
				buf.append("Select <a href=\"/WebZ/UpdateXML?" +
						"&context;:editsessionid=" + editsessionid +
						":action=" + prevAct + "\">No</a> to " +
						"return to the Edit page</b>\n</center>");
				buf.append("<center><p><input type=checkbox name=BackgroundBuild checked>Do not wait " +
						"for on-line update to complete.</center>\n");
			}
		}
		// Always returns null. On update the output is carried in buf, and other actions leave buf
		// unchanged.
		return null;
	}
	/**
	 * Reports a record as blank unless the DublinCore or MARC checks below find data. Roots of any
	 * other type always count as blank.
	 */
	private boolean isBlank(MantisXML xmltree) {
		boolean blank = true;
		Element elem = xmltree.getDoc().getRoot();
		String tagData = "";
		
		int total = elem.numElements();
		String tagName = elem.getTagName().toString();
		
		if(tagName.startsWith("DublinCore")) {
			// For DublinCore roots, the RDF:Value of each DC: child is read, and the loop stops at
			// the first one that yields data.
			for(int i=0; i<total; i++) {
				Element child = elem.getChild(i);
				if(child != null) {
					tagName = child.getTagName().toString();
					if(tagName.startsWith("DC:")) {
						child = MantisXML.findChild(child, "RDF:Value");
						if(child != null) {
							tagName = child.getTagName().toString();
							tagData = MantisXML.getValue(child, tagName);
						}
					}
				}
				if(tagData != "") {
					blank = false;
					break;
				}
			}
		}
		else if(tagName.startsWith("MARC")) {
			for(int i=0; i<total; i++) {
				Element child = elem.getChild(i);		
				if(child != null) {
					tagName = child.getTagName().toString();
					if(tagName.startsWith("MANTIS:Group")) {
						// a MARC record is not blank once any group has a Tag001 value
						int k = child.numElements();
						for(int j=0; j<k; j++) {
							Element temp = child.getChild(j);
							if(temp != null) {
								temp = MantisXML.findChild(temp, "MARC:Tag001");
								if( temp != null) {
									temp = MantisXML.findChild(temp, "RDF:Value");
									if(temp != null) {
										tagName = temp.getTagName().toString();
										tagData = MantisXML.getValue(temp, tagName);
										if(tagData != "") {
											blank = false;
											return blank;
										}
									}
								}
							}
						}
					}
				}
			}
		}			
		return blank;
	}
}

/*
 * Renders an element that carries DC:Qualifier and DC:Scheme children as HTML table cells and
 * handles its validation step. displayContentLabel produces the read-only view, or hides and
 * optionally removes the element when its value is blank. displayLabel builds two linked select
 * lists from dropdown tables that the MantisXML tree holds as entities under the key
 * "dbname:templateName", and uses displaySmartListbox to write each list. The qualifier select's
 * onChange handler calls remakeLists and records selection indexes into hidden inputs named
 * secondIndex and thirdIndex, so the handler strings and the hidden input names must stay in step.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.mantis.EditSessionInfo;
import ORG.fenrotra.mantis.ElementInfoObject;
import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;

import java.util.Hashtable;
import java.util.Vector;

public class DC3ElementHook extends MantisHook {

	/**
	 * Each display method returns a fragment that opens a row and cell, or only closes a cell, and
	 * relies on the surrounding page markup for the rest.
	 */
	public String displayContentLabel(
		String action, ElementInfoObject eio, MantisXML xmltree,
		boolean editable, boolean templateEditor, StringBuffer buf, String id)
	{
		final String value = eio.value;
		String scheme = null;
		String qualifier = null;
		StringBuffer sb = new StringBuffer();
		Element elScheme = null;
		Element elQualifier = null;
		Element elLabel = null;
		String label = null;
		
		Log.out.println(1, "DC3ElementHook: displayContentLabel",
		"Enter method.");
		
		// A value of only spaces counts as blank, so the element is hidden rather than shown with
		// an empty label.
		if (value != null && !value.trim().equals("")) {
			sb.append("<tr><td valign=\"top\" align=\"left\" nowrap>");
			
			sb.append("<table border=\"0\">\n");
			sb.append("<tr>\n");
			sb.append("<td><b>" + eio.label + "</b></td>\n");
			sb.append("</tr>\n");
			
			elQualifier = MantisXML.findChild(eio.self, "DC:Qualifier");
			if (elQualifier != null) {
				qualifier = MantisXML.getValue(elQualifier);
				label = MantisXML.getValue(elQualifier, "MANTIS:Label");
				
				// These placeholder values mean that no qualifier was chosen, so no qualifier row
				// is emitted.
				if (qualifier.trim().equals(".No Qualifier") || qualifier.trim().equals("Unqualified"))
					qualifier = "";
				
				if (! qualifier.equals("")) {
					sb.append("<tr>\n");
					sb.append("<td>&nbsp;<i>" + label + "</i> ");
					sb.append(escapeHtml(qualifier) + "</td>\n");
					sb.append("</tr>\n");
				}
			}
			
			elScheme = MantisXML.findChild(eio.self, "DC:Scheme");
			if (elScheme != null) {
				scheme = MantisXML.getValue(elScheme);
				label = MantisXML.getValue(elScheme, "MANTIS:Label");
				
				// Same handling as for the qualifier, with the scheme's own placeholder values.
				if (scheme.trim().equals(".No Scheme") || scheme.trim().equals("Unqualified"))
					scheme = "";
				
				if (! scheme.equals("")) {
					sb.append("<tr>\n");
					sb.append("<td><i>&nbsp;" + label + "</i> ");
					sb.append(escapeHtml(scheme) + "</td>\n");
					sb.append("</tr>\n");
				}		
			}
			
			sb.append("</table>\n</td>");
			
			Log.out.println(1, "DC3ElementHook: displayContentLabel",
			"Exit method.");
			
			return sb.toString();
		}
		else {
			
			// the value has never been filled in, so neither have scheme and
			// qualifier; the entry is removed when mantis is cleaning up
			
			eio.displayable_content = false;
			eio.displayableChildrenSize = 0;
			eio.displayableChildren.setSize(0);
			
			// The element is removed only during the "cleanUpDC" pass; id must be a decimal
			// integer string, or parseInt throws NumberFormatException.
			if (action.equals("cleanUpDC"))
				xmltree.removeElement(Integer.parseInt(id));
				
			Log.out.println(1, "DC3ElementHook: displayContentLabel",
			"Exit method.");
			
			return "";
		}			
	
	}
	

	/**
	 * Builds the editable qualifier and scheme selects. In the template editor it returns an empty
	 * string, although the lookups and default parsing below still run first.
	 */
	public String displayLabel(
		String action, ElementInfoObject eio, MantisXML xmltree,
		boolean editable, boolean templateEditor, StringBuffer buf, String id)
	{
		StringBuffer sb = new StringBuffer();
		
		Element elScheme = MantisXML.findChild(eio.self, "DC:Scheme");
		Element elQualifier = MantisXML.findChild(eio.self, "DC:Qualifier");
			
		String key = xmltree.mu.dbname+":"+xmltree.mu.templateName;
		Hashtable dropDowns = (Hashtable)xmltree.getEntity(key);
		Hashtable dropDowns_defaults = (Hashtable)xmltree.getEntity(key+"_defaults");
		// The "dc3" vector lists element names; an element's position in it becomes the elId that
		// is passed to remakeLists.
		Vector main = (Vector)dropDowns.get("dc3");
		String schemeId = null;
		String qualifierId = null;
		String elId = null;
	
		// Drops the prefix up to the first colon, so "DC:Title" gives "Title"; with no colon,
		// indexOf returns -1 and the whole name is kept.
		String elname = eio.name.substring(eio.name.indexOf(":") + 1);
		
		String scheme = "";
		String qualifier = "";
		String javascript = "";			// onChange handlers that store:
		String javascript2 = "";		// (1) user-selected index in qualifier and
										// (2) user-selected index in scheme
		
		String status = getStatus(xmltree, eio.self);
		String defaults = (String)dropDowns_defaults.get(elname);
		
		Log.out.println(64, "DC3ElementHook: displayLabel method, the element list is " + 
			main.toString(), "");
		Log.out.println(64, "DC3ElementHook: displayLabel method, the defaults for the dropdown" +
			" list are " + dropDowns_defaults.toString(), "");
		
		// Gives "-1" when elname is not in the list.
		elId = String.valueOf(main.lastIndexOf(elname));
		
		// defaults are stored as "qualifier.scheme"
		int sep = defaults.indexOf('.');
		
		// The defaults string must contain a dot. For "A.B", sep is 1, so the scheme is "B" and
		// the qualifier is "A"; for "A.", sep+1 equals the length, so the scheme is "".
		if (sep + 1 < defaults.length())
			scheme = defaults.substring(sep + 1);
		else
			scheme = "";
		qualifier = defaults.substring(0, sep);
		
		// A stored value replaces the default only when the child element has an RDF:Value child.
		if (elScheme != null) {
			schemeId = xmltree.getElementID(elScheme);
			if (MantisXML.findChild(elScheme, "RDF:Value") != null)
				scheme = MantisXML.getValue(elScheme);
      	}
      	if (elQualifier != null) {
      		qualifierId = xmltree.getElementID(elQualifier);
			if (MantisXML.findChild(elQualifier, "RDF:Value") != null)
				qualifier = MantisXML.getValue(elQualifier);
      	}
			
		// If either child element is missing, its id is null and is concatenated as the text
		// "null" in the handler and in the field names.
		javascript = "onChange=\"remakeLists("+elId+", "+qualifierId+
			", "+schemeId+", false);document.f.secondIndex"+qualifierId+
			".value=this.selectedIndex;\"";
		javascript2 = "onChange=\"document.f.thirdIndex"+schemeId+
			".value=this.selectedIndex;\"";

		
		if (!templateEditor) {
		
			Vector qualifiers = null;
			Vector schemes = null;
			
			String label = eio.label;
			if (label == null || label.equals(""))
				label = elname;
				
			sb.append("<tr><td valign=\"top\" align=\"left\" nowrap>\n");
			sb.append("<table border=\"0\">\n");
			sb.append("<tr>\n");
			sb.append("<td align=\"left\">\n");
			sb.append("<b>"+label+"</b>\n");
			sb.append("</td>");
			sb.append("</tr>");
		
			sb.append("<tr>\n");
			sb.append("<td align=\"left\">\n");
			
			// When no qualifier has been chosen, the first entry of the element's qualifier list
			// is used.
			qualifiers = (Vector)dropDowns.get(elname);
			if (qualifiers != null)
				if (qualifier == null || qualifier.equals(""))
					qualifier = (String)qualifiers.elementAt(0);
			// A controlled element gets a select that shows only its current value plus a
			// separator, and its onChange handler snaps back to index 0, so the value cannot be
			// changed.
			if (status != null && status.equals("controlled")) {
				sb.append("<br>\n&nbsp;&nbsp;&nbsp;<select name="+
					"\""+qualifierId+"\" size=1 onChange=\"this.selectedIndex=0\">\n"+
					"<option selected>"+escapeHtml(qualifier)+"</option>\n"+
					"<option>______________</option>\n"+
					"</select>\n");
			}
			else {
				sb.append("&nbsp;&nbsp;&nbsp;");
				displaySmartListbox(qualifier, qualifierId, qualifiers, null, sb, javascript);
			}
				
			// The scheme list is keyed by element name and qualifier, for example "Title.X", so it
			// depends on the qualifier resolved above.
			schemes = (Vector)dropDowns.get(elname+"."+qualifier);
			if (schemes != null)
				if (scheme == null || scheme.equals(""))
					scheme = (String)schemes.elementAt(0);
			if (status != null && status.equals("controlled"))
				sb.append("<br>\n&nbsp;&nbsp;&nbsp;<select name="+
					"\""+schemeId+"\" size=\"1\" onChange=\"this.selectedIndex=0\">\n"+
					"<option selected>"+escapeHtml(scheme)+"</option>\n"+
					"<option>______________</option>\n"+
					"</select>\n");
			else {
				sb.append("<br>\n");
				sb.append("&nbsp;&nbsp;&nbsp;");
				displaySmartListbox(scheme, schemeId, schemes, null, sb, javascript2);
			}
			
			sb.append("</td>");
			sb.append("</tr>");
			
			// stores the previous qualifier position (selectedIndex)
			sb.append("<input type=\"hidden\" name=\"secondIndex"+qualifierId+"\" value=\"\">\n");
			
			// stores the previous scheme position (selectedIndex)
			sb.append("<input type=\"hidden\" name=\"thirdIndex"+schemeId+"\" value=\"\">\n");
			
			sb.append("</table>");
				
			sb.append("</td>\n");
			
		}
	
		return sb.toString();
	}

	// label of a replicable element, displayed through xmltree.displayReplicable
	public String displayReplicable(
	String action, ElementInfoObject eio, MantisXML xmltree,
	boolean editable, boolean templateEditor, StringBuffer buf, String id)
	{
		// The cell is opened by whatever displayReplicable writes, and this method appends only
		// the newline and the closing tag.
		StringBuffer sb = new StringBuffer();
	
		xmltree.displayReplicable(eio, sb, id, templateEditor);
		sb.append("\n");
		
		sb.append("</td>");
	
		return sb.toString();
	}
	
	
	// displays the list boxes(selects) for the schemes and qualifiers
	public void displaySmartListbox(String value, String id, Vector list,
									Vector values, StringBuffer out, String javascript)
	{
		String val = "";
		StringBuffer buf = new StringBuffer();
		boolean match = false;
		int size = 0;
		String hidden = "";
		String test = null;
		
		Log.out.println(1, "DC3ElementHook: displaySmartListbox",
		"Enter method.");
	
		// A null list writes a message in place of the opening select tag.
		if (list == null)
			out.append("Error in retrieving list\n");
	
		else {
			out.append("<select name=\""+id+"\" size=1 "+javascript+">\n");
			if (list != null) {
				if (values != null)
					size = values.size();

				for (int i = 0; i < list.size(); ++i) {
					val = (String)list.elementAt(i);
					// A literal "null" entry in the list is shown as an empty option.
					if (val != null && val.equalsIgnoreCase("null"))
						val = "";
					// used for the javascript/listbox combination
					if (val.equals("") || val.equalsIgnoreCase("scheme") || val.equalsIgnoreCase("qualifier") || val.startsWith("______"))
						hidden = " value=\"\"";
					else
						hidden = " value=\""+escapeHtml(val)+"\"";
						
					// The optional values vector runs parallel to list and overrides the value
					// attribute for its first size entries.
					if (i < size) {
						test = (String)values.elementAt(i);
						if (test != null) {
							if (test.equalsIgnoreCase("scheme") || test.equalsIgnoreCase("qualifier"))
								hidden = " value=\"\"";
							else
								hidden = " value=\""+escapeHtml(test)+"\"";
						}						
					}
						
					if (val != null && value != null) {
						out.append("<option "+hidden);
						// For example, with value "" and list ["Scheme", "X"], the "Scheme" option
						// is selected and match becomes true.
						if (val.equals(value) || (value.equals("") && (val.equalsIgnoreCase("scheme") || val.equalsIgnoreCase("qualifier")))) {
							out.append(" selected");
							match = true;
						}
						out.append(">"+escapeHtml(val)+"</option>\n");
					}
				}
			}
			// For example, with value "Z" and list ["X", "Y"], an option "Z" marked selected is
			// added after "Y".
			if (!match)
				if (value == null) {
					out.append("<option  value=\"\" selected></option>\n"+buf.toString());
				}
				else
					out.append("<option  value=\""+escapeHtml(value)+"\" selected>"+escapeHtml(value)+"</option>\n"+buf.toString());
			else
				out.append(buf.toString());
		}
		
		out.append("</select>\n");
	
		Log.out.println(1, "DC3ElementHook: displaySmartListbox",
		"Exit method.");
	
		return;
	}


    /**
     * During an update session, a "validate" action switches the inherited action field to "edit".
     * Both paths return the inherited isError() result, and the scheme value read here is not used
     * further.
     */
    public boolean run(String action, Element el, MantisXML xmltree) {
		Element scheme_el = MantisXML.findChild(el, "DC:Scheme");
		Element error_el = null;
		String tagName = el.getTagName().toString();
		String scheme = "";
		String value = null;
		String sOldUrl = null;
		String sTestUrl = null;
		boolean bNeedValidate = false;
		java.net.URL u = null;
		EditSessionInfo esi = (EditSessionInfo)xmltree.getEntity("esi");
		
		if (scheme_el != null)
			scheme = MantisXML.getValue(scheme_el, "RDF:Value");
		
		if (esi != null && esi.doingUpdate) { 
			
			if (action.equals("validate"))
				this.action = "edit";
		
			return isError();
		}
		
		return isError();
    }
	
	// encodes a plain text value for output in HTML content or attributes
	private static String escapeHtml(String s) {
		if (s == null)
			return s;
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); ++i) {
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
	
	// gets the status of the element from its RB:auth/RB:state child
	private String getStatus(MantisXML xmltree, Element el) {
		Element auth_el = null;
		Element state_el = null;
		
		auth_el = MantisXML.findChild(el, "RB:auth");
		if (auth_el == null)
			return null;
		
		state_el = MantisXML.findChild(auth_el, "RB:state");
		if (state_el == null)
			return null;
		
		return MantisXML.getValue(state_el);
	}
	
	private boolean isControlled(Element el) {
		// checks the [CORC:hidden] element to see if CORC status is marked 
		// 'controlled' for this element
		Element hidden_el = MantisXML.findChild(el, "CORC:hidden");
		Element child = null;
		Element auth_el = null;
		Element state_el = null;
		
		String childName = null;
		String stateString = null;
		int size = -1;
		
		if (hidden_el == null)
			return false;
		
		size = hidden_el.numElements();
		
		// Only children whose tag starts with "MARC:Tag" are checked, and the first whose
		// RB:Auth/RB:state value is "controlled" (ignoring case and surrounding spaces) ends the
		// scan with true.
		for (int i=0; i<size; ++i) {	
			child = hidden_el.getChild(i);
			childName = child.getTagName().toString();
			
			if (childName.startsWith("MARC:Tag")) {
				auth_el = MantisXML.findChild(child, "RB:Auth");
				if (auth_el != null) {
					state_el = MantisXML.findChild(auth_el, "RB:state");
					
					if (state_el != null) {
						stateString = MantisXML.getValue(state_el, "RDF:Value");
						if (stateString != null && stateString.trim().equalsIgnoreCase("controlled"))
							return true;
					}
				}
			}
		}
		
		return false;
	}

}

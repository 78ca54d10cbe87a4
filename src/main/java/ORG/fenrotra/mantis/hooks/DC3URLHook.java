/*
 * Renders and checks Dublin Core elements whose qualifier and scheme choices come from
 * per-template dropdown tables, and shows identifiers as links. The display methods read the
 * element's DC:Qualifier, DC:Scheme and RB:auth/RB:state children from the MantisXML tree.
 * displayLabel builds a pair of linked select boxes through displaySmartListbox. displayTableCell,
 * which displayContentValue reuses, turns a controlled URI or URL value into an anchor, and
 * getPrefix supplies a prefix for relative values. run parses changed URI identifiers with
 * java.net.URL and remembers the last checked value in the "oldurl" argument; during updates it
 * also checks the length of Published dates and acts on the "auth<id>" and "unauth<id>" actions
 * that displayReplicable's links post back.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.jassi.JaSSI;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.mantis.EditSessionInfo;
import ORG.fenrotra.mantis.ElementInfoObject;
import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;

import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Subclass of MantisHook; args, action, UTF8Encode, addArg, removeArg, addError and isError used
 * below all come from the base class.
 */
public class DC3URLHook extends MantisHook {

	// Error messages
	private final static String date_error =
		"Error in date field, must be YYYY, YYYY-MM-DD, YYYY-MM, or YYYY-YYYY";
	private final static String date_range_error =
		"Error in date field, value out of range";



	/**
	 * Class constructor.
	 *
	 * <p>
	 * Initializes UTF8Encode from the user's "&lt;dbname&gt;_UTF8" setting.
	 */

	public DC3URLHook()
	{

		// The request manager is looked up by the current thread's name, so the hook must be
		// constructed on the thread serving the request.
		RequestManager rMngr = JaSSI.getRequestManager(Thread.currentThread().getName());
		UserStateObject user = rMngr.user;
		// The setting key is the database name plus "_UTF8", e.g. dbname "cat" gives "cat_UTF8";
		// the flag later decides whether escape() leaves link text unchanged.
		String tmp = user.get("dbname") + "_UTF8";

		UTF8Encode = user.getBoolean(tmp);
	}




	// ********************************************************************
	// Display methods
	// ********************************************************************

	@Override
	public String displayContentLabel(String action, ElementInfoObject eio, MantisXML xmltree,
			boolean editable, boolean templateEditor,
			StringBuffer buf, String id) {

		String value = eio.value;
		String name = null;
		String scheme = null;
		String qualifier = null;
		StringBuffer sb = new StringBuffer();
		Element el_scheme = null;
		Element el_qualifier = null;
		Element el_label = null;
		String label = null;

		Log.out.println(1, "DC3URLHook: displayContentLabel",
			"Enter method.");

		// Blank values return an empty string and mark the element and its children undisplayable;
		// under the cleanUpDC action the element is also removed from the tree, with id parsed as
		// an integer.
		if ((value == null) || (value.trim().equals(""))) {

			// don't display anything if the value null or empty
			eio.displayable_content = false;
			eio.displayableChildrenSize = 0;
			eio.displayableChildren.setSize(0);
			if (action.equals("cleanUpDC"))
				xmltree.removeElement(Integer.parseInt(id));
			Log.out.println(1, "DC3URLHook: displayContentLabel",
					"Exit method.");
			return "";
		}
		

		name = eio.label;

		// Output opens a row and cell holding a nested table: the bold label, then optional
		// qualifier and scheme rows, each led by its own MANTIS:Label in italics.
		sb.append("<tr><td valign=\"top\" align=\"left\" nowrap>");
		sb.append("<table border=\"0\">\n");

				sb.append("<tr>\n");
				sb.append("<td><b>" + name + "</b></td>\n");
				sb.append("</tr>\n");

				el_qualifier = xmltree.findChild(eio.self, "DC:Qualifier");

				if (el_qualifier != null) {
					qualifier = xmltree.getValue(el_qualifier);
					label = xmltree.getValue(el_qualifier,"MANTIS:Label");

				// don't display Qualifier if null or ".No ..."
				if ((qualifier == null) || (qualifier.trim().equals(".No Qualifier") ||
					(qualifier.trim().equals("Unqualified")))) qualifier = "";
					// Null, ".No Qualifier" and "Unqualified" were blanked just above, so only a
					// real qualifier gets a row.
					if (!qualifier.equals("")) {
						sb.append("<tr>\n");
						sb.append("<td>&nbsp;<i>" + label + "</i> ");
						sb.append(encodeMarkup(qualifier) + "</td>\n");
						sb.append("</tr>\n");
					}
				}


				el_scheme = xmltree.findChild(eio.self, "DC:Scheme");
				if (el_scheme != null) {
					scheme = xmltree.getValue(el_scheme);
					label=xmltree.getValue(el_scheme,"MANTIS:Label");

// don't display Scheme if null or ".No ...."
					if ((scheme.trim().equals(".No Scheme")) ||
					(scheme.trim().equals("Unqualified"))) scheme = "";
					// ".No Scheme" and "Unqualified" were blanked just above, so only a real
					// scheme gets a row.
					if (!scheme.equals("")) {
						sb.append("<tr>\n");
						sb.append("<td><i>&nbsp;" + label + "</i> ");
						sb.append(encodeMarkup(scheme) + "</td>\n");
						sb.append("</tr>\n");
					}
				}
		sb.append("</table>\n</td>");
		return sb.toString();
	}

	@Override
	public String displayLabel(String action, ElementInfoObject eio, MantisXML xmltree,
			boolean editable, boolean templateEditor,
			StringBuffer buf, String id) {

		StringBuffer sb = new StringBuffer();
		Element elscheme =
			xmltree.findChild(eio.self, "DC:Scheme");

		Element elqualifier =
			xmltree.findChild(eio.self, "DC:Qualifier");

		// Dropdown tables are kept as tree entities under "dbname:templateName", and their
		// defaults under the same key plus "_defaults"; both are expected to exist for this
		// template.
		String key = xmltree.mu.dbname + ":" + xmltree.mu.templateName;


		Hashtable dropDowns= (Hashtable)xmltree.getEntity(key);
		Hashtable dropDowns_defaults=
			(Hashtable)xmltree.getEntity(key+"_defaults");

		// The "dc3" list holds element names; this element's last position in it becomes elid for
		// the browser-side remakeLists call.
		Vector main = (Vector) dropDowns.get("dc3");
		String schemeid=null;
		String qualifierid=null;
		String elid = null;
		// Element name without its namespace prefix, e.g. "DC:Identifier" gives "Identifier"; it
		// keys both tables.
		String elname=eio.name.substring(eio.name.indexOf(":")+1);

		String scheme= "";
		String qualifier= "";
		String defaults = (String)dropDowns_defaults.get(elname);
		String javascript=null;
		String javascript2=null;
		String state=getState(xmltree,eio.self);
		String listname=null;

		Log.out.println(64,
							 "DC3URLHook: displayLabel method, the element list is " + main.toString(),"");
		Log.out.println(64,
							 "DC3URLHook: displayLabel method, the defaults for the dropdown list are " +
							 dropDowns_defaults.toString(),"");

	// prepare defaults
		int sep = defaults.indexOf('.');
		// Defaults take the form "qualifier.scheme", split at the first dot: "Type.URI" gives
		// qualifier "Type" and scheme "URI", while "Type." gives an empty scheme. Each defaults
		// entry therefore needs a dot.
		if (sep+1<defaults.length()) scheme=defaults.substring(sep+1);
			else scheme = "";
		qualifier=defaults.substring(0,sep);


// will assume that the lastIndexOf(elname) points to same element as
// elid is pointing to
		elid = String.valueOf( main.lastIndexOf(elname) );

// check for elscheme/elqualifier and resolve their references
		if (elscheme!=null)
		{
// need to get an ID for element
			schemeid = xmltree.getElementID(elscheme);

// check to see if we have overwritten defaults
			if (xmltree.findChild(elscheme,"RDF:Value")!=null)
			{
				// Only a scheme child with its own RDF:Value replaces the default; if that value
				// is missing, the default stays even though the element exists.
				scheme = xmltree.getValue(elscheme);
			}
		}

		if (elqualifier!=null)
		{
// need to get an ID for element
			qualifierid = xmltree.getElementID(elqualifier);

// check to see if we have overwritten defaults
			if (xmltree.findChild(elqualifier,"RDF:Value")!=null)
			{
				// Same rule for the qualifier: the default stays unless the child holds an
				// RDF:Value.
				qualifier = xmltree.getValue(elqualifier);
			}
		}


	// begin displaying content
		javascript="onChange=\"remakeLists("+elid+", "
			+qualifierid+", "+schemeid+", false);"+
			"document.f.secondIndex"+qualifierid+".value=this.selectedIndex;\"";


		// The qualifier list rebuilds the dependent scheme list in the browser and stores its
		// selected index in hidden field secondIndex<qualifierid>; the scheme list only stores its
		// index in thirdIndex<schemeid>. Both hidden fields are written further down.
		javascript2= "onChange=\"document.f.thirdIndex"+schemeid+".value=this.selectedIndex;\"";


		// In the template editor nothing is rendered and an empty string is returned.
		if (!templateEditor) {

			Vector qualifiers=null;
			Vector schemes = null;

			String label = eio.label;
			if ((label == null) || (label.equals("")))
				label = elname;

		sb.append("<tr><td valign=\"top\" align=\"left\" nowrap>\n");
		sb.append("<table border=\"0\">\n");

			sb.append("<tr>\n");
			sb.append("<td align=\"left\">\n");
			sb.append("<b>" + label + "</b>\n");
			sb.append("</td>");
			sb.append("</tr>");

			sb.append("<tr>\n");
			sb.append("<td align=\"left\">\n");

						// Qualifier choices are stored under the bare element name; an empty
						// current qualifier falls back to the first entry in the list.
						qualifiers = (Vector) dropDowns.get(elname);
						if ((qualifiers != null) && ( (qualifier==null)
								|| (qualifier.equals("")) ) ) {
							qualifier=(String)qualifiers.elementAt(0);
						}

		// controlled elements get a fixed, non-editable list

			if ((state!=null) &&
                                                 (state.equals("controlled"))) {
				// A controlled element gets a two-option select whose onChange resets it to index
				// 0, so the shown qualifier cannot be changed while still submitting under the
				// qualifier id.
				sb.append("&nbsp;&nbsp;&nbsp;"+
					"<select name=\""+qualifierid+
					"\" size=1 onChange=\"this.selectedIndex=0\">\n"+
					"<option selected>"+encodeMarkup(qualifier)+"</option>\n"+
					"<option>______________</option>\n"+
					"</select>\n");
			} else {
				sb.append("&nbsp;&nbsp;&nbsp;");
				displaySmartListbox(qualifier, qualifierid,
					qualifiers, null, sb, javascript);

			}

						// Scheme choices depend on the resolved qualifier, keyed as
						// "elname.qualifier", e.g. "Identifier.Type"; the qualifier fallback above
						// must therefore run first.
						schemes = (Vector) dropDowns.get(elname+"."+qualifier);

						if ((schemes != null) && ((scheme==null) || (scheme.equals("")))){
							scheme=(String)schemes.elementAt(0);
						}

			if ((state!=null) && 
                                                                    (state.equals("controlled"))) {
				sb.append("<br>\n&nbsp;&nbsp;&nbsp;<select name=\""+
					schemeid+"\" size=\"1\" onChange=\"this.selectedIndex=0\">\n"+
					"<option selected>"+encodeMarkup(scheme)+"</option>\n"+
					"<option>______________</option>\n"+
					"</select>\n");
			} else {
				sb.append("<br>\n");
				sb.append("&nbsp;&nbsp;&nbsp;");

				displaySmartListbox(scheme, schemeid,
						    schemes, null, sb,javascript2);
			}
			sb.append("</td>");
			sb.append("</tr>");


			// These hidden fields receive the selected indexes written by the onChange handlers
			// built above.
			sb.append("<input type=\"hidden\" name=\"secondIndex"+
					qualifierid+"\" value=\"\">\n");

			sb.append("<input type=\"hidden\" name=\"thirdIndex"+
					schemeid+"\" value=\"\">\n");


			sb.append("</table>");
		sb.append("</td>\n");
		} // end of templateEditor block

		return sb.toString();
	}


	@Override
	public String displayContentValue(String action, ElementInfoObject eio, MantisXML xmltree,
			boolean editable, boolean templateEditor,
			StringBuffer buf, String id) {

                // Content values reuse the table-cell rendering and so share its null result for
                // anything other than a controlled URI or URL.
                return displayTableCell(action,eio,xmltree,editable, templateEditor, buf, id);

}


        @Override
        public String displayTableCell(String action, ElementInfoObject eio,
                                       MantisXML xmltree, boolean editable,
                                       boolean templateEditor, StringBuffer buf,
                                       String id) {

		String state = getState(xmltree, eio.self);
		String scheme = getScheme(xmltree, eio.self);

                // Only a controlled element whose scheme is "uri" or "url", in any case, is
                // rendered; a missing state, a missing scheme or any other combination returns
                // null.
                if (state==null) {
                    Log.out.println(64,"DC3URLHook: exited (1) displayTableCell","state==null");
                    return null;
                } else  if (scheme ==null) {
                     Log.out.println(64,"DC3URLHook:exited (1a) displayTableCell"," scheme==null");
                    return null;
		} else  if ((scheme.equalsIgnoreCase("uri") || scheme.equalsIgnoreCase("url")) && (state.equals("controlled"))) {
                   // do nothing
                } else {
                   Log.out.println(64,"DC3URLHook:exited (3) displayTableCell","other cases");
                   return null;
                }

		StringBuffer sb= new StringBuffer();
		// In ragged display the anchor is written without an enclosing cell.
		if (!xmltree.raggedDisplay) {
			sb.append("<td valign=\"top\">\n");
		}
			// Absolute http or https values link to themselves. Other values are appended to the
			// prefix from getPrefix: prefix P and value "123" give href "P123", or just "123" when
			// no prefix is set.
			if (eio.value.startsWith("http://") || eio.value.startsWith("https://")) {
				// The href is only markup-encoded, while the visible text also goes through
				// escape(), whose result depends on the UTF8 setting.
				sb.append("   <a href=\"" + encodeMarkup(eio.value) + "\" target=_new>" + escape(encodeMarkup(eio.value)) + "</a>");
			}  else {
				String prefix = getPrefix(xmltree);
				if (prefix == null) prefix = "";
                                Log.out.println(64,"DC3URLHook: displayTableCell prefix ="+prefix, " ");
				sb.append("   <a href=\"" + encodeMarkup(prefix + eio.value) + "\" target=_new>" + escape(encodeMarkup(eio.value)) + "</a>");
			}
		if (!xmltree.raggedDisplay) {
			sb.append("</td>\n");
		}
                Log.out.println(64,"DC3URLHook:exited (2) displayTableCell","scheme=URI");
		return sb.toString();
	}


	@Override
	public String displayReplicable(String action, ElementInfoObject eio,
			MantisXML xmltree, boolean editable,
			boolean templateEditor, StringBuffer buf,
			String id) {

		StringBuffer sb = new StringBuffer();

		// call the displayReplicable method in MantisXML

		String state = getState(xmltree, eio.self);
		String s = null;
		int len = -1;
		String tmp = null;

		// MantisXML first renders the standard replicable controls into sb.
		xmltree.displayReplicable(eio, sb, id, templateEditor);

		if (state == null)
			state = "";

		len = sb.length();
		tmp = sb.toString();

                // The last six characters of that output are dropped; the link is then added,
                // followed by a closing </td>.
                s = tmp.substring(0,len-6);
		sb.setLength(0);
		sb.append(s);
		sb.append("\n");

                // Controlled elements get an edit link that posts "unauth<id>", and all others an
                // accept link that posts "auth<id>"; run() compares these exact strings with the
                // element id.
                if (state.equals("controlled")) {
			sb.append("<a href=\"javascript:document.f.myaction.value=" +
				"'unauth" + id + "';" + "document.f.submit();\" " +
				"border=\"0\"><img src=\"&StyleTable.images.edit;\" " +
				"border=\"0\" alt=\"Edit\"></a>");

		} else {
			sb.append("<a href=\"javascript:document.f.myaction.value=" +
				"'auth" + id + "';" + "document.f.submit();\" " +
				"border=\"0\"><img src=\"&StyleTable.images.accept;\" " +
				"border=\"0\" alt=\"Check\"></a>");
		}

                sb.append("\n");
		sb.append("</td>");

		return sb.toString();
	}


	// ********************************************************************
	// Business logic methods
	// ********************************************************************

	@Override
	public boolean run(String action, Element el, MantisXML xmltree) {


		Element scheme_el = xmltree.findChild(el, "DC:Scheme");

                Element error_el = null;
		String tag = el.getTagName().toString();
		String scheme = "";
		String value = null;
                String sOldUrl = null;
                String sTestUrl = null;
                boolean bNeedValidate = false;
                java.net.URL u = null;
                // The edit-session entity decides below whether the update-time checks run at all.
                EditSessionInfo esi = (EditSessionInfo)xmltree.getEntity("esi");

                Log.out.println(64, "DC3URLHook: run()", "action =" +
				action);

		if (scheme_el != null)
			scheme = xmltree.getValue(scheme_el, "RDF:Value");

                        // if this is a URI allow HOOK
                        if ((tag.equals("DC:Identifier") && ( scheme != null )
                                                                                                    && (scheme.equals("URI")))) {
                              // Only DC:Identifier elements whose scheme RDF:Value is exactly
                              // "URI" reach this URL check, and not for cancel or display actions.
                              if (!action.equals("cancel") && !(action.equals("display")) ) {
                                     value = xmltree.getValue(el,"RDF:Value");
                                     if (value != null) {
                                         sOldUrl = this.args.get("oldurl");
                                         if ((sOldUrl != null) ? (!value.equals( sOldUrl)) : !value.trim().equals("")) {
                                               bNeedValidate = true;
                                         }
                                         if (bNeedValidate) {
                                              try {
                                                    // Parsing is the whole check: a
                                                    // MalformedURLException adds "Invalid URL" to the
                                                    // element.
                                                    u = new java.net.URL(value);
                                                } catch (MalformedURLException e) {
                                                    super.addError(el, "Invalid URL");
                                                }
                                                   // The value is stored as oldurl whether or not it
                                                   // parsed.
                                                   this.removeArg("oldurl");
                                                   this.addArg("oldurl", value);
                                                   sTestUrl = this.args.get("oldurl");
                                         } else if (sOldUrl == null) {
                                              this.removeArg("oldurl");
                                              this.addArg("oldurl", value);
                                         }
                                  }
                            }
                        }

                // All further checks run only while the edit session is doing an update; otherwise
                // only the current error state is returned.
                if ((esi != null) && (esi.doingUpdate)) {
		          if (action.equals("validate") || action.equals("update")
				|| action.equals("reformat") || action.equals("showTemplate:")) {

			        value = xmltree.getValue(el, "RDF:Value");


                                error_el = xmltree.findChild(el,"MANTIS:error");

                                // An element that already has a MANTIS:error child returns the
                                // current error state and skips the date check.
                                if (error_el != null) return super.isError();

				// check dates
				if (tag.equalsIgnoreCase("DC:Date") && "Published".equalsIgnoreCase(scheme) && value != null) {
					// Published dates pass when blank, when of length 4, 5, 7 or 10, or when of
					// length 9 with '-' at index 4. So "2001-05" (7) and "2001-2005" (9) pass,
					// while "2001/2005" adds date_error. Only the length and that one dash are
					// checked.
					char[] ary = value.toCharArray();
					int val_len = ary.length;
					xmltree.setValue(el, value);
					if (value!= null && value.trim().length()!=0 && val_len != 4 && val_len != 5 && val_len != 7 && val_len != 10 &&
					    !(val_len == 9 && ary[4] == '-')) addError(el, date_error);
				}
		       } else if (action.startsWith("auth")) {
				String id = xmltree.getElementID(el);
 		                value = xmltree.getValue(el, "RDF:Value");

				Log.out.println(64, "DC3URLHook: run()", "action =" +
					action + " id=" + id);

				// The action string carries the target element's id, so only the element whose id
				// matches reacts.
				if (action.equals("auth" + id)) {
					// An empty value cannot be marked controlled: an error is added and the
					// follow-up action becomes MEDIT.
					if ((value == null) || (value.trim().equals(""))) {
						this.action="MEDIT";
						addError(el, "No data entered.");
						return super.isError();
					} else {
						setState(xmltree, el, "controlled");
						this.action="MEDIT";
					}
				}
			} else if (action.startsWith("unauth")) {
				String id = xmltree.getElementID(el);

				if (action.equals("unauth" + id)) {
					setState(xmltree, el, "");
					this.action="MEDIT";
				}
			}
			// After the checks, a validate action sets the follow-up action to edit.
			if (action.equals("validate"))
				this.action="edit";
			return super.isError();
  
                 } else { // not doing update
                     return super.isError();
                 }
	}

	// ********************************************************************
	// Business logic helper methods
	// ********************************************************************

	private void setState(MantisXML xmltree, Element el, String status) {

		// State is written into RB:state under RB:auth; "controlled" marks the element, and an
		// empty string clears the mark.
		Element auth_el = xmltree.getElement(el, "RB:auth");
		Element state_el = xmltree.getElement(auth_el, "RB:state");

		Log.out.println(64, "DC3URLHook: run()", "set state to " +
                                status);

		xmltree.setValue(state_el, status);
	}

	// return null if we can't find the element
	private String getState(MantisXML xmltree, Element el) {
		Element auth_el = null;
		Element state_el = null;

		// A null from either lookup means the element has no state. displayTableCell then returns
		// null, and displayReplicable treats the element as not controlled.
		auth_el = xmltree.findChild(el, "RB:auth");

		if (auth_el == null)
			return null;
		else {
			state_el = xmltree.findChild(auth_el, "RB:state");

			if (state_el == null)
				return null;
			else {
				return xmltree.getValue(state_el);
			}
		}
	}


	// return null if we can't find the element
	private String getScheme(MantisXML xmltree, Element el) {
		Element scheme_el = null;


                                // Returns the DC:Scheme child's value, or null when the element
                                // has no such child.
                                scheme_el = xmltree.findChild(el, "DC:Scheme");

                                if (scheme_el == null)
                                       return null;
                                else
                                       return xmltree.getValue(scheme_el);

	}

	/**
	 * This method returns a prefix that is then prepended to an identifier
	 * that is already displayed in html-moded xml. It is used to make a
	 * clickable href. This method will determine the prefix in one of two
	 * ways:
	 *
	 * <ol>
	 * <li>If an argument "entityname" is passed in, it is wrapped as
	 * "&amp;name;" and resolved through the request manager's entity
	 * substitution; the result is used as the prefix.
	 * <li>Otherwise, if an argument "prefix" is passed in, it is used as
	 * the prefix.
	 * </ol>
	 *
	 * <p>Returns null if neither argument is set.
	 */

	private String getPrefix(MantisXML xmltree)
	{
		String prefix = null;
		String entity = args.get("entityname");

		if ((entity != null) && (!entity.trim().equals("")))
		{
			entity = "&" + entity + ";";
			prefix = xmltree.getRequestManager().doEntitySubstitution(entity);
		}
		else
		{
			prefix = args.get("prefix");
			// A blank prefix argument counts as unset; displayTableCell then uses the raw value as
			// the href.
			if ((prefix == null) || (prefix.trim().equals("")))
				prefix = null;
		}

		return prefix;
	}
	


        /**
         * Returns true if the record is controlled; otherwise, returns false.
         */

	private boolean isControlled(Element el) {

		// Uses the static MantisXML lookups, so no tree instance is needed.
		Element hidden_el = MantisXML.findChild(el, "CORC:hidden");
		Element auth_el   = null;
		Element state_el  = null;

		Element temp_el   = null;
		String s          = null;
		int size          = -1;

                    if (hidden_el == null) {
                       return false;
                   }

		// we have a fixed hidden element, so just look at it's MARC:Tag
		// children

		size = hidden_el.numElements();

		// Returns true at the first MARC:Tag child whose RB:Auth/RB:state RDF:Value, trimmed,
		// equals "controlled" in any case; children missing either level, or with no value, are
		// skipped.
		for (int j=0;j<size; j++) {
			temp_el=hidden_el.getChild(j);
			s = temp_el.getTagName().toString();

			if (s.startsWith("MARC:Tag")) {

				auth_el = MantisXML.findChild(temp_el, "RB:Auth");
				if (auth_el == null) {
					continue;
				} else {
					state_el=MantisXML.findChild(auth_el, "RB:state");
					if (state_el == null) {
						continue;
					} else {
						 s=MantisXML.getValue(state_el, "RDF:Value");
						 if (s==null) {
							continue;
						} else if (s.trim().equalsIgnoreCase("controlled")) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}


	public void displaySmartListbox(String value, String id, Vector list,
			Vector values, StringBuffer out, String javascript) {


		String val = "";
		StringBuffer buf = new StringBuffer();
		boolean match=false;
                int size = 0;
                String hidden = "";
                String test=null;

		Log.out.println(1, "DC3URLHook: displaySmartListbox",
				"Enter method.");


		// A missing list writes a message in place of the options.
		if (list == null) {
			out.append("Error in retrieving list\n");
		}
		else {
			out.append("<select name=\"" + id + "\" size=1 " + javascript + ">\n");

			if (list != null) {
                              if (values != null) size = values.size();
				for (int i=0; i<list.size(); i++) {
					val = (String)list.elementAt(i);
                                        // A literal "null" entry is shown as an empty option.
                                        if (val != null)  if ( val.equalsIgnoreCase("null")) val = "";

                                          // Placeholder entries (empty, "scheme", "qualifier" or
                                          // starting with six underscores) submit an empty value;
                                          // all other entries submit their own text.
                                          if (val.equals("") || val.equalsIgnoreCase("scheme")
                                           || val.equalsIgnoreCase("qualifier") || (val.startsWith("______")))
                                                  hidden = " value=\""+ "" + "\"";
                                         else   hidden = " value=\""+ val + "\"";

                                     // When a parallel values vector is given, its entry at the
                                     // same index replaces the submitted value, again blanking the
                                     // "scheme" and "qualifier" placeholders.
                                     if (i < size) {
                                          test = (String)values.elementAt(i);
                                        if (test != null) {
                                          if (test.equalsIgnoreCase("scheme") || test.equalsIgnoreCase("qualifier"))
                                               hidden = " value=\""+ "" + "\"";
                                          else       hidden = " value=\""+ test + "\"";
                                      }
                                      }  // end size test

					// No entries are written when value is null, which leaves only the fallback
					// option added after the loop.
					if ((val != null) && (value != null)) {
						out.append("<option "+ hidden );
						// An entry is selected when it equals value exactly, or when value is
						// empty and the entry is the "scheme" or "qualifier" placeholder; for
						// example, list ["Qualifier","Type"] with value "" selects "Qualifier".
						if ((val.equals(value)) || ( (value.equals("")) &&
                                         ( (val.equalsIgnoreCase("scheme")) || (val.equalsIgnoreCase("qualifier")))  )){
							out.append(" selected");
							match=true;
						}
						out.append(">" + val + "</option>\n");

					}

				}





			}
			// If nothing matched, a selected option carrying the current value is appended after
			// the list so that the stored value survives a submit; for example, value "Other" adds
			// a selected "Other" option at the end.
			if (!match) {
				hidden = " value=\"" + (value == null ? "" : encodeMarkup(value)) + "\"";
				if (value == null) {
					out.append("<option  " + hidden + " selected></option>\n"+
                                                       buf.toString());
				} else {
					out.append("<option  " + hidden + " selected>" + encodeMarkup(value) + "</option>\n" +
                                                       buf.toString());
				}
			} else {
				out.append(buf.toString());
			}
		} // end of lists
		out.append("</select>\n");

		Log.out.println(1, "DC3URLHook: displaySmartListbox",
				"Exit method.");


	}

// ********************************************************************

     private String escape(String str) {
          // With UTF8 output enabled the text is left as it is; otherwise RequestManager.escape
          // rewrites it.
          if (UTF8Encode) {
               return str;
          } else {
               return RequestManager.escape(str);
	  }
     }

     // Encodes markup delimiters and quotes; existing entity references
     // in html-moded values are left as they are.
     private static String encodeMarkup(String str) {
          if (str == null)
               return null;
          StringBuffer b = new StringBuffer(str.length());
          // Only <, >, the double quote and the apostrophe change; for example, a<"b> becomes
          // a&lt;&quot;b&gt;.
          for (int i = 0; i < str.length(); i++) {
               char c = str.charAt(i);
               switch (c) {
                    case '<': b.append("&lt;"); break;
                    case '>': b.append("&gt;"); break;
                    case '"': b.append("&quot;"); break;
                    case '\'': b.append("&#39;"); break;
                    default: b.append(c);
               }
          }
          return b.toString();
     }

// ********************************************************************
}

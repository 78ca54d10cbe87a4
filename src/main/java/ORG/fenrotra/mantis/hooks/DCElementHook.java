/*
 * Renders HTML for one Dublin Core element in the record editor and checks its data on edit
 * actions. displayContentLabel builds a read-only cell with the element label and any real scheme
 * and qualifier values. displayLabel builds scheme and qualifier dropdowns from lists cached on
 * the MantisXML tree under "dbname:templateName", and displaySmartListbox writes the option
 * markup. run clears underscore-prefixed scheme values, parse-checks URL identifiers and checks
 * the length of Published dates, reporting problems through addError and isError. Text placed in
 * markup goes through escapeHtml.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.mantis.EditSessionInfo;
import ORG.fenrotra.mantis.ElementInfoObject;
import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;

import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Vector;

public class DCElementHook extends MantisHook {
    /**
     * Reported by run when a non-blank Published DC:Date has a length other than 4, 5, 7 or 10, or
     * is 9 long without a dash at index 4.
     */
    private static final String date_error
        = "Error in date field, must be YYYY, YYYY-MM-DD, YYYY-MM, or YYYY-YYYY";
    private static final String date_range_error
        = "Error in date field, value out of range";

    public DCElementHook() {
        super();
    }

    /**
     * Returns "" for a blank value, otherwise a fragment that opens a row and cell and closes only
     * the cell, so the row is closed by whatever is appended after it.
     */
    public String displayContentLabel(String action, ElementInfoObject eio, 
            MantisXML xmltree, boolean editable, boolean templateEditor,
            StringBuffer buf, String id) {
        String value = eio.value; // Get value of the node
        String name = null;
        String scheme = null;
        String modifier = null;
        StringBuffer sb = new StringBuffer();
        Element elScheme = null;
        Element elMod = null;
        Element elLabel = null;
        String label = null;

        // A whitespace-only value counts as blank: the element is marked as having nothing to show
        // and its children are dropped from display.
        if (value == null || value.trim().equals("")) {
            eio.displayable_content = false;
            eio.displayableChildrenSize = 0;
            eio.displayableChildren.setSize(0);
            // Under "cleanUpDC" the blank element is also removed from the tree, so id must then
            // parse as an integer or parseInt throws NumberFormatException.
            if (action.equals("cleanUpDC")) {
                xmltree.removeElement((Integer.parseInt(id)));
            }
            return "";
        }
        name = eio.label;
        sb.append("<tr><td valign=\"top\" align=\"left\" nowrap>");
        sb.append("<table border=\"0\">\n"); 
        sb.append("<tr>\n");
        sb.append("<td><b>"+escapeHtml(name)+"</b></td>\n");
        sb.append("</tr>\n");

        elScheme = MantisXML.findChild(eio.self, "DC:Scheme");
        if (elScheme != null) {
            scheme = MantisXML.getValue(elScheme);
            label = MantisXML.getValue(elScheme, "MANTIS:Label");
            // ".No Scheme" and "Unqualified" are placeholders, treated like a missing value so
            // that no scheme row is written.
            if (scheme == null || scheme.trim().equals(".No Scheme") ||
                          scheme.trim().equals("Unqualified")) {
                scheme = "";
            }
            if (!scheme.equals("")) {
                sb.append("<tr>\n");
                sb.append("<td><i>&nbsp;"+escapeHtml(label)+"</i> "); 
                sb.append(escapeHtml(scheme)+"</td>\n");
                sb.append("</tr>\n");
            }
        }
        elMod = MantisXML.findChild(eio.self, "DC:Qualifier");
        if (elMod != null) {
            modifier = MantisXML.getValue(elMod);
            label = MantisXML.getValue(elMod, "MANTIS:Label");
            // Same placeholder rule as for the scheme, with ".No Modifier" in place of ".No
            // Scheme".
            if (modifier == null || modifier.trim().equals(".No Modifier") ||
                          modifier.trim().equals("Unqualified")) {
                modifier = "";
            }
            if (!modifier.equals("")) {
                sb.append("<tr>\n");
                sb.append("<td>&nbsp;<i>"+escapeHtml(label)+"</i> ");
                sb.append(escapeHtml(modifier)+"</td>\n");
                sb.append("</tr>\n");
            }
        }
        sb.append("</table>\n");
        sb.append("</td>");

        return sb.toString();
    }

    /**
     * Record editor only; in the template editor it returns "". The cached dropDowns table must
     * exist under the key and hold "defaultSchemes", "defaultMods", "main" and per-element
     * "<name>.scheme" and "<name>.mod" vectors.
     */
    public String displayLabel(String action, ElementInfoObject eio, 
            MantisXML xmltree, boolean editable, boolean templateEditor,
            StringBuffer buf, String id) {
        StringBuffer sb = new StringBuffer();
        Element elscheme = MantisXML.findChild(eio.self, "DC:Scheme");
        Element elmod = MantisXML.findChild(eio.self, "DC:Qualifier");
        Vector sub;
        Vector sub2;
        Vector main;
        String schemeid = null;
        String modid = null;
        String elname = null;
        int i;
        String scheme = "";
        String modifier = "";
        String javascript = "";
        String javascript2 = "";
        String status = this.getStatus(eio.self);
        String key = xmltree.mu.dbname + ":" + xmltree.mu.templateName;
        Hashtable dropDowns = (Hashtable)
                            xmltree.getEntity(key);

        Hashtable defaultSchemes = (Hashtable)
                                    dropDowns.get("defaultSchemes");
        Hashtable defaultMods = (Hashtable)dropDowns.get("defaultMods");
        main = (Vector) dropDowns.get("main");
        sub = null;
        sub2 = null;
        schemeid = null;
        modid = null;
        // Strips the namespace prefix, e.g. "DC:Date" gives "Date"; with no colon indexOf is -1
        // and the whole name is kept.
        elname = eio.name.substring(eio.name.indexOf(":") + 1);
        String listname = null;

        // The element IDs become the form field names of the scheme and qualifier boxes.
        if (elscheme != null)
            schemeid = xmltree.getElementID(elscheme);
        if (elmod != null)
            modid = xmltree.getElementID(elmod);


        if (!templateEditor) { // if RecordEditor

            String label = eio.label;

            if (label == null || label.equals("")) {
                label = elname;
            }

            sb.append("<tr><td valign=\"top\" align=\"left\" nowrap>\n");
            // This loop searchs for the name of the element

            for (i = 0; i < main.size(); i++) {
                // After the loop, i is the index of the match, or main.size() when none is found;
                // listname is then the last entry compared, or null if main is empty.
                listname = (String) main.elementAt(i);
                if (listname.equals(elname) == true) {
                    break;
                }
            }
            sb.append("<table border=\"0\">\n");
                // First row of table.  Label of the element
            sb.append("<tr>\n");
            sb.append("<td align=\"left\">\n");
            sb.append("<b>"+escapeHtml(label)+"</b>\n");
            sb.append("</td>");
            sb.append("</tr>");
                // Second row of the table.  dropdown boxes
            sb.append("<tr>\n");
            sb.append("<td align=\"left\">\n");

            if (elscheme != null) {
                // Vector sub contains all the schemes available for element
                if ((i + 1) < dropDowns.size())
                    sub = (Vector) dropDowns.get(elname + ".scheme");
                // A scheme with its own RDF:Value child shows that value; otherwise the default
                // for "<listname>.scheme" is used.
                if (MantisXML.findChild(elscheme, "RDF:Value")!=null) {
                    scheme = MantisXML.getValue(elscheme);
                } else {
                    scheme = (String) defaultSchemes.get(listname + 
                                    ".scheme");
                }
                // The literal string "null" in the data means no value.
                if (scheme != null && scheme.equalsIgnoreCase("null"))
                    scheme = "";
            }

            if (elmod != null) {
                // Vector sub2 contains all modifiers of the element
                if ((i + 1) < dropDowns.size())
                    sub2 = (Vector) dropDowns.get(elname + ".mod");
                if (MantisXML.findChild(elmod, "RDF:Value")!=null) {
                    modifier = MantisXML.getValue(elmod);
                } else {
                    modifier = (String) defaultMods.get(listname +
                             ".mod");
                }
                if (modifier != null && modifier.equalsIgnoreCase("null"))
                    modifier = "";
            }
            // controlled elements get a fixed, non-changeable box
            if (status != null && status.equals("controlled")) {
                sb.append("\n&nbsp;"
                   + "<select name=\"" + schemeid
                   + "\" size=1 onChange=\"this.selectedIndex=0\">\n"
                   + "<option selected>" + escapeHtml(scheme) + "</option>\n"
                   + "<option>______________</option>\n"
                   + "</select>\n"
                   );
            } else {
                sb.append("\n&nbsp;");
                displaySmartListbox(scheme, schemeid,
                        sub, null, sb, javascript2);
            }
            // The qualifier box appears only when its list has more than two entries, e.g. a
            // two-entry list shows no box at all.
            if (sub2 != null && sub2.size() > 2) {

                sb.append("<br>\n");
                if (status != null && status.equals("controlled")) {
                    sb.append("\n&nbsp;"
                          + "<select name=\"" + modid
                          + "\" size=1 onChange=\"this.selectedIndex=0\">\n"
                          + "<option selected>" + escapeHtml(modifier) + "</option>\n"
                          + "<option>______________</option>\n"
                          + "</select>\n"
                          );
                } else {
                    sb.append("\n&nbsp;");
                    displaySmartListbox(modifier, modid, sub2,
                                null, sb, javascript2);
                }
            }

            // Hidden field used for de-selecting the list.
            sb.append("<input type=\"hidden\" name=\"secondIndex" +
                                schemeid + "\" value=\"" + "" + "\">\n");
            sb.append("</table>");
            sb.append("</td>\n");

        }  // end recordEditor
        // The template editor gets "".
        return (sb.toString());
    }

    /**
        This function displays modifier and scheme content in textbox.
    */
    public String displayReplicable(String action, ElementInfoObject eio, 
            MantisXML xmltree, boolean editable, boolean templateEditor,
            StringBuffer buf, String id) {
        StringBuffer sb = new StringBuffer();
        xmltree.displayReplicable(eio, sb, id, templateEditor);
        // xmltree.displayReplicable writes the replicable content, and this method then closes the
        // table cell.
        sb.append("\n");
        sb.append("</td>");
        return (sb.toString());
    }

    /**
     * Returns isError(), so any addError call in this pass makes the result reflect an error. The
     * URL check runs on every action except "cancel" and "display"; the date check only while esi
     * reports an update.
     */
    public boolean run(String action, Element el, MantisXML xmltree) {
        /* This block of code clears a scheme value that begins with an
           * underscore. It also checks for url validation, if the element
           * is dc:identifier.
        */
        Element elscheme = xmltree.getElement(el,"DC:Scheme");
        Element scheme_el = MantisXML.findChild(el, "DC:Scheme");
        Element error_el = null;
        // The value of the DC:Scheme element fetched through xmltree, used only for the underscore
        // rule below.
        String val = MantisXML.getValue(elscheme);
        String tag = el.getTagName().toString();
        String scheme = "";
        String value = null;
        String sOldUrl = null;
        String sTestUrl = null;
        boolean bNeedValidate = false;
        java.net.URL u = null;
        EditSessionInfo esi = (EditSessionInfo) xmltree.getEntity("esi");

        // A scheme starting with "_", such as the underscore separator option shown in the
        // dropdowns, is cleared to "" and written back into the tree.
        if (val != null && val.startsWith("_")) {
            val = "";
            xmltree.setValue(elscheme,val);
        }
        // This scheme, read from the RDF:Value child, drives both the URL and the date checks.
        if (scheme_el != null)
            scheme = MantisXML.getValue(scheme_el, "RDF:Value");

        if (tag.equals("DC:Identifier") 
                && scheme != null 
                && scheme.equals("URL") 
                && !action.equals("cancel") 
                && !action.equals("display")) {
        
            value = MantisXML.getValue(el, "RDF:Value");
            // The "oldurl" arg holds the last valid URL seen. A URL is checked only when it differs from
            // that value, or, with none recorded yet, when it is not blank; a blank one is just recorded.
            if (value != null) {
                sOldUrl = args.get("oldurl");
                if (sOldUrl != null ? !value.equals(sOldUrl) : !value.trim().equals(""))
                    bNeedValidate = true;
                if (bNeedValidate) {
                    try {
                        // Constructing the URL serves only as a syntax check. On success the value
                        // replaces "oldurl", so resubmitting the same URL is not checked again.
                        u = new java.net.URL(value);
                        removeArg("oldurl");
                        addArg("oldurl", value);
                    } catch(MalformedURLException e) {
                        // On failure "oldurl" keeps the previous good URL, so the same bad value
                        // still differs from it and is checked again on the next pass.
                        addError(el, "Invalid URL");
                    }
                    sTestUrl = args.get("oldurl");
                } else if (sOldUrl == null) {
                    removeArg("oldurl");
                    addArg("oldurl", value);
                }
            }
        }

        // esi may be absent from the tree; without it, or outside an update, no date check is
        // done.
        if (esi != null && esi.doingUpdate) {
            if (action.equals("validate") 
                    || action.equals("update") 
                    || action.equals("reformat")
                    || action.equals("showTemplate:")) {

                value = MantisXML.getValue(el,"RDF:Value");
                // An element that already carries a MANTIS:error child skips the date check and
                // returns the current error state.
                error_el = MantisXML.findChild(el,"MANTIS:error");
                if (error_el != null)
                    return isError();

                // Only length and one dash position are checked, not digits: "2001-2005" (length
                // 9, '-' at index 4) passes, and so does any 5-character value.
                if (tag.equalsIgnoreCase("DC:Date")
                            && "Published".equalsIgnoreCase(scheme)) {
                    // The length uses the untrimmed value while the blank test uses the trimmed
                    // one, e.g. " 2001" has length 5 and passes.
                    char [] ary = value == null ? new char[0] : value.toCharArray();
                    int val_len = ary.length;
                    xmltree.setValue(el,value);
                    // field is not empty and its length is not 4 (YYYY)
                    if (value != null
                        && value.trim().length() != 0
                        && val_len != 4
                        && val_len != 5
                        && val_len != 7
                        && val_len != 10
                        && !(val_len == 9 && ary[4] == '-'))
                        addError(el,date_error);
                }
            }

            // After "validate" the inherited action field is switched to "edit".
            if (action.equals("validate"))
                this.action = "edit"; 

        } // end if "validating a finished record"
        return isError();
    }

    /**
        Returns the CORC:Status of the element, or "controlled" if one of
        its hidden MARC tags is controlled.
    */
    private String getStatus(Element el) {
        Element authEl = null;
        Element statusEl = null;
        String statusString = null;

        authEl = MantisXML.findChild(el, "CORC:Auth");
        if (authEl != null) {
            statusEl = MantisXML.findChild(authEl, "CORC:Status");
            if (statusEl != null) {
                statusString = MantisXML.getValue(statusEl, "RDF:Value");
                // A blank CORC:Status is ignored, and the hidden MARC tags then decide.
                if (statusString != null && !(statusString.trim().equals(""))) {
                    return statusString;
                }
            }
        }
        return isControlled(el) ? "controlled" : null;
    }

    /**
     * True when any child of CORC:hidden whose tag starts with "MARC:Tag" has
     * CORC:Auth/CORC:status (lower-case s, unlike the CORC:Status that getStatus reads) equal to
     * "controlled", ignoring case and surrounding whitespace.
     */
    private boolean isControlled(Element el) {

        Element hiddenEl;
        Element child = null;
        Element authEl = null;
        Element statusEl = null;
        String childName = null;
        String statusString = null;
        int size = -1;

        hiddenEl = MantisXML.findChild(el, "CORC:hidden");
        if (hiddenEl != null) {
            size = hiddenEl.numElements();
        } else {
            return false;
        }

        for (int i = 0; i < size; i++) {
            child = hiddenEl.getChild(i);
            childName = child.getTagName().toString();
            if (childName.startsWith("MARC:Tag")) {
                authEl = MantisXML.findChild(child, "CORC:Auth");
                if (authEl != null) {
                    statusEl = MantisXML.findChild(authEl, 
                                            "CORC:status");
                    if (statusEl != null) {
                        statusString = MantisXML.getValue(statusEl,
                                                 "RDF:Value");
                        if (statusString != null &&
                            statusString.trim().equalsIgnoreCase(
                                                    "controlled")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes a select named id with one option per list entry. The optional values vector
     * overrides, by index, the value each option submits. A null list writes an error text instead
     * of options.
     */
    public void displaySmartListbox(String value, String id, Vector list,
                                Vector values, StringBuffer out,
                                String javascript) {
        String val = "";
        StringBuffer buf = new StringBuffer();
        boolean match = false;
        int size = 0;
        String hidden = "";
        String test = null;

        if (list == null) {
            out.append("Error in retrieving list\n");

        } else {
            out.append("<select name=\"" + id + "\" size=1 "+ javascript + ">\n");
            if (list != null) {
                if (values != null)
                    size = values.size();
                for (int i = 0; i < list.size(); i++) {
                    val = (String) list.elementAt(i);
                    // A "null" entry is shown as an empty option.
                    if (val != null && val.equalsIgnoreCase("null"))
                        val = "";
                    // The "scheme" and "qualifier" header entries and underscore separator lines
                    // submit an empty value.
                    if (val.equalsIgnoreCase("scheme") ||
                        val.equalsIgnoreCase("qualifier") ||
                        val.startsWith("______")) {
                        hidden = (" value=\"" + "" + "\"");
                    } else {
                        hidden = (" value=\"" + escapeHtml(val) + "\"");
                    }

                    // Only indexes below values.size() are overridden; later options keep the
                    // value taken from list.
                    if (i < size) {
                        test = (String) values.elementAt(i);
                        if (test != null) {
                            if (test.equalsIgnoreCase("scheme") ||
                                test.equalsIgnoreCase("qualifier")) {
                                hidden = (" value=\"" + "" + "\"");
                            } else {
                                hidden = (" value=\"" + escapeHtml(test) + "\"");
                            }
                        }
                    }
                    // With a null current value no list options are written, and the block below
                    // adds a single empty selected option.
                    if (val != null && value != null) {
                        out.append("<option " + hidden);
                        // The match is case-sensitive. An empty current value selects the "scheme"
                        // or "qualifier" header instead.
                        if (val.equals(value) || (value.equals("") &&
                            (val.equalsIgnoreCase("scheme") ||
                            val.equalsIgnoreCase("qualifier")))) {
                            out.append(" selected");
                            match = true;
                        }
                        out.append(">" + escapeHtml(val) + "</option>\n");
                    }
                }
                // A current value that is not in the list is added as an extra selected option, so
                // saving the form keeps it. That option submits the current value.
                if (!match) {
                // Example: value "LCSH" with list ["scheme","DDC"] writes the scheme and DDC
                // options, then an extra selected "LCSH" option.
                if (value == null) {
                        out.append("<option  " + " value=\"\""
                            + " selected></option>\n" + buf.toString());
                } else {
                    out.append("<option  " + " value=\"" + escapeHtml(value) + "\"" + " selected>" + escapeHtml(value)
                        + "</option>\n" + buf.toString());
                    }
                } else {
                    out.append(buf.toString());
                }
            }
        }
        out.append("</select>\n");
    }

    /**
     * Escapes the five characters that matter in HTML text and quoted attributes, e.g. a<"b" gives
     * a&lt;&quot;b&quot;; null is returned as null.
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return null;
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
}

/*
 * Builds an HTML select named "module" listing the actions for the current record, where choosing
 * any option with a non-empty value submits form "f". Most entries are written as entity
 * references named after user-state keys and appear only when visible() finds that key non-blank.
 * The database "save" and the display method "EDIT" change which entries appear. Copy, edit and
 * save entries are also gated by checkAutho(3) on the access client taken from user state. The
 * edit session found by "editsessionid" supplies the deleted flag and the constant-data setting.
 */
package ORG.fenrotra.mantis.gadgets;

import ORG.fenrotra.access.IClient;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.GadgetBuilder;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.jassi.access.AccessUserData;
import ORG.fenrotra.mantis.EditSessionInfo;
import ORG.fenrotra.mantis.MantisUtil;

/**
 * Gadget that builds the pull-down list of available record actions.
 */

public class PullDown implements GadgetBuilder {

  /**
   * This field is reassigned on every buildit call, so calls on the same instance share it.
   */
  IClient accessClient = null;

  public String buildit(RequestManager rMngr, String name) {
    String method = "PullDown.buildit()";
    UserStateObject user = rMngr.user;
    DataPairs widgets = rMngr.action.widgets;
    MantisUtil mu = MantisUtil.getInfo(user);
    MantisUtil.getTemplatesForDB(mu.dbname);

    String browser = (String)user.get("browser");
    boolean ie = false;
    StringBuffer sb = new StringBuffer();

    String displayMethod = (String)user.get("displayMethod");
    String dbname = (String)user.get("dbname");
	accessClient = (IClient)AccessUserData.get(user);

    if (browser!=null && browser.equals("ie"))
      ie=true;
    sb.append("<select size=\"1\" name=\"module\" ");
    sb.append("onChange=\"if (this.options[this.selectedIndex].value!='') ");
    sb.append("document.f.submit()\">\n");
    // Placeholder and separator options carry an empty value, so the onChange test keeps them from
    // submitting.
    sb.append("   <option value=\"\" selected>Available actions:</option>\n");
    sb.append("   <option value=\"\">----------------------</option>\n");
    // If only toApplet is visible, this block can still write "Record admin info" through the
    // chain below when dbname is "save" and displayMethod is not "EDIT".
    if (visible("displayButton",user) || visible("toApplet",user) || 
    		visible("editButton",user) || visible("MARCEditButton",user)) {
      if (visible("displayButton",user)) {
        sb.append("   &displayButton;\n");
        sb.append("   <option value=\"\">----------------------</option>\n");
      }
// This chain writes at most one entry. For example, a non-MARC record in "save" that is not in
// EDIT mode gets "Record admin info" even when editButton is visible.
if (mu.MARC && visible("MARCEditButton",user)) {
	    sb.append("   &MARCEditButton;\n");
	    sb.append("   <option value=\"\">----------------------</option>\n");
} else if (dbname.equals("save") && !"EDIT".equals(displayMethod)) {
    sb.append("   <option value=\"MEDIT\">Record admin info</option>\n");
    sb.append("   <option value=\"\">----------------------</option>\n");
} else if (visible("editButton",user)) {
      sb.append("   &editButton;\n");
      sb.append("   <option value=\"\">----------------------</option>\n");
} } if (visible("updateButton",user)) {
      sb.append("   &updateButton;\n");
      sb.append("   <option value=\"\">----------------------</option>\n");
    } if (visible("exporttofileButton",user) && !dbname.equals("save")) {
      sb.append("   &exporttofileButton;\n");
      sb.append("   <option value=\"\">----------------------</option>\n");
    } if (visible("exporttobrowserButton",user) && !dbname.equals("save")) {
      sb.append("   &exporttobrowserButton;\n");
      sb.append("   <option value=\"\">----------------------</option>\n");
    } if (visible("deleteButton",user)) {
      sb.append("   &deleteButton;\n");
      sb.append("   <option value=\"\">----------------------</option>\n");
    } if (visible("cloneRecordButton",user)) {
      // In "save" the copy option needs checkAutho(3), but the separator after it is written even
      // when that check fails.
      if (dbname.equals("save")) {
        // @@@xx:  try checking edit auth instead of modify here
	if (accessClient.checkAutho(3))
          sb.append("   <option value=\"MSCLONE\">Copy and edit record</option>\n");
      } else {
        sb.append("   &cloneRecordButton;\n");
      }
      sb.append("   <option value=\"\">----------------------</option>\n");
    } if (displayMethod!=null && displayMethod.equals("EDIT")) {
      sb.append("   <option value=\"MCANCEL\">Cancel changes</option>\n");
      sb.append("   <option value=\"\">----------------------</option>\n");
    }

    // These view entries are always written, with no visibility check.
    sb.append("   &viewButton;\n");
    sb.append("   &viewOrigButton;\n");
    sb.append("   &viewPopButton;\n");
    sb.append("   &viewLongButton;\n");
    sb.append("   &viewWideButton;\n");

    EditSessionInfo esi = EditSessionInfo.getEditSessionInfo((String)user.get("editsessionid"),user);
    // For "save", "Edit record" needs a non-null displayMethod that is not one of the three
    // confirm states, a record that is not deleted, and checkAutho(3). A null displayMethod
    // short-circuits the test before esi or the access client is used.
    if (dbname.equals("save")) {
// if we're viewing a record in the "save" db, offer the option to edit:
      if (displayMethod==null || displayMethod.equals("unsaveconfirm") || 
	  displayMethod.equals("deleteconfirm") ||
	  esi.isDeleted || displayMethod.equals("mcancelconfirm") ||
	  !accessClient.checkAutho(3)) {
        // @@@xx:  try checking edit auth instead of modify here
      } else {
        sb.append("   <option value=\"\">----------------------</option>\n");
        sb.append("   <option value=\"MUNSAVE\">Edit record</option>\n");
      }
    } else if (displayMethod != null && displayMethod.equals("EDIT")) {
// if we're editing a record in any other db, offer the editing options:
      if (esi.xmltree.mu.data.get("applyConstantData") != null) {
        // This entry appears only while in EDIT mode and when the edit session's data holds an
        // "applyConstantData" key.
        sb.append("   <option value=\"\">----------------------</option>\n");
        sb.append("   <option value=\"MAddBaseTemplate\">Apply constant data</option>\n");
      }
      // The save entry needs checkAutho(3), the same check used for copy and for "Edit record".
      if (!accessClient.checkAutho(3)) {
        // @@@xx:  try checking edit auth instead of modify here
      } else {
        sb.append("   <option value=\"\">----------------------</option>\n");
        sb.append("   <option value=\"MSAVE\">Save record</option>\n");
      }
    }
    sb.append("</select>\n");

    return sb.toString();
  }

  /**
   * A value that is only whitespace counts as hidden, as does a missing key, so "  " hides an
   * entry just as null does.
   */
  private final boolean visible(String s, UserStateObject user) {
    boolean rc=false;
    String v = (String)user.get(s);
    if (v!=null && !v.trim().equals(""))
      rc = true;
    return rc;
  }

  public String toString() { return "PullDown (Dynamic Object Gadget)"; }
}

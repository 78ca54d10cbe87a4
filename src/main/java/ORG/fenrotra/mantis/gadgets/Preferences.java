/*
 * Builds an HTML form fragment that lets the user pick a default editing method, shown only while
 * the user state holds a non-blank "AddNewBlankRecord". The output always starts with an HTML
 * comment naming the database, and that comment is returned alone when the database name is null
 * or contains a space, or when there is no template file. The chosen EditType is read from user
 * state, filled in with a default when absent, and written back before the options are rendered.
 * Which options appear depends on mu.MARC and on whether the browser key is exactly "ie".
 */
package ORG.fenrotra.mantis.gadgets;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.GadgetBuilder;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.mantis.MantisUtil;

/**
 * Gadget that offers the choice of the default editing method.
 */

public class Preferences implements GadgetBuilder {

  public String buildit(RequestManager rMngr, String name) {
    String method = "Preferences.buildit()";
    UserStateObject user = rMngr.user;
    boolean ie = false;
    // Only the exact value "ie" turns on the applet choices below; a null or any other value
    // leaves ie false.
    String browser = (String)user.get("browser");
    if (browser!=null && browser.equals("ie"))
      ie=true;
    DataPairs widgets = rMngr.action.widgets;

    MantisUtil mu = MantisUtil.getInfo(user);
    StringBuffer sb = new StringBuffer();
    // String concatenation turns a null dbname into "<!-- null -->", so even the early returns
    // below produce this comment.
    sb.append("<!-- "+mu.dbname+" -->");
    if (mu.dbname==null || mu.dbname.indexOf(' ')!=-1)
      return sb.toString();
    if (mu.templatefile==null)
      return sb.toString();

    // don't show the prefs unless a new blank record is being added
    String s = (String)user.get("AddNewBlankRecord");
    if (s!=null && !s.trim().equals("")) {
      String EditType = (String)user.get("EditType");
      if (EditType==null) {
        String autho = (String)user.get("autho");
        if (autho!=null && autho.equals("utest"))
          EditType="editApp";	// default for test
        else
          EditType="edit";	// default for real
      }
      // Storing the resolved value means later calls find EditType set and skip the "utest"
      // fallback above.
      user.put("EditType",EditType);
      sb.append("  <form method=post action=\"/WebZ/currentcreate?&context;\">\n");
      sb.append("  <font size=\"-1\">Default editing method: ");
      // The onChange submit posts entityEditType as soon as a choice is made, without pressing the
      // image button.
      sb.append("<select size=1 name=entityEditType onChange=\"submit();\">\n");
      if (mu.MARC) {
        if (EditType.equals("edit"))
          sb.append("    <option value=edit selected>Fielded HTML\n");
        else
          sb.append("    <option value=edit>Fielded HTML\n");
      } else {
        if (EditType.equals("edit"))
          sb.append("    <option value=edit selected>HTML\n");
        else
          sb.append("    <option value=edit>HTML\n");
      }
      if (mu.MARC) {
        if (EditType.equals("editTextArea"))
          sb.append("    <option value=editTextArea selected>TextArea HTML\n");
        else
          sb.append("    <option value=editTextArea>TextArea HTML\n");
      }
      if (mu.MARC) {
        // When ie is false no applet option is written, so a stored "editApp" matches no option
        // and no option is marked selected.
        if (EditType.equals("editApp") && ie)
          sb.append("    <option value=editApp selected>Fielded Applet\n");
        else if (ie)
          sb.append("    <option value=editApp>Fielded Applet\n");
      } else {
        if (EditType.equals("editApp") && ie)
          sb.append("    <option value=editApp selected>Applet\n");
        else if (ie)
          sb.append("    <option value=editApp>Applet\n");
      }
      // The TextArea Applet choice needs both a MARC record and the "ie" browser.
      if (mu.MARC&&ie) {
        if (EditType.equals("editAppTextArea"))
          sb.append("    <option value=editAppTextArea selected>TextArea Applet\n");
        else if (ie)
          sb.append("    <option value=editAppTextArea>TextArea Applet\n");
      }
      sb.append("   </select>\n");
      sb.append("   <input type=image src=\"/images/mantis/set.gif\" border=0>\n");
      sb.append(" </font>\n");
      sb.append("  </form>\n");
    }
    return sb.toString();
  }

  public String toString() { return "FMTButton (Dynamic Object Gadget)"; }
}

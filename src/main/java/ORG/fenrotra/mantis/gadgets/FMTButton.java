/*
 * Builds an HTML table row offering three record display formats, native, DC and MARC, but only
 * when the user's current database name matches one of three names, ignoring case. The format now
 * in use, read from the request's dtype widget, is shown as bold text, and the other two become
 * links that carry their own dtype. An HTML comment naming the database is appended in every case.
 */
package ORG.fenrotra.mantis.gadgets;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.GadgetBuilder;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.mantis.MantisUtil;

/**
 * A Gadget that returns links to the available record displays,
 * depending on the name of the current database.
 */
public class FMTButton implements GadgetBuilder {

  public String buildit(RequestManager rMngr,
			String name) {
    String method = "FMTButton.buildit()";
    UserStateObject user = rMngr.user;
    DataPairs widgets = rMngr.action.widgets;

    MantisUtil mu = MantisUtil.getInfo(user);
    String dtype = widgets.get("dtype");
    // A request with no dtype is treated as the native display, so Native Display becomes the one
    // unlinked entry.
    if (dtype == null) {
      dtype = "native";
    }
    StringBuffer sb = new StringBuffer();
    if (mu.dbname.equalsIgnoreCase("WorldCat")
	|| mu.dbname.equalsIgnoreCase("netfirst")
	|| mu.dbname.equalsIgnoreCase("localInterCat")) {
    sb.append(" <tr> <td align=\"center\" colspan=\"2\">");
    
    if (dtype.equals("native")) {
      sb.append("<b>Native Display</b>");
    }
    else {
      sb.append("<b><a href=\"/WebZ/html/record.html?&context;:dtype=native\">Native Display</a></b>");
    }
    
    sb.append(" &nbsp;<spacer type=\"horizontal\" size=\"10\">&nbsp; ");
    
    if (dtype.equals("dc")) {
      sb.append("<b>DC Display</b>");
    }
    else {
      sb.append("<b><a href=\"/WebZ/html/wcatdcrecord.html?&context;:dtype=dc\">DC Display</a></b>");
    }
    sb.append(" &nbsp;<spacer type=\"horizontal\" size=\"10\">&nbsp; ");
    
    if (dtype.equals("marc")) {
      sb.append("<b>MARC Display</b>");
    }
    else {
      sb.append("<b><a href=\"/WebZ/html/marcrecord.html?&context;:dtype=marc\">MARC Display</a></b>");
    }
    sb.append("</td> </tr>");
    }

    // This is outside the database check, so other databases get this comment as their only
    // output.
    sb.append("<!-- "+mu.dbname+" -->");
	
    return sb.toString();
  }

  public String toString(){
    return "FMTButton (Dynamic Object Gadget)";
  }
}

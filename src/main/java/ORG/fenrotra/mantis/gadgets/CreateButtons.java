/*
 * Builds a table of "add new record" choices for the user's database as entity-style references
 * such as &AddNewRecord;. The buffer always begins with an HTML comment holding the database name.
 * The table is added only when that name is set and has no spaces, a template file is known, and
 * the user's "AddNewBlankRecord" value is non-blank. The MantisUtil MARC flag chooses between a
 * grid of nine record types and a single row. validateAutomapAndTemplate decides whether the
 * generic AddNewRecord cell appears. As a side effect, a default EditType is written into the user
 * state.
 */
package ORG.fenrotra.mantis.gadgets;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.GadgetBuilder;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.mantis.MantisUtil;

import java.util.Vector;

public class CreateButtons implements GadgetBuilder {
    public String buildit (RequestManager rMngr, String name){
      String method = "CreateButtons.buildit()";
		UserStateObject user = rMngr.user;
      DataPairs widgets = rMngr.action.widgets;
		MantisUtil mu = MantisUtil.getInfo(user);
		StringBuffer buf = new StringBuffer();
		String s = (String)user.get("AddNewBlankRecord");
		String EditType = (String)user.get("EditType");
      String autho = (String)user.get("autho");
		Object base = null;

		// Appended first so that even the early returns carry it; a null dbname prints as "null".
		buf.append("<!-- "+mu.dbname+" -->"); // TEST
 		// Names containing a space skip all button output and return just the comment.
 		if (mu.dbname != null && mu.dbname.indexOf(' ')==-1) {
      	System.out.println("mu.templatefile = "+mu.templatefile); // TEST
      	if (mu.templatefile==null) {
          	return buf.toString();
     		}

			if (s!=null && !(s.trim().equals(""))) {
         	System.out.println("s = "+s); // TEST
          	System.out.println("editType = "+EditType); // TEST
           // The key is the database name plus ".basetemplate", e.g. "books.basetemplate"; only
           // whether a value exists matters, as it adds the base template cell.
           base = user.get(mu.dbname+".basetemplate");
          	buf.append("<table border=0>\n");
          	buf.append(" <tr>\n");
          	buf.append("  <th align=center colspan=5>");
          	buf.append("Select the type of record to create:</th>\n");
          	buf.append(" </tr>\n");

          	// be sure we have an EditType
          	if (EditType==null) {
            	// When no EditType is set, users whose autho is "utest" get "editApp" and all
            	// others get "edit".
            	if (autho!=null && autho.equals("utest")) {
               	EditType="editApp";
               } else {
               	EditType="edit";
               }
          	}
          // Written back even when EditType was already present, so the user state always holds a
          // value after this point.
          user.put("EditType",EditType);

        		// The MARC layout uses three rows of three type cells separated by spacer cells,
        		// then a rule row and a final row of generic buttons.
        		if (mu.MARC==true) {
            	// Row 1
					   buf.append(" <tr>");
					   buf.append("  <td>");
					   buf.append("&AddNewPrismBksRec;");
					   buf.append("</td>\n");
					   buf.append("  <td>");
					   buf.append("&nbsp;");
					   buf.append("</td>\n");
					   buf.append("  <td>");
					   buf.append("&AddNewPrismSerRec;");
					   buf.append("</td>\n");
					   buf.append("  <td>");
					   buf.append("&nbsp;");
					   buf.append("</td>\n");
					   buf.append("  <td>");
					   buf.append("&AddNewPrismVisRec;");
					   buf.append("</td>\n");
					   buf.append(" </tr>\n");
					   // Row 2
					   buf.append(" <tr>\n");
					   buf.append("  <td>");
					   buf.append("&AddNewPrismMapRec;");
					   buf.append("</td>\n");
					   buf.append("  <td>");
					   buf.append("&nbsp;");
					   buf.append("</td>\n");
					   buf.append("  <td>");
					   buf.append("&AddNewPrismSndRec;");
					   buf.append("</td>\n");
					   buf.append("  <td>");
					   buf.append("&nbsp;");
					   buf.append("</td>\n");
					   buf.append("  <td>");
					   buf.append("&AddNewPrismScoRec;");
					   buf.append("</td>\n");
					   buf.append(" </tr>\n");
					   // Row 3
					   buf.append(" <tr>\n");
					   buf.append("  <td>");
					   buf.append("&AddNewPrismComRec;");
					   buf.append("</td>\n");
					   buf.append("  <td>");
					   buf.append("&nbsp;");
					   buf.append("</td>\n");
					   buf.append("  <td>");
					   buf.append("&AddNewPrismMixRec;");
					   buf.append("</td>\n");
					   buf.append("  <td>");
					   buf.append("&nbsp;");
					   buf.append("</td>\n");
					   buf.append("  <td>");
					   buf.append("&AddNewPrismBlnRec;");
					   buf.append("</td>\n");
					   buf.append(" </tr>\n");
					   // Row 4
					   buf.append(" <tr>\n");
					   // colspan 5 matches the five cells per row: three record types plus two
					   // spacers.
					   buf.append("  <td width=\"100%\" colspan=5 align=center>");
					   buf.append("<hr width=\"75%\"></td>\n");
					   buf.append(" </tr>\n");
					   // Row 5
					   buf.append(" <tr>\n");
					   // This yields either an AddNewRecord cell or nothing, so the final row can
					   // be shorter than the others.
					   buf.append(validateAutomapAndTemplate(mu));  // decides whether the AddNewRecord button should be created or not
					   buf.append("  <td>");
					   buf.append("&nbsp;");
					   buf.append("</td>\n");
					   if (base!=null) {buf.append("  <td>");
					   	buf.append("&AddNewBaseTemplateMARC;");
					   	buf.append("</td>\n");}
					   buf.append(" </tr>\n");
				} else {
					// Row 1
					buf.append(" <tr>\n");
					buf.append("  <td>");
					buf.append("&AddNewBlankRecordMARC;");
					buf.append("</td>\n");
					buf.append("  <td>");
					buf.append("&nbsp;");
					buf.append("</td>\n");
					// The non-MARC row holds the blank-record cell, then the optional AddNewRecord
					// cell, then the base template cell when one is stored.
					buf.append(validateAutomapAndTemplate(mu));  // decides whether the AddNewRecord button should be created or not
					buf.append("  <td>");
					buf.append("&nbsp;");
					buf.append("</td>\n");
					if (base!=null) {
						buf.append("  <td>");
						buf.append("&AddNewBaseTemplateMARC;");
						buf.append("</td>\n");
					}
					buf.append(" </tr>\n");
				}
				buf.append("</table>\n");
			}
		}
		return buf.toString();
	}

	public String toString( ) {
		return ("FMTButton (Dynamic Object Gadget)");
	}

   /**
    * Loads the info for each template that getTemplatesForDB lists for the database and stops at
    * the first one whose automapfile is not null. If the list is empty or no template has an
    * automap file, it returns an empty string.
    */
   public String validateAutomapAndTemplate(MantisUtil mu) {
		/**
		this method checks to see if any template of a database has an automapfile
     	specified.  If it does, an AddNewRecord button cell is returned, if it
      does not, an empty string is returned
		**/
		Vector l = MantisUtil.getTemplatesForDB(mu.dbname);
		for (int i=0; i<l.size(); i++) {
			String tname = (String)l.elementAt(i);
			MantisUtil tmu = MantisUtil.getInfo(mu.dbname,tname);
			// Only null counts as missing here, so a template whose automapfile is an empty string
			// still produces the button.
			if (tmu.automapfile!=null) {
				// there is at least one valid template for this database, and the user should create a button
				return ("  <td>&AddNewRecord;</td>\n");
			}
		}
		return "";
	}
}

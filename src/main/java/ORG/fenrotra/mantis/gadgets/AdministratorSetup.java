/*
 * Builds the HTML form for one of three administration pages, chosen by the "post" widget value:
 * revising a template, creating a tag file, or creating an HTML template. First it gathers the
 * paths of .xml files in the user's own database directory under the configured root. It then adds
 * the .xml files found in every subdirectory of that root. Each form offers the gathered paths in
 * a select list. Any other "post" value returns an empty string. The user and widgets fields are
 * reassigned on every call from the request manager.
 */
package ORG.fenrotra.mantis.gadgets;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.GadgetBuilder;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;

import java.io.File;
import java.util.Vector;

/** Implements the Administrator menu for selecting Administrative functions for
 *  Maintaining Templates and other Tag Files.
 */

public class AdministratorSetup implements GadgetBuilder
{
   UserStateObject user;
   DataPairs widgets;


	/** Build a menu controlling access to Administration functions, such as
	 *  editing tag files and templates.
	 *  @return a form select menu of the available templates
	 */
	public String buildit(RequestManager rMngr, String name)
	{
		user = rMngr.user;
		widgets = rMngr.action.widgets();
		// The root is joined to names by plain concatenation, so it must end with a separator;
		// e.g. "/data/" plus "books" gives "/data/books".
		String rootDir = (String)((StyleTable)user.get("StyleTable")).get("files","dbsroot");
		StringBuffer gadget = new StringBuffer();
		Vector templates = new Vector();
		String[]contents = (String[])null;
		String dbname = (String)user.get("dbname");
		// Pre-fills the filename box on the HTML template page; with root "/data/" and dbname
		// "books" it is "/data/books/template.html".
		String defaultFileName = rootDir+dbname+"/template.html";

		// first get all of the .xml files for the database
		File base = new File(rootDir+dbname);
		// File.list() returns null when the path is not a readable directory, hence the guard
		// before looping.
		contents =  base.list();
		if(contents!=null)
			for (int i = 0 ; i<contents.length ; i++)
			{
				base = new File(rootDir+dbname+"/"+contents[i]);

				if ((base!=null) && base.isFile())
				{
					// getPath() returns the path as constructed, so list entries are full paths
					// such as "/data/books/a.xml", not bare names.
					String sname = base.getPath();

					if (sname.endsWith(".xml"))
						templates.addElement(sname);
				}
			}

		// An empty placeholder keeps index 0 present, because the Template page reads elementAt(0)
		// unconditionally and marks it selected.
		if(templates.size()==0)
			templates.addElement("");

		// next get all of the .xml files from every database directory
		File ftmp ;
		File tmp ;
		File dir = new File(rootDir);
		contents =  dir.list();
		if(contents!=null)
			for (int i = 0 ; i<contents.length ; i++)
			{
				base = new File(rootDir+contents[i]);

				if (base.isDirectory())
				{
					ftmp = new File(base.getPath());
					String cont [] = ftmp.list();

					// The null test sits in the loop condition so an unlistable subdirectory is
					// skipped rather than failing the whole scan.
					for (int j = 0; ((cont!=null) && j < cont.length) ; j++)
					{
						tmp = new File(rootDir+contents[i]+"/"+cont[j]);

						if (tmp.isFile())
						{
							String sname = tmp.getPath();

							if (sname.endsWith(".xml"))
								templates.addElement(sname);
						} // if (tmp.isFile())
					} // for (int j = 0; ((cont!=null) && j < cont.length) ; j++)
				} // if (base.isDirectory())
			} // for (int i = 0 ; i<contents.length ; i++)

		String post = widgets.get("post");
		String form = widgets.get("form");

		if (post.equals("Template"))
		{
			gadget.append("<h1>Revise Template</h1>\n");
			gadget.append("Choose a template from the listbox to edit, or select <i>new template</i> to create a new template.<br>\n");
			gadget.append("You may also select a template file from entering a complete file path or a complete URL in the alternate textbox.<br>\n");
			// This action keeps the literal "&context;" text, while the other two pages splice in
			// the user's "context" value.
			gadget.append("<form method=\"post\" action=\"/WebZ/TemplateEditor?&context;\">\n");
			gadget.append("<select name=template size=1>\n");
			gadget.append("<option selected>"+(String)templates.elementAt(0)+"\n");
			gadget.append("<option>new template\n");

			// The loop starts at 1 because element 0 was already written as the selected option,
			// ahead of "new template".
			for(int i=1; i<templates.size(); i++)
         	gadget.append("<option>"+(String)templates.elementAt(i)+"\n");

      	gadget.append("</select><br>\n");

			gadget.append("<input type=\"text\" size=\"40\" value=\"\" name=\"alternate\"><br>\n");
			gadget.append("<input type=\"submit\" value=\"Edit Template\">\n");
			gadget.append("</form>\n");
		}
		else if (post.equals("DisplayTagFile"))
		{
			gadget.append("<h1>Create Tag File</h1>\n");
			gadget.append("Choose a template from the listbox to create an associatted tagfile\n");
			gadget.append("<form method=post action=\"/WebZ/mantis/DisplayTagFile?"+user.get("context")+"\">\n");
			gadget.append("<select name=template size=1>\n");
			// This page and the HTML template page list every entry, including the blank
			// placeholder when the own database had no .xml files.
			for(int i=0; i<templates.size(); i++)
				gadget.append("<option>"+(String)templates.elementAt(i)+"\n");
			gadget.append("</select>\n");
			gadget.append("<br><input type=submit value=\"Create Tag File\">\n");
			gadget.append("</form>\n");
		}
		else if (post.equals("HTMLTemplate"))
		{
			gadget.append("<h1>Create HTML Template</h1>\n");
			gadget.append("Choose a template from the listbox to create a HTML template.  Then enter a complete path and filename for the HTML template.\n");
			gadget.append("<form method=post action=\"/WebZ/mantis/CreateHTMLTemplate?"+user.get("context")+"\">\n");
			gadget.append("<select name=template size=1>\n");
			for(int i=0; i<templates.size(); i++)
				gadget.append("<option>"+(String)templates.elementAt(i)+"\n");
			gadget.append("</select>\n");
			gadget.append("<br><input type=textbox name=filename size=40 value="+defaultFileName+">\n");
			gadget.append("<br><input type=submit value=\"Create HTML Template\">\n");
			gadget.append("</form>\n");
		}

		return gadget.toString();
	}  //buildit

}  //class AdministratorSetup

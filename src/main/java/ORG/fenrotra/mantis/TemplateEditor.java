/*
 * Handles one request of a web editor for XML templates. runit loads per-user settings and the
 * MantisXML tree from the user state, getAction turns the pressed button or form fields into an
 * action name and node number, and takeAction dispatches to tree edits on MantisXML or to page
 * builders. Page builders append HTML to the StringBuffer and put "options", "newWindow",
 * "preData" and "legend" entries into the user state for the next page. The MantisXML object is
 * stored back under "xmltree", so later requests keep editing the same tree, and submit and getXML
 * strip MANTIS:id attributes before writing.
 */
package ORG.fenrotra.mantis;

import ORG.fenrotra.jassi.DataPair;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.kilroy.harvester.MyURL;
import ORG.fenrotra.webz.Verb;
import ORG.fenrotra.xml.om.Document;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.parser.ParseException;
import ORG.fenrotra.xml.util.Attribute;
import ORG.fenrotra.xml.util.XMLOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class TemplateEditor extends Verb {
  private MantisXML mantisXML;

  private Document xmldoc;
  private Document template;
  private UserStateObject user;

  private RequestManager rMngr;
  /**
   * action holds the command chosen by getAction, and takeAction compares it against fixed names.
   */
  private String  filename = "", action = "";
  /**
   * Node number the action applies to; -1 until a button name or the actionNode field supplies
   * one.
   */
  private int     actionNode = -1;
  private String  templateFile = "", baseDir;
  private boolean editable = false;
  /**
   * output is the user-state key under which runit stores the page body; submitResult is the
   * message that submit leaves for showSubmit.
   */
  private String URLcommand = null, output = "output", next, submitResult = "";

public TemplateEditor() {

    super();

}

public TemplateEditor(RequestManager rMngr,String URLCmd,UserStateObject user) {

}

 public void
runit(RequestManager rMngr)
	{
	this.rMngr = rMngr;
	this.user = rMngr.user;
	// baseDir is the folder that getXMLFile only loads from, and it is the filename stored for a
	// "new template".
	this.baseDir = (String)((StyleTable)user.get("StyleTable")).get("files","dbsroot");
	this.next = (String)((StyleTable)user.get("StyleTable")).get("files","templatenext");
	this.templateFile = (String)((StyleTable)user.get("StyleTable")).get("files","administrator");
	this.widgets = rMngr.action.widgets();
	StringBuffer out = new StringBuffer();

	mantisXML = (MantisXML)user.get("xmltree");
	// Without a stored tree, a new MantisXML is built from the xmldoc and template fields of this
	// object.
	if ( mantisXML == null ) mantisXML = new MantisXML( xmldoc, template, user);
	xmldoc = mantisXML.getDoc();
	filename = (String) user.get("filename");
	template = mantisXML.getTemplate();

	// Falls back to the cached administrator template when the stored tree carries none.
	if ( template == null ) {
		TemplateCache tco = TemplateCache.get(templateFile,false);
		template = tco.templatedoc;
		}
	mantisXML.setTemplate( template );
	getAction( out );
	// A false result means out holds a page body, so it is stored under "output" before moving to
	// the next page; true means takeAction already chose a redirect or response.
	if ( !takeAction( out )) {
		user.put(output,out.toString());
		user.put("xmltree",mantisXML);
		rMngr.makeNext(next);
		}

	// Store this object for later use
	user.put("xmltree",mantisXML);
	}

	protected void
 getAction( StringBuffer out )
 	{
	boolean inPage = false;
	DataPair dp;

	// An "action" widget shows the request came from the editor page itself, which decides how the
	// filename fields are read further down.
	if ( widgets.contains("action")) inPage = true;
	action = widgets.get("action");
	// Image buttons submit name.x and name.y pairs, so only the .x keys are examined, and the
	// first one that matches ends the method.
	for ( Enumeration enumer = widgets.elements() ; enumer.hasMoreElements() ; ) {
		String key;
		dp = (DataPair)enumer.nextElement();
		key = dp.name();
		if ( !key.endsWith(".x") ) continue;

		// Example: "rep12.x" gives action "rep", then "12.x", then "12", so actionNode is 12.
		if ( key.startsWith("rep") || key.startsWith("rem")) {
			action = key.substring(0,3);
			key = key.substring(3);
			key = key.substring(0,key.length() - 2);
			actionNode = Integer.parseInt(key);
			}
		else if ( key.startsWith("collapse")) {
			action = "collapse";
			key = key.substring( 8);
			actionNode = (new Integer(key.substring(0,key.length() - 2))).intValue();
			}
		else if ( key.startsWith("expand")) {
			action = "expand";
			key = key.substring( 6);
			actionNode = (new Integer(key.substring(0,key.length() - 2))).intValue();
			}
		else if ( key.equals("go.x")) {
			return;
			}
		else {
			action = key.substring(0,4);
			key = key.substring(4);
			actionNode = (new Integer(key.substring(0,key.length() - 2))).intValue();
			}
		return;
		}

	// With no image button pressed, an in-page request with an empty action just redisplays.
	if ( inPage ) {
		if (action == null || action.equals("")) action = "display";
		}
	else {
		// Coming from outside the editor, the "alternate" field takes precedence over the
		// "template" selection.
		filename = widgets.get("alternate");
		if ( filename == null || filename.equals("") )
			filename = widgets.get("template");

		if ( "new template".equals(filename)) {
			action = "newBlank";
			user.put("filename",baseDir);
			}
		else
		if ( filename == null || filename.equals("")) {
			action = "startAdmin";
			}
		else {
			action = "newFile";
			user.put("filename",filename);
			// Derives dbname from the first folder below baseDir: with baseDir "/db" and filename
			// "/db/books/t.xml" the rest is "/books/t.xml" and dbname becomes "books"; a filename
			// shorter than baseDir stores no dbname.
			String str = filename.length() >= baseDir.length() ? filename.substring(baseDir.length()) : "";
			StringTokenizer st = new StringTokenizer(str,"/");
			if ( st.hasMoreTokens()) {
				str= st.nextToken();
				user.put("dbname",str);
				}
			}
		}
	}

	/**
	 * Returns true when a redirect or response body has been set and no page should be built; an
	 * action matching no branch returns false with out left empty.
	 */
	protected boolean
takeAction( StringBuffer out )
	{
	if ( action.equals("display")) {
		rMngr.makeNext( next );
		return true;
		}
	else
	if ( action.equals("cancel")) {
		makeBody( out );
		}
	else
	if ( action.equals("goHome")) {
		rMngr.makeNext("/WebZ/html/dblist.html?&context;");
		return true;
		}
	else
	if ( action.equals("submit")) {
		// When checkAutho returns true nothing is saved and true is returned, so runit builds no
		// page; the URL passed along carries the current action.
		if (MantisAuth.checkAutho(rMngr, user, MantisAuth.SUBMITTEMPLATE,
		    "/WebZ/TemplateEditor?&context;:action="+action))
		  return true;
		showSubmit( out );
		}
	else
	if ( action.equals("saveAs")) {
		if (MantisAuth.checkAutho(rMngr, user, MantisAuth.SUBMITTEMPLATE,
		    "/WebZ/TemplateEditor?&context;:action="+action))
		  return true;
		saveAs( out );
		}
	else
	if ( action.equals("submitAs")) {
		if (MantisAuth.checkAutho(rMngr, user, MantisAuth.SUBMITTEMPLATE,
		    "/WebZ/TemplateEditor?&context;:action="+action))
		  return true;
		// Save As takes the filename typed into the form instead of the one kept in the session.
		filename = widgets.get("filename");
		showSubmit( out );
		}
	else
	if ( action.equals("exportXML")) {
		rMngr.putHttpResponseHeader("Content-type", "text/rdf");
		rMngr.putHttpResponseBody(getXML());
		return true;
		}
	else
	if ( action.equals("edited")) {
		// actionNode comes from the hidden field written by the edit and add pages; on a hook
		// error the hidden addc, adds or edit marker picks which page to show again.
		actionNode = Integer.parseInt( widgets.get("actionNode"));
		mantisXML.updateTemplate(widgets,mantisXML.clone.getRoot());
		HookData h = mantisXML.doHooks(MantisXML.CLONE,action);
		if ( h.error  ) {
			if ( widgets.get("addc") != null )
				action = "addc";
			else if ( widgets.get("adds") != null )
				action = "adds";
			else if ( widgets.get("edit") != null )
				action = "edit";

			displayAddPage( out );
			}
		else {
			mantisXML.updateNode( widgets, actionNode );
			makeBody( out );
			}
		}
	else
	if ( action.equals("movo")) {
		mantisXML.moveNodeOut( actionNode );
		makeBody( out );
		}
	else
	if ( action.equals("movu")) {
		mantisXML.moveNodeUp( actionNode );
		makeBody( out );
		}
	else
	if ( action.equals("movd")) {
		mantisXML.moveNodeDown( actionNode );
		makeBody( out );
		}
	else
	if ( action.equals("movi")) {
		mantisXML.moveNodeIn( actionNode );
		makeBody( out );
		}
	else
	if ( action.equals("edit")) {
		mantisXML.mergeTemplate( actionNode );
		mantisXML.doHooks(MantisXML.CLONE,action);
		displayEditPage( out );
		}
	else
	if ( action.equals("viewXML")) {
		viewXML( out );
		}
	else
	if ( action.equals("editTemplate")) {
		makeBody( out );
		}
	else
	if ( action.equals("expand") || action.equals("collapse")) {
		// If the toggle came from an edit or add page (actionNode field present), the form values
		// are first kept through updateTree and that same page is shown again instead of the tree
		// view.
		mantisXML.toggleSection( actionNode );
		if ( widgets.contains("actionNode")) {
			mantisXML.updateTree(mantisXML.clone.getRoot(),widgets,actionNode,action,true);
			actionNode = Integer.parseInt( widgets.get("actionNode"));
			if ( widgets.contains("addc")) action = "addc";
			else if ( widgets.contains("adds")) action = "adds";
			else if ( widgets.contains("edit")) action = "edit";
			if ( widgets.contains("addc") || widgets.contains("adds"))
				displayAddPage( out );
			else
				displayEditPage( out );
			}
		else
			makeBody( out );
		}
	else
	if ( action.equals("gotRoot")) {
		createDocument();
		makeBody( out );
		}
	else
/*
 * Replace or remove an element
 */
	if ( action.equals("rep") || action.equals("rem")) {
		// Replace or remove works on the clone only, then the page it came from is shown again
		// with the change.
		mantisXML.updateTree(mantisXML.clone.getRoot(),widgets,actionNode,action,true);
		actionNode = Integer.parseInt( widgets.get("actionNode"));
		if ( widgets.contains("addc")) action = "addc";
		else if ( widgets.contains("adds")) action = "adds";
		else if ( widgets.contains("edit")) action = "edit";
		if ( widgets.contains("addc") || widgets.contains("adds"))
			displayAddPage( out );
		else
			displayEditPage( out );
		}
	else
/*
 * Kill the entire section of elements
 */
	if ( action.equals("kill")) {
		mantisXML.killElement( actionNode );
		makeBody( out );
		}
	else
/*
 * Add a new element on the same level or as a child
 */
	if ( action.equals("adds") || action.equals("addc")) {
		// Each add starts from a fresh clone of the template, so earlier edit values are not
		// carried over.
		mantisXML.clone = MantisXML.clone(mantisXML.template);
		mantisXML.doHooks(MantisXML.CLONE,action);
		displayAddPage( out );
		}
	else
/*
 * Ask for a root node for a new document
 */
	if ( action.equals("newBlank")) {
		displayGetRoot( out );
		}
	else
	if ( action.equals("newFile")) {
		// getXMLFile leaves xmldoc null on any failure, which sends the user back to the
		// administrator page.
		getXMLFile();
		if ( xmldoc == null ) {
			rMngr.makeNext( "html/mantis/administrator.html" );
			return true;
			}
		mantisXML.setDoc( xmldoc );
		makeBody(out);
		}
	else
	if ( action.equals("startAdmin")) {
		rMngr.makeNext( "html/mantis/administrator.html" );
		return true;
		}

	return false;
	}

	protected void
createDocument()
	{
	// Builds a document holding only a root element named by the "root" field of the page from
	// displayGetRoot, and stores "file" as the session filename.
	filename = widgets.get("file");
	String rootName = widgets.get("root");
	xmldoc = new Document();
	Element tmp = xmldoc.createElement(0, rootName);
	xmldoc.addChild( tmp, null );
	mantisXML.setDoc(xmldoc);
	user.put("filename",filename);
	}

/**
 * Retrieves the document from a URL or from the template cache; only a name inside the
 * template folder (dbsroot) is loaded
 *
 */
	protected void
getXMLFile( )
	{
	try {
		// The canonical path must lie below baseDir plus a separator: with baseDir "/db",
		// "/db/../etc/x" resolves to "/etc/x" and "/dbx/a" lacks the separator, so both are
		// rejected.
		if ( !new File(filename).getCanonicalPath().startsWith(new File(baseDir).getCanonicalPath()+File.separator)) {
			xmldoc = null;
			return;
			}
		}
		catch (IOException e) { e.printStackTrace(); xmldoc = null; return; }
	if ( filename.startsWith("http://")) {
		try {
			MyURL u = MyURL.fetch(filename);
			StringBufferInputStream in = new StringBufferInputStream(u.rdata);
			xmldoc = new Document();
			xmldoc.load(in);
			}
			catch (ParseException e) { e.printStackTrace(); xmldoc = null; return; }
			catch (Exception uex) { uex.printStackTrace(); xmldoc = null; return; }
		}
	else {
		// A name missing from the cache yields a null document.
		TemplateCache tco = TemplateCache.get(filename);
		xmldoc = tco != null ? tco.templatedoc : null;
		}
	// The document is set on the tree even when null, so a failed load clears the previous one.
	mantisXML.setDoc(xmldoc);
	user.put("filename",filename);
	}

/**
 * Writes the document to the file and records the result message
 */
	protected void
submit(StringBuffer out)
	{
	// Removes the MANTIS:id attributes from the live document in place before it is written.
	stripIDs( xmldoc.getRoot() );
	// The success message is set first and replaced by whichever failure check fires.
	submitResult = "Submission of template was successful.  It is recommended that you reload the template into the administrator again to verify that the save was successful.";
	File file = new File(filename);
	File path = file.getAbsoluteFile().getParentFile();
	// The old timestamp is kept so that, after writing, an unchanged file can be detected.
	long lastModified=0;
	if (file.exists()) lastModified = file.lastModified();
	// Checks run in order: parent folder exists, folder writable, existing file writable; the
	// first failure sets its message and stops.
	if ( path == null || !path.isDirectory() ) {
		submitResult = "<img src=\"/images/mantis/error.gif\" border=\"0\">"+
			"  Submission of template was <b> NOT </b> successful.  The directory you specified does not exist.";
		return;
		}
	if ( !path.canWrite() ) {
		submitResult = "<img src=\"/images/mantis/error.gif\" border=\"0\"> Submission of template was <b> NOT </b> successful.  The directory you specified does not have write permissions.";
		return;
		}
	if ( file.exists() && !file.canWrite()) {
		submitResult = "<img src=\"/images/mantis/error.gif\" border=\"0\"> Submission of template was <b> NOT </b> successful.  The file you specified does not have write permissions.";
		return;
		}

	xmldoc.setOutputStyle( XMLOutputStream.PRETTY );

try {
	FileOutputStream fos = new FileOutputStream(filename);
	// The inner finally closes the file even when save throws; the IOException then reaches the
	// outer catch.
	try {
		XMLOutputStream xmlout = xmldoc.createOutputStream( fos );
		xmldoc.save(xmlout);
		} finally { fos.close(); }
	} catch ( IOException e ) {
		e.printStackTrace();
		submitResult = "<img src=\"/images/mantis/error.gif\" border=\"0\">"+
			"  Submission of template was <b> NOT </b> successful.  The file could not be written.";
		return;
		}


	File newFile = new File(filename);
	// For a file that existed, an unchanged timestamp is reported as not updated; for a new file,
	// it must now exist.
	if (lastModified != 0 ) {
		if ( lastModified == newFile.lastModified()) {
			submitResult = "<img src=\"/images/mantis/error.gif\" border=\"0\">"+
				"  Submission of template was <b> NOT </b> successful.  The file was not updated.";
			}
		}
	else if ( !newFile.exists()) {
		submitResult = "<img src=\"/images/mantis/error.gif\" border=\"0\">"+
			"  Submission of template was <b> NOT </b> successful.  The file was not created.";
		}
	}

	public void
stripIDs( Element el )
	{
	// Removes MANTIS:id from this element and recursively from all its descendant elements;
	// attributes are copied into the Vector first so none is removed while their enumeration is
	// still being read.
	if ( el == null || el.getTagName() == null ) return;
	Vector v = new Vector();
	for ( Enumeration enumer = el.getAttributes() ;enumer.hasMoreElements() ; v.addElement(enumer.nextElement()));
	for ( int i = 0 ; i < v.size() ; i++ ) {
		Attribute att = (Attribute)v.elementAt(i);
		if ( att.getName().toString().equals("MANTIS:id"))
			el.removeAttribute(att.getName());
		}

	for( Enumeration enumer = el.getElements() ; enumer.hasMoreElements() ; stripIDs( (Element)enumer.nextElement()));
	}

	protected String
getXML()
	{
	// Writes the document with ids stripped into memory; on IOException the trace is printed and
	// whatever was written so far is returned.
	stripIDs( xmldoc.getRoot() );
	xmldoc.setOutputStyle( XMLOutputStream.PRETTY );

	// The string we wish to create from the Document
	ByteArrayOutputStream baos = new ByteArrayOutputStream();

	// The XMLOutputStream writes a Document to the output stream
	XMLOutputStream xmlout = null;
try {

	// Write the document to the output stream
	xmlout = xmldoc.createOutputStream( baos );

	// Save the Document using the created OutputStream
	xmldoc.save(xmlout);

	} catch ( IOException e ) { e.printStackTrace(); }

	return ( baos.toString() );
	}

	protected void
viewXML( StringBuffer out )
	{
	user.put("newWindow","");

	user.put("options","<option value=\"editTemplate\">Edit Template\n");

	// The XML is escaped so that it shows as text inside the page rather than being parsed as
	// markup.
	user.put("preData",RequestManager.escape(getXML()));

	user.put("legend","");

	}

	protected void
showSubmit( StringBuffer out )
	{
	// Runs the write first so submitResult holds the outcome message that is then shown.
	submit( out );

	user.put("newWindow","");

	out.append(submitResult);

	user.put("options","<option value=\"goHome\">Home\n");

	user.put("preData","");
	user.put("legend","");
	}

	private void
saveAs( StringBuffer out )
	{
	user.put("newWindow","");

	out.append("Select 'Save' to save the current version of the template, or alter the name or path accordingly to save as an alternate file.  Select 'Cancel' to return to the template editor.\n");
	// The text box is prefilled with the session filename and, when submitted, arrives as the
	// "filename" widget read by submitAs.
	out.append("<tr><td><input type=textbox name=filename size=50 value=\""+((String)user.get("filename"))+"\">\n");

	user.put("options","<option value=\"submitAs\">Save\n"+
		"<option value=\"cancel\">Cancel\n");

	user.put("preData","");
	user.put("legend","");
	}

	protected void
displayEditPage( StringBuffer out )
	{
	user.put("newWindow","");

	user.put("options","<option value=\"edited\">Submit Element\n"+
		"<option value=\"editTemplate\">Edit Template\n");

	// The hidden actionNode lets the later "edited" request know which node the form belongs to.
	out.append( mantisXML.toString(true,2,false) );
	out.append("<input type=hidden name=editor value=templateEditor>\n");
	out.append("<input type=hidden name=actionNode value="+actionNode+">\n");

	user.put("preData","");
	user.put("legend","");
	}

	protected void
displayAddPage( StringBuffer out )
	{
	user.put("newWindow","");

	user.put("options","<option value=\"edited\">Submit Element\n"+
		"<option value=\"editTemplate\">Edit Template\n");

	out.append("<input type=hidden name=actionNode value="+actionNode+">\n");
	out.append( mantisXML.toString(true,2,false) );
	// A hidden field named after the current add action (addc or adds) lets a failed "edited"
	// request show the add page again.
	out.append("<input type=hidden name="+action+" value=true>\n");
	out.append("<input type=hidden name=actionNode value="+actionNode+">\n");
	out.append("<input type=hidden name=editor value=templateEditor>\n");

	user.put("preData","");
	user.put("legend","");
	}

	protected void
displayGetRoot( StringBuffer out )
	{
	// Clears the current document; the "root" and "file" fields written below are read by
	// createDocument when gotRoot comes back.
	mantisXML.setDoc(null);

	user.put("newWindow","");
	user.put("options","<option value=\"gotRoot\">Submit Element\n");
	out.append("Every XML document must have a root node in order to be parsed.  "+
		"Please enter a tag name/identifier for the root node as well as a filename "+
		"for the template that you are creating.  Valid characters for root names are those that "+
		"are alpha-numeric and can have one ':' as a seperator "+
		"between namespace and property.  "+
		"Valid filenames must be unique and start with a letter and then contain any amount of alpha-numeric "+
		"characters as well as -, _, , ., ,.\n");

	out.append( "<tr><td align=right> Root name/Identifier:<td><input type=textbox name=root>\n");
	out.append( "<tr><td align=right> Complete path and file name:<td><input type=textbox name=file>\n");

	user.put("preData","");
	user.put("legend","");
	}

	protected void
makeBody( StringBuffer out )
	{
	user.put("options","<option value=\"submit\">Submit Template\n"+
		"<option value=\"saveAs\">Save As...\n"+
		"<option value=\"viewXML\">View XML\n"+
		"<option value=\"exportXML\">Export XML\n");

	// The link opens the editTemplate action in a new window, using the session context in the
	// URL.
	user.put("newWindow","<a href=\"/WebZ/TemplateEditor:"+user.get("context")+":action=editTemplate\" target=\"_blank\"><img src=\"/images/mantis/new_window.gif\" border=\"0\"></a>\n");

	out.append( mantisXML.toString(true,true) );

	user.put("preData","");

	user.put("legend",
"<br><b>Legend:</b>"+
"<table><tr><td><img src=/images/mantis/edit.gif border=0><td>"+
"Edit element<td><img src=/images/mantis/addelement.gif border=0>"+
"<td>Add child element<td><img src=/images/mantis/addsibling.gif border=0>"+
"<td>Add sibling element<td><img src=/images/mantis/remove.gif border=0>"+
"<td>Remove element<tr><td><img src=/images/mantis/moveout.gif border=0>"+
"<td>Move element out one level<td><img src=/images/mantis/moveup.gif border=0>"+
"<td>Move element up one level<td><img src=/images/mantis/movedown.gif border=0>"+
"<td>Move element down one level<td><img src=/images/mantis/movein.gif border=0>"+
"<td>Move element in one level</table>\n"
		   );
	}
}

/*
 * Builds a read-only rendering of the record being edited, in a form picked by the "submodule"
 * widget, and then hands control to the next page. Each branch first checks "view" authorization
 * on the session's database. It then stores the result in the user state as "viewdoc" or
 * "viewdir", along with a "viewtype" code, or it writes the body straight into the HTTP response.
 * runit can be called with the current request's action. Or it can be called with a URL command
 * that replaces the action for the length of one call.
 */
package ORG.fenrotra.mantis.verbs;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.mantis.EditSessionInfo;
import ORG.fenrotra.mantis.HookData;
import ORG.fenrotra.xml.om.Document;

/**
 * Shows the record in a view-mode.
 * This class implements the "View" button in the web interface.
 **/
public class MVIEW extends MVerb {
/**
 * Codes stored under the user key "viewtype" so the page that renders the view knows which object
 * was stored and in which form.
 */
public static final int VIEWXML = 0;
public static final int VIEWPOPULATED = 1;
public static final int VIEWLONG = 2;
public static final int VIEWWIDE = 3;
public static final int VIEWORIGINAL = 4;

	public MVIEW( ) {
	}

	public MVIEW( RequestManager r ) {
	}

	public void runit( RequestManager rMngr ) {
		prunit( rMngr );
	}

	public void runit( RequestManager rMngr, String URLCmd ) {
		// Held so that the widgets of the live request can be put back after init has rebuilt the
		// action from the URL command.
		DataPairs savewidgets =	rMngr.action.widgets;

			// iniaitlize this MVerb object from a URL parm.
		rMngr.action.init( URLCmd );
		prunit( rMngr );
		// Restored after prunit so that later steps in the same request see the original widgets
		// and not those parsed from URLCmd.
		rMngr.action.widgets = savewidgets;
	}

	private void prunit( RequestManager rMngr ) {

String method = "MVIEW.runit()";
EditSessionInfo editInfo= null;
String orig_action = null;
String output = null;
HookData hd = null;
String dbname = null;
String next = null;
String submodule = null;
DataDir dir = null;
DataDir newdir = null;
Document newdoc = null;

		// stdSetup has to run first, because user, widgets, style and accessClient are all read
		// below.
		stdSetup( rMngr );
		dbname = (String)user.get("dbname");

		submodule = widgets.get("submodule");
		user.out.println(1, method, "Enter method." );

		editInfo = initMUser( );
		// A null result ends the request with no next page set, leaving whatever setupEditSession
		// already arranged.
		editInfo = setupEditSession(editInfo);
		if (editInfo == null) return;

		// The first matching name wins, compared without regard to case; a submodule that matches
		// no branch stores nothing and goes straight to next-page selection.
		if ( submodule.equalsIgnoreCase( "XML" ) ) {
			if ( !accessClient.checkAutho("view", dbname, "db") ){
				authoFailed(rMngr, dbname);
				return;
			}

			// The record is turned into a dir and stripped against the template dir into a fresh
			// dir, then turned back into a document, so the view holds the record's content
			// filtered by the template.
			dir = editInfo.xmltree.mu.trans.toDir( editInfo.xmltree.getDoc());
			newdir = new DataDir( (byte)9, 1 );
			editInfo.xmltree.mu.trans.strip( editInfo.xmltree.mu.templatedir,
								dir, newdir, "", true );
			newdoc = editInfo.xmltree.mu.trans.toDoc( newdir );
			editInfo.xmltree.preExport(editInfo.xmltree, newdoc);
			// Only this branch stores a Document, under "viewdoc"; the others store a DataDir
			// under "viewdir".
			user.put("viewdoc", newdoc);
			user.put("viewtype", Integer.valueOf(VIEWXML));
			unSetButton("viewButton");
		}

		else if ( submodule.equalsIgnoreCase( "Long" ) ) {
			if ( !accessClient.checkAutho("view", dbname, "db") ){
				authoFailed(rMngr, dbname);
				return;
			}

			dir = editInfo.xmltree.mu.trans.toDir( editInfo.xmltree.getDoc());
			newdir = new DataDir( (byte)9, 1 );
			editInfo.xmltree.mu.trans.strip( editInfo.xmltree.mu.templatedir,
								dir, newdir, "", true );
			newdoc = editInfo.xmltree.mu.trans.toDoc( newdir );
			// Long form is applied to the stripped document before preExport, and the result goes
			// back into a dir for the view page.
			editInfo.xmltree.mu.trans.toLongDoc( newdoc );
			editInfo.xmltree.preExport(editInfo.xmltree, newdoc);
			newdir = editInfo.xmltree.mu.trans.toDir( newdoc );
			user.put("viewdir",newdir);
			user.put("viewtype", Integer.valueOf(VIEWLONG));
			// Unlike the XML branch, this one and the later ones record a "previousAction", which
			// the XML view leaves unchanged.
			unSetButton("viewLongButton");
			user.put( "previousAction","viewLong");
		}
		else if ( submodule.equalsIgnoreCase( "Wide" ) ) {
			if ( !accessClient.checkAutho("view", dbname, "db") ){
				authoFailed(rMngr, dbname);
				return;
			}

			dir = editInfo.xmltree.mu.trans.toDir( editInfo.xmltree.getDoc());
			newdir = new DataDir( (byte)9, 1 );
			editInfo.xmltree.mu.trans.strip( editInfo.xmltree.mu.templatedir,
								dir, newdir, "", true );
			newdoc = editInfo.xmltree.mu.trans.toDoc( newdir );
			editInfo.xmltree.mu.trans.toLongDoc( newdoc );
			// Wide form is layered on top of long form, so a wide view is always also long.
			editInfo.xmltree.mu.trans.toWideDoc( newdoc );
			editInfo.xmltree.preExport(editInfo.xmltree, newdoc);
			newdir = editInfo.xmltree.mu.trans.toDir( newdoc );
			user.put("viewdir",newdir);
			user.put("viewtype", Integer.valueOf(VIEWWIDE));
			user.put( "previousAction","viewWide");
			unSetButton("viewWideButton");
		}
		else if ( submodule.equalsIgnoreCase( "Original" ) ) {
			if ( !accessClient.checkAutho("view", dbname, "db") ){
				authoFailed(rMngr, dbname);
				return;
			}
			// The template dir is shown as is, with no conversion and no stripping of the record.
			newdir = editInfo.xmltree.mu.templatedir;
			user.put("viewdir",newdir);
			user.put("viewtype", Integer.valueOf(VIEWORIGINAL));
			user.put( "previousAction", "viewOriginal");
			unSetButton("viewOrigButton");
		}
		else if ( submodule.equalsIgnoreCase( "Populated" ) ) {
			if ( !accessClient.checkAutho("view", dbname, "db") ){
				authoFailed(rMngr, dbname);
				return;
			}
			// The whole record is converted with no strip against the template, so every field it
			// holds is shown.
			newdir = editInfo.xmltree.mu.trans.toDir( editInfo.xmltree.getDoc());
			user.put("viewdir",newdir);
			user.put("viewtype", Integer.valueOf(VIEWPOPULATED));
			user.put( "previousAction", "viewPopulated");
			unSetButton("viewPopButton");
		}

// we intercept view submodule names prefixed with 'view'
// and hand off to some other class for actual work.

		else if ( submodule.startsWith( "view:" ) ){
				if( !accessClient.checkAutho("view", dbname, "db") ){
					authoFailed(rMngr, dbname);
					return;
				}
				// Submodules that start with "view:" are passed to the tree's view hook along with
				// the template document and the current action; whatever body comes back becomes
				// the HTTP response directly.
				hd = editInfo.xmltree.view( editInfo.xmltree,
											editInfo.xmltree.mu.templatedoc,
											action );
				output = hd.body;
				// A null body means no handler produced output, so a fixed text is sent in its
				// place and the response is never left empty.
				if ( output == null){
					System.out.println("Nobody handled the view.");
					output = "View Unavailable";
				}
				rMngr.putHttpResponseBody(output);
			}

		System.out.println("next1 = " + next);
		// next is still null here, so the choice falls to the "next" widget first and then to the
		// style table's "view" page.
		if (next == null || next.equals("")) {
			next = widgets.get("next");
			if (next == null || next.equals("")) {
				next = (String)style.get("pages", "view");
			}
		}
		System.out.println("next2 = " + next);
		// If neither source gives a page name, the style table's "display" page is used, so
		// makeNext is always called on this path.
		if (next != null && !next.equals("")) {
			rMngr.makeNext( next );
		} else {
			next = (String)style.get("pages", "display");
			rMngr.makeNext( next );
		}
		System.out.println("next3 = " + next);
		user.out.println(1, method, "Exit method." );
	}

// auth failed for dbname, set up msg and control flow.
// display is the right next page.

	private void authoFailed(
		RequestManager rMngr,
		String dbname){

	UserStateObject user = rMngr.user;
	StyleTable style = (StyleTable)user.get("StyleTable");
	String next = null;
	String method = "authoFailed";
		user.out.println(64, method,"Failed Autho Check for dbname: " + dbname );
		// The header message and "authFlag" let the display page show why the view was refused;
		// the caller returns straight after this call, so its own next-page logic never overrides
		// "display".
		user.put("MantisHdrMsg" , authWarnMsg("XMLView", accessClient.autho()) );
		next = (String)style.get("pages", "display");
		user.put("authFlag", Boolean.valueOf(true) );
		rMngr.makeNext( next );
	}
}

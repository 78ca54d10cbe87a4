/*
 * Adds authority control to an element. Its state lives in an RB:auth child holding RB:status
 * ("controlled", "in-process" or empty) and, while in process, RB:term candidates. The display
 * methods read that state to render a search link, a pulldown of candidates, or a Check,
 * Accept/Cancel or Edit button. Each button submits myaction as "auth", "accept", "cancel" or
 * "unauth" followed by the element id. run matches those actions, scans the authority index on
 * "auth", updates status and terms, and sets the hook action to MEDIT so editing resumes.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.mantis.ElementInfoObject;
import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.qparse.IndexMap;
import ORG.fenrotra.qparse.Map;
import ORG.fenrotra.webz.Db;
import ORG.fenrotra.webz.SCAN;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.Name;
import ORG.fenrotra.z39.TermInfo;

import java.net.URLEncoder;
import java.text.Collator;
import java.util.Vector;

public class Auth extends MantisHook {
	public Auth() {
	}

	/**
	 * For a controlled entry, displays its value inline as a link
	 * that searches the value in the authority index.
	 * Returns null otherwise, so the default display is used.
	 *
	 * @see MantisHook
	 */
	public String displayContentValue(String action,
				ElementInfoObject eio,
				MantisXML xmltree,
				boolean editable,
				boolean templateEditor,
				StringBuffer buf,
				String id)
			{

		String status = getStatus(xmltree, eio.self);
		if(status == null)
			return null;

		if(status.equals("controlled")) {
			String index = getIndexName(xmltree);
			String dbname= getDBName(xmltree);

			// The index is the abbreviation from getIndexName and the term is the entered value,
			// both URL-encoded for the query string, while the link text is escaped separately for
			// HTML.
			return(
				"   <td colspan=2>" +
				"<a href=\"/WebZ/QUERY?&context;" +
				":next=&StyleTable.pages.searchresults;" +
				":bad=&StyleTable.pages.badsearch;" +
				":dbname=" + dbname + ":entitytoprecno=1" +
				":index=" + URLEncoder.encode(index) +
				":term=" + URLEncoder.encode(eio.value) +
				"\" target=_new" +
				">" +
				RequestManager.escape(eio.value) +
				"</a>" +
				"</td>"
			);
		}

		// Entries in process or unchecked reach here, so only displayTableCell shows the candidate
		// pulldown.
		return null;
	}


	/**
	 * Displays the value of the element in a table cell: a search link
	 * for a controlled entry, or a pulldown of the scanned terms for an
	 * entry in process.
	 */
	public String displayTableCell(String action,
				ElementInfoObject eio,
				MantisXML xmltree,
				boolean editable,
				boolean templateEditor,
				StringBuffer buf,
				String id)
			{
		String status = getStatus(xmltree, eio.self);
		if(status == null)
			return null;

		if(status.equals("controlled")) {
			StringBuffer	sb = new StringBuffer();

			String index = getIndexName(xmltree);
			String dbname= getDBName(xmltree);

			// With raggedDisplay set, only the link is returned, without td tags.
			if(!xmltree.raggedDisplay)
				sb.append("<td valign=\"top\">\n");
			sb.append(
				"   <a href=\"/WebZ/QUERY?&context;" +
				":next=&StyleTable.pages.searchresults;" +
				":bad=&StyleTable.pages.badsearch;" +
				":dbname=" + dbname + ":entitytoprecno=1" +
				":index=" + URLEncoder.encode(index) +
				":term=" + URLEncoder.encode(eio.value) +
				"\" target=_new" +
				">" +
				RequestManager.escape(eio.value) +
				"</a>"
			);
			if(!xmltree.raggedDisplay)
				sb.append("</td>\n");
			return sb.toString();
		} else if(status.equals("in-process")) {
			// An in-process status means getStatus found RB:auth, so getTerms returns a vector
			// here, not null.
			Vector terms = getTerms(xmltree, eio.self);
			int size = terms.size();
			StringBuffer	sb = new StringBuffer();
			StringBuffer	pulldown = new StringBuffer();

			// The select is named by the element id, so the chosen term is posted under that
			// field.
			pulldown.append("\n<select name=" + id + " size=1>\n");
			boolean found = false;
			boolean added = false;
			// Terms are emitted in stored order, and the current value is inserted, selected, just
			// before the first term that collates after it, or appended at the end if none does.
			// Example: terms apple, cherry with value banana give apple, banana (selected),
			// cherry, plus the not-found notice.
			for(int i=0; i<size; i++) {
				String s = (String)terms.elementAt(i);
				Collator collator = Collator.getInstance();
				int comp = collator.compare(s, eio.value);
				// A term equal to the value becomes the selected option and suppresses the
				// not-found notice.
				if(comp == 0) {
					pulldown.append(
						"   <option value=\"" + RequestManager.escape(s) + "\" selected>" +
						RequestManager.escape(trim(s)) + "</option>\n");
					found = true;
				} else if(comp > 0) {
					if(!found && !added) {
						pulldown.append(
							"   <option value=\"" + RequestManager.escape(eio.value) + "\" selected>" +
							RequestManager.escape(trim(eio.value)) + "</option>\n");
						added = true;
					}
					pulldown.append(
						"   <option value=\"" + RequestManager.escape(s) + "\">" +
						RequestManager.escape(trim(s)) + "</option>\n");
				} else {	// less than
					pulldown.append(
						"   <option value=\"" + RequestManager.escape(s) + "\">" +
						RequestManager.escape(trim(s)) + "</option>\n");
				}
			} 	// end of for loop
			if(!found && !added)
				pulldown.append(
						"   <option value=\"" + RequestManager.escape(eio.value) + "\" selected>" +
						RequestManager.escape(trim(eio.value)) + "</option>\n");
			pulldown.append("</select>\n");

			if(!xmltree.raggedDisplay)
				sb.append("<td valign=\"top\">");
			if(!found)
				sb.append("<font color=red>The term was not found...</font><br>\n");
			sb.append(pulldown);
			if(!xmltree.raggedDisplay)
				sb.append("</td>\n");
			return sb.toString();
		}

		return null;
	}
	/**
	 * Shortens display text only, so option values keep the full term. A 60-character term shows
	 * its first 50 characters followed by " ...".
	 */
	private String trim(String s) {
		if(s.length() > 50)
			s = s.substring(0, 50) + " ...";
		return s;
	}


	/**
	 * Emits the replicable block for the element and appends the
	 * check, accept/cancel or edit button matching the entry's
	 * authority status.
	 */
	public String displayReplicable(String action,
	 			ElementInfoObject eio,
				MantisXML xmltree,
				boolean editable,
				boolean templateEditor,
				StringBuffer buf,
				String id)
			{

		StringBuffer	sb = new StringBuffer();
		xmltree.displayReplicable(eio, sb, id, templateEditor);

		// A missing RB:auth is treated like an empty status, so the element gets the Check button.
		String status = getStatus(xmltree, eio.self);
		if(status == null)
			status = "";

		// The last six characters of the replicable markup are cut so the button lands inside the
		// cell, and the closing tag is added back at the end. Markup shorter than six characters
		// would make substring throw.
		int len = sb.length();
		String tmp = sb.toString();
		String s = tmp.substring(0, len-6);
		sb.setLength(0);
		sb.append(s);
		sb.append("\n");

		// Controlled entries offer unauth to reopen the entry, in-process entries offer accept or
		// cancel, and anything else offers auth, which starts a scan in run.
		if(status.equals("controlled")) {
			sb.append(
				"<a href=\"javascript:document.f.myaction.value='unauth" +
						id + "';document.f.submit();\" border=\"0\">" +
						"<img src=\"&StyleTable.images.unauth;\" border=\"0\" " +
						"alt=\"Edit\"></a>"
			);
		} else if(status.equals("in-process")) {
			sb.append(
				"<a href=\"javascript:document.f.myaction.value='accept" +
						id + "';document.f.submit();\" border=\"0\">" +
						"<img src=\"&StyleTable.images.accept;\" border=\"0\" " +
						"alt=\"Accept\"></a>"
			);
			sb.append(
				"<a href=\"javascript:document.f.myaction.value='cancel" +
						id + "';document.f.submit();\" border=\"0\">" +
						"<img src=\"&StyleTable.images.cancel;\" border=\"0\" " +
						"alt=\"Cancel\"></a>"
			);
		} else {
			sb.append(
				"<a href=\"javascript:document.f.myaction.value='auth" +
						id + "';document.f.submit();\" border=\"0\">" +
						"<img src=\"&StyleTable.images.auth;\" border=\"0\" " +
						"alt=\"Check\"></a>"
			);
		}
		sb.append("\n");

		sb.append("</td>");	// the trailing characters cut off above
							// included the closing </td>

		return sb.toString();
	}


	public boolean run(String action, Element el, MantisXML xmltree) {
		el.getTagName().toString();
		String data = MantisXML.getValue(el, "RDF:Value");

		// An update is refused while the entry awaits accept or cancel. The action switches to
		// MEDIT so the edit page shows the error.
		if(action.equals("MUPDATE")) {
			String status = getStatus(xmltree, el);
			// An element never checked has no status and passes the update check.
			if(status == null) {
				return isError();
			}
			if(status.equals("in-process")) {
				this.action = "MEDIT";
				setError();
				addError(el,
					"Either cancel or complete lock down of this entry " +
					"before doing an update."
				);
				return isError();
			}
		}

		// Button actions carry the element id as a suffix, so only the element whose button was
		// pressed acts. Others fall through to the final return.
		if(action.startsWith("auth")) {
			String id = xmltree.getElementID(el);
			if(action.equals("auth" + id)) {
				// Blank or missing text is rejected before scanning, since there is no term to
				// look up.
				if(data == null || data.trim().equals("")) {
					this.action = "MEDIT";
					addError(el, "No data entered.");
					return isError();
				}

				String index = getIndexName(xmltree);
				String dbname= getDBName(xmltree);

				SCAN scan = new SCAN();
				String scan_cmd =
					"/SCAN:dbname=" + dbname +
					":index=" + URLEncoder.encode(index) +
					":term=" + URLEncoder.encode(data)
				;

				// Results are taken from the tree's scanresults entity after runit, and a null
				// entity counts as no match.
				scan.runit(xmltree.getRequestManager(), scan_cmd);
				TermInfo []scanRes =
					(TermInfo [])xmltree.getEntity("scanresults");

				boolean found = false;
				if(scanRes != null) {
					for(int i=0; i<scanRes.length; i++) {
						// A match ignores case only. Data "Smith, John" matches a scanned "smith,
						// john" and the entry becomes controlled; otherwise every scanned term is
						// stored as a candidate.
						if(scanRes[i].getText().equalsIgnoreCase(data)) {
							found = true;
						}
					}
				}
				if(found) {
					setStatus(xmltree, el, "controlled");
				} else {
					setStatus(xmltree, el, "in-process");
					setTerms(xmltree, el, scanRes);
				}

				this.action = "MEDIT";
			}
		} else if(action.startsWith("accept")) {
			String id = xmltree.getElementID(el);
			if(action.equals("accept" + id)) {
				// Accepting keeps the entered value as is and drops the stored candidates.
				setStatus(xmltree, el, "controlled");
				setTerms(xmltree, el, null);
				this.action = "MEDIT";
			}
		} else if(action.startsWith("unauth")) {
			String id = xmltree.getElementID(el);
			if(action.equals("unauth" + id)) {
				// Unauth and cancel both reset the status to empty and drop the candidates,
				// returning the entry to unchecked.
				setStatus(xmltree, el, "");
				setTerms(xmltree, el, null);
				this.action = "MEDIT";
			}
		} else if(action.startsWith("cancel")) {
			String id = xmltree.getElementID(el);
			if(action.equals("cancel" + id)) {
				setStatus(xmltree, el, "");
				setTerms(xmltree, el, null);
				this.action = "MEDIT";
			}
		}

		return isError();
	}

	private void setStatus(MantisXML xmltree, Element el, String status) {
		// Creates RB:auth and RB:status when they do not exist yet.
		Element auth_el = MantisXML.findChild(el, "RB:auth");
		if(auth_el == null)
			auth_el = xmltree.xmldoc.createElement(el, 0,
				Name.create("auth", "RB"), null);
		Element status_el = MantisXML.findChild(auth_el, "RB:status");
		if(status_el == null) {
			status_el = xmltree.xmldoc.createElement(auth_el, 0,
				Name.create("status", "RB"), null);
			// A fresh RB:status gets its text as a new child, while an existing one is updated
			// through setValue.
			xmltree.xmldoc.createElement(status_el, 1, null, status);
			return;
		}
		xmltree.setValue(status_el, status);
	}
	/**
	 * Returns null when el has no RB:auth child, otherwise the value of its RB:status child.
	 */
	private String getStatus(MantisXML xmltree, Element el) {
		Element auth_el = MantisXML.findChild(el, "RB:auth");
		if(auth_el == null)
			return null;
		Element status_el = MantisXML.findChild(auth_el, "RB:status");
		if(auth_el == null)
			return null;
		return MantisXML.getValue(status_el);
	}

	/**
	 * Replaces all RB:term children with one per scan result, or just removes them when scanRes is
	 * null. RB:auth must already exist; in run, setStatus always runs first and creates it.
	 */
	private void setTerms(MantisXML xmltree, Element el, TermInfo []scanRes) {
		Element auth_el = MantisXML.findChild(el, "RB:auth");
		Vector v = new Vector();
		int size = auth_el.numElements();
		// Matches are collected first and removed afterwards, since removing while walking by
		// index would shift later children and skip some.
		for(int i=0; i<size; i++) {
			Element child = auth_el.getChild(i);
			Name n = child.getTagName();
			if(n != null && n.toString().equals("RB:term")) {
				v.addElement(child);
			}
		}
		size = v.size();
		for(int i=0; i<size; i++) {
			Element child = (Element)v.elementAt(i);
			auth_el.removeChild(child);
		}
		if(scanRes == null)
			return;
		for(int i=0; i<scanRes.length; i++) {
			Element term_el = xmltree.xmldoc.createElement(auth_el, 0,
				Name.create("term", "RB"), null);
			xmltree.xmldoc.createElement(term_el, 1,
				null, scanRes[i].getText());
		}
	}

	/**
	 * Returns the non-empty RB:term values in child order, or null when there is no RB:auth.
	 */
	private Vector getTerms(MantisXML xmltree, Element el) {
		Element auth_el = MantisXML.findChild(el, "RB:auth");
		if(auth_el == null)
			return null;
		Vector v = new Vector();
		int size = auth_el.numElements();
		for(int i=0; i<size; i++) {
			Element child = auth_el.getChild(i);
			Name n = child.getTagName();
			if(n != null && n.toString().equals("RB:term")) {
				String s = MantisXML.getValue(child);
				if(s != null && !s.equals(""))
					v.addElement(s);
			}
		}
		return v;
	}

	/*
	 * if cmd arg "dbname" exists, return it,
	 * else return the dbname of the tree's MantisUtil.
	 */
	private String getDBName(MantisXML xmltree) {
		String dbname = args.get("dbname");
		if(dbname == null || dbname.trim().equals(""))
			dbname = xmltree.mu.dbname;
		return dbname;
	}
	/**
	 * Resolves the index hook argument through the database's index map and returns the
	 * abbreviation of its first mapping. The name must map to at least one entry, as elementAt(0)
	 * throws on an empty vector.
	 */
	private String getIndexName(MantisXML xmltree) {
		String index = args.get("index");
		Db db = ZDb.get(getDBName(xmltree));
		IndexMap map = db.indexMap();
		Vector list = map.getIndexList(index);
		Map m = (Map)list.elementAt(0);
		index = m.getAbb();
		return index;
	}
}

package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.Name;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Checks that the RDF:Value of an edited element holds a URL.
 */
public class CheckURLHook extends MantisHook {
	private static final String	URL_ERROR = "This field must contain a URL " +
		"starting with the prefix 'http://'.";
	private static final String SPACE_ERROR = "No spaces are permitted in an URL.";

	/**
	 * On "edited", verifies that the first RDF:Value child of the element
	 * is empty or starts with 'http://', and contains no spaces.
	 * Errors are added to the element.
	 */
	public boolean run(String action, Element el, MantisXML xmltree) {
		Vector v = new Vector();

		if(action != null && action.equals("edited")) {
			Name n = el.getTagName();

			if(el.numElements() > 0) {
				// The children are copied into a Vector first, and the loop stops after the first
				// RDF:Value.
				Enumeration e = el.getElements();
				while(e.hasMoreElements()) {
					v.addElement(e.nextElement());
				}

				for(int i=0; i<v.size(); i++) {
					Element sub = (Element)v.elementAt(i);
					n = sub.getTagName();

					if(n != null && n.toString().equals("RDF:Value")) {
						String s = sub.getText();

						if(s != null) {
							s = s.trim();
							// An empty value passes. The prefix test is exact and case-sensitive.
							if(!s.equals("") && !s.startsWith("http://")) {
								addError(el, URL_ERROR);
							}
							// The value has been trimmed first, so only inner spaces are caught.
							// Tabs are not checked.
							if((s.indexOf(' ') != -1)) {
								addError(el, SPACE_ERROR);
							}
						}
						break;
					}
				}
			}
		}
		return isError();
	}
}

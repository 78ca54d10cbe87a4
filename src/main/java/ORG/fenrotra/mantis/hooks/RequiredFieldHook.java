/*
 * On an "edited" action, flags the element with a required-field error when any direct RDF:Value
 * child has null or empty text, then returns the hook's error state.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.Name;

import java.util.Enumeration;

public class RequiredFieldHook extends MantisHook {
	
	public boolean run(String action, Element el, MantisXML xmltree) {
		if (action == null || !action.equals("edited"))
			return isError();

		Name n = el.getTagName();
		if (el.numElements() > 0) {
			Enumeration e = el.getElements();
			String s;
			Element sub;
			
			while(e.hasMoreElements()) {
				sub = (Element) e.nextElement();
				n = sub.getTagName();
				if (n != null && n.toString().equals("RDF:Value")) {
					s = sub.getText();
					// Whitespace-only text passes, and the break keeps one error per element even
					// when several values are empty.
					if (s == null || s.equals("")) {
						addError(el, "This field is a required field.");
						break;
					}
				}
			}		
		}
		return isError();
	}
	
}

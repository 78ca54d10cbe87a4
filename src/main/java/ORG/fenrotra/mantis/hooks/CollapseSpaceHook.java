package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.Name;

import java.util.Enumeration;

public class CollapseSpaceHook extends MantisHook {
	/**
	 * Trims leading and trailing whitespace from the text of every
	 * child of the element's RDF:Value elements.
	 */
	public boolean run(String action, Element el, MantisXML xmltree) {
		// This hook runs for every action and keeps interior whitespace.
		Name n = el.getTagName();

		if(el.numElements() > 0) {
			Enumeration e = el.getElements();
			while(e.hasMoreElements()) {
				Element sub = (Element)e.nextElement();

				n = sub.getTagName();

				if(n != null && n.toString().equals("RDF:Value")) {
					Enumeration se = sub.getElements();
					while(se.hasMoreElements()) {
						Element sube = (Element)se.nextElement();
						String s = sube.getText();
						// delete leading and trailing whitespace
						s = s.trim();
						sube.setText(s);
					}
				}
			}
		}
		return isError();
	}
}

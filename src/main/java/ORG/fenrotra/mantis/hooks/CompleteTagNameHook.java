package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisUtil;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;

import java.util.Vector;

public class CompleteTagNameHook extends MantisHook {
	/**
	 * On "adds" or "addc", points the template's tagName element at the
	 * tag file's list and shows it as an alternate list box.
	 * On "edit", makes the element uneditable.
	 */
	public boolean run(String action, Element el, MantisXML xmltree) {
		new Vector();

		if(action != null && (action.equals("adds") || action.equals("addc"))) {
			Element eltmp = null;
			// The template element is taken from the clone tree, not from el.
			eltmp = xmltree.clone.getRoot();
			eltmp = xmltree.getElement(eltmp, "TEMPLATE:tagName");
			
			MantisUtil mu = MantisUtil.getInfo(xmltree.user);
			// For tagfile "marc" the href becomes "marc.list".
			xmltree.setValue(xmltree.getElement(eltmp, "MANTIS:href"),
				mu.tagfile + ".list",
				true
			);
			xmltree.changeElementDisplay(eltmp, "listboxAlternate");
		} else if(action != null && action.equals("edit")){
			xmltree.changeElementDisplay(el, "uneditable");
		}

		return isError();
	}
}

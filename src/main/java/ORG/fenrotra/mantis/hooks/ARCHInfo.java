package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisInfo;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;

public class ARCHInfo extends MantisHook {
	public ARCHInfo() {
		processChildren = true;
	}
	
	/**
	 * Returns the identifying information in an archival entity:
	 * its ARCH:ID and, if present, its ARCH:title.
	 * @param xmltree	tree holding the archival entity
	 */
	public MantisInfo getInfo(MantisXML xmltree) {
		MantisInfo	minfo = new MantisInfo();
		Element root_el = xmltree.getDoc().getRoot();
		// The ID is read from the ARCH:ID child of the ID element, but the title is looked for
		// directly under the root.
		Element el = xmltree.getElement(root_el, "ID");
		el = MantisXML.findChild(el, "ARCH:ID");
		minfo.recid = MantisXML.getRDFValue(el);
		el = MantisXML.findChild(root_el, "ARCH:title");
		// Without an ARCH:title the title keeps the MantisInfo default.
		if(el != null) {
			minfo.title = MantisXML.getRDFValue(el);
		}
		return minfo;
	}

}

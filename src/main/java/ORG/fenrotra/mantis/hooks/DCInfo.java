/*
 * Builds a MantisInfo summary of a record from the document root: the record id from the ID
 * element, and the title and URL from the RDF values of DC:Title and DC:Identifier when those
 * elements are present; the constructor sets the inherited processChildren flag.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisInfo;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;

public class DCInfo extends MantisHook {
    public DCInfo() {
        processChildren = true;
    }

    public MantisInfo getInfo(MantisXML xmltree) {
        MantisInfo minfo = new MantisInfo();
        /* Get the root */
        Element root_el = ((xmltree.getDoc()).getRoot());
        Element el;

        el = xmltree.getElement(root_el, "ID");
        minfo.recid = MantisXML.getRDFValue(el);

        el = MantisXML.findChild(root_el, "DC:Title");
        if (el != null) {
            minfo.title = MantisXML.getRDFValue(el);
        }

        el = MantisXML.findChild(root_el, "DC:Identifier");
        if (el != null) {
            minfo.url = MantisXML.getRDFValue(el);
        }

        return minfo;
    } // end getInfo
}

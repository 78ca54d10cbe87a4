/*
 * Builds a MantisInfo summary from a record's XML tree. The record id comes from the root's ID
 * element. Title and URL are filled only when the SAVE:identifier_text and DC:Identifier children
 * exist.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisInfo;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;

public class SaveInfo extends MantisHook
{
    public SaveInfo() { processChildren = true; }
    public MantisInfo getInfo(MantisXML xmltree)
    {
	MantisInfo minfo=new MantisInfo();
	Element root_el = xmltree.getDoc().getRoot();
	Element el = xmltree.getElement(root_el, "ID");
	minfo.recid = MantisXML.getRDFValue(el);
	el = MantisXML.findChild(root_el, "SAVE:identifier_text");
	if (el != null)
	    minfo.title = MantisXML.getRDFValue(el);
	el = MantisXML.findChild(root_el, "DC:Identifier");
	if (el != null)
	    minfo.url = MantisXML.getRDFValue(el);
	return minfo;
    }
}

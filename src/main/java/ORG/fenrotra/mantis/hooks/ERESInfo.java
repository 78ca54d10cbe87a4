/*
 * Supplies record identification for ERES documents: the record id comes from the ERES:id child of
 * the root's ID element, and the title from the root's ERES:title child.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisInfo;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;

public class ERESInfo extends MantisHook {

  public ERESInfo() {
    processChildren = true;
  }

  /**
  * <p>Help meta-data translator retrieve the identifying information.
  * @see ORG.fenrotra.mantis.MantisHook
  * @see ORG.fenrotra.mantis.MantisXML
  */
  public MantisInfo getInfo(MantisXML xmltree) {
    MantisInfo minfo = new MantisInfo();
    Element root_el = xmltree.getDoc().getRoot();
    Element el = xmltree.getElement(root_el, "ID");
    el = MantisXML.findChild(el,"ERES:id");
    minfo.recid = MantisXML.getRDFValue(el);
    el = MantisXML.findChild(root_el,"ERES:title");
    // The title stays unset when the root has no ERES:title child.
    if (el!=null) {
      minfo.title = MantisXML.getRDFValue(el);
    }
    return minfo;
  }

} //ERESInfo

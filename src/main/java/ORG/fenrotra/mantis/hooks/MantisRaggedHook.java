package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;

/**
 * Sets the ragged display value: "listbox" for the root element and "invisible" for every other
 * element, so only the root shows.
 */
public class MantisRaggedHook extends MantisHook {
  public boolean run(String action, Element el, MantisXML xmltree) {
    if(el.getParent() == null) {
      // this is the root, we only want to see the root's <MANTIS:display>
      Element ragged = xmltree.getElement(el, "TEMPLATE:ragged");
      Element display = xmltree.getElement(ragged, "MANTIS:display");
      xmltree.setValue(display, "listbox");
    } else {
      // We are NOT the root, we DON'T want to see any <MANTIS:display> children
      Element ragged = xmltree.getElement(el, "TEMPLATE:ragged");
      Element display = xmltree.getElement(ragged, "MANTIS:display");
      xmltree.setValue(display, "invisible");
    }

    return isError();
  }
}

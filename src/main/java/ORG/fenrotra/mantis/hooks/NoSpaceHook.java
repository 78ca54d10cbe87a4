/*
 * Rejects an element whose value contains a space, on update only. Each RDF:Value child's text is
 * checked, and the first space found adds one error to the element and ends the scan. Other
 * actions pass unchecked.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.Name;

import java.util.Enumeration;

public class NoSpaceHook extends MantisHook {
  public boolean run(String action, Element el, MantisXML xmltree) {
    if(action.equals("update")) {
      Name n = el.getTagName();
      if(el.numElements() > 0) {
        for(Enumeration e = el.getElements(); e.hasMoreElements(); ) {
          Element sub = (Element) e.nextElement();
          n = sub.getTagName();
          if(n != null && n.toString().equals("RDF:Value")) {
            String s = sub.getText();
            if(s.indexOf(' ') != -1) {
              addError(el, "No space allowed in Element Name.");
              break;
            }
          }
        }
      }
    }
    return isError();
  }
}

/*
 * Strips the stripFromFront argument from the element's tag name and writes the rest into its
 * MANTIS:label child, e.g. 'DC:' and 'DC:title' give 'title'.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;

public class FormatLabelHook extends MantisHook {

  public boolean run(String action,Element el, MantisXML xmltree) {
    String strip = args.get("stripFromFront");
    if(strip!=null) {
      // MANTIS:label
      Element eltmp = xmltree.getElement(el, "MANTIS:label");
      String name = el.getTagName().toString();
      if(name.startsWith(strip)) {
        xmltree.setValue(eltmp,name.substring(strip.length()));
      }
    }
    return isError();
  }

}

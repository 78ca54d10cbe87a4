/*
 * Rejects a field value that contains a space. It scans the element's RDF:Value children, printing
 * each text it finds, and records one error on the element for the first value holding a space.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.Name;

import java.util.Enumeration;

public class FormatDateHook extends MantisHook {

  public boolean run(String action,Element el, MantisXML xmltree) {
    String s;
System.out.println("FormatDateHook.run("+action+","+el.getTagName()+")");

    Name n = el.getTagName();
    if(el.numElements()>0) {
      Enumeration e = el.getElements();
      Element sub = null;
      while(e.hasMoreElements()) {
        // look through each field's components.
        sub = (Element)e.nextElement();
        n = sub.getTagName();
        if(n!=null && n.toString().equals("RDF:Value")) {
          s = sub.getText();
System.out.println("Found text: '"+s+"'");
          // A space anywhere, e.g. '2001 05', fails, and scanning stops after that first error.
          if(s.indexOf(' ')!=-1) {
            addError(el, "ErrorReported.");
            break;
          }
        }
      }
    }

    return isError();
  }

}//FormatDateHook

/*
 * On an "edited" action, checks that an element whose RDF:Value starts with "listbox" or equals
 * "radio" has a non-empty TEMPLATE:href on its parent. If it does not, an error is recorded, and
 * run returns the hook's error state.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.Name;

import java.util.Enumeration;

public class VerifyHREFHook extends MantisHook
{

  public boolean run(String action, Element el, MantisXML xmltree)
  {
    if (action != null)
    {
      if (action.equals("edited"))
      {
        Name n = el.getTagName();
        if (el.numElements() > 0)
        {
          for (Enumeration e = el.getElements(); e.hasMoreElements();)
          {
            Element sub = (Element) e.nextElement();
            n = sub.getTagName();
            if (n != null)
            {
              if (n.toString().equals("RDF:Value"))
              {
                sub.getText();
                // The value is read from el by name, not from sub, so each RDF:Value child repeats
                // the same check; the break stops the loop after the first error.
                String str = MantisXML.getValue(el, "RDF:Value");
                if ((str != null) && ((str.startsWith("listbox")) || (str.equals("radio"))))
                {
                  Element parent = el.getParent();
                  String href = MantisXML.getValue(parent, "TEMPLATE:href");
                  if ((href == null) || (href.equals("")))
                  {
                    addError(el, "The List Link must contain a list file for this display type.");
                    break;
                  }
                }
              }
            }
          }
        }
      }
    }
    return isError();
  }

}

/*
 * On an "edited" action, rejects an element whose RDF:Value contains any non-digit character. It
 * adds a single error and returns at the first bad character.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.Name;

import java.util.Enumeration;

public class VerifyNumericHook extends MantisHook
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
                String str = MantisXML.getValue(el, "RDF:Value");
                if (str != null)
                {
		  // An empty value passes, while a sign or decimal point fails: "-3" and "1.5" are
		  // rejected because only characters for which Character.isDigit holds are allowed.
		  for (int i=0;i<str.length();i++) {
		    if(!Character.isDigit(str.charAt(i))) {
		      addError(el,"This element may only contain numeric data.");
		      return isError();
		    }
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

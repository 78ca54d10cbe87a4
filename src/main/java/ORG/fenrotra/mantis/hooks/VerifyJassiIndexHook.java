/*
 * On an "edited" action, validates the TEMPLATE:index value of the element's parent once the
 * element's RDF:Value is present. An error is added when correctFormat rejects that index.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.Name;

import java.util.Enumeration;

public class VerifyJassiIndexHook extends MantisHook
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
                  Element parent = el.getParent();
                  String index = MantisXML.getValue(parent, "TEMPLATE:index");
                  if (!correctFormat(index))
                  {
                    addError(el, "The JaSSI index must be of the form: &lt;LETTER&gt;(&lt;LETTER&gt;|&lt;DIGIT&gt;)*(\"=\"|\":\")");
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

  private boolean correctFormat(String index)
  {
    // A null or empty index is accepted. Otherwise it needs at least two characters: a leading
    // letter, only letters or digits in between, and a final ':' or '='. For example, "ti:" and
    // "a=" pass, while "1a:" and "ab" fail.
    if ((index != null) && (index.length() != 0))
    {
      if (index.length() < 2)
	return false;
      if (!Character.isLetter(index.charAt(0)))
        return false;
      // The loop stops before the last character, which is checked separately; for a length of 2
      // the loop runs zero times.
      for (int i=1;i<index.length()-1;i++)
      {
        if (!(Character.isLetter(index.charAt(i)) || Character.isDigit(index.charAt(i))))
          return false;
      }
      if (!(((index.charAt(index.length()-1) == ':')) || (index.charAt(index.length()-1) == '=')))
        return false;
    }
    return true;
  }

}

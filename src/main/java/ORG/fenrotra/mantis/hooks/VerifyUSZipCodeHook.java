/*
 * Checks the element's RDF:Value as a US ZIP code whenever run is called, whatever the action. It
 * accepts five digits, or five digits, a hyphen and four digits.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.Name;

import java.util.Enumeration;

public class VerifyUSZipCodeHook extends MantisHook
{

  public boolean run(String action, Element el, MantisXML xmltree)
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
		if(str != null) {
		   boolean err = false;
		   // Values of five or fewer characters must be exactly five digits. Longer ones must be
		   // exactly ten characters with a hyphen at index 5. For example, "12345-6789" passes,
		   // while "1234" and "123456789" fail.
		   if(str.length() <= 5) {
			if(str.length() != 5)
			   err = true;
			for(int i=0;i<str.length();i++)
			  if(!Character.isDigit(str.charAt(i)))
			     err = true;
                   }
		   else if(str.length() != 10) {
			err = true;
                   }
		   else {
			for(int i=0;i<5;i++)
			  if(!Character.isDigit(str.charAt(i)))
			     err = true;
			if(str.charAt(5) != '-')
			   err = true;
			for(int i=6;i<10;i++)
			  if(!Character.isDigit(str.charAt(i)))
			     err = true;
                    }
		    if(err)
			addError(el,"Zip code must be in the form ##### or ####-#####.");
		}
       	      }
	    } 
	}
     }
    return isError();
  }
}

/*
 * Maintains a version counter in the text of the element's RDF:Value. When the start_version
 * argument is already non-empty, the hook leaves the element untouched. On an "update" action it
 * records the current version as start_version and writes back the next number, with a blank
 * version counting as "1".
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.Name;

import java.util.Enumeration;

public class VersionHook extends MantisHook
{
  public boolean run(String action,Element el, MantisXML xmltree)
  {
    String start_version = args.get("start_version");
    if((start_version != null) && (!start_version.equals("")))
	return isError();
    boolean setit = false;
    for (Enumeration e = el.getElements(); e.hasMoreElements();)
    {
      Element sub = (Element) e.nextElement();
      Name n = sub.getTagName();
      if (n != null)
      {
        if (n.toString().equals("RDF:Value"))
        {
	  for (Enumeration se = sub.getElements(); se.hasMoreElements();)
          {
	    Element sube = (Element) se.nextElement();
	    String s = sube.getText();
 	    if((s == null) || (s.trim().equals("")))
	      s="1";
    	    else
	      setit=true;
	    // For any other action the loop stops here and the text is left unchanged. On update, a
	    // stored "4" becomes start_version "4" and text "5", and blank text becomes start_version
	    // "1" and text "2". Non-numeric text makes Integer.parseInt throw NumberFormatException.
	    if(!action.equals("update"))
	      break;
	    removeArg("start_version");
	    addArg("start_version",s);
    	    int v = Integer.parseInt(s);
	    s = (v + 1) + "";
	    sube.setText(s);
	    setit=true;
	  }
        }
      }
    }
    // Unless a version text was found or bumped, a new RDF:Value holding "1" is appended.
    if(!setit) {
	Element rdfvalue = xmltree.getDoc().createElement(0,"RDF:Value");
	el.addChild(rdfvalue,null);
	Element pcdata = xmltree.getDoc().createElement(1);
	rdfvalue.addChild(pcdata,null);
	pcdata.setText("1");
    }
    return isError();
  }
}

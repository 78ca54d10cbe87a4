/*
 * Renders a table cell holding a link that searches an archive database for the element's ID. The
 * text of the first child under the first RDF:Value child becomes both the escaped search term and
 * the link label. When no such text is found, the cell reads "No ID".
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.mantis.ElementInfoObject;
import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.Name;

import java.util.Enumeration;

public class SearchArchiveHook extends MantisHook {

 public String displayTableCell(String action, ElementInfoObject eio, MantisXML xmltree, boolean editable, boolean templateEditor, StringBuffer buf, String id) {

  StringBuffer sb = new StringBuffer();

  // The td wrapper is left out in ragged display mode, and the closing tag at the end follows the
  // same test, so the pair stays balanced.
  if(!xmltree.raggedDisplay) 
    sb.append("\n<td valign=\"top\">\n");

   String s = null;
   for (Enumeration e = eio.self.getElements(); e.hasMoreElements();) { 
     Element sub = (Element)e.nextElement();
     Name n = sub.getTagName();
     if(n != null) {
       if(n.toString().equals("RDF:Value")) {
           for (Enumeration se = sub.getElements(); se.hasMoreElements();) { 
            Element sube = (Element)se.nextElement();
            s = sube.getText();
            break;
         }
         break;
       }
     }
   }
   if(s!=null) {
    String escaped = RequestManager.escape(s);
    sb.append("<a target=\"frame3\" href=\"/WebZ/QUERY?&context;:next=html/corc/corc-results.html:entitytoprecno=1:entitycurrecno=1:entitytempjds=TRUE:dbname=corc3_arch:index=rn%3a:term=" + escaped + "\">" + escaped + "</a>");
   } else {
    sb.append("No ID");
	 }
   if(!xmltree.raggedDisplay)
    sb.append("\n</td>\n");
   return sb.toString();
 }
	
}

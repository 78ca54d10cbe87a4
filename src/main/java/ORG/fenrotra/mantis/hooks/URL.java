/*
 * Displays a URL element as a link and lets the user mark it as controlled or clear that mark. run
 * handles the auth<id> and unauth<id> actions by writing the RB:auth/RB:state value. The display
 * methods read that state back: they show a clickable link only for controlled values, and the
 * replicable view adds an icon whose javascript submits the matching action. Relative values get a
 * prefix taken from the hook's arguments.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.mantis.ElementInfoObject;
import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Element;

public class URL extends MantisHook
{
    @Override
      public String displayContentValue(String action, ElementInfoObject eio, MantisXML xmltree, boolean editable, boolean templateEditor, StringBuffer buf, String id)
      {
        System.out.println("entered displayContentValue");
        // Delegates to displayTableCell, so it too returns null unless the state is controlled.
        String out = displayTableCell(action, eio, xmltree, editable, templateEditor, buf, id);
        System.out.println("exited displayContentValue");
        return out;
      }

public String displayTableCell(String action, ElementInfoObject eio, MantisXML xmltree, boolean editable, boolean templateEditor, StringBuffer buf, String id)
  {
       // A null state means the RB:auth or RB:state child is missing, and then no cell is
       // produced.
       String state = getState(xmltree, eio.self);
       if(state == null) {
          System.out.println("exited (1) displayTableCell");
          return null;
       }
       if(state.equals("controlled")) {
          StringBuffer sb = new StringBuffer();
          if(!xmltree.raggedDisplay)
              sb.append("<td valign=\"top\">\n");
          // Absolute http or https values are linked as they stand. Any other value is linked as
          // prefix plus value, so with prefix P and value "a.pdf" the href is P followed by
          // "a.pdf" while the label stays "a.pdf".
          if(eio.value.startsWith("http://") || eio.value.startsWith("https://")) {
            sb.append("   <a href=\"" + RequestManager.escape(eio.value) + "\" target=_new>" + RequestManager.escape(eio.value) + "</a>");
          }
          else {
            String prefix = getPrefix(xmltree);
            if(prefix == null)
              prefix = "";
            System.out.println("prefix = " + prefix);
            sb.append("   <a href=\"" + RequestManager.escape(prefix + eio.value) + "\" target=_new>" + RequestManager.escape(eio.value) + "</a>");
          }
          if (!xmltree.raggedDisplay)
              sb.append("</td>\n");
          System.out.println("exited (2) displayTableCell");
          return sb.toString();
       }
       System.out.println("exited (3) displayTableCell");
       return null;
  }
  
public String displayReplicable(String action, ElementInfoObject eio, MantisXML xmltree, boolean editable, boolean templateEditor, StringBuffer buf, String id)
  {
    StringBuffer sb = new StringBuffer();
    xmltree.displayReplicable(eio, sb, id, templateEditor);
    String state = getState(xmltree, eio.self);
    if(state == null)
      state = "";
    // The last six characters of the base rendering are dropped and replaced by the icon and a
    // closing "</td>", so that rendering is expected to end in a six-character closing sequence.
    int len = sb.length();
    String tmp = sb.toString();
    String s = tmp.substring(0,len-6);
    sb.setLength(0);
    sb.append(s);
    sb.append("\n");
    // A controlled value gets the edit icon, which submits unauth<id>; otherwise the accept icon
    // submits auth<id>, which run then handles.
    if(state.equals("controlled")) 
      sb.append("<a href=\"javascript:document.f.myaction.value='unauth" + id + "';document.f.submit();\" border=\"0\"><img src=\"&StyleTable.images.edit;\" border=\"0\" alt=\"Edit\"></a>");
    else
      sb.append("<a href=\"javascript:document.f.myaction.value='auth" + id + "';document.f.submit();\" border=\"0\"><img src=\"&StyleTable.images.accept;\" border=\"0\" alt=\"Check\"></a>");
    sb.append("\n");
    sb.append("</td>");
    return sb.toString();
  }

  public boolean run(String action, Element el, MantisXML xmltree)
  {
    el.getTagName().toString();
    String data = MantisXML.getValue(el,"RDF:Value");
    // The action must name this element's own id exactly: for id "7", "auth7" matches, while
    // "auth71" passes only the prefix test and is ignored.
    if(action.startsWith("auth")) {
      String id = xmltree.getElementID(el);
      if(action.equals("auth" + id)) { 
        // A blank value is refused with an error instead of being marked controlled.
        if((data == null) || (data.trim().equals(""))) {
          this.action="MEDIT"; 
          addError(el,"No data entered.");
          return isError();
        }
        setState(xmltree,el,"controlled");
        this.action="MEDIT";
      }
    } else if(action.startsWith("unauth")) {
       String id = xmltree.getElementID(el);
       if(action.equals("unauth" + id)) {
         // Clearing writes an empty state rather than removing the elements, so getState then
         // returns "" and the display treats the value as not controlled.
         setState(xmltree,el,"");
         this.action="MEDIT";
       }
    }
    return isError();
  }

/**
 * Unlike getState, this adds RB:auth and RB:state where they are missing.
 */
private void setState(MantisXML xmltree, Element el, String state)
  {
    Element auth_el = xmltree.getElement(el,"RB:auth");
    Element state_el = xmltree.getElement(auth_el,"RB:state");
    xmltree.setValue(state_el,state);
  }
  private String getState(MantisXML xmltree, Element el)
  {
    Element auth_el = MantisXML.findChild(el,"RB:auth");
    if(auth_el == null)
      return null;
    Element state_el = MantisXML.findChild(auth_el,"RB:state");
    if(state_el == null)
      return null;
    return MantisXML.getValue(state_el);
  }
  private String getPrefix(MantisXML xmltree) {
    String prefix=null;
    // A non-blank entityname argument wins: it is wrapped as "&name;" and resolved through the
    // request manager's entity substitution. Otherwise the prefix argument is used, with a blank
    // one treated as null.
    String entity = args.get("entityname");
    System.out.println("entity = " + entity);
    if((entity == null) || (entity.trim().equals(""))) {
       prefix = args.get("prefix");
       if((prefix == null)||(prefix.trim().equals("")))
          prefix = null;
    }
    else {
       entity = "&" + entity + ";"; 
       prefix = xmltree.getRequestManager().doEntitySubstitution(entity);
       System.out.println("enity = " + entity);
       System.out.println("prefix = " + prefix);
    }
    return prefix;
  }
}

package ORG.fenrotra.gadgets.obi;

import ORG.fenrotra.jassi.GadgetBuilder;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;

import java.util.Enumeration;

/** This class implements the Dump gadget. This gadget
 *  dumps every key and value of the user state object.
 *  @see ORG.fenrotra.jassi.GadgetBuilder
 *  @see ORG.fenrotra.jassi.UserStateObject
 */
public class Dump implements GadgetBuilder
{
  /** This method returns the generated HTML text.
   *  @param rMngr command, user, widget data, and upload
   *  @param name gadget name
   */
  public String buildit(RequestManager rMngr, String name)
  {
    UserStateObject user = rMngr.user;
    String hashname = null;
    Object value = null;
    StringBuffer list = null;
    list = new StringBuffer("<H3>&LangTable.textlabels.UserState;</H3><p>\n<dl>");
    for (Enumeration e = user.keys(); e.hasMoreElements();)
    {
      hashname = (String) e.nextElement();
      value = user.get(hashname);
      list.append("\n<dt><b>" + htmlText(hashname) +
                  "</b></dt>\n<dd>" + htmlText(value) + "</dd>");
    }
    list.append("\n</dl>");
    return list.toString();
  }

  /** Returns the text of the given object with HTML special characters
   *  written as character references.
   */
  private static String htmlText(Object o)
  {
    String s = String.valueOf(o);
    StringBuffer b = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '&': b.append("&amp;"); break;
        case '"': b.append("&quot;"); break;
        case '\'': b.append("&#39;"); break;
        default: b.append(c);
      }
    }
    return b.toString();
  }


  /** This method returns the user-friendly name of this gadget.
   */
  public String toString()
  {
    return "Dump (Dynamic Object Gadget)";
  }
}

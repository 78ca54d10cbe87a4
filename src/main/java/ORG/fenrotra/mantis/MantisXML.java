/*
 * Renders an XML record, its template or a merged template copy as HTML form rows, and writes
 * posted values and structural edits back into the element tree. Each displayed element gets a
 * numeric id from a table kept in the user state under "hash", whose "hashKey" entry counts up the
 * next id; widget names embed these ids, so rendering and updateTree must share that table.
 * Rendering walks ElementInfoObjects depth-first and offers each part of a row to the MantisHook
 * classes named by MANTIS:hook children before writing default HTML. Static hook runners and
 * helpers for cloning, cleaning, moving and RDF:Value access serve the conversion and
 * template-editing paths.
 */
package ORG.fenrotra.mantis;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.mantisbase.util.TagFile;
import ORG.fenrotra.mantisbase.util.XMLTranslater;
import ORG.fenrotra.xml.om.Document;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.Attribute;
import ORG.fenrotra.xml.util.Name;
import ORG.fenrotra.xml.util.XMLOutputStream;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is intended to provide a range of methods to aid in the development
 * of the data manipulation classes for MANTIS.
 * <p>
 * Basically MantisXML will assist in associating Element, Attributes, and PCData
 * elements to widgets on the user interface and back to the node again.  It will
 * manage the widget navigation for the user interface and provide methods for
 * manipulating and merging their tree structures.
 */

public class MantisXML
{

  /**
   * Maps each Element to its Integer id, plus the String key "hashKey" holding the IntWrap
   * counter; every constructor replaces this initial table with the one stored in the user state.
   */
  private      Hashtable    hash              = new Hashtable();
  /**
   * The record that toString, doHooks and updateTree work on by default; setDoc replaces it.
   */
  public       Document     xmldoc            = null;
  /**
   * Filled by mergeTemplate(int) with a copy of template carrying the record's values; the CLONE
   * selector and updateNode read it.
   */
  public       Document     clone             = null;
  public	   String	    lastTemplateName  = null;
  /**
   * Set by doHooks(XMLDOC) to the record root that the hooks are run from.
   */
  private      Element      xmldocroot          = null;

  /**
   * Only the RequestManager constructor sets this, so getRequestManager returns null for instances
   * built any other way.
   */
  private		RequestManager		rMngr			= null;
  /**
   * Posted form values read by getPost, getVal and contains when not in applet mode; set by the
   * toString, updateTree and setWidgets overloads that take them.
   */
  private		DataPairs			widgets			= null;
  /**
   * Per-user state shared with hooks; this class reads and writes "hash", "browser", "focus",
   * "anchor", "dbname" and "context", and caches option lists keyed by their href.
   */
  public        Hashtable           user            = null;

  /**
   * Template document rendered by the TEMPLATE selector, run by doHooks(TEMPLATE, …) and copied
   * into clone by mergeTemplate.
   */
  public		Document			template	 	= null;

  /**
   * Selectors for toString and doHooks; any other value renders nothing or returns null.
   */
  public static final int XMLDOC   = 0;
  public static final int TEMPLATE = 1;
  public static final int CLONE    = 2;

  public		MantisUtil			mu			= null;

// Variables for use with the applet

  public  boolean    applet         = false;
  /**
   * In applet mode, false suppresses the enlarger and replicable buttons entirely.
   */
  public  boolean    showButtons    = true;
  /**
   * A "||"-joined href list, rebuilt from scratch by createAppletParams through getMantisLists.
   */
  public  String     appletParamList = null;
  /**
   * In applet mode this replaces widgets as the source of posted values for getPost, getVal and
   * contains; appendToAppletPost creates it on first use.
   */
  public  Hashtable  appletPost     = null;
  public  Hashtable  appletEntities = null;
  public  String     appName        = "";
  public  String     appVersion     = "";
  /**
   * Reset to true at the start of each toString; runDisplayHook clears it when a hook that
   * produced output reports displayWrapper false, so callers can read it after rendering.
   */
  public  boolean    displayWrapper = true;
  public  DataDir    native_dir     = null;

  /**
   * This is to indicate this is a ragged display, which is used for "ie"
   * browsers when the displayed element asks for a ragged layout.
   */
  public boolean raggedDisplay = false;

  /**
   private variables for displayXXX methods
  */

  private static final int DISPLAY          =  0;
  /**
   * Codes passed to runDisplayHook, one per part of a row, each selecting the matching MantisHook
   * display method; DISPLAY selects the hook's whole-row display.
   */
  private static final int DISPLAY_ERROR    =  1;
  private static final int DISPLAY_WARNING  =  2;
  private static final int DISPLAY_LABEL    =  3;
  private static final int DISPLAY_DATACHECK=  4;
  private static final int DISPLAY_HOOK     =  5;
  private static final int DISPLAY_HEADING  =  6;
  private static final int DISPLAY_TABLECELL=  7;
  private static final int DISPLAY_ENLARGER =  8;
  private static final int DISPLAY_REPLICABLE= 9;
  private static final int DISPLAY_SPACING  = 10;
  private static final int DISPLAY_CONTENT  = 11;
  private static final int DISPLAY_HEADER   = 12;
  private static final int DISPLAY_CONTENT_LABEL = 13;
  private static final int DISPLAY_CONTENT_ANCHOR= 14;
  private static final int DISPLAY_CONTENT_MAILTO= 15;
  private static final int DISPLAY_CONTENT_VALUE = 16;

  

  /**
   * Hook Class objects keyed by class name, shared by every instance and thread; getClass locks on
   * this table while reading or filling it.
   */
  private static Hashtable classes = new Hashtable();

  /**
   * Constructor taking the MantisUtil from the user object.
   *
   * @param xml         the document to be displayed
   * @param userObject  object to store state which can be percolated up and down from
   *                    hooks instances. e.g. Strings, primitives, objects, etc.
   */
  public MantisXML(Document xml, Hashtable userObject)
  {
    // The delegated constructor sets user and the shared hash with a null mu, and only then is mu
    // looked up from that user table through MantisUtil.getInfo.
    this(xml,userObject,null);
    mu = MantisUtil.getInfo(user);
  }

  /**
   * Constructor with RequestManager as argument.
   *
   * @param xml   the document to be displayed
   * @param req   RequestManager object handling the browser request
   * @param mu    MantisUtil to use
   */
  public MantisXML(Document xml, RequestManager req, MantisUtil mu)
  {
    // req.user supplies the state table, so req must not be null; rMngr is stored after
    // delegation.
    this(xml, req.user, mu);
    rMngr = req;
  }

  public MantisXML(Document xml, Hashtable userObject, MantisUtil mu)
  {
    xmldoc = xml;
    user = userObject;
    // Reusing the table already in the user state keeps ids stable between requests, so widget
    // names posted back still resolve to the same elements.
    hash = (Hashtable) user.get("hash");
    this.mu = mu;

    // First use for this user: a new table whose counter starts at 0, so the first element
    // displayed gets id "0".
    if (hash == null)
    {
      hash = new Hashtable();
      hash.put("hashKey",new IntWrap(0));
    }

    // Written back so later instances, hooks and setElement all share this same table.
    user.put("hash", hash);
  }

  public MantisXML(Document xml, Document temp, Hashtable userObject)
  {
    // mu stays null in this constructor, so setValue adds no RDF:Type attribute to the RDF:Value
    // children it creates.
    xmldoc    = xml;
    template  = temp;
    user      = userObject;
    hash = (Hashtable) user.get("hash");

    if (hash == null)
    {
      hash = new Hashtable(); 
      hash.put("hashKey",new IntWrap(0));
    }

    user.put("hash", hash);
  }

  /**
   * This method presents the capability to ask this class if a particular
   * element display is of a particular type (i.e. a listbox, textarea, etc.).
   */

  public boolean isDisplayType(Element el, String type)
  {
     // getValue reads the MANTIS:display attribute or child and gives "" when absent; the
     // comparison ignores case, so "ListBox" matches "listbox".
     String tmp = getValue(el,"MANTIS:display");

     if (tmp != null)
     {
       if (tmp.equalsIgnoreCase(type))
         return true;
       else
         return false;
     }

     return false;
  }

  private static final boolean isVisible(ElementInfoObject eio)
  {
    // Only an explicit display of "invisible", in any case, hides a row; no display setting counts
    // as visible.
    if (eio.display == null) return true;

    if (eio.display.equalsIgnoreCase("invisible")) return false;

    return true;
  }

  /**
   * Marks nodes that hold control data rather than record fields: MANTIS: elements other than
   * MANTIS:Group, MANTIS:wildcard and MANTIS:import, and RDF:Value elements whose RDF:Type is
   * generated or primitive in any case. Navigation, moving, cleaning and updateTree skip such
   * nodes. For example MANTIS:label gives true, MANTIS:Group false, an RDF:Value typed "Primitive"
   * true, and an RDF:Value with no type false. Null input or a node without a tag name gives
   * false.
   */
  protected static boolean isProtectedNamespace(Element el)
  {
    if (el != null)
    {
      Name n = el.getTagName();

      if (n != null)
      {
        String tmp = n.toString();

        if (tmp.startsWith("MANTIS:"))
        {
          if (tmp.equals("MANTIS:Group"))     return false;
          if (tmp.equals("MANTIS:wildcard"))  return false;
          if (tmp.equals("MANTIS:import"))    return false;

          return true;
        }

        if (tmp.equals("RDF:Value"))
        {
          tmp = (String) el.getAttribute("RDF:Type");

          if (tmp != null && (tmp.equalsIgnoreCase("generated") || tmp.equalsIgnoreCase("primitive"))) return true;

          return false;
        }
      }
      else
        return false;
    }
    else
      return false;

    return false;
  }

  /**
   * Scans the parent's children from the left and decides at the first unprotected sibling of the
   * same node type: true only when that sibling is el itself. A parentless element counts as
   * first. The template editor greys out move-up and move-in when this is true.
   */
  protected boolean isFirstOfType(Element el)
  {

    int type = el.getType();

    if (el != null)
    {
      Element parent = el.getParent();

      if (parent != null)
      {
        int i = parent.numElements();

        for (int j=0; j<i; j++)
        {
          Element eltmp = parent.getChild(j);
       
          if (eltmp.getType() == type && !isProtectedNamespace(eltmp))
            if (eltmp == el)
              return true;
            else
              return false;
        }
      }
      else
      {
        if (el.getType() == type)
          return true;
        else
          return false;
      }
    }

    return false;
  }

  /**
   * Mirror of isFirstOfType scanning from the right; the template editor greys out move-down when
   * it is true.
   */
  protected boolean isLastOfType(Element el)
  {
    int type = el.getType();

    if (el != null)
    {
      Element parent = el.getParent();

      if (parent != null)
      {
        Element eltmp = null;

        for (int i=parent.numElements()-1; i>=0; i--)
        {
          eltmp = parent.getChild(i);

          if (eltmp.getType() == type && !isProtectedNamespace(eltmp))
            if (eltmp == el)
              return true;
            else
              return false;
        }
      }
      else
      {
        if (el.getType() == type)
          return true;
        else
          return false;
      }
    }

    return false;
  }

  private boolean containsElement(Element el, String tag)
  {
    int i = el.numElements();

    for (int j=0; j<i; j++)
    {
      Element eltmp = el.getChild(j);
      Name n = eltmp.getTagName();

      if (n != null)
        if (n.toString().equalsIgnoreCase(tag))
          return true;
    }

    return false;
  }

  /**
   * Chooses whether children are rendered. In editable mode "collapse", "hidden" and "invisible"
   * close the section and any other value opens it; read-only closes only for "hidden" and
   * "invisible". Without a section setting the caller's expanded flag stands. Example: section
   * "collapse" stays open in read-only mode but closes in editable mode.
   */
  private boolean getSectionState(ElementInfoObject eio, boolean expanded, boolean editable)
  {

    if (eio.section != null)
    {

      if (editable == true)
      {
        if (eio.section.equalsIgnoreCase("collapse"))
          return false;

        if (eio.section.equalsIgnoreCase("hidden"))
          return false;

        if (eio.section.equalsIgnoreCase("invisible"))
          return false;

        return true;
      }
      else
      {

        if (eio.section.equalsIgnoreCase("hidden") || eio.section.equalsIgnoreCase("invisible"))
          return false;
        else
          return true;
      }
    }
    else
      return expanded;
  }

  /**
   * Returns true when the hook image of the element was clicked in the posted form.
   */
  public boolean hookWasClicked(Element el)
  {
    // An HTML image input posts its click coordinates as "name.x" and "name.y", so a non-empty
    // "hook<id>.x" entry means the input named "hook<id>" by displayHook was clicked. An absent
    // entry, or getPost's "" when no widgets are set, gives false.
    String id      = getElementID(el);
    String clicked = getPost("hook"+id+".x");

    if (clicked != null && clicked.equals("") == false)
      return true;
    else
      return false;
  }

  public String toSGML()
  {
    return XMLTranslater.toSGML(getDoc());
  }

  public static String toSGML(Element el)
  {
    return XMLTranslater.toSGML(el);
  }

  /**
   * Defaults: editable record view, outside the template editor, with an empty action.
   */
  public String toString()
  {
    return toString(true, 0, false, "");
  }

  public String toString(boolean editable)
  {
    return toString(editable,0,false,"");
  }

  public String toString(String action)
  {
    return toString(true,0,false,action);
  }

  public String toString(boolean editable, boolean templateEditor)
  {
    return toString(editable, 0, templateEditor, "");
  }

  public String toString(boolean editable, DataPairs mywidgets)
  {
    return toString(editable, mywidgets, "");
  }

  public String toString(boolean editable, DataPairs mywidgets, String action)
  {
    // Stored so getPost and the hooks called during rendering can read the posted values.
    widgets = mywidgets;

    return toString(editable,0,false,action);
  }


  public String toString(boolean editable, int document, boolean templateEditor )
  {
    return toString(editable, document, templateEditor, "");
  }


  /**
   * Renders the selected document from its root through display at level 0. A null xmldoc gives a
   * message string even when TEMPLATE or CLONE is selected; a missing template or clone, or an
   * unknown selector, gives "".
   */
  public String toString(boolean editable, int document, boolean templateEditor, String action)
  {
    ElementInfoObject eio = null;
    displayWrapper = true;

    if (xmldoc == null) return "XML document or element provided is null";

    StringBuffer out = new StringBuffer();

    if (document == XMLDOC)
    {
      if (xmldoc != null)
      {
        eio = getElementInfo(xmldoc.getRoot(), templateEditor);
        display(eio, 0, out, editable, true, templateEditor, action);
      }
    }
    else if (document == TEMPLATE)
    {
      if (template != null)
      {
        eio = getElementInfo(template.getRoot(), templateEditor);
        display(eio, 0, out, editable, true, templateEditor, action);
      }
    }
    else if (document == CLONE)
    {
      if (clone != null)
      {
        eio = getElementInfo(clone.getRoot(), templateEditor);
        display(eio, 0, out, editable, true, templateEditor, action);
      }
    }

    return out.toString();
  }

  private void displayImport(ElementInfoObject eio, StringBuffer buf, StringBuffer out, String id)
  {
    String s    = "";
    String stmp = "";

    String simport = eio.value;

    if (simport != null)
    {

      if (raggedDisplay == true)
        out.append("\n<tr><td>"+buf.toString());

      TemplateCache tco = TemplateCache.get(simport);

      s = getLabelName(tco.templatedoc.getRoot());

      displaySection(eio, out, id, 2, false);

      stmp = "<b>"+s+"</b>\n";

      out.append(stmp);
    }
  }

  /**
   * Writes the label part of an editable row: level padding, a collapse or expand control when
   * there are displayable children, template-editor buttons, then either a tag chooser for mutable
   * elements or the styled label text. The chooser is named "<id>.element", which updateTree reads
   * to rename the element.
   */
  public void displayLabel(ElementInfoObject eio, StringBuffer buf, StringBuffer out, String id, boolean templateEditor)
  {
    String style = "";
    String pad = buf.toString();

    StringBuffer buf2  = new StringBuffer();

    Vector v        = null;

    // An indent of "false" drops the per-level padding for this row.
    if (eio.indent != null && eio.indent.equalsIgnoreCase("false"))
      pad = "";

    // Ragged layout opens no table cell here; the vertical alignment goes into an inline style on
    // the select instead.
    if (raggedDisplay == false)
     out.append("\n<tr><td valign=\"top\">");
    else
      style = " style=\"vertical-align: top ;\"";

    // A blank spacer stands in for the section control only when indent is set to something other
    // than "false"; with no indent setting nothing is written.
    if (eio.displayableChildrenSize > 0)
      displaySection(eio, buf2, id, 0, templateEditor);
    else if (eio.indent != null && eio.indent.equalsIgnoreCase("false") == false)
      buf2.append("\n<img src=\"/images/mantis/blank2.gif\" border=\"0\">");

    if (templateEditor == true)
    {
      displayTemplateEditorControls(eio, out, id);
      out.append("\n<td>");
    }

    // For mutable elements the first option is the current label, so submitting without a change
    // posts the same name back; the other options come from the list at mut_href.
    if (eio.mutable != null)
    {
      if (templateEditor == true)
      {
        if (eio.mut_href != null)
        {
          v = MantisInit.handleList(eio.mut_href);

          out.append("\n"+pad+buf2.toString()+"<select name="+id+".element"+style+">\n");

          out.append("<option>"+getLabelName(eio)+"</option>\n");

          for (int i = 0; i < v.size(); i++)
            out.append("<option>"+v.elementAt(i)+"</option>\n");

          out.append("</select>\n");
        }
        else
          out.append("\n"+pad+buf2.toString()+"<input type=textbox size=\""+eio.width+"\" name="+id+".element value=\""+getLabelName(eio)+"\">");
      }
      else
      {
        if (eio.mut_href != null)
        {
          // Applet mode reads the list that getMantisLists cached in the user table under this
          // href; otherwise it is fetched again. A null list leaves only the current option, since
          // the loop checks v.
          if (applet == true)
            v = (Vector) user.get(eio.mut_href);
          else
            v = MantisInit.handleList(eio.mut_href);

          out.append(pad);
          out.append(buf2.toString());
          out.append("<select name="+id+".element");
          out.append(style+">\n");
          out.append("<option>");
          out.append(getLabelName(eio));
          out.append("</option>\n");

          for (int i=0; v != null && i < v.size(); i++)
          {
            out.append("<option>");
            out.append(v.elementAt(i));
            out.append("</option>\n");
          }
          out.append("</select>\n");
        }
        else
        {
          out.append(pad);
          out.append(buf2.toString());
          out.append("<input type=textbox size=\"");
          out.append(eio.width);
          out.append("\" name=");
          out.append(id);
          out.append(".element value=\"");
          out.append(getLabelName(eio));
          out.append("\">");
        }
      }

      out.append("</td>");

      // Returning here skips the styled label below, so mutable rows get no color, header, image
      // or help link.
      return;
    }

    String[] color  = new String[2];
    String[] help   = new String[2];
    String[] header = new String[2];

    String image    = "";


    if (eio.color != null)
    {
      color[0] = "<font color=\""+eio.color+"\">";
      color[1] = "</font>";
    }
    else
    {
      color[0] = "";
      color[1] = "";
    }

    // Without a header setting the label is bold; with one, its value is used as the tag name,
    // e.g. "h3" wraps the label in h3 tags.
    if (eio.header != null)
    {
      header[0] = "<"+eio.header+">";
      header[1] = "</"+eio.header+">";
    }
    else
    {
      header[0] = "<b>";
      header[1] = "</b>";
    }

    if (eio.image != null)
      image = "<img src=\""+eio.image+"\">";

    // The help value becomes a link opened in the window named HelpWindow.
    if (eio.help != null)
    {
      help[0] = "<a href=\""+eio.help+"\" target=HelpWindow>";
      help[1] = "</a>";
    }
    else
    {
      help[0] = "";
      help[1] = "";
    }

	out.append(color[0]);
    out.append(header[0]);
    out.append(pad);
    out.append(buf2.toString());
    out.append(help[0]);
	// replace puts non-breaking spaces where the label had spaces, keeping a multi-word label on
	// one line.
	out.append(replace(eio.label," ", "&nbsp;"));
    out.append(image);
	out.append(help[1]);
    out.append(color[1]);
    out.append(header[1]);

    // Only the table layout closes a cell here, matching the one opened above.
    if (raggedDisplay == false)
    {
      out.append("\n</td>");
    }

    if (eio.displayableChildrenSize > 0)
    {
    }
  }

  /**
   * State 0 follows the section setting (default "expand"): "expand" or "show" draws a collapse
   * control, "collapse" or "hidden" an expand control, "hide" a blank image, other values nothing.
   * State 1 forces collapse, state 2 forces expand. The controls are named "collapse<id>" and
   * "expand<id>", the action names updateTree and updateStructure react to. Example: id 12 with
   * section "collapse" and state 0 gives an image input named "expand12".
   */
  private void displaySection(ElementInfoObject eio, StringBuffer out, String id, int state, boolean templateEditor)
  {
    String str = eio.section;

    if (str == null)
      str = "expand";

    if (((str.equalsIgnoreCase("expand") || str.equalsIgnoreCase("show")) && state == 0) ||
        state == 1)
    {
      // Applet mode posts the action through a script call rather than an image input.
      if (applet == true)
      {
        out.append("<a href=\"javascript:doAction(null, 'collapse"+id+"')\" border=0>");
        out.append("<img src=/images/mantis/collapse.gif alt=Collapse border=0>");
        out.append("</a>&nbsp;");
      }
      else
        out.append("<input type=image name=collapse"+id+" src=/images/mantis/collapse.gif "+
                   "alt=Collapse border=0>&nbsp;");
    }
    else if (str.equalsIgnoreCase("collapse") || str.equalsIgnoreCase("hidden") ||
              state == 2)
    {
      if (applet == true)
      {
        out.append("<a href=\"javascript:doAction(null, 'expand"+id+"')\" border=0>");
        out.append("<img src=/images/mantis/expand.gif alt=Expand border=0></a>&nbsp;");
      }
      else
        out.append("<input type=image name=expand"+id+" src=/images/mantis/expand.gif "+
                   "alt=Expand border=0>&nbsp;");
    }
    else if (str.equalsIgnoreCase("hide"))
      out.append("<img src=/images/mantis/blank2.gif border=0>&nbsp;\n");
  }

  /**
   * Drawn only when the displayHook setting is "true" in any case; the template editor shows an
   * inert image, and the form input is named "hook<id>" for hookWasClicked.
   */
  public void displayHook(ElementInfoObject eio, StringBuffer out, String id, boolean templateEditor)
  {
    if (eio.displayHook != null && eio.displayHook.equalsIgnoreCase("true"))
    {
      if (templateEditor == true)
        out.append("<img src=/images/mantis/hook.gif border=0 alt=hook>\n");
      else if (applet == true)
      {
        out.append("<a href=\"javascript:doAction(null, 'hook"+id+"')\" border=0>");
		out.append("<img alt=\"Run Hook\" border=0 src=/images/mantis/hook.gif>");
        out.append("</a>\n");
      }
      else
      {
		out.append("<input type=image name=hook"+id+" alt=\"Run Hook\" border=0 " +
				   "src=/images/mantis/hook.gif>\n");
	  }
    }
  }

  /**
   * The prefix opens a new row, adds two empty cells for the template editor's control columns and
   * a four-column cell; ragged layout leaves out the row and the wide cell. Each of br, hr and img
   * gets its own copy of the prefix.
   */
  public void displaySpacingElements(ElementInfoObject eio, StringBuffer out, boolean templateEditor)
  {

	String tmp = "";

    if (raggedDisplay == false)
	  tmp = "\n<tr>";

    if (templateEditor)
	  tmp += "<td><td>";

    if (raggedDisplay == false)
	  tmp += "<td colspan=\"4\">";

    if (eio.br != null)
	  out.append(tmp+"<br>\n");

    if (eio.hr != null)
	  out.append(tmp+"<hr>\n");

    if (eio.img != null)
	  out.append(tmp+"<img src="+eio.img+">\n");

  }

  /**
   * Shows the escaped value in green without an input, so nothing is posted back for it; a null
   * value shows as empty.
   */
  private void displayUneditable(ElementInfoObject eio, StringBuffer out )
  {
    String tmp = eio.value;

	if (tmp != null)
    {
	  tmp = escape(eio.value);
	}
    else
	  tmp = "";

	if (raggedDisplay == false)
      out.append("<td>");

    out.append("<font color=green>"+tmp+"</font>\n");
  }

  /**
   * Writes the label cells of a read-only row; an indent of "false" drops the padding as in
   * displayLabel.
   */
  public void displayContentLabel(ElementInfoObject eio, StringBuffer buf, StringBuffer out, String id)
  {
    String searchButton = "<td>&nbsp;</td>";

    String pad = buf.toString();

    if (eio.indent != null && eio.indent.equalsIgnoreCase("false"))
      pad = "";

    // URL-encode the separator of the search index for searchable elements

    if (eio.searchable != null && eio.index != null)
    {
      String index = eio.index;
      String data  = eio.value;
      char   c     = 'x';
        
      if (!index.equals("") && data != null && !data.equals(""))
      {
        c = index.charAt(2);

        if (c == '=')
          index = index.substring(0,2)+"%3d";
        else
          index = index.substring(0,2)+"%3a";

        searchButton = "<td>&nbsp;</td>";
      }

    }

    // With a heading, the heading takes a two-column cell beside the label, and when a display
    // type is also set an extra row of three empty cells follows so the value starts below.
    if (eio.heading != null)
    {
      out.append("\n\n<tr>\n  <td valign=top align=\"left\" nowrap>"+pad);
      out.append("<b>"+getLabelName(eio,true)+"</b></td>\n   "+searchButton+"\n  ");
      out.append("<td colspan=2><b>"+eio.heading+"</b></td>\n");

      if (eio.display != null)
      {
        out.append("\n<tr><td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td>");
      }
    }
	else
    {
      out.append("\n\n<tr>\n  <td valign=top align=\"left\" nowrap>"+pad);
    out.append("<b>"+getLabelName(eio,true)+"</b></td>\n  "+searchButton+"\n");
    }
  }

  /**
   * Read-only rendering of one element. The content-label hook runs first, then exactly one of the
   * anchor, mailto or value hooks chosen by the display type, and each default renderer runs only
   * when its hook produced no output. Example: display "anchorBox" takes the anchor path and shows
   * the value as a link.
   */
  public void displayContent(ElementInfoObject eio, boolean editable, String action,
                             boolean templateEditor, StringBuffer out, StringBuffer buf, String id)
  {
    HookData hd = null;

    if (eio.displayable_content == false || isVisible(eio) == false) return;

    hd = runDisplayHook(eio, editable, action, templateEditor, buf, id, out, DISPLAY_CONTENT_LABEL);

    if (hd == null || hd.output == false)
      displayContentLabel(eio, buf, out, id);

    if (eio.displayable_content == false) return;

    // A null value or display type still gets an empty cell, keeping the row's columns aligned.
    if (eio.value == null)
	{
      out.append("  <td>&nbsp;</td>");

      return;
	}

    if (eio.display == null)
	{
      out.append("  <td>&nbsp;</td>");

      return;
    }

    if (eio.display.equalsIgnoreCase("anchor") || eio.display.equalsIgnoreCase("anchorBox"))
    {
      hd = runDisplayHook(eio, editable, action, templateEditor, buf, id, out, DISPLAY_CONTENT_ANCHOR);

      if (hd == null || hd.output == false)
        displayAnchor(eio, out);
    }
    else if (eio.display.equalsIgnoreCase("mailto"))
    {
      hd = runDisplayHook(eio, editable, action, templateEditor, buf, id, out, DISPLAY_CONTENT_MAILTO);

      if (hd == null || hd.output == false)
		displayMailto(eio, out);
    }
    else
    {
      hd = runDisplayHook(eio, editable, action, templateEditor, buf, id, out, DISPLAY_CONTENT_VALUE);

      if (hd == null || hd.output == false)
        out.append("  <td>"+escape(eio.value)+"</td>");
    }
  }

  /**
   * In table layout the heading gets its own cell; when a display type follows, a new row with two
   * empty cells is started so the input sits under the heading, while ragged layout only breaks
   * the line.
   */
  public void displayHeading(ElementInfoObject eio, StringBuffer out)
  {
    String tmp = eio.heading;

	if (tmp != null)
    {
      if (raggedDisplay == false)
    	out.append("<td><b>"+tmp+"</b>");
      else
        out.append("<b>"+tmp+"</b>");

	  if (eio.display != null && raggedDisplay == false)
      {
	    out.append("\n<tr><td><td>");
      }
      else if (eio.display != null && raggedDisplay == true)
        out.append("\n<br>");
    }
  }

  /**
   * The datacheck value is the link target, with the literal text "?&context;" appended, opened in
   * a new window; without one only the cell is written. Table layout opens the cell through leader
   * and closes it at the end.
   */
  public void displayDataCheck(ElementInfoObject eio, StringBuffer out, boolean templateEditor)
  {
    String tmp = eio.datacheck;
	String leader = "";

    if (raggedDisplay == false)
	  leader = "<td valign=\"top\">";

    if (tmp != null)
    {
	  if (templateEditor == true)
        out.append(leader+"<img src=/images/mantis/datacheck.gif "+
                   "border=0 alt=\"Data check link\">\n");
      else
      {
        out.append(leader+"<a href=\""+tmp+"?&context;\" target=\"_blank\">");
        out.append("<img src=/images/mantis/datacheck.gif border=0 alt=\"Data check link\">");
        out.append("</a>\n");
      }
    }
	else
      out.append(leader+"\n");

	if (raggedDisplay == false)
      out.append("</td>");
  }

  /**
   * Writes one radio button per non-empty list entry, all named by the element id so one choice is
   * posted. The checked button is entry 1 when the value is empty, otherwise the entry equal to
   * the value ignoring case. Example: list ["", "Yes", "No"] with value "" checks "Yes"; with
   * value "no" it checks "No". A null list writes an error text instead.
   */
  public void displayRadio(ElementInfoObject eio, StringBuffer out, String id)
  {
	Vector   list = getMantisList(eio);
    String   tmp  = eio.value;

    String leader = "";
    String str    = null;

    if (raggedDisplay == false)
	  leader = "<td>";

    if (tmp == null)
      tmp = "";

    if (list == null)
    {
      out.append(leader+"Error in retrieving list\n");
	}
    else
    {
	  out.append(leader);

      if (list != null)
      {
        for (int i=0; i<list.size(); i++)
        {
	      str = (String) list.elementAt(i);

          if (!str.equals(""))
          {
			if ((i == 1 && tmp.equals("")) || (tmp == null))
		  out.append("<input type=radio name="+id+" value=\""+escape(str)+"\" checked>"+
					       escape(str)+" &nbsp;");
            else
		    if (str.equalsIgnoreCase(tmp))
			  out.append("<input type=radio name="+id+" value=\""+escape(str)+"\" checked>"+
					       escape(str)+" &nbsp;");
		  else
            out.append("<input type=radio name="+id+" value=\""+escape(str)+"\">"+escape(str)+
                         " &nbsp;");
		  }
        }
      }
    }
  }

  /**
   * Wraps displaySmartListbox in a table cell unless the layout is ragged.
   */
  public void displayListbox(ElementInfoObject eio, StringBuffer out, String id)
  {
      Vector list = getMantisList(eio);
      String tmp  = eio.value;

      String leader = "";

      if (raggedDisplay == false)
		out.append("\n<td>");

      displaySmartListbox(tmp,id,list,out);

      if (raggedDisplay == false)
		out.append("\n</td>");
  }

  public void displaySmartListbox(String value, String id, Vector list, StringBuffer out)
  {
    displaySmartListbox(value,id,list,out,"");
  }

  public void displaySmartListbox(String value, String id, Vector list, StringBuffer out, String javascript)
  {
    displaySmartListbox(value,id,list,null,out,javascript);
  }

  /**
   * Builds a single-line select named id. When values is given, its entry i becomes the option
   * value for list entry i. An option equal to value is marked selected; when none matches, a
   * selected option showing the escaped value is put first, so an existing value survives a
   * resubmit. Example: list [A, B] with value "C" yields options C (selected), A, B; a null value
   * yields an empty selected option first.
   */
  public void displaySmartListbox(String value, String id, Vector list, Vector values, StringBuffer out, String javascript)
  {
	String val = "";

    StringBuffer buf   = new StringBuffer();
	
    boolean      match = false;

    int          size   = 0;
    String       hidden = "";
    String       test   = null;

	if (list == null)
      out.append("Error in retrieving list\n");
    else
    {
      out.append("<select name=\""+id+"\" size=1 "+javascript+">\n");

      if (list != null)
      {
        if (values != null)
          size = values.size();

	  	for (int i=0; i<list.size(); i++)
		{
          val = (String)list.elementAt(i);

          // option values come from the parallel values list when given
          if (i < size)
          {
            test = (String) values.elementAt(i);

            if (test != null)
              hidden = " value=\""+(String) values.elementAt(i)+"\"";
          }

          // Matching here is exact and case-sensitive, unlike displayRadio.
          if (val.equals(value))
          {
            buf.append("<option "+hidden+" selected>"+val+"</option>\n");

            match = true;
          }
          else
            buf.append("<option "+hidden+">"+val+"</option>\n");
		}

        if (match == false)
        {
          if (value == null)
	        out.append("<option  "+hidden+" selected></option>\n"+buf.toString());
          else
            out.append("<option  "+hidden+" selected>"+escape(value)+"</option>\n"+buf.toString());
        }
	    else
		  out.append(buf.toString());
      }
    }

    out.append("</select>\n");
  }

  /**
   * Sizes and writes a textarea. Height defaults to 1 and width to 46, written back into eio so
   * later calls see them. Unless noautosize is set, rows become the larger of height and the
   * autosize estimate, capped at maxHeight when given. Example: height "1", maxHeight "5" and an
   * estimate of 8 give 5 rows.
   */
  private void displayTextarea(ElementInfoObject eio, StringBuffer out, String id)
  {

    String tmp    = eio.value;
    String leader = "";

    int max       = -1;
    int rows      = 0;

	// A non-numeric maxHeight or height makes parseInt throw NumberFormatException.
	if (eio.maxHeight != null)
	  max  = Integer.parseInt(eio.maxHeight);

    if (raggedDisplay == false)
      leader = "<td valign=\"top\">";

    if (eio.height == null)
      eio.height = "1";

    if (eio.width == null)
      eio.width = "46";

    if (tmp == null)
      tmp = "";

	rows = Integer.parseInt(eio.height);

    // grow the rows to fit the text, capped at maxHeight when it is set

    if (eio.noautosize == null)
    {
      rows = max(autosize(eio), rows);

      if (max != -1 && rows > max)
	    rows = max;
    }

    out.append(leader);

    out.append("\n<textarea name="+id);
    out.append(" rows="+rows);
    out.append(" cols="+eio.width);
    out.append(" wrap=true onfocus=\"focusHandler(this, "+id+")\"");

	out.append(" onKeyPress=\"keyHandler(event)\"");
	// Client handlers receive the configured height and the cap, which is -1 when maxHeight is
	// unset.
	out.append(" onBlur=\"scrollHandler("+eio.height+", "+max+")\"");
	out.append(" onScroll=\"scrollHandler("+eio.height+", "+max+")\">");

	out.append(escape(tmp)+"</textarea>\n");

    if (raggedDisplay == false)
      out.append("</td>\n");

  }

  private int max(int a, int b)
  {
	if (a > b)
      return a;
    else
	  return b;
  }

  /**
   * Single-line input named by id; the escaped value goes into the value attribute and a null
   * value shows as empty.
   */
  private void displayTextbox(ElementInfoObject eio, StringBuffer out, String id)
  {
	String tmp = eio.value;
    String leader = "";
    String trailer = "";

    if (raggedDisplay == false)
      leader = "\n<td>";

    if (raggedDisplay == false)
      trailer = "</td>\n";

	if (tmp == null)
      tmp = "";

    out.append(leader);

    out.append("\n<input type=textbox value=\"");

	out.append(escape(tmp));

	out.append("\" name="+id);
    out.append(" size="+eio.width);
    out.append(" onfocus=\"focusHandler(this, "+id);
	out.append(")\" onKeyPress=\"keyHandler(event)\">\n");

    out.append(trailer);
  }

  /**
   * Writes each pending error in small red text inside one row that spans two columns after two
   * empty cells, then empties the list so each message is shown once. The user table must hold a
   * "browser" string; for the "ie" value each message is framed by a character reference.
   */
  public void displayError(ElementInfoObject eio, StringBuffer out)
  {
    String tmp;
    String point = "";

    int size  = eio.error.size();

    if (((String) user.get("browser")).equals("ie"))
      point = "&#9660;";

    for (int i=0; i<size; i++)
    {
      tmp = (String) eio.error.elementAt(i);

      // The row opens before the first message and closes after the last, so an empty list writes
      // nothing.
      if (i == 0 && raggedDisplay == false)
		out.append("<tr>\n  <td>\n<td>\n<td colspan=2>");

      out.append("<font color=red size=-2>"+point+tmp+point+"</font><br>\n");

      if (i == size-1 && raggedDisplay == false)
		out.append("\n</td></tr>");
	}

    eio.error.removeAllElements();
  }

  /**
   * Same layout as displayError, in green. Messages are framed by "?" unless the browser entry
   * matches one of the two values tested, which get the character reference; the list is emptied
   * afterwards.
   */
  public void displayWarning(ElementInfoObject eio, StringBuffer out)
  {
    String tmp;
    String point = "?";

    int size  = eio.warning.size();

    if (((String) user.get("browser")).equals("ie") ||
		((String) user.get("browser")).equals("netscape"))
      point = "&#9660;";

    for (int i=0; i<size; i++)
    {
      tmp = (String) eio.warning.elementAt(i);

	  if (i == 0 && raggedDisplay == false)
        out.append("<tr>\n  <td>\n<td>\n<td colspan=2>");

      out.append("<font color=green size=-2>"+point+tmp+point+"</font><br>\n");

      if (i == size-1 && raggedDisplay == false)
        out.append("\n</td></tr>");
    }

    eio.warning.removeAllElements();
  }


  /**
   * Shows the escaped value both as the link target and as its text, spanning two cells and
   * opening in HelpWindow.
   */
  protected void displayAnchor(ElementInfoObject eio, StringBuffer out)
  {
    String tmp = eio.value;

	if (tmp == null)
	  tmp = "";

	out.append("<td colspan=\"2\">");

    out.append("<a href=\""+escape(tmp)+"\" target=HelpWindow>"+escape(tmp)+"</a>");

    out.append("</td>\n");
  }

  /**
   * The escaped value becomes both the mailto target and the link text.
   */
  public void displayMailto(ElementInfoObject eio, StringBuffer out)
  {
    String tmp = eio.value;

	if (tmp == null)
	  tmp = "";

	out.append("<td>");
    out.append("<a href=\"mailto:"+escape(tmp)+"\">"+escape(tmp)+"</a>");
    out.append("</td>\n");
  }

  protected void displayListboxAlternate(ElementInfoObject eio, StringBuffer out, String id)
  {
    displayListbox(eio, out, id);

    // The extra free-text input "<id>.alternate" is read by updateTree and updateTemplate, where a
    // non-blank entry wins over the list choice.
    out.append("<br><input type=textbox name="+id+".alternate size="+eio.width+">\n");
  }

  /**
   * Writes height buttons named "increase<id>" and "decrease<id>", which updateTree and
   * updateStructure turn into height changes of 2. Without an enlarger setting an empty cell keeps
   * the column in table layout.
   */
  public void displayEnlarger(ElementInfoObject eio, StringBuffer out, String id, boolean templateEditor)
  {
    String leader = "";

    String biggerImage   = "<img src=/images/mantis/bigger.gif border=0 alt=\"Increase Height\">";
    String smallerImage = "<img src=/images/mantis/smaller.gif border=0 alt=\"Decrease Height\">";

    if (raggedDisplay == false)
      leader = "<td valign=\"top\">";

    if (eio.enlarger != null)
    {
      if (templateEditor == true)
      {
        out.append(leader);
        out.append(biggerImage);
        out.append(smallerImage);
        out.append("</td>\n");
	  }
      else if (applet == true)
      {
        // In applet mode with showButtons false nothing is written, not even the cell.
        if (showButtons)
        {
          out.append(leader);
          out.append("<a onclick=\"doAction("+id+", 'increase"+id+"')\" border=0>");
          out.append(biggerImage);
          out.append("</a>");
          out.append("<a onclick=\"doAction("+id+", 'decrease"+id+"')\" border=0>");
          out.append(smallerImage);
          out.append("</a>\n");
	    }
      }
      else
      {
        out.append(leader);
        out.append("<input type=image name=increase"+id+" src=/images/mantis/bigger.gif "+
    			   "alt=\"Increase Height\" border=0>");
        out.append("<input type=image name=decrease"+id+" src=/images/mantis/smaller.gif "+
    			   "alt=\"Decrease Height\" border=0>\n");
      }
    }
    else if (raggedDisplay == false)
      out.append("<td>&nbsp;</td>\n");
  }

  /**
   * Writes add and remove buttons named "rep<id>" and "rem<id>" only when replicable and
   * replicableButtons are both set and replicableButtons is not "No" in any case. Otherwise an
   * empty cell closes the row in table layout.
   */
  public void displayReplicable(ElementInfoObject eio, StringBuffer out, String id, boolean templateEditor)
  {
    String style    = "";
    String leader   = "";
    String space    = "";

    if (raggedDisplay == false)
	  leader = "<td valign=\"top\">";
    else
      style = " style=\"vertical-align: top ;\"";

	if (eio.replicable != null && eio.replicableButtons != null)
    {
      if (eio.replicableButtons.equalsIgnoreCase("No"))
      {
        if (raggedDisplay == false)
          out.append("<td>&nbsp;</td></tr>\n");

        return;
      }
    }
    else
    {
      if (raggedDisplay == false)
      {
          out.append("<td>&nbsp;</td></tr>\n");
      }

      return;
    }

	if (eio.enlarger != null)
      space = "<br>";

    // The template editor shows inert images; applet mode calls doAction with the action name.
    if (templateEditor == true)
    {
      out.append(leader);
      out.append("\n<img src=/images/mantis/rep.gif border=0 alt=\"Add Element\""+style+">");
      out.append("\n<img src=/images/mantis/rem.gif border=0 alt=\"Delete Element\""+style+"></td>\n");
    }
	else if (applet == true)
    {
      if (showButtons)
      {
        out.append(leader);
        out.append("\n<a onclick=\"doAction("+id+", 'rep"+id+"')\">");
        out.append("\n<img src=/images/mantis/rep.gif border=0");
        out.append("alt=\"Add Element\" border=0"+style+">");
        out.append("</a>");
        out.append("<a onclick=\"doAction("+id+", 'rem"+id+"')\">");
        out.append("\n<img src=/images/mantis/rem.gif border=0");
        out.append("alt=\"Delete Element\""+style+">");
        out.append("</a>\n");
      }
    }
    else
    {
      out.append(leader);
      // The form path stores the action name in the myaction field of the form named f and submits
      // it.
      out.append("\n<a href=\"javascript:document.f.myaction.value='rep"+id+"';document.f.submit()\" border=\"0\">");
      out.append("\n<img src=\"/images/mantis/rep.gif\" border=\"0\" alt=\"Add Element\">");
      out.append("</a>");
      out.append("\n<a href=\"javascript:document.f.myaction.value='rem"+id+"';document.f.submit();\" border=\"0\">");
      out.append("\n<img src=\"/images/mantis/rem.gif\" border=\"0\" alt=\"Delete Element\">");
      out.append("</a></td>\n");
	}
  }

  /**
   * Full editable, expanded rendering of the given element info outside the template editor.
   */
  public String display(ElementInfoObject eio)
  {
    StringBuffer out = new StringBuffer();

    display(eio, 0, out, true, true, false);

    return out.toString();
  }

  /**
   * Read-only rendering; display forces expansion whenever editable is false.
   */
  public String display(ElementInfoObject eio, String action)
  {
    StringBuffer out = new StringBuffer();

    display(eio, 0, out, false, false, false, action);

    return out.toString();
  }

  /**
   * Builds the element info first, then renders as the ElementInfoObject overload does.
   */
  public String display(Element el)
  {
    StringBuffer out = new StringBuffer();
    ElementInfoObject eio = getElementInfo(el, false);

    display(eio, 0, out, true, true, false);

    return out.toString();
  }

  protected void display(ElementInfoObject eio, int level, StringBuffer out, boolean editable, boolean expanded, boolean templateEditor)
  {
    display(eio,level,out,editable,expanded,templateEditor, "");
  }

  /**
   * Renders one element and, when expanded, its displayable children depth-first. Editable rows go
   * through error, warning, label, datacheck, hook, heading, value cell, enlarger, replicable and
   * spacing parts in that order, which is the cell order of the row; read-only rows go through
   * displayContent. Each part is first offered to the element's hooks, and the default runs only
   * when no hook wrote output for it.
   */
  protected void display(ElementInfoObject eio, int level, StringBuffer out, boolean editable, boolean expanded, boolean templateEditor, String action)
  {
    String id = "";

    StringBuffer buf = null;

    HookData hd = null;

    int i;

    // Read-only views always show children.
    if (editable == false) expanded = true;

    if (eio == null) return;

    // Ragged layout is decided only at level 0, from the root's ragged setting, a browser entry of
    // "ie" and not being in the template editor, and then holds for every deeper level.
    if (level == 0)
    {
      if (eio.ragged != null && 
	       ((String) user.get("browser")).equals("ie") && 
	       templateEditor == false)
        raggedDisplay = true;
      else
        raggedDisplay = false;
    }

    // The first call for an element assigns it the next counter value, so elements first seen in
    // this render get ids in display order.
    id = getElementID(eio.self);

    buf = new StringBuffer();

    // One blank image per nesting level, e.g. three images at level 3, used as indentation by
    // hooks and labels.
    for (i = 0; i < level; i++)
      buf.append("<img src=\"/images/mantis/blank.gif\" border=\"0\">");

    // The whole-row hook runs even for invisible elements, and its processChildren result sets
    // expansion.
    hd = runDisplayHook(eio, editable, action, templateEditor, buf, id, out, DISPLAY);

    if (hd != null)
      expanded = hd.processChildren;

    if (isVisible(eio) || templateEditor == true)
	{
      // When the whole-row hook wrote output, it replaces every default part of the row.
      if (hd != null && hd.output == true)
      {
        expanded = hd.processChildren;
      }
      else
      {
        if (editable == true)
	    {
          // MANTIS:wildcard elements get no row outside the template editor, though their children
          // are still visited below.
          if (templateEditor == true || eio.name.equalsIgnoreCase("MANTIS:wildcard") == false)
          {

            if (raggedDisplay == true)
              out.append("<div id=\"p"+id+"\">\n");

            hd = runDisplayHook(eio, editable, action, templateEditor, buf, id, out, DISPLAY_ERROR);

	        if (hd == null || hd.output == false)
              displayError(eio, out);

            hd = runDisplayHook(eio, editable, action, templateEditor, buf, id, out, DISPLAY_WARNING);

            if (hd == null || hd.output == false)
              displayWarning(eio, out);

            hd = runDisplayHook(eio, editable, action, templateEditor, buf, id, out, DISPLAY_LABEL);

            if (hd == null || hd.output == false)
              displayLabel(eio, buf, out, id, templateEditor);

            hd = runDisplayHook(eio, editable, action, templateEditor, buf, id, out, DISPLAY_DATACHECK);

            if (hd == null || hd.output == false)
              displayDataCheck(eio, out, templateEditor);

            hd = runDisplayHook(eio, editable, action, templateEditor, buf, id, out, DISPLAY_HOOK);

            if (hd == null || hd.output == false)
              displayHook(eio, out, id, templateEditor);

            hd = runDisplayHook(eio, editable, action, templateEditor, buf, id, out, DISPLAY_HEADING);

            if (hd == null || hd.output == false)
              displayHeading(eio, out);

            hd = runDisplayHook(eio, editable, action, templateEditor, buf, id, out, DISPLAY_TABLECELL);

            if (hd == null || hd.output == false)
              displayTableCell(eio, out, id);

            hd = runDisplayHook(eio, editable, action, templateEditor, buf, id, out, DISPLAY_ENLARGER);

            if (hd == null || hd.output == false)
              displayEnlarger(eio, out, id, templateEditor);

            hd = runDisplayHook(eio, editable, action, templateEditor, buf, id, out, DISPLAY_REPLICABLE);

            if (hd == null || hd.output == false)
              displayReplicable(eio, out, id, templateEditor);

            hd = runDisplayHook(eio, editable, action, templateEditor, buf, id, out, DISPLAY_SPACING);

            if (hd == null || hd.output == false)
              displaySpacingElements(eio, out, templateEditor);

            if (raggedDisplay == true)
		      out.append("</div>\n");

		  }
        }
	    else
        {
          if (eio.name.equalsIgnoreCase("MANTIS:wildcard") == false)
	        displayContent(eio, editable, action, templateEditor, out, buf, id);
        }

        // Only rows drawn by default consult the section setting; a hook-written row keeps the
        // hook's processChildren choice.
        expanded = getSectionState(eio, expanded, editable);
	  }
    }

    // Children use level+1 with the same flags and action.
    if (expanded == true)
      for (i = 0; i < eio.displayableChildrenSize; i++)
         display((ElementInfoObject) eio.displayableChildren.elementAt(i),
                level+1, out, editable, expanded, templateEditor, action);
  }

  /**
   * Runs the header hooks for each element depth-first. Each hook receives msg as its buffer
   * argument, while the text hooks return goes into a buffer local to this call. runDisplayHook
   * never returns null and gives processChildren true when there are no hooks, so recursion stops
   * only below an element whose hook turned it off.
   */
  public void displayHeader(ElementInfoObject eio, StringBuffer msg, String action)
  {

    if (eio == null) return;

    String id = getElementID(eio.self);

    StringBuffer out = new StringBuffer();

    HookData hd = runDisplayHook(eio, true, action, false, msg, id, out, DISPLAY_HEADER);
    
    ElementInfoObject teio = null;

    if (hd.processChildren == true)
      for (int i=0; i<eio.displayableChildrenSize; i++)
        {
          teio = (ElementInfoObject) eio.displayableChildren.elementAt(i);
          displayHeader(teio, msg, action);
    	} 
  }


  /**
   * Chooses the value-cell renderer from the display type, matched ignoring case: "uneditable",
   * "listbox", "textarea" or "anchorBox", "textbox", "anchor" or "mailto", "listboxAlternate" and
   * "radio". Other types open an empty cell only when a header is set. With no display type and no
   * heading an empty cell is written; with a heading, displayHeading has already written the cell.
   */
  public void displayTableCell(ElementInfoObject eio, StringBuffer out, String id)
  {
    if (eio.display != null)
	{
      if (eio.display.equalsIgnoreCase("uneditable"))
        displayUneditable(eio, out);
      else if (eio.display.equalsIgnoreCase("listbox"))
        displayListbox(eio,out,id);
	  else if (eio.display.equalsIgnoreCase("textarea") || eio.display.equalsIgnoreCase("anchorBox"))
        displayTextarea(eio,out,id);
      else if (eio.display.equalsIgnoreCase("textbox") || eio.display.equalsIgnoreCase("anchor") ||
               eio.display.equalsIgnoreCase("mailto"))
        displayTextbox(eio,out,id);
      else if (eio.display.equalsIgnoreCase("listboxAlternate"))
        displayListboxAlternate(eio,out,id);
      else if (eio.display.equalsIgnoreCase("radio"))
        displayRadio(eio,out,id);
      else if (eio.header != null)
      {
	      if (raggedDisplay == false)
        out.append("<td>");
   	  }
	}
	else if (eio.heading == null)
    {
      if (raggedDisplay == false)
        out.append("<td>&nbsp;</td>");
    }
  }

  /**
   * Writes the template editor's control columns. The root gets active edit and add-child buttons
   * and grey placeholders for the rest. Other elements get edit, add-child, add-sibling and remove
   * inputs named "edit", "addc", "adds" and "kill" plus the id; move-out is grey for direct
   * children of the root, move-up and move-in for the first of its type, and move-down for the
   * last. Ragged layout wraps the controls in their own table.
   */
  private void displayTemplateEditorControls(ElementInfoObject eio, StringBuffer out, String id)
  {
    String leader = "";
    String end    = "";

	if (raggedDisplay == true)
    {
      leader = "<table>";
      end    = "</table>";
    }

	if (xmldoc.getRoot() == eio.self)
    {
      out.append(leader);
      out.append("\n<tr><td valign=top halign=left>"+
                 "<input type=image name=edit"+id+" src=/images/mantis/edit.gif border=0 alt=\"Edit Element\">"+
                 "<input type=image name=addc"+id+" src=/images/mantis/addelement.gif border=0 alt=\"Add Child Element\">"+
                 "<img src=/images/mantis/addsiblinggray.gif border=0>"+
                 "<img src=/images/mantis/removegray.gif border=0>"+
                 "</td>");
      out.append("<td valign=top halign=left>");
      out.append("<img src=/images/mantis/moveoutgray.gif border=0>");
      out.append("<img src=/images/mantis/moveupgray.gif border=0>");
      out.append("<img src=/images/mantis/movedowngray.gif border=0>");
      out.append("<img src=/images/mantis/moveingray.gif border=0>"+"</td>\n");
      out.append(end);
	}
    else
    {
      out.append(leader);
      out.append("\n<tr><td valign=top halign=left>"+
                 "<input type=image name=edit"+id+" src=/images/mantis/edit.gif border=0 alt=\"Edit Element\">"+
                 "<input type=image name=addc"+id+" src=/images/mantis/addelement.gif border=0 alt=\"Add Child Element\">"+
                 "<input type=image name=adds"+id+" src=/images/mantis/addsibling.gif border=0 alt=\"Add Sibling Element\">"+
                 "<input type=image name=kill"+id+" src=/images/mantis/remove.gif border=0 alt=\"Remove Element\">"+
                 "</td><td valign=top halign=left>\n");

      if (xmldoc.getRoot() == eio.self.getParent())
        out.append("<img src=/images/mantis/moveoutgray.gif border=0 alt=\"Move out one level\">");
      else
        out.append("<input type=image name=movo"+id+
                   " src=/images/mantis/moveout.gif border=0 alt=\"Move out one level\">");

	    boolean First = false;

		if (isFirstOfType(eio.self) == true)
	    {
		  First = true;
          out.append("<img src=/images/mantis/moveupgray.gif border=0 alt=\"Move up one level\">");
		}
        else
          out.append("<input type=image name=movu"+id+
                     " src=/images/mantis/moveup.gif border=0 alt=\"Move up one level\">");

 		if (isLastOfType(eio.self) == true)
          out.append("<img src=/images/mantis/movedowngray.gif border=0 alt=\"Move down one level\">");
		else
          out.append("<input type=image name=movd"+id+
                     " src=/images/mantis/movedown.gif border=0 alt=\"Move down one level\">");

        if (First == true)
          out.append("<img src=/images/mantis/moveingray.gif border=0 alt=\"Move in one level\">");
        else
          out.append("<input type=image name=movi"+id+
                     " src=/images/mantis/movein.gif border=0 alt=\"Move in one level\">");

		out.append(end);
    }
  }
  /**
   * Loads a hook class by name and caches it. A name that cannot be loaded prints an error,
   * returns null and is not cached, so it is retried on the next call; callers then fail at
   * newInstance and their catch blocks skip that hook.
   */
  public static Class getClass(String hook)
  {
    if (hook == null)
    {
      System.out.println("Requested null hook");

      return null;
    }

    Class c = null;

    synchronized(classes)
    {
      c = (Class) classes.get(hook);

      if (c == null)
      {
        try
        {
          c = Class.forName(hook);
          classes.put(hook, c);
        }
        catch(ClassNotFoundException e)
        {
    	  System.out.println(e+hook);
          e.printStackTrace();
        }
      }
	}
    return c;
  }
  public HookData doHooks(String action)
  {
    return doHooks(XMLDOC, action);
  }
  /**
   * Runs the action hooks over the whole selected document from its root; an unknown selector
   * returns null.
   */
  public HookData doHooks(int which, String action)
  {
    if (which == XMLDOC)
    {
      xmldocroot = xmldoc.getRoot();

      return runHooks(xmldocroot, action, -1);
    }
    else if (which == TEMPLATE)
    {
      Element templatedocroot = template.getRoot();

      return runHooks(templatedocroot, action, -1);
    }
    else if (which == CLONE)
    {
      Element clonedocroot = clone.getRoot();

      return runHooks(clonedocroot, action, -1);
    }

    return null;
  }
  /**
   * Runs every MANTIS:hook child of el in document order, each on a new hook instance, then
   * recurses into el's children unless some hook set processChildren false. The child list is
   * copied before any hook runs, so hooks may change el's children without upsetting the loop. The
   * result ORs the error flags of the whole subtree, while next and action keep the value set last
   * in document order, so a child's setting wins over its parent's.
   */
  private HookData runHooks(Element el, String action, int pos)
  {
    boolean process_children = true;

    String hook = null;

    MantisHook h = null;
    Class c = null;
    Element sub = null;
    Element parent = null;
    Vector v = new Vector();

    HookData lhd = null;
    HookData hd = new HookData();

    Name n = el.getTagName();
    Enumeration e = null;

    if (n != null)
    {
      String scratch = n.toString();

      if (el.numElements() > 0)
	  {
	    e = el.getElements();

	    while (e.hasMoreElements())
        {
  	      sub = (Element) e.nextElement();
          v.addElement(sub);
        }

	    if (pos >= 0)
	      parent = el.getParent();

        for (int i=0; i<v.size(); i++)
        {
          sub = (Element) v.elementAt(i);
          n = sub.getTagName();

          if (n != null)
          {
            if (n.toString().equalsIgnoreCase("MANTIS:hook"))
		    {
              // The hook's class name is the hook element's RDF:Value.
              hook = getValue(sub, "RDF:Value");
              try
		      {
                c = getClass(hook);

                h = (MantisHook) c.newInstance();
                h.setupArgs(sub, this);

                // pos is -1 only for the starting element; deeper down the hook runs on child pos
                // of the parent, counted as the enumeration below counts it.
                if (pos < 0)
                  h.run(action, el, this);
                else
	              h.run(action, parent.getChild(pos), this);

                if (h.isError())
                  hd.error = true;

                if (h.next != null)
                {
                  hd.next = h.next;

                  System.out.println(hook+" setting next to "+h.next);
				}

                if (h.action != null)
                {
                  hd.action = h.action;

                  System.out.println(hook+" setting action to "+h.action);
				}

                if (h.processChildren == false)
                  process_children = false;
			  }
              catch(Exception ex)
			  {
                ex.printStackTrace();
              }
            }
          }
        }

        if (process_children == true)
        {
          // Children are enumerated again after the hooks ran, so elements they added are visited
          // too, each with its position as pos.
          if (pos < 0)
            e = el.getElements();
          else
            e = parent.getChild(pos).getElements();

		  int i=0;
          while (e.hasMoreElements())
          {
            lhd = runHooks((Element) e.nextElement(), action, i++);

            if (lhd.error == true)
              hd.error = true;

            if (lhd.next != null)
              hd.next = lhd.next;

            if (lhd.action != null)
              hd.action = lhd.action;
	      }
		}
	  }
    }

    return hd;
  }

/**
  * Runs MantisHook.doConstantData for the hooks found below the element.
  * Returns false if any hook returns false.
  */

  public static boolean doConstantDataHooks(DataDir constantData, DataDir currentData, Element el, String templateName, Hashtable user)
  {
    // Looks one level deeper than the other runners: for each child of el, that child's
    // MANTIS:hook children are run, and el's own hooks are not. Hooks get no MantisXML in
    // setupArgs. A hook that throws is printed and leaves rc unchanged.
    boolean rc = true;

    String hook = null;

    MantisHook h = null;
    Class c = null;
    Element sub = null;
    Element tmpe = null;
    Vector hooks = new Vector();

    Name n = el.getTagName();
    Enumeration e = null;
    Enumeration el_e = null;

	if (n == null)
      return rc;

    String scratch = n.toString();

	el_e = el.getElements();

	while (el_e.hasMoreElements())
    {
      tmpe = (Element) el_e.nextElement();

      hooks.removeAllElements();

      e = tmpe.getElements();

      while (e.hasMoreElements())
      {
  	    sub = (Element) e.nextElement();
        hooks.addElement(sub);
      }

      for (int i=0; i<hooks.size(); i++)
      {
        sub = (Element) hooks.elementAt(i);
        n = sub.getTagName();

        if (n != null)
        {
          if (n.toString().equalsIgnoreCase("MANTIS:hook"))
		  {
            hook = getValue(sub);
            try
		    {

      		  c = getClass(hook);

              h = (MantisHook) c.newInstance();
              h.setupArgs(sub, null);

              if (h.doConstantData(constantData, currentData, templateName, user) == false)
                rc = false;
			}
            catch(Exception ex)
			{
              ex.printStackTrace();
            }
          }
        }
      }
    }

    return rc;
  }

/**
  * Runs MantisHook.fromNative for each hook of the element.  Returns the
  * resulting DataDir and the native DataDir supplied by the hooks.
  */

  public static DataDir[] fromNative(DataDir dir, Element el, TagFile tf, Hashtable user, MantisUtil mu)
  {
    // Hooks run in document order, each receiving the DataDir returned by the previous one. The
    // native result starts as the input and is replaced by each hook that leaves a non-null
    // native_dir, so the last such hook wins. Without a tag name both slots hold the input
    // unchanged. A hook that throws is printed and the chain goes on with the last good DataDir.
    String hook = null;

    MantisHook h = null;
    Class c = null;
    Element sub = null;
    Vector v = new Vector();
    DataDir native_dir = dir;

    Name n = el.getTagName();
    Enumeration e = null;

	if (n == null)
    {
      DataDir[] ary = new DataDir[2];
      ary[0] = dir;
      ary[1] = dir;
      return ary;
    }

    String scratch = n.toString();

	e = el.getElements();

	while (e.hasMoreElements())
    {
  	  sub = (Element) e.nextElement();
      v.addElement(sub);
	}

    for (int i=0; i<v.size(); i++)
    {
      sub = (Element) v.elementAt(i);
      n = sub.getTagName();

      if (n != null)
      {
        if (n.toString().equalsIgnoreCase("MANTIS:hook"))
		{
          hook = getValue(sub, "RDF:Value");
          try
		  {
             c = getClass(hook);

             h = (MantisHook) c.newInstance();
             h.setupArgs(sub, null);

             dir = h.fromNative(dir, tf, user, mu);

             if (h.native_dir != null) native_dir = h.native_dir;
		  }
          catch(Exception ex)
		  {
             ex.printStackTrace();
          }
		}
	  }
	}

    DataDir[] ary = new DataDir[2];
    ary[0] = dir;
    ary[1] = native_dir;

    return ary;
  }

/**
  * Runs MantisHook.toNative for each hook of the element, last hook first.
  */

  public static DataDir toNative(DataDir dir, DataDir native_dir, Element el, TagFile tf, Hashtable user, MantisUtil mu)
  {
    // Takes the native DataDir from fromNative alongside the converted one, running hooks in the
    // opposite order to fromNative. Each hook receives the previous hook's result, and one that
    // throws is skipped.
    String hook = null;

    MantisHook h = null;
    Class c = null;
    Element sub = null;
    Vector v = new Vector();

    Name n = el.getTagName();
    Enumeration e = null;

	if (n == null)
    {
      return dir;
    }

    String scratch = n.toString();

	e = el.getElements();

	while (e.hasMoreElements())
    {
  	  sub = (Element) e.nextElement();
      v.addElement(sub);
	}

    for (int i=v.size()-1; i>=0; i--)
    {
      sub = (Element) v.elementAt(i);
      n = sub.getTagName();

      if (n != null)
      {
        if (n.toString().equalsIgnoreCase("MANTIS:hook"))
		{
          hook = getValue(sub, "RDF:Value");
          try
		  {
             c = getClass(hook);

             h = (MantisHook) c.newInstance();
             h.setupArgs(sub, null);

             dir = h.toNative(dir, native_dir, tf, user, mu);

		  }
          catch(Exception ex)
		  {
             ex.printStackTrace();
          }
		}
	  }
	}

    return dir;
  }

/**
  * Runs MantisHook.remap for each hook of the element, last hook first.
  */

  public static DataDir remap(DataDir dir, Element el, TagFile tf, Hashtable user)
  {
    // Hooks get no MantisUtil in this phase; an element without a tag name returns dir unchanged.
    String hook = null;

    MantisHook h = null;
    Class c = null;
    Element sub = null;
    Vector v = new Vector();

    Name n = el.getTagName();
    Enumeration e = null;

	if (n == null)
    {
      return dir;
    }

    String scratch = n.toString();

	e = el.getElements();

	while (e.hasMoreElements())
    {
  	  sub = (Element) e.nextElement();
      v.addElement(sub);
	}

    for (int i=v.size()-1; i>=0; i--)
    {
      sub = (Element) v.elementAt(i);

      n = sub.getTagName();

      if (n != null)
      {
        if (n.toString().equalsIgnoreCase("MANTIS:hook"))
		{
          hook = getValue(sub, "RDF:Value");
          try
		  {
             c = getClass(hook);

             h = (MantisHook) c.newInstance();
             h.setupArgs(sub, null);

             dir = h.remap(dir, tf, user);
		  }
          catch(Exception ex)
		  {
             ex.printStackTrace();
          }
		}
	  }
	}

    return dir;
  }

/**
  * Runs MantisHook.update for each hook of the element, last hook first.
  */

  public static DataDir update(DataDir dir, Element el, TagFile tf, Hashtable user, MantisUtil mu)
  {
    // Hooks are instantiated fresh for this call with no MantisXML in setupArgs; a failing hook
    // leaves dir as the previous hook returned it.
    String hook = null;

    MantisHook h = null;
    Class c = null;
    Element sub = null;
    Vector v = new Vector();

    Name n = el.getTagName();
    Enumeration e = null;

	if (n == null)
    {
      return dir;
    }

    String scratch = n.toString();

	e = el.getElements();

	while (e.hasMoreElements())
    {
  	  sub = (Element) e.nextElement();
      v.addElement(sub);
	}

    for (int i=v.size()-1; i>=0; i--)
    {
      sub = (Element) v.elementAt(i);

      n = sub.getTagName();

      if (n != null)
      {
        if (n.toString().equalsIgnoreCase("MANTIS:hook"))
		{
          hook = getValue(sub, "RDF:Value");
          try
		  {
             c = getClass(hook);

             h = (MantisHook) c.newInstance();
             h.setupArgs(sub, null);

             dir = h.update(dir, tf, user, mu);
		  }
          catch(Exception ex)
		  {
             ex.printStackTrace();
          }
		}
	  }
	}

    return dir;
  }

/**
  * Runs MantisHook.exportMARC for each hook of the element, last hook first;
  * see MantisHook.exportMARC for more info.
  */

  public static DataDir exportMARC(DataDir dir, Element el, TagFile tf, Hashtable user, MantisUtil mu)
  {
    // Same chaining as update: each hook's DataDir result feeds the next, and a null tag name
    // returns dir untouched.
    String hook = null;

    MantisHook h = null;
    Class c = null;
    Element sub = null;
    Vector v = new Vector();

    Name n = el.getTagName();
    Enumeration e = null;

	if (n == null)
    {
      return dir;
    }

    String scratch = n.toString();

	e = el.getElements();

	while (e.hasMoreElements())
    {
  	  sub = (Element) e.nextElement();
      v.addElement(sub);
	}

    for (int i=v.size()-1; i>=0; i--)
    {
      sub = (Element) v.elementAt(i);

      n = sub.getTagName();

      if (n != null)
      {
        if (n.toString().equalsIgnoreCase("MANTIS:hook"))
		{
          hook = getValue(sub, "RDF:Value");
          try
		  {
             c = getClass(hook);

             h = (MantisHook) c.newInstance();
             h.setupArgs(sub, null);

             dir = h.exportMARC(dir, tf, user, mu);
		  }
          catch(Exception ex)
		  {
             ex.printStackTrace();
          }
		}
	  }
	}

    return dir;
  }

  public void preExport(MantisXML xmltree, Document xmldoc)
  {
    // Runs preExport on each MANTIS:hook child of xmltree's root, not this instance's root, in
    // document order; the xmldoc parameter hides the field of the same name.
    String hook = null;

    MantisHook h = null;
    Class c = null;
    Element sub = null;
    Element el = xmltree.getDoc().getRoot();
    Vector v = new Vector();

    Name n = el.getTagName();
    Enumeration e = null;

	if (n == null)
    {
      return;
    }

    String scratch = n.toString();

	e = el.getElements();

	while (e.hasMoreElements())
    {
  	  sub = (Element) e.nextElement();
      v.addElement(sub);
    }

    for (int i=0; i<v.size(); i++)
    {
      sub = (Element) v.elementAt(i);

      n = sub.getTagName();

      if (n != null)
      {
        if (n.toString().equalsIgnoreCase("MANTIS:hook"))
	    {
          hook = getValue(sub, "RDF:Value");
          try
	      {
             c = getClass(hook);

             h = (MantisHook) c.newInstance();
             h.setupArgs(sub, null);

             h.preExport(xmltree, xmldoc);
		  }
          catch(Exception ex)
		  {
             ex.printStackTrace();
          }
		}
	  }
	}
  }

  public HookData export(MantisXML xmltree, Document xmldoc, String action)
  {
    // Runs the export hooks at the root of xmltree's document in document order. The body is the
    // last non-null string a hook returned and the content type the last non-null one a hook set;
    // a root without a tag name gives null.
    String hook = null;

    MantisHook h = null;
    Class c = null;
    Element sub = null;
    Element el = xmltree.getDoc().getRoot();
    Vector v = new Vector();

    Name n = el.getTagName();
    Enumeration e = null;

	if (n == null)
    {
      return null;
    }

    String scratch = n.toString();

	e = el.getElements();

	while (e.hasMoreElements())
    {
  	  sub = (Element) e.nextElement();
      v.addElement(sub);
    }

    String  tmp = null;
	String  output      = null;
	HookData	hd = new HookData();

    for (int i=0; i<v.size(); i++)
    {
      sub = (Element) v.elementAt(i);

      n = sub.getTagName();

      if (n != null)
      {
        if (n.toString().equalsIgnoreCase("MANTIS:hook"))
	    {
          hook = getValue(sub, "RDF:Value");
          try
	      {
             c = getClass(hook);

             h = (MantisHook) c.newInstance();
             h.setupArgs(sub, null);

             tmp = h.export(xmltree, xmldoc, action);

             if (tmp != null) hd.body = tmp;

             if (h.content_type != null)
               hd.content_type = h.content_type;
		  }
          catch(Exception ex)
		  {
             ex.printStackTrace();
          }
		}
	  }
	}

    return hd;
  }

  public HookData view(MantisXML xmltree, Document xmldoc, String action)
  {
    // Same rules as export, calling each hook's view instead.
    String hook = null;

    MantisHook h = null;
    Class c = null;
    Element sub = null;
    Element el = xmltree.getDoc().getRoot();
    Vector v = new Vector();

    Name n = el.getTagName();
    Enumeration e = null;

	if (n == null)
    {
      return null;
    }

    String scratch = n.toString();

	e = el.getElements();

	while (e.hasMoreElements())
    {
  	  sub = (Element) e.nextElement();
      v.addElement(sub);
    }
    String  tmp = null;
	String  output      = null;
	HookData	hd = new HookData();

    for (int i=0; i<v.size(); i++)
    {
      sub = (Element) v.elementAt(i);

      n = sub.getTagName();

      if (n != null)
      {
        if (n.toString().equalsIgnoreCase("MANTIS:hook"))
	    {
          hook = getValue(sub, "RDF:Value");
          try
	      {
             c = getClass(hook);

             h = (MantisHook) c.newInstance();
             h.setupArgs(sub, null);

             tmp = h.view(xmltree, xmldoc, action);

             if (tmp != null) hd.body = tmp;

             if (h.content_type != null)
               hd.content_type = h.content_type;
		  }
          catch(Exception ex)
		  {
             ex.printStackTrace();
          }
		}
	  }
	}

    return hd;
  }

  public MantisInfo getInfo()
  {
    // Asks the hooks at this record's root in document order and returns the first non-null
    // MantisInfo; hooks returning null or throwing are passed over, and null comes back when none
    // answers.
    String hook = null;

    MantisHook h = null;
    Class c = null;
    Element sub = null;
    Element el = getDoc().getRoot();
    Vector v = new Vector();

    Name n = el.getTagName();
    Enumeration e = null;

	if (n == null)
    {
      return null;
    }

    String scratch = n.toString();

	e = el.getElements();

	while (e.hasMoreElements())
    {
  	  sub = (Element) e.nextElement();
      v.addElement(sub);
	}

    MantisInfo minfo = null;

    for (int i=0; i<v.size(); i++)
    {
      sub = (Element) v.elementAt(i);
      n = sub.getTagName();

      if (n != null)
      {
        if (n.toString().equalsIgnoreCase("MANTIS:hook"))
		{
          hook = getValue(sub, "RDF:Value");
          try
		  {
             c = getClass(hook);

             h = (MantisHook) c.newInstance();
             h.setupArgs(sub, null);

             minfo = h.getInfo(this);

             if (minfo == null) continue;

             return minfo;
		  }
          catch(Exception ex)
		  {
             ex.printStackTrace();
          }
		}
	  }
	}

    return null;
  }

  /**
   * Creates the table on first use, since appletPost starts out null.
   */
  public void appendToAppletPost(String name, Object value)
  {
    if (appletPost == null)
      appletPost = new Hashtable();

    appletPost.put(name, value);
  }

  public String createAppletParams()
  {


   // Builds the param tags for the applet page from the user state, mu and the record; mu must be
   // set. Newlines in the transport strings become "|" so each value fits in one attribute.
   StringBuffer out   = new StringBuffer();

   out.append("<param name=\"time\" value=\""+System.currentTimeMillis()+"\"></param>\n");
   out.append("<param name=\"context\" value=\""+((String) user.get("context"))+"\"></param>\n");
   out.append("<param name=\"browser\" value=\""+((String) user.get("browser"))+"\"></param>\n");
   out.append("<param name=\"marc\" value=\""+mu.MARC+"\"></param>\n");

   out.append("<param name=\"xmldoc\" value=\""+mu.trans.toTransport(xmldoc).replace('\n','|')+"\"></param>\n");

  out.append("<param name=\"tagdata\" value=\""+
	   XMLTranslater.toTransportString(mu.trans.tf.getTagData()).replace('\n','|')+"\"></param>\n");

	out.append("<param name=\"templatedir\" value=\""+
             mu.trans.toTransportDir(mu.templatedir).replace('\n','|')+"\"></param>");

  out.append("<param name=\"dbname\" value=\""+((String) user.get("dbname"))+"\"></param>\n");

   // Cleared so getMantisLists rebuilds the href list from this record alone.
   appletParamList = null;

   getMantisLists(xmldoc.getRoot());

   if (appletParamList != null)
   {
     // StringTokenizer treats "||" as the delimiter character "|", so "a||b" yields "a" and "b".
     StringTokenizer toks = new StringTokenizer(appletParamList,"||");
     String          name = "";
   	 StringBuffer    value = new StringBuffer();
     Vector          v = null;

     out.append("<param name=\"appletParamList\" value=\""+appletParamList+"\"></param>\n");

     while (toks.hasMoreTokens())
     {
	   name = toks.nextToken();
       v    = (Vector) user.get(name);

       value.setLength(0);

       if (v != null)
       {

         // Each list's items are joined by "||", e.g. [One, Two] becomes "One||Two"; a list absent
         // from the user table gives an empty value.
         for (int i=0; i<v.size(); i++)
		 {
           if (i == 0)
             value.append((String) v.elementAt(i));
           else
             value.append("||"+(String) v.elementAt(i));
		 }
       }

       out.append("<param name=\""+name+"\" value=\""+value.toString()+"\"></param>\n");
	 }
   }

   return out.toString();
 }

  /**
   * Rebuilds clone from template, stores the record element's tag name in the clone's
   * TEMPLATE:tagName child, and copies the element's values into the mapped template entries. The
   * element with id actionNode must exist and the template root must have a TEMPLATE:tagName
   * child.
   */
  public void mergeTemplate(int actionNode)
  {
    Element el = getElement(actionNode);

    clone = clone(template);

    Element root    = clone.getRoot();
    Element eltmp   = findChild(root, "TEMPLATE:tagName");

    setValue(eltmp, el.getTagName().toString(), true);

	mergeTemplate(el, root);
  }


  /**
   * For each unprotected template child except TEMPLATE:tagName, its MANTIS:map names the record
   * tag it mirrors. A replicable entry gets one copy per matching child of el, each carrying that
   * child's value; other entries take el's value for the mapped tag. Recursion pairs each record
   * child with its template entry. Example: an entry mapped to a tag that el holds twice ends up
   * as two entries, the second a cleaned clone.
   */
  private void mergeTemplate(Element el, Element root)
  {
    Vector   v     = new Vector();
    Vector   elements = new Vector();

	String   stmp  = "";

    Element  eltmp = null;

	// The children are copied first, so template copies inserted below are not visited again by
	// this loop.
	for (int i=0; i<root.numElements(); i++)
      elements.addElement(root.getChild(i));

	for (int j=0; j<elements.size(); j++)
    {
      root = (Element) elements.elementAt(j);

      if (root.getTagName() == null) continue;

      stmp = root.getTagName().toString();

      if (isProtectedNamespace(root) == true)
  	    continue;

      if (stmp.equalsIgnoreCase("TEMPLATE:tagName"))
	   continue;

      stmp = getValue(root, "MANTIS:map");

      if (findChild(root, "MANTIS:replicable") != null)
      {
        v = getAllMatches(el, stmp);

        for (int i=0; i<v.size(); i++)
	    {
          // Each extra match gets a cleaned copy of the previous entry, added to the same parent
          // with that previous entry as addChild's reference.
          if (i > 0)
          {
            Element parent = root;
            root = cloneStructure(root);

            clean(root);

            parent.getParent().addChild(root, parent);
          }

          Element tmp = (Element) v.elementAt(i);

          String str = getValue(tmp, "RDF:Value");

          // Empty record values leave the template's own value in place.
          if (str != null && !str.equals(""))
            setValue(root,str,true);

          mergeTemplate(tmp, root);
  		}

		continue;
	  }

      String str = getValue(el, stmp);

      if (str != null && !str.equals(""))
        setValue(root,str,true);

      eltmp = findChild(el, stmp);

	  if (eltmp != null && stmp != null)
        mergeTemplate(eltmp, root);
	}
  }

  public void updateElement(int id, String value)
  {
    Element el = getElement(id);

    setValue(el, value);
  }

  /**
   * Copies posted values into el and its descendants, visiting children from last to first. A
   * non-blank "<id>.alternate" entry wins; otherwise the plain "<id>" entry is used, but only when
   * that key was posted, so a posted empty value clears the element while an absent key leaves it
   * alone. Elements without an id are skipped but their children are still visited. Uses the
   * widgets argument, not the field.
   */
  public void updateTemplate(DataPairs widgets, Element el)
  {
    if (el == null || el.getTagName() == null) return;

    String str = "";

    Integer in = null;

    boolean set = false;
   
    in = (Integer) hash.get(el);

    if (in != null)
    {
      str = widgets.get(in.toString()+".alternate");

      if (str != null && !str.trim().equals(""))
        set = true;
      else
      {
        if (widgets.contains(in.toString()))
          set = true;

        str = widgets.get(in.toString());
      }

      if (str == null) str = "";

      if (set == true)
        setValue(el,str,true);
    }

    for (int i=el.numElements()-1; i>=0; i--)
      updateTemplate(widgets,el.getChild(i));
  }

  /**
   * Applies one structural action to the element with this id: "rep" inserts a cleaned copy next
   * to it and registers its id, "rem" goes through removeNode, "collapse" and "expand" toggle its
   * section, "increase" and "decrease" change its height. Names are matched exactly and anything
   * else is ignored.
   */
  public void updateStructure(int id, String action)
  {
    Element el = getElement(id);
    Element ex = null;
    Element parent = null;

    if (action.equals("rep"))
    {
      ex = cloneStructure(el);
      parent = el.getParent();
      parent.addChild(ex,el);
      hash.put(ex, new Integer(getElementID(ex)));
	}
    else if (action.equals("rem"))
	  removeNode(el);
    else if (action.equals("collapse") || action.equals("expand"))
	  toggleSection(el, id);
    else if (action.equals("increase"))
      increaseHeight(el);
    else if (action.equals("decrease"))
      decreaseHeight(el);
  }

  /**
   * Applies the posted widgets to the whole record from its root, outside the template editor.
   */
  public void updateTree(DataPairs widgets, int actionNode, String action)
  {
    this.widgets = widgets;

    updateTree(xmldoc.getRoot(), actionNode, action, false);
  }

  public void updateTree(int actionNode, String action)
  {
    updateTree(xmldoc.getRoot(), actionNode, action, false);
  }

  public void updateTree(Element el, DataPairs widgets, int actionNode, String action, boolean templateEditor)
  {
    this.widgets = widgets;

    updateTree(el, actionNode, action, templateEditor);
  }

  /**
   * Walks el's subtree applying the post: the element with id actionNode gets the requested
   * action, each element takes its posted value, mutable elements are renamed to the posted tag,
   * and children are processed before the action runs. Structural actions therefore see the
   * element after its own value and all its descendants were updated. An element without a tag
   * name ends the walk for its subtree.
   */
  public void updateTree(Element el, int actionNode, String action, boolean templateEditor)
  {
    boolean add         = false;
    boolean remove      = false;
    boolean section     = false;
    boolean increase    = false;
    boolean decrease    = false;

    boolean wider       = false;
    boolean narrower    = false;

    // -1 means no action; the focus entry is reset to "-1" at every element visited, since the
    // value is passed down.
    if (actionNode == -1)
      user.put("focus", "-1");

    if (el == null || el.getTagName() == null) return;

    String id = getElementID(el);
    int    iid = Integer.parseInt(id);

    if (actionNode == iid)
	{
      if (action.equalsIgnoreCase("rep"))
        add = true;
      else if (action.equalsIgnoreCase("rem"))
        remove = true;
      else if (action.equals("collapse") || action.equals("expand"))
	  {
	      section = true;

        // Sections are toggled right away; the focus and anchor entries are set after the children
        // are processed.
        toggleSection(actionNode);
	  }
      else if (action.equals("increase"))
        increase = true;
      else if (action.equals("decrease"))
        decrease = true;
      else if (action.equals("wider"))
        wider    = true;
      else if (action.equals("narrower"))
        narrower = true;
	}

    // A non-blank alternate entry wins over the list choice written by displayListboxAlternate.
    String tmp = getVal(id+".alternate");

    if (tmp != null && !tmp.trim().equals(""))
        setValue(el, tmp);
    else
	{
      tmp = getVal(id);

      // A key posted with an empty value still updates the element, so clearing a field clears its
      // value.
      if (tmp != null || contains(id))
        setValue(el, tmp, templateEditor);
	}

    boolean addToNew = false;

	// A MANTIS:mutable child means the user may change this element's tag through the
	// "<id>.element" widget.
	Element newElement = findChild(el, "MANTIS:mutable");

	if (newElement != null && remove == false)
    {
	  // MANTIS:prepend gives a prefix added when the posted name lacks it; getValue gives "" when
	  // absent, and every string starts with "", so nothing is added then. Example: prefix "P:"
	  // and posted "name" give "P:name".
	  String prepend = getValue(newElement,"MANTIS:prepend");

      tmp = getVal(id+".element");

      // tmp2 keeps the name as typed, without the prefix, for the label.
      String tmp2 = tmp;

      if (tmp != null && tmp.trim().equals(""))
        tmp = null;

      if (tmp != null && tmp.startsWith(prepend) == false)
	    tmp = prepend+tmp;

      if (tmp != null && tmp.equals(el.getTagName().toString()) == false)
	  {
        // getElement creates MANTIS:label when missing; it is fetched before the children move, so
        // it moves with them to the new element.
        Element elLabel =  getElement(el,"MANTIS:label");

	    boolean ok = true;

        // Only letters, digits and '.', ':', '-' and '_' are accepted; a name such as "my tag"
        // with a space leaves the element as it was.
        for (int i=0; i<tmp.length(); i++)
        {
          char c = tmp.charAt(i);

          if (Character.isDigit(c) || Character.isLetter(c) || c == '.' || c == ':' ||
              c == '-' || c == '_')
            continue;
	      else
          {
            ok = false;

            break;
	      }
        }

        if (ok == true)
        {

          addToNew = true;

		  // The renamed element is built new in xmldoc, inserted with the old one as addChild's
		  // reference, and the old one is removed from the parent.
		  newElement = xmldoc.createElement(0, tmp);

          // localData needs to be clean first!

          cleanLocalData(el);

		  el.getParent().addChild(newElement, el);

          el.getParent().removeChild(el);

          setValue(elLabel, tmp2, templateEditor);

		  // addChild takes each child from el: move them all, first to last
		  while (el.numElements() > 0)
            newElement.addChild(el.getChild(0), null);

          el = newElement;

          // The old mapping is dropped and the same id given to the new element, so widgets posted
          // next time still resolve to it.
          removeElement(el);

          setElement(el, Integer.parseInt(id));

          // MANTIS:token elements are not carried into the renamed element.
          removeTokens(el);
		}
      }
      // the field's own tag typed over a label that stands for it (the 09 placeholder of a work form)
      else if (tmp != null && getValue(el, "MANTIS:label").length() > 0)
        setValue(getElement(el,"MANTIS:label"), tmp2, templateEditor);
    }

    if (el.numElements() > 0)
	{
      Enumeration enumer = el.getElements();

      Vector vec = new Vector();

      while (enumer.hasMoreElements())
 	    vec.addElement((Element) enumer.nextElement());

      Element eltmp;

      for (int i=0; i < vec.size(); i++)
      {
        eltmp = (Element) vec.elementAt(i);

        // Children were copied before this loop because renames and structural actions below
        // change this element's child list; protected children are visited only in the template
        // editor.
        if (templateEditor || !isProtectedNamespace(eltmp))
 	       updateTree(eltmp, actionNode, action, templateEditor);
  	  }
    }

    // add and remove set the focus themselves, in addNode and removeNode; section toggles record
    // both the anchor and the focus, and size changes record the focus.
    if (add == true)
      addNode(el,id);
    else if (remove == true)
      removeNode(el);
    else if (section == true)
	{
      user.put("anchor", new Integer(id));
      user.put("focus",  String.valueOf(id));
	}

	else if (increase == true)
    {
      increaseHeight(el);

      user.put("focus", String.valueOf(id));
    }
	else if (decrease == true)
    {
      decreaseHeight(el);

      user.put("focus", String.valueOf(id));
	}

	else if (wider == true)
    {
      widerWidth(el);

      user.put("focus", String.valueOf(id));
    }
	else if (narrower == true)
    {
      narrowerWidth(el);

      user.put("focus", String.valueOf(id));
	}
  }

  /**
   * Deletes every MANTIS:token element anywhere below el; children are copied first so removals do
   * not disturb the loop.
   */
  public void removeTokens(Element el)
  {
	Enumeration enumer = el.getElements();

	Vector v    = new Vector();
    Element eltmp = null;

    while (enumer.hasMoreElements())
      v.addElement(enumer.nextElement());

    for (int i=0; i<v.size(); i++)
    {
	  eltmp = (Element) v.elementAt(i);

      if (eltmp.getTagName() != null && eltmp.getTagName().toString().equals("MANTIS:token"))
		el.removeChild(eltmp);
      else if (eltmp.numElements() > 0)
		removeTokens(eltmp);
    }
  }

  /**
   * Returns the id of the last root child whose tag starts with "DC:" or "MARC:", registering it
   * if it had none; an empty root gives -1.
   */
  public int lastNode()
  {
    Element el = xmldoc.getRoot();

    int size = el.numElements();

    Element eltmp = null;
    Name    name  = null;

    if (size == 0) return -1;

    for (int n=size-1; n>=0; n--)
	{
      eltmp = el.getChild(n);

      name = eltmp.getTagName();

      if (name == null) continue;

      if (name.toString().startsWith("DC:") || name.toString().startsWith("MARC:"))
        break;
	}

    if (eltmp == null) return -1;

    String id = getElementID(eltmp);

	if (id == null) return -1;

    return Integer.parseInt(id);
  }

  /**
   * Applies the TemplateEditor part of the cloned template to the node
   * with the given id.
   **/

  public void updateNode(DataPairs widgets, int actionNode)
  {
    // clone must have been built by mergeTemplate and contain a TemplateEditor element, and
    // actionNode must name an element of the record.
    updateNode(widgets, getTemplateRoot(clone.getRoot()), getElement(actionNode), 0);
  }

  /**
   * Copies the mapped TEMPLATE elements below root into el.  At level 0 the
   * posted "adds" and "addc" widgets choose a new sibling or child element.
   * Returns true when any value was set.
   **/

  private boolean updateNode(DataPairs widgets, Element root, Element el, int level)
  {

    String str = "";

    String val = null;

    boolean result = false;

	// Only the top call chooses the target: a posted "adds" entry makes a new sibling of el the
	// target, "addc" a new child, and neither edits el in place after removing its protected and
	// MANTIS:import children so they are rebuilt from the template.
	if (level == 0)
    {
      Element eltmp = findChild(root, "TEMPLATE:tagName");

	  if (eltmp != null)
	  {
        str = getValue(eltmp, "RDF:Value");

        if (str == null) str = "blankElement";
      }

      // The new element is named by the template's TEMPLATE:tagName value.
      Element child = xmldoc.createElement(0,str);

      if (widgets.get("adds") != null)
	  {
        el.getParent().addChild(child,el);

        el = child;
	  }
      else if (widgets.get("addc") == null)
      {
        Vector v = new Vector();

        for (int i=0; i<el.numElements(); i++)
		  v.addElement(el.getChild(i));

		for (int i=0; i<v.size(); i++)
        {
          eltmp = (Element) v.elementAt(i);

          if (isProtectedNamespace(eltmp) || (eltmp.getTagName() != null && 
			  eltmp.getTagName().toString().equalsIgnoreCase("MANTIS:import")))
            el.removeChild(eltmp);
		}
  	  }
      else
      {
        el.addChild(child,el);

		el = child;
      }
    }

    Enumeration enumer = null;
    Element child = null;

    for (int i=0; i<root.numElements(); i++)
    {
      Element eltmp = root.getChild(i);

      if (eltmp.getTagName() == null) continue;

      str = eltmp.getTagName().toString();

		// Only template children whose tag starts with "TEMPLATE" carry mapped data.
		if (str.startsWith("TEMPLATE") == false)
        continue;

      str = getValue(eltmp, "MANTIS:map");

     // A non-empty MANTIS:map names the record element to create, which starts with the template
     // entry's attributes.
     if (str.equals("") == false)
     {
        val = getValue(eltmp, "RDF:Value");

        child = xmldoc.createElement(0,str);

        enumer = eltmp.getAttributes();

        Attribute att;

        while (enumer.hasMoreElements())
	    {
          att = (Attribute) enumer.nextElement();

          child.setAttribute(att.getName(), att.getValue());
		} 

        el.addChild(child,null);

        if (val != null && val.equals("") == false)
        {
          setValue(child,val,true);

          result = true;
        }

        // The created child is removed again when neither its own template value nor the recursive
        // call reported a value, so empty entries leave nothing in the record.
        boolean btmp = updateNode(widgets, eltmp, child, level+1);

		if (btmp == false && (val == null || val.equals("")))
          el.removeChild(child);
      }
	  else
      {
        child = findChild(el, str);

        if (child != null)
		  el.removeChild(child);
      }
    }

    return result;
  }

  /**
   * Returns the first child whose tag matches ignoring case, or creates and appends one, so
   * callers always receive an element; the height, width, section and label helpers rely on this.
   */
  public Element getElement(Element parent, String tag)
  {

    Element tmp = null;

	int i = parent.numElements();

	for (int j=0; j<i; j++)
    {
	   tmp = parent.getChild(j);

       Name n = tmp.getTagName();

       if (n != null)
         if (n.toString().equalsIgnoreCase(tag))
           return tmp;
 	}

    tmp = xmldoc.createElement(0, tag);

    parent.addChild(tmp, null);

    return tmp;
  }

  /**
   * The caller's reference still points at the removed element and the new one is not returned;
   * renameAndReturnElement returns it.
   */
  public void renameElement(Element el, String tag)
  {
    if (el == null || el.getTagName() == null || el.getParent() == null) return;

    Element newElement = xmldoc.createElement(0, tag);

    el.getParent().addChild(newElement, el);

    el.getParent().removeChild(el);

    for (int i=0; i < el.numElements(); i++)
      newElement.addChild(el.getChild(i), null);

    el = newElement;
  }


  public Element renameAndReturnElement(Element el, String tag)
  {
    if (el == null || el.getTagName() == null || el.getParent() == null) return null;

    Element newElement = xmldoc.createElement(0, tag);
    el.getParent().addChild(newElement, el);
    el.getParent().removeChild(el);
    for (int i=0; i < el.numElements(); i++)
      newElement.addChild(el.getChild(i), null);

    el = newElement;

 	return el;
  }

  /**
   * Same lookup as getElement, but a throwaway Document creates the missing child since no
   * instance document is at hand.
   */
  public static Element getStaticElement(Element parent, String tag)
  {
      Document tmpdoc = new Document();

      Element tmp = null;

      int i = parent.numElements();

      for (int j=0; j<i; j++)
      {
			     tmp = parent.getChild(j);

	         Name n = tmp.getTagName();

	         if (n != null)
	           if (n.toString().equalsIgnoreCase(tag))
	             return tmp;
		    }

      tmp = tmpdoc.createElement(0, tag);

	 parent.addChild(tmp, null);

	 return tmp;
  }

  /**
   * Lookup only: the first child with the tag ignoring case, or null.
   */
  public static Element findChild(Element parent, String tag)
  {

    Element tmp = null;

	int i = parent.numElements();

	for (int j=0; j<i; j++)
    {
	   tmp = parent.getChild(j);

       Name n = tmp.getTagName();

       if (n != null)
         if (n.toString().equalsIgnoreCase(tag))
           return tmp;
 	}

    return null;
  }

  /**
   * Returns the id registered for el, or registers the counter's current value and advances it.
   * Example: with the counter at 7 an unseen element gets "7" and the counter becomes 8. The
   * counter only grows here, so one table does not hand out an id twice.
   */
  public String getElementID(Element el)
  {

    Integer tmp = (Integer) hash.get(el);

    if (tmp != null)
      return tmp.toString();

    IntWrap iw = (IntWrap) hash.get("hashKey");

    hash.put(el, new Integer(iw.i));

    return String.valueOf(iw.i++);
  }

  /**
   * Linear scan of the whole table, skipping the String "hashKey" entry; null when no element
   * holds the id. Elements taken out of the tree stay registered unless removeElement dropped
   * them.
   */
  public Element getElement(int elementID)
  {
    Enumeration enumer = hash.keys();

    while(enumer.hasMoreElements())
    {
      Object obj = enumer.nextElement();

      if ((obj instanceof String) == false)
      {
        Element el = (Element) obj;

        Integer i = (Integer) hash.get(el);

        if (i != null)
    	     {
     	      int j = i.intValue();

      			if (j == elementID)
      			    return el;
    	     } 
      }
    }

    return null;
  }

  public void toggleSection(int node)
  {
    Element el = getElement(node);

    toggleSection(el, node);
  }

  /**
   * A MANTIS:import is expanded in place: the root of the cached template it names replaces it in
   * the tree and takes over its id. Any other element cycles its MANTIS:section value: expand to
   * collapse, collapse to expand, hidden to show, show to hidden, and anything else, including a
   * section getElement just created, to collapse.
   */
  public void toggleSection(Element el, int node)
  {
    if (el.getTagName().toString().equalsIgnoreCase("MANTIS:import"))
    {
      String simport = getValue(el, "RDF:Value");

      if (simport != null)
	  {
        TemplateCache tco = TemplateCache.get(simport);
 
        Element root = tco.templatedoc.getRoot();

		removeElement(el);
        setElement(root, node);

        el.getParent().addChild(root, el);

        el.getParent().removeChild(el);
	  }
    }
    else
    {
      el = getElement(el, "MANTIS:section");

  	  String str = getValue(el, "RDF:Value");

      if (str == null) str = "";

      if (str.equalsIgnoreCase("expand"))
        setValue(el,"collapse");
      else if (str.equalsIgnoreCase("collapse"))
        setValue(el,"expand");
      else if (str.equalsIgnoreCase("hidden"))
        setValue(el,"show");
      else if (str.equalsIgnoreCase("show"))
        setValue(el,"hidden");
      else
        setValue(el,"collapse");
	}
  }

  /**
   * Also rewrites the user table's "hash" entry, which holds this same table.
   */
  public void setElement(Element el, int id)
  {
    hash.put(el, new Integer(id));
    user.put("hash", hash);
  }

  public void removeElement(Element el)
  {
    hash.remove(el);
  }

  /**
   * Restores ids after a copy made by addMantisTreeID has been read back: each MANTIS:treeid child
   * gives its parent the id it holds, the element previously holding that id loses it, and the
   * treeid child is removed. Only type-0 nodes are handled, and the treeid value must be a decimal
   * number.
   */
  public void remakeHash(Element el)
  {
	  if (el == null || el.getType() != 0)
      return;

    if (el.getTagName().toString().equalsIgnoreCase("MANTIS:treeid"))
    {
      String id = getValue(el);
      int    i  = Integer.parseInt(id);

      removeElement(getElement(i));

      setElement(el.getParent(), i);

      el.getParent().removeChild(el);
    }

    // The children are copied first because the treeid child may just have been removed.
    Enumeration enumer = el.getElements();
    Vector   v     = new Vector();

    while (enumer.hasMoreElements())
	  v.addElement(enumer.nextElement());

    for (int j=0; j<v.size(); j++)
	  remakeHash((Element) v.elementAt(j));
  }

  public static String getValue(Element el)
  {
    return getValue(el,"RDF:Value");
  }

  /**
   * Lookup order: for "RDF:Value", a lone text child's text; then an attribute named tag; then the
   * first child with that tag ignoring case, read recursively as its RDF:Value; otherwise "".
   * Example: a MANTIS:width child whose only child is the text "50" gives "50" when asked for
   * MANTIS:width.
   */
  public static final String getValue(Element el, String tag)
  {
    Element eltmp  = null;
                Name    n       = null;

                int     size = el.numElements();

                if (size == 1 && el.getChild(0).getType() == 1
          	    && tag.equals("RDF:Value"))
                  return el.getChild(0).getText();

                String tmp = "";

                if (el == null)
                  return "";

                if (el.numAttributes() > 0)
                {
                  tmp = (String) el.getAttribute(tag);

                  if (tmp != null)
                    return tmp;
                }

                for (int j=0; j<size; j++)
		{
                  eltmp = el.getChild(j);
                  n = eltmp.getTagName();

                  if (n != null)
                  {
                    if (n.toString().equalsIgnoreCase(tag))
                      return getValue(eltmp, "RDF:Value");
		  }
                }

                return "";
  }

  /**
   * Returns the id of the nearest unprotected sibling before the element, registering it if
   * needed; the element's own id when it is not found among its parent's children, and null when
   * nothing unprotected precedes it.
   */
  public String getPreviousID(int id)
  {

    Element el = getElement(id);

    Element parent = el.getParent();

    int i = 0;

	int j = parent.numElements();

    Element eltmp = null;

    for (int j2=0; j2<j; j2++)
    {
	 eltmp = parent.getChild(j2);

     if (eltmp == el) break;

	 i++;
	}

    if (eltmp != el) return String.valueOf(id);

	for (int k = i-1; k>=0; k--)
    {
	  eltmp = parent.getChild(k);

      if (isProtectedNamespace(eltmp) == true) continue;

      return getElementID(eltmp);
	}

    return null;
  }

  /**
   * Returns the id of the nearest unprotected sibling after the element; "" for a missing or
   * parentless element, and the element's own id when nothing follows, which removeNode tests to
   * fall back to getPreviousID.
   */
  public String getNextID(int id)
  {
    Element el = getElement(id);

    if (el == null || el.getParent() == null) return "";

    Element parent = el.getParent();

    int i = 0;

	int j = parent.numElements();

    Element eltmp = null;

    for (int j2=0; j2<j; j2++)
    {
	 eltmp = parent.getChild(j2);

     if (eltmp == el) break;

	 i++;
	}

    if (eltmp != el) return String.valueOf(id);

	for (int k = i+1; k<j; k++)
    {
	  eltmp = parent.getChild(k);

      if (isProtectedNamespace(eltmp) == true) continue;

      return getElementID(eltmp);
	}

    return String.valueOf(id);
  }

  /**
   * The root cannot be removed, so only its value is cleared.
   */
  public void removeElement(int id)
  {
    Element el = getElement(id);

    if (el == xmldoc.getRoot())
	   setValue(el, "");
	else
      el.getParent().removeChild(el);
  }

  /**
   * Inserts a cleaned copy next to the element, registers it, runs the "rep" action hooks over the
   * whole record, and returns the copy's rows rendered at its nesting depth. In MARC mode a
   * mutable copy's label is blanked before rendering.
   */
  public String getReplicate(int id)
  {
    Element el   = getElement(id);

    Element ex = cloneStructure(el);

    Element parent = el.getParent();

    parent.addChild(ex,el);

    hash.put(ex, new Integer(getElementID(ex)));

	ElementInfoObject eio = getElementInfo(ex,false);

	StringBuffer out = new StringBuffer();

    doHooks("rep");

    if (eio.mutable != null && mu != null && mu.MARC == true)
       eio.label = "";

    display(eio,levelsIn(eio.self),out,true,true,false);

    return out.toString();
  }
  /**
   * el must lie inside xmldoc's tree; the root is level 0 and each parent step adds one.
   */
  public int levelsIn(Element el)
  {
    if (el == xmldoc.getRoot())
	  return 0;

    return 1+levelsIn(el.getParent());
  }

  public void remove(int id)
  {
    Element el   = getElement(id);
    Element parent = el.getParent();

	parent.removeChild(el);
  }

  public String getRightMostSubnode(int id)
  {
	return getElementID(getRightMostSubnode(getElement(id)));
  }

  /**
   * Follows the last unprotected child downward; an element whose children are all protected is
   * returned itself.
   */
  public Element getRightMostSubnode(Element el)
  {
    Element eltmp = null;

    if (el == null) return null;

    int num = el.numElements();

    if (num == 0) return el;

    for (int i=num-1; i>=0; i--)
	{
      eltmp = el.getChild(i);

      if (isProtectedNamespace(eltmp) == true) continue;

      return getRightMostSubnode(eltmp);
	}

    return el;
  }

  /**
   * Direct children only, matched ignoring case, in document order.
   */
  private Vector getAllMatches(Element el, String str)
  {
    Enumeration enumer = el.getElements();

    Vector v = new Vector();
    Name   n = null;
   String  name;

    while (enumer.hasMoreElements())
    {
      el = (Element) enumer.nextElement();

      n = el.getTagName();

      if (n != null)
      {
        name = n.toString();

		if (name.equalsIgnoreCase(str))
          v.addElement(el);
      }
	}

	return v;
  }

  /**
   * Visits the whole subtree; each MANTIS:href value is appended to appletParamList and its list
   * fetched and cached in the user table under the href, so applet mode can read it later without
   * fetching. A repeated href is appended and fetched again.
   */
  public void getMantisLists(Element el)
  {
	if (el == null) return;

    if (el.getTagName() == null) return;

    if (el.getTagName().toString().equalsIgnoreCase("MANTIS:href"))
    {
      String list = getValue(el, "RDF:Value");

      if (appletParamList == null)
		appletParamList = list;
      else
		appletParamList += "||"+list;

      Vector v = MantisInit.handleList(list);

	  user.put(list, v);
	}

    for (int i=0,j=el.numElements(); 
	     i<j; 
		 i++)
      getMantisLists(el.getChild(i));
  }

  /**
   * Applet mode reads only the user-table cache, so a list getMantisLists did not cache comes back
   * null; otherwise the list is fetched on every call.
   */
  private Vector getMantisList(ElementInfoObject eio)
  {
	String urlstring = eio.href;

    if (applet == true)
	{
      if (urlstring == null)
      {
		return null;
	  }

      return (Vector) user.get(urlstring);
	}
    else
    {
      if (urlstring == null) return null;

      Vector v = MantisInit.handleList(urlstring);

      if (user.contains(urlstring) == false)
        user.put(urlstring, v);

      return v;
	}
  }

  /**
   * Falls back to the tag name when the label is blank.
   */
  private String getLabelName(Element el)
  {
	String tmp = getValue(el, "MANTIS:label");
   
	if (tmp == null || tmp.trim().equals(""))
      return el.getTagName().toString();
	else
      return tmp;
  }

  public String getLabelName(ElementInfoObject eio)
  {
    return getLabelName(eio,false);
  }

  /**
   * A blank label falls back to the element name. Mutable labels are returned raw unless doReplace
   * is set, as displayLabel puts them into option text and value attributes that are posted back.
   */
  public String getLabelName(ElementInfoObject eio, boolean doReplace)
  {
	if (eio.label == null || eio.label.trim().equals(""))
      return eio.name;

    if (eio.mutable == null || doReplace)
      return replace(eio.label," ", "&nbsp;");

   	return eio.label;
  }

  /**
   * Estimates the rows a textarea needs for the value at eio.width columns, which must be numeric.
   * A newline starts a new row; when the count passes width-1, a new row starts and, for a word
   * shorter than that, the scan steps back so the word wraps whole. Example: width "6" and "abc
   * defgh": at 'f' the count already exceeds 5, a second row starts, and the scan resumes at the
   * space before "defgh", giving 2 rows.
   */
  public static int autosize(ElementInfoObject eio)
  {
    int cols = Integer.parseInt(eio.width)-1;

    String str = eio.value;

    if (str == null) str = "";

    int word         = 0;
    int len          = str.length();
	int newrows      = 1;
    int count        = 0;
    char c;

    boolean resetword = false;

	for (int i=0; i<len; i++)
    {
      c = str.charAt(i);

      if (c == '\n')
      {
		word = 0;
        count = 0;
        newrows++;
      }
	  else if (c == ' ')
        resetword = true;
      else
        word++;

	  if (count <= cols)
		   count++;
      else
	  {
        count = 0;
        newrows++;

        if (word < cols)
          i = i-word-1;
	  }

      if (resetword)
	  {
        word = 0;

        resetword = false;
	  }
	}

    return newrows;
  }

  /**
   * True when MANTIS:noautosize has any non-empty value.
   */
  public boolean noautosize(int id)
  {
	Element el = getElement(id);
	String val = getValue(el, "MANTIS:noautosize");

	if (val != null && val.equals("") == false)
	   return true;

    return false;
  }

  public void increaseHeight(int id)
  {
	Element el = getElement(id);

    increaseHeight(el);
  }

  /**
   * MANTIS:height is created when missing; an empty value counts as 4, so the first increase gives
   * 6, and each later one adds 2.
   */
  public void increaseHeight(Element el)
  {
	el = getElement(el,"MANTIS:height");

    String str = getValue(el,"RDF:Value");

	if (str == null || str.equals("")) str = "4";

    setValue(el,""+(Integer.parseInt(str)+2));
  }

  public void decreaseHeight(int id)
  {
	Element el = getElement(id);

    decreaseHeight(el);
  }

  /**
   * Steps down by 2 except that "2" becomes "1"; an empty value counts as 4 and gives 2. Example:
   * "6" gives "4".
   */
  public void decreaseHeight(Element el)
  {

	el = getElement(el,"MANTIS:height");

	String str = getValue(el,"RDF:Value");

	if (str == null || str.equals("")) str = "4";

    if (str.equals("2"))
      setValue(el,"1");
    else
      setValue(el,""+(Integer.parseInt(str)-2));
  }

  public void widerWidth(int id)
  {
	Element el = getElement(id);

    widerWidth(el);
  }

  /**
   * An empty MANTIS:width counts as 50, so the first call gives 55; later calls add 5.
   */
  public void widerWidth(Element el)
  {
	el = getElement(el,"MANTIS:width");

	String str = getValue(el,"RDF:Value");

	if (str == null || str.equals("")) str = "50";

    setValue(el,""+(Integer.parseInt(str)+5));
  }

  public void narrowerWidth(int id)
  {
	Element el = getElement(id);

    narrowerWidth(el);
  }

  /**
   * An empty width counts as 46 and gives 41; widths of 15 or less snap to 10. Example: "20" gives
   * "15", "15" gives "10".
   */
  public void narrowerWidth(Element el)
  {
	el = getElement(el,"MANTIS:width");

	String str = getValue(el,"RDF:Value");

	if (str == null || str.equals("")) str = "46";

    if (Integer.parseInt(str) <= 15)
      setValue(el,"10");
    else
      setValue(el,""+(Integer.parseInt(str)-5));
  }

  /**
   * Does nothing when the type already matches ignoring case; otherwise the MANTIS:display child,
   * created if needed, gets a text child when it has none, and its first child's text becomes
   * type.
   */
  public void changeElementDisplay(Element el, String type)
  {
	if (isDisplayType(el, type) == true)
       return;

	Element eltmp = getElement(el,"MANTIS:display");

	if (eltmp.numElements() == 0)
	  eltmp.addChild(xmldoc.createElement(1), null);

	eltmp = eltmp.getChild(0);

	eltmp.setText(type);
  }

  /**
   * Only elements with a MANTIS:replicable child are copied; the cleaned copy is added next to el,
   * registered, and given the focus.
   */
  public void addNode(Element el, String id)
  {
    if (findChild(el, "MANTIS:replicable") != null)
  	{
       Element ex = cloneStructure(el);
       Element parent = el.getParent();

	  parent.addChild(ex,el);

      String new_id = getElementID(ex);

      hash.put(ex,new Integer(new_id));

      user.put("focus", new_id);
	}
  }

  /**
   * Removes the element outright, without removeNode's rule that keeps the last element of its
   * tag.
   */
  public void killElement(int actionNode)
  {
	Element el = getElement(actionNode);
    Element parent = el.getParent();

	if (parent != null)
      parent.removeChild(el);
  }

  /**
   * The copy keeps CORC:LocalData and is placed in xmldoc, then clean blanks its values, giving an
   * empty repetition of the same structure.
   */
  protected Element cloneStructure(Element el)
  {
	Element node = clone(el, xmldoc, true);

    clean(node);

    return node;
  }


  public static Document clone(Document doc)
  {
    return clone(doc, false);
  }

  /**
   * The copy is a new Document with ASCII encoding and pretty output; preserveLocalData decides
   * whether CORC:LocalData is copied.
   */
  public static Document clone(Document doc, boolean preserveLocalData)
  {

    Element node = null;

    try
    {
      node = clone(doc.getRoot(),doc, preserveLocalData);
    }
    catch(Exception e)
	{
        e.printStackTrace();

        System.out.println("Failed trying to clone XML Document:\n");
        System.out.println("Template or record being cloned has root: "+doc.getRoot().getTagName());
        System.out.flush();
	}

	Document newdoc = new Document();

    newdoc.setEncoding("ASCII");
    newdoc.setOutputStyle(XMLOutputStream.PRETTY);
	newdoc.addChild(node, -1, 0);

    return newdoc;
  }

  public static Element clone(Element el, Document doc)
  {
    return clone(el, doc, false);
  }

  /**
   * Deep copy into doc. MANTIS:token elements are always dropped, and CORC:LocalData unless
   * preserveLocalData is set; attributes and text are copied, type-6 nodes by their text alone.
   * Untagged nodes of other types give null, and the loop below leaves them out.
   */
  public static Element clone(Element el, Document doc, boolean preserveLocalData)
  {
	Element node   = null;
    Element child  = null;

    Enumeration enumer = null;

    Name n = null;

	if (el.getTagName() != null)
    {
      if (el.getType() == 6)
	  {
		  node = doc.createElement(6);
		  node.setText(el.getText());

		  return node;
	  }

      n = el.getTagName();

      if (n.toString().equalsIgnoreCase("MANTIS:token"))
		return null;

      if (preserveLocalData == false && n.toString().equalsIgnoreCase("CORC:LocalData"))
		return null;

      node = doc.createElement(0, el.getTagName().toString());

      if (el.numAttributes() > 0)
      {
        enumer = el.getAttributes();

        Attribute att;

        while (enumer.hasMoreElements())
	    {
          att = (Attribute) enumer.nextElement();

          node.setAttribute(att.getName(), (String) att.getValue());
		}
      }
     
      if (el.numElements() > 0)
      {
 	    enumer = el.getElements();

    
        while (enumer.hasMoreElements())
	    {
 	      child = clone((Element) enumer.nextElement(),doc, preserveLocalData);

          if (child != null)
            node.addChild(child,-1,0);
 		 }
	  }
    }
    else if (el.getType() == 1)
    {
      node = doc.createElement(1);

      node.setText(el.getText());
    }

	return node;
  }

  public void cloneRecord()
  {
  }

  /**
   * Blanks the values of a copied subtree: RDF:Value attributes of unprotected elements become "",
   * MANTIS:token attributes go, the text of an RDF:Value whose parent is unprotected is cleared,
   * MANTIS:token and CORC:Auth elements are removed, and CORC:LocalData keeps only its MANTIS:
   * children. Settings such as a MANTIS:height value survive because their parent is protected.
   */
  public static void clean(Element el)
  {
    if (el == null) return;
     
      Enumeration enumer = null;

    if (el.numAttributes() > 0)
      {
        enumer = el.getAttributes();

        Attribute att;

        while (enumer.hasMoreElements())
        {
          att = (Attribute) enumer.nextElement();

          if (isProtectedNamespace(el) == false && att.getName().toString().equals("RDF:Value"))
            el.setAttribute(att.getName(), "");

	      if (att.getName().toString().equalsIgnoreCase("MANTIS:token"))
              el.removeAttribute(att.getName());

   		}
       }
     
      String tmp;

      if (el.numElements() == 1 && el.getChild(0).getType() == 1)
	 {
              tmp = el.getTagName().toString();

	      if (tmp.equals("RDF:Value") && isProtectedNamespace(el.getParent()) == false)
		    el.getChild(0).setText("");
	   }

	   if (el.getTagName() != null && (el.getTagName().toString().equalsIgnoreCase("MANTIS:token") ||
		  el.getTagName().toString().equalsIgnoreCase("CORC:Auth") || el.getTagName().toString().equalsIgnoreCase("CORC:LocalData")))
       {
        	
         if (el.getTagName().toString().equalsIgnoreCase("CORC:LocalData"))
           cleanNonMantisElements(el);
         else
          if (el.getParent() != null)
	    	el.getParent().removeChild(el);
	    }

      if (el.numElements() > 0)
      {
        int i = el.numElements();

		// Children are visited last to first so a removal does not shift the ones still to be
		// visited.
		for (int j=i-1; j>=0; j--)
	      clean(el.getChild(j));
	  }
  }

  /**
   * This is used by rename method in updateTree to prevent CORC Local Data from being carried into the new element
   *
   */
  public void cleanLocalData(Element el)
  {
    if (el != null)
	{
      Enumeration e = el.getElements();
	  Vector v = new Vector();

      while (e.hasMoreElements())
        v.addElement(e.nextElement());

      Element eltmp = null;
      Enumeration etmp;

      for (int i=0; i<v.size(); i++)
      {
        eltmp = (Element) v.elementAt(i);

		// LocalData nodes are trimmed to their MANTIS: children without looking inside them
		// further, while other children are searched deeper.
		if (eltmp.getTagName() != null && eltmp.getTagName().toString().equals("CORC:LocalData"))
          cleanNonMantisElements(eltmp);
        else
		{
          etmp = eltmp.getElements();

	      while (etmp.hasMoreElements())
			cleanLocalData((Element) etmp.nextElement());
		}  
	  }
	}
  }

  /**
   * Removes each direct child whose tag does not start with "MANTIS:"; untagged nodes such as text
   * stay.
   */
  public static void cleanNonMantisElements(Element el)
  {
      Enumeration e = el.getElements();

      Vector v = new Vector();

      while (e.hasMoreElements())
        v.addElement(e.nextElement());

      Element eltmp = null;

      for (int i=0; i<v.size(); i++)
        {
          eltmp = (Element) v.elementAt(i);

          if (eltmp.getTagName() != null &&
        	  eltmp.getTagName().toString().startsWith("MANTIS:") == false) {
   		        eltmp.getParent().removeChild(eltmp);
          }
    }
  }

  public void setValue(Element el, String value)
  {
      setValue(el,value,false);
  }

  /**
   * Writes value into the first place that exists: a lone text child; an RDF:Value child, whose
   * first child gets the text and is created when the RDF:Value is empty; an RDF:Value attribute.
   * Otherwise a new RDF:Value child with a text child is appended. Outside the template editor and
   * with mu set, it is typed "Primitive" in MARC mode for a tag numbered below 1000 and
   * "Generated" otherwise.
   */
  public void setValue(Element el, String value, boolean templateEditor)
  {
	if (el.numElements() == 1)
      {
        Element child = el.getChild(0);

		if (child.getType() == 1)
	    {
          el.getChild(0).setText(value);

		  return;
        }
	}

    Element eltmp = null;

	Name n = null;
	int i = 0;
	int j = 0;

	i = el.numElements();

	for (j=0; j<i; j++)
   {
    eltmp = el.getChild(j);

	   n = eltmp.getTagName();

	   if (n != null && n.toString().equals("RDF:Value"))

       {
    	     Element child = eltmp.getChild(0);
    	     
    	     if (child == null)
    	     {
    	       child = xmldoc.createElement(1);
    	       eltmp.addChild(child, null);
    	     }
    	     
          child.setText(value);
          return;        
	   }
   }
	
	if (el.numAttributes() > 0)
   {
	    String att = (String) el.getAttribute("RDF:Value");
	
          if (att != null)
	   {
          el.setAttribute("RDF:Value",value);
	    return; 
          }
   }

	eltmp = xmldoc.createElement(0,"RDF:Value");

      if (templateEditor == false && mu != null)
      {
        if (mu.MARC == true && mu.trans.tf.getTagNum(el.getTagName().toString()) < 1000)
          eltmp.setAttribute("RDF:Type", "Primitive");
        else
  	      eltmp.setAttribute("RDF:Type", "Generated");
	  }

      el.addChild(eltmp,null);

	el = eltmp;

    eltmp = xmldoc.createElement(1);

      el.addChild(eltmp,null);

	eltmp.setText(value);
  }

  /**
   * Static form of setValue for changing an RDF tree without a MantisXML
   * instance.
   *
   * @param   el           Element where value needs to be set
   * @param   value        String which is the new value
   * @param   templateEditor Boolean set to true for templateEditor, which adds no RDF:Type
   * @param   marc         Boolean set true for a MARC tag and false for something else
   */

  public static void setStaticValue(Element el, String value, boolean templateEditor, boolean marc)
  {
    // A throwaway Document serves only to create the new nodes.
    Document xmltmp = new Document();

    // Unlike setValue, an RDF:Value attribute is checked before a lone text child, and the marc
    // flag replaces the tag-number check.
    if (el.numAttributes() > 0)
    {
      String att = (String) el.getAttribute("RDF:Value");

      if (att != null)
      {
        el.setAttribute("RDF:Value",value);

        return;
      }
    }

    if (el.numElements() == 1)
    {
      Element child = el.getChild(0);

      if (child.getType() == 1)
      {
        el.getChild(0).setText(value);

        return;
      }
    }

    Element eltmp = null;

	Name n = null;
    int i = 0;
    int j = 0;

	i = el.numElements();

	for (j=0; j<i; j++)
    {
	  eltmp = el.getChild(j);

      n = eltmp.getTagName();

      if (n != null && n.toString().equals("RDF:Value"))
      {
        Element child = eltmp.getChild(0);

        if (child == null)
        {
          child = xmltmp.createElement(1);
          eltmp.addChild(child, null);
		}

        child.setText(value);

        return;
	  }
	}

	eltmp = xmltmp.createElement(0,"RDF:Value");

	if (templateEditor == false)
    {
      if (marc == true)
        eltmp.setAttribute("RDF:Type", "Primitive");
      else
        eltmp.setAttribute("RDF:Type", "Generated");
	}

    el.addChild(eltmp,null);

	el = eltmp;

    eltmp = xmltmp.createElement(1);

    el.addChild(eltmp,null);

	eltmp.setText(value);
  }

  /**
   * Removes an element from the form. Focus moves to the next unprotected sibling, or to the
   * previous one when none follows. Siblings with the same tag are counted; the element is removed
   * when it has such siblings or is mutable, and otherwise only blanked by clean, so a field's
   * last occurrence stays as an empty row. Example: one of three same-tag siblings is removed,
   * while a lone one is cleared instead.
   */
  protected void removeNode(Element el)
  {
	int     count      = 0;
	String   id         = null;
	Element  node       = null;
    String   tagName    = el.getTagName().toString();
    Element parent     =  el.getParent();
    Element prev       = null;

    Element elTmp = null;

    String focus   = getNextID(Integer.parseInt(id = getElementID(el)));

    if (focus.equals(id))
      focus = getPreviousID(Integer.parseInt(id));

	if (focus != null && !focus.equals(""))
      user.put("focus", focus);

    for (int i=0, k=parent.numElements(); i<k; i++)
    {
      elTmp = parent.getChild(i);

      Name n = elTmp.getTagName();

      if (n != null && n.toString().equalsIgnoreCase(tagName))
      {
        if (elTmp.equals(el))
		  node = prev;

        count++;
      }

      prev = elTmp;
    }

    // Only makes sure an id is registered for the preceding sibling, or for the parent.
    if (node != null)
      getElementID(node);
    else
      getElementID(el.getParent());

    if (count > 1 || findChild(el, "MANTIS:mutable") != null)
      parent.removeChild(el);
    else
      clean(el);
  }


  public Element getPreviousOfType(Element el)
  {

	Element parent = el.getParent();

    int type = el.getType();

	if (isFirstOfType(el) == true)
      return null;

    if (parent != null)
    {
	  Element eltmp = null;

      for (int i=parent.numElements(); i>0; i--)
      {
   	   eltmp = parent.getChild(i);

   	   if (eltmp == el)
   	   {
     	      for (int j = i-1; j > -1; j--)
     	      {
   	        eltmp = parent.getChild(j);

        		if (eltmp.getType() == type && isProtectedNamespace(eltmp) == false)
   		       return eltmp;
      	     }  
   	      }
      }   

      return null;
	}
	else
      return null;
  }

  /**
   * Returns the next unprotected sibling of the same node type after el; null when el is the last
   * of its type or has no parent.
   */
  public Element getNextOfType(Element el)
  {

	Element parent = el.getParent();

    int type = el.getType();

	if (isLastOfType(el) == true)
      return null;

    if (parent != null)
    {
	  Element eltmp = null;

      for (int i=0; i<parent.numElements()-1; i++)
      {
   	   eltmp = parent.getChild(i);

   	   if (eltmp == el)
   	   {
     	      int j = i+1;

     	      while(j < parent.numElements())
     	      {
   	          eltmp = parent.getChild(j);
        		if (eltmp.getType() == type && isProtectedNamespace(eltmp) == false)
   		        return eltmp;
        		j++;
      	      }
   	      }
      }

      return null;
	}
	else
      return null;
  }

  /**
    * Moves node one additional level out (sibling of parent node).
    *
    * @param      actionNode integer representing node to be moved out
    */
  public void moveNodeOut(int actionNode)
  {
	moveNodeOut(getElement(actionNode));
  }
  /**
   * Direct children of the root stay where they are; otherwise el leaves its parent and is added
   * to the grandparent with the old parent as addChild's reference.
   */
  protected void moveNodeOut(Element el)
  {
    Element parent = el.getParent();

    if (xmldoc.getRoot() == el.getParent())
	  return;

    parent.removeChild(el);

    Element grandParent = parent.getParent();

    grandParent.addChild(el,parent);
  }
  /**
    * Moves node up among its siblings; the first child is moved out
    * one level instead.
    *
    * @param      actionNode integer representing node to be moved up.
    */
  public void moveNodeUp(int actionNode)
  {
	moveNodeUp(getElement(actionNode));
  }
  /**
   * The first child moves out a level instead. From the third position on, el is removed and the
   * scan walks back from its old place until it has passed two unprotected elements, stopping at
   * the first child if fewer exist, and el is re-added with that sibling as addChild's reference.
   */
  protected void moveNodeUp(Element el)
  {
    Element parent = el.getParent();

	Element eltmp = parent.getChild(0);

	if (eltmp == el)
    {
      moveNodeOut(el);

      return;
    }

    int i = 0;
    int j = 0;
    int k = 0;

	j = parent.numElements();

	for (k=0; k<j; k++)
    {
	   eltmp = parent.getChild(k);

	   if (eltmp == el) break;
   	i++;
	}

	if (i == 0)
      return;

    if (i == 1)
	{
      parent.removeChild(el);
	  parent.addChild(el,parent);

      return;
	}

    parent.removeChild(el);

	Element after;

    int next = 1;
	int count = 0;

	after = parent.getChild(i-next);

    while(count < 2 && i-next > 0)
    {
	  if (after.getType() == 0 && isProtectedNamespace(after) == false)
		count++;
	  
    	if (count < 2)
	  	{
	  	     next++;

	  	     after = parent.getChild(i-next);
	  	} 
    }

	parent.addChild(el,after);
  }
  /**
    * Moves node down among its siblings.
    *
    * @param      actionNode integer representing node to be moved down
    */
  public void moveNodeDown(int actionNode)
  {
	moveNodeDown(getElement(actionNode));
  }
  protected void moveNodeDown(Element el)
  {
    Element parent = el.getParent();
    Element after  = null;

    int i = 0;
    int j = 1;

	int count = parent.numElements();

	// The last child cannot move down.
	if (parent.getChild(count-1) == el)
      return;

    for (i=0; i<count; i++)
    {
	   if (parent.getChild(i) == el)
       {
         after = parent.getChild(i+j);

                 while (after.getType() != 0 && (i+j) < count && isProtectedNamespace(after) == false)
                 {
	  	           after = parent.getChild(i+j);
	  	           j++;
                 }

        break;
       }
	}

    parent.removeChild(el);
	parent.addChild(el,after);
  }
  /**
    * Moves node in one level, logically making it a child of the tag
    * sibling just above it in file.
    *
    * @param      actionNode integer representing node to be moved in
    */
  public void moveNodeIn(int actionNode)
  {
	moveNodeIn(getElement(actionNode));
  }
  /**
   * Makes el a child of the closest type-0 sibling before it; the root and a first child stay put,
   * and nothing happens when no such sibling exists.
   */
  protected void moveNodeIn(Element el)
  {
    Element parent = el.getParent();
    Element older = null;

    if (xmldoc.getRoot() == el)
	  return;

	if (el.getParent().getChild(0) == el)
      return;

    for (int i=0; i<parent.numElements(); i++)
    {
      Element eltmp = parent.getChild(i);
      if (eltmp == el) break;
      if (eltmp.getType() == 0)
        older = eltmp;
    }

    if (older != null)
     {
         parent.removeChild(el);

         older.addChild(el,older);
     }

  }

  /**
   * Like getValue(el) but gives null rather than "" when nothing is found, and matches RDF:Value
   * case-sensitively. Order: a lone text child; a lone RDF:Value child's text; the first RDF:Value
   * child's text, or null when its first child is not text; finally the RDF:Value attribute.
   */
  public static final String getRDFValue(Element el)
  {
    Element child   = null;

    int     i = el.numElements();

    if (i == 1)
    {
      child = el.getChild(0);

      if (child.getType() == 1)
        return child.getText();
      else if (child.getTagName().toString().equals("RDF:Value"))
	    { // RDF:Value   and  RDF:Value.getChild(0)
        if (child.getChild(0) != null && child.getChild(0).getType() == 1)
	        return child.getChild(0).getText();

        return null;
    	}
    }

    int j = 0;

    for (j=0; j<i; j++)
    {
      child = el.getChild(j);

      Name n = child.getTagName();

      if (n != null)
        if (n.toString().equals("RDF:Value"))
 	     { 
      			    if (child.numElements() > 0 && child.getChild(0).getType() == 1)
 			       return child.getChild(0).getText();

              return null;
	 	}
  	} 

    String attr = (String) el.getAttribute("RDF:Value");

  	if (attr != null)
  	   return attr;

    return null;
  }

  public ElementInfoObject getElementInfo(Element el)
  {
    return ElementInfoObject.getElementInfo(el,false);
  }

  public ElementInfoObject getElementInfo(Element el, boolean templateEditor)
  {
    return ElementInfoObject.getElementInfo(el,templateEditor);
  }
  /**
   * Depth-first search in document order for the first element tagged exactly "TemplateEditor";
   * null when none exists.
   */
  private Element getTemplateRoot(Element el)
  {
     Name n = el.getTagName();
     Element eltmp = null;

     if (n != null)
     {
       if (n.toString().equals("TemplateEditor"))
	   return el;
    
       for (int i = 0; i < el.numElements(); i++)
       {
	  eltmp = getTemplateRoot(el.getChild(i));

	  if (eltmp != null)
	    return eltmp;
       }

       return null;
     }
     else
       return null;
  }

  /**
   * Replaces double quotes with &quot; and characters 160 to 255 with numeric references;
   * everything else, control characters included, passes unchanged. Example: 'é' (233) becomes
   * "&#233;".
   */
  public static String escapeQuotes(String str)
  {

  StringBuffer sbuf = new StringBuffer();

  int l = str.length();
  int ch = -1;

  for (int i = 0; i < l; i++) {
       switch (ch = str.charAt(i)) {
       case '\"':
           sbuf.append("&quot;");
           break;
       default:
               if (ch >=' '&&ch <='~')
                   sbuf.append((char)ch);
               else if (ch >= 160 && ch <= 255)
                   sbuf.append("&#"+ch+";");
               else
                   sbuf.append((char)ch);
      }
  }

    return sbuf.toString();
  }

  /**
   * The user table must be a UserStateObject. The boolean stored under "<dbname>_UTF8" picks
   * escapeMarkup; otherwise RequestManager.escape is used. Example: dbname "cat" reads the flag
   * "cat_UTF8".
   */
  public String escape(String str)
  {
    UserStateObject user = (UserStateObject) this.user;

	String tmp = (String) user.get("dbname")+"_UTF8";
		
	boolean UTF8Encode = user.getBoolean(tmp);

	if (UTF8Encode)
      return escapeMarkup(str);

    return RequestManager.escape(str);
  }

  /**
   * Escapes only &, <, > and the double quote, leaving other characters as they are; null passes
   * through. Example: "a<b & c" becomes "a&lt;b &amp; c".
   */
  private static String escapeMarkup(String str)
  {
    if (str == null) return str;

    StringBuffer sbuf = new StringBuffer();

    for (int i = 0; i < str.length(); i++)
    {
      char ch = str.charAt(i);

      if (ch == '&') sbuf.append("&amp;");
      else if (ch == '<') sbuf.append("&lt;");
      else if (ch == '>') sbuf.append("&gt;");
      else if (ch == '"') sbuf.append("&quot;");
      else sbuf.append(ch);
    }

    return sbuf.toString();
  }

  private String getStringValue(String str)
  {
    if (str == null || str.equals("")) return "&nbsp;";

    return str;
  }

  /**
   * Puts replace after every token between delimiters, so a run of delimiters collapses into one
   * replacement and a replacement also ends the result. Example: ("New York", " ", "&nbsp;") gives
   * "New&nbsp;York&nbsp;". A string without the delimiter comes back as is, and a blank
   * replacement gives two spaces whatever str is.
   */
  public String replace(String str, String delim, String replace)
  {
    if (replace == null || replace.trim().equals("")) return "  ";

    if (str.indexOf(delim) == -1) return str;

    StringTokenizer toks = new StringTokenizer(str,delim);

    StringBuffer buf = new StringBuffer();

    String tok = "";

    while (toks.hasMoreTokens())
	{
      tok = toks.nextToken();

      buf.append(tok);

      buf.append(replace);
	}

    return buf.toString();
  }

  /**
   * Returns a copy of doc with ids recorded in MANTIS:treeid children, which remakeHash reads
   * back; the copy is ASCII with pretty output.
   */
  public Document addMantisTreeID(Document doc)
  {
	Element node = addMantisTreeID(doc, doc.getRoot(), false);

	Document newdoc = new Document();

    newdoc.setEncoding("ASCII");
    newdoc.setOutputStyle(XMLOutputStream.PRETTY);
	newdoc.addChild(node, -1, 0);

    return newdoc;
  }

  /**
   * Unprotected elements with unprotected ancestors get a MANTIS:treeid child holding their id,
   * assigned through getElementID when the source element had none. Once a protected element is
   * met, nothing below it gets an id. Attributes and text are copied, type-6 nodes by their text.
   */
  public Element addMantisTreeID(Document doc, Element el, boolean parentProtected)
  {
	Element node   = null;
    Element child  = null;
    Element tmp    = null;
    Element pcdata = null;

    Enumeration enumer = null;

	if (el.getTagName() != null)
    {
      // the hooks' messages belong to the page that shows them, not to the kept copy
      if (el.getTagName().toString().equals("MANTIS:error") || el.getTagName().toString().equals("MANTIS:warning"))
        return null;
      if (el.getType() == 6)
	  {
		  node = doc.createElement(6);
		  node.setText(el.getText());

		  return node;
	  }

      node = doc.createElement(0, el.getTagName().toString());

	  if (parentProtected == false && isProtectedNamespace(node) == false)
      {
 	    tmp = doc.createElement(0, "MANTIS:treeid");

        node.addChild(tmp,node);

        pcdata = doc.createElement(1);

        tmp.addChild(pcdata,tmp);

        pcdata.setText(getElementID(el));
	  }
	  else
        parentProtected = true;


      if (el.numAttributes() > 0)
      {
        enumer = el.getAttributes();

        Attribute att;

        while (enumer.hasMoreElements())
	    {
          att = (Attribute) enumer.nextElement();

          node.setAttribute(att.getName(), (String) att.getValue());
		}
      }

      if (el.numElements() > 0)
      {
 	    enumer = el.getElements();

        while (enumer.hasMoreElements())
	    {
 	      child = addMantisTreeID(doc, (Element) enumer.nextElement(),parentProtected);

          if (child != null)
            node.addChild(child,-1,0);
 		 }
	  }
    }
    else if (el.getType() == 1)
    {
      node = doc.createElement(1);

      node.setText(el.getText());
    }

	return node;
  }

	public RequestManager getRequestManager() { return rMngr;   }

	public void			  setDoc(Document xml) {xmldoc=xml;}
	public Document		  getDoc()	 {return xmldoc;}
	public void			  setTemplate(Document tmp) { template=tmp; }
	public Document		  getTemplate() { return template; }
	public void			  setWidgets(DataPairs widgets) {this.widgets=widgets;}

	/**
	 * Applet mode reads appletPost; the form path reads widgets, giving "" when none are set.
	 */
	public String getPost(String name)
	{
      if (applet)
        return (String) appletPost.get(name);
      else if (widgets != null)
        return widgets.get(name);
      else
        return "";
    }

	/**
	 * Removes every posted entry of that name.
	 */
	public void rmPost(String name)
	{
      if (applet)
        appletPost.remove(name);
      else if (widgets != null)
  	    widgets.removeAll(name);
    }

	public Object getEntity(String name) { return user.get(name); }

	public Hashtable getUser() { return user; }

	public		   void	  putEntity(String name, Object value){
												user.put(name,value);}

	/**
	 * Unlike getPost, the form path needs widgets to be set.
	 */
	private String getVal(String name)
	{
      if (applet)
        return (String) appletPost.get(name);
      else
        return widgets.get(name);
	}

	/**
	 * Tests key presence only, so an entry posted empty still counts.
	 */
	private boolean contains(String name)
	{
      if (applet)
        return appletPost.containsKey(name);
      else
        return widgets.contains(name);
	}

/**
  * This method runs all the display hooks associated with a particular
  * element and returns a HookData object with the appropriate flags set.
  *
  * @param      eio        ElementInfoObject to be processed
  * @param      editable   boolean indicating if the Document is editable or not
  * @param      action     String with the requested action
  * @param      templateEditor boolean which indicates if calling method is for the
  *             template editor
  * @param      buf StringBuffer 
  * @param      id String
  * @param      out StringBuffer receiving the HTML generated by the hooks
  * @param      method which indicates which display hook method to run
  */
  private HookData runDisplayHook(ElementInfoObject eio, boolean editable, String action,
                  				  boolean templateEditor, StringBuffer buf, String id,
                  				  StringBuffer out, int method)
  {
    // Runs the hook method chosen by method for every hook of the element and gathers their
    // output. Hook instances are created once per ElementInfoObject and kept in hookInstances by
    // position, so the same instance serves every display part of that element. Every non-null
    // string a hook returns is appended to out and marks output, and processChildren can only turn
    // from true to false as hooks run.
    HookData hd = new HookData();

    int hsize = 0;

    String tmp = null;

    // Without hooks the result has no output and lets children be processed.
    if (eio.hooks == null)
    {
      hd.processChildren = true;

      return hd;
    }

    hsize = eio.hooks.size();

    if (eio.hookInstances == null)
      eio.hookInstances = new Vector();

    MantisHook h;
    Element sub;
    String hook;

    for (int i=0; i<hsize; i++)
    {
      sub = (Element) eio.hooks.elementAt(i);

      hook = (String) eio.hookNames.elementAt(i);

      try
      {
        // Instance i belongs to hook i, so an instance made by an earlier call is reused.
        if (eio.hookInstances.size() > i)
          h = (MantisHook) eio.hookInstances.elementAt(i);
        else
          {
            Class c = getClass(hook);

          h = (MantisHook) c.newInstance();

          h.setupArgs(sub, this);

          eio.hookInstances.addElement(h);
      	}

          if (method == DISPLAY)
            tmp = h.display(action, eio, this, editable, templateEditor, buf, id);
          else if (method == DISPLAY_ERROR)
            tmp = h.displayError(action, eio, this, editable, templateEditor, buf, id);
          else if (method == DISPLAY_WARNING)
            tmp = h.displayWarning(action, eio, this, editable, templateEditor, buf, id);
          else if (method == DISPLAY_LABEL)
            tmp = h.displayLabel(action, eio, this, editable, templateEditor, buf, id);
          else if (method == DISPLAY_DATACHECK)
            tmp = h.displayDataCheck(action, eio, this, editable, templateEditor, buf, id);
          else if (method == DISPLAY_HOOK)
            tmp = h.displayHook(action, eio, this, editable, templateEditor, buf, id);
          else if (method == DISPLAY_HEADING)
            tmp = h.displayHeading(action, eio, this, editable, templateEditor, buf, id);
          else if (method == DISPLAY_TABLECELL)
            tmp = h.displayTableCell(action, eio, this, editable, templateEditor, buf, id);
          else if (method == DISPLAY_ENLARGER)
            tmp = h.displayEnlarger(action, eio, this, editable, templateEditor, buf, id);
          else if (method == DISPLAY_REPLICABLE)
            tmp = h.displayReplicable(action, eio, this, editable, templateEditor, buf, id);
          else if (method == DISPLAY_SPACING)
            tmp = h.displaySpacingElements(action, eio, this, editable, templateEditor, buf, id);
          else if (method == DISPLAY_CONTENT)
            tmp = h.displayContent(action, eio, this, editable, templateEditor, buf, id);
          else if (method == DISPLAY_CONTENT_LABEL)
            tmp = h.displayContentLabel(action, eio, this, editable, templateEditor, buf, id);
          else if (method == DISPLAY_CONTENT_ANCHOR)
            tmp = h.displayContentAnchor(action, eio, this, editable, templateEditor, buf, id);
          else if (method == DISPLAY_CONTENT_MAILTO)
            tmp = h.displayContentMailto(action, eio, this, editable, templateEditor, buf, id);
          else if (method == DISPLAY_CONTENT_VALUE)
            tmp = h.displayContentValue(action, eio, this, editable, templateEditor, buf, id);
          else if (method == DISPLAY_HEADER)
            tmp = h.displayHeader(action, eio, this, editable, templateEditor, buf, id);
          else
            tmp = null;

          if (tmp != null)
          {
            out.append(tmp);
  
            hd.output = true;

          if (hd.processChildren == true)
              hd.processChildren = h.processChildren;

            // A hook that wrote output but asked for no wrapper clears displayWrapper for the
            // whole render.
            if (h.displayWrapper == false)
              displayWrapper = false;
          }
        }
        catch(Exception ex)
        {
          // A failing hook is printed and skipped; the remaining hooks still run.
          ex.printStackTrace();
        }
    }

    return hd;
  }
}

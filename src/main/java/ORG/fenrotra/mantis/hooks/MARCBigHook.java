/*
 * Renders a record's MARC tag children as one editing surface and parses edited text back into tag
 * elements. display wraps the output of a fresh MARCHook for each MARC:Tag or wildcard child in
 * either a table or a single textarea. run works on posted text: if there is any, it replaces the
 * MARC:Tag children with elements built from that text by merging through the wildcard, then
 * passes each tag to a fresh MARCHook.run. Delimiters travel between passes through args: run
 * stores fieldDelimiter, lastFieldDelimiter and lastSubFieldDelimiter, which display and later
 * runs read back.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.mantis.ElementInfoObject;
import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.xml.om.Document;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.Name;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
A MantisHook to support editing MARC data in a big textarea.
 */
public class MARCBigHook extends MantisHook {
  public static final Hashtable hash = new Hashtable(52);
  public Hashtable elements = new Hashtable();
  public String delimiter = "$";

  /**
   * Picks the subfield delimiter. For display it is the double dagger character when a browser
   * entity is set to anything but "other", else "$". For every other action it is the posted
   * MARCSubFieldDelimiter, falling back to "$" when absent or empty.
   */
  private String getSFD(MantisXML xmltree, String action) {
    String subfield_delimiter = "";
    String browser = (String) xmltree.getEntity("browser");
    if(action.equals("display")) {
      if(browser != null && !browser.equals("other")) {
        subfield_delimiter = "\u2021";
      } else {
        subfield_delimiter = "$";
      }
    } else {
      subfield_delimiter = xmltree.getPost("MARCSubFieldDelimiter");
      if(subfield_delimiter == null || subfield_delimiter.equals("")) {
        subfield_delimiter = "$";
      }
    }
    return subfield_delimiter;
  }

  /**
   * Draws nothing in the template editor. Otherwise the action picks the wrapper: editTextArea
   * opens a textarea, editable mode opens a zero-spacing table except for IE, and read-only mode
   * opens a spaced table. The matching close is chosen the same way after the children are drawn.
   */
  public String display(String action, ElementInfoObject eio,
                        MantisXML xmltree, boolean editable,
                        boolean templateEditor, StringBuffer buf,
                        String id) {
    if(templateEditor) {
      return null;
    }
    StringBuffer sb = new StringBuffer();
    boolean ie = false;

    String subfield_delimiter = getSFD(xmltree, action);

    if(action.equals("editTextArea")) {
      String rows = "";
      String cols = "";

      // Rows and columns come from the post first, then the stored entity, then defaults of 20 and
      // 60; with no post and a stored entity of "30", the textarea gets 30 rows.
      rows = xmltree.getPost("rows");
      if(rows == null) {
        rows = (String) xmltree.getEntity("rows");
      }
      if(rows == null) {
        rows = "20";
      }

      cols = xmltree.getPost("cols");
      if(cols == null) {
        cols = (String) xmltree.getEntity("cols");
      }
      if(cols == null) {
        cols = "60";
      }

      // Storing the sizes as entities and as hidden inputs keeps them across the resubmits done by
      // the resize links below.
      xmltree.putEntity("rows", rows);
      xmltree.putEntity("cols", cols);
      sb.append("<input type=\"hidden\" name=\"rows\" value=\"" + attributeValue(rows) + "\">\n");
      sb.append("<input type=\"hidden\" name=\"cols\" value=\"" + attributeValue(cols) + "\">\n");
      sb.append("<br>\n<textarea rows=\"" + attributeValue(rows) + "\" cols=\"" + attributeValue(cols)
                + "\" name=marcTextAreaInput onKeyPress=\"keyHandler(event)\" onfocus=\"focusHandler(this, -1)\">\n");
    } else if(editable) {
      String browser = (String) xmltree.getEntity("browser");
      if(browser != null && browser.equals("ie")) {
        ie = true;
      } else {
        sb.append("\n<table cellspacing=0 cellpadding=0>\n");
      }
    } else {
      sb.append("\n<table cellspacing=1 cellpadding=1>\n");
    }

    String recordtype = args.get("recordtype");
    if(recordtype == null) {
      recordtype = "m";
    }

    String authorityToggle = args.get("authoritytoggle");
    if(authorityToggle == null) {
      authorityToggle = "false";
    }

    for(int i = 0; i < eio.displayableChildrenSize; i++) {
      ElementInfoObject child_eio = (ElementInfoObject) eio.displayableChildren.elementAt(i);
      Element sub = child_eio.self;
      Name n = sub.getTagName();
      // Only MARC:Tag and MANTIS:wildcard children are drawn. Each gets a new MARCHook set up from
      // the hook element under it and given this hook's recordtype, authority toggle and
      // delimiters; a null display result adds nothing.
      if((n != null)
          && (n.toString().startsWith("MARC:Tag")
              || n.toString().startsWith("MANTIS:wildcard"))) {
        MARCHook mh = new MARCHook();
        Element hook_el = findIt(sub, xmltree);
        if(hook_el != null) {
          mh.setupArgs(hook_el, xmltree);
          mh.authCtrlToggle = authorityToggle.equalsIgnoreCase("true");

          String field_delimiter = args.get("fieldDelimiter");
          mh.field_delimiter = field_delimiter;
          mh.recordtype = recordtype;
          String sub_id = xmltree.getElementID(child_eio.self);

          mh.subfield_delimiter = subfield_delimiter;

          String tmp = null;
          if((tmp = mh.display(action, child_eio, xmltree, editable,
                               templateEditor, buf, sub_id)) != null) {
            sb.append(tmp);
          }
        }
      }
    }

    if(action.equals("editTextArea")) {
      sb.append("\n</textarea>\n");
      String browser = (String) xmltree.getEntity("browser");
      // For IE or an applet the links change the textarea's rows by 2 and columns by 5 in the
      // page. Otherwise they change the hidden rows and cols inputs and resubmit, so the server
      // redraws at the new size.
      if((browser != null && browser.equals("ie")) || xmltree.applet) {
        sb.append("<a href=\"javascript:increment('document.f.marcTextAreaInput.rows',2)\" border=0><img src=\"/images/mantis/bigger.gif\" border=0 alt=\"Increase Rows\"></a>\n");
        sb.append("<a href=\"javascript:decrement('document.f.marcTextAreaInput.rows',2)\" border=0><img src=\"/images/mantis/smaller.gif\" border=0 alt=\"Decrease Rows\"></a>\n");
        sb.append("<a href=\"javascript:increment('document.f.marcTextAreaInput.cols',5)\" border=0><img src=\"/images/mantis/wider.gif\" border=0 alt=\"Increase Columns\"></a>\n");
        sb.append("<a href=\"javascript:decrement('document.f.marcTextAreaInput.cols',5)\" border=0><img src=\"/images/mantis/narrower.gif\" border=0 alt=\"Decrease Columns\"></a>\n");
      } else {
        sb.append("<a href=\"javascript:increment('document.f.rows.value',2);document.f.submit();\" border=0><img src=\"/images/mantis/bigger.gif\" border=0 alt=\"Increase Rows\"></a>\n");
        sb.append("<a href=\"javascript:decrement('document.f.rows.value',2);document.f.submit();\" border=0><img src=\"/images/mantis/smaller.gif\" border=0 alt=\"Decrease Rows\"></a>\n");
        sb.append("<a href=\"javascript:increment('document.f.cols.value',5);document.f.submit();\" border=0><img src=\"/images/mantis/wider.gif\" border=0 alt=\"Increase Columns\"></a>\n");
        sb.append("<a href=\"javascript:decrement('document.f.cols.value',5);document.f.submit();\" border=0><img src=\"/images/mantis/narrower.gif\" border=0 alt=\"Decrease Columns\"></a>\n");
      }
    } else if(editable) {
      if(!ie) {
        sb.append("\n</table>\n");
      }
    } else {
      sb.append("\n</table>\n");
    }
    return sb.toString();
  }

  /**
   * Returns true when any child MARCHook reports an error.
   */
  public boolean run(String action, Element el, MantisXML xmltree) {
    boolean error = false;

    String field_delimiter = ">";
    String subfield_delimiter = getSFD(xmltree, action);
    // The previous subfield delimiter is read before the arg is overwritten with the current one
    // below; with no previous value, the current one is used.
    String lastSubFieldDelimiter = args.get("lastSubFieldDelimiter");

    field_delimiter = xmltree.getPost("MARCFieldDelimiter");
    if(field_delimiter == null || field_delimiter.equals("")) {
      field_delimiter = ">";
    }
    removeArg("fieldDelimiter");
    addArg("fieldDelimiter", field_delimiter);

    if(lastSubFieldDelimiter == null) {
      lastSubFieldDelimiter = subfield_delimiter;
    }
    removeArg("lastSubFieldDelimiter");
    addArg("lastSubFieldDelimiter", subfield_delimiter);

    String input = xmltree.getPost("marcTextAreaInput");
    // Only non-blank posted text rebuilds the tag children; otherwise they are kept and the
    // lastFieldDelimiter arg is dropped.
    if(input != null && !input.trim().equals("")) {
      input = HTMLDecode(input);
      xmltree.rmPost("marcTextAreaInput");

      // The text is split with the field delimiter recorded by an earlier pass, or the current one
      // if none. The arg is then set to the current delimiter for the next pass.
      String lastFieldDelimiter = args.get("lastFieldDelimiter");
      if(lastFieldDelimiter == null) {
        lastFieldDelimiter = field_delimiter;
        removeArg("lastFieldDelimiter");
        addArg("lastFieldDelimiter", field_delimiter);
      } else {
        if(!field_delimiter.equals(lastFieldDelimiter)) {
          removeArg("lastFieldDelimiter");
          addArg("lastFieldDelimiter", field_delimiter);
        }
      }

      // The children are copied to a vector first, so the removal loop below works on a fixed
      // list.
      Vector v = new Vector();
      for(Enumeration e = el.getElements(); e.hasMoreElements(); ) {
        Element sub = (Element) e.nextElement();
        v.addElement(sub);
      }
      int size = v.size();
      Element wildcard = null;
      Element first_element = null;
      for(int i = 0; i < size; i++) {
        Element sub = (Element) v.elementAt(i);
        Name n = sub.getTagName();
        if(n != null) {
          String name = n.toString();
          if(name.startsWith("MARC:Tag")) {
            if(first_element == null) {
              first_element = sub;
            }
          } else if(name.equalsIgnoreCase("MANTIS:wildcard")) {
            wildcard = sub;
          }
        }
      }

      // Without a wildcard in the record, the template document is searched. If neither has one,
      // run returns false and the existing tags stay.
      if(wildcard == null) {
        Log.out.println("Can't find wildcard in the document, looking in the template.");
        wildcard = findWildcard(xmltree.mu.templatedoc.getRoot());
      }
      if(wildcard == null) {
        Log.out.println("Can't find wildcard anywhere, quitting.");
        return false;
      }
      for(int i = 0; i < size; i++) {
        Element sub = (Element) v.elementAt(i);
        Name n = sub.getTagName();
        if(n != null && n.toString().startsWith("MARC:Tag")) {
          el.removeChild(sub);
        }
      }

      // Strips trailing spaces and line breaks. The non-blank check above guarantees another
      // character remains, so the loop stops before the string empties.
      while(input.charAt(input.length() - 1) == ' '
            || input.charAt(input.length() - 1) == '\r'
            || input.charAt(input.length() - 1) == '\n') {
        input = input.substring(0, input.length() - 1);
      }

      // StringTokenizer treats each character of the delimiter string as a separator and skips
      // empty pieces; blank entries are skipped below as well.
      StringTokenizer st = new StringTokenizer(input, lastFieldDelimiter);
      Element last = el;
      Document rootdoc = xmltree.getDoc();
      while(st.hasMoreTokens()) {
        String entry = st.nextToken();
        if(entry.trim().equals("")) {
          continue;
        }
        String data = "";
        String indicator = "";
        String field = "";
        int len = entry.length();
        // Entries are read by fixed columns: characters 0-2 are the tag, 4-5 the indicator, and
        // from 7 on the data. "245 10 $aTitle" gives tag "245", indicator "10" and data "$aTitle";
        // an entry of exactly 8 characters keeps empty data.
        if(len >= 3) {
          field = entry.substring(0, 3);
        }
        if(len >= 6) {
          indicator = entry.substring(4, 6);
        }
        if(len > 8) {
          data = entry.substring(7);
        }

        while(data.length() > 0
              && (data.charAt(data.length() - 1) == '\n' || data.charAt(data.length() - 1) == '\r')) {
          data = data.substring(0, data.length() - 1);
        }
        // A non-numeric tag becomes field 999 in the directory but keeps its text in the element
        // name, so "abc" gives MARC:Tagabc.
        if(!field.trim().equals("")) {
          int f;
          try {
            f = Integer.parseInt(field);
          } catch(Exception exc) {
            f = 999;
          }
          // The directory holds the indicator at subfield 0. Merging it through the wildcard
          // builds the new element, and an RDF:Value child then carries the data text.
          DataDir dir = new DataDir(f, (byte) 2);
          dir.daddChar(0, (byte) 2, indicator);
          Element newdoc = rootdoc.createElement(0, "MARC:Tag" + field);
          xmltree.mu.trans.merge(wildcard, dir, newdoc, rootdoc);
          Element rdfvalue = rootdoc.createElement(newdoc, 0, Name.create("Value", "RDF"), null);
          rootdoc.createElement(rdfvalue, 1, null, data);
          el.addChild(newdoc, last);
          last = newdoc;
        }
      }
    } else {
      removeArg("lastFieldDelimiter");
    }

    // Every MARC:Tag or wildcard child, rebuilt or not, runs through a fresh MARCHook with the
    // current delimiters and the previous subfield delimiter. Any child returning true marks this
    // hook as errored.
    for(Enumeration e = el.getElements(); e.hasMoreElements(); ) {
      Element sub = (Element) e.nextElement();

      Name n = sub.getTagName();
      if(n != null
          && (n.toString().startsWith("MARC:Tag")
              || n.toString().startsWith("MANTIS:wildcard"))) {
        Element hook_el = findIt(sub, xmltree);
        if(hook_el == null) {
          continue;
        }

        MARCHook mh = new MARCHook();
        mh.setupArgs(hook_el, xmltree);
        mh.field_delimiter = field_delimiter;
        mh.subfield_delimiter = subfield_delimiter;

        if(lastSubFieldDelimiter.equals("&#8225;")) {
          lastSubFieldDelimiter = "\u2021";
        }
        mh.lastSubFieldDelimiter = lastSubFieldDelimiter;

        if(mh.run(action, sub, xmltree)) {
          setError();
        }
      }
    }

    return isError();
  }

  /**
   * Returns the first MANTIS:hook child whose RDF:Value names MARCHook, otherwise el itself, so it
   * returns null only if el is null.
   */
  private Element findIt(Element el, MantisXML xmltree) {
    if(el.numElements() > 0) {
      for(Enumeration e = el.getElements(); e.hasMoreElements(); ) {
        Element sub = (Element) e.nextElement();

        Name n = sub.getTagName();
        if(n != null && n.toString().equalsIgnoreCase("MANTIS:hook")) {
          String hook = MantisXML.getValue(sub, "RDF:Value");
          if(hook.equals("ORG.fenrotra.mantis.hooks.MARCHook")) {
            return sub;
          }
        }
      }
      return el;
    }
    return el;
  }

  /**
   * Escapes for single- or double-quoted attributes. For example, 20" becomes 20&quot;.
   */
  private static String attributeValue(String s) {
    StringBuffer out = new StringBuffer(s.length());
    for(int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch(c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Searches depth first for the first MANTIS:wildcard, descending only into MANTIS:Group
   * elements; names match without regard to case. Returns null when none is found.
   */
  private Element findWildcard(Element root) {
    for(Enumeration e = root.getElements(); e.hasMoreElements(); ) {
      Element sub = (Element) e.nextElement();

      Name n = sub.getTagName();
      if(n == null) {
        continue;
      }
      String name = n.toString();

      if(name.equalsIgnoreCase("MANTIS:wildcard")) {
        return sub;
      } else if(name.equalsIgnoreCase("MANTIS:Group")) {
        Element tmp = findWildcard(sub);
        if(tmp != null) {
          return tmp;
        }
      }
    }
    return null;
  }

}

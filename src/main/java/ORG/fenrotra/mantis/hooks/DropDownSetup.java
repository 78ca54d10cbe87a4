/*
 * Builds cascading drop-down menus for a template. run walks the template's top-level elements and
 * collects each one's scheme and qualifier values with their defaults. It caches these in the
 * document entities and renders each menu as a JavaScript array. display then writes those arrays
 * and two page functions into the form, reading the arrays run stored, so run must have completed
 * for the same template first. array0 holds the main element names and arrayN the schemes of the
 * Nth main element, so the page can refill the second list from the first list's selection.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.mantis.ElementInfoObject;
import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.mantis.TemplateCache;
import ORG.fenrotra.xml.om.Element;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DropDownSetup extends MantisHook {

  /**
   * Static and shared by all instances; each construction replaces it with an empty table.
   */
  private static Hashtable list;

  public DropDownSetup() {
    processChildren = true;
    list = new Hashtable();
  }

  public static Hashtable getList() {
    return list;
  }

  /**
   * Returns the entry for key only when it is itself a Hashtable; a missing key or any other value
   * type yields null.
   */
  public static Hashtable getList(String key) {
    Hashtable h = null;
    Object o = list.get(key);
    if(o!=null && o instanceof Hashtable) {
      h = (Hashtable)o;
    }
    return h;
  }

  public static final int SCHEME   = 1;
  public static final int MODIFIER = 2;

  public String display(String action, ElementInfoObject eio, MantisXML xmltree, boolean editable, boolean templateEditor, StringBuffer buf, String id) {
    StringBuffer out = null;
    Vector CorcDropDownsArraysTWO = null;
    int size = -1;

    // There is nothing to pick in the template editor, read-only views or the applet, so a
    // non-breaking space fills the cell instead.
    if (templateEditor || !editable || xmltree.applet) {
      return "&nbsp;";
    }
    out = new StringBuffer();

    CorcDropDownsArraysTWO = (Vector)xmltree.getEntity("CorcDropDownsArraysTWO:"+xmltree.mu.templateName);

    // NOTE: hidden field used to check whether the user
    // hit the "back" key to rebuild the dropdowns.
    out.append("<input type=\"hidden\" name=\"backbutton\" value=\"\">\n");
    out.append("<script language=\"JavaScript\">\n<!--\n");

    // add array[] dump of drop down menus.
    size = CorcDropDownsArraysTWO.size();
    // Each string already holds a complete 'var arrayN' declaration with its entries, built by
    // run.
    for(int i=0; i<size; i++) {
      out.append((String)CorcDropDownsArraysTWO.elementAt(i));
    }

    out.append("function remakeList(elname, listnum, selected){\n");
    out.append("  var el = getFormElement(elname);\n");
    out.append("  el.options.length = 0;\n");
    // listnum picks one of the arrays written above, and 0 is the main list. The list is always
    // cleared first, so a list number of 16 or more leaves it empty.
    out.append("  if(listnum<16){\n");
    out.append("  arr = eval('array' + listnum)\n;");
    out.append("    for(i=0;i<arr.length;i++){\n");
    out.append("      var opt;\n");
    // The option at position selected is preselected; an empty selected picks the first option.
    out.append("      if(selected==i || (selected=='' && i==0))\n");
    out.append("        opt = new Option(arr[i], arr[i], false, true);\n");
    out.append("      else\n");
    out.append("        opt = new Option(arr[i], arr[i]);\n");
    out.append("      el.options[el.options.length] = opt;\n");
    out.append("    }//for\n");
    out.append("  }//if\n");
    out.append("}//remakeList\n\n");

    out.append("function rebuildListsForIE(){\n");
    // A backbutton value of 'no' is turned into 'yes' and nothing is rebuilt; any other value on
    // an IE page triggers the rebuild below.
    out.append("  if(document.f.backbutton.value=='no'){\n");
    out.append("    document.f.backbutton.value='yes';\n");
    out.append("  }else if('"+(String)xmltree.getEntity("browser")+"' == 'ie'){\n");
    out.append("    var mycount=0;\n");
    out.append("    for(;mycount<document.f.elements.length;mycount++){\n");
    out.append("      eltmp = document.f.elements[mycount];\n");
    // A field whose name matches '.*.element' is taken as a main list and the next form element as
    // its dependent list. secondIndex plus that list's name holds the option to restore, and an
    // empty value leaves the list alone. A main selectedIndex of k refills from array k+1.
    out.append("      if(eltmp.name.match('.*.element')){\n");
    out.append("        eltmp2 = document.f.elements[mycount+1];\n");
    out.append("        var index = eval('document.f.secondIndex' + eltmp2.name + '.value');\n");
    out.append("        if(index!=''){\n");
    out.append("          remakeList(eltmp2.name, eltmp.selectedIndex+1, index);\n");
    out.append("        }\n");
    out.append("      }\n");
    out.append("    }\n");
    out.append("  }\n");
    out.append("}\n");
    out.append("//-->\n");
    out.append("</script>\n");

    return out.toString();
  }//end display()

  /**
   * Rebuilds only when nothing is cached for this database and template or the template cache
   * reports a new instance; otherwise the cached tables are kept as they are.
   */
  public boolean run(String action, Element el, MantisXML xmltree) {
    // builds the scheme and modifier drop down lists from the template
    // and caches them together with their javascript arrays.
    String stemplate = (String)xmltree.mu.data.get("fieldxml");
    TemplateCache tc = TemplateCache.get(stemplate, false, false);
    TemplateCache tco = TemplateCache.get(stemplate);
    Vector CorcDropDownsTWO = (Vector)xmltree.getEntity("CorcDropDownsTWO:"+xmltree.mu.templateName);
    Vector CorcDropDownsVAL = null;
    Vector CorcDropDownsArraysTWO = null;

    // Cache key, e.g. database 'db1' and template 'book' give 'db1:book'.
    String key = xmltree.mu.dbname+":"+xmltree.mu.templateName;
    Hashtable dropDowns = (Hashtable)xmltree.getEntity(key);

    Hashtable defaultSchemes = null;
    Hashtable defaultModifiers = null;
    Vector main = null;
    Vector scheme = null;
    Vector modifier = null;
    Vector v = null;
    Element root = tco.templatedoc.getRoot();
    Element eltmp = null;
    Element subs = null;
    String defaultScheme = "";
    String defaultMod = "";
    String tagName = null;
    String value = null;
    String defaultTagValue = null;
    boolean fDefaultScheme = false;
    boolean fDefaultMod = false;
    StringBuffer b = null;
    int size = -1;
    int colon = -1;
    int nodeType = -1;
    String mainElement = null;
    if(dropDowns==null || tc.newInstance) {
      main = new Vector();
      CorcDropDownsVAL = new Vector();
      defaultModifiers = new Hashtable();
      defaultSchemes = new Hashtable();
      CorcDropDownsTWO = new Vector();
      CorcDropDownsTWO.addElement(main);
      dropDowns = new Hashtable();
      dropDowns.put("main", main);
      dropDowns.put("defaultSchemes", defaultSchemes);
      dropDowns.put("defaultMods", defaultModifiers);
      Enumeration e = root.getElements();
      while(e.hasMoreElements()) {
	eltmp = (Element)e.nextElement();
	tagName = eltmp.getTagName().toString();
	// The namespace prefix is dropped: 'DC:title' gives colon 2 and 'title'. A name without a
	// colon gives -1, so substring(0) keeps it whole.
	colon = tagName.indexOf(":");
	mainElement = tagName.substring(colon+1);
	main.addElement(mainElement);
	// One null per main element keeps CorcDropDownsVAL the same length as main.
	CorcDropDownsVAL.addElement(null);
	modifier = new Vector();
	scheme = new Vector();
	fDefaultMod = false;
	fDefaultScheme = false;
	defaultMod = null;
	defaultScheme = null;
	nodeType = SCHEME;
	Enumeration e2 = eltmp.getElements();
	while(e2.hasMoreElements()) {
	  nodeType = SCHEME;
	  subs = (Element) e2.nextElement();
	  defaultTagValue = MantisXML.getValue(subs, "DC:default");
	  if(defaultTagValue == null) {
	    defaultTagValue = "";
	  }
	  value = MantisXML.getValue(subs, "DC:Scheme");
	  // A child with a non-empty DC:Scheme counts as a scheme; otherwise its DC:Qualifier value is
	  // listed as a modifier.
	  if (value == null || value.equals("")) {
	    value = MantisXML.getValue(subs, "DC:Qualifier");
	    nodeType = MODIFIER;
	  }
	  switch(nodeType) {
	    case SCHEME:
	      // Only the first child marked DC:default 'true' becomes the default; later marked ones
	      // are still listed.
	      if (!fDefaultScheme && defaultTagValue.equals("true")) {
		defaultScheme = value;
		fDefaultScheme = true;
	      }
	      scheme.addElement(value);
	      break;
	    case MODIFIER:
	      if (!fDefaultMod && defaultTagValue.equals("true")) {
		defaultMod = value;
		fDefaultMod = true;
	      }
	      modifier.addElement(value);
	      break;
	    default:
	      System.out.println("ERROR: unknowm node type = " + value);
	  }//end switch
	}//loop through schemes
	// Every list ends with a separator entry, so each generated array gets its declaration.
	scheme.addElement("______________");
	modifier.addElement("______________");
	CorcDropDownsTWO.addElement(scheme);
	// E.g. element 'title' is stored under 'title.scheme' and 'title.mod'; a default is recorded
	// only when one was marked.
	dropDowns.put(mainElement + ".scheme", scheme);
	dropDowns.put(mainElement + ".mod", modifier);
	if (defaultScheme != null) {
	  defaultSchemes.put(mainElement+".scheme", defaultScheme);
	}
	if (defaultMod != null) {
	  defaultModifiers.put(mainElement+".mod", defaultMod);
	}
      }//loop through main elements
      // The trailing separator and the trailing empty string keep main and CorcDropDownsVAL
      // aligned.
      main.addElement("_________________");
      CorcDropDownsVAL.addElement("");
      dropDowns.put("DropDownsVAL:"+xmltree.mu.templateName, CorcDropDownsVAL);
      xmltree.putEntity(key, dropDowns);

      // generate javascript array[] to list menu options, easy to dump
      CorcDropDownsArraysTWO = new Vector();
      xmltree.putEntity("CorcDropDownsArraysTWO:"+xmltree.mu.templateName, CorcDropDownsArraysTWO);
      // Index 0 is the main list and index i holds the schemes of main element i-1; modifier lists
      // are not emitted. E.g. elements 'title' and 'subject' give array0 = [title, subject,
      // separator] and array1 = title's schemes plus separator.
      size = CorcDropDownsTWO.size();
      for(int i=0; i<size; i++) {
        b = new StringBuffer();
        v = (Vector)CorcDropDownsTWO.elementAt(i);
        for(int j=0; j<v.size(); j++) {
          if(j==0) {
            b.append("var array"+i+" = new Array();\n");
          }
          if(i==0) {
            b.append("array"+i+"["+j+"] = '"+(String)v.elementAt(j)+"';\n");
          }else {
            b.append("array"+i+"["+j+"] = '"+(String)v.elementAt(j)+"';\n");
          }
        }//loop through menu elements in a menu
        CorcDropDownsArraysTWO.addElement(b.toString());
      }//loop through menu
    }//if not initialized

    return isError();
  }//run()
}

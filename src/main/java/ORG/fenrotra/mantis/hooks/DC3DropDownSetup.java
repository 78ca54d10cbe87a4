/*
 * Builds the data behind chained element, qualifier and scheme select lists for DC editing, and
 * writes the browser script that drives them. run reads the template named by "fieldxml" and walks
 * its DC: elements with their DC:Qualifier and DC:Scheme children. Per database and template, it
 * stores the option lists, the default qualifier and scheme pairs, and a block of JavaScript array
 * declarations as entities on the MantisXML tree. display emits that array block along with fixed
 * script functions, so run must have stored the block for the template before display is called.
 * The static list table is shared by all instances.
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

/* This class does the setup for two important Javascript select lists
All of the elements and their corresponding qualifiers and schemes
are created in memory.
*/  

public class DC3DropDownSetup extends MantisHook {
	/**
	 * Each padding string is appended as the last option of its list, both in the lists built by
	 * run and in the script's rebuildList. The script treats choosing that last option as choosing
	 * the first.
	 */
	private static String elementPadding = "_________________";
	private static String qualifierPadding = "_______________";
 	private static String schemePadding = "_____________";
	/**
	 * Every construction replaces this static table, so getList sees only entries added since the
	 * latest instance was created.
	 */
	private static Hashtable list;
	
	public static final int SCHEME = 1;
	public static final int QUALIFIER = 2;
	
	public DC3DropDownSetup() {
		processChildren = true;
		list = new Hashtable();
	}
	
	public static Hashtable getList() {
		return(list);
	}
	
	/**
	 * Returns null both for a missing key and for a value that is not itself a Hashtable.
	 */
	public static Hashtable getList(String key) {
		Hashtable h = null;
		Object o = list.get(key);
		if(o!=null && o instanceof Hashtable) h = (Hashtable)o;
		return(h);
	}
	
	@Override
	public String display(String action, ElementInfoObject eio, MantisXML xmltree, boolean editable, boolean templateEditor, StringBuffer buf, String id) {
		// Only a non-breaking space is produced in the template editor or for read-only views.
		if(templateEditor || !editable) return("&nbsp;");
		StringBuffer out = new StringBuffer();
		out.append("<input type=\"hidden\" name=\"backbutton\" value=\"no\">\n");
		out.append("<script language=\"JavaScript\">\n");
		out.append("<!--\n");
		//put the variables in
		out.append(xmltree.getEntity("DC3DropDownsArrays:"+xmltree.mu.templateName)); out.append(" \n");
		// authorityDC lists the elements that may be controlled. isDC3Controlable below also looks
		// up arrays named auth plus the element, and auth plus element plus qualifier.
		out.append("var authorityDC = new Array();\n");
		out.append("authorityDC[0] = 'Creator';\n");
		out.append("authorityDC[1] = 'Contributor';\n");
		out.append("authorityDC[2] = 'Subject';\n");
		out.append("authorityDC[3] = 'Relation';\n");
		out.append("authorityDC[4] = 'Title';\n");
		out.append("\n");
		out.append("  var elementPadding = '"+elementPadding+"';\n");
		out.append("  var qualifierPadding = '"+qualifierPadding+"';\n");
		out.append("  var schemePadding = '"+schemePadding+"';\n");
		out.append(" \n");
		// remakeLists first moves a selection on a padding option back to index 0. When asked, it
		// refills the qualifier list from array plus the element index and resets the qualifier to
		// 0. It always refills the scheme list; element 2 with qualifier 1 reads array2_1.
		out.append("  function remakeLists(elid, qualid, schemeid, redoQualList){\n");
		out.append("    quallist = getFormElement(qualid);\n");
		out.append("    schemelist = getFormElement(schemeid);\n");
		out.append("    if(quallist.selectedIndex == quallist.length-1)\n");
		out.append("      quallist.selectedIndex = 0;\n");
		out.append("    if(schemelist.selectedIndex == schemelist.length-1)\n");
		out.append("      schemelist.selectedIndex = 0;\n");
		out.append("    elpos = elid;\n");
		out.append("    qualpos = quallist.selectedIndex;\n");
		out.append("    schemepos = schemelist.selectedIndex;\n");
		out.append("    if(redoQualList){\n");
		out.append("      rebuildList(quallist, eval('array' + elpos), '', 'qual');\n");
		out.append("      qualpos = 0;\n");
		out.append("    }//if\n");
		out.append("    rebuildList(schemelist, eval('array' + elpos + '_' + qualpos), '', 'scheme');\n");
		out.append("  }//remakeLists\n");
		// rebuildList marks option index selected, or the first option when selected is ''. It
		// always appends the matching padding option last, so the padding check in remakeLists
		// holds.
		out.append("  function rebuildList(list, arr, selected, type){\n");
		out.append("    list.options.length = 0;\n");
		out.append("    var opt;\n");
		out.append("    for(i=0;i<arr.length;i++){\n");
		out.append("      if(selected==i || (selected=='' && i==0))\n");
		out.append("        opt = new Option(arr[i], arr[i], false, true);\n");
		out.append("      else\n");
		out.append("        opt = new Option(arr[i], arr[i]);\n");
		out.append("      list.options[list.options.length] = opt;\n");
		out.append("    }//for\n");
		out.append("    if(type=='qual')\n");
		out.append("      opt = new Option(qualifierPadding, '');\n");
		out.append("    else\n");
		out.append("      opt = new Option(schemePadding, '');\n");
		out.append("    list.options[list.options.length] = opt;\n");
		out.append("  }//rebuildList \n");

		// The function pulldown gains a 'DC' control option when the chosen triple is
		// controllable. It gets the two URL options only for element Identifier with scheme URI.
		out.append(" function rebuildDC3FunctionPullDown(element, qualifier, scheme, pulldown){ \n");
		out.append("\tvar elementVal = element.options[element.selectedIndex].text;\n");
		out.append("        var qualifierVal = qualifier.options[qualifier.selectedIndex].text; \n");
		out.append("\tvar schemeVal = scheme.options[scheme.selectedIndex].text; \n");	
		out.append("\tif(isDC3Controlable(elementVal, qualifierVal, schemeVal)) \n");
		out.append("\t\taddControlOption(pulldown, 'DC'); \n");
		out.append("\telse \n");
		out.append("\t\tremoveControlOption(pulldown, 'DC');\n");
		out.append("    if (elementVal == 'Identifier' && schemeVal == 'URI') { \n");
		out.append("\t\taddGoodOption(pulldown, 'Mark Valid', 'goodurl'); \n");
		out.append("\t\taddGoodOption(pulldown, 'Redisplay',  'checkurl'); \n");		
		out.append("\t} else { \n");
		out.append("\t\tremoveGoodOption(pulldown, 'goodurl'); \n");
		out.append("\t\tremoveGoodOption(pulldown, 'checkurl'); \n");
		out.append("\t}\n");
		out.append("}//rebuildDC3FunctionPullDown \n");

		// getFormElement matches a form field by its exact name or by the name plus '.element'.
		out.append(" function getFormElement(el){ \n");
		out.append("        var i, j=document.f.elements.length, k, l='false';\n");
		out.append("        for(i=0;i<j;i++){\n");
		out.append("                k = document.f.elements[i]; \n");
		out.append("                if(k.name==el){ \n");
		out.append("                        l=k; \n");
		out.append("                        break; \n");
		out.append("                }//if \n");
		out.append("                if(k.name==el + '.element'){ \n");
		out.append("                        l=k; \n");
		out.append("                        break; \n");
		out.append("                }//if \n");
		out.append("        }//for \n");
		out.append("        return(l); \n");
		out.append("}//getFormElement \n");
		out.append(" \n");

		// A triple is controllable when the element is in authorityDC and the qualifier is in its
		// auth array. If that qualifier has no scheme array, any scheme passes; otherwise the
		// scheme must be listed. A scheme containing DDC also needs an allowDewey form field.
		out.append("function isDC3Controlable(val, qualifierVal, schemeVal){\n");
		out.append("\t//alert(\"isDC3Controlable checking '\"+val+\".\"+qualifierVal+\".\"+schemeVal+\"'\");\n");
		out.append("\tvar length = authorityDC.length;\n");
		out.append("\t\t\tvar i;\n");
		out.append("\tfor(i=0;i<length;i++){\n");
		out.append("\t\tif(val==authorityDC[i]){\n");
		out.append("        \t        //alert(\"isDCControlable checking '\"+val+\".\"+schemeVal+\"'\");\n");
		out.append("\t\t\t//now check to see if the scheme qualifies as controlable\n");
		out.append("\t\t\tvar qualifierArray = eval('auth' + authorityDC[i]);\n");
		out.append("\t\t\tif(qualifierArray!=null){\n");
		out.append("                       var size = qualifierArray.length;\n");
		out.append("\t\t\tvar j;\n");
		out.append("\t\t\t\tfor(j=0;j<size;j++){\n");
		out.append("                                        //alert(\"schemeVal=\" + schemeVal + \" <->\" + schemeArray[j]);\n");
		out.append("\t\t\t\t\tif(qualifierVal == qualifierArray[j]){\n");
		out.append("                                                //alert(\"match\");\n");
		out.append("                                                var schemeArray = eval('auth' + authorityDC[i] + qualifierArray[j]);\n");
		out.append("                                                if (schemeArray==null) {\n");
		out.append("                                                        return(true);\n");
		out.append("                                                } else {\n");
		out.append("                                                        var schemeSize = schemeArray.length;\n");
		out.append("                                                        var k;\n");
		out.append("\t\t\tfor(k=0;k<schemeSize;k++) {\n");
		out.append("                                                                if(schemeVal == schemeArray[k]){\n");
		out.append("\t\t\t\t\t\t\t\t\t//if this is DDC, must have the allowDewey option in order to control\n");
		out.append("\t\t\t\t\t\t\t\t\tif(schemeVal.match(\".*DDC.*\")){\n");
		out.append("\t\t\t\t\t\t\t\t\t\tif(eval('document.f.allowDewey'))\n");
		out.append("\t\t\t\t\t\t\t\t\t\t\treturn(true);\n");
		out.append("\t\t\t\t\t\t\t\t\t\telse\n");
		out.append("\t\t\t\t\t\t\t\t\t\t\treturn(false);\n");
		out.append("\t\t\t\t\t\t\t\t\t}\n");
		out.append("                                                                        return(true);\n");
		out.append("\t\t\t\t\t\t\t\t}\n");
		out.append("                                                        }\n");
		out.append("                                                }\n");
		out.append("                                        }\n");
		out.append("\t\t\t\t}//for\n");
		out.append("\t\t\t}//if\n");
		out.append("\t\t}//if\n");
		out.append("    }//for\n");
		out.append("\treturn(false);\n");
		out.append("}//isDCControlable\n");
		
		out.append("\n");
		// On first load the hidden backbutton field is switched from 'no' to 'yes'. On a later
		// load, when the browser entity is 'ie', the lists are refilled from the secondIndex and
		// thirdIndex fields. This assumes each qualifier and scheme select directly follows its
		// element select in the form.
		out.append("  function rebuildListsForIE(){\n");
		out.append("    if(document.f.backbutton.value=='no'){\n");
		out.append("      document.f.backbutton.value='yes';\n");
		out.append("    }else if('");
		out.append((String)xmltree.getEntity("browser"));
		out.append("' == 'ie'){\n");
		out.append("      var mycount=0;\n");
		out.append("      for(;mycount<document.f.elements.length;mycount++){\n");
		out.append("        el = document.f.elements[mycount];\n");
		out.append("        if(el.name.match('.*.element')){\n");
		out.append("          qual = document.f.elements[mycount+1];\n");
		out.append("          scheme = document.f.elements[mycount+2];\n");
		out.append("          var qualindex = eval('document.f.secondIndex' + qual.name + '.value');\n");
		out.append("          var schemeindex = eval('document.f.thirdIndex' + scheme.name + '.value');\n");
		out.append("          //alert('qualindex = ' + qualindex + ', schemeindex = ' + schemeindex)\n");
		out.append("          if(qualindex!=''){\n");
		out.append("            rebuildList(qual, eval('array' + el.selectedIndex), qualindex);\n");
		out.append("          }\n");
		out.append("          if(schemeindex!=''){\n");
		out.append("            rebuildList(scheme, eval('array' + el.selectedIndex + '_' + qual.selectedIndex), schemeindex);\n");
		out.append("          }\n");
		out.append("        }\n");
		out.append("      }\n");
		out.append("    }\n");
		out.append("  }//rebuildListsForIE\n");
		out.append("//-->\n");
		out.append("</script>\n");
		return(out.toString());
	}
	
	@Override
	public boolean run(String action, Element el, MantisXML xmltree) {
		String stemplate = (String)xmltree.mu.data.get("fieldxml");
		// The key joins database and template name, so each pair keeps its own lists. The defaults
		// go under the same key plus "_defaults".
		String key = xmltree.mu.dbname+":"+xmltree.mu.templateName;
		
		// A missing "fieldxml" setting is only reported, by printing a stack trace with the action
		// and element; execution continues.
		if (stemplate==null) {
			try {
				throw new java.lang.NullPointerException();
			} catch (Exception e){
				System.out.println("This could be associated with a DC3 notification.");
				e.printStackTrace();
				System.out.println("action = "+action+", element = "+el);
			}
		}
		
		TemplateCache tc = TemplateCache.get(stemplate, false, false);
		TemplateCache tco= TemplateCache.get(stemplate);
		// the lists are kept per database and template name
		Hashtable DC3DropDowns = (Hashtable)xmltree.getEntity(key);
		
		// Lists are rebuilt when none are stored for the key or when the template cache reports a
		// new instance.
		if(DC3DropDowns==null || tc.newInstance == true ) {

			DC3DropDowns = new Hashtable();
			Hashtable DC3DropDownsDefaults = new Hashtable();
			Hashtable DC3DropDownsHash = new Hashtable();
			Element root = tco.templatedoc.getRoot();
			
			Enumeration els = root.getElements();
			String elstr = "", qualstr = "", schemestr = "";
			StringBuffer buf = new StringBuffer();
			StringBuffer qualbuf = new StringBuffer();
			StringBuffer schemebuf = new StringBuffer();
			Vector elementv = new Vector();
			boolean bumpcounter = false;
			// i counts only elements whose tag starts with DC:, and it advances after that
			// element's children are handled, so array indexes follow the element list order.
			// DC:Title then DC:Creator give array0 and array1.
			for(int i=0;els.hasMoreElements();) {
				Element dcel = (Element)els.nextElement();
				if(dcel.getTagName()==null) continue;
				
				if(dcel.getTagName().toString().startsWith("DC:")) {
					elstr = dcel.getTagName().toString().substring(3);
					DC3DropDownsHash.put(elstr, "");
					elementv.addElement(elstr);
					bumpcounter = true;
				}
				
				Enumeration quals = dcel.getElements();
				Vector qualifierv = new Vector();
				// j counts the element's qualifiers and has already advanced when their schemes
				// are read, hence j-1 in scheme array names. The first qualifier's schemes go to
				// array plus i plus _0.
				for(int j=0;quals.hasMoreElements();) {
					Element dcqual = (Element)quals.nextElement();
					if(dcqual.getTagName()==null) continue;
					if(dcqual.getTagName().toString().equals("DC:Qualifier")) {
						
						if(j==0)
							qualbuf.append("var array"+i+" = new Array();\n");
						
						qualstr = MantisXML.getValue ( dcqual );
						qualbuf.append("    array"+i+"["+(j++)+"] = '"+qualstr+"';\n");

						DC3DropDownsHash.put(elstr + "." + qualstr, "");
						qualifierv.addElement(qualstr);
					}
					Enumeration schemes = dcqual.getElements();
					Vector schemev = new Vector();
					for(int k=0;schemes.hasMoreElements();) {
						Element dcscheme = (Element)schemes.nextElement();
						if(dcscheme.getTagName()!=null && dcscheme.getTagName().toString().equals("DC:Scheme")) {
							
							if(k==0)
								schemebuf.append("var array"+i+"_"+(j-1)+" = new Array();\n");
							
							schemestr = MantisXML.getValue ( dcscheme );
							schemebuf.append("    array"+i+"_"+(j-1)+"["+(k++)+"] = '"+schemestr+"';\n");
							
								   // A scheme with DC:default set to true records qualifier.scheme
								   // for its element, so Title gets Alternative.X. A later default
								   // for the same element replaces the earlier one.
								   if(MantisXML.getValue( dcscheme, "DC:default").equals("true"))
									   DC3DropDownsDefaults.put(elstr, qualstr + "." + schemestr);
								   
								   DC3DropDownsHash.put(elstr + "." + qualstr + "." + schemestr, "");
								   schemev.addElement(schemestr);
						}
					}

						// Every list ends with its padding string. For Title with qualifier
						// Alternative and scheme X, the table gets Title.Alternative with X and
						// scheme padding, Title with Alternative and qualifier padding, and dc3
						// with Title and element padding.
						schemev.addElement(schemePadding);
						DC3DropDowns.put(elstr+"."+qualstr, schemev);
							   
				}
				qualifierv.addElement(qualifierPadding);
				DC3DropDowns.put(elstr, qualifierv);
				if(bumpcounter) {
					bumpcounter = false;
					i++;
				}
			}
			elementv.addElement(elementPadding);
			DC3DropDowns.put("dc3", elementv);
			xmltree.putEntity(key+"_defaults",DC3DropDownsDefaults);
			
			xmltree.putEntity(key,DC3DropDowns);
			
			// The array script is stored under the template name only, which is the name display
			// reads back.
			xmltree.putEntity("DC3DropDownsArrays:"+xmltree.mu.templateName, qualbuf.toString()+schemebuf.toString());
		}
		
		return isError();
	}
}

/*
 * Handles one MARC field element in a Mantis XML tree. It converts between a flat text value
 * carrying subfield delimiters and child subfield elements, checks the field, and renders it as
 * HTML. run() checks the label and indicators, then expandSubfields splits the value into subfield
 * children and collapseSubfields joins them back into one RDF:Value. The hook's lastValue argument
 * keeps what was last parsed or built, so an unchanged value is not split again. display() reads
 * the label, the indicators from the MARC:Tag000 child and the element info's value, and writes a
 * plain text line, editable form inputs, or a read-only table row. Help links come from an ini
 * file loaded once into a static field that all instances share.
 */
package ORG.fenrotra.mantis.hooks;

import ORG.fenrotra.fmts.Diacritic;
import ORG.fenrotra.jassi.JaSSI;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.mantis.ElementInfoObject;
import ORG.fenrotra.mantis.MantisHook;
import ORG.fenrotra.mantis.MantisXML;
import ORG.fenrotra.mantis.util.Util;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.xml.om.Document;
import ORG.fenrotra.xml.om.Element;
import ORG.fenrotra.xml.util.Name;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* MantisHook Class for MARC fields.  It knows about subfield delimiters.
*/


public class MARCHook extends MantisHook {

   /**
    * These message texts are passed to addError in run() and compared by equality in display() to
    * choose which input gets the error class, so both uses must go through these constants.
    */
   private static final String ind_error1 =
                         "Both indicators must be specified.";

   private static final String ind_error2 =
       "All indicator characters must be digits or spaces.";

   private static final String label_error =
                               "Field label must be numeric.";

   private static final String field_error =
                         "You can not enter this field directly.";

   private static final String delim_error = "Invalid delimiter.";

   /**
    * Set at the start of both display() and run(). setIni and getSlot read this field, so they
    * depend on one of those entry points having run first.
    */
   private MantisXML xmltree;

   private boolean debug = false;

   public boolean processChildren = false;

   /**
    * Subfield code tables, each the inverse of the other: letters a to z pair with 1 to 26 and
    * digits 0 to 9 pair with 27 to 36. hash2 turns a typed code into a number during expansion;
    * hash1 turns a number back into a code during collapse.
    */
   public static final Hashtable hash1 = new Hashtable(52);
   public static final Hashtable hash2 = new Hashtable(52);

   static {
     // Using the key (number) the value (field)may be found
     hash1.put("1", "a");
     hash1.put("2", "b");
     hash1.put("3", "c");
     hash1.put("4", "d");
     hash1.put("5", "e");
     hash1.put("6", "f");
     hash1.put("7", "g");
     hash1.put("8", "h");
     hash1.put("9", "i");
     hash1.put("10", "j");
     hash1.put("11", "k");
     hash1.put("12", "l");
     hash1.put("13", "m");
     hash1.put("14", "n");
     hash1.put("15", "o");
     hash1.put("16", "p");
     hash1.put("17", "q");
     hash1.put("18", "r");
     hash1.put("19", "s");
     hash1.put("20", "t");
     hash1.put("21", "u");
     hash1.put("22", "v");
     hash1.put("23", "w");
     hash1.put("24", "x");
     hash1.put("25", "y");
     hash1.put("26", "z");
     hash1.put("27", "0");
     hash1.put("28", "1");
     hash1.put("29", "2");
     hash1.put("30", "3");
     hash1.put("31", "4");
     hash1.put("32", "5");
     hash1.put("33", "6");
     hash1.put("34", "7");
     hash1.put("35", "8");
     hash1.put("36", "9");


     hash2.put("a", "1");
     hash2.put("b", "2");
     hash2.put("c", "3");
     hash2.put("d", "4");
     hash2.put("e", "5");
     hash2.put("f", "6");
     hash2.put("g", "7");
     hash2.put("h", "8");
     hash2.put("i", "9");
     hash2.put("j", "10");
     hash2.put("k", "11");
     hash2.put("l", "12");
     hash2.put("m", "13");
     hash2.put("n", "14");
     hash2.put("o", "15");
     hash2.put("p", "16");
     hash2.put("q", "17");
     hash2.put("r", "18");
     hash2.put("s", "19");
     hash2.put("t", "20");
     hash2.put("u", "21");
     hash2.put("v", "22");
     hash2.put("w", "23");
     hash2.put("x", "24");
     hash2.put("y", "25");
     hash2.put("z", "26");
     hash2.put("0", "27");
     hash2.put("1", "28");
     hash2.put("2", "29");
     hash2.put("3", "30");
     hash2.put("4", "31");
     hash2.put("5", "32");
     hash2.put("6", "33");
     hash2.put("7", "34");
     hash2.put("8", "35");
     hash2.put("9", "36");
   }

   public Hashtable elements = new Hashtable();
   /**
    * Delimiter written by collapseSubfields and searched for by the read-only display helpers.
    * run() compares it with lastSubFieldDelimiter; when they differ, the old text is parsed with
    * the old delimiter and rebuilt with this one.
    */
   public String subfield_delimiter = "$";
   public String  lastSubFieldDelimiter = "$";
   public String field_delimiter = ">";

   /**
    * Key looked up in the helptype section of the ini file. The helptype found, followed by the
    * three-digit label (for example "b245"), forms the key for the tag's help URL.
    */
   public String recordtype = "m";
   public boolean authCtrlToggle = false;

   /**
    * Loaded on first need by setIni and shared by every instance; it stays null if loading fails,
    * and display() then uses fallback values.
    */
   private static IniFile marcLinks = null;

   /**
    * Reads the current user's database name from the request manager bound to this thread's name,
    * then sets UTF8Encode from the user's boolean setting named that database name plus "_UTF8".
    */
   public MARCHook() {
     RequestManager rMngr = JaSSI.getRequestManager(
                             Thread.currentThread().getName());
     UserStateObject user = rMngr.user;
     String tmp = (String)user.get("dbname") + "_UTF8";
     UTF8Encode = user.getBoolean(tmp);
   }


   /**
    * Loads the MARC link ini file into the static marcLinks. In an applet it is read from the
    * applet code base URL; otherwise it is read from the mantis directory under IniFile.rootDir.
    * Exceptions are printed and leave marcLinks null, so a later call tries again.
    */
   private void setIni() {
     synchronized (MARCHook.class) {
     // Checked again inside the class lock, so two threads that both saw null load the file only
     // once.
     if (marcLinks != null)
       return;
     try {
       if (xmltree.applet) {
         java.net.URL url = new java.net.URL((String)xmltree.getEntity("appletCodeBase")+"marcLinks.ini");
         marcLinks = new IniFile(url.openStream());
       } else {
         marcLinks = new IniFile(IniFile.rootDir+"/mantis/marcLinks.ini");
       }
     } catch (MalformedURLException e) {
       e.printStackTrace();
     } catch (Exception e) {
       e.printStackTrace();
     }
     }
   }

   /**
    * Builds the HTML or text for one field according to action. It returns null for the template
    * editor and an empty string when a read-only field has neither data nor indicators.
    */
   @Override
   public String display(String action,
                            ElementInfoObject eio,
                        MantisXML xmltree, boolean editable,
                          boolean templateEditor,
                                StringBuffer buf, String id) {

     // Pending errors force edit mode, so the messages are drawn beside inputs the user can
     // correct.
     if (eio.error.size() > 0) {
       // if this is true, i'm guaranteed that its editable
       action = "edit";
     }
     this.xmltree = xmltree;
     if (templateEditor)
       return null;

     char fill = Util.getFillChar((String)xmltree.getEntity("browser"));

     // The label comes from the element name. For example "MARC:Tag245" becomes "245", and a
     // wildcard gets an empty label, which later produces empty inputs.
     String label = xmltree.getLabelName(eio);

     if (label.startsWith("MARC:Tag"))
       label = label.substring(8);
     else if (label.equals("MANTIS:wildcard")) {
       label = "";
     }

     // Left-pads a short label with zeros, so "10" becomes "010". An empty label is left empty
     // because the loop needs a length above zero.
     while (label.length() > 0 && label.length() < 3) {
       label = "0"+label;
     }
     label = this.HTMLDecode(label);

     // replace the placeholder character with the browser's fill character
     label = label.replace('\u00a6',fill);

     // The indicators are stored as the value of the MARC:Tag000 child, apart from the field's own
     // subfield text.
     Element marcTag000 = xmltree.getElement(eio.self,"MARC:Tag000");

     String indicators = MantisXML.getValue(marcTag000, "RDF:Value");

     indicators = this.HTMLDecode(indicators);

     StringBuffer out = new StringBuffer();

     String docurl = "";
     String helpType = "b";

     // The help URL is found in two lookups: the record type gives a helptype (default "b"), then
     // helptype plus label gives the URL. When the ini file or the entry is missing, a general
     // bibliographic documentation page is used.
     if (marcLinks == null) {
       setIni();
     }
     helpType = marcLinks == null ? null : marcLinks.getValue("helptype",recordtype);
     if (helpType == null)
       helpType = "b";

     docurl = marcLinks == null ? null : marcLinks.getValue("marctagurl",helpType+label);

     if (docurl == null) {
       docurl = "http://www.loc.gov/marc/bibliographic/";
     }


     // Plain text form used inside one large text area: field delimiter, label, the indicators
     // padded to two characters between spaces, then the raw value, ending with a newline.
     if (action.equals("editTextArea")) {
       // With spacePad on, empty indicators become two spaces, so the value always starts at the
       // same column. For example "1" becomes "1 ".
       indicators = pad3(indicators,true,false,' ',('\u00a6'),fill);
       xmltree.getElement(eio.self,"MARC:Tag000");

       // A null field delimiter suppresses the whole line for this field.
       if (field_delimiter != null) {
         out.append(field_delimiter);
         out.append(HTMLEncode(label,action));
         out.append(" "+HTMLEncode(indicators,action)+" ");
         if (eio.value != null) {
           out.append(HTMLEncode(eio.value.toString(),action));
         }
         out.append("\n");
       }
     } else if(editable) {
       String browser = (String)xmltree.getEntity("browser");
       String cell = "<td valign=\"top\">\n";
       String end = "</td>\n";
       String style = "";
       boolean ie = false;
       // Internet Explorer and the applet get no table cells and use an inline vertical-align
       // style instead.
       if ((browser != null && browser.equals("ie")) || xmltree.applet) {
         ie = true;
         cell = "";
         end = "";
         style = " style=\"vertical-align: top ;\"";
       }

       // Other browsers close the enclosing table and open a one-row table per field with id
       // "p"+id; the matching code further down closes it and reopens a plain table.
       if (!ie && !xmltree.applet) {
         out.append("</table>\n");
         out.append("<table id=p"+id+">\n<tr>");
       } else {
         out.append("<div id=p"+id+">\n");
       }

       // Each error is shown in red above the inputs. A label or field error marks the label box
       // and an indicator error marks the indicator box through the error class.
       int esize = eio.error.size();
       String lab_dsp_class = "";
       String ind_dsp_class = "";
       for (int e = 0; e < esize; e++) {
         String tmp = (String)eio.error.elementAt(e);
         out.append("<font color=red size=-2>&#9660;&nbsp;"+tmp+"&nbsp;&#9660;</font><br>\n");

         if (tmp.equals(label_error) || tmp.equals(field_error)) {
           lab_dsp_class = " class=error";
         } else if (tmp.equals(ind_error1) ||
                      tmp.equals(ind_error2)) {
           ind_dsp_class = " class=error";
         }
       }
       // Errors are cleared once drawn, so each message appears only on this rendering.
       eio.error.removeAllElements();

       out.append(cell+"<nobr><input"+lab_dsp_class+" type=\"textbox\" name=\""+ id +
                   ".element\" size=\"3\" maxlength=\"3\" value=\"" +
                   HTMLEncode(label,action) + "\" onfocus=\"focusHandler(this, "
                   + id + ",1)\" onKeyPress=\"keyHandler(event)\" onKeyUp=\"keyUp(event)\" "+
                   style+">"+end+"\n");
       // The indicator input is named by the Tag000 child's element id, so its posted value maps
       // back to that child and not to the field.
       String tagID = xmltree.getElementID(marcTag000);
       indicators = pad3(indicators,false,false,' ',('\u00a6'),fill);
       out.append(cell+"<input"+ind_dsp_class+" type=textbox size=2 maxlength=2 name=" + tagID + " value=\"" +
                       HTMLEncode(indicators,action) + "\" " +
                       "onfocus=\"focusHandler(this, " +id+",1)\" "+
                       "onKeyPress=\"keyHandler(event)\" "+
                       "onKeyUp=\"keyUp(event)\" "+
                       style+">"+end+"\n");
       // Height defaults to one row and width to 47 columns when the element info gives none.
       String tmp = eio.value;
       if (eio.height == null) {
         eio.height = "1";
       }
       if (eio.width == null) {
         eio.width = "47";
       }

       if (tmp == null) {
         tmp = "";
       }

       // Rough row count from the text length. For example 100 characters in 47 columns gives
       // 100/47 + 1 = 3. A larger configured height is kept only when noautosize is set; otherwise
       // MantisXML.autosize decides.
       int rows = (tmp.length()/Integer.parseInt(eio.width)) + 1;
       if (Integer.parseInt(eio.height) > rows && eio.noautosize != null) {
         rows = Integer.parseInt(eio.height);
       } else {
         rows = MantisXML.autosize(eio);
       }
       String height = eio.maxHeight;
       if (height == null)
         height = "";

       // maxHeight, when present, caps the rows and is also passed to the scroll and key handlers.
       if (eio.maxHeight != null) {
         if (rows > Integer.parseInt(eio.maxHeight))
           rows = Integer.parseInt(eio.maxHeight);
       }

       // The applet version makes Add and Delete links that call doAction; the browser version
       // below uses image submit buttons named rep/rem plus id, and also adds the help link.
       if (xmltree.applet) {
         out.append(cell+"<textarea name="+id+" rows=" +
                    rows + " cols=" + eio.width + " wrap=true "+
                    "onfocus=\"focusHandler(this, "+id+")\" "+
                    "onBlur=\"scrollHandler("+height+")\" "+
                    "onKeyPress=\"keyHandler(event)\""+
                    " onScroll=\"scrollHandler("+height +")\" "+
                    " onKeyUp=\"keyUpHandler("+height+")\" "+
                    style+">" +
                    HTMLEncode(tmp,"editTextArea") + "</textarea>" +end+"\n");
         if (xmltree.showButtons) {
            out.append(cell+"<a onFocus=\"skipFocus("+id+")\" "+
                       "onclick=\"javascript:doAction("+id+", 'rep"+id+
                              "')\">"+
                       "<img src=/images/mantis/rep.gif border=0 alt=" +
                       "\"Add Field\"" + style + ">"+
                       "</a>"+
                       "<a onFocus=\"skipFocus("+id+", 'b')\" onclick=" +
                       "\"javascript:doAction("+id+", 'rem"+id+
                       "')\">"+
                       "<img src=/images/mantis/rem.gif border=0 width=\"24\""+
                       " height=\"13\" alt=\"Delete Field\"" + style + "></a>"+
                       "</nobr>"+end+"\n");
         }

       } else {
          out.append(cell+"<textarea name="+id+" rows=" +
                   rows + " cols=" + eio.width + " wrap=true "+
                   "onfocus=\"focusHandler(this, "+id+")\"" +
                   " onKeyPress=\"keyHandler(event)\"" +
                   " onBlur=\"scrollHandler("+height+")\""+
                   " onScroll=\"scrollHandler("+height +")\""+
                   " onKeyUp=\"keyUpHandler("+height+")\" "+
                   style+">" +
                   HTMLEncode(tmp,"editTextArea") + "</textarea>" + end + "\n");

         out.append(cell+
                    "<input type=image name=rep"+id+" src=/images/mantis/"+
                    "rep.gif border=0 width=\"24\" height=\"13\" alt=\"Add " +
                    "Field\""+style+">" +
                    "<input type=image name=rem"+id+" src=/images/mantis/" +
                    "rem.gif border=0 alt=\"Delete Field\"" + style + ">"+
                    "<a href=\""+docurl+"\" target=\"out\"" + style + ">" +
                    "<img src=\"/images/mantis/help.gif\" border=\"0\" alt=" +
                    "\"About this MARC tag\""+style+">" +
                    "</a></nobr>"+end+"\n");
       }

       // Closes the per-field wrapper that was opened above, choosing the same browser branch.
       out.append(cell);
       if (!ie && !xmltree.applet) {
         out.append("</td></tr></table>\n");
         out.append("<table>\n");
       } else {
         out.append("</div>\n\n");
       }
     } else if (!eio.name.equals("MANTIS:wildcard") &&
                 ((eio.value != null &&  !eio.value.trim().equals("")) ||
                  (indicators != null &&  !indicators.trim().equals("")))) {
       // read-only display of a field that has data or indicators

       indicators = pad3(indicators,true,true,'_',('\u00a6'),fill);

       // Before this row, pad3 with replaceSpace turned blank indicator positions into
       // underscores: " 4" becomes "_4", while two blanks stay as two spaces.
       out.append("\n");
       out.append(" <tr>\n");
       out.append("  <td valign=top><a href=\""+docurl+"\" title=\"About " +
                  "this MARC tag\" target=\"out\">"+HTMLEncode(label,action)+
                  "</a></td>\n");
       out.append("  <td valign=top>&nbsp;</td>\n");
       out.append("  <td valign=top><font color=gray>"+
                  HTMLEncode(indicators,action)+"</font></td>\n");
       out.append("  <td valign=top>&nbsp;</td>\n");
       if (eio.value != null) {
         String tmp = eio.value;
         // Field 010 is reformatted for display before the field-specific renderers run.
         if (label.equals("010")) {
           tmp = formatLCCNforDisplay(tmp);
         }
         out.append("  <td valign=top>");
         // Fields 856, 886 and 270 have their own renderers; every other field goes through
         // displayOther. Each renderer splits the value at subfield_delimiter.
         if (label.equals("856")) {
           tmp = make856links(tmp,action,xmltree);
           out.append(tmp+"</td>\n");
         } else if (label.equals("886")) {
           tmp = display886(tmp,action,xmltree);
           out.append(tmp+"</td>\n");
         } else if (label.equals("270")) {
           tmp = display270(tmp,action,xmltree);
           out.append(tmp+"</td>\n");
         } else {
           out.append(displayOther(tmp,action,xmltree)+"</td>\n");
         }
       }
       out.append(" </tr>\n");
     }
     return out.toString();
   }


   /**
    * Escapes HTML metacharacters. With UTF8Encode set, it only escapes, through escapeChars.
    * Otherwise it writes characters at or above 0xA0 as numeric references and highlights the
    * double dagger and the code after it.
    */
   public String HTMLEncode(String s, String action) {
     if (UTF8Encode) {
       return escapeChars(s, true);
     }
     if (s==null)
       return null;

     StringBuffer sbuf = new StringBuffer();
     int l = s.length();
     int ch=-1;
     boolean delim = false;

     for (int i = 0; i < l; i++) {
       ch = (int)s.charAt(i);
       switch (ch) {
         case '&':
           sbuf.append("&amp;");
           break;
         case '<':
           sbuf.append("&lt;");
           break;
         case '>':
           sbuf.append("&gt;");
           break;
         case '"':
           sbuf.append("&quot;");
           break;
         default:
           // the double dagger subfield delimiter and the subfield code after it
           if (delim || ch == 8225) {
             // In a text area only the double dagger itself is written as a numeric reference. The
             // break leaves the switch before delim is set, so the following code character is
             // written plainly.
             if (action.equals("editTextArea")) {
               sbuf.append("&#"+ch+";");
               break;
             }
             sbuf.append("<tt><font color=blue>");
           }

           // Non-ASCII characters become numeric references. For example the double dagger, 8225,
           // is written as "&#8225;".
           if (ch >= 0xa0) {
             sbuf.append("&#"+ch+";");
           } else {
             sbuf.append((char)ch);
           }
           if (delim || ch == 8225) {
             sbuf.append("</font></tt>");
           }
           // delim stays true for exactly one following character, so only the one-character
           // subfield code after the delimiter is wrapped in blue.
           if (ch == 8225) {
             delim = true;
           } else {
             delim = false;
           }
           break;
       } // end switch
     }
     return sbuf.toString();
   }


   /**
    * Normalises a two-character indicator string. Missing characters count as spaces. For example
    * pad3("  ", false, ...) gives "", pad3(null, true, ...) gives two spaces, and pad3(" 4", true,
    * true, '_', ...) gives "_4". The holder character is swapped for the browser fill character in
    * either position.
    */
   private String pad3(String str, // the string
                       boolean spacePad, // pad blank space at end
                       boolean replaceSpace,  // replace spaces
                       char replace, // with this
                       char holder,  // if its this
                       char fill) { // fill with this
     char c0 = ' ';
     char c1 = ' ';

     if (str != null && str.length() >= 1 ) {
       c0 = str.charAt(0);
     }

     if (str != null && str.length() >= 2 ) {
       c1 = str.charAt(1);
     }

     StringBuffer s = new StringBuffer();

     // Two blank indicators are written either as two spaces or as nothing, so empty indicators
     // show an empty input box in edit mode.
     if (c0 == ' ' && c1 == ' ') {
       if (spacePad) {
         s.append("  ");
       } else {
         s.append("");
       }
     } else {
       if (c0 == ' ' && replaceSpace) {
         s.append(replace);
       } else if (c0 == holder) {
         s.append(fill);
       } else {
         s.append(c0);
       }

       if (c1 == ' ' && replaceSpace) {
         s.append(replace);
       } else if (c1 == holder) {
         s.append(fill);
       } else if (c1 == ' ' && !spacePad) {
         s.append(c1);
       } else {
         s.append(c1);
       }
     }
     return s.toString();
   }




  /**
   * Validates the field and expands or collapses its subfields for the
   * given action.
   * @param el         The element currently receiving action
   * @param xmltree     The xmltree object that holds action and its subobjects
   */
   @Override
   public boolean run(String action, Element el, MantisXML xmltree) {

     this.xmltree = xmltree;

     // Cancel with confirmation skips every check and change, and only returns the current error
     // state.
     if (action.equals("cancel")) {
       String confirm = xmltree.getPost("confirmCancel");
       if (confirm != null && confirm.equals("true")) {
         return isError();
       }
     }

     // The MANTIS:label child holds the field number. When it is blank it is filled from the tag
     // name, for example "MARC:Tag650" gives "650", and written back to the tree.
     Element eltmp = xmltree.getElement(el,"MANTIS:label");

     String name = el.getTagName().toString();
     String label = eltmp.getText();
     if ((label == null || label.trim().equals("")) && name.startsWith("MARC:Tag")) {
       // The label is the part after MARC:Tag in this case
       label = name.substring(8);
       xmltree.setValue(eltmp,label);
     }

     // Field 006 is never split into subfields. Only its value type is set, Primitive in MARC mode
     // and Generated otherwise.
     if (label.equals("006")) {
       Element val = xmltree.getElement(el,"RDF:Value");
       if (xmltree.mu.MARC) {
         val.setAttribute("RDF:Type","Primitive");
       } else {
         val.setAttribute("RDF:Type","Generated");
       }
       return isError();
     }

     // A wildcard element has no real field, so it is neither checked nor expanded.
     if (el.getTagName().toString().equals("MANTIS:wildcard")) {
       return false;
     }

     // The current delimiters are published as hook arguments, replacing any earlier values.
     this.removeArg("lastSubFieldDelimiter");
     this.addArg("lastSubFieldDelimiter", subfield_delimiter);

     this.removeArg("fieldDelimiter");
     this.addArg("fieldDelimiter", field_delimiter);

     // check that user didn't type data directly
     // into a protected field.
     boolean doCollapse = false;
     // Checks run only for these actions. The listed control fields cannot be entered directly and
     // always get field_error here.
     if (action.equals("validate") || action.equals("update") ||
          action.equals("reformat") || action.equals("showTemplate:") ||
          action.equals("exportMARC")) {
       if ((label.equals("000") ||
            label.equals("001") ||
            label.equals("002") ||
            label.equals("003") ||
            label.equals("004") ||
            label.equals("005") ||
            label.equals("008") ||
            label.equals("009"))) {

         this.addError(el, field_error);
       }

       Element field0 = MantisXML.findChild(el,"MARC:Tag000");

       // both indicators must be given, each a digit or a space
       if (field0 != null) {

         // Indicator checks: an empty value passes. A single character such as "1" gets
         // ind_error1, and any position that is neither a digit nor a space, as in "x1", gets
         // ind_error2. Both errors can be added together.
         String indicator = MantisXML.getValue(field0, "RDF:Value");
         if (indicator.length() > 0) {
           if (indicator.length() == 1) {
             this.addError(el, ind_error1);
           }
           if ((indicator.charAt(0) != ' ' && !Character.isDigit(indicator.charAt(0))) ||
                (indicator.length() > 1 && indicator.charAt(1) != ' ' &&
                !Character.isDigit(indicator.charAt(1)))) {
             this.addError(el, ind_error2);
           }
         }
       }

       // Any non-digit character in the label adds label_error once, then the loop stops.
       int llen = label.length();
       for (int j = 0; j < llen; j++) {
         if (!Character.isDigit(label.charAt(j))) {
            this.addError(el, label_error);
            break;
         }
       }

       // After validation the hook switches its action to edit, so the field is shown again with
       // its inputs.
       if (action.equals("validate"))
         this.action = "edit";
     }

     // lastValue is the text this hook last split or built for the field, kept in its args between
     // calls.
     String lastValue = args.get("lastValue");
     String elementValue = MantisXML.getValue(el,"RDF:Value");

     // After a base template is added with no value, the text is taken from a MARC:Tag999 child
     // when one exists.
     if (action.equals("afterAddBaseTemplate") &&
              (elementValue == null || elementValue.equals(""))) {
       Element el_999 = MantisXML.findChild(el, "MARC:Tag999");
       if (el_999 != null) {
         elementValue = MantisXML.getValue(el_999, "RDF:Value");
       }
     }
     boolean breakup = false;
     // The value is split again when a template value arrived, when the text differs from
     // lastValue, when text appears with no lastValue, or when the delimiter changed since
     // lastValue was made. Expansion parses with the old delimiter; the collapse below writes with
     // the current one.
     if ((action.equals("afterAddBaseTemplate") &&
         elementValue != null && !elementValue.equals("")) ||
          (lastValue != null && !lastValue.equals(elementValue)) ||
          (lastValue == null && elementValue != null && !elementValue.equals("")) ||
          (lastValue != null && !this.lastSubFieldDelimiter.equals(subfield_delimiter))) {
       this.expandSubfields(el,lastValue,elementValue, xmltree,
                               this.lastSubFieldDelimiter,action);
       doCollapse = true;

     } else if (action == null || (!action.equals("update") &&
         !action.startsWith("export") && !action.equals("viewXML") &&
         !action.equals("viewLong") && !action.equals("viewWide") &&
         !action.equals("appletEdit") && !action.equals("appletUpdate"))) {
       // collapse unless this is an update, export or view action
       doCollapse = true;
     }

     // When any error is recorded, collapsing is skipped, so the user's text is not rebuilt from
     // subfields.
     if (isError()) {
       doCollapse = false;
     }

     if (doCollapse) {
       collapseSubfields(el,xmltree,subfield_delimiter);
     }

     // For update, export, view, delete and applet or server edit actions, lastValue and the flat
     // RDF:Value are dropped, leaving the subfield children as the only copy of the data.
     if (action != null && (action.equals("update") ||
          action.startsWith("export") || action.equals("viewXML") ||
          action.equals("delete") || action.equals("viewLong") ||
          action.equals("viewWide") || action.equals("toApplet") ||
          action.equals("editAppTextArea") || action.equals("editApp") ||
          action.equals("appletEdit") || action.equals("editServer") ||
          action.equals("showTemplate:") || action.equals("editServerTextArea") ||
          action.equals("appletUpdate") )) {
       this.removeArg("lastValue");
       Element tmp = MantisXML.findChild(el,"RDF:Value");
       if (tmp != null) {
         el.removeChild(tmp);
       }
     }
     return isError();
  } // end run()

// begin helper routines

   private void expandSubfields(Element el, String lastValue,
       String elementValue, MantisXML xmltree, String delimiter,
       String action) {
     // When the delimiter is the double dagger, the character with code 135 is also accepted as a
     // delimiter while splitting.
     String subfield_delimiter = delimiter;
     String id = null;

     if (subfield_delimiter.equals("\u2021")) {
       char ctmp = (char)135;
       subfield_delimiter = new String(subfield_delimiter +ctmp);
     }

     // A wildcard child's id is copied onto each subfield element created, so the new subfields
     // carry the same MANTIS:id.
     Element wildcard = MantisXML.findChild(el,"MANTIS:wildcard");

     if (wildcard != null) {
       id = (String)wildcard.getAttribute("MANTIS:id");
     }

     // Text that does not begin with a delimiter is treated as subfield a. For example "Smith $d
     // 1900" is parsed as "$a Smith $d 1900".
     if (elementValue != null && elementValue.length() > 0) {
       char first_char = elementValue.charAt(0);
       if (subfield_delimiter.indexOf(first_char) == -1) {
         elementValue = subfield_delimiter.charAt(0)+"a "+elementValue;
       }
     }

     // Each token starts with its one-character code. Code a maps through hash2 to "1", which
     // leftPad makes "001". Uppercase codes have no hash2 entry, so they fail.
     StringTokenizer tokens = new StringTokenizer(elementValue,subfield_delimiter);
     Vector tokens_vector = new Vector();
     boolean delim_err = false;
     while (tokens.hasMoreTokens()) {
       String tok = tokens.nextToken();
       String field = tok.substring(0,1);

       char c = field.charAt(0);
       // A code that is not a letter or digit, or has no entry in hash2, stops parsing. The whole
       // value is then kept unparsed in a single MARC:Tag001 child.
       if ((! Character.isLetter(c) && ! Character.isDigit(c)) || hash2.get(field) == null) {
         this.addError(el,this.delim_error);
         delim_err = true;
         break;
       }
       String tag = (String)hash2.get(field);
       tag = this.leftPad(tag,3);
       String field_data = null;
       // One space after the code is dropped: "a Smith " gives data "Smith " before trimming, and
       // a lone "a" gives empty data.
       if (tok.length() > 1 && tok.charAt(1) == ' ') {
         field_data = tok.substring(2);
       } else {
         field_data = tok.substring(1);
       }
       // Trailing spaces, carriage returns and newlines are trimmed, so text pasted from a text
       // area does not add blanks at the end of a subfield.
       while (field_data.length() > 0  && (field_data.charAt(field_data.length() -1 ) == ' ' ||
              field_data.charAt(field_data.length() - 1) == '\r' ||
              field_data.charAt(field_data.length() - 1) == '\n' )) {
         field_data = field_data.substring(0,field_data.length() - 1);
       }
       SubfieldData sfd = new SubfieldData(tag,field_data);
       tokens_vector.addElement(sfd);
     }

     // All existing subfield children except Tag000 and AuxData are detached into a pool. getSlot
     // can reuse them, keeping their attributes.
     Vector elementsToReuse = new Vector();

     Vector v = new Vector();
     int i=0;
     // The children are copied into a vector first, because removing them while indexing the live
     // element would shift positions.
     int size = el.numElements();
     if (size > 0) {
       for (i=0;i < size;i++) {
         Element child = el.getChild(i);
         v.addElement(child);
       }

       for (i=0;i < size;i++) {
         Element child = (Element)v.elementAt(i);
         String child_tag_name = child.getTagName().toString();
         if (child_tag_name.startsWith("MARC:Tag") && !child_tag_name.equals( "MARC:Tag000") &&
             !child_tag_name.equals("MARC:AuxData")) {
           elementsToReuse.addElement(child);
           el.removeChild(child);
         }
       }
     }

     // The detached subfield elements are not reused on this path.
     if (delim_err) {
       // keep the whole value unparsed in a single MARC:Tag001 subfield
       Element eltmp = xmltree.getDoc().createElement(0,"MARC:Tag001");
       el.addChild(eltmp,null);
       Element child = xmltree.getDoc().createElement(0,"RDF:Value");
       if (xmltree.mu.MARC) {
         child.setAttribute("RDF:Type","Primitive");
       } else {
         child.setAttribute("RDF:Type","Generated");
       }
       eltmp.addChild(child,null);
       eltmp = xmltree.getDoc().createElement(1);
       child.addChild(eltmp,null);
       eltmp.setText(elementValue);
       // lastValue is set to the failed text so the same text is not parsed again until it
       // changes.
       this.removeArg("lastValue");
       this.addArg("lastValue",elementValue);
       return;
     }

     // Value type follows the MARC setting: Primitive in MARC mode, otherwise Generated.
     String type = "Generated";
     if (xmltree.mu.MARC) {
       type = "Primitive";
     }

     int sizet = tokens_vector.size();
     // Subfields are added in the order they were typed, each with a fresh RDF:Value holding a
     // text node with the data.
     for (i=0;i < sizet;i++) {
       SubfieldData sfd = (SubfieldData)tokens_vector.elementAt(i);
       Element eltmp = this.getSlot(elementsToReuse,sfd.tagString,id);
       el.addChild(eltmp,null);
       Element child = xmltree.getDoc().createElement(0,"RDF:Value");
       child.setAttribute("RDF:Type",type);

       eltmp.addChild(child,null);
       eltmp = xmltree.getDoc().createElement(1);
       child.addChild(eltmp,null);
       eltmp.setText(sfd.data);

     }

     // Stores the parsed text, including any added "a " prefix, so run() can detect later edits.
     this.removeArg("lastValue");
     this.addArg("lastValue",elementValue);
   }

   /**
    * Get a subfield container and put the wildcard id onto it if it's present.
    */
   private Element getSlot(Vector v, String tag, String id) {
     Element el = null;
     int size = v.size();
     for (int i=0;i < size;i++) {
       Element eltmp = (Element)v.elementAt(i);
       String curr_tag_name = eltmp.getTagName().toString();
       // An element is reused only when its tag name equals the given tag string. The first match
       // is taken and removed from the pool, so each old element serves at most one subfield.
       if (tag.equals(curr_tag_name)) {
         el = eltmp;
         // The old value child is removed so the caller can attach a new one without leaving two.
         Element child = MantisXML.findChild(el,"RDF:Value");
         if (child != null) {
           el.removeChild(child);
         }
         v.removeElement(el);
         break;
       }
     }
     // When no element matches, a new one is created, carrying the wildcard id if there is one.
     if (el == null) {
       el = xmltree.getDoc().createElement(0,tag);
       if (id != null)
         el.setAttribute("MANTIS:id",id);
     }
     return el;
   }

   /**
    * Pads with leading zeros until three characters, so 5 becomes "005" and 123 stays "123".
    */
   private String leftPad(int i, int length) {
     String str = ""+i;
     while (str.length() < 3)
       str = "0"+str;
     return str;
   }

   /**
    * Same padding for a string, for example "12" becomes "012".
    */
   private String leftPad(String s, int length) {
     String str = s;
     while (str.length() < 3) {
       str = "0"+str;
     }
     return str;
   }


   private void collapseSubfields(Element el, MantisXML xmltree,
       String delimiter) {
     // Builds one flat string from the subfield children in element order, stores it as the
     // field's value and records it as lastValue.
     String subfield_delimiter = delimiter;
     Document doc = xmltree.getDoc();
     StringBuffer sb = new StringBuffer();
     Name n = el.getTagName();


     // Unlike expandSubfields, only the double dagger itself is written here, never the
     // alternative delimiter character.
     if (subfield_delimiter.equals("\u2021")) {
       char ctmp = '\u2021';
       subfield_delimiter = new String(""+ctmp);
     }

     // With no children, the existing value and lastValue are left unchanged.
     int size = el.numElements();
     if (size == 0) // no subfields to collapse
       return;
     Vector v = new Vector();
     int i = 0;
     for (i=0;i < size;i++) {
       Element sub = el.getChild(i);
       v.addElement(sub);
     }

     for (i=0;i < size;i++) {
       Element sub = (Element)v.elementAt(i);
       n = sub.getTagName();
       if (n != null) {
         String ns = n.toString();
         // Only MARC children other than Tag000 and AuxData count as subfields. Their number comes
         // from the tag table in the translator.
         if (ns.startsWith("MARC:") && !ns.equals("MARC:Tag000") && !ns.equals("MARC:AuxData")) {
           int ni = xmltree.mu.trans.tf.getTagNum(ns);
           int sized = sub.numElements();
           for (int j = 0; j < sized;j++) {
             Element subd = sub.getChild(j);
             Name nd = subd.getTagName();
             if (nd != null) {
               if (nd.toString().equals("RDF:Value")) {
                 Enumeration se = subd.getElements();
                 boolean foundData = false;
                 while (se.hasMoreElements()) {
                   Element sube = (Element)se.nextElement();
                   String s = null;
                   s = sube.getText();
                   if (s != null) {
                     foundData = true;
                     // How each piece is written depends on the number. Number 0 gives " text ".
                     // Number 1 as the very first piece gives "text " without a code. Numbers
                     // above 26 give a digit code, for example 30 becomes "$3 text ". Others use
                     // hash1, for example 2 becomes "$b text ".
                     if (ni == 0) {
                       sb.append(" "+s+" ");
                     } else if (ni == 1 && sb.length() == 0) {
                       sb.append(s+" ");
                     } else if (ni > 26) {
                       sb.append(subfield_delimiter+(ni-27)+" "+s+" ");
                     } else {
                       sb.append(subfield_delimiter+(String)this.hash1.get(
                                                 String.valueOf(ni))+" "+s+" ");
                     }
                   }
                 }
                 if (!foundData) {
                   // write an empty subfield
                   String s = "";
                   if (ni == 0) {
                     sb.append(" "+s+" ");
                   } else if (ni == 1 && sb.length() == 0) {
                     sb.append(s+" ");
                   } else if (ni > 26) {
                     sb.append(subfield_delimiter+(ni-27)+" "+s+" ");
                   } else {
                     sb.append(subfield_delimiter+(String)this.hash1.get(
                                              String.valueOf(ni))+" "+s+" ");
                   }
                 }
               }
             }
           }
         }
       }
     }
     // Existing RDF:Value children are removed before the new value is built, so the field keeps
     // only one.
     for (i=0;i < size;i++) {
       Element sub = (Element)v.elementAt(i);
       n = sub.getTagName();
       if (n != null && n.toString().equals("RDF:Value")) {
         el.removeChild(sub);
       }
     }

     // An RDF:Value with a text child is added only when some subfield produced output. setValue
     // below still records the string, even when it is empty.
     if (sb.length() > 0) {
       Element rdfval_el = doc.createElement(el, (short)0, Name.create("Value","RDF"), null);
       doc.createElement(rdfval_el, (short)1, null, sb.toString());
     }

     String str = sb.toString();
     xmltree.setValue(el,str);
     this.removeArg("lastValue");
     this.addArg("lastValue",str);
   }

   /**
    * Removes spaces and puts a hyphen after the first two characters. For example "ab 123" becomes
    * "ab-123"; two characters or fewer are returned without spaces and without a hyphen.
    */
   private String formatLCCNforDisplay(String s) {
     String s2 = null;
     StringBuffer sb = new StringBuffer();

     int len = s.length();
     for (int i = 0; i < len; i++) {
       char c = s.charAt(i);
       if (c != ' ') {
         sb.append(c);
       }
     }
     if (sb.length() > 2) {
       s2 = sb.toString().substring(0,2)+"-"+sb.toString().substring(2);
     } else {
       s2 = sb.toString();
     }

     return s2;
   }

   /**
    * Reads a posted form value through xmltree and passes it through HTMLDecode.
    */
   private String getPost(String s) {
     return this.HTMLDecode(xmltree.getPost(s));
   }


   /**
    * Read-only renderer for 856. Text before the first delimiter is written escaped. Each subfield
    * is written as its encoded delimiter and code followed by its data. Data in subfield u is
    * wrapped in a link opening a new window when hasLinkableScheme accepts it.
    */
   private String make856links(String s, String action, MantisXML xmltree) {
     char sfdelim = subfield_delimiter.charAt(0);
     String sf = null;
     StringBuffer ss = new StringBuffer();

     // When no delimiter is present, i is -1, the whole text goes through the diacritic and escape
     // step, and the loop is skipped.
     int i = s.indexOf(sfdelim);
     if (i != 0) {
       if (i > 0) {
         ss.append(this.doHtmlDiacritics(s.substring(0,i)));
       } else {
         ss.append(this.doHtmlDiacritics(s));
       }
     }
     int j = -1;
     while (i >= 0) {
       j = -1;
       // A subfield whose delimiter is within two characters of the end has no data and is
       // dropped. The data starts two positions after the delimiter, past the code.
       if (i+2 < s.length()) {
         j = s.indexOf(sfdelim,i+1);
         if (j < 0) {
           sf = s.substring(i+2);
         } else {

           sf = s.substring(i+2,j);

         }
         sf = this.doHtmlDiacritics(sf);
         ss.append(this.HTMLEncode((String.valueOf(sfdelim)+s.charAt(i+1)+" "),action));
         // The check is made on the escaped data, and the same escaped text is used as the href
         // and as the link text.
         boolean link = s.charAt(i+1) == 'u' && hasLinkableScheme(sf);
         if (link) {
           ss.append("<a href=\""+sf+"\" target=\"_blank\">");
         }

         ss.append(sf);

         if (link) {
           ss.append("</a>");
         }
         ss.append(" ");

       }
       i = j;
     }
     return ss.toString();
   }

/*
Removes the embedded #d part from a 945 carried in subfield a of an 886.
 */

   private String display886(String s, String action, MantisXML xmltree) {
     // Parses the text in the same way as make856links, but adds no space after each subfield.
     char sfdelim = subfield_delimiter.charAt(0);
     String sf = null;
     StringBuffer ss = new StringBuffer();

     int i = s.indexOf(sfdelim);
     if (i != 0) {
       if (i > 0) {
         ss.append(this.doHtmlDiacritics(s.substring(0,i)));
       } else {
         ss.append(this.doHtmlDiacritics(s));
       }
     }
     int j = -1;
     while (i >= 0) {
       j = -1;
       if (i+2 < s.length()) {
         j = s.indexOf(sfdelim,i+1);
         if (j < 0) {
           sf = s.substring(i+2);
         } else {
           sf = s.substring(i+2,j);
         }

         ss.append(this.HTMLEncode((String.valueOf(sfdelim)+s.charAt(i+1)+" "),action));
         // For subfield a holding a 945, the part from "#d" up to the next '#' is cut out. For
         // example "945 #axx#dyy#zz" becomes "945 #axx#zz"; without a later '#', the rest is cut.
         if (s.charAt(i+1) == 'a' && sf.startsWith("945") && sf.indexOf("#d") > 0) {
           int d = sf.indexOf("#d");
           int x = sf.indexOf("#",d+1);
           if (x > 0) {
             sf = sf.substring(0,d)+sf.substring(x);
           } else {
             sf = sf.substring(0,d);
           }
         }

         sf = this.doHtmlDiacritics(sf);

         ss.append(sf);
       }
       i = j;
     }
     return ss.toString();
   }

  /**
   * Read-only renderer for 270. It parses like the others, and turns subfield m into a mailto
   * link, adding the "mailto:" prefix only when missing.
   */
  private String display270(String s, String action, MantisXML xmltree) {
    char sfdelim = subfield_delimiter.charAt(0);
    String sf = null;
    StringBuffer ss = new StringBuffer();

    int i = s.indexOf(sfdelim);
    if (i != 0) {
      if (i > 0) {
        ss.append(this.doHtmlDiacritics(s.substring(0,i)));
      } else {
        ss.append(this.doHtmlDiacritics(s));
      }
    }
    int j = -1;
    while (i >= 0) {
      j = -1;
      if (i+2 < s.length()) {
        j = s.indexOf(sfdelim,i+1);
        if (j < 0) {
          sf = s.substring(i+2);
        } else {
          sf = s.substring(i+2,j);
        }

        ss.append(this.HTMLEncode((String.valueOf(sfdelim)+s.charAt(i+1)+" "),action));
        sf = this.doHtmlDiacritics(sf);

        if (s.charAt(i+1) == 'm') {
          ss.append("<a href=\"");
          if (sf.startsWith("mailto:")) {
            ss.append(sf);
          } else {
            ss.append ("mailto:"+sf);
          }
          ss.append("\">"+sf+"</a>");
        } else {
          ss.append(sf);
        }
      }
      i = j;
    }
    return ss.toString();
  }


     /**
      * Default read-only renderer. Each subfield is shown as its encoded delimiter and code,
      * followed by the escaped data.
      */
     private String displayOther(String s, String action, MantisXML xmltree) {
       char sfdelim = subfield_delimiter.charAt(0);
       String sf = null;
       StringBuffer ss = new StringBuffer();

       int i = s.indexOf(sfdelim);
       if (i != 0) {
         if (i > 0) {
           ss.append(this.doHtmlDiacritics(s.substring(0,i)));
         } else {
           ss.append(this.doHtmlDiacritics(s));
         }
       }
       int j = -1;
       while (i >= 0) {
         j = -1;
         if (i+2 < s.length()) {
           j = s.indexOf(sfdelim,i+1);
           if (j < 0) {
             sf = s.substring(i+2);
           } else {
             sf = s.substring(i+2,j);
           }

           ss.append(this.HTMLEncode((String.valueOf(sfdelim)+s.charAt(i+1)+" "),action));
           sf = this.doHtmlDiacritics(sf);
           ss.append(sf);
         }
         i = j;
       }
       return ss.toString();
     }

   /**
    * Escapes display text but leaves '&' alone, so character references already in the text pass
    * through. Without UTF-8 output, the Diacritic conversion is applied first.
    */
   private String doHtmlDiacritics(String in) {
     if (UTF8Encode) {
       return escapeChars(in, false);
     }
     return escapeChars(Diacritic.doHtmlDiacritics(in), false);
   }

   /**
    * Replaces <, >, and the double quote with entities, and '&' only when amp is set. Returns null
    * for null.
    */
   private static String escapeChars(String s, boolean amp) {
     if (s == null)
       return null;
     StringBuffer sb = new StringBuffer(s.length());
     int len = s.length();
     for (int k = 0; k < len; k++) {
       char c = s.charAt(k);
       if (c == '&' && amp) {
         sb.append("&amp;");
       } else if (c == '<') {
         sb.append("&lt;");
       } else if (c == '>') {
         sb.append("&gt;");
       } else if (c == '"') {
         sb.append("&quot;");
       } else {
         sb.append(c);
       }
     }
     return sb.toString();
   }

   /**
    * Decides whether 856 subfield u text may become a link. Text with no colon passes only when it
    * has no '&'. Otherwise every character before the colon must be a letter, digit, '+', '-' or
    * '.', and the scheme, in any case, must not be javascript, vbscript or data.
    */
   private static boolean hasLinkableScheme(String url) {
     String u = url.trim();
     int colon = u.indexOf(':');
     if (colon < 0) {
       return u.indexOf('&') < 0;
     }
     for (int k = 0; k < colon; k++) {
       char c = u.charAt(k);
       if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.') {
         return false;
       }
     }
     String scheme = u.substring(0, colon).toLowerCase();
     return !scheme.equals("javascript") && !scheme.equals("vbscript") &&
            !scheme.equals("data");
   }


}  // eof

/*
 * Renders each record's data tree as an HTML table for inspection. doFormat lets the superclass
 * set up the shared buffers, then dumps each record into tempRecords and resets fmtUtil between
 * records. formatRecord recurses depth-first. Each top-level element gets its own table row with a
 * green field id, nested elements follow inline in red, and leaf bytes are HTML-escaped one at a
 * time.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.WebZFormatter;

import java.util.Enumeration;
import java.util.Vector;

public class RecordDumper extends WebZFormatter{
  private static final boolean debug=false;
//========================================================================
// doFormat
//========================================================================
  public String doFormat(Object userObject, Vector  records)
  {
     String method="RecordDumper.doFormat()";
     DataDir dir=null;
     // A null from the superclass means setup failed, so nothing is written.
     if (super.doFormat(userObject, records)==null)return null;

     user.out.println(1, method, "Enter method.");
     tempRecords.append("<table>\n");
     Enumeration ee=records.elements();
     while(ee.hasMoreElements()){
        dir =(DataDir) ee.nextElement();
        // The record's root element itself is not shown; dumping starts at its first child, and
        // that child's siblings are reached through next() inside formatRecord.
        tempRecords.append(formatRecord(dir.child(), false));
        fmtUtil.reset();
     }
     tempRecords.append("\n</table>");
     user.out.println(1, method, "Exit method.");
     return tempRecords.toString();
  }
//========================================================================
// formatRecord -- Dump the records
//========================================================================
  private final String formatRecord(DataDir dir, boolean indent){
    StringBuffer str = new StringBuffer();
    byte data[] = (byte [])null;
       if (user.out.traceOn(64)){
           user.out.println("Input Dir:\n"+dir+"\n\n");
        }
    if(indent){
      str.append("\n&nbsp;&nbsp;");
      str.append("<font color=\"red\">"+dir.fldid() +"</font> ");
    }
    else{
      str.append("\n<tr><td>\n");
      str.append("<font color=\"green\">"+dir.fldid() +"</font> ");
    }
    // An element of form 1 with a child is dumped through its children, inline and indented,
    // instead of through its own bytes.
    if(dir.form()==1 && dir.child()!=null){
       str.append(formatRecord(dir.child(), true));
       str.append(" ");
    }
    else {
      data = dir.data();
      if (data!=null) {
         for (int i=0;(data!=null) && (i<data.length);i++) {
            // Escaping each byte keeps the five HTML-special characters in field data from
            // breaking the table markup.
            str.append(htmlEscape((char)data[i]));
         }
      }
      // An element with no byte data may still carry an object; its toString() is shown instead.
      if (dir.data() == null && dir.object() != null)
        str.append(dir.object().toString());
    }
    if(!indent)str.append("\n</td></tr>");
    // Siblings are rendered by recursion, so each element in a sibling chain adds one call frame.
    if(dir.next() != null){
       str.append(formatRecord(dir.next(), indent));
    }
    return str.toString();
 }

  private static String htmlEscape(char c){
    switch(c){
      case '<': return "&lt;";
      case '>': return "&gt;";
      case '&': return "&amp;";
      case '"': return "&quot;";
      case '\'': return "&#39;";
      default: return String.valueOf(c);
    }
  }
}

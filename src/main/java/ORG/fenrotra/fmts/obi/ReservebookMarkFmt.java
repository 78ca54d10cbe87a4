/*
 * Formats each record as a short bookmark entry: the element at 2/8 in bold, then the one at 2/6,
 * each in the bookmark font and followed by a line break. doFormat appends one entry per record to
 * tempRecords and resets fmtUtil after each, so entries don't accumulate.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.WebZFormatter;

import java.util.Vector;

public class ReservebookMarkFmt extends WebZFormatter {
//========================================================================
// doFormat
//========================================================================
  public String doFormat(Object userObject, Vector  records)
  {
     String method="ReservebookMarkFmt.doFormat()";
     if (super.doFormat(userObject, records)==null)return null;
     user.out.println(1, method, "Enter method.");

     // j is an inherited field, not a local, and this loop leaves it at records.size().
     for(j=0;j<records.size();j++){
        tempRecords.append(formatRecord((DataDir)records.elementAt(j)));
        fmtUtil.reset();
     }
     user.out.println(1, method, "Exit method.");
     return tempRecords.toString();
  }
//========================================================================
// formatRecord
//========================================================================

  private final String formatRecord(DataDir dir)
  {
    fmtUtil.addFields(bookMarkFont + "<b>",
                      "</b></font>", dir, "2/8");

    fmtUtil.addText("<br>");

    fmtUtil.addFields(bookMarkFont, "</font>", dir, "2/6");

    fmtUtil.addText("<br>");


    // Returns only this record's text, because doFormat resets fmtUtil after each call.
    return fmtUtil.toString();
 }
}

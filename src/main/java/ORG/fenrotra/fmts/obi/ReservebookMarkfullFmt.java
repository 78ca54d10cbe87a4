/*
 * Produces a plain-text full listing of each record by reusing ReservefullFmt.formatTags with
 * "Name: "-style labels and newline trailers. doFormat sets these label strings after init and
 * before any record is formatted, because formatTags reads them.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;

import java.util.Enumeration;
import java.util.Vector;

public class ReservebookMarkfullFmt extends ReservefullFmt {
//========================================================================
// doFormat
//========================================================================
  public String doFormat(Object userObject, Vector  records)
  {
    String method="ReservebookMarkfullFmt.doFormat()";
    // Calling init rather than ReservefullFmt.doFormat means none of the parent's table markup or
    // HTML labels are written.
    if(super.init(userObject, records)==null)return null;

    begLabel=""; endLabel=": "; trailer="\n";
    Enumeration ee=records.elements();
    while(ee.hasMoreElements()){
      // The reset comes before each record, so every record starts from empty text.
      fmtUtil.reset();
      tempRecords.append(formatRecord((DataDir) ee.nextElement()));
     }

    return tempRecords.toString();
 }
//========================================================================
// formatRecord
//========================================================================

  private final String formatRecord(DataDir dir)
  {
    // With all three flags false, formatTags writes the name line itself and shows Course and
    // Faculty as plain fields instead of search links.
    super.formatTags(dir, false, false, false);

    return fmtUtil.toString();
  }
}

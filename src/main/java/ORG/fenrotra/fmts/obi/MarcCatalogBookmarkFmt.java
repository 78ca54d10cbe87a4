package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;

import java.util.Vector;

/**
 * This class formats records in the catalog Bookmark format,
 * showing the title and author(s) of each record.
 *
 * @stereotype fmt
 *
 * @see has_a ORG.fenrotra.fmts.FormatBerUtil - a helper class used by all Formatters.
**/
public class MarcCatalogBookmarkFmt extends MarcCatalogFmt {
  /**
   * Constructor
  **/
  public MarcCatalogBookmarkFmt() {
    super();
  }


  /**
   * Set up for in-depth processing of each record.
   *
   * @return A String containing the records in HTML.
  **/
  public String doFormat(Object userObject, Vector records) {
    String method = "MarcCatalogBookmarkFmt.doFormat()";
    
    String temp = super.doFormat(userObject, records);
    
    // A null from the superclass setup is returned unchanged, and nothing is formatted.
    if (temp == null) return null;
    
    user.out.println(1, method, "Enter method.");
    
    
    //-----------------------------------------------------------------
    // Format each record in the views Vector.
    //-----------------------------------------------------------------
    for (j=0; j<records.size(); j++) {
      // Each record's text is appended before fmtUtil is reset for the next record.
      tempRecords.append(formatRecord((DataDir) records.elementAt(j)));
      fmtUtil.reset();
    }
    
    user.out.println(1, method, "Exit method.");
    
    return tempRecords.toString();
  }


  /**
    * Format all fields in the catalog format.
    * This is called for each individual record.
   */
  private final String formatRecord(DataDir dir) {
    //-----------------------------------------------------------------
    // Add the title to the buffer of formatted fields.
    //-----------------------------------------------------------------
    fmtUtil.addFields(bookMarkFont + "<b>", "</b></font>", dir, "245/1-3,245/8,245/11,245/14,245/16,130/1");
    
    //-----------------------------------------------------------------
    // If we have any author(s), add them to the buffer of formatted
    // fields too.
    //-----------------------------------------------------------------
    
    fmtUtil.addFields("<br>" + smallTextFont, "</font>", dir, "100/1,110/1-2,700/1,710/1-2");
    
    // Every record ends with a line break, even one with no author, so records never run together.
    fmtUtil.addText("<br>");
    //-----------------------------------------------------------------
    // Convert all of the formatted fields into a string and return
    // it back to our caller.
    //-----------------------------------------------------------------
    return fmtUtil.toString();
  }
}

package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;

import java.util.Vector;

/**
 * This class formats an entry in the All (Full) Bibliographic Format
 * as an HTML table.<p>
 *
 * @stereotype fmt
 * 
 * @see has_a ORG.fenrotra.fmts.FormatBerUtil - a helper class used by all Formatters.
**/
public class MarcArticleFullFmt extends MarcArticleFmt {
  /**
   * Constructor
  **/
  public MarcArticleFullFmt() {
    super();
  }


  /**
   * Set up for in-depth processing of each record.
   *
   * @return A String containing the records in HTML.
  **/
  public String doFormat(Object userObject, Vector records) {
    String method = "MarcArticleFullFmt.doFormat()";
    //-------------------------------------------------------------------
    // Perform setup for this execution of the session.
    //-------------------------------------------------------------------
    String temp = super.doFormat(userObject, records);

    // A null from the superclass setup ends formatting at once and is passed straight to the
    // caller, before any trace or output.
    if (temp == null) return null;

    user.out.println(1, method, "Enter method.");
    
    //-------------------------------------------------------------------
    // Set up strings used to label data elements and the elements trailer.
    //-------------------------------------------------------------------
    begLabel = "\n<tr><td>&nbsp;</td>\n<th valign=\"top\" align=\"right\">" + defaultTextFont + "<i>";
    // The label strings must be set before header is built from them. Changing begLabel or
    // endLabel later does not change header.
    endLabel = "</i></font></th>\n<td valign=\"top\" align=\"left\">" + defaultTextFont;
    header = begLabel + endLabel;
    trailer = "</td></tr>";
    
    // A single table wraps every record. Each formatRecord result adds rows inside it, and the
    // table is closed after the loop.
    tempRecords.append("<table>");

    //-----------------------------------------------------------------
    // Format each record in the views Vector.
    //-----------------------------------------------------------------
    for (j=0; j < records.size(); ) {
      // These are cleared before each record so that values from the previous record are never
      // seen while this one is formatted.
      title  =  null;  author =  null;
      ISSN   =  null;  from   =  null;
      // The record number shown is offset by fullrecno; for example, fullrecno 5 and j 2 give 5+2
      // = 7.
      tempRecords.append(formatRecord((DataDir) records.elementAt(j), fullrecno+j));
      // fmtUtil holds one record's text. It must be reset only after that text has been appended,
      // or the next record would start with this one's rows.
      fmtUtil.reset();
      // j is advanced only after formatting, so the add methods see the current record's index in
      // j.
      j += 1;
    }

    tempRecords.append("</table>");

    user.out.println(1, method, "Exit method.");
    return tempRecords.toString();
  }


  /**
    * Format a record in the Full Bibliographic style.
    * This is the setup logic for formatting a record.
   */
  private final String formatRecord(DataDir dir, int whichRecord) {
    // All options are on for the full view. The named flags only make the add calls below
    // readable.
    boolean useLabel             = true;
    boolean useTrailer           = true;
    boolean useHTML              = true;
    boolean createHotLink        = true;
    boolean createHoldingsHotLink= true;
    
    long startTime = 0;
    long stopTime  = 0;
    startTime = System.currentTimeMillis();

    //-------------------------------------------------------------------
    // Write the input to standard out.
    //-------------------------------------------------------------------
    if (user.out.traceOn(64)) user.out.println("Input MarcDir:\n" + dir);
    //-------------------------------------------------------------------
    // Construct a hyper-link for the title.
    //-------------------------------------------------------------------
    addTitleBookMark(dir, whichRecord, "245/1-2, 245/14, 245/16", "246/1, 246/2, 246/14, 246/16", "Title");
    //-------------------------------------------------------------------
    // Add the list of author(s) to the record.
    //-------------------------------------------------------------------
    addAuthor(dir, useLabel, useTrailer, createHotLink);

    // The order of these calls is the order of the rows in the table.
    addOrganization(dir, useLabel);
    addMeeting(dir, useLabel);
    addFrom(dir, useLabel);
    addPublisher(dir, useLabel);
    addYear(dir, useLabel, useTrailer);
    addIncludes(dir, useLabel);
    addAbstract(dir, useLabel);
    addSubjects(dir, useLabel, createHotLink);
    addCountry(dir, useLabel);
    addNotes(dir);
    addLanguage(dir, useLabel);
    addISBN(dir, useLabel, useTrailer);
    // The holdings link is built for this view, and it uses the same record number as the title
    // bookmark.
    addISSN(dir, useLabel, useTrailer, createHoldingsHotLink, whichRecord);
    addCODEN(dir, useLabel);
    addGovDocNo(dir, useLabel);
    addRecordType(dir, useLabel);
    addDocumentType(dir, useLabel);
    addDatabaseNo(dir, useLabel);
    addLibraries(dir, useLabel, useHTML);

    stopTime = System.currentTimeMillis();
    // Elapsed time is written only when trace level 8 is on; it is still measured every time.
    if (user.out.traceOn(8)) user.out.println("ArticleFull Time = " + Long.toString(stopTime-startTime));
    return fmtUtil.toString();
  }
}

package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;

import java.util.Vector;

/**
 * This class formats multiple entries in the All (Full) Bibliographic Format
 * as an HTML table, numbering each record.<p>
 *
 * @stereotype fmt
 * 
 * @see has_a ORG.fenrotra.fmts.FormatBerUtil - a helper class used by all Formatters.
**/
public class MarcArticleMultiFullFmt extends MarcArticleFmt {
  /**
   * Constructor
  **/
  public MarcArticleMultiFullFmt() {
    super();
  }


  /**
   * Set up for in-depth processing of each record.
   *
   * @return A String containing the records in HTML.
  **/
  public String doFormat(Object userObject, Vector records) {
    String method = "MarcArticleMultiFullFmt.doFormat()";
    //-------------------------------------------------------------------
    // Perform setup for this execution of the session.
    //-------------------------------------------------------------------
    String temp = super.doFormat(userObject, records);

    // A null from the superclass setup is returned unchanged, and nothing is formatted.
    if (temp == null) return null;

    user.out.println(1, method, "Enter method.");
    
    //-------------------------------------------------------------------
    // Set up strings used to label data elements and the elements trailer.
    //-------------------------------------------------------------------
    begLabel = "<tr><td>&nbsp;</td><th valign=\"top\" align=\"right\">" + defaultTextFont + "<i>";
    // header is built from the label strings as they stand at this point, so those strings must be
    // set first.
    endLabel = "</i></font></th><td valign=\"top\" align=\"left\">" + defaultTextFont;
    trailer = "</td></tr>";
    header = begLabel + endLabel;

    tempRecords.append("<table>");

    //-----------------------------------------------------------------
    // Format each record in the views Vector.
    //-----------------------------------------------------------------
    for (j=0; j < records.size(); ) {
      // These are cleared for each record. If a record has none of the title fields, title stays
      // null, because addMultiTitleBookMark then sets nothing.
      title  =  null;  author =  null;
      ISSN   =  null;  from   =  null;
      // Numbering starts at toprecno; for example, toprecno 11 with j 0, 1, 2 gives 11, 12, 13.
      tempRecords.append(formatRecord((DataDir) records.elementAt(j), toprecno+j));
      // Reset only after the record's text has been appended to tempRecords.
      fmtUtil.reset();
      j += 1;
    }
    
    tempRecords.append("</table>");

    // Remember the number following the last formatted record.
    user.put("currecno", toprecno+j);

    user.out.println(1, method, "Exit method.");
    return tempRecords.toString();
  }


  /**
    * Format a record in the Full Bibliographic style.
    * This is the setup logic for formatting a record.
   */
  private final String formatRecord(DataDir dir, int currecno) {
    boolean useLabel             = true;
    boolean useTrailer           = true;
    boolean createHotLink        = true;
    // Unlike the single-record full view, no holdings link is made when many records are shown
    // together.
    boolean dontCreateHoldingsHotLink=false;
    boolean useHTML              = true;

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
    addMultiTitleBookMark(dir, currecno, "245/1-2, 245/14, 245/16", "246/1, 246/2, 246/14, 246/16", "Title");

    //-------------------------------------------------------------------
    // Add the list of author(s) to the record.
    //-------------------------------------------------------------------
    addAuthor(dir, useLabel, useTrailer, createHotLink);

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
    // The holdings flag is false here, but the record number is still passed.
    addISSN(dir, useLabel, useTrailer, dontCreateHoldingsHotLink,currecno);
    addCODEN(dir, useLabel);
    addGovDocNo(dir, useLabel);
    addRecordType(dir, useLabel);
    addDocumentType(dir, useLabel);
    addDatabaseNo(dir, useLabel);
    addLibraries(dir, useLabel, useHTML);

   // This literal text follows every record's rows, and it names the currecno variable that
   // doFormat stores.
   fmtUtil.addText("<!-- &currecno++ -->");

   stopTime = System.currentTimeMillis();
   if (user.out.traceOn(8)) user.out.println("ArticleFull Time = " + Long.toString(stopTime-startTime));

   return fmtUtil.toString();
  }

  /**
   * Adds a table row with the record number, a bookmark link and the
   * labelled title of the record to the output buffer.
  **/
    protected final void addMultiTitleBookMark(DataDir dir, int recno, String fields, String fields2, String label) {
      // The title row is written only when a main or an alternate title field exists. Otherwise
      // the record has no numbered row.
      if (fmtUtil.fieldsExist(dir, fields) || fmtUtil.fieldsExist(dir, fields2)) {
        fmtUtil.addText("<tr><td valign=\"top\" align=\"left\">");
        // The bookmark offset is the loop index j, not recno; for example, toprecno 11 and j 0
        // show "11." with vectoroffset=0.
        addBookMark(recno, "&StyleTable.pages.bookmarkFromBrief;", "vectoroffset="+String.valueOf(j));
        fmtUtil.addText(defaultTextFont);
        fmtUtil.addText("<b>");
        fmtUtil.addText(String.valueOf(recno));
        fmtUtil.addText(". </td><th valign=\"top\" align=\"right\">");
        fmtUtil.addText("<i>");
        fmtUtil.addText(label);
        fmtUtil.addText("</i></b>");
        fmtUtil.addText(endLabel);

        // Fall back to the alternate title fields when the main ones are empty.
        title = fmtUtil.getFormattedFields(dir, fields);
        // The alternate fields are used only when the main fields format to an empty string.
        if (title.length() == 0) title = fmtUtil.getFormattedFields(dir, fields2);

        fmtUtil.addText(title);
        fmtUtil.addText(trailer);
      }
    }
}

/*
 * Formats each bibliographic record as plain text with wrapped lines rather than HTML. doFormat
 * runs the parent setup, switches the shared label, trailer and line-break strings to plain-text
 * values, then calls formatRecord for each record in the Vector and appends the results to
 * tempRecords. formatRecord builds one record in the recordData field: each element is written
 * into fmtUtil, handed to FormatBerUtil.splitLine with a width of 70 and a four-space indent, and
 * then fmtUtil is reset. fmtUtil must be empty at the start of each element, because splitLine
 * receives its whole content.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class formats records in the full catalog Bookmark format
 * as plain text with wrapped lines.
 *
 * @stereotype fmt
 *
 * @see has_a ORG.fenrotra.fmts.FormatBerUtil - a helper class used by all Formatters.
**/

public class MarcCatalogBookmarkFullFmt extends MarcCatalogFmt {

    /**
     * Width passed to FormatBerUtil.splitLine for every element of a record, together with
     * indentChars.
     */
    static final int lineLength = 70;
    static final String indentChars = "    ";
  
    /**
     * One buffer per instance that is reused for every record; formatRecord empties it before
     * building each record.
     */
    StringBuffer recordData = new StringBuffer();
    /**
    * Constructor
    **/
    public MarcCatalogBookmarkFullFmt() {
        super();
    }
  
  
    /**
    * Set up for in-depth processing of each record.
    *
    * @return A String containing the records as plain text.
    **/
    public String doFormat(Object userObject, Vector records) {
        String method = "MarcCatalogBookmarkFullFmt.doFormat()";
        //-----------------------------------------------------------------
        // Perform setup for this execution of the session.
        //-----------------------------------------------------------------  
        String temp = super.doFormat(userObject, records);
        
        // A null from the parent setup ends the call with null, so no record is formatted.
        if (temp == null) return null;
        
        //-----------------------------------------------------------------
        // Setup strings with layout-specific values.
        //-----------------------------------------------------------------
        begLabel     = "";
        // Each label is followed by ": " and each element ends with "\n", so every element starts
        // on its own line before it is wrapped.
        endLabel     = ": ";
        header    = "";
        trailer   = "\n";
        // Line breaks inside an element become a single space instead of an HTML tag.
        lineBreak = " ";
        // Turns off the helper's HTML diacritic handling, since the output is plain text and not
        // HTML.
        fmtUtil.doHtmlDiacritics = false;
        //-----------------------------------------------------------------
        // Format all entries in the views Vector.
        //-----------------------------------------------------------------
        Enumeration ee = records.elements();
        // An empty Vector skips the loop and returns whatever tempRecords already holds after the
        // parent setup.
        while (ee.hasMoreElements()) {
            tempRecords.append(formatRecord((DataDir)ee.nextElement()));    
            // Clears the helper so that the next record does not start with leftover text from
            // this one.
            fmtUtil.reset();  // Prepare for the next record.
        }
        
        return tempRecords.toString();
    }
  

  /**
    * Format all fields in the catalog format.
    * This is called for each individual record.
   */
  private final String formatRecord(DataDir dir) {
    boolean      useLabel             = true;
    boolean      useTrailer           = true;
    // Hot links are switched off because plain text cannot carry hyperlinks.
    boolean      dontCreateHotLink    = false;
    boolean      dontCreateHoldingsHotLink = false;

    // recordData is a field, so without this reset each record would repeat the text of every
    // record before it.
    recordData.setLength(0);
    //-----------------------------------------------------------------
    // Add the title to the buffer of formatted fields.
    //-----------------------------------------------------------------
     if (fmtUtil.fieldsExist(dir, "245, 130")) {
        fmtUtil.addText("Title: ");
        title = fmtUtil.getFormattedFields(dir,"245/1-3, 245/8, 245/11, 245/14, 245/16, 245/19, 245/6-7");
        if (title.length()==0) title = fmtUtil.getFormattedFields(dir, "130/*");
        fmtUtil.addText(title);
        fmtUtil.addText(trailer);
        // The title is wrapped separately, and the reset that follows keeps it out of the next
        // element's text.
        recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
        fmtUtil.reset();
    }

    //-----------------------------------------------------------------
    // Each element is formatted on its own and wrapped before being
    // appended to the record.
    //-----------------------------------------------------------------

    addUniformTitle(dir, useLabel);
    // Every element follows the same wrap-then-reset pattern. If an add method writes nothing,
    // splitLine receives the empty helper output.
    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
    fmtUtil.reset();

    addAlternateTitle(dir, useLabel);
    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
    fmtUtil.reset();
    
    addAuthor(dir, useLabel, useTrailer, dontCreateHotLink);
    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
    fmtUtil.reset();

    addConference(dir, useLabel, useTrailer, dontCreateHotLink);
    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
    fmtUtil.reset();
    
    addEdition(dir, useLabel);
    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
    fmtUtil.reset();

    addPublication(dir, useLabel, useTrailer);
    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
    fmtUtil.reset();


    addPhysDesc(dir, useLabel);
    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
    fmtUtil.reset();
    
    addFrequency(dir, useLabel);
    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
    fmtUtil.reset();
    
    addPublicationDates(dir, useLabel, useTrailer);
    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
    fmtUtil.reset();

    addSeries(dir, useLabel);
    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
    fmtUtil.reset();

    addContents(dir, useLabel);
    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
    fmtUtil.reset();

    addAbstract(dir, useLabel);
    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
    fmtUtil.reset();

    addPerformers(dir, useLabel);
    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
    fmtUtil.reset();

    addPersonsAsSubjects(dir, useLabel, dontCreateHotLink);
    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
    fmtUtil.reset();

    addOrganizationsAsSubjects(dir, useLabel, dontCreateHotLink);
    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
    fmtUtil.reset();

    addUniformTitleAsSubject(dir, useLabel, dontCreateHotLink);
    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
    fmtUtil.reset();

    addSubjectHeadings(dir, useLabel, dontCreateHotLink);
    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
    fmtUtil.reset();

    addDescriptors(dir, useLabel, dontCreateHotLink);
    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
    fmtUtil.reset();

    addOtherNotes(dir, useLabel);
    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
    fmtUtil.reset();


    addISBN(dir, useLabel, useTrailer);
    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
    fmtUtil.reset();

    addISSN(dir, useLabel, useTrailer);
    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
    fmtUtil.reset();

    //-----------------------------------------------------------------
    // Add the libraries and the holdings for the record.
    //-----------------------------------------------------------------
    addLibraries(dir, useLabel);
    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
    fmtUtil.reset();


    // Holdings are formatted with a newline and ten spaces as the first argument, so each holding
    // starts on its own indented line before the text is wrapped again.
    addHoldings(dir, "\n          ", "", "");
    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(), lineLength, indentChars));
    fmtUtil.reset();

    //-----------------------------------------------------------------
    // Convert all of the formatted fields into a string and return
    // it back to our caller.
    //-----------------------------------------------------------------
    recordData.append("\n");
    // The trailing newline appended just before this separates this record from the next one in
    // the text that doFormat joins together.
    return recordData.toString();
  }
}

/*
 * Formats MARC article records as wrapped plain text rather than HTML. doFormat switches the
 * labels and trailer to plain-text values and turns off HTML diacritics, then appends
 * formatRecord's output for each record, resetting fmtUtil between records. formatRecord builds
 * each section (title, then the inherited add* methods) in fmtUtil, one at a time. It wraps each
 * section with FormatBerUtil.splitLine, appends it to recordData, and resets fmtUtil. The order of
 * the calls is the order of the sections in the output, and each reset keeps one section's text
 * out of the next.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Formats MARC article records as plain text bookmarks.
 */
public class MarcArticleBookmarkFullFmt extends MarcArticleFmt {
    // line length used for wrapping
    final static int lineLength = 70;
    /**
     * Passed to splitLine with lineLength for every section, so all sections wrap the same way.
     */
    final static String indentChars = "    ";

    /**
     * This buffer is shared across records; formatRecord clears it at the start of each call.
     */
    StringBuffer recordData = new StringBuffer();

    /**
     * Constructs a default MarcArticleBookmarkFullFmt object.
     */
    public MarcArticleBookmarkFullFmt () {
	super ();
    } 

    /**
     * Main function of this Formatter class, called by the WebZ kernel.
     * @param   userObject      WebZ user information.
     * @param   records Vector of the MARC records that we're to format.
     * @return  The constructed output.
     */
    public String doFormat(Object userObject, Vector records) {
      if(super.doFormat(userObject, records) == null)
          return null;
        // The label values are plain text: an empty opening label, ": " after a label, and a
        // newline trailer that ends the title line.
        begLabel = "";
        endLabel = ": ";
        header = "";
        trailer = "\n";
	
	// Output is plain text, so diacritics must not be turned into HTML entities.
	fmtUtil.doHtmlDiacritics = false;
	
	Enumeration ee = records.elements();
	while( ee.hasMoreElements() ) {
	    DataDir rec = (DataDir)ee.nextElement();   // a record
	    tempRecords.append(formatRecord(rec));
	    // The reset keeps the last section of one record from appearing again at the start of the
	    // next.
	    fmtUtil.reset();
	}
	return tempRecords.toString();
    }

    /**
     * Formats a MARC record as plain text, wrapping each part at lineLength.
     * 
     * @param  marcrec  A physical record in MARC format 
     * @return A nicely formatted version of the MARC dir,
     *         a String.
     */
    private final String formatRecord(DataDir marcrec) {
	// These flags are passed by position to the inherited add* methods; the two "dont" flags are
	// false.
	boolean useLabelingKeys = true;
	boolean useTrailingKeys = true;
	boolean dontCreateHotLinks = false;
	boolean dontUseHTML = false;
        // Clearing the buffer stops the previous record's text from being returned again.
        recordData.setLength(0);
        
	// A title is written only when field 245 or 246 exists.
	if(fmtUtil.fieldsExist(marcrec,"245, 246")) {
	    fmtUtil.addText("Title: ");
            title = fmtUtil.getFormattedFields(marcrec,
					   "245/1-2, 245/14, 245/16");
	    // If the 245 subfields give an empty string, the title comes from the 246 subfields
	    // instead.
	    if(title.length() == 0)
		title = fmtUtil.getFormattedFields(marcrec,
						   "246/1, 246/2, 246/14, 246/16");
	    fmtUtil.addText(title);
	    fmtUtil.addText(trailer);
	    // The title is wrapped at 70 characters and flushed before the author section starts in
	    // the same buffer.
	    recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
		lineLength, indentChars));
	    fmtUtil.reset();
	}
	// Every section below follows the same pattern: fill fmtUtil, wrap it into recordData, then
	// reset it.
	addAuthor(marcrec, useLabelingKeys, useTrailingKeys, 
		  dontCreateHotLinks);
	recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
	    lineLength, indentChars));
	// Without this reset the author text would be wrapped and appended a second time with the
	// organization section.
	fmtUtil.reset();
	addOrganization(marcrec, useLabelingKeys);
	recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
	    lineLength, indentChars));
	fmtUtil.reset();
	addMeeting(marcrec, useLabelingKeys);
	recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
	    lineLength, indentChars));
	fmtUtil.reset();
	addFrom(marcrec, useLabelingKeys);
	recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
	    lineLength, indentChars));
	fmtUtil.reset();
	addPublisher(marcrec, useLabelingKeys);
	recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
	    lineLength, indentChars));
	fmtUtil.reset();
	addYear(marcrec, useLabelingKeys, useTrailingKeys);
	recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
	    lineLength, indentChars));
	fmtUtil.reset();
	addIncludes(marcrec, useLabelingKeys);
	recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
	    lineLength, indentChars));
	fmtUtil.reset();
	addAbstract(marcrec, useLabelingKeys);
	recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
	    lineLength, indentChars));
	fmtUtil.reset();
	addSubjects(marcrec, useLabelingKeys, dontCreateHotLinks);
	recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
	    lineLength, indentChars));
	fmtUtil.reset();
	addCountry(marcrec, useLabelingKeys);
	recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
	    lineLength, indentChars));
	fmtUtil.reset();
	addNotes(marcrec);
	recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
	    lineLength, indentChars));
	fmtUtil.reset();
	addLanguage(marcrec, useLabelingKeys);
	recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
	    lineLength, indentChars));
	fmtUtil.reset();
	addISBN(marcrec, useLabelingKeys, useTrailingKeys);
	recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
	    lineLength, indentChars));
	fmtUtil.reset();
	// The trailing 0 is passed through unchanged to the inherited addISSN.
	addISSN(marcrec, useLabelingKeys, useTrailingKeys, 
		dontCreateHotLinks, 0);
	recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
	    lineLength, indentChars));
	fmtUtil.reset();
	addCODEN(marcrec,  useLabelingKeys);
	recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
	    lineLength, indentChars));
	fmtUtil.reset();
	addGovDocNo(marcrec, useLabelingKeys);
	recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
	    lineLength, indentChars));
	fmtUtil.reset();
	addRecordType(marcrec, useLabelingKeys);
	recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
	    lineLength, indentChars));
	fmtUtil.reset();
	addDocumentType(marcrec, useLabelingKeys);
	recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
	    lineLength, indentChars));
	fmtUtil.reset();
	addDatabaseNo(marcrec, useLabelingKeys);
	recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
	    lineLength, indentChars));
	fmtUtil.reset();
	// addLibraries gets dontUseHTML (false) as its third argument, as the flag stands.
	addLibraries(marcrec, useLabelingKeys, dontUseHTML);
	recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
	    lineLength, indentChars));
        fmtUtil.reset();
        // The extra newline leaves a blank line between records in the combined output.
        recordData.append("\n");
        return recordData.toString();
    } //  end of formatRecord()
}

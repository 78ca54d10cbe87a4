/*
 * Renders MARC records as plain text, one labelled block per field, wrapped by
 * FormatBerUtil.splitLine at 70 columns with a four-space indent string. doFormat lets the parent
 * run first, then switches the label and trailer settings to plain text, turns off HTML
 * diacritics, and appends each record's text to tempRecords. formatRecord calls the add* helpers
 * in a fixed order. Each helper writes into the shared fmtUtil buffer, and that buffer is then
 * wrapped, appended to recordData and reset before the next helper, so wrapping applies to each
 * field separately. A blank line ends every record.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;

import java.util.Enumeration;
import java.util.Vector;

public class MarcPapersFrstBookmarkFullFmt extends MarcArticleFmt {

    /**
     * Width handed to splitLine for every field block that formatRecord wraps.
     */
    final static int lineLength = 70;
    /**
     * Indent string handed to splitLine together with lineLength for each wrapped block.
     */
    final static String indentChars = "    ";
    /**
     * Per-instance buffer for one record's text. formatRecord empties it on entry and returns a
     * String copy of it, so each call starts from nothing.
     */
    StringBuffer recordData = new StringBuffer();

    public String doFormat(Object userObject, Vector records) {
        final String method = "MarcPapersFrstBookmarkFullFmt.doFormat()";

        // A null from the parent's doFormat is returned as is, and no record is formatted.
        if (super.doFormat(userObject, records) == null) {
            return null;
        }

        // Plain-text settings: no opening markup before a label, ": " after it, and a newline as
        // the trailer that each helper appends after its field.
        begLabel = "";
        endLabel = ": ";
        header = "";
        trailer = "\n";

        // Output is plain text, so fmtUtil is told not to convert diacritics into HTML form.
        fmtUtil.doHtmlDiacritics = false;

        // Each record's text goes onto tempRecords. fmtUtil is reset after every record so nothing
        // left in it carries into the next one.
        for (Enumeration ee = records.elements(); ee.hasMoreElements(); ) {
            tempRecords.append(formatRecord((DataDir)ee.nextElement()));
            fmtUtil.reset();
        }

        return tempRecords.toString();
    } // doFormat

    /**
     * Builds one record's text by running each field helper in turn. After every helper, whatever
     * it wrote to fmtUtil is wrapped by splitLine, appended to recordData, and cleared with reset.
     */
    private final String formatRecord(DataDir dir) {

        // These flags name the boolean arguments of the helper calls. The two "dont" hot-link
        // flags and dontUseHTML are false, so the subject, author, ISSN and libraries helpers are
        // asked for no links and no HTML.
        boolean useLabel = true,
                dontUseHTML = false,
                useTrailer = true,
                dontCreateHotLink = false,
                dontCreateHoldingsHotLink = false;

        // Drops the previous record's text, since recordData is a field that outlives each call.
        recordData.setLength(0);

        // The Title block is written when a 245 or a 246 field exists. Unlike the other blocks, it
        // adds its label text directly rather than through a helper.
        if (fmtUtil.fieldsExist(dir, "245, 246")) {
            fmtUtil.addText("Title: ");
            title = fmtUtil.getFormattedFields(dir,
                    "245/1-2, 245/14, 245/16");
            // Fallback: if the 245 subfields produce an empty string, as in a record that has only
            // a 246, the 246 subfields 1, 2, 14 and 16 are used instead.
            if (title.length() == 0) {
                title = fmtUtil.getFormattedFields(dir,
                        "246/1, 246/2, 246/14, 246/16");
            }
            fmtUtil.addText(title);
            // The newline trailer goes in before wrapping, so the block ends on its own line.
            fmtUtil.addText(trailer);
            recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
                                                      lineLength,
                                                      indentChars));
            // Without this reset the title text would still be in fmtUtil and would be wrapped and
            // appended again with the author block.
            fmtUtil.reset();
        }

        // Every block from here on repeats the same three steps: the helper writes into fmtUtil,
        // the text is wrapped onto recordData, and fmtUtil is reset.
        addAuthor(dir, useLabel, useTrailer, dontCreateHotLink);
        recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
                                                  lineLength,
                                                  indentChars));
        fmtUtil.reset();

        addOrganization(dir, useLabel);
        recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
                                                  lineLength,
                                                  indentChars));
        fmtUtil.reset();

        addThisMeeting(dir, useLabel);
        recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
                                                  lineLength,
                                                  indentChars));
        fmtUtil.reset();

        addThisFrom(dir, useLabel);
        recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
                                                  lineLength,
                                                  indentChars));
        fmtUtil.reset();

        addPublisher(dir, useLabel);
        recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
                                                  lineLength,
                                                  indentChars));
        fmtUtil.reset();

        addYear(dir, useLabel, useTrailer);
        recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
                                                  lineLength,
                                                  indentChars));
        fmtUtil.reset();

        addIncludes(dir, useLabel);
        recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
                                                  lineLength,
                                                  indentChars));
        fmtUtil.reset();

        addAbstract(dir, useLabel);
        recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
                                                  lineLength,
                                                  indentChars));
        fmtUtil.reset();

        addSubjects(dir, useLabel, dontCreateHotLink);
        recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
                                                  lineLength,
                                                  indentChars));
        fmtUtil.reset();

        addCountry(dir, useLabel);
        recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
                                                  lineLength,
                                                  indentChars));
        fmtUtil.reset();

        addNotes(dir);
        recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
                                                  lineLength,
                                                  indentChars));
        fmtUtil.reset();

        addLanguage(dir, useLabel);
        recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
                                                  lineLength,
                                                  indentChars));
        fmtUtil.reset();

        addISBN(dir, useLabel, useTrailer);
        recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
                                                  lineLength,
                                                  indentChars));
        fmtUtil.reset();

        // The ISSN block gets no holdings hot link, and 0 is passed as the record number.
        addISSN(dir, useLabel, useTrailer, dontCreateHoldingsHotLink, 0);
        recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
                                                  lineLength,
                                                  indentChars));
        fmtUtil.reset();

        addCODEN(dir, useLabel);
        recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
                                                  lineLength,
                                                  indentChars));
        fmtUtil.reset();

        addGovDocNo(dir, useLabel);
        recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
                                                  lineLength,
                                                  indentChars));
        fmtUtil.reset();

        addRecordType(dir, useLabel);
        recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
                                                  lineLength,
                                                  indentChars));
        fmtUtil.reset();

        addDocumentType(dir, useLabel);
        recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
                                                  lineLength,
                                                  indentChars));
        fmtUtil.reset();

        addDatabaseNo(dir, useLabel);
        recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
                                                  lineLength,
                                                  indentChars));
        fmtUtil.reset();

        // Libraries field:

        addLibraries(dir, useLabel, dontUseHTML);
        recordData.append(FormatBerUtil.splitLine(fmtUtil.toString(),
                                                  lineLength,
                                                  indentChars));
        fmtUtil.reset();

        // An extra newline leaves a blank line between records in tempRecords.
        recordData.append("\n");

        return recordData.toString();
    } // formatRecord

    /**
     * Writes the "Meeting" block only when the record has a 773 field: an optional label, then 773
     * subfields 19 and 1, then the trailer.
     */
    protected final void addThisMeeting(DataDir dir, boolean useLabel) {
        String thisMeetingTags = "773";
        String thisMeetingFields = "773";
        String thisMeetingSubfields = "19,1";
        if (fmtUtil.fieldsExist(dir, thisMeetingTags)) {
            if (useLabel) fmtUtil.addText(labelMaker("Meeting"));
            fmtUtil.addSubfieldsFromFields("",
                                           "",
                                           dir,
                                           thisMeetingFields,
                                           thisMeetingSubfields);
            fmtUtil.addText(trailer);
        }
    } // addThisMeeting

    /**
     * Writes the "From" block from the same 773 field, using subfields 20, 4 and 7. Like
     * addThisMeeting, it writes nothing when no 773 exists.
     */
    protected final void addThisFrom(DataDir dir, boolean useLabel) {
        String thisFromTags = "773";
        String thisFromFields = "773";
        String thisFromSubfields = "20,4,7";
        if (fmtUtil.fieldsExist(dir, thisFromTags)) {
            if (useLabel) fmtUtil.addText(labelMaker("From"));
            fmtUtil.addSubfieldsFromFields("",
                                           "",
                                           dir,
                                           thisFromFields,
                                           thisFromSubfields);
            fmtUtil.addText(trailer);
        }
    } // addThisFrom
} // MarcPapersFrstBookmarkFullFmt

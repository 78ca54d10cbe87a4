/*
 * Renders a page of records as HTML table rows. Records are numbered from toprecno, and the number
 * after the last one is stored in user under "currecno". doFormat prepares through the parent's
 * init and wraps every record in one table. formatRecord runs the field helpers into the shared
 * fmtUtil buffer, which doFormat resets after each record. addMultiTitleBookMark builds the title
 * row itself from the bookmark, the record number, the label and the title text. It reads the loop
 * index j that doFormat leaves in the field, so it must be called while that loop is running.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;

import java.util.Vector;

public class MarcPapersFrstMultiFullFmt extends MarcArticleFmt {

    public String doFormat(Object userObject, Vector records) {
        String method = "MarcPapersFrstMultiFullFmt.doFormat()";

        // Preparation goes through super.init rather than the parent's doFormat. A null result
        // ends the call with null.
        if (super.init(userObject, records) == null)
            return null;

        user.out.println(1, method, "Enter method.");

        begLabel = new StringBuilder("<tr><td>&nbsp;</td>" +
                "<th valign=\"top\" align=\"right\">")
                .append(defaultTextFont)
                .append("<i>").toString();

        endLabel = new StringBuilder("</i></font></th>" +
                "<td valign=\"top\" align=\"left\">")
                .append(defaultTextFont)
                .toString();

        // The trailer closes the value cell and its row after each field.
        trailer = "</td></tr>";

        tempRecords.append("<table>");

        DataDir dir;
        // j is a field rather than a local, because addMultiTitleBookMark reads it to build
        // vectoroffset for the current record.
        for (j = 0; j < records.size(); j++) {
            title = null;
            author = null;
            ISSN = null;
            from = null;

            dir = (DataDir)records.elementAt(j);
            // Example: with toprecno 21, the fourth record (j = 3) is numbered 24.
            tempRecords.append(formatRecord(dir, toprecno + j));
            fmtUtil.reset();
        } // for

        tempRecords.append("</table>");

        // When the loop ends, j equals records.size(), so the stored value is one past the last
        // number shown. For example, toprecno 21 with 10 records stores 31.
        user.put("currecno",toprecno + j);
        user.out.println(1, method, "Exit method.");

        return tempRecords.toString();
    } // doFormat

    /**
     * Writes every row of one record into fmtUtil, starting with the numbered title row and ending
     * with a marker comment.
     */
    private final String formatRecord(DataDir dir, int currecno) {
        long startTime = System.currentTimeMillis();
        final boolean useLabel = true;
        final boolean useTrailer = true;
        final boolean useHTML = true;
        final boolean dontUseLabel = false;
        final boolean createHotLink = true;
        final boolean createHoldingsHotLink = true;
        final boolean dontCreateHoldingsHotLink = false;

        if (user.out.traceOn(64))
            user.out.println(new StringBuilder("Input MarcDir:\n").append(dir).toString());

        addMultiTitleBookMark(dir,
                currecno,
                "245/1-2, 245/14, 245/16",
                "246/1, 246/2, 246/14, 246/16",
                "Title");
        addAuthor(dir, useLabel, useTrailer, createHotLink);
        addOrganization(dir, useLabel);
        addThisMeeting(dir, useLabel);
        addThisFrom(dir, useLabel);
        addPublisher(dir, useLabel);
        addYear(dir, useLabel, useTrailer);
        addIncludes(dir, useLabel);
        addAbstract(dir, useLabel);
        addSubjects(dir, useLabel, createHotLink);
        addCountry(dir, useLabel);
        addNotes(dir);
        addLanguage(dir, useLabel);
        addISBN(dir, useLabel, useTrailer);
        // The ISSN helper gets no holdings hot link here, but it does get the record number.
        addISSN(dir, useLabel, useTrailer, dontCreateHoldingsHotLink, currecno);
        addCODEN(dir, useLabel);
        addGovDocNo(dir, useLabel);
        addRecordType(dir, useLabel);
        addDocumentType(dir, useLabel);
        addDatabaseNo(dir, useLabel);
        addLibraries(dir, useLabel, useHTML);
        // This literal HTML comment is appended after every record. Nothing here expands or reads
        // it.
        fmtUtil.addText("<!-- &currecno++ -->");

        long stopTime = System.currentTimeMillis();
        if (user.out.traceOn(8))
            user.out.println(new StringBuilder("ArticleFull Time = ").append(Long.toString(stopTime - startTime)).toString());

        return fmtUtil.toString();
    } // formatRecord

    /**
     * The title row is written only when some of the primary or fallback title fields exist. It
     * holds a left cell with the bookmark and the bold record number, then the italic label and
     * the title value.
     */
    protected final void addMultiTitleBookMark(DataDir dir,
                                               int currecno,
                                               String fields,
                                               String fields2,
                                               String label) {
        // Both lists are joined with ", ", so the row appears if either the 245 fields or the 246
        // fields are present.
        if (fmtUtil.fieldsExist(dir, new StringBuilder(String.valueOf(fields))
                .append(", ").append(fields2).toString())) {

            fmtUtil.addText("<tr><td valign=\"top\" align=\"left\">");

            // The bookmark's extra parameter carries vectoroffset=j, the zero-based position in
            // records. The third record, for example, gets vectoroffset=2, whatever its display
            // number is.
            addBookMark(currecno,
                    "&StyleTable.pages.bookmarkFromBrief;",
                    new StringBuilder("vectoroffset=")
                            .append(String.valueOf(j)).toString());

            fmtUtil.addText(defaultTextFont);
            fmtUtil.addText("<b>");
            // The visible number is currecno followed by ". ", for example "24. ".
            fmtUtil.addText(String.valueOf(currecno));
            fmtUtil.addText(". </td>");

            fmtUtil.addText("<th valign=\"top\" align=\"right\">");

            fmtUtil.addText("<i>");
            fmtUtil.addText(label);
            fmtUtil.addText("</i></b>");
            // endLabel opens the value cell with defaultTextFont, and the title text follows it.
            fmtUtil.addText(endLabel);

            title = fmtUtil.getFormattedFields(dir, fields);

            // If the primary fields give an empty string, the fallback list supplies the title.
            if (title.length() == 0)
                title = fmtUtil.getFormattedFields(dir, fields2);

            fmtUtil.addText(title);

            fmtUtil.addText(trailer);
        } // if
    } // addMultiTitleBookMark

    /**
     * Adds the "Meeting" row from 773 subfields 19 and 1. Nothing is added when no 773 field
     * exists.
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
     * Adds the "From" row from 773 subfields 20, 4 and 7. Nothing is added when no 773 field
     * exists.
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
} // MarcPapersFrstMultiFullFmt

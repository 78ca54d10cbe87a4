/*
 * Renders records as rows of a single HTML table. doFormat builds begLabel and endLabel so that
 * each label sits in a right-aligned italic header cell and its value in a left-aligned cell. It
 * then formats every record into the shared fmtUtil buffer and resets that buffer between records.
 * formatRecord runs the field helpers in a fixed order without resetting between them, so a whole
 * record builds up in fmtUtil and is returned in one piece. The title row is a bookmark numbered
 * from fullrecno. Trace levels 64 and 8 log the input directory and the time each record takes.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;

import java.util.Vector;

public class MarcPapersFrstFullFmt extends MarcArticleFmt {

    public String doFormat(Object userObject, Vector records) {
        String method = "MarcPapersFrstFullFmt.doFormat()";

        // A null from the parent aborts before any markup is built.
        if (super.doFormat(userObject, records) == null) return null;

        user.out.println(1, method, "Enter method.");

        begLabel = new StringBuilder(
                "\n<tr><td>&nbsp;</td>\n" +
                        "<th valign=\"top\" align=\"right\">")
                .append(defaultTextFont)
                .append("<i>").toString();

        endLabel = new StringBuilder("</i></font></th>\n" +
                "<td valign=\"top\" align=\"left\">")
                .append(defaultTextFont)
                .toString();

        // header is an empty label cell: begLabel followed directly by endLabel.
        header = begLabel + endLabel;
        trailer = "</td></tr>";

        tempRecords.append("<table>");

        DataDir dir;
        // title, author, ISSN and from are cleared before each record so none of them keeps the
        // previous record's value.
        for (j = 0; j < records.size(); j++) {

            title = null;
            author = null;
            ISSN = null;
            from = null;

            dir = (DataDir)records.elementAt(j);
            // The number passed on is fullrecno + j. For example, with fullrecno 11, the third
            // record (j = 2) is numbered 13.
            tempRecords.append(formatRecord(dir, fullrecno + j));
            fmtUtil.reset();
        } // for

        tempRecords.append("</table>");

        user.out.println(1, method, "Exit method.");

        return tempRecords.toString();
    } // doFormat

    /**
     * Builds one record's rows in fmtUtil. doFormat resets the buffer afterwards, so the returned
     * string holds only this record.
     */
    private final String formatRecord(DataDir dir, int whichRecord) {
        long startTime = System.currentTimeMillis();
        boolean useLabel = true;
        boolean useTrailer = true;
        boolean dontUseLabel = false;
        boolean createHotLink = true;
        boolean createHoldingsHotLink = true;
        boolean useHTML = true;

        if (user.out.traceOn(64))
            user.out.println(new StringBuilder("Input MarcDir:\n").append(dir).toString());

        // The title row takes the 245 subfields, or the 246 subfields if the 245 ones give
        // nothing, labelled "Title" and tied to whichRecord.
        addTitleBookMark(dir,
                whichRecord,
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
        // The ISSN helper is asked for a holdings hot link and is given this record's number.
        addISSN(dir, useLabel, useTrailer, createHoldingsHotLink, whichRecord);
        addCODEN(dir, useLabel);
        addGovDocNo(dir, useLabel);
        addRecordType(dir, useLabel);
        addDocumentType(dir, useLabel);
        addDatabaseNo(dir, useLabel);
        addLibraries(dir, useLabel, useHTML);

        // The elapsed milliseconds are logged only when trace level 8 is on.
        long stopTime = System.currentTimeMillis();
        if (user.out.traceOn(8))
            user.out.println(new StringBuilder("ArticleFull Time = ").append(Long.toString(stopTime - startTime)).toString());

        return fmtUtil.toString();
    } // formatRecord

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
} // MarcPapersFrstFullFmt

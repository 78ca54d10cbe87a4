package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;

import java.util.Vector;

/**
 *  Formats several full OVID article records on one page as an HTML table.
 */
public class MarcOvidMultiFullFmt extends MarcArticleFmt {

    /**
     *  This is the main method. It accepts a user object and
     *  a list of records. A single HTML page is returned.
     *
     * @param  userObject  the user object
     * @param  records     the records to format
     * @return             the formatted page, or null if processing should stop
     */
    @Override
    public String doFormat(Object userObject, Vector records) {
        String method = "MarcOvidMultiFullFmt.doFormat()";

        // Unlike MarcOvidFullFmt, this calls the base init rather than doFormat. A null return
        // means stop.
        if (super.init(userObject, records) == null) {
            return null;
        }

        user.out.println(1, method, "Enter method.");

        begLabel = "<tr><td>&nbsp;</td><th valign=\"top\" align=\"right\">" + defaultTextFont + "<i>";
        endLabel = "</i></font></th><td valign=\"top\" align=\"left\">" + defaultTextFont;
        trailer = "</td></tr>";

        tempRecords.append("<table>");

        // j is the inherited loop field. addMultiTitleBookMark reads it as the record's position
        // in records.
        for (j = 0; j < records.size(); j++) {
            // These are cleared per record so a title or ISSN never carries over to the next
            // record.
            title = null;
            author = null;
            ISSN = null;
            from = null;

            // Displayed numbers start at toprecno. For example, toprecno 11 gives 11, 12 and so
            // on.
            tempRecords.append(formatRecord((DataDir) records.elementAt(j), toprecno + j));
            fmtUtil.reset();
        }

        tempRecords.append("</table>");

        // After the loop, j equals records.size(), so this is the number after the last one shown.
        // For example, toprecno 11 with 10 records stores 21.
        user.put("currecno", toprecno + j);

        user.out.println(1, method, "Exit method.");

        return tempRecords.toString();

    }

    /**
     *  Formats the fields of a single record.
     *
     * @return   the formatted record
     */
    private final String formatRecord(DataDir dir, int currecno) {
        long startTime = System.currentTimeMillis();
        boolean useLabel = true;
        boolean useTrailer = true;
        boolean dontUseLabel = false;
        boolean createHotLink = true;
        boolean dontcreateHotLink = false;
        boolean createHoldingsHotLink = true;
        boolean dontCreateHoldingsHotLink = false;
        boolean useHTML = true;

        if (user.out.traceOn(64)) {
            user.out.println("Input MarcDir:\n" + dir);
        }

        addMultiTitleBookMark(dir, currecno, "245/1-2, 245/14, 245/16", "246/1, 246/2, 246/14, 246/16", "Title");
        addAuthor(dir, useLabel, useTrailer, dontcreateHotLink);
        addOrganization(dir, useLabel);
        addMeeting(dir, useLabel);
        addFrom(dir, useLabel);
        addPublisher(dir, useLabel);

        addYear(dir, useLabel, useTrailer);
        addIncludes(dir, useLabel);
        addAbstract(dir, useLabel);
        addSubjects(dir, useLabel, dontcreateHotLink);
        addCountry(dir, useLabel);
        addNotes(dir);
        addLanguage(dir, useLabel);
        addISBN(dir, useLabel, useTrailer);
        // No holdings link is made here, unlike the single full record.
        addISSN(dir, useLabel, useTrailer, dontCreateHoldingsHotLink, currecno);
        addCODEN(dir, useLabel);
        addGovDocNo(dir, useLabel);

        addRecordType(dir, useLabel);
        addDocumentType(dir, useLabel);
        addDatabaseNo(dir, useLabel);

        addLibraries(dir, useLabel, useHTML);

        // This marker is emitted once per record, after all its rows.
        fmtUtil.addText("<!-- &currecno++ -->");

        long stopTime = System.currentTimeMillis();

        if (user.out.traceOn(8)) {
            user.out.println("ArticleFull Time = " + Long.toString(stopTime - startTime));
        }

        return fmtUtil.toString();
    }

    /**
     * Writes the title row with a bookmark and the displayed record number.
     */
    protected final void addMultiTitleBookMark(DataDir dir, int currecno, String fields, String fields2, String label) {
        // Only emit the title row when any of the title fields is present.
        if (fmtUtil.fieldsExist(dir, new StringBuffer(String.valueOf(fields)).append(", ").append(fields2).toString())) {

            fmtUtil.addText("<tr><td valign=\"top\" align=\"left\">");
            // The offset is j, the position in records, not currecno. For example, toprecno 11 and
            // j 0 give number 11 with vectoroffset=0.
            addBookMark(currecno, "&StyleTable.pages.bookmarkFromBrief;", "vectoroffset=".concat(String.valueOf(j)));

            fmtUtil.addText(defaultTextFont);
            fmtUtil.addText("<b>");
            fmtUtil.addText(String.valueOf(currecno));
            fmtUtil.addText(". </td><th valign=\"top\" align=\"right\">");
            fmtUtil.addText("<i>");
            fmtUtil.addText(label);
            fmtUtil.addText("</i></b>");
            fmtUtil.addText(endLabel);
            // title is kept in the inherited field, which doFormat clears before each record.
            title = fmtUtil.getFormattedFields(dir, fields);

            // Fall back to the alternate title fields.
            if (title.length() == 0) {
                // fields2 is used only when fields gives no text. If both are empty, the row is
                // still written with an empty value.
                title = fmtUtil.getFormattedFields(dir, fields2);
            }

            fmtUtil.addText(title);
            fmtUtil.addText(trailer);
        }
    }
}

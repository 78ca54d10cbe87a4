package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;

import java.util.Vector;

/**
 *  Formats full OVID article records as an HTML table.
 */
public class MarcOvidFullFmt extends MarcArticleFmt {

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
        String method = "MarcOvidFullFmt.doFormat()";

        // A null from MarcArticleFmt means processing should stop.
        if (super.doFormat(userObject, records) == null) {
            return null;
        }

        user.out.println(1, method, "Enter method.");

        // These replace the inherited labels. Rows get an empty first cell and a right-aligned
        // label cell.
        begLabel = new StringBuffer("\n<tr><td>&nbsp;</td>\n<th valign=\"top\" align=\"right\">").append(defaultTextFont).append("<i>").toString();
        endLabel = new StringBuffer("</i></font></th>\n<td valign=\"top\" align=\"left\">").append(defaultTextFont).toString();
        // header is a row opening with no label text between the label tags.
        header = begLabel + endLabel;
        trailer = "</td></tr>";

        // All records share one table, so each record must emit only table rows.
        tempRecords.append("<table>");

        for (j = 0; j < records.size(); j++) {
            // These per-record fields are cleared so that one record's values never carry into the
            // next.
            title = null;
            author = null;
            ISSN = null;
            from = null;

            // The record number is offset by the inherited fullrecno. For example, fullrecno 5 and
            // j 0 give record 5. The parameter shadows that field.
            tempRecords.append(formatRecord((DataDir) records.elementAt(j), fullrecno + j));
            fmtUtil.reset();
        }

        tempRecords.append("</table>");
        user.out.println(1, method, "Exit method.");

        return tempRecords.toString();
    }


    /**
     *  Formats the fields of a single record.
     *
     * @return   the formatted record
     */
    private final String formatRecord(DataDir dir, int fullrecno) {
        long startTime = System.currentTimeMillis();
        boolean useLabel = true;
        boolean useTrailer = true;
        boolean dontUseLabel = false;
        boolean createHotLink = true;
        boolean dontcreateHotLink = false;
        boolean createHoldingsHotLink = true;
        boolean useHTML = true;

        // At trace level 64 the whole input record is dumped.
        if (user.out.traceOn(64)) {
            user.out.println("Input MarcDir:\n" + dir);
        }

        // The order of these calls is the order of rows in the table.
        addTitleBookMark(dir, fullrecno, "245/1-2, 245/14, 245/16", "246/1, 246/2, 246/14, 246/16", "Title");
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
        addISSN(dir, useLabel, useTrailer, createHoldingsHotLink, fullrecno);

        addCODEN(dir, useLabel);
        addGovDocNo(dir, useLabel);

        addRecordType(dir, useLabel);
        addDocumentType(dir, useLabel);
        addDatabaseNo(dir, useLabel);

        addLibraries(dir, useLabel, useHTML);

        long stopTime = System.currentTimeMillis();

        // The elapsed time is logged only at trace level 8.
        if (user.out.traceOn(8)) {
            user.out.println("ArticleFull Time = " + Long.toString(stopTime - startTime));
        }

        return fmtUtil.toString();
    }
}

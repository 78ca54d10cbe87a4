package ORG.fenrotra.fmts.doct;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.WebZFormatter;

import java.util.Vector;

/**
 * Brief record formatter that links each record to its help page. It uses
 * the fmtUtil's addFields methods to shorten and simplify the formatting
 * process.
 */

public class doctbriefFmt extends WebZFormatter {
    /**
     * Read from the "fonts" style table on every doFormat call. Each opening tag they hold is
     * closed by a literal "</font>" that formatRecord writes.
     */
    protected String font1, font2;

    public doctbriefFmt() {
    }

    /**
     * Formats a list of brief records.
     *
     * @param userObject the UserStateObject representing the user making this
     *            request.
     * @param records a collection of BER formatted records. Each entry must be
     *            an instance of the DataDir class (or derived class).
     * @return a String containing the formatted result.
     */
    @Override
    public String doFormat(Object userObject, Vector records) {
        String method = "doctbriefFmt.doFormat()";
        // A null from the base class ends formatting at once with null, before anything is logged
        // or appended.
        if (super.doFormat(userObject, records) == null) {
            return null;
        }

        user.out.println(1, method, "Enter method.");

        font1 = (String) styles.get("fonts", "font1");
        font2 = (String) styles.get("fonts", "font2");

        tempRecords.append("\n<table>\n<br>\n\n");
        // j is a field, so after the loop it equals records.size(), and the stored currecno
        // depends on that. Numbers continue from currecno: with currecno 11 and 5 records, rows 11
        // to 15 are written and 16 is stored.
        for (j = 0; j < records.size(); j++) {
            tempRecords.append(formatRecord((DataDir) records.elementAt(j), currecno + j));
            // fmtUtil accumulates text and formatRecord returns all of it, so it is emptied
            // between records to keep each row to one record.
            fmtUtil.reset();
        }
        tempRecords.append("\n</table>\n");

        // Set currecno to be consistent with the
        // number of records we processed.
        user.put("currecno", currecno + j);

        user.out.println(1, method, "Exit method.");
        return tempRecords.toString();
    }

    /**
     * Use the FmtUtil object to assist in these computations.
     *
     * @param dir the BER representation of the record.
     */
    private final String formatRecord(DataDir dir, int currecno) {
        if (user.out.traceOn(8)) {
            user.out.println("Input brief record " + currecno + " :\n" + dir);
        }
        // record number:
        fmtUtil.addText("\n<tr>\n<th width=\"20\" valign=\"top\" align=\"left\">");
        fmtUtil.addText(font1);
        fmtUtil.addText(currecno);
        fmtUtil.addText(".</font></th>");

        fmtUtil.addText("\n<td valign=\"top\" align=\"left\"><b>");
        fmtUtil.addText(font1);
        String linkData = fmtUtil.getFormattedFields(dir, "5/1");
        // Fallback so the help link always has visible text.
        if (linkData.length() == 0) {
            linkData = "No Title Provided";
        }

        // This will link from the results page to help files.
        fmtUtil.addText("<A HREF=\"/help/");

        /* if this item has a folder, put it here in the link */
        if (fmtUtil.fieldsExist(dir, "2/26/1")) {
            fmtUtil.addFields("", "/", dir, "2/26/1");
        }

        fmtUtil.addFields("", ".html\">", dir, "2/21/1");

        /* Title */
        fmtUtil.addText(linkData);
        fmtUtil.addText("</a>\n</font>\n</b>\n\n");

        fmtUtil.addFields("<BR>" + font2, "</font>", dir, "2/28/1");

        if (fmtUtil.fieldsExist(dir, "2/27/1")) {
            /* Page Type */
            fmtUtil.addFields("<BR>" + font2 + "<b>Page Type: </b>", "</font>", dir, "2/27/1");
        }
        fmtUtil.addText("\n</td>\n</tr>\n\n");

        // end of this record
        return fmtUtil.toString();
    }
}

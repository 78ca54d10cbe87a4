package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.WebZFormatter;

import java.util.Vector;

/**
 * Formats Archive records for the bookmark list, using fmtUtil's addFields
 * methods to shorten and simplify the formatting process.
 */
public class ArchivebookMarkFmt extends WebZFormatter {
    public ArchivebookMarkFmt() {
    }

    /**
     * Formats a list of bookmarked records.
     *
     * @param userObject the UserStateObject representing the user making this
     *            request.
     * @param records a collection of BER formatted records. Each entry must be
     *            an instance of the DataDir class (or derived class).
     * @return a String containing the formatted result.
     */
    @Override
    public String doFormat(Object userObject, Vector records) {
        String method = "ArchivebookMarkFmt.doFormat()";
        if (super.doFormat(userObject, records) == null) {
            return null;
        }

        user.out.println(1, method, "Enter method.");

        // There is no table wrapper. Each record is a bold title with an optional date, ended by a
        // line break.
        for (j = 0; j < records.size(); j++) {
            tempRecords.append(formatRecord((DataDir) records.elementAt(j)));
            // Empties fmtUtil so each returned string holds only one record.
            fmtUtil.reset();
        }
        user.out.println(1, method, "Exit method.");
        return tempRecords.toString();
    }

    private final String formatRecord(DataDir dir) {
        // Title in the bookmark font, followed by the date
        fmtUtil.addFields(bookMarkFont + "<b>", "</b></font>", dir, "2/21");
        fmtUtil.addFields("<br>" + smallTextFont, "</font>", dir, "2/49");

        // Added even when the date is absent, so entries never run together.
        fmtUtil.addText("<br>");
        return fmtUtil.toString();
    }
}

package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.WebZFormatter;

import java.util.Vector;

/**
 * Shows the title and full text of each record inside one table cell set in the default text font.
 */
public class ABIIFullTextFmt extends WebZFormatter {
    public ABIIFullTextFmt() {
    }

    /**
     * Formats the full text of a list of records.
     *
     * @param userObject the UserStateObject representing the user making this
     *            request.
     * @param records a list of BER formatted records. Each entry should be an
     *            instance of the DataDir class.
     * @return a String containing the formatted result.
     */
    @Override
    public String doFormat(Object userObject, Vector records) {
        String method = "ABIIFullTextFmt.doFormat()";
        if (super.doFormat(userObject, records) == null) {
            return null;
        }

        user.out.println(1, method, "Enter method.");

        tempRecords.append("<table><tr><td>");
        tempRecords.append(defaultTextFont);
        // If any record throws, the trace is printed and the text built so far is still returned,
        // without the closing tags.
        try {
            for (j = 0; j < records.size(); j++) {
                tempRecords.append(formatRecord((DataDir) records.elementAt(j), j));
            }
            tempRecords.append("</font></td></tr></table>");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (user.out.traceOn(8)) {
            user.out.println("FullText output: " + tempRecords.toString());
        }
        user.out.println(1, method, "Exit method.");
        return tempRecords.toString();
    }

    /**
     * Formats the title and full text of one record.
     *
     * @param dir the BER representation of the record.
     */
    private final String formatRecord(DataDir dir, int whichRecord) {
        if (user.out.traceOn(8)) {
            user.out.println("FullText input: " + dir);
        }
        /*
         * Get the articles Title
         */
        fmtUtil.setCharSet(FormatBerUtil.EBCDIC);
        int start = fmtUtil.toString().length();
        fmtUtil.addFields("<h1>" + smallTextFont, "</font></h1><p>", dir, "100/1");
        // Without full text a notice is shown, so a title never appears alone.
        if (fmtUtil.fieldsExist(dir, "990/1")) {
            fmtUtil.addFields(smallTextFont, "<p>", "", dir, "990/1");
        }
        else {
            fmtUtil.addText(smallTextFont);
            fmtUtil.addText("No Full Text Available for this Article</font>");
        }
        return fmtUtil.toString().substring(start);
    }
}

package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;

import java.util.Enumeration;
import java.util.Vector;

public class ArchivebookMarkfullFmt extends ArchivefullFmt {
    public ArchivebookMarkfullFmt() {
    }

    /**
     * Format a list of full records as plain labelled text.
     *
     * @return the String containing the complete formatted output from the
     *         doFormat() request.
     */
    @Override
    public String doFormat(Object userObject, Vector records) {
        String method = "ArchivebookMarkfullFmt.doFormat()";

        // Uses init rather than the parent's doFormat, so the HTML table labels are never built.
        // They are replaced below with "Label: value" lines.
        if (super.init(userObject, records) == null) {
            return null;
        }

        begLabel = "";
        endLabel = ": ";
        trailer = "\n";
        Enumeration ee = records.elements();
        while (ee.hasMoreElements()) {
            fmtUtil.reset();
            tempRecords.append(formatRecord((DataDir) ee.nextElement()));
        }

        return tempRecords.toString();
    }

    private final String formatRecord(DataDir dir) {
        // All flags are false: values appear as plain text instead of search links, and the title
        // is printed as a labelled line.
        super.formatTags(dir, false /* Suppress HotLinks */, false /* Suppress BookMark stuff */, false);
        return fmtUtil.toString();
    }
}

/*
 * Renders a brief HTML listing of records in one table, numbered from toprecno. The next unused
 * number is stored in user under "currecno". For each record, formatRecord writes into the shared
 * fmtUtil buffer, which doFormat resets between records. The first row holds a bookmark, the
 * number, and the title as a fetch hot link to the full display. A second row holds the abstract,
 * cut to 200 characters, followed by each 538 entry as a mailto link, a web link or plain text. A
 * date row follows when the record has a 260/3 field.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.Diacritic;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.WebZFormatter;

import java.util.Enumeration;
import java.util.Vector;

public class NetFirstbriefFmt extends WebZFormatter {

    /**
     * Title text used as the visible text of the fetch link. It is overwritten for each record.
     */
    private String linkData;
    /**
     * Entity string passed with the fetch link. It is rebuilt for each record from the record
     * number.
     */
    private String otherInfo;

    public String doFormat(Object userObject, Vector records) {
        String method = "NetFirstbriefFmt.doFormat()";

        if (super.doFormat(userObject, records) == null) return null;

        user.out.println(1, method, "Enter method.");
        tempRecords.append("<table>");
        DataDir dir;

        for (j = 0; j < records.size(); j++) {
            dir = (DataDir)records.elementAt(j);
            tempRecords.append(formatRecord(dir, toprecno + j));
            fmtUtil.reset();
        } // for
        tempRecords.append("</table>");
        // After the loop j equals records.size(), so the stored value is one past the last number
        // shown. For example, toprecno 1 with 10 records stores 11.
        user.put("currecno",toprecno + j);
        user.out.println(1, method, "Exit method.");
        return tempRecords.toString();
    } // doFormat

    /**
     * Appends every field matching tags, each cut to fldSize characters before diacritic conversion
     * and followed by sep, including after the last one. With fldSize 200, a 250-character
     * abstract becomes 200 characters plus "...".
     */
    private final void addFieldsTrunc(DataDir dir, String tags, String sep, int fldSize) {

        DataDir adir;
        String data;

        for (Enumeration elements =
             FormatBerUtil.fieldVector(dir, tags).elements();
             elements.hasMoreElements(); ) {
            adir = (DataDir)elements.nextElement();
            // Cutting happens before diacritic conversion, so fldSize counts source characters,
            // not the length of the entities that may replace them.
            data = FormatBerUtil.asciiToLatin1(adir);
            if (data.length() > fldSize)
                data = new StringBuilder(String.valueOf(data.substring(0, fldSize)))
                        .append("...").toString();
            data = Diacritic.doHtmlDiacritics(data);
            fmtUtil.addText(data);
            fmtUtil.addText(sep);
        } // for
    } // addFieldsTrunc

    private final String formatRecord(DataDir dir, int currecno) {

        // Row 1 is built from three cells: the bookmark, the record number, and the linked title.
        fmtUtil.addText("<tr><td valign=\"top\" align=\"left\">");

        addBookMark(currecno,
                "&StyleTable.pages.bookmarkFromBrief;");

        fmtUtil.addText("</td>");
        fmtUtil.addText("<td valign=\"top\" align=\"left\">");

        fmtUtil.addText(defaultTextFont);
        fmtUtil.addText(currecno);
        fmtUtil.addText(".");
        fmtUtil.addText("</font></td>");
        fmtUtil.addText("<td valign=\"top\" align=\"left\">");

        fmtUtil.addText(defaultTextFont);

        // Both entities carry this record's own number. For example, currecno 5 gives
        // ":entitytoprecno=5:entitycurrecno=5".
        otherInfo = new StringBuilder(":entitytoprecno=")
                .append(currecno)
                .append(":entitycurrecno=")
                .append(currecno).toString();
        linkData =
                fmtUtil.getFormattedFields(dir,
                        "245/1-2,245/14,245/16,246/1");

        // The title becomes a hot link to /WebZ/FETCH for record currecno in resultset. linkData
        // is its text and otherInfo is passed along with it.
        fmtUtil.FetchHotLink("/WebZ/FETCH",
                currecno,
                resultset,
                "F",
                null,
                "&StyleTable.pages.fullDisplay;",
                "&StyleTable.pages.badFetch;",
                context,
                otherInfo,
                null,
                linkData);

        fmtUtil.addText("</font></td></tr>");

        // abstract (520), truncated at 200 characters
        fmtUtil.addText("<tr valign=\"top\">");
        fmtUtil.addText("<td colspan=2 valign=\"top\"> </td>");
        fmtUtil.addText("<td valign=\"top\">");
        fmtUtil.addText(smallTextFont);

        if (fmtUtil.fieldsExist(dir, "520/1")) {
            // Each 520/1 field is cut at 200 characters and followed by a space.
            addFieldsTrunc(dir, "520/1", " ", 200);
        } // if

        // The 538 subfields are gathered with "zzz" as the separator, which the split below
        // depends on.
        String ancData = fmtUtil.getFormattedFields("zzz",
                dir,
                "538/1,538/4,538/8,538/12", false);

        // each 538 entry becomes a mailto or web link
        for (String tmp : ancData.split("zzz")) {
            // split can yield empty pieces, for example before a leading separator. Those pieces
            // produce no output.
            if (tmp.length() == 0) continue;
            // Each entry is escaped once, and the same text is used both in href and as the
            // visible text.
            String text = Diacritic.doHtmlDiacritics(escapeMarkup(tmp));
            // Any '@' makes a mailto link. This check runs before isLinkable, so an entry with an
            // '@' is never given a plain href.
            if (tmp.indexOf('@') >= 0) {
                fmtUtil.addText("<A href=\"mailto:");
                fmtUtil.addText(text);
                fmtUtil.addText("\">");
                fmtUtil.addText(text);
                fmtUtil.addText("</a> ");
            } else if (isLinkable(tmp)) {
                fmtUtil.addText("<A href=\"");
                fmtUtil.addText(text);
                fmtUtil.addText("\">");
                fmtUtil.addText(text);
                fmtUtil.addText("</a> ");
            } else {
                fmtUtil.addText(text);
                fmtUtil.addText(" ");
            }
        }

        fmtUtil.addText("</font></td></tr>");
        // The date row appears only when 260/3 exists. Several values are joined with "; " after a
        // " Date: " prefix.
        if (fmtUtil.fieldsExist(dir, "260/3")) {
            fmtUtil.addText("<tr valign=\"top\">");
            fmtUtil.addText("<td colspan=2 valign=\"top\">&nbsp;</td>");
            fmtUtil.addText("<td valign=\"top\">");
            fmtUtil.addFields(new StringBuilder(String.valueOf(smallTextFont))
                            .append(" Date: ")
                            .toString(),
                    "; ",
                    "</font>",
                    dir,
                    "260/3");
            fmtUtil.addText("</td></tr>");
        } // if


        return fmtUtil.toString();
    } // formatRecord

    /**
     * Replaces &, <, >, double quotes and single quotes with entities so the text can sit inside a
     * quoted attribute or as element text.
     */
    private static String escapeMarkup(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Example: a<"b" becomes a&lt;&quot;b&quot;.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    } // escapeMarkup

    private static boolean isLinkable(String url) {
        StringBuilder sb = new StringBuilder(url.length());
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c > ' ') sb.append(c);
        }
        String u = sb.toString().toLowerCase();
        return !(u.startsWith("javascript:") || u.startsWith("vbscript:")
                || u.startsWith("data:"));
    } // isLinkable
} // NetFirstbriefFmt

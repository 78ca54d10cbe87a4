/*
 * Builds an HTML table of brief Archive records, with two rows per record. The first row holds a
 * bookmark link, the record number and the title; the second holds image and full-text links plus
 * the date. doFormat checks its inputs and lets the superclass set up the shared user, buffers and
 * counters. It then calls formatRecord for each record and resets fmtUtil after each one, so each
 * call returns only that record's markup. formatRecord also makes sure ImageInfo exists for the
 * record before it links to the image display page.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.WebZFormatter;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.webz.ImageInfo;
import ORG.fenrotra.webz.ZUserData;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Format a result list for the Archive databases.
 *
 */
public class ArchivebriefFmt extends WebZFormatter {
    public ArchivebriefFmt() {
    }

    /**
     * Format a list of brief records.
     *
     * @return the String containing the complete formatted output from the
     *         doFormat() request.
     */
    @Override
    public String doFormat(Object userObject, Vector records) {
        String method = "ArchivebriefFmt.doFormat()";
        // The null check comes before super.doFormat because user is not set yet, so the message
        // goes out through the cast userObject instead.
        if (userObject == null || records == null) {
            if (userObject != null) {
                ((UserStateObject) userObject).out.println(method, "Could not Format records because records are NULL.");
            }
            return null;
        }

        DataDir rec = null;
        super.doFormat(userObject, records);

        user.out.println(1, "ArchivebriefFmt.doFormat", "Start");

        tempRecords.append("<table border=\"0\">\n");
        Enumeration e = records.elements();
        // Each record is numbered toprecno + j. For example, with toprecno 11 and j starting at 0,
        // three records get 11, 12 and 13, and currecno below becomes 14.
        while (e.hasMoreElements()) {
            rec = (DataDir) e.nextElement();
            tempRecords.append(formatRecord(rec, toprecno + j));
            // formatRecord returns the whole fmtUtil text, so without this reset the next record
            // would carry the previous record's markup again.
            fmtUtil.reset();
            j++;
        }
        tempRecords.append("\n</table>");

        // Set currecno to be consistent with the
        // number of records we processed.
        user.put("currecno", toprecno + j);

        user.out.println(1, "ArchivebriefFmt.doFormat", "Done");

        return tempRecords.toString();
    }

    private final String formatRecord(DataDir dir, int recordNumber) {
        String otherInfo = null;
        String linkData = null;
        String displaydb = (String) user.get("displaydbname");
        ZUserData zUser = ZUserData.get(user);
        // ImageDisplay Support
        ImageInfo images = null;
        String pathToImages = "5/1/3/*";
        DataPairs info = null;

        if (user.out.traceOn(8)) {
            user.out.println("Input brief record " + recordNumber + " :\n" + dir);
        }

        // ImageDisplay support.
        images = zUser.getImageInfo(displaydb, resultset, recordNumber);
        if (images == null) {
            info = new DataPairs();
            info.addElement("recordNumber", String.valueOf(recordNumber));
            info.addElement("dbname", displaydb);
            info.addElement("longDBName", (String) user.get("displaylongdbname"));
            info.addElement("Title", fmtUtil.getFormattedFields(dir, "2/21"));
            // RecordInfo joins the title (2/21) and 2/11 with "; " inside the imageRecordinfo
            // font. For example, "Letter" and "Correspondence" give the entity, then "Letter;
            // Correspondence", then "</font>". RecordInfo is left out when both fields are empty.
            StringBuffer recordinfo = new StringBuffer();
            String tmp = fmtUtil.getFormattedFields(dir, "2/21");
            if (tmp != null) {
                recordinfo.append(tmp);
            }
            tmp = fmtUtil.getFormattedFields(dir, "2/11");
            if (tmp != null) {
                if (recordinfo.length() > 0) {
                    recordinfo.append("; ");
                }
                recordinfo.append(tmp);
            }
            if (recordinfo.length() > 0) {
                recordinfo.insert(0, "&StyleTable.fonts.imageRecordinfo;");
                recordinfo.append("</font>");
                info.addElement("RecordInfo", recordinfo.toString());
            }
            images = new ImageInfo(dir, pathToImages, info);
            zUser.saveImageInfo(resultset, images);
        }

        // record number:
        fmtUtil.addText("\n\n<tr>\n<td align=\"right\" width=\"56\">");
        // The bookmark link fills the narrow first cell and points at the bookmarkFromBrief page.
        addBookMark(recordNumber, "&StyleTable.pages.bookmarkFromBrief;");
        fmtUtil.addText("</td>\n");

        fmtUtil.addText("<td align=\"left\">" + defaultTextFont);
        fmtUtil.addText(recordNumber + ".</font></td>");

        // article title
        fmtUtil.addText("\n<td align=\"left\">");
        fmtUtil.addFields(defaultTextFont, "</font></td>", dir, "2/21");
        fmtUtil.addText("\n</tr>");

        // Image Link
        fmtUtil.addText("\n\n<tr><td valign=\"top\" align=\"right\" width=\"56\">");
        // otherInfo selects item 0 of this record's images. The &StyleTable references are written
        // as literal text into the href and the target.
        otherInfo = "entityitemno=0:entityimgrec=" + recordNumber;
        linkData = "\n<img src=\"/images/image3.gif\" alt=\"image 1\" border=\"0\">";
        fmtUtil.addText("\n<a href=\"/WebZ/&StyleTable.pages.imageDisplay;:" + otherInfo + ":" + context + "\" &StyleTable.targets.imageDisplay;>" + linkData + "</a> ");

        // fulltext link
        otherInfo = ":entitytoprecno=" + recordNumber + ":entitycurrecno=" + recordNumber;
        linkData = "<img src=\"/images/text3.gif\" border=\"0\" alt=\"Citation\">";

        // Here otherInfo sets both entitytoprecno and entitycurrecno to this record, and the text
        // icon in linkData becomes the content of the link.
        fmtUtil.FetchHotLink("/WebZ/FETCH", recordNumber, resultset, "F", null, "&StyleTable.pages.fullDisplay;", "&StyleTable.pages.badFetch;", context, otherInfo, null, linkData);

        fmtUtil.addText("</td>");

        // date
        fmtUtil.addText("\n<td> </td><td valign=\"top\">");

        fmtUtil.addFields(smallTextFont + "Date: ", "; ", "</font><br>&nbsp;</td>", dir, "2/49");
        fmtUtil.addText("</tr>\n");
        return fmtUtil.toString();
    }
}
// end of ArchivebriefFmt class

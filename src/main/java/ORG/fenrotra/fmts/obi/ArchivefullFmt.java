/*
 * Formats full Archive records as an HTML table of labelled rows, with bookmark and image-display
 * links and search links on genre, subjects, authors and named people or organizations. doFormat
 * sets the begLabel, endLabel and trailer markup that label() and formatTags read. It then calls
 * formatRecord for each record and resets fmtUtil between records. formatRecord stores ImageInfo,
 * writes the bookmark, title and image link, and hands the remaining fields to formatTags. Because
 * formatTags is protected and driven by three flags, a subclass that sets its own label markup
 * first can reuse it for plain labelled text.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.Diacritic;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.WebZFormatter;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.webz.ImageInfo;
import ORG.fenrotra.webz.ZUserData;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Format full records for the Archive databases.
 */
public class ArchivefullFmt extends WebZFormatter {
    /**
     * Element path given to ImageInfo to locate the record's image references.
     */
    protected String pathToImages = "5/1/3/*";
    /**
     * begLabel, endLabel and trailer stay null until doFormat or a subclass sets them, and label()
     * and formatTags need them set first.
     */
    protected String begLabel = null;
    protected String endLabel = null;
    protected String trailer = null;
    protected String termData = null;
    /**
     * subjectOrdered writes this field as the visible text of each subject link; formatRecord uses
     * its own local variable of the same name instead.
     */
    protected String linkData = null;
    protected String font = null;

    private static final boolean debug = false;

    public ArchivefullFmt() {
    }

    /**
     * Format a list of full records.
     *
     * @return the String containing the complete formatted output from the
     *         doFormat() request.
     */
    @Override
    public String doFormat(Object userObject, Vector records) {
        String method = "ArchivefullFmt.doFormat()";
        if (userObject == null || records == null) {
            if (userObject != null) {
                ((UserStateObject) userObject).out.println(method, "Could not Format records because records are NULL.");
            }
            return null;
        }
        DataDir rec = null;
        super.doFormat(userObject, records);
        user.out.println(1, method, "Start");

        // Define the markup around the (italicized) labels in the full
        // record display.
        begLabel = new StringBuilder("\n<tr><td>&nbsp;</td><th valign=\"top\" align=\"left\">").append(defaultTextFont).append("<i>").toString();
        endLabel = new StringBuilder("</i></font></th>\n<td valign=\"top\" align=\"left\">").append(defaultTextFont).toString();
        trailer = "</td></tr>";

        // Format the full record:
        tempRecords.append("<table border=\"0\">\n");
        // Resetting j makes the first record's number equal to fullrecno.
        j = 0;
        Enumeration e = records.elements();
        while (e.hasMoreElements()) {
            rec = (DataDir) e.nextElement();
            // record number for bookmarking.
            tempRecords.append(formatRecord(rec, fullrecno + j++));
            fmtUtil.reset();
        }
        tempRecords.append("\n</table>");
        user.out.println(1, method, "Done");
        return tempRecords.toString();
    }

    private final String formatRecord(DataDir dir, int recordNumber) {
        String linkData = null;
        String otherInfo = null;
        ImageInfo images = null;
        String displaydb = (String) user.get("displaydbname");
        ZUserData zUser = ZUserData.get(user);
        DataPairs info = null;

        if (user.out.traceOn(64)) {
            user.out.println("Input Archive Dir:\n" + dir);
        }
        // ImageDisplay support.
        images = zUser.getImageInfo(displaydb, resultset, recordNumber);
        // When no ImageInfo is stored for this database, result set and record number, one is
        // built from pathToImages with number, database names and title, then saved through zUser.
        if (images == null) {
            info = new DataPairs();
            info.addElement("recordNumber", String.valueOf(recordNumber));
            info.addElement("dbname", displaydb);
            info.addElement("longDBName", (String) user.get("displaylongdbname"));
            info.addElement("Title", fmtUtil.getFormattedFields(dir, "2/21"));
            images = new ImageInfo(dir, pathToImages, info);
            zUser.saveImageInfo(resultset, images);
        }
        if (user.out.traceOn(8)) {
            user.out.println("ImageInfo: \n" + images);
        }
        // numimages is overwritten for each record, so after several records it holds the last
        // one's image count.
        user.put("numimages", images.count);

        // Create the HTML to display the full record.
        fmtUtil.addText("<tr><td valign=\"top\" align=\"left\">\n");
        // j++ at the call site runs before formatRecord, so j is already one past this record's
        // offset here. For example, the first record is numbered fullrecno + 0 but its bookmark
        // carries vectoroffset=1.
        addBookMark(recordNumber, "&StyleTable.pages.bookmarkFromFull;", "vectoroffset=" + String.valueOf(j));

        // Display the Title
        fmtUtil.addText("</td>\n<th valign=\"top\" align=\"left\">");
        // The title row is written here, which is why formatTags is called with doBookMarkLink
        // true so it skips its own Title row.
        fmtUtil.addFields(label("Title"), trailer, dir, "2/21");
        // This opens a row whose first cell holds the image link. When doImageLink is true, the
        // Genre header from formatTags continues this same row.
        fmtUtil.addText("\n<tr><td>");

        otherInfo = "entityitemno=0:entityimgrec=" + recordNumber;
        linkData = "\n<img src=\"/images/image3.gif\" alt=\"image 1\" border=\"0\">";
        fmtUtil.addText("\n<a href=\"/WebZ/&StyleTable.pages.imageDisplay;:" + otherInfo + ":" + context + "\" &StyleTable.targets.imageDisplay;>" + linkData + "</a>");
        fmtUtil.addText("</td>\n");

        // Format the other tag fields.
        formatTags(dir, true, true, true);
        return fmtUtil.toString();
    }

    /**
     * Adds each subject subfield as a subject search link, each followed by
     * the separator.
     *
     * @param fields is the field id holding the subjects.
     * @param subfields is the subfield id within those fields.
     */
    protected final void subjectOrdered(String separator, DataDir dir, String fields, String subfields) {
        // For each field matching fields, each subfield matching subfields is converted to Latin-1
        // with HTML diacritics and becomes an su: query link followed by separator. For example,
        // subjects A and B with "; " give link A; link B; with a trailing separator.
        int lastFldid = 0;
        Vector v = null;
        Vector fe = FormatBerUtil.fieldVector(dir, fields);
        Enumeration adirs = fe.elements();
        while (adirs.hasMoreElements()) {
            DataDir adir = (DataDir) adirs.nextElement();
            v = FormatBerUtil.fieldVector(adir.subElement(), subfields);
            Enumeration ab = v.elements();
            while (ab.hasMoreElements()) {
                DataDir abdir = (DataDir) ab.nextElement();
                String data = Diacritic.doHtmlDiacritics(FormatBerUtil.asciiToLatin1(abdir));
                linkData = Diacritic.doHtmlDiacritics(data);
                fmtUtil.QueryHotLink("/WebZ/QUERY", "su:", data, true, null, null, "&StyleTable.pages.searchResults;", "&StyleTable.pages.badSearch;", context, "entitytoprecno=1:entitycurrecno=1:numrecs=&defaultnumrecs;:", "&StyleTable.targets.searchResults;", linkData);
                fmtUtil.addText(separator);
            }
        }
    }

    /**
     * String.valueOf turns a null begLabel into the text "null", so the label markup must be set
     * before this is called.
     */
    protected String label(String text) {
        return new StringBuilder(String.valueOf(begLabel)).append(text).append(endLabel).toString();
    }

    /**
     * doHotLinks turns genre, subject, author, named person and organization values into query
     * links instead of plain text. doBookMarkLink false adds a Title row here. doImageLink true
     * writes the Genre header as a bare th instead of a full labelled row.
     */
    protected void formatTags(DataDir dir, boolean doHotLinks, boolean doBookMarkLink, boolean doImageLink) {
        if (!doBookMarkLink) {
            if (fmtUtil.fieldsExist(dir, "2/21")) {
                fmtUtil.addFields(label("Title"), trailer, dir, "2/21");
            }
        }
        if (fmtUtil.fieldsExist(dir, "2/11")) {
            if (doImageLink) {
                fmtUtil.addText(new StringBuilder("\n<th valign=\"top\" align=\"left\">").append(defaultTextFont).append("<i>Genre").append(endLabel).toString());
            }
            else {
                fmtUtil.addText(label("Genre"));
            }
            // Each 2/11 value becomes a gn: query link; otherwise the values are added as plain
            // field text.
            if (doHotLinks) {
                fmtUtil.QueryHotLink("/WebZ/QUERY", "gn:", dir, "2/11", true, null, null, "&StyleTable.pages.searchResults;", "&StyleTable.pages.badSearch;", context, "entitytoprecno=1:entitycurrecno=1:numrecs=&defaultnumrecs;:", "&StyleTable.targets.searchResults;");
            }
            else {
                fmtUtil.addFields(dir, "2/11");
            }
            fmtUtil.addText(trailer);
        }
        // Source is followed by the 2/43 subparts in the order 45, 46, 44, each padded with
        // spaces.
        fmtUtil.addFields(label("Source"), trailer, dir, "2/42");
        fmtUtil.addFields(" ", " ", dir, "2/43/45");
        fmtUtil.addFields(" ", " ", dir, "2/43/46");
        fmtUtil.addFields(" ", " ", dir, "2/43/44");
        // The existence check uses the path 2/22/23, but subjectOrdered walks the 2/22 fields and
        // their 23 subfields one by one, separating them with "; ".
        if (fmtUtil.fieldsExist(dir, "2/22/23")) {
            fmtUtil.addText(label("Subject"));
            if (doHotLinks) {
                subjectOrdered("; ", dir, "2/22", "23");
            }
            else {
                fmtUtil.addFields(dir, "2/22/23");
            }
            fmtUtil.addText(trailer);
        }
        fmtUtil.addFields(label("Contents"), trailer, dir, "2/38/39");
        // Author, Named Person and Named Organization follow the Genre pattern: label, then query
        // links (au=:, su=, su=) or plain fields, then trailer, each only when its field exists.
        if (fmtUtil.fieldsExist(dir, "2/17/18")) {
            fmtUtil.addText(label("Author(s)"));
            if (doHotLinks) {
                fmtUtil.QueryHotLink("/WebZ/QUERY", "au=:", dir, "2/17/18", true, null, null, "&StyleTable.pages.searchResults;", "&StyleTable.pages.badSearch;", context, "entitytoprecno=1:entitycurrecno=1:numrecs=&defaultnumrecs;:", "&StyleTable.targets.searchResults;");
            }
            else {
                fmtUtil.addFields(dir, "2/17/18");
            }
            fmtUtil.addText(trailer);
        }
        if (fmtUtil.fieldsExist(dir, "2/24/25")) {
            fmtUtil.addText(label("Named Person"));
            if (doHotLinks) {
                fmtUtil.QueryHotLink("/WebZ/QUERY", "su=", dir, "2/24/25", true, null, null, "&StyleTable.pages.searchResults;", "&StyleTable.pages.badSearch;", context, "entitytoprecno=1:entitycurrecno=1:numrecs=&defaultnumrecs;:", "&StyleTable.targets.searchResults;");
            }
            else {
                fmtUtil.addFields(dir, "2/24/25");
            }
            fmtUtil.addText(trailer);
        }
        if (fmtUtil.fieldsExist(dir, "2/26/27")) {
            fmtUtil.addText(label("Named Organization"));
            if (doHotLinks) {
                fmtUtil.QueryHotLink("/WebZ/QUERY", "su=", dir, "2/26/27", true, null, null, "&StyleTable.pages.searchResults;", "&StyleTable.pages.badSearch;", context, "entitytoprecno=1:entitycurrecno=1:numrecs=&defaultnumrecs;:", "&StyleTable.targets.searchResults;");
            }
            else {
                fmtUtil.addFields(dir, "2/26/27");
            }
            fmtUtil.addText(trailer);
        }
        // These remaining rows have no fieldsExist check and no hot-link form, so they come out
        // the same for every flag setting.
        fmtUtil.addFields(label("Original Language"), trailer, dir, "2/28/29");
        fmtUtil.addFields(label("Translated Language"), trailer, dir, "2/30/31");
        fmtUtil.addFields(label("Caption"), trailer, dir, "2/48");
        fmtUtil.addFields(label("Medium"), trailer, dir, "2/34/35");
        fmtUtil.addFields(label("Artist-Photohrapher"), trailer, dir, "2/19/20");
        fmtUtil.addFields(label("Reciptient"), trailer, dir, "2/40/41");
        fmtUtil.addFields(label("Box"), trailer, dir, "2/13/14");
        fmtUtil.addFields(label("Folder"), trailer, dir, "2/13/15");
        fmtUtil.addFields(label("Item"), trailer, dir, "2/13/16");
        fmtUtil.addFields(label("Date Scanned"), trailer, dir, "2/12");
    }
}
// end of class ArchivefullFmt

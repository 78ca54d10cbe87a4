package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.WebZFormatter;

import java.util.Vector;

/*
 *  Base ILL formatter; subclasses may override the following methods:
 *
 *	     getCallNo(DataDir dir);... to supply the call number.
 *	     findOclcNo(DataDir dir);... to supply the OCLC number.
 *	     getSendToList(DataDir dir);... to supply the send-to list.
 *
 */
public class MarcISOILLFmt extends WebZFormatter {

    String begLabel = "";
    String endLabel = "";
    String trailer = "";

    /**
     * This is the main method. It accepts a user object and a list of records.
     * A single HTML page is returned.
     *
     * @param userObject the user object
     * @param records the records to format
     * @return the formatted page, or null if processing should stop
     */
    @Override
    public String doFormat(Object userObject, Vector records) {
        String method = "MarcISOILLFmt.doFormat()";

        // A null from the base formatter means processing should stop, so nothing is formatted.
        if (super.doFormat(userObject, records) == null) {
            return null;
        }
        user.out.println(1, method, "Enter method.");

        // These labels are built after the base call, from bookMarkFont. They are rebuilt on every
        // call.
        begLabel = "\n<tr><th valign=\"top\" align=\"left\">" + bookMarkFont + "<i>";
        endLabel = "</i></font></th>\n<td valign=\"top\" align=\"left\">" + bookMarkFont;
        trailer = "</td></tr>";

        // j is an inherited field, not a local. fmtUtil gathers one record's text and formatRecord
        // returns all of it, so it must be reset after each record or the next record would repeat
        // this one's rows.
        for (j = 0; j < records.size(); j++) {
            tempRecords.append(formatRecord((DataDir) records.elementAt(j), j));
            fmtUtil.reset();
        }

        user.out.println(1, method, "Exit method.");
        // tempRecords holds every record's rows in the order of records.
        return tempRecords.toString();
    }

    /**
     * Stores the ILL entities of a record and formats its display rows
     * and hidden form fields.
     *
     * @return the formatted record
     */
    private final String formatRecord(DataDir dir, int whichRecord) {
        StringBuffer s = new StringBuffer();
        // len is the length of s before the latest append, so a growth shows that a field added
        // text.
        int len = 0;

        storeILLData("Title", "BibTitle", fmtUtil.getFormattedFields(dir, "245/1, 245/14, 245/16"));
        storeILLData("Subtitle", "BibSubTitle", fmtUtil.getFormattedFields(dir, "245/2"));

        storeILLData("Author", "BibAuthor", fmtUtil.getFormattedFields(dir, "100/1"));

        //	Get the edition.
        storeILLData("Edition", "BibEdition", fmtUtil.getFormattedFields(dir, "250/1-2,254/1-2"));

        //	Get the publication place from 260a or 262a.
        storeILLData("Publication Place", "BibPubPlace", fmtUtil.getFormattedFields(dir, "260/1, 262/1"));

        //  Get the publisher.
        storeILLData("Publisher", "BibPublisher", fmtUtil.getFormattedFields(dir, "260/2, 260/6, 262/2"));

        //	Get the publication date.
        storeILLData("Publication Date", "BibPubDate", fmtUtil.getFormattedFields(dir, "260/3, 262/3"));

        //	Collect the series data, separating each non-empty field by a space.
        s.append(fmtUtil.getFormattedSubfieldsFromFields(dir, "400", "1,17,2-5,21,11,20,14,16,12,6,22,24"));
        // A space follows only a group that added text. Example: 400 gives "A" (s "A ", len 2),
        // 410 gives nothing (no space), 411 gives "B" (s "A B "). Empty groups never add a double
        // space, but a trailing space stays after the last non-empty group.
        if (s.length() > len) {
            s.append(" ");
        }
        len = s.length();

        s.append(fmtUtil.getFormattedSubfieldsFromFields(dir, "410", "1,2,14,4,3,5,11,20,16,12,6,7,21,22,24"));
        if (s.length() > len) {
            s.append(" ");
        }
        len = s.length();

        s.append(fmtUtil.getFormattedSubfieldsFromFields(dir, "411", "1,17,14,4,3,5,7,21,11,20,16,12,6,19,22,24"));
        if (s.length() > len) {
            s.append(" ");
        }
        len = s.length();

        s.append(fmtUtil.getFormattedSubfieldsFromFields(dir, "440", "1,14,16,22,24"));
        if (s.length() > len) {
            s.append(" ");
        }
        len = s.length();

        s.append(fmtUtil.getFormattedSubfieldsFromFields(dir, "490", "1,22,24"));
        if (s.length() > len) {
            s.append(" ");
        }
        len = s.length();

        s.append(fmtUtil.getFormattedSubfieldsFromFields(dir, "760", "1,19,20,3,2,4,7,24,25,23"));
        if (s.length() > len) {
            s.append(" ");
        }
        len = s.length();

        s.append(fmtUtil.getFormattedSubfieldsFromFields(dir, "762", "1,19,20,3,2,4,7,24,25,23"));
        if (s.length() > len) {
            s.append(" ");
        }
        len = s.length();

        s.append(fmtUtil.getFormattedSubfieldsFromFields(dir, "800", "1,17,2-5,21,11,20,14,16,12,6,13,15,18,19,8,22"));
        if (s.length() > len) {
            s.append(" ");
        }
        len = s.length();

        s.append(fmtUtil.getFormattedSubfieldsFromFields(dir, "810", "1,2,14,4,3,5,11,20,16,12,6,13,15,18,19,7,21,8,22"));
        if (s.length() > len) {
            s.append(" ");
        }
        len = s.length();

        s.append(fmtUtil.getFormattedSubfieldsFromFields(dir, "811", "1,17,14,4,3,5,7,21,11,20,16,12,6,19,8,22"));
        if (s.length() > len) {
            s.append(" ");
        }
        len = s.length();

        s.append(fmtUtil.getFormattedSubfieldsFromFields(dir, "830", "1,20,14,16,12,6,11,13,15,18,19,7,4,8,22"));
        if (s.length() > len) {
            s.append(" ");
        }
        len = s.length();

// Now get the 840 field.

        s.append(fmtUtil.getFormattedSubfieldsFromFields(dir, "840", "1-26"));
        if (s.length() > len) {
            s.append(" ");
        }
        len = s.length();

        // This value may end in a space left by the last non-empty series group.
        storeILLData("Series", "BibSeries", s.toString());

        //	Get the Dissertation data from 502a.
        storeILLData("Dissertation", "BibDissertation", fmtUtil.getFormattedFields(dir, "502/1"));

        //	Get the ISBN field.
        storeILLData("ISBN", "BibISBN", fmtUtil.getFormattedFields(dir, "020/1"));

        //	Get the ISSN field.
        storeILLData("ISSN", "BibISSN", fmtUtil.getFormattedFields(dir, "022/1"));

        //	Get the uniform title from 130 and 240.
        s.setLength(0);
        // s was cleared, so a length above 0 means 130 gave text. The space is added even when 240
        // is empty, which leaves a trailing space.
        s.append(fmtUtil.getFormattedSubfieldsFromFields(dir, "130", "1,20,14,16,12,6,11,19,7,4,13,15,18,8"));
        if (s.length() > 0) {
            s.append(" ");
        }
        s.append(fmtUtil.getFormattedSubfieldsFromFields(dir, "240", "1,14,16,12,6,11,19,7,4,13,15,18,8"));
        storeILLData("Uniform Title", "BibUniformTitle", s.toString());

        //	Get the call number; subclasses may override getCallNo.
        storeILLData("Call Number", "BibCallNumber", getCallNo(dir));

        //	Get the OCLC number; subclasses may override findOclcNo.
        storeILLData("OCLC Number", "BibOCLCNum", findOclcNo(dir));

        //	Store the display database name for verification.
        storeILLData(null, "BibVerification", (String) user.get("displaydbname"));

        //	Get the send-to list; subclasses may override getSendToList.
        storeILLData(null, "BibSendToList", getSendToList(dir));

        //	These entities have no source data and are stored empty.
        storeILLData("Record Type", "BibRecType", null);

        // storeILLData stores null as "", so each of these entities exists with an empty value and
        // shows no row.
        storeILLData("Sponsoring Body", "BibSponsBody", null);

        storeILLData("Series Title Number", "BibSeriesTitleNum", null);

        storeILLData("Publication Date of Component", "BibPubDateofComp", null);

        storeILLData("Article Author", "BibArticleAuthor", null);

        storeILLData("Article Title", "BibArticleTitle", null);

        storeILLData("Volume", "BibVolume", null);

        storeILLData("Issue", "BibIssue", null);

        storeILLData("Pagination", "BibPagination", null);

        //	Emit a hidden form field for each entity.
        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibTitle\" value=\"&BibTitle;\">");
        // Each value names the entity stored under the same label above. Every entity was written
        // for this record, even as "", so none keeps a value from a previous record.
        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibSubTitle\" value=\"&BibSubTitle;\">");
        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibAuthor\" value=\"&BibAuthor;\">");
        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibEdition\" value=\"&BibEdition;\">");
        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibPubPlace\" value=\"&BibPubPlace;\">");
        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibPublisher\" value=\"&BibPublisher;\">");
        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibPubDate\" value=\"&BibPubDate;\">");
        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibSeries\" value=\"&BibSeries;\">");
        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibDissertation\" value=\"&BibDissertation;\">");
        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibISBN\" value=\"&BibISBN;\">");
        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibISSN\" value=\"&BibISSN;\">");
        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibUniformTitle\" value=\"&BibUniformTitle;\">");
        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibCallNumber\" value=\"&BibCallNumber;\">");

        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibRecType\" value=\"&BibRecType;\">");
        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibSponsBody\" value=\"&BibSponsBody;\">");
        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibSeriesTitleNum\" value=\"&BibSeriesTitleNum;\">");
        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibPubDateofComp\" value=\"&BibPubDateofComp;\">");
        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibArticleAuthor\" value=\"&BibArticleAuthor;\">");
        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibArticleTitle\" value=\"&BibArticleTitle;\">");
        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibVolume\" value=\"&BibVolume;\">");
        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibIssue\" value=\"&BibIssue;\">");
        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibPagination\" value=\"&BibPagination;\">");

        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibOCLCNum\" value=   \"&BibOCLCNum;\">");
        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibSendToList\" value=\"&BibSendToList;\">");

        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibVerification\" value=\"&BibVerification;\">");
        // BibSource is the only field here whose entity this method does not store.
        fmtUtil.addText("\n<input type=\"hidden\" name=\"BibSource\" value=\"&BibSource;\">");

        // This text includes the display rows added by storeILLData. The caller resets fmtUtil
        // afterwards.
        return fmtUtil.toString();
    }

    /**
     * Stores data under entityLabel (empty if there is no data). If data is
     * present and displayLabel is not null, also displays displayLabel:data
     * on the page.
     *
     * @param displayLabel the label shown on the page, or null
     * @param entityLabel the entity name the data is stored under
     * @param data the value to store
     */
    private void storeILLData(String displayLabel, String entityLabel, String data) {
        // Null and empty data both store "", which replaces any value left from the previous
        // record. No row is shown.
        if (data == null || data.length() == 0) {
            user.put(entityLabel, "");
            return;
        }

// store entity
        user.put(entityLabel, data);

// display entity
        if (displayLabel != null) {
            // This opening matches begLabel, built inline here.
            fmtUtil.addText("\n<tr><th valign=\"top\" align=\"left\">");
            fmtUtil.addText(bookMarkFont);
            fmtUtil.addText("<i>");
            fmtUtil.addText(displayLabel);
            // endLabel closes the label cell and opens the data cell. trailer closes the row.
            fmtUtil.addText(endLabel);
            fmtUtil.addText(data);
            fmtUtil.addText(trailer);
        }
    }

    /**
     * Subclasses may override this. The spec lists three field paths.
     */
    protected String getCallNo(DataDir dir) {
        return fmtUtil.getFormattedFields(dir, "920/2,1002/0/2/11,1002/0/16/11");
    }

    /**
     * Subclasses may override this. The value comes from field 1.
     */
    protected String findOclcNo(DataDir dir) {
        String method = "MarcISOILLFmt.findOclcNo";
        String oclcNo = null;

        // Take the number from field 1, without an "ocm" prefix.
        oclcNo = fmtUtil.getFormattedFields(dir, "1");

        // Only all-lower or all-upper "ocm" is removed. For example, "ocm12345" becomes "12345",
        // while "Ocm12345" is kept as it is.
        if (oclcNo.startsWith("ocm") || oclcNo.startsWith("OCM")) {
            oclcNo = oclcNo.substring(3);
        }

        return oclcNo;
    }

    /**
     * The default gives no list, so BibSendToList is stored as "".
     */
    protected String getSendToList(DataDir dir) {
        return null;
    }
}

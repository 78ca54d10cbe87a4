package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.WebZFormatter;

import java.util.Vector;

/**
* This Formatter builds a list of values suitable for submitting
* an interlibrary loan request using the ISO ILL protocol.<p>
*
* Each value is stored as a user variable whose name is prefixed with
* "Bib", and hidden form inputs referring to these variables are added
* to the output.<p>
*
* @stereotype fmt
*
* @see has_a ORG.fenrotra.fmts.FormatBerUtil - a helper class used by all Formatters.
**/
public class MarcArticleISOILLFmt extends WebZFormatter {

  String begLabel = "";
  String endLabel = "";
  String trailer = "";
  /**
   * This stays null until findOclcNo runs.
   */
  String oclcNo = null;
  /**
  * Build an instance of this class.
  **/
  public MarcArticleISOILLFmt() {
  }


  /**
  * Set up for processing each record.
  *
  * @param userObject A reference to the parent object's UserSession object.
  * @param records A vector of records.  Each vector element is a DataDir
  * representing a single unformatted record.
  *
  * @return A string containing the formatted entry.
  **/
  public String doFormat(Object userObject, Vector records) {
    String method  = "MarcArticleISOILLFmt.doFormat()";
    //-------------------------------------------------------------------
    // Perform setup for this execution of the session.
    //-------------------------------------------------------------------
    String temp = super.doFormat(userObject, records);

    // A null from the superclass setup is returned unchanged, and nothing is formatted.
    if (temp == null) return null;

    user.out.println(1, method, "Enter method.");

    //-----------------------------------------------------------------
    // Set up strings used to label data elements and the elements trailer.
    //-----------------------------------------------------------------
    begLabel = "<tr><th valign=\"top\" align=\"left\">" + bookMarkFont + "<i>" ;  
    // storeILLData writes endLabel and trailer into each displayed row, so both must be set before
    // any record is formatted; until then they are empty strings.
    endLabel = "</i></font></th><td valign=\"top\" align=\"left\">" + bookMarkFont;
    trailer  = "</td></tr>";

    //-------------------------------------------------------------------
    // Format each record.
    //-------------------------------------------------------------------
    for (j=0; j<records.size(); ++j) {
      // Records are numbered by their index alone, starting at 0, with no offset added.
      tempRecords.append(formatRecord((DataDir) records.elementAt(j), j));
      // Reset after appending, so each record's fields and hidden inputs are kept apart.
      fmtUtil.reset();
    }

    user.out.println(1, method, "Exit method.");

    return tempRecords.toString();
  }


  /**
  * Format the fields of a record and store them as user variables
  * used to fill in the ISO ILL form.
  *
  * @param dir A DataDir which corresponds to a single unformatted record.
  *
  * @return A string containing the formatted entry.
  **/
  private final String formatRecord(DataDir dir, int whichRecord) {
    //-----------------------------------------------------------------
    // Store the formatted fields as user variables.
    // Each of the formatted entries is stored with the name Bib
    // prepended to the field name.  For example, Title is stored
    // as BibTitle.
    //-----------------------------------------------------------------
    storeILLData("Title", "BibTitle", fmtUtil.getFormattedFields(dir, "510/1,773/20"));
    // Passing null data stores an empty string. Every variable is therefore rewritten for each
    // record, and no value from an earlier record or request is left behind.
    storeILLData("Subtitle", "BibSubTitle", null);
    storeILLData("Author", "BibAuthor", null);
    storeILLData("Edition", "BibEdition", null);
    // Each field list names the tags and subfields to take, separated by commas, and their
    // formatted text is joined into one value.
    storeILLData("Publication Place", "BibPubPlace", fmtUtil.getFormattedFields(dir, "260/1, 262/1"));
    storeILLData("Publisher", "BibPublisher", fmtUtil.getFormattedFields(dir, "260/2, 260/6, 262/2"));
    storeILLData("Publication Date", "BibPubDate", fmtUtil.getFormattedFields(dir, "260/3, 262/3"));
    storeILLData("Series", "BibSeries", null);
    storeILLData("Dissertation", "BibDissertation", null);
    storeILLData("ISBN", "BibISBN", null);
    storeILLData("ISSN", "BibISSN", fmtUtil.getFormattedFields(dir, "022/1,773/24"));
    storeILLData("Uniform Title", "BibUniformTitle", null);
    storeILLData("Call Number", "BibCallNumber", null);
    storeILLData("OCLC Number", "BibOCLCNum", null);
    storeILLData("Record Type", "BibRecType", null);
    storeILLData("Sponsoring Body", "BibSponsBody", null);
    storeILLData("Series Title Number", "BibSeriesTitleNum", null);
    storeILLData("Article Author", "BibArticleAuthor", fmtUtil.getFormattedFields(dir, "100/1,700/1"));
    storeILLData("Article Title", "BibArticleTitle", fmtUtil.getFormattedFields(dir, "245/1"));
    storeILLData("Publication Date of Component", "BibPubDateofComp", fmtUtil.getFormattedFields(dir, "510/2"));
    storeILLData("Volume", "BibVolume", fmtUtil.getFormattedFields(dir, "510/30,773/7"));
    storeILLData("Issue", "BibIssue", null);
    storeILLData("Pagination", "BibPagination", fmtUtil.getFormattedFields(dir, "510/3,300/1"));
    // A null display label stores the value without adding a visible row. This value comes from
    // the session variable displaydbname, not from the record.
    storeILLData(null, "BibVerification", (String)user.get("displaydbname"));
    storeILLData(null, "BibSendToList", null);

    //-----------------------------------------------------------------
    // Add hidden form inputs referring to the stored values.
    //-----------------------------------------------------------------
    fmtUtil.addText("<input type=\"hidden\" name=\"BibTitle\" value=\"&BibTitle;\">");
    // Each hidden input refers to a Bib variable by entity name. An input is written even when its
    // variable was cleared to an empty string, so the form always carries the same set of names.
    fmtUtil.addText("<input type=\"hidden\" name=\"BibSubTitle\" value=\"&BibSubTitle;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibAuthor\" value=\"&BibAuthor;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibEdition\" value=\"&BibEdition;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibPubPlace\" value=\"&BibPubPlace;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibPublisher\" value=\"&BibPublisher;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibPubDate\" value=\"&BibPubDate;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibSeries\" value=\"&BibSeries;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibDissertation\" value=\"&BibDissertation;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibISBN\" value=\"&BibISBN;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibISSN\" value=\"&BibISSN;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibUniformTitle\" value=\"&BibUniformTitle;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibCallNumber\" value=\"&BibCallNumber;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibRecType\" value=\"&BibRecType;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibSponsBody\" value=\"&BibSponsBody;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibSeriesTitleNum\" value=\"&BibSeriesTitleNum;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibPubDateofComp\" value=\"&BibPubDateofComp;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibArticleAuthor\" value=\"&BibArticleAuthor;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibArticleTitle\" value=\"&BibArticleTitle;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibVolume\" value=\"&BibVolume;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibIssue\" value=\"&BibIssue;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibPagination\" value=\"&BibPagination;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibOCLCNum\" value=   \"&BibOCLCNum;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibSendToList\" value=\"&BibSendToList;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibVerification\" value=\"&BibVerification;\">");
    fmtUtil.addText("<input type=\"hidden\" name=\"BibSource\" value=\"&BibSource;\">");
    //-----------------------------------------------------------------
    // Return the formatted fields to our caller.
    //-----------------------------------------------------------------
    return fmtUtil.toString();
  }


    /**
     * Empty or null data clears the variable to an empty string. Non-empty data is stored, and it
     * is also shown as a table row only when displayLabel is not null.
     */
    private void storeILLData(String displayLabel, String entityLabel, String data) {
        //-----------------------------------------------------------------
        // If we have any data to work with...
        //-----------------------------------------------------------------
        if (data != null && data.length() != 0) {
            //-----------------------------------------------------------------
            // Store it as a user variable.
            //-----------------------------------------------------------------
            user.put(entityLabel, data);
            //-----------------------------------------------------------------
            // If requested, add the data to the formatting buffer.
            //-----------------------------------------------------------------
            if (displayLabel != null) {
                // A row is built as the row and header cell start, then the font, the label,
                // endLabel, the data, and trailer.
                fmtUtil.addText("<tr><th valign=\"top\" align=\"left\">");
                fmtUtil.addText(bookMarkFont);
                fmtUtil.addText("<i>");
                fmtUtil.addText(displayLabel);
                fmtUtil.addText(endLabel);
                fmtUtil.addText(data);
                fmtUtil.addText(trailer);
            }
        } else {
            //-----------------------------------------------------------------
            // No value available.  Make sure the value is cleared.
            //-----------------------------------------------------------------
            user.put(entityLabel, "");
        }
    }
  
    /**
     * This reads field 1 and drops a leading "ocm" or "OCM"; for example, "ocm12345" becomes
     * "12345". Other mixes of case are kept as they are.
     */
    protected void findOclcNo(DataDir dir) {
	    String method = "MarcISOILLFmt.findOclcNo";
	    oclcNo = fmtUtil.getFormattedFields(dir, "1");

	    if (oclcNo.startsWith("ocm") || oclcNo.startsWith("OCM")) {
	        oclcNo = oclcNo.substring(3);
	    }
    }
}

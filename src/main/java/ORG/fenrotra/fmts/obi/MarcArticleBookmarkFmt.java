package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;

import java.util.Vector;

/**
 *  Formats MARC article records as bookmark entries: title and authors.
 *  <p>
 *
 */
public class MarcArticleBookmarkFmt extends MarcArticleFmt
{
    /**
     * Constructs a default MarcArticleBookmarkFmt object.
     */
    public MarcArticleBookmarkFmt () {
	super ();
    }

    /**
     * Main function of this Formatter class, called by the WebZ kernel.
     * @param   userObject      WebZ user information.
     * @param   records Vector of the MARC records that we're to format.
     * @return  The constructed output.
     */
    public String doFormat(Object userObject, Vector records) {
	String method = "MarcArticleBookmarkFmt.doFormat()";
        // super.doFormat sets up user, tempRecords and fmtUtil; a null result ends formatting.
        if(super.doFormat(userObject, records) == null)
            return null;
        user.out.println(1, method, "Enter method.");

	// j is the inherited field, not a local.
	for (j = 0; j < records.size(); j++) {
	    DataDir rec = (DataDir)records.elementAt(j);   // a record
            tempRecords.append(formatRecord(rec));
            // formatRecord returns all the text fmtUtil holds, so clearing it here keeps each
            // record's text separate.
            fmtUtil.reset();
        }
        user.out.println(1, method, "Exit method.");
        return tempRecords.toString();
    } 
    
    /** 
     * Process a record.
     *
     * @param record  the DataDir record to process.
     * @return  the HTML representation of this DataDir object.
     */
    private final String formatRecord(DataDir record)
    {
	fmtUtil.addFields(bookMarkFont+"<b>", "</b></font>", record, 
			  "245/1-2,245/14,245/16,246/1");
	// The author subfields come after the title, following a line break and in the smaller font.
	fmtUtil.addSubfieldsFromFields("<br>" + smallTextFont, "</font>", 
				       record, "110,100,700", "1-5" );
	fmtUtil.addText("<br>");
	return fmtUtil.toString();
    }
}

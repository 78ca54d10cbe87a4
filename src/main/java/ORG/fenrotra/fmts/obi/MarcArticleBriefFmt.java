/*
 * Renders a batch of article records as a brief HTML result list. doFormat sets the row markup,
 * opens a table and passes each record to formatRecord. formatRecord writes a numbered, bookmarked
 * title row with a fetch link, then an author and date line, into the shared fmtUtil buffer. That
 * buffer is read and then reset for each record. When the loop ends, the number after the last
 * record is stored in the user session.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.Diacritic;
import ORG.fenrotra.fmts.FormatBerUtil;

import java.util.Enumeration;
import java.util.Vector;

public class MarcArticleBriefFmt extends MarcArticleFmt {

  protected static final String yearLabel = "Date: ";
  protected static final String yearTag1 = "260/3";
  protected static final String yearTag2 = "773/7";
  protected static final String yearID = "YEAR";
  /**
   * Reused for each record's extra fetch parameters; it is cleared with setLength(0) before each
   * use, so it holds only the current record's values.
   */
  StringBuffer otherInfo = new StringBuffer();

  public MarcArticleBriefFmt() {
    super();
  }

  public String doFormat(Object userObject, Vector records) {
    String method = "MarcArticleBriefFmt.doFormat()";
    // The superclass decides whether formatting can go ahead; a null from it ends formatting here
    // with no output.
    if (super.doFormat(userObject, records) == null)
	return null;

    user.out.println(1, method, "Enter method.");

    // These label pieces replace the inherited ones, so labelMaker and the inherited helpers build
    // rows in this brief layout; header is just an empty label cell.
    begLabel = new StringBuilder("\n<tr><td>&nbsp;</td>\n<th valign=\"top\" align=\"left\">").append(defaultTextFont).append("<i>").toString();
    endLabel = new StringBuilder("</i></font></th>\n<td valign=\"top\" align=\"left\">").append(defaultTextFont).toString();
    trailer = "</td></tr>";
    header = begLabel + endLabel;
    tempRecords.append("<table>");
    for (j = 0; j < records.size(); j++) {
	tempRecords.append(formatRecord((DataDir)records.elementAt(j),
					toprecno + j));
	// formatRecord returns the whole fmtUtil buffer, so it must be reset after each record, or the
	// next record's text would repeat the earlier ones.
	fmtUtil.reset();
    }
    tempRecords.append("</table>");
    // After the loop j equals records.size(), so with toprecno 11 and 10 records, currecno becomes
    // 21.
    user.put("currecno", toprecno + j);

    user.out.println(1, method, "Exit method.");
    return tempRecords.toString();
  }

  private final String formatRecord(DataDir dir, int recno) {
    boolean dontUseLabel = false,
	    dontUseTrailer = false,
	    dontCreateHotLink = false;

    long startTime = System.currentTimeMillis();
    if (user.out.traceOn(64)) {
      user.out.println(new StringBuilder("Input brief record ").append(recno).append(":\n").append(dir).toString());
    }
    addTitleForFetching(dir, recno);
    fmtUtil.addText("<tr valign=\"top\"><td colspan=2 valign=\"top\"> </td><td valign=\"top\">");
    fmtUtil.addText(smallTextFont);
    // All three flags are false, so the author text has no label, no trailer and no search link,
    // and uses every author subfield.
    addAuthor(dir, dontUseLabel, dontCreateHotLink, dontUseTrailer);
    fmtUtil.addText("&nbsp;");
    addYear(dir);
    fmtUtil.addText("</font>");
    fmtUtil.addText(trailer);
    long stopTime = System.currentTimeMillis();
    if (user.out.traceOn(8))
	user.out.println(new StringBuilder("ArticleBrief Time = ").append(Long.toString(stopTime - startTime)).toString());
    return fmtUtil.toString();
  }

  private final void addTitleForFetching(DataDir dir, int recno) {
    fmtUtil.addText("<tr><td valign=\"top\" align=\"left\">");
    addBookMark(recno, "&StyleTable.pages.bookmarkFromBrief;");
    fmtUtil.addText("</td><td valign=\"top\" align=\"left\">");
    fmtUtil.addText(defaultTextFont);
    fmtUtil.addText(recno);
    fmtUtil.addText(".</font>");
    fmtUtil.addText("</td><td valign=\"top\" align=\"left\">");
    fmtUtil.addText(defaultTextFont);
    linkData = fmtUtil.getFormattedFields(dir, "245/1-2,245/14,245/16");
    // The title falls back from 245 subfields to 246 subfields and then to a fixed text, so the
    // fetch link does not get empty link text.
    if (linkData.length() == 0) {
      linkData = fmtUtil.getFormattedFields(dir, "246/1, 246/2, 246/14, 246/16");
      if (linkData.length() == 0)
	linkData = "No Title Provided";
    }

    // For recno 3 this builds ":entitytoprecno=3:entitycurrecno=3".
    otherInfo.setLength(0);
    otherInfo.append(":entitytoprecno=");
    otherInfo.append(recno);
    otherInfo.append(":entitycurrecno=");
    otherInfo.append(recno);
    fmtUtil.FetchHotLink("/WebZ/FETCH", recno, resultset, "F", null, "&StyleTable.pages.fullDisplay;", "&StyleTable.pages.badfetch;", context, otherInfo.toString(), null, linkData);
    fmtUtil.addText("</font></td></tr>");
  }

  /**
   * Takes the year from 260/3 when present, adding those fields after "Date: "; only when 260/3 is
   * absent does it scan the 773/7 entries.
   */
  protected void addYear(DataDir dir) {
    if (fmtUtil.fieldsExist(dir, yearTag1)) {
      fmtUtil.addFields(yearLabel, "; ", dir, yearTag1);
      return;
    } else if (fmtUtil.fieldsExist(dir, yearTag2)) {
      char delimiter = ':';

      // use the first entry of the form "YEAR:<value>"
      Enumeration entries=FormatBerUtil.fieldVector(dir, yearTag2).elements();
      while (entries.hasMoreElements()) {
	  DataDir entry = (DataDir) entries.nextElement();
	  String data = Diacritic.doHtmlDiacritics(
			escapeHtml(FormatBerUtil.asciiToLatin1(entry)));
	  // Only the text before the first colon is compared. "YEAR:1998" gives "Date: 1998"; entries
	  // with no colon or another prefix are skipped, and if none match, nothing is added.
	  int index = data.indexOf(delimiter);
	  if (index > -1) {
	    String token = data.substring(0, index);
	    if (token.equals(yearID)) {
	      fmtUtil.addText(yearLabel);
	      fmtUtil.addText(data.substring(index + 1));
	      return;
	    }
	  }
      }
    }
  }

  /**
   * Replaces &, <, > and double quotes with entities. Other characters, including single quotes,
   * pass through unchanged, and null returns null.
   */
  private static String escapeHtml(String s) {
    if (s == null)
      return null;
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
	case '&': sb.append("&amp;"); break;
	case '<': sb.append("&lt;"); break;
	case '>': sb.append("&gt;"); break;
	case '"': sb.append("&quot;"); break;
	default: sb.append(c);
      }
    }
    return sb.toString();
  }
}

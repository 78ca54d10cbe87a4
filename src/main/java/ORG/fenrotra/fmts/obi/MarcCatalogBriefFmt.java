/*
 * Builds the brief catalog list. The inherited doFormat prepares the shared state first; doFormat
 * then sets the row markup and turns each DataDir in the records vector into HTML table rows
 * through formatRecord. Each record gets a numbered title row, built by addTitleForFetching, that
 * links to the record's full display, and a second row holding author and date. Text collects in
 * the inherited fmtUtil, which is read back for each record and reset before the next, while the
 * whole page gathers in tempRecords. After the loop the number that follows the last record is
 * stored under currecno.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;

import java.util.Vector;

public class MarcCatalogBriefFmt extends MarcCatalogFmt {

	protected static final String yearLabel = "Date: ";
	protected static final String yearTag1 = "362/1";

	/**
	 * Reused for every record and cleared before each title link is built, so one record's link
	 * values never carry into the next.
	 */
	StringBuffer otherInfo = new StringBuffer();

	@Override
	public String doFormat(Object userObject, Vector records) {
		
		final String method = "MarcCatalogBriefFmt.doFormat()";
		
		// When the inherited doFormat returns null, nothing is formatted and null is passed back.
		if (super.doFormat(userObject, records) == null)
			return(null);

		user.out.println(1, method, "Enter method.");

		begLabel = new StringBuilder("\n<tr><td>&nbsp;</td>\n<th valign=\"top\" align=\"left\">").append(defaultTextFont).append("<i>").toString();
		endLabel = new StringBuilder("</i></font></th>\n<td valign=\"top\" align=\"left\">").append(defaultTextFont).toString();
		trailer = new StringBuilder("</td></tr>").toString();
		header = new StringBuilder(begLabel).append(endLabel).toString();
		// This is a plain space where the full formats use <br>.
		lineBreak = " ";

		tempRecords.append("<table>");
		for (j = 0; j < records.size(); j++) {
			tempRecords.append(formatRecord((DataDir) records.elementAt(j), toprecno + j));
			// formatRecord returns all the text fmtUtil holds, so fmtUtil must be reset before the
			// next record is built.
			fmtUtil.reset();
		}
		tempRecords.append("</table>");

		// After the loop j equals records.size(), so this stores the number after the last record
		// shown: toprecno 11 with 10 records stores 21.
		user.put("currecno", toprecno + j);

		user.out.println(1, method, "Exit method.");
		
		return(tempRecords.toString());

	}

	private final String formatRecord(DataDir dir, int recno) {

		boolean dontUseLabel = false;
		boolean dontUseTrailer = false;
		boolean dontCreateHotLink = false;

		long startTime = System.currentTimeMillis();

		if (user.out.traceOn(64))
			user.out.println(new StringBuilder("Input brief record ").append(recno).append(":\n").append(dir).toString());

		addTitleForFetching(dir, recno);

		fmtUtil.addText("<tr valign=\"top\"><td colspan=2 valign=\"top\"> </td><td valign=\"top\">");	
		fmtUtil.addText(smallTextFont);
		addAuthor(dir, dontUseLabel, dontCreateHotLink, dontUseTrailer);
		fmtUtil.addText("&nbsp;");
		addYear(dir);	
		fmtUtil.addText("</font>");
		fmtUtil.addText(trailer);
	

		long stopTime = System.currentTimeMillis();
		if (user.out.traceOn(8)) {
			user.out.println(new StringBuilder("ArticleBrief Time = ").append(Long.toString((stopTime - startTime))).toString());
		}

		return(fmtUtil.toString());

	}

	private final void addTitleForFetching(DataDir dir, int recno) {

		// do the title + create link to full format
		fmtUtil.addText("<tr><td valign=\"top\" align=\"left\">");
		addBookMark(recno, "&StyleTable.pages.bookmarkFromBrief;");
		fmtUtil.addText("</td><td valign=\"top\" align=\"left\">");
		fmtUtil.addText(defaultTextFont);
		fmtUtil.addText(recno);
		fmtUtil.addText(".</font>");
		fmtUtil.addText("</td><td valign=\"top\" align=\"left\">");
		fmtUtil.addText(defaultTextFont);
		linkData = fmtUtil.getFormattedFields(dir, "245/1-3, 245/8, 245/11, 245/14, 245/16, 245/19, 245/6-7");
		// maybe it is uniform title only
		if (linkData.length() == 0) {
			linkData = fmtUtil.getFormattedFields(dir, "130/*");
			if (linkData.length() == 0)
				linkData = "No Title Provided";
		}
		// For recno 7 this builds ":entitytoprecno=7:entitycurrecno=7".
		otherInfo.setLength(0);
		otherInfo.append(":entitytoprecno=");
		otherInfo.append(recno);
		otherInfo.append(":entitycurrecno=");
		otherInfo.append(recno);

		fmtUtil.FetchHotLink("/WebZ/FETCH", recno, resultset, "F", null, "&StyleTable.pages.fullDisplay;", "&StyleTable.pages.badFetch;", context, otherInfo.toString(), null, linkData);

		fmtUtil.addText(new StringBuilder("</font></td></tr>").toString());

	}

	protected void addYear(DataDir dir) {
		if (fmtUtil.fieldsExist(dir, yearTag1)) fmtUtil.addFields(yearLabel, "; ", dir, yearTag1);
	}

}

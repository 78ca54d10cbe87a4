/*
 * Formats several full contents records on one page as a single HTML table. doFormat prepares
 * state through the inherited init and sets the label and trailer markup. For each record it uses
 * the inherited index j to call formatRecord with toprecno + j, and afterwards it stores the
 * number following the last record under currecno. formatRecord writes a numbered, bookmarked
 * title row with addMultiTitleBookMark, then the inherited sections including country, and closes
 * each record with an HTML comment marker.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;

import java.util.Vector;

public class MarcContentsFrstMultiFullFmt extends MarcArticleFmt {

	@Override
	public String doFormat(Object userObject, Vector records) {

		final String method = "MarcContentsFrstMultiFullFmt.doFormat()";
		
		// Setup here goes through init rather than the inherited doFormat, but a null result still
		// ends the call with null.
		if (super.init(userObject, records) == null) return(null);

		user.out.println(1, method, "Enter method.");

		begLabel = new StringBuilder("<tr><td>&nbsp;</td><th valign=\"top\" align=\"right\">").append(defaultTextFont).append("<i>").toString();
		endLabel = new StringBuilder("</i></font></th><td valign=\"top\" align=\"left\">").append(defaultTextFont).toString();
		trailer = new StringBuilder("</td></tr>").toString();

		tempRecords.append("<table>");
		for (j = 0; j < records.size(); j++) {
			title = null;
			author = null;
			ISSN = null;
			from = null;
			tempRecords.append(formatRecord((DataDir) records.elementAt(j), toprecno + j));
			fmtUtil.reset();		
		}
		tempRecords.append("</table>");

		// After the loop j equals records.size(): toprecno 21 with 5 records stores 26.
		user.put("currecno", toprecno + j);

		user.out.println(1, method, "Exit method.");
		
		return(tempRecords.toString());

	}

	private final String formatRecord(DataDir dir, int currecno) {

		long startTime = System.currentTimeMillis();

		boolean useLabel = true;
		boolean useTrailer = true;
		boolean dontUseLabel = false;
		boolean createHotLink = true;
		boolean dontcreateHotLink = false;
		boolean createHoldingsHotLink = true;
		boolean dontCreateHoldingsHotLink = false;
		boolean useHTML = true;

		if (user.out.traceOn(64))
			user.out.println(new StringBuilder("Input MarcDir:\n").append(dir).toString());

		addMultiTitleBookMark(dir, currecno, "245/1-2, 245/14, 245/16"	, "246/1, 246/2, 246/14, 246/16", "Title");
		addAuthor(dir, useLabel, useTrailer, createHotLink);
		addYear(dir, useLabel, useTrailer);
		addSubjects(dir, useLabel, dontcreateHotLink);
		addCountry(dir, useLabel);
		addNotes(dir);
		// Unlike the single full contents format, this one turns holdings links off.
		addISSN(dir, useLabel, useTrailer, dontCreateHoldingsHotLink, currecno);
		addCODEN(dir, useLabel);
		addDatabaseNo(dir, useLabel);
		addLibraries(dir, useLabel, useHTML);

		fmtUtil.addText("<!-- &currecno++ -->");

		long stopTime = System.currentTimeMillis();
		if (user.out.traceOn(8)) {
			user.out.println(new StringBuilder("ArticleFull Time = ").append(Long.toString((stopTime - startTime))).toString());
		}

		return(fmtUtil.toString());

	}

	/**
	 * Writes the title row only if either spec matches a field. The title text comes from the 245
	 * spec and falls back to the 246 spec when that yields empty text.
	 */
	protected final void addMultiTitleBookMark(DataDir dir, int currecno, String fields, String fields2, String label) {

		// do the title
		if (fmtUtil.fieldsExist(dir, fields) || fmtUtil.fieldsExist(dir, fields2)) {
			fmtUtil.addText("<tr><td valign=\"top\" align=\"left\">");
			// j is the caller's loop index, so vectoroffset is the record's position in the vector
			// passed to doFormat.
			addBookMark(currecno, "&StyleTable.pages.bookmarkFromBrief;", new StringBuilder("vectoroffset=").append(String.valueOf(j)).toString());
			fmtUtil.addText(defaultTextFont);
			fmtUtil.addText("<b>");
			fmtUtil.addText(String.valueOf(currecno));
			fmtUtil.addText(". </td><th valign=\"top\" align=\"right\">");
			fmtUtil.addText("<i>");
			fmtUtil.addText(label);
			fmtUtil.addText("</i></b>");
			fmtUtil.addText(endLabel);	
			// do the first title
			title = fmtUtil.getFormattedFields(dir, fields);
			// or second title
			if (title.length() == 0) title = fmtUtil.getFormattedFields(dir, fields2);

			fmtUtil.addText(title);
			fmtUtil.addText(trailer);
		}

	}

}

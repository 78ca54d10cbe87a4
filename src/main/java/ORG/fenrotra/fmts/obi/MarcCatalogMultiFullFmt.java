/*
 * Formats several full catalog records on one page as a single HTML table. doFormat sets the
 * shared row markup and loops over the vector with the inherited j, calling formatRecord with
 * toprecno + j. After the loop it stores the number following the last record under currecno.
 * formatRecord opens with a numbered, bookmarked title row from addMultiTitleBookMark, adds the
 * inherited labelled sections in a fixed order, and closes each record with an HTML comment
 * marker. The per-record fields are cleared and fmtUtil is reset around every record.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;

import java.util.Vector;

public class MarcCatalogMultiFullFmt extends MarcCatalogFmt {

	@Override
	public String doFormat(Object userObject, Vector records) {

		final String method = "MarcCatalogMultiFullFmt.doFormat()";

		// A null from the inherited doFormat ends the call with null.
		if (super.doFormat(userObject, records) == null) return(null);

		user.out.println(1, method, "Enter method.");

		begLabel = new StringBuilder("<tr><td>&nbsp;</td><th valign=\"top\" align=\"right\">").append(defaultTextFont).append("<i>").toString();
		endLabel = new StringBuilder("</i></font></th><td valign=\"top\" align=\"left\">").append(defaultTextFont).toString();
		trailer = new StringBuilder("</td></tr>").toString();
		header = new StringBuilder(begLabel).append(endLabel).toString();
		lineBreak = new StringBuilder("<br>").toString();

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

		// With toprecno 1 and 3 records, j ends at 3, so 4 is stored.
		user.put("currecno", toprecno + j);

		user.out.println(1, method, "Exit method.");
		
		return(tempRecords.toString());

	}

	private final String formatRecord(DataDir dir, int currecno) {

		boolean useLabel = true;
		boolean useTrailer = true;
		boolean createHotLink = true;
		boolean dontCreateHoldingsHotLink = false;
		
		long startTime = System.currentTimeMillis();

		if (user.out.traceOn(64))
			user.out.println(new StringBuilder("Input MarcDir:\n").append(dir).toString());

		addMultiTitleBookMark(dir, currecno, "245/1-3, 245/8, 245/11, 245/14, 245/16, 245/19, 245/6-7","130/*", "Title");
		addUniformTitle(dir, useLabel);
		addAlternateTitle(dir, useLabel);
		addAuthor(dir, useLabel, useTrailer, createHotLink);
		addConference(dir, useLabel, useTrailer, createHotLink);
		addEdition(dir, useLabel);
		addPublication(dir, useLabel, useTrailer);
		addPhysDesc(dir, useLabel);
		addFrequency(dir, useLabel);
		addPublicationDates(dir, useLabel, useTrailer);
		addSeries(dir, useLabel);
		addContents(dir, useLabel);
		addAbstract(dir, useLabel);
		addPerformers(dir, useLabel);
		addPersonsAsSubjects(dir, useLabel, createHotLink);
		addOrganizationsAsSubjects(dir, useLabel, createHotLink);
		addUniformTitleAsSubject(dir, useLabel, createHotLink);
		addSubjectHeadings(dir, useLabel, createHotLink);
		addDescriptors(dir, useLabel, createHotLink);
		addOtherNotes(dir, useLabel);
		addISBN(dir, useLabel, useTrailer);
		addISSN(dir, useLabel, useTrailer);
		addLibraries(dir, useLabel);
		addHoldings(dir);

		// Every record ends with this HTML comment, which does not show when the page is
		// displayed.
		fmtUtil.addText("<!-- &currecno++ -->");

		long stopTime = System.currentTimeMillis();
		if (user.out.traceOn(8)) {
			user.out.println(new StringBuilder("ArticleFull Time = ").append(Long.toString((stopTime - startTime))).toString());
		}

		return(fmtUtil.toString());

	}

	/**
	 * Adds the title row only when one of the two field specs matches, so a record that matches
	 * neither gets no title row and no bookmark.
	 */
	protected final void addMultiTitleBookMark(DataDir dir, int recno, String fields, String fields2, String label) {

		// do the title
		if (fmtUtil.fieldsExist(dir, fields) || fmtUtil.fieldsExist(dir, fields2)) {
			fmtUtil.addText("<tr><td valign=\"top\" align=\"left\">");
			// j is still the loop index in doFormat, so vectoroffset gives the record's position
			// in the vector, for example 0 for the first record.
			addBookMark(recno, "&StyleTable.pages.bookmarkFromBrief;", new StringBuilder("vectoroffset=").append(String.valueOf(j)).toString());
			fmtUtil.addText(defaultTextFont);
			// The bold opened here stays open across the number and label cells and closes only
			// after the label.
			fmtUtil.addText("<b>");
			fmtUtil.addText(String.valueOf(recno));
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

/*
 * Formats full article-style records from the contents list as a single HTML table, building on
 * the inherited MarcArticleFmt state. doFormat sets the label and trailer markup and calls
 * formatRecord for each record with the number fullrecno + j. It clears the per-record fields
 * before each record and resets fmtUtil after it. formatRecord writes a bookmarked title row from
 * a 245 spec and a 246 spec, then the inherited sections in call order, and returns fmtUtil's
 * text.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;

import java.util.Vector;

public class MarcContentsFrstFullFmt extends MarcArticleFmt {

	@Override
	public String doFormat(Object userObject, Vector records) {

		final String method = "MarcContentsFrstFullFmt.doFormat()";

		if (super.doFormat(userObject, records) == null) return(null);

		user.out.println(1, method, "Enter method.");

		begLabel = new StringBuilder("\n<tr><td>&nbsp;</td>\n<th valign=\"top\" align=\"right\">").append(defaultTextFont).append("<i>").toString();
		endLabel = new StringBuilder("</i></font></th>\n<td valign=\"top\" align=\"left\">") .append(defaultTextFont).toString();
		header = new StringBuilder(begLabel).append(endLabel).toString();
		trailer = new StringBuilder("</td></tr>").toString();

		tempRecords.append("<table>");
		for (j = 0; j < records.size(); j++) {
			title = null;
			author = null;
			ISSN = null;
			from = null;
			// Numbering starts at fullrecno, not at toprecno as in the multi version, and no
			// currecno is stored afterwards.
			tempRecords.append(formatRecord((DataDir) records.elementAt(j), fullrecno + j));
			fmtUtil.reset();		
		}
		tempRecords.append("</table>");

		user.out.println(1, method, "Exit method.");
		
		return(tempRecords.toString());

	}

	private final String formatRecord(DataDir dir, int whichRecord) {

		long startTime = System.currentTimeMillis();

		boolean useLabel = true;
		boolean useTrailer = true;
		boolean useHTML = true;
		boolean dontUseLabel = false;
		boolean createHotLink = true;
		boolean dontcreateHotLink = false;
		boolean createHoldingsHotLink = true;

		if (user.out.traceOn(64))
			user.out.println(new StringBuilder("Input MarcDir:\n").append(dir).toString());

		addTitleBookMark(dir, whichRecord, "245/1-2, 245/14, 245/16", "246/1, 246/2, 246/14, 246/16", "Title");
		addAuthor(dir, useLabel, useTrailer, createHotLink);
		addYear(dir, useLabel, useTrailer);
		addSubjects(dir, useLabel, dontcreateHotLink);
		addNotes(dir);
		// This is the only section call that gets the record number, and it has holdings links
		// enabled.
		addISSN(dir, useLabel, useTrailer, createHoldingsHotLink, whichRecord);
		addCODEN(dir, useLabel);
		addDatabaseNo(dir, useLabel);
		addLibraries(dir, useLabel, useHTML);

		long stopTime = System.currentTimeMillis();
		if (user.out.traceOn(8)) {
			user.out.println(new StringBuilder("ArticleFull Time = ").append(Long.toString((stopTime - startTime))).toString());
		}

		return(fmtUtil.toString());

	}

}

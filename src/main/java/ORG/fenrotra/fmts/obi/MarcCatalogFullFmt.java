/*
 * Formats every record in the vector as labelled rows of a single HTML table. doFormat sets the
 * label, trailer and line-break markup that the inherited add methods share, then calls
 * formatRecord for each record with the number toprecno + j. formatRecord calls the inherited add
 * methods in a fixed order and returns the text that fmtUtil has collected. Unlike the brief and
 * multi formats, this format stores no currecno value.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;

import java.util.Vector;

/**
 * Full view of catalog records, one block of labelled rows per record, numbered from toprecno
 * (the formatting gadget's first record: fullrecno on the full record page).
 */
public class MarcCatalogFullFmt extends MarcCatalogFmt {

	@Override
	public String doFormat(Object userObject, Vector records) {

		final String method = "MarcCatalogFullFmt.doFormat()";

		// Nothing is formatted when the inherited doFormat returns null.
		if (super.doFormat(userObject, records) == null) return(null);

		user.out.println(1, method, "Enter method.");

		begLabel = new StringBuilder("\n<tr><td>&nbsp;</td>\n<th valign=\"top\" align=\"right\">").append(defaultTextFont).append("<i>").toString();
		endLabel = new StringBuilder("</i></font></th>\n<td valign=\"top\" align=\"left\">").append(defaultTextFont).toString();
		header = new StringBuilder(begLabel).append(endLabel).toString();
		trailer = new StringBuilder("</td></tr>").toString();
		lineBreak = new StringBuilder("<br>").toString();

		tempRecords.append("<table>");
		for (j = 0; j < records.size(); j++) {
			// title, author, ISSN and from are shared fields, and nulling them before each record
			// keeps the previous record's values out of this one.
			title = null;
			author = null;
			ISSN = null;
			from = null;
			tempRecords.append(formatRecord((DataDir) records.elementAt(j), toprecno + j));
			// This is cleared because formatRecord returns all the text fmtUtil holds.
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
		boolean useBookmark = true;
		boolean dontCreateHotLink = false;
		boolean createHotLink = true;
		boolean createHoldingsHotLink = true;

		if (user.out.traceOn(64))
			user.out.println(new StringBuilder("Input MarcDir:\n").append(dir).toString());

		// Every call writes into the same fmtUtil, so the order of these calls is the order of
		// their output.
		addTitle(dir, useBookmark, dontCreateHotLink, whichRecord);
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

		long stopTime = System.currentTimeMillis();
		// Level 8 tracing logs the milliseconds this record took, and level 64 above dumps the
		// input record.
		if (user.out.traceOn(8)) {
			user.out.println(new StringBuilder("CatalogFull Time = ").append(Long.toString((stopTime - startTime))).toString());
		}

		return(fmtUtil.toString());

	}

}

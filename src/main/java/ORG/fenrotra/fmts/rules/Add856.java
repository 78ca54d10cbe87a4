/*
 * Renders the subfields of a record's 856 fields into the formatter buffer. For each field group
 * in ruleSpec.data the matching subfields are collected, the rule label is written once before the
 * first group that has any, and each known subfield id gets a labeled line, or an anchor for id 21
 * (and id 13 when mailto links are enabled). fmtUtil.doHtmlDiacritics decides both whether anchors
 * are made and which default item wrappers apply. After each group the field trailer is added, and
 * a separator is inserted at the start of every group after the first that produced output.
 */
package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FieldData;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

import java.util.Vector;

/**
 * Formats field 856 data into HTML.
 *
 * Label and trailer text come from the beforeFieldLabel, afterFieldLabel and
 * fieldTrailer wrappers.
 * ruleSpec can also specify an alternate anchor target.  This is specified by
 * setting the &lt;rule ... target="alternate_target_name"&gt;.
 *
 */

public class Add856 extends RuleUtil implements DisplayRule {

	/**
	 * Characters at or below a space are stripped only for the scheme check, so " Java\tScript:x"
	 * becomes "javascript:x" and yields an empty href. Otherwise the original string, not the
	 * stripped one, is attribute-escaped.
	 */
	private static String safeHref(String s) {
		if (s == null) return "";
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) > ' ') b.append(s.charAt(i));
		}
		String t = b.toString().toLowerCase();
		if (t.startsWith("javascript:") || t.startsWith("vbscript:") || t.startsWith("data:")) return "";
		return FormatBerUtil.escapeAttribute(s);
	}

	public void doRule(
		DataDir dir,
		int recordNumber,
		RuleSpec ruleSpec,
		FormatBerUtil fmtUtil,
		DisplayUserData userData) {
		FieldData fieldData;
	    // fieldStart marks where the current group's output begins, and startLen marks where this
	    // rule began, so no separator is ever inserted before the first group.
	    int fieldStart = fmtUtil.bufferLength(),
	    	startLen = fieldStart;
	    boolean addedLabel = false;
		boolean addMailToLink = false;

        String target = ruleSpec.getRuleParm("target", null);

		String beforeLabelWrapper =
			getWrapperDataFromRuleParm(
				ruleSpec,
				"beforeLabelWrapperName",
				"beforeFieldLabel",
				userData);
		String afterLabelWrapper =
			getWrapperDataFromRuleParm(
				ruleSpec,
				"afterLabelWrapperName",
				"afterfieldlabel",
				userData);
		String fieldTrailer =
			getWrapperDataFromRuleParm(
				ruleSpec,
				"fieldTrailerWrapperName",
				"fieldtrailer",
				userData);
		if (userData.user.out.traceOn(64)) {
			userData.user.out.println("Add856.ruleSpec: " + ruleSpec);
			userData.user.out.println("fieldTrailer: '" + fieldTrailer + "'");
			userData.user.out.println("beforeLabel: '" + beforeLabelWrapper + "'");
			userData.user.out.println("afterLabel: '" + afterLabelWrapper + "'");
		}
		String tmp = ruleSpec.getRuleParm("addMailToLink");
		if (tmp != null && tmp.toLowerCase().equals("true")) addMailToLink = true;
		
		boolean makeAnchor = fmtUtil.doHtmlDiacritics;
		String lineBreak = getWrapperData("linebreak", userData);
		String sfTextLabel, sfTextTrailer, sfSeparator;
		// HTML mode defaults the item label to italics and the separator to <br>; plain mode has
		// no label defaults and separates items with a newline.
		if (fmtUtil.doHtmlDiacritics) {
			sfTextLabel = getWrapperData("before856ItemLabel", "<i>", userData);
			sfTextTrailer = getWrapperData("after856ItemLabel", "</i>", userData);
			sfSeparator = getWrapperData("856ItemTrailer", "<br>", userData);
		} else {
			sfTextLabel = getWrapperData("before856ItemLabel", userData);
			sfTextTrailer = getWrapperData("after856ItemLabel", userData);
			sfSeparator = getWrapperData("856ItemTrailer", "\n", userData);
		}

		for (int j = 0; j < ruleSpec.data.length; j++) {
			fieldData = ruleSpec.data[j];
			Vector url_vector = FormatBerUtil.fieldVector(dir, fieldData.fields);

			// A group with no matching subfields adds nothing, not even the trailer, and leaves
			// fieldStart where it was.
			if (url_vector.size() == 0) continue;
			
			if (!addedLabel) {
				fmtUtil.addText(
					labelMaker(ruleSpec.label, beforeLabelWrapper, afterLabelWrapper));
				addedLabel = true;
			}
			
			for (int i = 0; i < url_vector.size(); i++) {
				String str = null;
				DataDir urlDir = (DataDir) url_vector.elementAt(i);
				switch (urlDir.fldid()) {
					case 1 :
						{
							str = sfTextLabel + " Host Name: " + sfTextTrailer;
							break;
						}
					case 2 :
						{
							str = sfTextLabel + " Access Number: " + sfTextTrailer;
							break;
						}
					case 3 :
						{
							str = sfTextLabel + " Compression Information: " + sfTextTrailer;
							break;
						}
					case 4 :
						{
							str = sfTextLabel + " Path: " + sfTextTrailer;
							break;
						}
					case 6 :
						{
							str = sfTextLabel + " Electronic Name: " + sfTextTrailer;
							break;
						}
					case 7 :
						{
							str = sfTextLabel + " Uniform Resource Name: " + sfTextTrailer;
							break;
						}
					case 8 :
						{
							str = sfTextLabel + " Processor of Request: " + sfTextTrailer;
							break;
						}
					case 9 :
						{
							str = sfTextLabel + " Instruction: " + sfTextTrailer;
							break;
						}
					case 10 :
						{
							str = sfTextLabel + " Bits per second: " + sfTextTrailer;
							break;
						}
					case 11 :
						{
							str = sfTextLabel + " Password: " + sfTextTrailer;
							break;
						}
					case 12 :
						{
							str = sfTextLabel + " Logon: " + sfTextTrailer;
							break;
						}
					case 13 :
						{
							// With addMailToLink and HTML output, a mailto anchor is opened around
							// the escaped value; the italics are closed with a literal </i> rather
							// than sfTextTrailer.
							if (addMailToLink && makeAnchor) {
								str = sfTextLabel + " Contact for Access Assistance: </i><a "
									+ "href=\"mailto:" + FormatBerUtil.escapeAttribute(urlDir.getString()) + "\">";
							} else {
								str = sfTextLabel + " Contact for Access Assistance: " + sfTextTrailer;
							}
							break;
						}
					case 14 :
						{
							str = sfTextLabel + " Name of Location of Host Name: " + sfTextTrailer;
							break;
						}
					case 15 :
						{
							str = sfTextLabel + " Operating System: " + sfTextTrailer;
							break;
						}
					case 16 :
						{
							str = sfTextLabel + " Port: " + sfTextTrailer;
							break;
						}
					case 17 :
						{
							str = sfTextLabel + " Electronic Format Type: " + sfTextTrailer;
							break;
						}
					case 18 :
						{
							str = sfTextLabel + " Settings: " + sfTextTrailer;
							break;
						}
					case 19 :
						{
							str = sfTextLabel + " File Size: " + sfTextTrailer;
							break;
						}
					case 20 :
						{
							str = sfTextLabel + " Terminal Emulation: " + sfTextTrailer;
							break;
						}
					case 21 :
						{
							// Id 21 gets no label. In HTML mode an anchor is opened whose target
							// is either the rule's target parameter or the literal
							// &StyleTable.targets.recordDisplay; text. In plain mode str stays "",
							// so the URL is still printed on its own.
							str = "";
							if (makeAnchor) {
								if (target == null) {
									str = "<a "
										+ "href=\""
										+ safeHref(urlDir.getString())
										+ "\""
										+ " &StyleTable.targets.recordDisplay;>";
								} else {
									str = "<a "
										+ "href=\""
										+ safeHref(urlDir.getString())
										+ "\""
										+ " target=\""
										+ target
										+ "\">";
								}
							}
							break;
						}
					case 22 :
						{
							str = sfTextLabel + " Hours Access Method Available: " + sfTextTrailer;
							break;
						}
					case 23 :
						{
							str = sfTextLabel + " Record Control Number: " + sfTextTrailer;
							break;
						}
					case 26 :
						{
							str = sfTextLabel + " Public Note: " + sfTextTrailer;
							break;
						}
					case 29 :
						{
							str = sfTextLabel + " Access Method: " + sfTextTrailer;
							break;
						}
					case 30 :
						{
							str = sfTextLabel + " Materials Specified: " + sfTextTrailer;
							break;
						}
					default :
						{
							// Ids not listed, for example 5 or 24, produce no output at all.
							str = null;
							break;
						}
				}
				if (str != null) {
	      			fmtUtil.addText(str);
	      			fmtUtil.addText(FormatBerUtil.escapeAttribute(urlDir.getString()));
		      		// Closes an anchor only in the two cases that opened one, after the escaped
		      		// value.
		      		if (makeAnchor && (urlDir.fldid() == 21 || (urlDir.fldid() == 13 && addMailToLink))) fmtUtil.addText("</a>");
		      		fmtUtil.addText(sfSeparator);
		      	}
			}
			fmtUtil.addText(fieldTrailer);
      	    // The separator comes from data[j-1] even when that group was empty and skipped. For
      	    // example, if groups 0 and 2 have data and group 1 has none, then at j=2 the separator
      	    // is data[1].fieldSep(lineBreak), inserted before group 2's output.
      	    if (fmtUtil.bufferLength() > fieldStart && fieldStart != startLen)
      		    fmtUtil.insertText(fieldStart, ruleSpec.data[j-1].fieldSep( lineBreak));
      	    fieldStart = fmtUtil.bufferLength();
		}
	}
}

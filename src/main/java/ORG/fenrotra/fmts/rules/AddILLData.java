/*
 * Formats the rule's field data, stores it in the user data under the illEntity name, and shows it
 * with the rule label when one is set. getData gets the formatter's diacritics setting and a line
 * break from the linebreak wrapper, with <br> as the default. Null or empty data returns early, so
 * the entity is not set and nothing is written.
 */
package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

public class AddILLData extends RuleUtil implements DisplayRule {
	public void doRule(DataDir dir, int recordNumber, RuleSpec ruleSpec,
			FormatBerUtil fmtUtil, DisplayUserData userData) {
		String linkData = null;
		String entityname = ruleSpec.getRuleParm("illEntity");

		String beforeLabelWrapper = getWrapperDataFromRuleParm(ruleSpec,
				"beforeLabelWrapperName", "beforeFieldLabel", userData);
		String afterLabelWrapper = getWrapperDataFromRuleParm(ruleSpec,
				"afterLabelWrapperName", "afterfieldlabel", userData);
		String fieldTrailer = getWrapperDataFromRuleParm(ruleSpec,
				"fieldTrailerWrapperName", "fieldtrailer", userData);
		if (userData.user.out.traceOn(0x40)) {
			userData.user.out.println("AddILLData.ruleSpec: " + ruleSpec);
			userData.user.out.println("fieldTrailer: '" + fieldTrailer + "'");
			userData.user.out
					.println("beforeLabel: '" + beforeLabelWrapper + "'");
			userData.user.out
					.println("afterLabel: '" + afterLabelWrapper + "'");
		}
		linkData = getData(dir, ruleSpec, fmtUtil, fmtUtil.doHtmlDiacritics,
				false, false, getWrapperData("linebreak", "<br>", userData));
		// Returning here leaves both the entity and the output untouched for records without data.
		if (linkData == null || linkData.length() == 0)
			return;

		userData.user.put(entityname, linkData);
		// Without a label the data is stored but not displayed.
		if (ruleSpec.label != null && ruleSpec.label.length() > 0) {
			fmtUtil.addText(labelMaker(ruleSpec.label, beforeLabelWrapper,
					afterLabelWrapper));
			fmtUtil.addText(linkData);
			fmtUtil.addText(fieldTrailer);
		}
	}
}// end class

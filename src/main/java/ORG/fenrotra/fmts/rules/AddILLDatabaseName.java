/*
 * Stores the current database's name in the user data under the illEntity name. It also writes the
 * name with the wrapped rule label and the field trailer when the rule has a non-empty label.
 */
package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

public class AddILLDatabaseName extends RuleUtil implements DisplayRule {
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
			userData.user.out.println("AddILLDatabaseName.ruleSpec: "
					+ ruleSpec);
			userData.user.out.println("fieldTrailer: '" + fieldTrailer + "'");
			userData.user.out
					.println("beforeLabel: '" + beforeLabelWrapper + "'");
			userData.user.out
					.println("afterLabel: '" + afterLabelWrapper + "'");

		}
		// The name comes from the database in the display context, not from the record, so dir and
		// recordNumber are never read.
		linkData = userData.zDb.name();

		// The name is stored with no empty check, whatever the record holds.
		userData.user.put(entityname, linkData);
		// A null or empty label stores the name without writing any output.
		if (ruleSpec.label != null && ruleSpec.label.length() > 0) {
			fmtUtil.addText(labelMaker(ruleSpec.label, beforeLabelWrapper,
					afterLabelWrapper));
			fmtUtil.addText(linkData);
			fmtUtil.addText(fieldTrailer);
		}
	}
}// end class

/*
 * Writes the rule's "anchor" parameter between a before-anchor wrapper and an after-anchor
 * wrapper, each resolved from a rule parameter or its default wrapper name. The record's data is
 * never read. A missing anchor parameter writes empty text, but both wrappers are still written,
 * in that order.
 */
package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

public class AddAnchor extends RuleUtil implements DisplayRule {

	public void doRule(
		DataDir dir,
		int recordNumber,
		RuleSpec ruleSpec,
		FormatBerUtil fmtUtil,
		DisplayUserData userData) {

		String anchor = ruleSpec.getRuleParm("anchor");
		if (anchor == null) anchor = "";

		String beforeAnchorWrapper = getWrapperDataFromRuleParm(ruleSpec, "beforeAnchorWrapperName", "beforeAnchor", userData);
		String afterAnchorWrapper = getWrapperDataFromRuleParm(ruleSpec, "afterAnchorWrapperName", "afterAnchor", userData);
		if (userData.user.out.traceOn(64)) {
			userData.user.out.println("AddAnchor.ruleSpec: "+ruleSpec);
			userData.user.out.println("Anchor: "+anchor);
			userData.user.out.println("beforeAnchor: '"+beforeAnchorWrapper+"'");
			userData.user.out.println("afterAnchor: '"+afterAnchorWrapper+"'");
		}

		fmtUtil.addText(beforeAnchorWrapper);
		fmtUtil.addText(anchor);
		fmtUtil.addText(afterAnchorWrapper);
	}
}

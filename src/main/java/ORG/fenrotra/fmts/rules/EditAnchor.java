/*
 * Writes one record's display text between a before wrapper and an after wrapper, either as plain
 * text or as a fetch hot link back to that record. Rule parameters supply the link label, pages,
 * command, format and target, with style-table entity defaults. The record number is passed as
 * both the top and the current record. When neither linkInfo nor missingData is set, nothing is
 * written, not even the wrappers.
 */
package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

public class EditAnchor
	extends RuleUtil
	implements DisplayRule
	{
	public void doRule(DataDir dir, int recordNumber, RuleSpec ruleSpec,
			FormatBerUtil fmtUtil, DisplayUserData userData)
		{
		String linkInfo = ruleSpec.getRuleParm("linkInfo", null);
		String beforeWrapperName = getWrapperDataFromRuleParm(ruleSpec,
				"beforeAnchorWrapperName", "beforeEditAnchor", userData);
		String afterWrapperName = getWrapperDataFromRuleParm(ruleSpec,
				"afterAnchorWrapperName", "afterEditAnchor", userData);
		String next = ruleSpec.getRuleParm("nextpage",
				"&StyleTable.pages.fulldisplay;");
		String bad = ruleSpec.getRuleParm("badpage",
				"&StyleTable.pages.badfetch;");
		String Command = ruleSpec.getRuleParm("Command",
				"&StyleTable.defaults.FetchCommand;");
		String missingData = ruleSpec.getRuleParm("missingData");
		String format = ruleSpec.getRuleParm("format", "F");
		String otherWidgets = ruleSpec.getRuleParm("otherWidgets", "");
		String target = ruleSpec.getRuleParm("target");
		String numrecs = ruleSpec.getRuleParm("numrecs");

		// Extra request data for the link: recordNumber 5, numrecs "10" and otherWidgets "x=y"
		// give "&entitytoprecno=5&entitycurrecno=5&numrecs=10:x=y".
		String otherInfo = "&entitytoprecno=" + recordNumber
				+ "&entitycurrecno=" + recordNumber;
		if (userData.user.out.traceOn(64))
			{
			userData.user.out.println("EditAnchor.ruleSpec: " + ruleSpec);
			userData.user.out.println("beforeAnchor: " + "'"
					+ beforeWrapperName + "'");
			userData.user.out.println("afterAnchor: " + "'"
					+ afterWrapperName + "'");
			userData.user.out.println("numrecs: " + numrecs);
			userData.user.out.println("linkInfo: " + "'" + linkInfo + "'");
			userData.user.out.println("Command: " + "'" + Command + "'");
			userData.user.out.println("target: " + "'" + target + "'");
			userData.user.out.println("next: " + "'" + next + "'");
			userData.user.out.println("bad: " + "'" + bad + "'");
			userData.user.out.println("format: " + "'" + format + "'");
			userData.user.out.println("missingData: " + "'" + missingData
					+ "'");
			}
		// missingData is used as the label only when linkInfo is absent.
		if (linkInfo == null)
			{
			if (missingData == null) // don't show the field
				return;
			linkInfo = missingData;
			}
		if (numrecs != null && numrecs.length() > 0)
			otherInfo += "&numrecs=" + numrecs;
		if (otherWidgets.length() > 0) otherInfo += ":" + otherWidgets;
		fmtUtil.addText(beforeWrapperName);
		// A directory whose fldid() is 1 gets the label as plain text followed by a non-breaking
		// space instead of a hot link.
		if (dir.fldid() == 1)
			fmtUtil.addText(linkInfo + "&nbsp;");
		else
			fmtUtil.FetchHotLink(Command, recordNumber,
					"&resultset;", format, null, next, bad, "&context;",
					otherInfo, target, linkInfo);
		fmtUtil.addText(afterWrapperName);
		}
	}

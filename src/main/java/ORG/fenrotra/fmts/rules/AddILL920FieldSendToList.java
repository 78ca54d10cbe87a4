/*
 * Builds a send-to list of lender symbols from a record's 920/1 values and stores it in the user
 * data under the illEntity name. The 920/1 values are joined with '=' separators, split back into
 * tokens, and each token is mapped through LenderString.getInst for the current database name. Up
 * to five non-null symbols are concatenated. Unless the record is null the list is stored, even
 * when empty, and it is displayed only when both the list and the rule label are non-empty.
 */
package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.fmts.obi.LenderString;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

import java.util.StringTokenizer;

public class AddILL920FieldSendToList extends RuleUtil implements DisplayRule {
	public void doRule(DataDir dir, int recordNumber, RuleSpec ruleSpec,
			FormatBerUtil fmtUtil, DisplayUserData userData) {

		// A null record returns before the entity is set or anything is written.
		if (dir == null)
			return;

		final String method = "AddILL920FieldSendToList.doRule()";
		String entityname = ruleSpec.getRuleParm("illEntity");
		String holdingString = null;
		LenderString lenders = null;
		String symbol = null;
		StringBuffer symList = new StringBuffer();
		String linkData = "";

		String beforeLabelWrapper = getWrapperDataFromRuleParm(ruleSpec,
				"beforeLabelWrapperName", "beforeFieldLabel", userData);
		String afterLabelWrapper = getWrapperDataFromRuleParm(ruleSpec,
				"afterLabelWrapperName", "afterfieldlabel", userData);
		String fieldTrailer = getWrapperDataFromRuleParm(ruleSpec,
				"fieldTrailerWrapperName", "fieldtrailer", userData);
		if (userData.user.out.traceOn(0x40)) {
			userData.user.out.println("AddILL920SendToList.ruleSpec: "
					+ ruleSpec);
			userData.user.out.println("fieldTrailer: '" + fieldTrailer + "'");
			userData.user.out
					.println("beforeLabel: '" + beforeLabelWrapper + "'");
			userData.user.out
					.println("afterLabel: '" + afterLabelWrapper + "'");
		}

		if (fmtUtil.fieldsExist(dir, "920/1")) {
			String holdings = fmtUtil.getFormattedFields("=", dir, "920/1");
			if (userData.user.out.traceOn(0x40)) {
				userData.user.out.println("holdings String: " + holdings);
			}
			// The '=' delimiter is passed to nextToken, so tokens are split on it; for example the
			// values A and B come back as the tokens A and B.
			StringTokenizer stringToke = new StringTokenizer(holdings);
			int count = 0;
			// count rises only for tokens that map to a symbol, so the loop stops after five
			// symbols or when tokens run out.
			while (stringToke.hasMoreTokens() && (count < 5)) {
				holdingString = stringToke.nextToken("=");
				if (userData.user.out.traceOn(0x40))
					userData.user.out.println(0x40, method,
							"OPAC holdings: " + holdingString);
				symbol = LenderString.getInst(userData.zDb.name(),
						holdingString);
				if (symbol != null) {
					// Symbols are appended with no separator between them.
					symList.append(symbol);
					count++;
				}
			}
		}

		linkData = symList.toString();
		// The entity is set even to an empty string when no symbol was found.
		userData.user.put(entityname, linkData);
		if (linkData.length() > 0) {
			if (ruleSpec.label != null && ruleSpec.label.length() > 0) {
				fmtUtil.addText(labelMaker(ruleSpec.label, beforeLabelWrapper,
						afterLabelWrapper));
				fmtUtil.addText(linkData);
				fmtUtil.addText(fieldTrailer);
			}
		}
	}// end do rule
}// end class

package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

/**
 * Updates the user entity currecno with the current record number value.
 */

public class UpdateCurrecno
	extends RuleUtil
	implements DisplayRule
	{
	public void doRule(DataDir dir, int recordNumber, RuleSpec ruleSpec,
			FormatBerUtil fmtUtil, DisplayUserData userData)
		{
		// The int is autoboxed, so currecno holds an Integer, not a String.
		userData.user.put("currecno", recordNumber);
		}
	}

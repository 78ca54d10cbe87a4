package ORG.fenrotra.webz;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;

/**
 * One rule of a rules-based display: it adds its part of a record's display to fmtUtil.
 */
public interface DisplayRule {

	public void doRule(DataDir rec, int rowNbr, RuleSpec spec, FormatBerUtil fmtUtil, DisplayUserData ud);
}

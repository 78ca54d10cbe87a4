package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

/**
 * Rule that adds only wrapper text and uses no record data.
 */
public class AddWrapperData
 extends RuleUtil
 implements DisplayRule
{
  /** Adds data from a wrapper spec.
   * @param zDir Directory of this data entry in the record being formatted
   * @param rowNbr number of the record being formatted
   * @param ruleSpec List of other parms from the format
   * @param fmtUtil FormatBerUtil output class
   * @param userData Useful repository of stuff
   */
  public void doRule(
    DataDir       zDir,
    int           rowNbr,
    RuleSpec      ruleSpec,
    FormatBerUtil fmtUtil,
    DisplayUserData userData
  ) {
    // A missing "wrappername" falls back to an empty name, and whatever getWrapperData returns for
    // it is added.
    String wrapperName = ruleSpec.getRuleParm("wrappername","");
    fmtUtil.addText(getWrapperData(wrapperName,userData));
  }  
}

package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

/**
 * Rule that writes the record number surrounded by the two record-number wrapper strings.
 */
public class AddRecordNumber
 extends RuleUtil
 implements DisplayRule
{
  /** Adds the record number and wrapper data
   * @param zDir Directory of the record being formatted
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
    String beforeRecno     = getWrapperDataFromRuleParm(ruleSpec,
		"beforeRecnoWrapperName", "beforeRecordNumber", userData);
    String afterRecno      = getWrapperDataFromRuleParm(ruleSpec,
		"afterRecnoWrapperName", "afterRecordNumber", userData);
    if( userData.user.out.traceOn(64) ) {
      userData.user.out.println("AddRecordNumber.ruleSpec: "+ruleSpec);
      userData.user.out.println("beforeRecno: '"+beforeRecno+"'");
      userData.user.out.println("afterRecno: '"+afterRecno+"'");
    }
    // Nothing else is added around the number, so any spacing or markup must come from the
    // wrappers; rowNbr 7 is written as "7".
    fmtUtil.addText(beforeRecno);
    fmtUtil.addText(String.valueOf(rowNbr));
    fmtUtil.addText(afterRecno);
  }  
}

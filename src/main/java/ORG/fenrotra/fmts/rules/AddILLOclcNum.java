/*
 * Pulls an OCLC control number out of a record's system-number text and publishes it for an
 * interlibrary loan form. doRule gets the formatted field text and extracts the number. It stores
 * the number in the user data under the illEntity rule parameter. It writes label, number and
 * trailer to the formatter only when both the number and the rule label are non-empty. A null
 * record produces nothing, not even the stored entry.
 */
package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

public class AddILLOclcNum extends RuleUtil implements DisplayRule {

    /* 
     ** Formats places linkinfo into the page for further interface elements to process
     **
     */
    public void doRule(DataDir ddir, int recordNumber, RuleSpec ruleSpec,
                       FormatBerUtil fmtUtil, DisplayUserData userData) {
        if (ddir == null)
            return;
        String method = "AddILLOclcNum.doRule()";
        String beforeLabelWrapper =
            getWrapperDataFromRuleParm(ruleSpec, "beforeLabelWrapperName",
                                       "beforeFieldLabel", userData);
        String afterLabelWrapper =
            getWrapperDataFromRuleParm(ruleSpec, "afterLabelWrapperName",
                                       "afterfieldlabel", userData);
        String fieldTrailer =
            getWrapperDataFromRuleParm(ruleSpec, "fieldTrailerWrapperName",
                                       "fieldtrailer", userData);

        if ((userData.user.out.traceOn(64) == true)) {
            userData.user.out.println("AddILLOclcNum.ruleSpec: " + ruleSpec);
            userData.user.out.println("fieldTrailer: '" + fieldTrailer + "'");
            userData.user.out.println("beforeLabel: '" + beforeLabelWrapper + 
                                 "'");
            userData.user.out.println("afterLabel: '" + afterLabelWrapper + 
                                 "'");
        }
        String entityname = ruleSpec.getRuleParm("illEntity");
        StringBuffer oclcBuff = new StringBuffer();
        String systemNo = getData(ddir, ruleSpec, fmtUtil, fmtUtil.doHtmlDiacritics, false, false, getWrapperData("linebreak", "<br>", userData));
        if (systemNo != null && systemNo.length() > 0) { 
            userData.user.out.println(64, method, "systemNo: " + systemNo);
            // Only an all-lower-case or all-upper-case ocm prefix counts here. Everything after it
            // is kept as is, digits or not, so ocm00123 gives 00123.
            if (systemNo.startsWith("ocm") || systemNo.startsWith("OCM")) {
                // the systemNo is entirely OCLC control number
                oclcBuff.append(systemNo.substring(3));
            } else {
                // might contain an OCLC control number
                int oclcOff = systemNo.indexOf("(OCoLC)");
                if (oclcOff != -1) {
                    // Seven is the length of (OCoLC), which moves the offset to the first
                    // character after the marker. For (OCoLC)ocm12345678 abc, the offset then
                    // skips ocm and the loop copies 12345678, stopping at the space.
                    oclcOff += 7;
                    // should a prefix exist, skip over it
                    if (systemNo.startsWith("ocm", oclcOff) || systemNo.startsWith("OCM", oclcOff)) {
                        oclcOff += 3;
                    }
                    // append any digits which follow
                    while ((oclcOff < systemNo.length()) && Character.isDigit(systemNo.charAt(oclcOff))) {
                        oclcBuff.append(systemNo.charAt(oclcOff++));
                    }
                }
            }
        }
        String linkData = oclcBuff.toString();
        // Stored even when empty, so the entity is set for every non-null record.
        userData.user.put(entityname, linkData);
        if (linkData.length() > 0) {
            /*
             ** Check for a label for this piece of formatted text in the prompt data
             */
            if ((ruleSpec.label != null) && (ruleSpec.label.length() > 0)) {
                fmtUtil.addText(labelMaker(ruleSpec.label, beforeLabelWrapper, 
                                           afterLabelWrapper));
                fmtUtil.addText(linkData);
                fmtUtil.addText(fieldTrailer);
            }
        }
    }
}

/*
 * Reads one character from a record element and classifies the record as MONOGRAPH, SERIAL or
 * OTHER for an interlibrary loan form. doRule gets three wrapper strings and looks up the element.
 * It stores the class in the user data under the name given by the illEntity rule parameter. It
 * then writes a label, the class and a trailer to the formatter, but only when the rule has a
 * non-empty label. When the lookup returns null, nothing is stored or written.
 */
package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

public class AddILLItemType extends RuleUtil implements DisplayRule {

    /* 
     ** Formats places iteminfo into the page for further interface elements to process
     **
     */
    public void doRule(DataDir ddir, int recordNumber, RuleSpec ruleSpec,
                       FormatBerUtil fmtUtil, DisplayUserData userData) {
        String entityname = ruleSpec.getRuleParm("illEntity");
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
            userData.user.out.println("AddILLItemType.ruleSpec: " + ruleSpec);
            userData.user.out.println("illEntity: '" + entityname + "'");
            userData.user.out.println("fieldTrailer: '" + fieldTrailer + "'");
            userData.user.out.println("beforeLabel: '" + beforeLabelWrapper + 
                                 "'");
            userData.user.out.println("afterLabel: '" + afterLabelWrapper + 
                                 "'");
        }
        String itemType = null;
        DataDir ldr = ddir.find(0, 2);
        if (ldr != null) {
            // Uses the third byte of the element's data, so the data must hold at least three
            // bytes. The byte is cast straight to char, so a byte above 127 sign-extends to a char
            // that no case matches, and the result is OTHER.
            char id = (char)ldr.data()[2];
            switch (id) {
            case 'a':
            case 'm':
                itemType = "MONOGRAPH";
                break;
            case 'b':
            case 's':
                itemType = "SERIAL";
                break;
            default:
                itemType = "OTHER";
            }
            if ((itemType == null) || (itemType.length() == 0))
                return;
            
            // Stored before the label check, so the value reaches later elements even when the
            // rule prints nothing.
            userData.user.put(entityname, itemType);
            /*
             ** Check for a label for this piece of formatted text in the prompt data
             */
            if ((ruleSpec.label != null) && (ruleSpec.label.length() > 0)) {
                fmtUtil.addText(labelMaker(ruleSpec.label, beforeLabelWrapper, 
                                           afterLabelWrapper));
                fmtUtil.addText(itemType);
                fmtUtil.addText(fieldTrailer);
            }
        }
    }
}

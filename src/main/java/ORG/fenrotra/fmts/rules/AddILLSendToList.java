/*
 * Collects lender symbols from a record's holdings fields and publishes them, run together, for an
 * interlibrary loan form. For each field spec in the rule, doRule joins the chosen subfields of
 * each matching holdings field into one string. It hands that string, with the current database
 * name, to LenderString.getInst and appends any symbol returned. The result is stored in the user
 * data under the illEntity rule parameter. Label, symbols and trailer go to the formatter when
 * both the symbols and the label are non-empty. With a null record nothing is stored.
 */
package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FieldData;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.fmts.obi.LenderString;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

import java.util.Vector;

public class AddILLSendToList extends RuleUtil implements DisplayRule {

    /* 
     ** Formats places linkinfo into the page for further interface elements to process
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
            userData.user.out.println("AddILLSendToList.ruleSpec: " + ruleSpec);
            userData.user.out.println("fieldTrailer: '" + fieldTrailer + "'");
            userData.user.out.println("beforeLabel: '" + beforeLabelWrapper + 
                                 "'");
            userData.user.out.println("afterLabel: '" + afterLabelWrapper + 
                                 "'");
        }
        StringBuffer holdingString = new StringBuffer();
        LenderString lenders = null;
        DataDir holdingsDir = null;
        String symbol = null;
        StringBuffer symList = new StringBuffer();
        String linkData = "";

        if (ddir != null && ruleSpec != null) {
            FieldData fieldData;
            // apply rule to each piece of data
            int i,j;
            for(j=0; j<ruleSpec.data.length; j++) {
                fieldData = ruleSpec.data[j];
                // count restarts at zero for each field spec, so the cap of five symbols applies
                // per spec, not to the whole list.
                Vector holdings = FormatBerUtil.fieldVector(ddir, fieldData.fields);
                int count = 0;
                // count grows only when a symbol is found, so holdings that give none don't use up
                // the cap. With eight holdings where the second and fourth give none, seven are
                // read to reach five symbols.
                for(i=0; i<holdings.size() && count < 5; i++) {
                    holdingsDir = (DataDir)holdings.elementAt(i);
                    // Cleared for each holding because the buffer is reused; subfield texts are
                    // joined by single spaces.
                    holdingString.setLength(0);
                    for (int k = 0; k < fieldData.subfields.length; k++) {
                        if (k > 0)
                            holdingString.append(" ");
                        holdingString.append(fmtUtil.getFormattedFields(holdingsDir.child(), fieldData.subfields[k]));
                    }
                    if (userData.user.out.traceOn(64)) {
                        userData.user.out.println(64, "holdings string: "+holdingString);
                    }
                    // A null result means this holding gives no symbol, and it is skipped.
                    symbol = LenderString.getInst(userData.zDb.name(), holdingString.toString());
                    if (symbol != null) {
                        // Symbols are appended with no separator between them.
                        symList.append(symbol);
                        count++;
                    }
                }
            }

            linkData = symList.toString();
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
}

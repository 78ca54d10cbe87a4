/*
 * Writes the URLs found in the record's configured fields as HTML anchors, then places the rule
 * label before them all and the field trailer after. Each field spec either anchors each listed
 * subfield code or anchors whole fields. Between the output of two specs, the earlier spec's field
 * separator is inserted. No label or trailer is written when no anchor was produced.
 */
package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FieldData;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

/**Adds URL's enclosed in HTML anchors, along with any anchor labels.
 */
public class AddHTTPAnchor extends RuleUtil implements DisplayRule
{
    public void doRule(DataDir dir, int entityno, RuleSpec ruleSpec,
                       FormatBerUtil fmtUtil, DisplayUserData userData)
    {
        if (dir == null || ruleSpec == null)
            return;

        // startLen marks where this rule's output begins, and fieldStart marks where the current
        // spec's output begins. Both offsets are used to place separators and the label
        // afterwards.
        int startLen = fmtUtil.bufferLength();
        int fieldStart = startLen;
        FieldData fieldData;
        String lineBreak =
            userData.wrapperData.get("linebreak", "");
        String beforeLabelWrapper =
            getWrapperDataFromRuleParm(ruleSpec, "beforeLabelWrapperName",
                                       "beforeFieldLabel", userData);
        String afterLabelWrapper =
            getWrapperDataFromRuleParm(ruleSpec, "afterLabelWrapperName",
                                       "afterfieldlabel", userData);
        String fieldTrailer =
            getWrapperDataFromRuleParm(ruleSpec, "fieldTrailerWrapperName",
                                       "fieldtrailer", userData);
        String target =
            ruleSpec.getRuleParm("target", null);

        if (userData.user.out.traceOn(64))
        {
            userData.user.out.println("AddHTTPAnchor.ruleSpec: " + ruleSpec);
            userData.user.out.println("fieldTrailer: '" + fieldTrailer + "'");
            userData.user.out.println("beforeLabel: '" + beforeLabelWrapper
                                      + "'");
            userData.user.out.println("afterLabel: '" + afterLabelWrapper
                                      + "'");
        }

        for (int i = 0; i < ruleSpec.data.length; ++i)
        {
            fieldData = ruleSpec.data[i];

            if (fieldData.subfields != null)
            {
                for (int k=0; k < fieldData.subfields.length; ++k)
                {
                    // A space goes before every call after the first, even when an earlier call
                    // wrote nothing.
                    if (k > 0)
                        fmtUtil.addText(" "); // separate the subfield anchors
                    fmtUtil.addAnchorEachSubfield(dir, fieldData.fields,
                        fieldData.subfields[k], target);
                }
            }
            else
                fmtUtil.addAnchorEachField(dir, fieldData.fields, target);
            // A separator is inserted at the start of this spec's output only when this spec wrote
            // something and earlier specs had output too. For example, if spec 0 writes nothing,
            // fieldStart still equals startLen, so spec 1 gets no leading separator.
            if (fmtUtil.bufferLength() > fieldStart && fieldStart != startLen && i > 0)
                fmtUtil.insertText(fieldStart, ruleSpec.data[i-1].fieldSep(lineBreak));
            fieldStart = fmtUtil.bufferLength();
        }

        // The label is inserted at startLen only after all specs are done, so its length cannot
        // shift the offsets used for separators.
        if (fmtUtil.bufferLength() > startLen)
        {
            if (ruleSpec.label.length() > 0)
                fmtUtil.insertText(startLen, labelMaker(ruleSpec.label,
                                                        beforeLabelWrapper,
                                                        afterLabelWrapper));
            fmtUtil.addText(fieldTrailer);
        }
    }
} // end of AddHTTPAnchor.java

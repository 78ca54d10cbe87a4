/*
 * Writes a full-text image link for the record when its formatted field data matches the
 * matchingString parameter under one of five criteria. These are EQUALS, HAS, STARTSWITH, ENDSWITH
 * and NOTEQUALS. Matching ignores case unless caseSensitive is "true". When displayFieldData is
 * "before" or "after", the rule also writes the rule label and places the field data on that side
 * of the link. The rule writes nothing when matchingString, the directory or the field data is
 * missing.
 */
package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

/** Adds a button for fulltext when the field data matches a configured
 * string. */
public class AddFullTextButton extends RuleUtil implements DisplayRule
{
    public void doRule(DataDir dir, int entityno, RuleSpec ruleSpec,
                       FormatBerUtil fmtUtil, DisplayUserData userData)
    {
        String matchingString = ruleSpec.getRuleParm("matchingString");
        // Without a matchingString there is nothing to compare, so the rule ends before any
        // wrapper is looked up.
        if (matchingString == null || dir == null)
            return;

        String beforeLabelWrapper =
            getWrapperDataFromRuleParm(ruleSpec, "beforeLabelWrapperName",
                                       "beforeFieldLabel", userData);
        String afterLabelWrapper =
            getWrapperDataFromRuleParm(ruleSpec, "afterLabelWrapperName",
                                       "afterfieldlabel", userData);
        String fieldTrailer =
            getWrapperDataFromRuleParm(ruleSpec, "fieldTrailerWrapperName",
                                       "fieldtrailer", userData);
        String beforeAnchorWrapper =
            getWrapperDataFromRuleParm(ruleSpec, "beforeAnchorWrapperName",
                                       "beforeFTAnchor", userData);
        String afterAnchorWrapper =
            getWrapperDataFromRuleParm(ruleSpec, "afterAnchorWrapperName",
                                       "afterFTAnchor", userData);

        if (userData.user.out.traceOn(64))
        {
            userData.user.out.println("AddFullTextButton.ruleSpec: "
                                      + ruleSpec);
            userData.user.out.println("fieldTrailer: '" + fieldTrailer + "'");
            userData.user.out.println("beforeLabel: '" + beforeLabelWrapper
                                      + "'");
            userData.user.out.println("afterLabel: '" + afterLabelWrapper
                                      + "'");
            userData.user.out.println("beforeAnchor: '" + beforeAnchorWrapper
                                      + "'");
            userData.user.out.println("afterAnchor: '" + afterAnchorWrapper
                                      + "'");
        }

        // The criterion is upper-cased, so any letter case in the parameter works. An unknown
        // criterion leaves doIt false, and no link is drawn.
        String matchCriteria = ruleSpec.getRuleParm("matchCriteria");
        if (matchCriteria == null)
            matchCriteria = "EQUALS";
        else
            matchCriteria = matchCriteria.toUpperCase();

        // Only the value "true", in any letter case, turns on case-sensitive matching. Any other
        // value, or none, matches without regard to case.
        String caseSensitive = ruleSpec.getRuleParm("caseSensitive");
        boolean useCase = false;
        if (caseSensitive != null)
        {
            if (caseSensitive.toLowerCase().equals("true"))
                useCase = true;
        }

        // Defaults to empty, which shows neither the label nor the field data.
        String displayFieldData = ruleSpec.getRuleParm("displayFieldData", "");
        String ftData = getData(dir, ruleSpec, fmtUtil,
                                fmtUtil.doHtmlDiacritics, false, false,
                                getWrapperData("linebreak", "<br>",
                                               userData));
        if (ftData == null || ftData.length() == 0)
            return;

        // The label is written only when the field data itself is shown, before or after the link.
        if ((displayFieldData.length() > 0) && (displayFieldData
            .equalsIgnoreCase("before") || displayFieldData
            .equalsIgnoreCase("after")))
            fmtUtil.addText(labelMaker(ruleSpec.label, beforeLabelWrapper,
                                       afterLabelWrapper));

        if (displayFieldData.equalsIgnoreCase("before"))
        {
            fmtUtil.addText(ftData);
            fmtUtil.addText(" ");
        }

        String data = ftData;

        // Both sides are lowered for the comparison, while ftData keeps its original case for
        // display.
        if (!useCase)
        {
            data = ftData.toLowerCase();
            matchingString = matchingString.toLowerCase();
        }

        // For data "Full text available" and matchingString "full text", the lowered data contains
        // the string, so HAS and STARTSWITH draw the link but EQUALS does not.
        boolean doIt = false;
        if (matchCriteria.equals("EQUALS"))
        {
            if (data.equals(matchingString))
                doIt = true;
        }
        else if (matchCriteria.equals("HAS"))
        {
            if (data.indexOf(matchingString) != -1)
                doIt = true;
        }
        else if (matchCriteria.equals("STARTSWITH"))
        {
            if (data.startsWith(matchingString))
                doIt = true;
        }
        else if (matchCriteria.equals("ENDSWITH"))
        {
            if (data.endsWith(matchingString))
                doIt = true;
        }
        else if (matchCriteria.equals("NOTEQUALS"))
        {
            if (!data.equals(matchingString))
                doIt = true;
        }

        if (doIt)
        {
            fmtUtil.addText(beforeAnchorWrapper);
            // The link fetches this same record in format "T" with numrecs=1 and opens the
            // full-text page. The full-text image serves as the anchor text.
            fmtUtil.FetchHotLink("&StyleTable.defaults.FetchCommand;", entityno,
                "&resultset;",
                "T", null, "&StyleTable.pages.fulltext;",
                "&StyleTable.pages.badfetch;", "&context;",
                "numrecs=1&entityFromPage=&CurrentPage;&entityCurrentPage=FullText",
                "&StyleTable.targets.recordDisplay;",
                "<IMG border=0 SRC=\"&StyleTable.images.fulltext;\" ALT=\"FullText\">");
            fmtUtil.addText(afterAnchorWrapper);
        }

        if (displayFieldData.equalsIgnoreCase("after"))
            fmtUtil.addText(ftData);

        // displayFieldData defaults to an empty string, so it is never null here. The trailer is
        // therefore written whenever field data was found, even if no link was drawn.
        if (displayFieldData != null)
            fmtUtil.addText(fieldTrailer);
    }
} // end of AddFullTextButton.java

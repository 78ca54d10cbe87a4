/*
 * Writes a fetch hotlink for one result-set record into the display buffer, between the configured
 * before and after anchor wrappers. The link text comes from the linkInfo rule parameter, or else
 * from the record's own formatted data, or else from missingData. If none of these gives text,
 * nothing is written. The text can be cut to maxlength characters. The record position, numrecs
 * and any extra widgets are packed into the widget string passed to FetchHotLink.
 */
package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

/** Adds the anchor link to the brief display for full or other format display. */
public class AddFetchAnchor extends RuleUtil implements DisplayRule
{
    /**
     * Parameters read without a default, such as target, numrecs and missingData, stay null when
     * unset, and the level-64 trace shows them that way.
     */
    public void doRule(DataDir dir, int entityno, RuleSpec ruleSpec,
                       FormatBerUtil fmtUtil, DisplayUserData userData)
    {
        String missingData = ruleSpec.getRuleParm("missingData");
        String format = ruleSpec.getRuleParm("format", "F");
        String next = ruleSpec.getRuleParm("nextpage", "&StyleTable.pages.fulldisplay;");
        String bad = ruleSpec.getRuleParm("badpage", "&StyleTable.pages.badfetch;");
        String command = ruleSpec.getRuleParm("Command", "&StyleTable.defaults.FetchCommand;");
        String otherWidgets = ruleSpec.getRuleParm("otherWidgets", "");
        String target = ruleSpec.getRuleParm("target");
        String linkInfo = ruleSpec.getRuleParm("linkInfo", null);
        String numrecs = ruleSpec.getRuleParm("numrecs");
        String beforeWrapperName = getWrapperDataFromRuleParm(ruleSpec,
            "beforeAnchorWrapperName", "beforeFETCHAnchor", userData);
        String afterWrapperName = getWrapperDataFromRuleParm(ruleSpec,
            "afterAnchorWrapperName", "afterFETCHAnchor", userData);
        String maxlen = ruleSpec.getRuleParm("maxlength", null);

        if (userData.user.out.traceOn(64))
        {
            userData.user.out.println("AddFetchAnchor.ruleSpec: " + ruleSpec);
            userData.user.out.println("beforeAnchor: '" + beforeWrapperName +
                                      "'");
            userData.user.out.println("afterAnchor: '" + afterWrapperName + "'");
            userData.user.out.println("numrecs: " + numrecs);
            userData.user.out.println("linkInfo: '" + linkInfo + "'");
            userData.user.out.println("Command: '" + command + "'");
            userData.user.out.println("target: '" + target + "'");
            userData.user.out.println("next: '" + next + "'");
            userData.user.out.println("bad: '" + bad + "'");
            userData.user.out.println("format: '" + format + "'");
            userData.user.out.println("missingData: '" + missingData + "'");
        }

        if (linkInfo == null)
        {
            // The record's data is read only when no linkInfo parameter was given, using the
            // linebreak wrapper, or "<br>" if none is set.
            linkInfo = getData(dir, ruleSpec, fmtUtil, fmtUtil.doHtmlDiacritics,
                               false, false,
                               getWrapperData("linebreak", "<br>",
                                              userData));
            // Missing or empty data ends the rule with no output at all, not even the wrappers,
            // unless missingData supplies fallback text.
            if (linkInfo == null || linkInfo.length() == 0)
            {
                if (missingData == null)
                    return;
                else
                    linkInfo = missingData;
            }
        }

        // A maxlength that does not parse as an integer falls back to the text's own length, so
        // nothing is cut. With maxlength 10, a 25-character title becomes its first 10 characters
        // followed by " ...".
        if (maxlen != null)
        {
            int len = 0;
            try {len = Integer.parseInt(maxlen);}
            catch(Exception e)
            {
                len = linkInfo.length();
            }
            if (linkInfo.length() > len)
                linkInfo = linkInfo.substring(0, len)+" ...";
        }
        // The record number fills both the top and the current record position. For entityno 5 and
        // numrecs 10 this gives "&entitytoprecno=5&entitycurrecno=5&numrecs=10".
        String otherInfo = "&entitytoprecno=" + entityno + "&entitycurrecno=" +
                   entityno;
        if (numrecs != null && numrecs.length() > 0)
            otherInfo += "&numrecs=" + numrecs;
        // Extra widgets are joined to the record widgets with a colon, not an ampersand.
        if (otherWidgets.length() > 0)
            otherInfo += ':' + otherWidgets;
        // Once link text exists, both wrappers are written, whether they surround the link or the
        // unavailable notice.
        fmtUtil.addText(beforeWrapperName);
        if (dir.fldid() == 1) // deleted or missing record:
            fmtUtil.addText("Record Unavailable");
        else    // in the record's result set, which the formatting gadget gives
            fmtUtil.FetchHotLink(command, entityno, userData.resultset,
                                 format, null, next, bad, "&context;",
                                 otherInfo, target, linkInfo);
        fmtUtil.addText(afterWrapperName);
    }
} // end of AddFetchAnchor.java

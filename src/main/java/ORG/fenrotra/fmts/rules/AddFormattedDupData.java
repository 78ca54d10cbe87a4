/*
 * Copies text already stored in the user's data, under the name given by the entityname parameter,
 * into the display buffer. Nothing is written when no value is stored under that name.
 */
package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

/** Adds formatted duplicate records data to the current display. */
public class AddFormattedDupData extends RuleUtil implements DisplayRule
{
    public void doRule(DataDir dir, int entityno, RuleSpec ruleSpec,
                       FormatBerUtil fmtUtil, DisplayUserData userData)
    {
        // With no entityname parameter the lookup key is null.
        String name = ruleSpec.getRuleParm("entityname", null);
        String dup = (String)userData.user.get(name);

        if (dup != null)
            fmtUtil.addText(dup);
    }
} // end of AddFormattedDupData.java

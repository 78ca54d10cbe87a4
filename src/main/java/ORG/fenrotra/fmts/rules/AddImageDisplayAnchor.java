/*
 * Writes an anchor to the image display page for one record, with the rule's linkInfo parameter as
 * the link text; without linkInfo nothing is written. The record's database name comes from the
 * session's unformatted record list. It is passed with the record number in the query string,
 * between the configured before and after anchor wrappers.
 */
package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;
import ORG.fenrotra.z39.DbPresentData;

import java.util.Vector;

public class AddImageDisplayAnchor extends RuleUtil implements DisplayRule {

    /* 
     ** Add an href to display a record to display page
     */
    public void doRule(DataDir ddir, int recordNumber, RuleSpec ruleSpec,
                       FormatBerUtil fmtUtil, DisplayUserData userData) {
        String linkInfo = ruleSpec.getRuleParm("linkInfo", null);
        if (linkInfo == null)
            return;
        String beforeWrapperName = getWrapperDataFromRuleParm(ruleSpec, "beforeAnchorWrapperName",
                                             "beforeImageAnchor", userData);
        String afterWrapperName = getWrapperDataFromRuleParm(ruleSpec, "afterAnchorWrapperName",
                                            "afterImageAnchor", userData);
        if ((userData.user.out.traceOn(64) == true)) {
          userData.user.out.println("AddImageDisplayAnchor.ruleSpec: " + ruleSpec);
          userData.user.out.println("beforeAnchor: '" + beforeWrapperName + "'");
          userData.user.out.println("afterAnchor: '" + afterWrapperName + "'");
        }
        int toprecno,retnumrecs;
        retnumrecs = userData.user.getInt("returnednumrecs", 0);
        // The first record of the current page is fullrecno when exactly one record was returned,
        // and recno otherwise; each defaults to 1.
        if(retnumrecs == 1)
            toprecno = userData.user.getInt("fullrecno",1);
        else
            toprecno = userData.user.getInt("recno",1);
  
        Vector recordData = (Vector)userData.user.get("UnformattedRecordData");
        // recordNumber minus the page's first record number indexes the list. With recno 11 and
        // recordNumber 13, element 2 is read, so recordNumber must lie within the shown page.
        String dbname = ((DbPresentData)recordData.elementAt(recordNumber-toprecno)).dbName;
        String otherInfo = "entityitemno=0&entityimgrec="+recordNumber+"&entitydisplaydbname="+dbname;
        //first add a html href tag
        fmtUtil.addText(beforeWrapperName);
        fmtUtil.addText("\n<a href=\"" + 
                        "/WebZ/&StyleTable.pages.imageDisplay;?&context;&&ScreenCount++&"+
                        otherInfo+"\" "+"&StyleTable.targets.imageDisplay;>" + linkInfo + "</a> ");
        fmtUtil.addText(afterWrapperName);
    }
}

package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.Diacritic;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

import java.net.URLEncoder;

/** Add an html form button to issue a local holdings request.
 *
 */
public class AddLocalHoldingsButton
    extends AddRecordData 
    implements DisplayRule
{
    /**
     * Writes a QueryHotLink button that searches the local holdings database with the first word
     * of the field data. When it cannot do that, it behaves as AddRecordData.
     */
    @Override
    public void doRule(DataDir ddir, int recordNumber, RuleSpec ruleSpec,
                       FormatBerUtil fmtUtil, DisplayUserData userData) { 
        if (ddir == null)
            return;
        String dbgroup = null;
        String dbname = ruleSpec.getRuleParm("dbname", null);
        // A dbname from the stylefile takes precedence over the endpoint's holdings database.
        // dbgroup is used only together with an explicit dbname.
        if (dbname == null) {
            // Use the default local holdings db name configured
            // for the endpoint by the server.
            dbname = userData.zDb.holdingsDb();
        } else {
            // Use the dbname and dbgroup as configured by the stylefile
            dbgroup = ruleSpec.getRuleParm("dbgroup", null);
        }

        // Fall back to standard anchor method (AddRecordData) and
        // QueryHotLink if no local holdings database name is given.
        // Also fall back as above for non-html set-ups which can't
        // do html forms.
        if (dbname == null || !fmtUtil.doHtmlDiacritics) {
            super.doRule(ddir,recordNumber,ruleSpec,fmtUtil,userData);
            return;
        }

        // The database name is URL-encoded, but dbgroup is appended as given. The query always
        // asks for 100 records without deduplication.
        String queryWidgets = "tdbname=" + URLEncoder.encode(dbname) + 
            "&" +
            "numrecs=100" +
            "&" +
            "dedup=false"; 
        if (dbgroup != null) {
            queryWidgets += "&tdbgroup=" + dbgroup;
        }
            
        String next = ruleSpec.getRuleParm("nextpage",
                                                   "&StyleTable.pages.holdingsDisplay;");
        String bad = ruleSpec.getRuleParm("badpage",
                                                  "&StyleTable.pages.holdingsDisplay;");
        String command = ruleSpec.getRuleParm("Command",
                                                      "&StyleTable.defaults.QueryCommand;");
        String target = ruleSpec.getRuleParm("target",
                                                     "&StyleTable.targets.recordDisplay;");
        // The label of the button.
        String button = ruleSpec.getRuleParm("linkInfo",
                                                     "&StyleTable.anchors.localholdings;");
        String cleanupParm = ruleSpec.getRuleParm("cleanupquery", "true");
        boolean cleanQuery = true;
        // Any value other than "true", ignoring case, turns query cleanup off. For example, "yes"
        // turns it off.
        if ((cleanupParm.equalsIgnoreCase("true") != true)) {
            cleanQuery = false;
        }
        String or = "F";

        // The base field data
        String beforeLabelWrapper =
            getWrapperDataFromRuleParm(ruleSpec, "beforeLabelWrapperName",
                                       "beforeFieldLabel", userData);
        String afterLabelWrapper =
            getWrapperDataFromRuleParm(ruleSpec, "afterLabelWrapperName",
                                       "afterfieldlabel", userData);
        String fieldTrailer =
            getWrapperDataFromRuleParm(ruleSpec, "fieldTrailerWrapperName",
                                       "fieldtrailer", userData);

        // Specifics for the display: pre-anchor wrapper, post-anchor
        // wrapper, link data
        String beforeAnchorWrapper = 
                  getWrapperDataFromRuleParm(ruleSpec, "beforeAnchorWrapperName",
                                             "beforeFTAnchor", userData);
        String afterAnchorWrapper = 
                  getWrapperDataFromRuleParm(ruleSpec, "afterAnchorWrapperName",
                                             "afterFTAnchor", userData);

        if ((userData.user.out.traceOn(64) == true)) {
            userData.user.out.println("AddLocalHoldingsButton.ruleSpec: " + ruleSpec);
            userData.user.out.println("fieldTrailer: '" + fieldTrailer + "'");
            userData.user.out.println("beforeLabel: '" + beforeLabelWrapper + 
                                 "'");
            userData.user.out.println("afterLabel: '" + afterLabelWrapper + 
                                 "'");
            userData.user.out.println("beforeAnchor: '" + beforeAnchorWrapper + 
                                 "'");
            userData.user.out.println("afterAnchor: '" + afterAnchorWrapper + 
                                 "'");
        }

        // For example, "0123456789 (pbk.)" queries on "0123456789".
        String anchorData = getData(ddir, ruleSpec, fmtUtil, false, true, false, "");
        // Keep only the text before the first space
        int pos = anchorData.indexOf(" ");
        if (pos != -1) {
            anchorData = anchorData.substring(0,pos);
        }
        // Nothing to query on
        if (anchorData == null || anchorData.length() == 0) {
            return;
        }
        // The index to query on.  The rule gives us an array of index names to look at.
        // Pick the first one.
        String index = null;
        // The index comes from the first data entry whose fields exist in the record and which
        // names an anchor index. A field-level index is preferred over subfield ones, and among
        // subfield indexes the first non-null wins. If none is found, index stays null.
        for (int i=0; i<ruleSpec.data.length; i++) {
            if (fmtUtil.fieldsExist(ddir, ruleSpec.data[i].fields) == true) {
                if (ruleSpec.data[i].fieldAnchorIndex != null) {
                    index = ruleSpec.data[i].fieldAnchorIndex;
                } else if (ruleSpec.data[i].sfAnchorIndex != null) {
                    // Need to do a little more work to find it
                    for (int j=0; j<ruleSpec.data[i].sfAnchorIndex.length; j++) {
                        if (ruleSpec.data[i].sfAnchorIndex[j] != null) {
                            index = ruleSpec.data[i].sfAnchorIndex[j];
                            break;
                        }
                    }
                }
                if (index != null)
                    break;
            }
        }
        // The page of the link searches the ISSN of this record (the session's ISSN, RecordHoldings)
        // in the database of the record's result set, and leads back to the record (ISSNresultset,
        // ISSNrecno: localholdingsscreen).
        queryWidgets += "&entityISSN=" + URLEncoder.encode(anchorData) + "&entityISSNresultset="
            + userData.resultset + "&entityISSNrecno=" + recordNumber;
        // Now add a form to control the anchor.
        String displayFieldData = ruleSpec.getRuleParm("displayFieldData", "");
        String displayData = null;
        // The label and the field text are written only when displayFieldData is "before" or
        // "after", in any case.
        if ((displayFieldData.length() > 0) && ((displayFieldData.equalsIgnoreCase("before") == true) || (displayFieldData.equalsIgnoreCase("after") == true))) {
            // Fetch the field data to show next to the button
            displayData = getData(ddir, ruleSpec, fmtUtil, false, false, false, getWrapperData("linebreak", "<br>", userData));
            fmtUtil.addText(labelMaker(ruleSpec.label, beforeLabelWrapper, 
                                       afterLabelWrapper));
        }
        if (displayFieldData.equalsIgnoreCase("before") == true) {
            fmtUtil.addText(Diacritic.doHtmlDiacritics(displayData));
            fmtUtil.addText(" ");
        }

        // The actual button.  Add the wrappers before and after
        fmtUtil.addText(beforeAnchorWrapper);

        // The button label comes from linkInfo, and the search term is only the first word in
        // anchorData.
        fmtUtil.QueryHotLink(command, index, anchorData, cleanQuery, or, null,
                             next, bad, "&context;", queryWidgets, target, button);
        fmtUtil.addText(afterAnchorWrapper);
        if (displayFieldData.equalsIgnoreCase("after") == true) {
            fmtUtil.addText(Diacritic.doHtmlDiacritics(displayData));
        }
        // The trailer is written in every mode, including when no field data is shown.
        if (displayFieldData != null) {
            fmtUtil.addText(fieldTrailer);
        }
    }
}

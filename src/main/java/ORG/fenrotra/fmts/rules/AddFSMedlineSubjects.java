package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.Diacritic;
import ORG.fenrotra.fmts.FieldData;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.util.Util;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.webz.ZUserData;

import java.net.URLEncoder;
import java.util.StringTokenizer;

/** Adds MEDLINE subject data and formats it as individually hotlinked subjects. */
public class AddFSMedlineSubjects extends RuleUtil implements DisplayRule
{
    public void doRule(DataDir dir, int entityno, RuleSpec ruleSpec,
                       FormatBerUtil fmtUtil, DisplayUserData userData)
    {
        if (dir == null || ruleSpec == null)
            return;

        int startLen = fmtUtil.bufferLength();
        int fieldStart = startLen;
        StringBuffer buffer = null;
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
        String saveEntityName = ruleSpec.getRuleParm("saveInEntityName", null);
        String dupEntityData = ruleSpec.getRuleParm("DupEntityName", null);

        boolean addTree = false;
        ZDb thesZDb = null;

        if (userData.user.out.traceOn(64))
        {
            userData.user.out.println("AddFSMedlineSubjects.ruleSpec: "
                                      + ruleSpec);
            userData.user.out.println("fieldTrailer: '" + fieldTrailer + "'");
            userData.user.out.println("beforeLabel: '" + beforeLabelWrapper
                                      + "'");
            userData.user.out.println("afterLabel: '" + afterLabelWrapper
                                      + "'");
            userData.user.out.println("save in entity: '" + saveEntityName
                                      + "'");
            userData.user.out.println("Append entity: '" + dupEntityData
                                      + "'");
        }
        if (saveEntityName != null)
        {
            buffer = fmtUtil.o;
            fmtUtil.o = new StringBuffer(100);
            startLen = fieldStart = fmtUtil.bufferLength();
        }

        String queryWidgets = null, next = null, bad = null, target = null,
            command = null;
        boolean cleanQuery = true;

        for (int i = 0; i < ruleSpec.data.length; ++i)
        {
            fieldData = ruleSpec.data[i];

            if (fmtUtil.doHtmlDiacritics && (fieldData.sfldAnchorsDefined
                || fieldData.fieldAnchorDefined))
            {
                if (queryWidgets == null)
                {
                    queryWidgets =
                        ruleSpec.getRuleParm("queryWidgets",
                                "entitytoprecno=1&entitycurrecno=1&numrecs=&srchnumrecs;");
                    next = ruleSpec.getRuleParm("nextpage",
                            "&StyleTable.pages.searchResults;");
                    bad = ruleSpec.getRuleParm("badpage",
                            "&StyleTable.pages.badquery;");
                    command = ruleSpec.getRuleParm("Command",
                            "&StyleTable.defaults.QueryCommand;");
                    target = ruleSpec.getRuleParm("target",
                            "&StyleTable.targets.searchResults;");

                    String cleanup = ruleSpec.getRuleParm("cleanupquery",
                        "true");
                    if (!cleanup.equalsIgnoreCase("true"))
                        cleanQuery = false;

                    String treeParm = ruleSpec.getRuleParm(
                        "addTreeDisplayAnchor", "false");
                    if (treeParm.equalsIgnoreCase("true"))
                    {
                        ZUserData zUser = ZUserData.get(userData.user);
                        thesZDb = zUser.getZDb(userData.zDb.thesaurusDb());
                        if (thesZDb != null)
                            addTree = true;
                    }
                }
                String data =
                    fmtUtil.getFormattedSubfieldsFromFieldsWithValidIndicators(dir,
                        fieldData.indicator1ForField, fieldData.indicator2ForField,
                        fieldData.fields, fieldData.subfields, "\u0000",
                        fieldData.sfSep(lineBreak), fieldData.fieldDataOrder,
                        fieldData.sfDataOrder, false, fieldData.sfRepeatFld);
                if (data != null)
                {
                    StringTokenizer dtokens = new StringTokenizer(data,
                        "\u0000");

                    while (dtokens.hasMoreTokens())
                    {
                        data = dtokens.nextToken();
                        // split off the subdivision following "--"
                        int pos = data.indexOf("--");
                        String subdiv = null, display;

                        if (pos != -1)
                        {
                            display = data.substring(0, pos);
                            subdiv = data.substring(pos + 2);
                        }
                        else
                            display = data;
                        data = Util.collapseString(display, "*");
                        StringBuffer query = new StringBuffer(data.length());
                        pos = 0;

                        // build the query, dropping parenthesized text
                        while (pos < data.length())
                        {
                            if (data.charAt(pos) == '(')
                            {
                                for (++pos; pos < data.length(); ++pos)
                                {
                                    if (data.charAt(pos) == ')')
                                    {
                                        ++pos;
                                        break;
                                    }
                                }
                            }
                            else
                                query.append(data.charAt(pos++));
                        }
                        if (addTree)
                        {
                            fmtUtil.QueryHotLink(
                                "&StyleTable.defaults.namespace;ThesaurusQuery",
                                "mt=", query.toString(), true, "F", null,
                                "&StyleTable.pages.tasresults;",
                                "&StyleTable.pages.badtassearch;", "&context;",
                                "entityfromfull=true:entitydbname=" +
                                URLEncoder.encode(userData.zDb.name()) +
                                ":entitytopic=:tdbname=" +
                                URLEncoder.encode(thesZDb.name()),
                                "&StyleTable.targets.tasResults;",
                                "&StyleTable.anchors.treeDisplay;");
                            fmtUtil.addText(" ");
                        }
                        if (subdiv != null)
                        {
                            query.insert(0, '"');
                            query.append('"');
                            display = display + " -- " + subdiv;
                            query.append(" and \"");
                            pos = 0;
                            while (pos < subdiv.length())
                            {
                                if (subdiv.charAt(pos) == '/' &&
                                    pos+1 < subdiv.length())
                                {
                                    query.append("\" and \"");
                                    ++pos;
                                }
                                if (subdiv.charAt(pos) == '(')
                                {
                                    for (++pos; pos < subdiv.length(); ++pos)
                                    {
                                        if (subdiv.charAt(pos) == ')')
                                        {
                                            ++pos;
                                            break;
                                        }
                                    }
                                }
                                else
                                    query.append(subdiv.charAt(pos++));
                            }
                            query.append('"');
                        }
                        fmtUtil.QueryHotLink(command,
                            fieldData.fieldAnchorIndex, query.toString(),
                            cleanQuery, "&srchformat;",
                            "&srchfmtclass;", next, bad, "&context;",
                            queryWidgets, target,
                            Diacritic.doHtmlDiacritics(display));
                        if (dtokens.hasMoreTokens())
                            fmtUtil.addText(fieldData.fieldSep(lineBreak));
                    }
                }
            }
            else if (fieldData.subfields != null)
                fmtUtil.addSubfieldsFromFieldsWithValidIndicators(dir,
                    fieldData.indicator1ForField, fieldData.indicator2ForField,
                    fieldData.fields, fieldData.subfields, fieldData.fieldLabel,
                    fieldData.fieldSep(lineBreak),
                    fieldData.fieldTrailer(lineBreak),
                    fieldData.sfLabel(lineBreak), fieldData.sfSep(lineBreak),
                    fieldData.sfTrailer(lineBreak), fieldData.fieldDataOrder,
                    fieldData.sfDataOrder, fieldData.sfRepeatFld);
            else
                fmtUtil.addFields(fieldData.fieldLabel(lineBreak),
                    fieldData.fieldSep(lineBreak),
                    fieldData.fieldTrailer(lineBreak), dir, fieldData.fields);
            if (fmtUtil.bufferLength() > fieldStart && fieldStart != startLen)
                fmtUtil.insertText(fieldStart, ruleSpec.data[i-1].fieldSep(lineBreak));
            fieldStart = fmtUtil.bufferLength();
        }

        if (fmtUtil.bufferLength() > startLen)
        {
            if (ruleSpec.label != null && ruleSpec.label.length() > 0)
                fmtUtil.insertText(startLen, labelMaker(ruleSpec.label,
                                                        beforeLabelWrapper,
                                                        afterLabelWrapper));
            fmtUtil.addText(fieldTrailer);
        }

        if (saveEntityName != null)
        {
            saveDataInEntity(saveEntityName, fmtUtil.toString(),
                             ruleSpec.data[0].fieldSep(lineBreak), userData);
            fmtUtil.o = buffer;
        }
        else if (dupEntityData != null)
            appendEntityData(dupEntityData, fmtUtil,
                             ruleSpec.data[0].fieldSep(lineBreak), userData);
    }
} // end of AddFSMedlineSubjects.java

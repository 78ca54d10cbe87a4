package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.Diacritic;
import ORG.fenrotra.fmts.FieldData;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.qparse.IndexMap;
import ORG.fenrotra.qparse.Map;
import ORG.fenrotra.util.Util;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

import java.util.StringTokenizer;

/**
 * Format FSABII subject terms into the record at the current point 
 * specified in the buffer in the <a href="../FormatBerUtil.html">FormatBerUtil</a> object.
 * <P>Allow user to add a label in front of the data. Currently suports
 * a single label for the first instance of data appearing (if any).
 * <P>The data is passed in a {@link ORG.fenrotra.fmts.RuleSpec RuleSpec}
 * object. Fields with anchors defined are written as query hot links when
 * HTML diacritics are enabled; any parenthesized codes in the data are
 * written ahead of the link.
 * <p>
 * <table>
 *  <tr>
 *  <th align="left" colspan="2">Rule Parameters</th>
 *  </tr>
 *  <tr>
 *   <td valign="top">afterLabelWrapperName</td>
 *   <td>Name of the wrapper to use after the field label.
 *       Values might be "afterfieldlabel" or the name of a user-defined wrapper.</td>
 *  </tr>
 *  <tr>
 *   <td valign="top">beforeLabelWrapperName</td>
 *   <td>Name of the wrapper to use before the field label.
 *       Values might be "beforeFieldLabel" or the name of a user-defined wrapper.</td>
 *  </tr>
 *  <tr>
 *   <td valign="top">fieldTrailerWrapperName</td>
 *   <td>Name of the wrapper to use after the data.
 *       Values might be "fieldtrailer" or the name of a user-defined wrapper.</td>
 *  </tr>
 *  <tr>
 *   <td valign="top"><nobr>saveInEntityName</nobr></td>
 *   <td>Name of an entity in which to save the assembled subject data
 *       instead of writing it to the output buffer.
 *   </td>
 *  </tr>
 *  <tr>
 *   <td valign="top"><nobr>DupEntityName</nobr></td>
 *   <td>Name of an entity to which the subjects just assembled are appended.
 *       Used only when saveInEntityName is not given.
 *   </td>
 *  </tr>
 * <tr>
 *   <td valign="top">queryWidgets</td>
 *   <td>Part of the URL that is used to set the size and other widgets for the query</td>
 *  </tr>
 *  <tr>
 *   <td valign="top">badpage</td>
 *   <td>The name of the page to which the client should be sent in case there is
 *       a problem with the query</td>
 *  </tr>
 *  <tr>
 *   <td valign="top">nextpage</td>
 *   <td>The name of the page to which the client should be sent when the query
 *       is successfully invoked</td>
 *  </tr>
 *  <tr>
 *   <td valign="top">Command</td>
 *   <td>Command to invoke on the search page</td>
 *  </tr>
 *  <tr>
 *   <td valign="top">target</td>
 *   <td>The frame to target as being the search results frame</td>
 *  </tr>
 *  <tr>
 *   <td valign="top">cleanupquery</td>
 *   <td>Whether the query should be cleaned up; anything other than "true"
 *       turns the cleanup off</td>
 *  </tr>
 *  <tr>
 *  <th align="left" colspan="2">Wrapper Requirements</th>
 *  </tr>
 *  <tr>
 *   <td valign="top">linebreak</td>
 *   <td>Used in building the field and subfield separators, labels and
 *       trailers.  <em>Linebreak</em> represents the
 *       string that separates lines.  ('\n' would be a reasonable string).
 *       HTML linebreak would be &lt;br&gt;.</td>
 *  </tr>
 *  <tr>
 *   <td valign="top">fieldtrailer</td>
 *   <td>The string to place at the end of the data after all field data
 *       is formatted into the result</td>
 *  </tr>
 *  <tr>
 *   <td valign="top">afterfieldlabel</td>
 *   <td>The string to place at after the field label</td>
 *  </tr>
 *  <tr>
 *   <td valign="top">beforeFieldLabel</td>
 *   <td>The string to place before the field label</td>
 *  </tr>
 * </table>
 */
public class AddFSABIISubjects extends RuleUtil implements DisplayRule {

    /**
     * Format a subfield into the record at the current point specified in 
     * the buffer in the FormatBerUtil object.
     * 
     * @param dir is the directory and field number information and field number
     * @param recordNumber is the record number
     * @param ruleSpec the array of fields, subfields, filters and weights
     * @param fmtUtil has raw data and utilities to help build the display
     * structure from the rule specification and extracted native data
     * @see ORG.fenrotra.fmts.FormatBerUtil 
     */
    public void doRule(DataDir dir,
                       int recordNumber,
                       RuleSpec ruleSpec,
                       FormatBerUtil fmtUtil,
                       DisplayUserData userData) {
        if (dir == null || ruleSpec == null)
            return;

        // Buffer length before this rule writes anything. Later checks compare against it to tell
        // whether the rule produced output and where to insert the label. fieldStart then moves to
        // the end of each field's output. When a field adds text and earlier fields already did,
        // the previous FieldData's field separator is inserted at fieldStart. That keeps
        // separators between non-empty fields only, never leading or trailing.
        int startLen = fmtUtil.bufferLength();
        /* Start of the current field's data in the buffer */
        int fieldStart = startLen;
        /* Original output buffer while data is collected for an entity */
	    StringBuffer saveBuf = null;

        // Falls back to an empty line break when no "linebreak" wrapper is defined.
        String lineBreak = userData.wrapperData.get("linebreak", "");
        String beforeLabelWrapper =
            getWrapperDataFromRuleParm(ruleSpec,
                                       "beforeLabelWrapperName",
                                       "beforeFieldLabel",
                                       userData);

        String afterLabelWrapper =
            getWrapperDataFromRuleParm(ruleSpec,
                                       "afterLabelWrapperName",
                                       "afterfieldlabel",
                                       userData);

        String fieldTrailer =
            getWrapperDataFromRuleParm(ruleSpec,
                                       "fieldTrailerWrapperName",
                                       "fieldtrailer",
                                       userData);

        String saveEntityName = ruleSpec.getRuleParm("saveInEntityName", null);
        String dupEntityData = ruleSpec.getRuleParm("DupEntityName", null);

        if (userData.user.out.traceOn(64)) {
            userData.user.out.println("AddFSABIISubjects.ruleSpec: " + ruleSpec);
            userData.user.out.println(
                "fieldTrailer: '" + fieldTrailer + "'");
            userData.user.out.println(
                "beforeLabel: '" + beforeLabelWrapper + "'");
            userData.user.out.println("afterLabel: '" + afterLabelWrapper + "'");
            userData.user.out.println(
                "save in entity: '" + saveEntityName + "'");
            userData.user.out.println(
                "Append entity: '" + dupEntityData + "'");
        }

        // Output is redirected into a fresh buffer so the assembled subjects can be stored instead
        // of displayed. The original buffer is restored after saving.
        if (saveEntityName != null) {
            saveBuf = fmtUtil.o;
            fmtUtil.o = new StringBuffer (100);
            startLen = fmtUtil.bufferLength();
            fieldStart = startLen;
        }

        String queryWidgets = null;
        String next = null;
        String bad = null;
        String target = null;
        String command = null;
        String s;
        boolean cleanQuery = true;
        IndexMap dbIndexes = null;
        Map map;

        for (int i = 0; i < ruleSpec.data.length; i++) {
            FieldData fieldData = ruleSpec.data[i];
            // Hot links are built only when HTML diacritics are on and the field or its subfields
            // define an anchor. All other fields are copied as plain formatted data.
            if (fmtUtil.doHtmlDiacritics && (fieldData.sfldAnchorsDefined || fieldData.fieldAnchorDefined)) {
                // The query parameters are read once, on the first anchored field, and shared by
                // every later anchored field in this rule.
                if (queryWidgets == null) {
                    queryWidgets = ruleSpec.getRuleParm("queryWidgets", "entitytoprecno=1&entitycurrecno=1&numrecs=&srchnumrecs;");
                    next = ruleSpec.getRuleParm("nextpage", "&StyleTable.pages.searchResults;");
                    bad = ruleSpec.getRuleParm("badpage", "&StyleTable.pages.badquery;");
                    command = ruleSpec.getRuleParm("Command", "&StyleTable.defaults.QueryCommand;");
                    target = ruleSpec.getRuleParm("target", "&StyleTable.targets.searchResults;");
                    // Only "true", in any case, keeps cleanup on. Any other value, including an
                    // empty string, turns it off.
                    s = ruleSpec.getRuleParm("cleanupquery", "true");
                    if (!s.equalsIgnoreCase("true"))
                        cleanQuery = false;
                }
                dbIndexes = userData.zDb.indexMap();
                map = dbIndexes.getMapbyAbb(fieldData.fieldAnchorIndex);
                // Fields are joined with a NUL so the tokenizer below can split them again.
                // StringTokenizer skips empty tokens, so an empty field produces no link and no
                // separator.
                String dataString = fmtUtil
                    .getFormattedSubfieldsFromFieldsWithValidIndicators(dir,
                                                                        fieldData.indicator1ForField,
                                                                        fieldData.indicator2ForField,
                                                                        fieldData.fields,
                                                                        fieldData.subfields,
                                                                        "\0",
                                                                        fieldData.sfSep(lineBreak),
                                                                        fieldData.fieldDataOrder,
                                                                        fieldData.sfDataOrder,
                                                                        false,
                                                                        fieldData.sfRepeatFld);
                if (dataString != null) {
                    StringTokenizer dtokens = new StringTokenizer (dataString, "\0");
                    String display;
                    while (dtokens.hasMoreTokens ()) {
                        StringBuffer code;
                        StringBuffer text;
                        String anchor;
                        anchor = display = dtokens.nextToken();
                        // Here we split the parenthesized codes from the
                        // anchor text
                        text = new StringBuffer (anchor.length ());
                        code = new StringBuffer (10);
                        // Every parenthesized run, parentheses included, goes to code, and
                        // everything else goes to text. "(AB) Water quality (XY)" gives code
                        // "(AB)(XY)" and text "Water quality" after trimming. An unclosed "("
                        // sends the rest of the string to code with no ")". Nesting is not
                        // tracked: "(a(b)c)" gives code "(a(b)" and text "c)".
                        for (int p1 = 0; p1 < anchor.length(); p1++) {
                            if (anchor.charAt (p1) == '(') {
                                code.append ('(');
                                for (p1++; p1 < anchor.length (); p1++) {
                                    if (anchor.charAt(p1) != ')')
                                        code.append (anchor.charAt (p1));
                                    else {
                                        code.append (')');
                                        break;
                                    }
                                }
                            }
                            else {
                                text.append (anchor.charAt (p1));
                            }
                        }
                        // Codes are written as plain text ahead of the link, separated by one
                        // space, and are left out of the query.
                        if (code.length() > 0) {
                            fmtUtil.addText (code.toString ());
                            fmtUtil.addText (" ");
                        }
                        anchor = text.toString().trim();
                        anchor = Util.collapseString (anchor, ";");
                        // The displayed text keeps its original spacing. Only the query term is
                        // rewritten below.
                        display = anchor;
                        // For non-phrase indexes, " & " is dropped and each space becomes " w ".
                        // For example, "Water & land use" becomes "Water w land w use". Phrase
                        // indexes get the text unchanged.
                        if (!map.isPhrase()) {
                            anchor = Util.replaceString (anchor, " & ", " ");
                            anchor = Util.replaceString (anchor, " ", " w ");
                        }
                        fmtUtil.QueryHotLink (command, fieldData.fieldAnchorIndex, anchor,
                                              cleanQuery, "&srchformat;",
                                              "&srchfmtclass;",
                                              next,
                                              bad,
                                              "&context;",
                                              queryWidgets,
                                              target,
                                              Diacritic.doHtmlDiacritics (display));
                        // The field separator goes only between links, never after the last one.
                        if (dtokens.hasMoreTokens()) {
                            fmtUtil.addText (fieldData.fieldSep (lineBreak));
                        }
                    }
                }
            }
            else if (fieldData.subfields != null) {
                // Fields without anchors, or with HTML diacritics off, take the ordinary
                // formatting path. They use their own labels, separators and trailers.
                fmtUtil.addSubfieldsFromFieldsWithValidIndicators(dir,
                                                                  fieldData.indicator1ForField,
                                                                  fieldData.indicator2ForField,
                                                                  fieldData.fields, fieldData.subfields,
                                                                  fieldData.fieldLabel,
                                                                  fieldData.fieldSep (lineBreak),
                                                                  fieldData.fieldTrailer (lineBreak),
                                                                  fieldData.sfLabel (lineBreak),
                                                                  fieldData.sfSep (lineBreak),
                                                                  fieldData.sfTrailer (lineBreak),
                                                                  fieldData.fieldDataOrder,
                                                                  fieldData.sfDataOrder,
                                                                  fieldData.sfRepeatFld);
            }
            else
                fmtUtil.addFields(fieldData.fieldLabel (lineBreak), fieldData.fieldSep (lineBreak),
                                  fieldData.fieldTrailer (lineBreak), dir, fieldData.fields);

            /* If format buffer grew with data since we noted the length */
            /* insert the separator */
            if (fmtUtil.bufferLength() > fieldStart
                && fieldStart != startLen)
                fmtUtil.insertText(fieldStart,
                                   ruleSpec.data[i-1].fieldSep (lineBreak));

            /* update the field start position for the next test */
            fieldStart = fmtUtil.bufferLength();
        } /* while more rule specifications */

        /* If we have data inserted for the rule, add the label and trailer */
        if (fmtUtil.bufferLength() > startLen) {
            /* If we have a label and we have data then insert the label */
            if (ruleSpec.label != null && ruleSpec.label.length() > 0)
                fmtUtil.insertText(startLen,
                                   labelMaker(ruleSpec.label,
                                              beforeLabelWrapper,
                                              afterLabelWrapper));

            // The label and trailer are added only when this rule produced output. The label is
            // inserted at startLen, so it comes before all field data.
            fmtUtil.addText(fieldTrailer);
        }

        if (saveEntityName != null) {
            // Stores everything collected in the temporary buffer. It uses the first FieldData's
            // separator, so the rule needs at least one FieldData.
            saveDataInEntity (saveEntityName, fmtUtil.toString(), ruleSpec.data[0].fieldSep (lineBreak), userData);
            // Restores the page buffer so later rules write to the display again. Nothing from
            // this rule reaches the page in save mode.
            fmtUtil.o = saveBuf;
        }
        else if (dupEntityData != null) {
            // Reached only when saveInEntityName is absent, so DupEntityName is ignored whenever
            // the data is saved instead.
            appendEntityData (dupEntityData, fmtUtil, ruleSpec.data[0].fieldSep (lineBreak), userData);
        }
    }
}

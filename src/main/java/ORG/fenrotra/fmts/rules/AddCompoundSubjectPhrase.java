package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FieldData;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.webz.ZUserData;

import java.net.URLEncoder;
import java.util.StringTokenizer;

public class AddCompoundSubjectPhrase extends RuleUtil implements DisplayRule {

    public void doRule(DataDir dir, int recordNumber, RuleSpec ruleSpec,
                       FormatBerUtil fmtUtil, DisplayUserData userData) {
        if(dir == null || ruleSpec == null) {
            return;
        }

        // get length of values passed into this method from calling method

        int startLen = fmtUtil.bufferLength();
        int fieldStart = startLen;
        StringBuffer buffer = null;
        String quote = "\"";
        String lineBreak = userData.wrapperData.get("linebreak", "");
        String beforeLabelWrapper = getWrapperDataFromRuleParm(ruleSpec,
            "beforeLabelWrapperName", "beforeFieldLabel", userData);
        String afterLabelWrapper = getWrapperDataFromRuleParm(ruleSpec,
            "afterLabelWrapperName", "afterfieldlabel", userData);
        String fieldTrailer = getWrapperDataFromRuleParm(ruleSpec,
            "fieldTrailerWrapperName", "fieldtrailer", userData);
        String saveEntityName = ruleSpec.getRuleParm("saveInEntityName", null);
        String dupEntityData = ruleSpec.getRuleParm("DupEntityName", null);

        if(userData.user.out.traceOn(64)) {
            userData.user.out.println("AddCompoundSubjectPhrase.ruleSpec: "+
									  ruleSpec);
            userData.user.out.println("fieldTrailer: '"+
									   fieldTrailer + "'");
            userData.user.out.println("beforeLabel: '"+
									   beforeLabelWrapper + "'");
            userData.user.out.println("afterLabel: '"+
									   afterLabelWrapper + "'");
            userData.user.out.println("save in entity: '"+
									   saveEntityName + "'");
            userData.user.out.println("Append entity: '"+
									   dupEntityData + "'");
        }
        if(saveEntityName != null) {
            buffer = fmtUtil.o;
            fmtUtil.o = new StringBuffer(100);
            startLen = fmtUtil.bufferLength();
            fieldStart = startLen;
        }



        String queryWidgets = null;
        String next = null;
        String bad = null;
        String target = null;
        String command = null;
        boolean cleanQuery = true;
        boolean addTree = false;
        ZDb thesZDb = null;

        String dataString = null;		// needed later
        String displayString = null;	// needed later
        StringBuffer aString = new StringBuffer();
        for(int i=0; i<ruleSpec.data.length; i++) {
            FieldData fieldData = ruleSpec.data[i];
            if (fmtUtil.doHtmlDiacritics &&
            	(fieldData.sfldAnchorsDefined || fieldData.fieldAnchorDefined)) {
                if(queryWidgets == null) {
                	queryWidgets = ruleSpec.getRuleParm("queryWidgets",
                	"entitytoprecno=1&entitycurrecno=1&numrecs=&srchnumrecs;");
                	next = ruleSpec.getRuleParm("nextpage",
                								"&StyleTable.pages.searchResults;");
                	bad = ruleSpec.getRuleParm("badpage",
											   "&StyleTable.pages.badquery;");
                	command = ruleSpec.getRuleParm("Command",
												   "&StyleTable.defaults.QueryCommand;");
                	target = ruleSpec.getRuleParm("target",
												  "&StyleTable.targets." +
												  "searchResults;");
                	String s = ruleSpec.getRuleParm("cleanupquery", "true");
                	if(!s.equalsIgnoreCase("true")) {
                		cleanQuery = false;
                	}
                	s = ruleSpec.getRuleParm("addTreeDisplayAnchor", "false");
                	if(s.equalsIgnoreCase("true")) {
                		ZUserData zUser = ZUserData.get(userData.user);
                		thesZDb = zUser.getZDb(userData.zDb.thesaurusDb());
                		if (thesZDb != null) addTree = true;
                	}
                }

                // anchor string building
                aString.setLength(0);

                int p1;
                String tmp;

                dataString = null;
                StringTokenizer dtokens = null;
                StringTokenizer atokens = null;
                String[] sfsep = new String[fieldData.subfields.length];
                String[] sflds = new String[fieldData.subfields.length];

                // need to add using ZZZ as string separator
                for(int j=0; j<fieldData.subfields.length; j++) {
                    if (fieldData.sfAnchorIndex[j] == null) {
                        sfsep[j] = fieldData.sfSep[j];
                    } else {
                    	sflds[j] = fieldData.subfields[j];
                    	sfsep[j] = "ZZZ";
                    }
                }

                // get subfields joined by "ZZZ"
                dataString =
                fmtUtil.getFormattedSubfieldsFromFieldsWithValidIndicators(
                		dir,
                		fieldData.indicator1ForField,
                		fieldData.indicator2ForField,
                		fieldData.fields,
                		sflds,
                		"\u0000",
                		FieldData.translateBREAK(sfsep, lineBreak),
                		fieldData.fieldDataOrder,
                		fieldData.sfDataOrder,
                		false,
                		fieldData.sfRepeatFld);

                // get subfields joined by user defined separator and
              	// subfield labels, if requested

                displayString =
                	fmtUtil.getFormattedSubfieldsFromFieldsWithValidIndicators(
                		dir,
                		fieldData.indicator1ForField,
                		fieldData.indicator2ForField,
                		fieldData.fields,
                		fieldData.subfields,
                		"\u0000",
                		fieldData.sfSep(lineBreak),
                		fieldData.fieldDataOrder,
                		fieldData.sfDataOrder,
                		true,
                		fieldData.sfRepeatFld);

                if (dataString != null) {
                	// split data string into tokens
                	dtokens = new StringTokenizer(dataString,"\u0000");
                	atokens = new StringTokenizer(displayString,
                								  "\u0000");
                	// pull out each set of subfields from concatenated string
                	while (dtokens.hasMoreTokens()) {
                		aString.setLength(0);
                		String treeAnchor = null;
                		dataString = dtokens.nextToken();
                		displayString = atokens.nextToken();
                		// pull out each subfield from pre-concatentated string
                		p1 = dataString.indexOf("ZZZ");
                		if (p1 != -1) {
                			tmp = dataString.substring(0,p1);
                			dataString = dataString.substring(p1+3);
                		} else {
                			tmp = dataString;
                			dataString = null;
                		}
                		while (tmp != null && tmp.length() > 0) {
                			if (treeAnchor == null) treeAnchor = tmp;
                			// each loop adds another subfield associated
                			// with this occurrence of subfield set on
                			// tag

                			// put quotes around subfields
                			if (aString.length() > 0) {
                				aString.append(" and ");
                			}
                			aString.append(quote);
                			aString.append(tmp);
                			aString.append(quote);
                			if (dataString != null && dataString.length() > 0) {
                				p1 = dataString.indexOf("ZZZ");
                				if (p1 != -1) {
                					tmp = dataString.substring(0,p1);
                					dataString =
                						dataString.substring(p1+3);
                				} else {
                					tmp = dataString;
                					dataString = null;
                				}
                			} else {
                				tmp = null;
                			}
                		}

                		// put in tree display anchor
                		if (addTree && treeAnchor != null) {
                			fmtUtil.QueryHotLink(
                				"&StyleTable.defaults.namespace;" +
                					"ThesaurusQuery",
                				"mt=",
                				treeAnchor.toString(), true,
                				"F", null,
                				"&StyleTable.pages.tasresults;",
                				"&StyleTable.pages.badtassearch;",
                				"&context;",
                							"entityfromfull=true:" +
                							"entitydbname=" +
                							URLEncoder.encode(
                								userData.zDb.name()) +
                							":entitytopic=:" +
                							"tdbname=" +
                							URLEncoder.encode(
                								thesZDb.name()),
                				"&StyleTable.targets.tasResults;",
                				"&StyleTable.anchors.treeDisplay;");
                			fmtUtil.addText(" ");
                		}
                		fmtUtil.QueryHotLink(command,
                			fieldData.fieldAnchorIndex,
								aString.toString(),
                						    cleanQuery, "&srchformat;",
                							"&srchfmtclass;",
					  					    next, bad, "&context;",
											queryWidgets,
					  					    target, displayString);
						if(dtokens.hasMoreTokens()) {
                			fmtUtil.addText(fieldData.fieldSep(lineBreak));
						}
                	}
                }
            } else {
                if(fieldData.subfields != null) {
                    fmtUtil.addSubfieldsFromFieldsWithValidIndicators(dir,
                    		fieldData.indicator1ForField,
                    		fieldData.indicator2ForField,
                    		fieldData.fields,
							fieldData.subfields,
							fieldData.fieldLabel,
							fieldData.fieldSep(lineBreak),
							fieldData.fieldTrailer(lineBreak),
							fieldData.sfLabel(lineBreak),
							fieldData.sfSep(lineBreak),
							fieldData.sfTrailer(lineBreak),
							fieldData.fieldDataOrder,
							fieldData.sfDataOrder,
							fieldData.sfRepeatFld);
                } else {
                   fmtUtil.addFields(fieldData.fieldLabel(lineBreak),
									 fieldData.fieldSep(lineBreak),
									 fieldData.fieldTrailer(lineBreak),
									 dir, fieldData.fields);
                }
            }
            if(fmtUtil.bufferLength() > fieldStart && fieldStart != startLen) {
            	fmtUtil.insertText(fieldStart, ruleSpec.data[i-1].fieldSep(lineBreak));
            }
            fieldStart = fmtUtil.bufferLength();
        }

        if(fmtUtil.bufferLength() > startLen) {
            if(ruleSpec.label != null && ruleSpec.label.length() > 0) {
                fmtUtil.insertText(startLen, labelMaker(ruleSpec.label,
											beforeLabelWrapper, afterLabelWrapper));
            }
            fmtUtil.addText(fieldTrailer);
        }
        if(saveEntityName != null) {
            saveDataInEntity(saveEntityName, fmtUtil.toString(), ruleSpec.data[0].fieldSep(lineBreak),
							 userData);
            fmtUtil.o = buffer;
        } else if(dupEntityData != null) {
            appendEntityData(dupEntityData, fmtUtil, ruleSpec.data[0].fieldSep(lineBreak),
							 userData);
        }
        return;
    }
}

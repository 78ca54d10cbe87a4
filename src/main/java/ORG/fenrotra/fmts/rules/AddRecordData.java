package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FieldData;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

import java.util.StringTokenizer;

public class AddRecordData
 extends RuleUtil
 implements DisplayRule
{
  /** Adds data from a record based on rule parms
   * @param zDir Directory of the record being formatted
   * @param rowNbr number of the record being formatted
   * @param ruleSpec List of other parms from the format
   * @param fmtUtil FormatBerUtil output class
   * @param userData Useful repository of stuff
   */
  public void doRule(
    DataDir       zDir,
    int           rowNbr,
    RuleSpec      ruleSpec,
    FormatBerUtil fmtUtil,
    DisplayUserData userData
  ) {
    if( zDir == null || ruleSpec == null )
      return;
    int fieldStart     = fmtUtil.bufferLength();
    int ruleStart      = fieldStart;
    StringBuffer oldBuf = null;
    String lineBreak   = userData.wrapperData.get("linebreak","");

    String beforeLabel     = getWrapperDataFromRuleParm(ruleSpec,
	"beforeLabelWrapperName", "beforeFieldLabel", userData);
    String afterLabel      = getWrapperDataFromRuleParm(ruleSpec,
	"afterLabelWrapperName", "afterfieldlabel", userData);
    String fieldTrailer    = getWrapperDataFromRuleParm(ruleSpec,
	"fieldTrailerWrapperName", "fieldtrailer", userData);
    String saveInEntity    = ruleSpec.getRuleParm("saveInEntityName",null);
    String DupInEntity    = ruleSpec.getRuleParm("DupEntityName",null);
    String maxLen    = ruleSpec.getRuleParm("maxlength",null);
    String missingData    = ruleSpec.getRuleParm("missingData",null);
    String htmlDiacritics    = ruleSpec.getRuleParm("doHtmlDiacritics",null);
    if( userData.user.out.traceOn(64) ) {
      userData.user.out.println("AddRecordData.ruleSpec: "+ruleSpec);
      userData.user.out.println("fieldTrailer: '"+fieldTrailer+"'");
      userData.user.out.println("beforeLabel: '"+beforeLabel+"'");
      userData.user.out.println("afterLabel: '"+afterLabel+"'");
      userData.user.out.println("save in entity: '"+saveInEntity+"'");
      userData.user.out.println("Append entity: '"+DupInEntity+"'");
      userData.user.out.println("MissingData: '"+missingData+"'");
      userData.user.out.println("doHtmlDiacritics: '"+htmlDiacritics+"'");
    }
    boolean doHtmlDiacritics = fmtUtil.doHtmlDiacritics;
    if( htmlDiacritics != null ) {
      if( htmlDiacritics.equalsIgnoreCase("true") )
	fmtUtil.doHtmlDiacritics = true;
      else if( htmlDiacritics.equalsIgnoreCase("false") )
	fmtUtil.doHtmlDiacritics = false;
    }
    if( saveInEntity != null || maxLen != null ) {
      oldBuf = fmtUtil.o; // save current buffer
      fmtUtil.o = new StringBuffer(100);
      ruleStart = 0;
    }
    String    queryWidgets=null,nextPage=null,badPage=null,target=null,
	context=null;
    boolean     cleanupQuery=true;
    for( int i=0; i<ruleSpec.data.length; i++ ) {
      FieldData fData = ruleSpec.data[i];
      if( fmtUtil.doHtmlDiacritics &&
	(fData.sfldAnchorsDefined || fData.fieldAnchorDefined)
      ) {
	if( queryWidgets == null ) {
	  queryWidgets = ruleSpec.getRuleParm("queryWidgets",
	    "entitytoprecno=1&entitycurrecno=1&numrecs=&srchnumrecs;");
	  nextPage = ruleSpec.getRuleParm("nextpage",
	    "&StyleTable.pages.searchResults;");
	  badPage = ruleSpec.getRuleParm("badpage",
	    "&StyleTable.pages.badquery;");
	  context = ruleSpec.getRuleParm("Command",
	    "&StyleTable.defaults.QueryCommand;");
	  target = ruleSpec.getRuleParm("target",
	    "&StyleTable.targets.searchResults;");
	  String qstring = ruleSpec.getRuleParm("cleanupquery","true");
	  if( !qstring.equalsIgnoreCase("true") )
	    cleanupQuery = false;
	}
	if( fData.sfldAnchorsDefined )
          fmtUtil.addAnchorAndSubfieldDataWithIndicators(
	    zDir,
	    fData.fields,
	    fData.indicator1ForField,
	    fData.indicator2ForField,
	    fData.subfields,
	    fData.sfAnchorIndex,
	    fData.sfCombine,
	    fData.sfRepeatFld,
	    fData.fieldSep(lineBreak),
	    fData.sfSep(lineBreak),
	    fData.fieldDataOrder,
	    fData.sfDataOrder,
	    fmtUtil.doHtmlDiacritics,
	    cleanupQuery,
	    context,
	    nextPage,
	    badPage,
	    "&context;",
	    "&srchformat;",
	    "&srchfmtclass;",
	    queryWidgets,
	    target
	  );
	else {
	  String data = fmtUtil.getFormattedSubfieldsFromFieldsWithValidIndicators(
	    zDir,
	    fData.indicator1ForField,
	    fData.indicator2ForField,
	    fData.fields,
	    fData.subfields,
	    "\u0000",
	    fData.sfSep(lineBreak),
	    fData.fieldDataOrder,
	    fData.sfDataOrder,
	    fmtUtil.doHtmlDiacritics,
	    fData.sfRepeatFld
	  );
	  String anchors = fmtUtil.getFormattedSubfieldsFromFieldsWithValidIndicators(
	    zDir,
	    fData.indicator1ForField,
	    fData.indicator2ForField,
	    fData.fields,
	    fData.subfields,
	    "\u0000",
	    fData.sfAnchorSep,
	    fData.fieldDataOrder,
	    fData.sfDataOrder,
	    false,
	    fData.sfRepeatFld
	  );
	  if( data != null ) {
	    StringTokenizer dtokens = new StringTokenizer(data,"\u0000");
	    StringTokenizer atokens = new StringTokenizer(anchors,"\u0000");
	    while( dtokens.hasMoreTokens() ) {
	      data = dtokens.nextToken();
	      anchors = atokens.nextToken();
	      fmtUtil.QueryHotLink(
		context,
		fData.fieldAnchorIndex,
		anchors,
		cleanupQuery,
		"&srchformat;",
		"&srchfmtclass;",
		nextPage,
		badPage,
		"&context;",
		queryWidgets,
		target,
		data
	      );
	      if( dtokens.hasMoreTokens() )
		fmtUtil.addText(fData.fieldSep(lineBreak));
	    }
	  }
	}
      }
      else if( fData.subfields != null ) {
	fmtUtil.addSubfieldsFromFieldsWithValidIndicators(
	  zDir,
	  fData.indicator1ForField,
	  fData.indicator2ForField,
	  fData.fields,
	  fData.subfields,
	  fData.fieldLabel,
	  fData.fieldSep(lineBreak),
	  fData.fieldTrailer(lineBreak),
	  fData.sfLabel(lineBreak),
	  fData.sfSep(lineBreak),
	  fData.sfTrailer(lineBreak),
	  fData.fieldDataOrder,
	  fData.sfDataOrder,
	  fData.sfRepeatFld
	);
      }
      else {
	fmtUtil.addFields(
	  fData.fieldLabel(lineBreak),
	  fData.fieldSep(lineBreak),
	  fData.fieldTrailer(lineBreak),
	  zDir,
	  fData.fields
	);
      }
      if( fmtUtil.bufferLength() > fieldStart && fieldStart != ruleStart &&
	(i - 1) >= 0
      )
	// insert the separator between fields
      fmtUtil.insertText(fieldStart,ruleSpec.data[i - 1].fieldSep(lineBreak));
      fieldStart = fmtUtil.bufferLength();
    }
    if( maxLen != null ) {
      int max = 0;
      try {
	max = Integer.parseInt(maxLen);
      } catch( Exception ex ) {
	max = fmtUtil.bufferLength();
      }
      if( fmtUtil.bufferLength() > max ) {
	fmtUtil.o.setLength(max);	// truncate data
	fmtUtil.addText(" ...");
      }
    }
    if( fmtUtil.bufferLength() == ruleStart && missingData != null )
      fmtUtil.addText(missingData);
    if( fmtUtil.bufferLength() > ruleStart ) {
      if( ruleSpec.label != null && ruleSpec.label.length() > 0 )
        fmtUtil.insertText(
	  ruleStart,
	  labelMaker(ruleSpec.label,beforeLabel,afterLabel)
        );
      fmtUtil.addText(fieldTrailer);
    }
    if( saveInEntity != null ) {
      saveDataInEntity(
	saveInEntity,
	fmtUtil.toString(),
	ruleSpec.data[0].fieldSep(lineBreak),
	userData
      );
      fmtUtil.o = oldBuf;	// restore buffer value
    }
    else if( maxLen != null ) {
      oldBuf.append(fmtUtil.toString());
      fmtUtil.o = oldBuf;
    }
    else if( DupInEntity != null ) {
      appendEntityData(
	DupInEntity,
	fmtUtil,
	ruleSpec.data[0].fieldSep(lineBreak),
	userData
      );
    }
    fmtUtil.doHtmlDiacritics = doHtmlDiacritics;
  }
}

package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

public class CopyAnchor
 extends RuleUtil
 implements DisplayRule
{
  /** Adds a copy link for the record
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
    String linkInfo = ruleSpec.getRuleParm("linkInfo",null);
    String beforeAnchor = getWrapperDataFromRuleParm(ruleSpec,
	"beforeAnchorWrapperName","beforeCopyAnchor",userData);
    String afterAnchor = getWrapperDataFromRuleParm(ruleSpec,
	"afterAnchorWrapperName","afterCopyAnchor",userData);
    String next     = ruleSpec.getRuleParm("nextpage",
	"&StyleTable.pages.fulldisplay;");
    String mnext     = ruleSpec.getRuleParm("mnext",
	"&StyleTable.pages.fulldisplay;");
    String bad      = ruleSpec.getRuleParm("badpage",
	"&StyleTable.pages.badfetch;");
    String command  = ruleSpec.getRuleParm("Command",
	"&StyleTable.defaults.FetchCommand;");
    String missingData= ruleSpec.getRuleParm("missingData");
    String format   = ruleSpec.getRuleParm("format","F");
    String otherWid = ruleSpec.getRuleParm("otherWidgets","");
    String target   = ruleSpec.getRuleParm("target");
    String numrecs  = ruleSpec.getRuleParm("numrecs");
    // rowNbr is both the top and current record number. For rowNbr 5 with no mnext parm this gives
    // "&entitytoprecno=5&entitycurrecno=5&mnext=&StyleTable.pages.fulldisplay;".
    String entWidgets = "&entitytoprecno="+rowNbr+
      "&entitycurrecno="+rowNbr+
      "&mnext="+mnext;
    if( userData.user.out.traceOn(64) ) {
      userData.user.out.println("CopyAnchor.ruleSpec: "+ruleSpec);
      userData.user.out.println("beforeAnchor: '"+beforeAnchor+"'");
      userData.user.out.println("afterAnchor: '"+afterAnchor+"'");
      userData.user.out.println("numrecs: "+numrecs);
      userData.user.out.println("linkInfo: '"+linkInfo+"'");
      userData.user.out.println("Command: '"+command+"'");
      userData.user.out.println("target: '"+target+"'");
      userData.user.out.println("next: '"+next+"'");
      userData.user.out.println("mnext: '"+mnext+"'");
      userData.user.out.println("bad: '"+bad+"'");
      userData.user.out.println("format: '"+format+"'");
      userData.user.out.println("missingData: '"+missingData+"'");
    }
    // With neither linkInfo nor missingData, the rule returns before adding anything, wrappers
    // included. Otherwise missingData becomes the link text.
    if( linkInfo == null ) {
      if( missingData == null )
	return;
      linkInfo = missingData;
    }

    // numrecs is added only when it is present and not empty.
    if( numrecs != null && numrecs.length() > 0 )
      entWidgets = entWidgets + "&numrecs="+numrecs;
    // otherWidgets is joined with ":" rather than "&"; "x=1" yields "...&mnext=...:x=1".
    if( otherWid.length() > 0 )
      entWidgets = entWidgets + ":" + otherWid;
    fmtUtil.addText(beforeAnchor);
    // For a directory with field id 1 the text is written plain with a trailing "&nbsp;" and no
    // link, but the wrappers are still added.
    if( zDir.fldid() == 1 )
      fmtUtil.addText(linkInfo+"&nbsp;");
    else
      fmtUtil.FetchHotLink(
	command,
	rowNbr,
	"&resultset;",
	format,
	null,
	next,
	bad,
	"&context;",
	entWidgets,
	target,
	linkInfo
      );
    fmtUtil.addText(afterAnchor);
  }  
}

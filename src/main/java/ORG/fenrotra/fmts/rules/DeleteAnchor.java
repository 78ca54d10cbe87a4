package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

public class DeleteAnchor
 extends RuleUtil
 implements DisplayRule
{
  /** Adds a delete link for the record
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
	"beforeAnchorWrapperName","beforeDeleteAnchor",userData);
    String afterAnchor = getWrapperDataFromRuleParm(ruleSpec,
	"afterAnchorWrapperName","afterDeleteAnchor",userData);
    String next     = ruleSpec.getRuleParm("nextpage",
	"&StyleTable.pages.fulldisplay;");
    String mnext    = ruleSpec.getRuleParm("mnext",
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
    // The same row number fills both entity record positions. For rowNbr 12 with an mnext parm "p"
    // this gives "&entitytoprecno=12&entitycurrecno=12&mnext=p".
    String entWidgets = "&entitytoprecno="+rowNbr+
      "&entitycurrecno="+rowNbr+
      "&mnext="+mnext;
    if( userData.user.out.traceOn(64) ) {
      userData.user.out.println("DeleteAnchor.ruleSpec: "+ruleSpec);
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
    // The rule adds nothing at all, not even the wrappers, unless linkInfo or missingData is set.
    // missingData then serves as the link text.
    if( linkInfo == null ) {
      if( missingData == null )
	return;

      linkInfo = missingData;
    }
    // An empty numrecs parm is treated the same as a missing one and adds nothing.
    if( numrecs != null && numrecs.length() > 0 )
      entWidgets = entWidgets + "&numrecs="+numrecs;
    // Extra widgets follow a ":" separator, so "a=b" ends the string with ":a=b".
    if( otherWid.length() > 0 )
      entWidgets = entWidgets + ":" + otherWid;
    fmtUtil.addText(beforeAnchor);
    // Field id 1 gets plain text followed by "&nbsp;" instead of a fetch link. Every other field
    // id gets the link built from command and entWidgets.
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

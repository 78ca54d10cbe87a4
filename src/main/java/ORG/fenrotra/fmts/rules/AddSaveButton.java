package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.obi.util.BookMarkEntry;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

import java.util.Vector;

public class AddSaveButton
 extends RuleUtil
 implements DisplayRule
{
  /** Adds a bookmark save link, or an unsave link for a saved record
   * @param zDir Directory of the record being formatted
   * @param rowNbr number of the record being formatted
   * @param ruleSpec List of other parms from the format
   * @param fmtUtil FormatBerUtil output class
   * @param userData Useful repository of stuff
   */
  public void doRule(
    DataDir       zDir,
    int           rowNbr,
    RuleSpec          ruleSpec,
    FormatBerUtil fmtUtil,
    DisplayUserData userData
  ) {

    String setUnsaveon ;
    boolean setUnsave  = false;
    setUnsaveon = ruleSpec.getRuleParm("setUnsaveOnRecord","false");
    if( setUnsaveon.equalsIgnoreCase("true") )
      setUnsave = true;

    // A missing nextPage becomes empty so "&next=" is still written.
    String nextPage = ruleSpec.getRuleParm("nextPage");
    if( nextPage == null )
      nextPage = "";
    String badPage  = ruleSpec.getRuleParm("badPage");
    // An empty badPage also falls back to the default page, unlike nextPage.
    if( badPage == null || badPage.length() == 0 )
      badPage = "&StyleTable.pages.badfetch;";
    String format   = ruleSpec.getRuleParm("format","F");
    String beforeAnchor     = getWrapperDataFromRuleParm(ruleSpec,
	"beforeAnchorWrapperName", "beforeBookMarkAnchor", userData);
    String afterAnchor      = getWrapperDataFromRuleParm(ruleSpec,
	"afterAnchorWrapperName", "afterBookMarkAnchor", userData);
    if( userData.user.out.traceOn(64) ) {
      userData.user.out.println("AddSaveButton.ruleSpec: "+ruleSpec);
      userData.user.out.println("Doing unsave button: "+setUnsave);
      userData.user.out.println("Next page: "+nextPage);
      userData.user.out.println("Bad Page: "+badPage);
      userData.user.out.println("Format: "+format);
      userData.user.out.println("beforeAnchor: '"+beforeAnchor+"'");
      userData.user.out.println("afterAnchor: '"+afterAnchor+"'");
    }
    BookMarkEntry bmk = null;
    // The bookmark lookup runs only when setUnsaveOnRecord is "true" in any case. Otherwise, or
    // when no entry matches, bmk stays null and the save link is written.
    if( setUnsave )
      bmk = BookMarkEntry.findEntry(
	userData.resultset,
	rowNbr,
	userData.zDb.name(),
	format,
	(Vector)userData.user.get("userBookMarks")
      );
    // Both wrappers surround whichever link is written, save or unsave. The save link names the
    // record's result set, which the formatting gadget gives (a temporary search's on its pages).
    fmtUtil.addText(beforeAnchor);
    if( bmk == null )
      fmtUtil.FetchHotLink(
	"/WebZ/BookMark",
	rowNbr,
	userData.resultset,
	format,
	null,
	nextPage,
	badPage,
	"&context;",
	null,
	"&StyleTable.targets.BookMark;",
	"&StyleTable.anchors.save;"
      );
    else {
      // The unsave link is built by hand, with the bookmark's name as the entry to delete.
      fmtUtil.addText("<a href=\"/WebZ/BookMark?&context;?action=delete");
			fmtUtil.addText("&next=");
			fmtUtil.addText(nextPage);
			fmtUtil.addText("&name=");
			fmtUtil.addText(bmk.name());
      fmtUtil.addText("\" &StyleTable.targets.bookMark;>");
      fmtUtil.addText("&StyleTable.anchors.unsave;");
      fmtUtil.addText("</a>");
    }
    fmtUtil.addText(afterAnchor);
  }
}

package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

public class AddLocalAbsoluteOrHiddenAnchor extends RuleUtil implements DisplayRule {

    /* 
     ** Add a www popup local imaging page to display page.  Also
     ** Add an www href to retrieve external images.
     */

    public void doRule(DataDir ddir, int recordNumber, RuleSpec ruleSpec,
                       FormatBerUtil fmtUtil, DisplayUserData userData) {

        String afterWrapperName;
        String beforeWrapperName;
        String externalTypes;
        boolean convertLocalLinks = false;
        boolean externalFetch = false;
        boolean hideLocalLinks = false;
        boolean localLink = true;

        afterWrapperName = getWrapperDataFromRuleParm(ruleSpec, "afterAnchorWrapperName",
                                                      "afterImageAnchor", userData);
        beforeWrapperName = getWrapperDataFromRuleParm(ruleSpec, "beforeAnchorWrapperName",
                                                       "beforeImageAnchor", userData);

        externalTypes = ruleSpec.getRuleParm("externalTypes", null);

        String link = null;
        link = getData(ddir, ruleSpec, fmtUtil, false, true, false, "");
        String linkInfo = ruleSpec.getRuleParm("linkInfo", null);
        String localDataPath = ruleSpec.getRuleParm("localDataPath", "");
        // Only the presence of hideLocalLinks matters, so any value, even false, turns it on.
        if (ruleSpec.getRuleParm("hideLocalLinks", null) != null)
            hideLocalLinks = true;
        // A non-empty localDataPath switches local links from the generated request to a plain
        // path href.
        if (localDataPath.length() != 0)
            convertLocalLinks = true;
        if ((userData.user.out.traceOn(64) == true)) {
          userData.user.out.println("AddLocalAbsoluteOrHiddenAnchor.ruleSpec: " + ruleSpec);
          userData.user.out.println("beforeAnchor: '" + beforeWrapperName + "'");
          userData.user.out.println("afterAnchor: '" + afterWrapperName + "'");
          userData.user.out.println("link: '" + link + "'");
          userData.user.out.println("hideLocalLinks: " + hideLocalLinks);
      }

      //now add a html href tag
      if (link.length() == 0)
          return;
      if (link.toLowerCase().indexOf("http://") != -1
          || link.toLowerCase().indexOf("https://") != -1)
          localLink = false;

      // An empty link has already returned, so from here on the wrappers and the anchor are always
      // written together.
      fmtUtil.addText(beforeWrapperName);
      fmtUtil.addText("\n"+"<a href=\"");
      if(localLink && !convertLocalLinks) {
          // the database of the record, which the formatting gadget gives (a temporary search's
          // records are not the session's UnformattedRecordData)
          String dbname = userData.zDb.name();
          if(hideLocalLinks) {
              fmtUtil.addText("&StyleTable.defaults.namespace;");
              fmtUtil.addText("ImageFETCH");
              fmtUtil.addText("?&context;&&ScreenCount++&item=0");
              fmtUtil.addText("&recno=");
              fmtUtil.addText(recordNumber);
              fmtUtil.addText("&entitydisplaydbname=");
              fmtUtil.addText(dbname);
              fmtUtil.addText("&resultset=" + userData.resultset + "\" ");
          }
          else {
              fmtUtil.addText("&StyleTable.defaults.namespace;");
              fmtUtil.addText("&StyleTable.pages.imageDisplay;?&context;");
              fmtUtil.addText("&&ScreenCount++");
              fmtUtil.addText("&entityitemno=0");
              fmtUtil.addText("&entityimgrec=");
              fmtUtil.addText(recordNumber);
              // the record's result set, which the formatting gadget gives (ImageDisplay)
              fmtUtil.addText("&entityimgresultset=" + userData.resultset);
              fmtUtil.addText("&entitydisplaydbname=");
              fmtUtil.addText(dbname);
              fmtUtil.addText("\" ");
          }
      }
      else {
          // External links get no prefix even when localDataPath is set. For a local link
          // img/a.jpg and a path /data/, the href is /data/img/a.jpg.
          if(localLink)
              fmtUtil.addText(localDataPath);
          // Only the link text is escaped; localDataPath is written unescaped.
          fmtUtil.addText(attributeText(link));
          fmtUtil.addText("\"");
      }
      // The target entity follows the closing quote in all three branches.
      fmtUtil.addText(" " + "&StyleTable.targets.imageDisplay;" + ">");
      fmtUtil.addText(linkInfo);
      fmtUtil.addText("</a> ");
      fmtUtil.addText(afterWrapperName);
    }

    /**
     * Escapes the quote, apostrophe and angle-bracket characters that could end or break a quoted
     * HTML attribute. '&' is left as is, so entity references pass through unchanged. For example,
     * a"b becomes a&quot;b.
     */
    private static String attributeText(String value) {
        // Sized to the input because the result is never shorter; each escaped character adds more
        // length.
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
}

/*
 * Writes a term query for one record's holdings as ":term-<encoded indexid>=<encoded quoted
 * key>:". It then adds tag 2002, carrying the holdingsidentifier parameter, to the record
 * directory. The tag 2002 check makes the rule emit its query only once per directory.
 */
package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

import java.net.URLEncoder;

/**
 * Produces a query for holdings on an individual record depending on the
 * mapping to a cross reference field description specified in the rule
 * parameters.
 */
public class HoldingsSearchKey
	extends RuleUtil
	implements DisplayRule
	{
	public void doRule(DataDir dir, int recordNumber, RuleSpec ruleSpec,
			FormatBerUtil fmtUtil, DisplayUserData userData)
		{
		String holdingsIdentifier =
			ruleSpec.ruleParameters.get("holdingsidentifier");
		String indexId = ruleSpec.ruleParameters.get("indexid");
		// A 2002 tag already present means this directory was handled before, so nothing is
		// written.
		if (fmtUtil.fieldsExist(dir, "2002")) return;
		String key = getData(dir, ruleSpec, fmtUtil, fmtUtil.doHtmlDiacritics,
				false, false, getWrapperData("linebreak", "<br>", userData));
		if (key == null || key.length() == 0) return;
		fmtUtil.addText(":term-");
		fmtUtil.addText(URLEncoder.encode(indexId));
		fmtUtil.addText("=");
		// With the one-argument URLEncoder.encode, key ab c becomes %22ab+c%22.
		fmtUtil.addText(URLEncoder.encode("\"" + key + "\""));
		fmtUtil.addText(":");
		DataDir id = dir.daddTag(2002, (byte) 2);
		id.daddChar(1, (byte) 2, holdingsIdentifier);
		if (userData.user.out.traceOn(8))
			userData.user.out.println("Formatted data: " + fmtUtil.toString());
		}
	}

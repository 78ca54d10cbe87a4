package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;
import ORG.fenrotra.webz.ImageInfo;
import ORG.fenrotra.webz.ZUserData;

public class SaveImageInfo
	extends RuleUtil
	implements DisplayRule
	{
	public void doRule(DataDir dir, int recordNumber, RuleSpec ruleSpec,
			FormatBerUtil fmtUtil, DisplayUserData userData)
		{
		ZUserData zUser = ZUserData.get(userData.user);
		ImageInfo images = null;
		DataPairs info = null;
		// the result set of the record, which the formatting gadget gives
		String resultset = userData.resultset;
		String titleFields = ruleSpec.getRuleParm("titleFields");
		String recordInfoFields = ruleSpec.getRuleParm("recordInfoFields", "");
		String pathToImages = ruleSpec.getRuleParm("pathToImages", "5/1/3/*");
		String imageRootPath = ruleSpec.getRuleParm("imageRootPath");

		if (userData.user.out.traceOn(64))
			userData.user.out.println("SaveImageInfo.ruleSpec: " + ruleSpec);
		images = zUser.getImageInfo(userData.zDb.name(), resultset,
				recordNumber);
		// Cached information is reused as is, so a record is processed only once per result set.
		if (images == null)
			{
			info = new DataPairs();
			info.addElement("recordNumber", String.valueOf(recordNumber));
			info.addElement("dbname", userData.zDb.name());
			info.addElement("longDBName", userData.zDb.longName());
			info.addElement("Title", fmtUtil.getFormattedFields(dir,
					titleFields));
			if (!recordInfoFields.equals(""))
				{
				String tmp = fmtUtil.getFormattedFields("; ", dir,
						recordInfoFields);
				StringBuffer recordinfo = new StringBuffer(tmp);
				// RecordInfo is added, wrapped in the style-table font entity and a closing font
				// tag, only when the formatted fields are not empty.
				if (recordinfo.length() > 0)
					{
					recordinfo
							.insert(0,
									"&StyleTable.fonts.imageRecordinfo;");
					recordinfo.append("</font>");
					info.addElement("RecordInfo", recordinfo.toString());
					}
				}
			images = new ImageInfo(dir, pathToImages, imageRootPath, info);
			zUser.saveImageInfo(resultset, images);
			}
		}
	}

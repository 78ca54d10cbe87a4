/*
 * Builds a brief holdings display for one record from up to four sources: 920 fields, 852 fields,
 * 1002 entries, and 2003/16 entries when 2002/1 reads DRAHOLDINGS. doRule reads wrapper strings
 * and rule parameters, then for each holdings occurrence collects a location, call number and, for
 * some sources, a collection or note, and passes each value to appendData. appendData writes one
 * labelled value into the formatter buffer and returns a flag that the next call uses to decide
 * whether to write the in-field separator first. When the groups are done, the rule label is
 * inserted ahead of everything written, and the text is either stored in an entity or left in the
 * buffer with optional trailers.
 */
package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

import java.util.Vector;

public class AddBriefHoldings extends RuleUtil implements DisplayRule {

    /**
     * All output goes through fmtUtil, and startLen marks where this rule's text begins. Comparing
     * bufferLength() with startLen is how the code tells whether this rule has written anything
     * yet.
     */
    public void doRule(DataDir dir, int recordNumber, RuleSpec ruleSpec,
                       FormatBerUtil fmtUtil, DisplayUserData userData) {
        String fieldTrailer = getWrapperData(
            "hldSep", userData);
        String slbl = getWrapperData(
            "hldStartLbl", userData);
        String elbl = getWrapperData(
            "hldEndLbl", userData);
        // hldFldSep falls back to a single space here. The other three wrapper lookups pass no
        // default value.
        String fldsep = getWrapperData(
            "hldFldSep", " ", userData);

        String sourceLabel = ruleSpec.getRuleParm("recordSourceLabel", null);
		String saveEntityName = ruleSpec.getRuleParm("saveInEntityName", null);
		String dupEntityData = ruleSpec.getRuleParm("DupEntityName", null);
		// Only the value "false", in any case, turns labels off; any other value keeps them on.
		String s = ruleSpec.getRuleParm("addLabels", "true");
		boolean addLabels = true;
		if(s.equalsIgnoreCase("false")) {
			addLabels = false;
		}
		boolean tableDisplay = false;
		// Table mode is the opposite: only "true", in any case, enables it, so every empty value
		// still produces a cell.
		s = ruleSpec.getRuleParm("tableDisplay", "false");
		if(s.equalsIgnoreCase("true")) {
			tableDisplay = true;
		}
		String beforeLabelWrapper = getWrapperDataFromRuleParm(ruleSpec,
			"beforeLabelWrapperName", null, userData);
		String afterLabelWrapper = getWrapperDataFromRuleParm(ruleSpec,
			"afterLabelWrapperName", null, userData);
		String totalFieldTrailer = getWrapperDataFromRuleParm(ruleSpec,
				"fieldTrailerWrapperName", null, userData);

        if(userData.user.out.traceOn(64)) {
            userData.user.out.println("AddBriefHoldings.ruleSpec: " + ruleSpec);
            userData.user.out.println("record source label: '"+
									   sourceLabel + "'");
            userData.user.out.println("hldSep: '"+
									   fieldTrailer + "'");
            userData.user.out.println("hldStartLbl: '"+
									   slbl + "'");
            userData.user.out.println("hldEndLbl: '"+
									   elbl + "'");
            userData.user.out.println("hldFldSep: '"+
									   fldsep + "'");
            userData.user.out.println("save in entity: '"+
									   saveEntityName + "'");
            userData.user.out.println("Append entity: '"+
									   dupEntityData + "'");
        }
		// In save mode the caller's buffer is stashed and replaced with a fresh one. startLen is
		// then re-read so it refers to the new buffer. The stashed buffer must be put back at the
		// end of the method, or the caller's output would be lost.
		StringBuffer buffer = null;
		int startLen = fmtUtil.bufferLength();
		if(saveEntityName != null) {
			buffer = fmtUtil.o;
			fmtUtil.o = new StringBuffer(100);
			startLen = fmtUtil.bufferLength();
		}
        // For 920, subfield 1 gives the location and subfield 2 gives the call number.
        Vector holdings = FormatBerUtil.fieldVector(dir, "920");
        if(holdings.size() != 0) {
            String location;
            String callno;
            boolean hasData;
            for(int i = 0; i < holdings.size(); ++i) {
                DataDir hDir = (DataDir)holdings.elementAt(i);
				// An occurrence is preceded by hldSep only when something has already been written
				// since startLen. As a result the first occurrence that produces text gets no
				// leading separator.
				if(fmtUtil.bufferLength() > startLen) {
					fmtUtil.addText(fieldTrailer);
				}
                // hasData is reset for each occurrence, so the first value of an occurrence is
                // never preceded by hldFldSep.
                hasData = false;
                location = "";
                callno = "";
                for(DataDir sdir = hDir.subElement(); sdir != null;
                     sdir = sdir.nextElement()) {
                    switch(sdir.fldid()) {
                        case 1:
                            location = fmtUtil.getFormattedFields(sdir, "1");
                            break;
                        case 2:
                            callno = fmtUtil.getFormattedFields(sdir, "2");
                            break;
                    }
                }
                if(sourceLabel != null) {
                    hasData = appendData(fmtUtil,
										 userData.zDb.longName(),
                                         sourceLabel, slbl, elbl,
                                         fldsep, hasData, addLabels, tableDisplay);
                }
                hasData = appendData(fmtUtil, location, "Location", slbl, elbl,
                                     fldsep, hasData, addLabels, tableDisplay);
                hasData = appendData(fmtUtil, callno, "Call No", slbl, elbl,
                                     fldsep, hasData, addLabels, tableDisplay);
				// Table mode adds two more empty cells for 920 rows. Because the label is null,
				// each cell is just the wrappers around &nbsp;.
				if(tableDisplay) {
					hasData = appendData(fmtUtil, null, null, slbl, elbl,
										 fldsep, hasData, addLabels, tableDisplay);
					hasData = appendData(fmtUtil, null, null, slbl, elbl,
										 fldsep, hasData, addLabels, tableDisplay);
				}
            }
        }
        // For 852, subfield 1 is the location, subfield 2 the collection and subfield 8 the call
        // number. The output order is location, call number, one blank cell in table mode, then
        // collection.
        holdings = FormatBerUtil.fieldVector(dir, "852");
        if(holdings.size() != 0) {
            String location;
            String callno;
			String collection;
            boolean hasData;
            for(int i = 0; i < holdings.size(); ++i) {
				if(fmtUtil.bufferLength() > startLen) {
					fmtUtil.addText(fieldTrailer);
				}
                DataDir hDir = (DataDir)holdings.elementAt(i);
                location = "";
                callno = "";
				collection = "";
                for(DataDir sdir = hDir.subElement(); sdir != null;
                     sdir = sdir.nextElement()) {
                    switch(sdir.fldid()) {
                        case 1:
                            location = fmtUtil.getFormattedFields(sdir, "1");
                            break;
                        case 2:
                            collection = fmtUtil.getFormattedFields(sdir, "2");
                            break;
                        case 8:
                            callno = fmtUtil.getFormattedFields(sdir, "8");
                            break;
                    }
                }
                hasData = false;
                if(sourceLabel != null) {
                    hasData = appendData(fmtUtil,
										 userData.zDb.longName(),
                                         sourceLabel, slbl, elbl,
                                         fldsep, hasData, addLabels, tableDisplay);
                }
                hasData = appendData(fmtUtil, location, "Location", slbl, elbl,
                                     fldsep, hasData, addLabels, tableDisplay);
                hasData = appendData(fmtUtil, callno, "Call No", slbl, elbl,
                                     fldsep, hasData, addLabels, tableDisplay);
				if(tableDisplay) {
					hasData = appendData(fmtUtil, null, null, slbl, elbl,
										 fldsep, hasData, addLabels, tableDisplay);
				}
				hasData = appendData(fmtUtil, collection, "Collection", slbl, elbl,
                                     fldsep, hasData, addLabels, tableDisplay);
            }
        }
        // 1002 is read only when it exists. Each entry matched by the two paths is scanned through
        // its child elements, where id 9 gives the location, 11 the call number and 14 the note.
        if(fmtUtil.fieldsExist(dir, "1002")) {
            holdings = FormatBerUtil.fieldVector(dir, "1002/0/2,1002/0/16");
            if(holdings.size() != 0) {
                String location;
                String callno;
                String note;
                boolean hasData;
                for(int i = 0; i < holdings.size(); ++i) {
                    DataDir hDir = (DataDir)holdings.elementAt(i);
					if(fmtUtil.bufferLength() > startLen) {
						fmtUtil.addText(fieldTrailer);
					}
                    hasData = false;
                    location = "";
                    callno = "";
                    note = "";
                    // hDir is reused as the child cursor. The outer entry is not needed again
                    // after this loop.
                    for(hDir = hDir.child(); hDir != null; hDir = hDir.next()) {
                        switch(hDir.fldid()) {
                            case 9:
                                location = fmtUtil.getFormattedFields(hDir, "9");
                                break;
                            case 11:
                                callno = fmtUtil.getFormattedFields(hDir, "11");
                                break;
                            case 14:
                                note = fmtUtil.getFormattedFields(hDir, "14");
                                break;
                        }
                    }
                    if(sourceLabel != null) {
	                    hasData = appendData(fmtUtil,
											 userData.zDb.longName(),
                                    		 sourceLabel, slbl, elbl,
                                    		 fldsep, hasData, addLabels, tableDisplay);
                    }
                    hasData = appendData(fmtUtil, location, "Location", slbl,
										 elbl, fldsep, hasData, addLabels, tableDisplay);
                    hasData = appendData(fmtUtil, callno, "Call No", slbl,
										 elbl, fldsep, hasData, addLabels, tableDisplay);
                    hasData = appendData(fmtUtil, note, "Note", slbl,
										 elbl, fldsep, hasData, addLabels, tableDisplay);
					if(tableDisplay) {
						hasData = appendData(fmtUtil, null, null, slbl,
										 	 elbl, fldsep, hasData, addLabels, tableDisplay);
					}
                }
            }
        }
        holdings = FormatBerUtil.fieldVector(dir, "2002/1");
		String attachedHoldingsType = fmtUtil.getFormattedFields(dir, "2002/1");
        // The DRAHOLDINGS branch runs only when 2002/1 formats to that text, ignoring case. The
        // check is null-guarded, so a record without 2002/1 skips the branch.
        if(attachedHoldingsType != null &&
           attachedHoldingsType.equalsIgnoreCase("DRAHOLDINGS")) {
            holdings = FormatBerUtil.fieldVector(dir, "2003/16");
            if(holdings.size() != 0) {
                // Location codes from 16/2 are looked up in the StyleTable kept on the user
                // session. The section name is "Locations", prefixed by the text of 2004/1 when
                // present. For example, a 2004/1 value of "Main" selects section "MainLocations".
                StyleTable style = (StyleTable)userData.user.get("StyleTable");
                String locationSection = fmtUtil.getFormattedFields(dir, "2004/1");
                if(locationSection == null) {
                    locationSection = "Locations";
                } else {
                    locationSection += "Locations";
                }
                String locationKey;
                String locationText;
                String id;
                String vol;
                String location;
                String callno;
                String collection;
                String note;
                boolean hasData;
                DataDir holdingsDir;
                for(int i = 0; i < holdings.size(); ++i) {
                    id = "";
                    vol = "";
                    location = "";
                    callno = "";
                    collection = "";
                    note = "";
                    hasData = false;
                    holdingsDir = (DataDir)holdings.elementAt(i);
                    locationKey = fmtUtil.getFormattedFields(holdingsDir, "16/2");
                    if(locationKey != null) {
                        locationText = (String)style.get(locationSection,
														 locationKey);
                        // If the lookup finds nothing or finds empty text, the raw key is shown as
                        // the location instead.
                        if(locationText != null && locationText.length() > 0) {
                            location = locationText;
                        } else {
                            location = locationKey;
                        }
                    }
                    // The call number is built from 16/3, followed by the volume (16/4) and the
                    // item id (16/5), each joined with a single space. For example, "QA76" with
                    // volume "v.2" and id "123" becomes "QA76 v.2 123".
                    callno = fmtUtil.getFormattedFields(holdingsDir, "16/3");
                    vol = fmtUtil.getFormattedFields(holdingsDir, "16/4");
                    id = fmtUtil.getFormattedFields(holdingsDir, "16/5");
                    if(vol != null && vol.length() > 0) {
                        if(callno.length() > 0) {
                            callno += " ";
                        }
                        callno += vol;
                    }
                    if(id != null && id.length() > 0) {
                        if(callno.length() > 0) {
                            callno += " ";
                        }
                        callno += id;
                    }
                    note = fmtUtil.getFormattedFields(holdingsDir, "16/6");
					if(fmtUtil.bufferLength() > startLen) {
						fmtUtil.addText(fieldTrailer);
					}
                    hasData = false;
                    if(sourceLabel != null) {
	                    hasData = appendData(fmtUtil,
											 userData.zDb.longName(),
                                    		 sourceLabel, slbl, elbl,
                                    		 fldsep, hasData, addLabels, tableDisplay);
                    }
                    hasData = appendData(fmtUtil, location, "Location", slbl,
										 elbl, fldsep, hasData, addLabels, tableDisplay);
                    hasData = appendData(fmtUtil, callno, "Call No", slbl,
										 elbl, fldsep, hasData, addLabels, tableDisplay);
                    hasData = appendData(fmtUtil, note, "Notes", slbl,
										 elbl, fldsep, hasData, addLabels, tableDisplay);
                }
            }
        }
        // If this rule wrote text, a non-empty rule label is wrapped by labelMaker and inserted at
        // startLen. When there is no label and labels are off, only the two label wrappers are
        // inserted there. When there is no label and labels are on, nothing is inserted.
        if(fmtUtil.bufferLength() > startLen) {
            if(ruleSpec.label != null && ruleSpec.label.length() > 0) {
                fmtUtil.insertText(startLen, labelMaker(ruleSpec.label,
                								beforeLabelWrapper,
                								afterLabelWrapper));
            } else if(!addLabels) {
                fmtUtil.insertText(startLen, beforeLabelWrapper+afterLabelWrapper);
            }
        }
		// In save mode the captured text goes into the entity, with hldSep passed as the
		// separator, and the caller's buffer is restored. The entity append and the total trailer
		// apply only outside save mode.
		if(saveEntityName != null) {
        	saveDataInEntity(saveEntityName, fmtUtil.toString(), fieldTrailer, userData);
        	fmtUtil.o = buffer;
		} else {
			if(dupEntityData != null) {
				appendEntityData(dupEntityData, fmtUtil, fieldTrailer, userData);
			}
			// The total trailer is added only when this rule produced output, so a record without
			// holdings leaves the buffer unchanged.
			if(totalFieldTrailer != null && fmtUtil.bufferLength() > startLen) {
				 fmtUtil.addText(totalFieldTrailer);
			}
		}
    }
    /**
     * Writes one labelled value and returns whether the next value needs a separator. Non-empty
     * data writes sep (only when addSep is true), then the before-label wrapper, the label (only
     * when labels are on and the label is not null), the after-label wrapper and the data, and
     * returns true. For example, location "Stacks" with addSep false writes no separator and
     * returns true. An empty call number that follows, outside table mode, writes nothing and
     * returns true unchanged. A note after that is then preceded by sep.
     */
    public boolean appendData(FormatBerUtil fmtUtil, String data,
                              String label, String b4Label, String afterLabel,
                              String sep, boolean addSep,
							  boolean addLabels,
							  boolean tableDisplay) {
        if(data != null && data.length() > 0) {
            if(addSep) {
                fmtUtil.addText(sep);
            }
            fmtUtil.addText(b4Label);
            if(addLabels && label != null) {
            	fmtUtil.addText(label);
			}
            fmtUtil.addText(afterLabel);
            fmtUtil.addText(data);
            return true;
		} else if(tableDisplay) {
            if(addSep) {
                fmtUtil.addText(sep);
            }
            fmtUtil.addText(b4Label);
            if(addLabels && label != null) {
            	fmtUtil.addText(label);
			}
            fmtUtil.addText(afterLabel);
			// no data but put out a space anyway
			fmtUtil.addText("&nbsp;");
            return true;
		}
        return addSep;
    }
}

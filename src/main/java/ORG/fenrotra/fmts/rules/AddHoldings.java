/*
 * Formats the holdings part of a record for display by appending labelled text to the formatter's
 * output buffer. Four sources are checked in turn: tag 920 subfields, tag 852 subfields, attached
 * local holdings under 2003/16 when 2002/1 reads DRAHOLDINGS, and 1002 entries whose child fields
 * map to fixed labels. The rule label is written once, before the first source that has entries,
 * and hldsep goes before each later source and between entries. Separators and label wrappers come
 * from wrapper data in userData. At the end the text is saved in a named entity through a
 * temporary buffer, followed by entity data, or left in place with a field trailer.
 */
package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

import java.util.Vector;

/**
 * Display rule with no fields; all state lives in locals, in fmtUtil's buffer and in userData.
 */
public class AddHoldings extends RuleUtil implements DisplayRule {
	public void doRule(DataDir dir, int recordNumber, RuleSpec ruleSpec,
			FormatBerUtil fmtUtil, DisplayUserData userData) {
		String s = null;
		Vector v = null;
		// addedLabel makes the first source with entries write the label, and every later source
		// write hldsep in its place.
		boolean addedLabel = false;
		// Three optional rule parameters, each null when absent: recordSourceLabel puts a source
		// line with the database long name before each entry, saveInEntityName diverts all output
		// into an entity, and DupEntityName appends entity data at the end.
		String sourceLabel = ruleSpec.getRuleParm("recordSourceLabel", null);
		String saveEntityName = ruleSpec.getRuleParm("saveInEntityName", null);
		String dupEntityData = ruleSpec.getRuleParm("DupEntityName", null);
		String hldsep = getWrapperData("hldSep", userData);
		String slbl = getWrapperData("hldStartLbl", userData);
		String elbl = getWrapperData("hldEndLbl", userData);
		String fldsep = getWrapperData("hldFldSep", userData);
		String slbl2 = getWrapperData("hldStatusLblStart", userData);
		String elbl2 = getWrapperData("hldStatusLblEnd", userData);
		// The status field separator falls back to fldsep when hldStatusFldSep is not defined.
		String fldsep2 = getWrapperData("hldStatusFldSep", fldsep, userData);
		String edl = getWrapperData("hldStatusEnd", userData);
		String lineBreak = getWrapperData("lineBreak", userData);
		String beforeLabelWrapper = 
			getWrapperDataFromRuleParm(ruleSpec, "beforeLabelWrapperName", "beforeFieldLabel", userData);
		String afterLabelWrapper = 
			getWrapperDataFromRuleParm(ruleSpec, "afterLabelWrapperName", "afterfieldlabel", userData);
		String fieldTrailer = 
			getWrapperDataFromRuleParm(ruleSpec, "fieldTrailerWrapperName", "fieldtrailer", userData);
		// labelMaker wraps the rule label between the before and after label wrappers.
		String label = labelMaker(ruleSpec.label, beforeLabelWrapper, afterLabelWrapper);
		if (userData.user.out.traceOn(64)) {
			userData.user.out.println("AddDatabaseName.ruleSpec: " + ruleSpec);
			userData.user.out.println("fieldTrailer: '" + fieldTrailer + "'");
			userData.user.out.println("beforeLabel: '" + beforeLabelWrapper + "'");
			userData.user.out.println("afterLabel: '" + afterLabelWrapper + "'");
			userData.user.out.println("save in entity: '" + saveEntityName + "'");
			userData.user.out.println("Append entity: '" + dupEntityData + "'");
		}
		StringBuffer buffer = null;
		// startLen is the buffer length before any holdings text, so the end of the method can
		// tell whether this rule wrote anything by comparing lengths.
		int startLen = fmtUtil.bufferLength();
		// In save mode the live buffer is parked in buffer and a fresh StringBuffer takes its
		// place, so only this rule's text is captured; startLen is read again against the empty
		// buffer, and buffer is put back at the end.
		if (saveEntityName != null) {
			buffer = fmtUtil.o;
			fmtUtil.o = new StringBuffer(100);
			startLen = fmtUtil.bufferLength();
		}
		// Each 920 occurrence is one entry; its subfields 1, 2 and 3 become Location, Call No and
		// Status, and the switch skips any other subfield id.
		v = FormatBerUtil.fieldVector(dir, "920");
		if (v.size() != 0) {
			// addlabel
			fmtUtil.addText(label);
			addedLabel = true;
			for (int i = 0; i < v.size(); i++) {
				DataDir hDir = (DataDir) v.elementAt(i);
				// hldsep goes between entries, never before the first one.
				if (i > 0)
					fmtUtil.addText(hldsep);
				// With a source label, each entry starts with slbl, the label, elbl, the database
				// long name and fldsep.
				if (sourceLabel != null) {
					fmtUtil.addText(slbl);
					fmtUtil.addText(sourceLabel);
					fmtUtil.addText(elbl);
					fmtUtil.addText(userData.zDb.longName());
					fmtUtil.addText(fldsep);
				}
				for (DataDir sdir = hDir.subElement(); sdir != null; sdir = sdir
						.nextElement()) {
					switch (sdir.fldid()) {
					case 1:
						fmtUtil.addFields(slbl + "Location" + elbl, fldsep,
								sdir, "1");
						break;
					case 2:
						fmtUtil.addFields(slbl + "Call No" + elbl, fldsep,
								sdir, "2");
						break;
					case 3:
						fmtUtil.addFields(slbl + "Status" + elbl, fldsep,
								sdir, "3");
						break;
					}// end sdir switch
				}
			}// end holdings for
		}
		// Tag 852 is handled like 920 but reads subfields 1, 2, 8 and 11; if 920 already wrote the
		// label, hldsep separates the two groups.
		v = FormatBerUtil.fieldVector(dir, "852");
		if (v.size() != 0) {
			if (!addedLabel) {
				// addlabel
				fmtUtil.addText(label);
				addedLabel = true;
			} else {
				fmtUtil.addText(hldsep);
			}
			for (int i = 0; i < v.size(); i++) {
				DataDir hDir = (DataDir) v.elementAt(i);
				if (i > 0)
					fmtUtil.addText(hldsep);
				// source label
				if (sourceLabel != null) {
					fmtUtil.addText(slbl);
					fmtUtil.addText(sourceLabel);
					fmtUtil.addText(elbl);
					fmtUtil.addText(userData.zDb.longName());
					fmtUtil.addText(fldsep);
				}
				for (DataDir sdir = hDir.subElement(); sdir != null; sdir = sdir
						.nextElement()) {
					switch (sdir.fldid()) {
					case 1:
						fmtUtil.addFields(slbl + "Location" + elbl, fldsep,
								sdir, "1");
						break;
					case 2:
						// Collection ends with lineBreak rather than fldsep.
						fmtUtil.addFields(slbl + "Collection" + elbl, lineBreak,
								sdir, "2");
						break;
					case 8:
						fmtUtil.addFields(slbl + "Call No" + elbl, fldsep,
								sdir, "8");
						break;
					case 11:
						fmtUtil.addFields(slbl + "Status" + elbl, fldsep,
								sdir, "11");
						break;
					}// end sdir switch
				}
			}// end holdings for
		}
		// The attached holdings branch runs only when the formatted 2002/1 value equals
		// DRAHOLDINGS, ignoring case; a null value skips it.
		String attachedHoldingsType = fmtUtil.getFormattedFields(dir, "2002/1");
		if (attachedHoldingsType != null && attachedHoldingsType.equalsIgnoreCase("DRAHOLDINGS") ) {
			v = FormatBerUtil.fieldVector(dir, "2003/16");
			if (v.size() != 0) {
				// attached local holdings
				ORG.fenrotra.jassi.StyleTable style = (ORG.fenrotra.jassi.StyleTable)
					userData.user.get("StyleTable");
				// The section name is the 2004/1 value with Locations appended, or plain Locations
				// when 2004/1 is absent; for example a value of Main gives MainLocations.
				String locationSection = fmtUtil.getFormattedFields(dir, "2004/1");
				if (locationSection == null) {
					locationSection = "Locations";
				} else {
					locationSection += "Locations";
				}
				if (!addedLabel) {
					// addlabel
					fmtUtil.addText(label);
					addedLabel = true;
				} else {
					fmtUtil.addText(hldsep);
				}
				for (int i = 0; i < v.size(); i++) {
					if (i > 0) {
						fmtUtil.addText(hldsep);
					}
					// source label
					if (sourceLabel != null) {
						fmtUtil.addText(slbl);
						fmtUtil.addText(sourceLabel);
						fmtUtil.addText(elbl);
						fmtUtil.addText(userData.zDb.longName());
						fmtUtil.addText(fldsep);
					}
					DataDir holdingsDir = (DataDir) v.elementAt(i);
					// 16/2 holds the location key; the key is looked up in the section, and an
					// empty result prints the key itself instead.
					String locationKey = fmtUtil.getFormattedFields(holdingsDir, "16/2"); 
					if (locationKey != null) {
						fmtUtil.addText(slbl);
						fmtUtil.addText("Location");
						fmtUtil.addText(elbl);
						
						String locationText = (String) style.get(locationSection, locationKey);
						if (locationText.length() > 0) {
							fmtUtil.addText(locationText);
						} else {
							fmtUtil.addText(locationKey);
						}
						fmtUtil.addText(fldsep);
					}
					// Subfields 16/3 to 16/7 map in order to Call No, Volume, Item ID,
					// Availability and Public Note, each skipped by addFields's own handling when
					// absent.
					fmtUtil.addFields(slbl + "Call No" + elbl, fldsep,
							holdingsDir, "16/3");
					fmtUtil.addFields(slbl + "Volume" + elbl, fldsep,
							holdingsDir, "16/4");
					fmtUtil.addFields(slbl + "Item ID" + elbl, fldsep,
							holdingsDir, "16/5");
					fmtUtil.addFields(slbl + "Availability" + elbl, fldsep,
							holdingsDir, "16/6");
					fmtUtil.addFields(slbl + "Public Note" + elbl, fldsep,
							holdingsDir, "16/7");
				}
			}
		}
		if (fmtUtil.fieldsExist(dir,"1002")) {
			// All 1002/0/2 entries come first in the vector, then all 1002/0/16 entries, so
			// entries are grouped by path rather than interleaved.
			v = FormatBerUtil.fieldVector(dir, "1002/0/2,1002/0/16"); //get all field twos then all field 16s
			if (v.size() != 0) {
				// addlabel
				if (!addedLabel) {
					fmtUtil.addText(label);
					addedLabel = true;
				} else {
					fmtUtil.addText(hldsep);
				}
				for (int i = 0; i < v.size(); i++) {
					if (i > 0) {
						// end the record
						fmtUtil.addText(hldsep);
					}
					// source label
					if (sourceLabel != null) {
						fmtUtil.addText(slbl);
						fmtUtil.addText(sourceLabel);
						fmtUtil.addText(elbl);
						fmtUtil.addText(userData.zDb.longName());
						fmtUtil.addText(fldsep);
					}
					DataDir hDir = (DataDir) v.elementAt(i);
					// Child ids 1 to 17 each map to one fixed label with fldsep; ids 18 and 19 use
					// the status wrappers, and other ids are skipped.
					for (DataDir sdir = hDir.child(); sdir != null; sdir = sdir
							.next()) {
						switch (sdir.fldid()) {
						case 1:
							fmtUtil.addFields(slbl + "Type" + elbl,
									fldsep, sdir, "1");
							break;
						case 2:
							fmtUtil.addFields(slbl + "Encoding" + elbl, fldsep,
									sdir, "2");
							break;
						case 3:
							fmtUtil.addFields(slbl + "Format" + elbl, fldsep,
									sdir, "3");
							break;
						case 4:
							fmtUtil.addFields(slbl + "Aqu. Status" + elbl,
									fldsep, sdir, "4");
							break;
						case 5:
							fmtUtil.addFields(slbl + "Retention(gen.)" + elbl,
									fldsep, sdir, "5");
							break;
						case 6:
							fmtUtil.addFields(slbl + "Completeness" + elbl,
									fldsep, sdir, "6");
							break;
						case 7:
							fmtUtil.addFields(slbl + "Date of Report" + elbl,
									fldsep, sdir, "7");
							break;
						case 8:
							fmtUtil.addFields(slbl + "nuc Code" + elbl,
									fldsep, sdir, "8");
							break;
						case 9:
							fmtUtil.addFields(slbl + "Location" + elbl, fldsep,
									sdir, "9");
							break;
						case 10:
							fmtUtil
									.addFields(slbl + "Shelving Location"
											+ elbl, fldsep, sdir, "10");
							break;
						case 11:
							fmtUtil.addFields(slbl + "Call No" + elbl, fldsep,
									sdir, "11");
							break;
						case 12:
							fmtUtil.addFields(slbl + "Shelving Data" + elbl,
									fldsep, sdir, "12");
							break;
						case 13:
							fmtUtil.addFields(slbl + "Copy Number" + elbl,
									fldsep, sdir, "13");
							break;
						case 14:
							fmtUtil.addFields(slbl + "Public Note" + elbl,
									fldsep, sdir, "14");
							break;
						case 15:
							fmtUtil
									.addFields(slbl + "Reproduction Note"
											+ elbl, fldsep, sdir, "15");
							break;
						case 16:
							fmtUtil.addFields(slbl + "termsUseRep" + elbl,
									fldsep, sdir, "16");
							break;
						case 17:
							fmtUtil.addFields(slbl + "Library has" + elbl,
									fldsep, sdir, "17");
							break;
						case 18:
							// Current Issues uses the status start and end labels, the status
							// separator and edl, formatting the path 18/16/1-3.
							fmtUtil.addFields(slbl2 + "Current Issues" + elbl2,
									fldsep2, edl, sdir, "18/16/1-3");
							break;
	
						case 19:
							// Only the first match of 19 or 19/16 is used; each of its
							// sub-elements holds one item, whose own sub-element wDir carries the
							// item's fields.
							Vector v2 = FormatBerUtil.fieldVector(sdir, "19,19/16");
							if(v2.size() > 0) {
								DataDir iDir = (DataDir)v2.elementAt(0);
								fmtUtil.addText(slbl2 + "Item Status" + elbl2);
								DataDir cDir = iDir.subElement();
								while(cDir != null) {
									DataDir wDir = cDir.subElement();
									// Subfield 8 is written with no label, followed by a colon and
									// the status separator.
									fmtUtil.addFields("",": "+fldsep2,wDir,"8");
									fmtUtil.addFields(slbl + "Shelved in"
											+ elbl, fldsep2, wDir, "10");
									// Subfield 1 is read as a number and shown as Available Yes
									// when non-zero; zero or text that fails to parse gives No,
									// and a missing value writes nothing. For example 1 gives Yes
									// and 0 gives No.
									s = fmtUtil.getFormattedBinaryFields(wDir,"1");
									if(s != null) {
										try{
											int ia = Integer.parseInt(s);
											if(ia != 0) {
												s = "Yes";
											} else
												s = "No";
										} catch(Exception ne) {
											s = "No";
										}
										fmtUtil.addText(slbl+"Available"+elbl+s+fldsep2);
									}
									fmtUtil.addFields(slbl + "Status"
										+ elbl, fldsep2, wDir, "2");
									fmtUtil.addFields(slbl + "Available Through"
											+ elbl, fldsep2, wDir, "3");
									fmtUtil.addFields(slbl + "Restrictions"
											+ elbl, fldsep2, wDir, "4");
									fmtUtil.addFields(slbl + "Item ID"
											+ elbl, fldsep2, wDir, "5");
									fmtUtil.addFields(slbl + "Midspine"
											+ elbl, fldsep2, wDir, "9");
									// The status separator goes between items but not after the
									// last one; edl then closes the whole Item Status block.
									cDir = cDir.nextElement();
									if(cDir != null)
										fmtUtil.addText(fldsep2);
								}
								fmtUtil.addText(edl);
							}
							break;
						}// end sdir switch
					}// end directory for
				}// end vector size for
			}
		}// close fields exist
		// In save mode the trailer is added only if text was produced, the captured text is stored
		// under saveEntityName, and the original buffer is restored so later rules write to it
		// again.
		if (saveEntityName != null) {
			if(startLen != fmtUtil.bufferLength()) {
				fmtUtil.addText(fieldTrailer);
			}
			saveDataInEntity(saveEntityName, fmtUtil.toString(),
					hldsep, userData);
			fmtUtil.o = buffer;
		}
		else 	if (dupEntityData != null) {
			// appendEntityData gets the label when this rule wrote nothing, or hldsep when it did,
			// and the trailer follows if the buffer grew.
			if(startLen == fmtUtil.bufferLength()) {
				appendEntityData(dupEntityData, fmtUtil, label, userData);
			} else {
				appendEntityData(dupEntityData, fmtUtil, hldsep, userData);
			}
			if(startLen != fmtUtil.bufferLength()) {
				fmtUtil.addText(fieldTrailer);
			}
		} else {
			// The trailer closes the field only when holdings text was written, so a record with
			// no holdings leaves the buffer untouched.
			if(startLen != fmtUtil.bufferLength()) {
				fmtUtil.addText(fieldTrailer);
			}
		}

	}
}// end class

package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FieldData;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.webz.DisplayUserData;

/**
 * Shared helpers for display rules: wrapper lookup, entity save and append, and rule-driven data
 * formatting.
 */
public class RuleUtil
	{
	public static final String getWrapperData(String wrapperName,
			DisplayUserData userData)
		{
		return getWrapperData(wrapperName, "", userData);
		}

	/**
	 * Wrapper names are looked up in lowercase. A null name gives "" rather than defaultVal.
	 */
	public static final String getWrapperData(String wrapperName,
			String defaultVal, DisplayUserData userData)
		{
		if (wrapperName == null) return "";
		return userData.wrapperData.get(wrapperName.toLowerCase(),
				defaultVal);
		}

	/**
	 * looks up the rule parameter whose name is ruleParmName to find the name
	 * of a wrapper. If one is found, it is searched for in the user data and
	 * the wrapper data value, if found, is returned. If the rule parameter is
	 * null or if the wrapper indicated by that rule parameter is not found in
	 * the user data, than the wrapper data for defaultParmName is returned, if
	 * it is found, or the empty string is returned ("").
	 */

	public static final String getWrapperDataFromRuleParm(RuleSpec ruleSpec,
			String ruleParmName, String defaultParmName, DisplayUserData userData)
		{
		// Look up wrapper data value - rule parm has wrapper name
		if (ruleSpec.ruleParameters != null)
			{
			String name = ruleSpec.getRuleParm(ruleParmName, null);
			if (name != null)
				{
				// The null default lets a missing wrapper be told apart from an empty one, so only
				// a missing wrapper falls back to defaultParmName.
				String val = getWrapperData(name, null, userData);
				if (val != null)
					return val;
				else
					return getWrapperData(defaultParmName, userData);
				}
			else
				return getWrapperData(defaultParmName, userData);
			}
		return getWrapperData(defaultParmName, userData);
		}

	/**
	 * Inserts the input string after a label and appends an ending label
	 * 
	 * @param text
	 *            the base string
	 * @param begLabel
	 *            the beginning label
	 * @param endLabel
	 *            the end label, if needed
	 * @return a formatted string
	 */

	public final static String labelMaker(String text, String begLabel,
			String endLabel)
		{
		// There are no null checks, so a null argument appears as "null" in the result.
		return begLabel + text + endLabel;
		}

	/**
	 * Appends the data pointed at by <code>entityName</code> to the
	 * FormatBerUtil buffer. If the data pointed at by <code>entityName</code>
	 * is not in an entity, or it is null, then the <code>FormatBerUtil</code>
	 * is unchanged.
	 * 
	 * @param entityName
	 *            - name of the entity that contains data to be appended to the
	 *            formatted output
	 * @param fmtUtil
	 *            - formatting object
	 * @param separatorB4Entity
	 *            the string that goes before the entity data if entity data
	 *            doesn't follow a separator
	 */

	public final void appendEntityData(String entityName, FormatBerUtil fmtUtil,
			String separatorB4Entity, DisplayUserData userData)
		{
		if (entityName == null) return;
		// The entity is removed, not just read, so its data is appended once and a later call for
		// the same name adds nothing.
		String ent = (String) userData.user.remove(entityName);
		if (ent != null)
			{
			// The separator is skipped when the buffer already ends with it, so consecutive
			// entities never double it.
			if (!fmtUtil.bufferEndsWith(separatorB4Entity))
				{
				fmtUtil.addText(separatorB4Entity);
				}
			fmtUtil.addText(ent);
			}
		}

	/**
	 * Saves formatted data string in an entity. Checks the existence of the
	 * entity. If it exists, data is appended, then data replaces the old
	 * entity. If the entity does not exist, an entity is created to save data.
	 * A proper entity name should be supplied.
	 * 
	 * @param entityName
	 *            the name of the entity for saving formatted data
	 * @param data
	 *            Actual data to be saved in the entity
	 * @param entitySeparator
	 *            a string separator inserted between previously saved data and
	 *            new a data
	 * @param userData
	 *            DisplayUserData object
	 */
	public final void saveDataInEntity(String entityName, String data,
			String entitySeparator, DisplayUserData userData)
		{
		// Empty data is not saved, so no separator is added for it.
		if (entityName == null || data == null || data.length() == 0) return;
		// The entity under this name must hold a String or nothing, or the cast fails.
		String ent = (String) userData.user.get(entityName);
		if (ent != null)
			{
			// Add an entitySeparator if the last character in the
			// previously saved data is not the entitySeparator and an
			// entitySeparator is supplied
			if (entitySeparator != null && entitySeparator.length() > 0)
				{
				// A separator already at the end is not repeated; for example, saved "a;" plus
				// data "b" with ";" gives "a;b".
				if (!ent.endsWith(entitySeparator))
					{
					ent += entitySeparator;
					}
				}
			ent += data;
			}
		else
			ent = data;
		userData.user.put(entityName, ent);
		}

	/**
	 * Formats data based on the contents of the rule specification. If there
	 * are subfield anchors in the data specification and diacritics
	 * translation is to be performed, then the data is retrieved using the
	 * fields and subfields specified in each element of <code>
	 * ruleSpec.data</code>. The <code>fieldSep</code>, <code>sfSep</code>,
	 * <code>sfAnchorSep</code>, <code>fieldDataOrder</code>, and
	 * <code>sfDataOrder</code> are also obtained from <code>ruleSpec</code>.
	 * If subfield anchors are indicated in
	 * <code>ruleSpec</code>, then the link is set to cleanup a query
	 * automatically, unless the rule parameter <code>cleanupquery</code> is
	 * present and is not equal, ignoring case, to <code>true</code>.
	 * Processing of subfield anchor data is handled by
	 * FormatBerUtil.getAnchorAndSubfieldDataWithIndicators.
	 * <p>
	 * If the <code>doDiacritics</code> argument is <code>false</code> or no
	 * data has been assigned to anchors, the standard data formatting methods
	 * are called.
	 * <p>
	 * When processing subfields, the rule specification may be configured using
	 * parameters available in the rule parameter record. When using subfield
	 * anchors, the following parameters are available:
	 * 
	 * <pre>
	 *       cleanupquery - true or false, governs whether or not the created anchor links
	 *                      to a query clean up routine
	 *       queryWidgets - string of request parameters and values to use in a query
	 *          nextpage  - page to be presented on a successful query, defaults to
	 *                      &amp;StyleTable.pages.searchResults;
	 *          badpage   - page to be presented on an unsuccessful query, defaults to
	 *                      &amp;StyleTable.pages.badquery;
	 *          Command   - Zserver Query format command, defaults to
	 *                      &amp;StyleTable.defaults.QueryCommand;
	 *          target    - target window name to receive search results. Defaults to
	 *                      &amp;StyleTable.targets.searchResults;
	 * 
	 * </pre>
	 * 
	 */

	public static final String getData(DataDir dir, RuleSpec ruleSpec,
			FormatBerUtil fmtUtil, boolean doDiacritics,
			boolean firstOccurrenceOnly, boolean makeAnchor)
		{
		// Uses a single space as the line break.
		return getData(dir, ruleSpec, fmtUtil, doDiacritics,
				firstOccurrenceOnly, makeAnchor, " ");
		}

	public static final String getData(DataDir dir, RuleSpec ruleSpec,
			FormatBerUtil fmtUtil, boolean doDiacritics,
			boolean firstOccurrenceOnly, boolean makeAnchor, String lineBreak)
		{
		// A null directory or rule spec gives "", never null.
		if (dir == null || ruleSpec == null)
			return "";
		else
			{
			// startPos stays 0. It marks the start of the buffer, so a separator is inserted only
			// before data that follows earlier data.
			int startPos = 0;
			StringBuffer s = new StringBuffer();
			int startField = startPos;
			boolean cleanQuery = true;
			String queryWidgets = null, next = null, bad = null, target = null, command =
					null, tmp = null;
			for (int i = 0; i < ruleSpec.data.length; i++)
				{
				FieldData fieldData = ruleSpec.data[i];
				// Anchored retrieval happens only when doDiacritics is true. Otherwise anchor
				// definitions are ignored and plain subfield or field formatting is used.
				if (doDiacritics
						&& (fieldData.sfldAnchorsDefined || fieldData.fieldAnchorDefined))
					{
					// The query parameters are read only at the first anchored element and shared
					// by all later ones.
					if (queryWidgets == null) // initialize rule params initially
						{
						tmp = ruleSpec.getRuleParm("cleanupquery", "true");
						if (!tmp.equalsIgnoreCase("true"))
							cleanQuery = false;
						queryWidgets = ruleSpec.getRuleParm("queryWidgets",
								"entitytoprecno=1&entitycurrecno=1&numrecs=&srchnumrecs;");
						next = ruleSpec.getRuleParm("nextpage",
								"&StyleTable.pages.searchResults;");
						bad = ruleSpec.getRuleParm("badpage",
								"&StyleTable.pages.badquery;");
						command = ruleSpec.getRuleParm("Command",
								"&StyleTable.defaults.QueryCommand;");
						target = ruleSpec.getRuleParm("target",
								"&StyleTable.targets.searchResults;");
						}
					s.append(fmtUtil.getAnchorAndSubfieldDataWithIndicators(
							dir, fieldData.fields, fieldData.indicator1ForField,
							fieldData.indicator2ForField, fieldData.subfields,
							fieldData.sfAnchorIndex, fieldData.sfCombine,
							fieldData.sfRepeatFld, fieldData
									.fieldSep(lineBreak), fieldData
									.sfSep(lineBreak),
							fieldData.sfAnchorSep, fieldData.fieldDataOrder,
							fieldData.sfDataOrder, makeAnchor, cleanQuery,
							command, next, bad, "&context;",
							"&srchformat;",
							"&srchfmtclass;", queryWidgets,
							target));
					}
				else if (fieldData.subfields != null)
					{
					s
							.append(fmtUtil
									.getFormattedSubfieldsFromFieldsWithValidIndicators(
											dir, fieldData.indicator1ForField,
											fieldData.indicator2ForField,
											fieldData.fields,
											fieldData.subfields, fieldData
													.fieldSep(lineBreak),
											fieldData.sfSep(lineBreak),
											fieldData.fieldDataOrder,
											fieldData.sfDataOrder, doDiacritics,
											fieldData.sfRepeatFld));
					}
				else
					{
					s
							.append(fmtUtil
									.getFormattedFields(dir, fieldData.fields,
											doDiacritics,
											fieldData.fieldDataOrder));
					}
				// Only elements that produced data count. With firstOccurrenceOnly the loop stops
				// at the first element that produced any; otherwise a separator goes before this
				// element's data when earlier data exists.
				if (s.length() > startField)
					{
					if (firstOccurrenceOnly)
						break;
					else if (startPos != startField)
						{
						// Inserted between the earlier data and this element's data; for example,
						// "A" then "B" with separator "; " gives "A; B".
						s.insert(startField, fieldData.fieldSep(lineBreak));
						}
					}
				// startField moves to the end even when this element added nothing.
				startField = s.length();
				}
			// Empty when no element produced data.
			return s.toString();
			}
		}
	}

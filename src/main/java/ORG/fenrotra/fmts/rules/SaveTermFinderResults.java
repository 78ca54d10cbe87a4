package ORG.fenrotra.fmts.rules;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.Diacritic;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.fmts.RuleSpec;
import ORG.fenrotra.jassi.DataPair;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.util.Util;
import ORG.fenrotra.webz.DisplayRule;
import ORG.fenrotra.webz.DisplayUserData;

import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Formats data and then saves the formatted data for a field as a name/value
 * pair in an entity pointed at by an entity name. The saved entries are kept
 * in the order of their filtered keys.
 * <p>
 * <strong>Rule Parameters:</strong>
 * <dl>
 * <dt><code>name</code></dt>
 * <dd>name of the entity where data is to be saved, defaults to newmap</dd>
 * <dt><code>usedForBeforeLWrapperName</code></dt>
 * <dd>name of the wrapper placed before the Used For label</dd>
 * <dt><code>usedForSeparatorWrapperName</code></dt>
 * <dd>name of the wrapper used as a separator between Used For terms</dd>
 * <dt><code>usedForAfterLabelWrapperName</code></dt>
 * <dd>name of the wrapper placed after the Used For label</dd>
 * <dt><code>usedForTrailerWrapperName</code></dt>
 * <dd>name of the wrapper placed after the Used For terms</dd>
 * <dt><code>validate</code></dt>
 * <dd>broad or related, restricts which terms are kept</dd>
 * <dt><code>value...</code></dt>
 * <dd>parameters whose names start with value; their values (text,
 * hotTASTerm, usedfor) select the data to be saved</dd>
 * </dl>
 * 
 */

public class SaveTermFinderResults
	extends RuleUtil
	implements DisplayRule
	{
	public void doRule(DataDir dir, int recno, RuleSpec ruleSpec,
			FormatBerUtil fmtUtil, DisplayUserData userData)
		{
		// Formatted data is split on "@". Each token is one term, optionally followed by
		// "+"-separated Used For parts.
		String sep = "@";

		// The name of the entity in user data that will be used to store
		// the formatted subject terms. If there is a save name for those
		// terms, use it, else default to a generic save name.

		String mapName = ruleSpec.getRuleParm("name");
		if (mapName == null || mapName.length() == 0) mapName = "newmap";

		// The Vector is stored in the entity before it is filled and is filled in place, so later
		// calls with the same name add to it.
		Vector savedData;
		if (userData.user.containsKey(mapName))
			{
			// The entity under this name must hold a Vector, or the cast fails.
			savedData = (Vector) userData.user.get(mapName);
			}
		else
			{
			savedData = new Vector();
			userData.user.put(mapName, savedData);
			}
		if (userData.user.out.traceOn(64))
			{
			userData.user.out.println("SaveTermFinderResults.ruleSpec: "
					+ ruleSpec);
			userData.user.out.println("savedData name = " + mapName);
			}
		String before = getWrapperDataFromRuleParm(ruleSpec,
				"usedForBeforeLWrapperName", "ThesaurusUsedForBeforeLabel",
				userData);
		String between = getWrapperDataFromRuleParm(ruleSpec,
				"usedForSeparatorWrapperName", "ThesaurusUsedForSeparator",
				userData);
		String after = getWrapperDataFromRuleParm(ruleSpec,
				"usedForAfterLabelWrapperName", "ThesaurusUsedForAfterLabel",
				userData);
		String trailer = getWrapperDataFromRuleParm(ruleSpec,
				"usedForTrailerWrapperName", "ThesaurusUsedForTrailer",
				userData);
		String allKeys = getData(dir, ruleSpec, fmtUtil, false, // simple
																// formatted
																// data
				false, // return all to be parsed
				false); // don't make link - we are seaching on all of it!
		StringTokenizer parser = new StringTokenizer(allKeys, sep);
		int insert = 0;
		while (parser.hasMoreTokens())
			{
			String origkey = parser.nextToken();
			// The filtered key decides order and duplicates, while the unfiltered token is what
			// makeValue parses.
			String key = filterKey(origkey);
			insert = insertLocation(savedData, key);
			// -1 means an equal key is already saved, so the term is skipped.
			if (insert != -1)
				{
				DataPairs value = makeValue(origkey, ruleSpec, userData,
						before, after, between, trailer);
				// Tokens that yield no values are not saved, so their keys do not block a later
				// equal key.
				if (value.size() > 0)
					{
					value.addElement("key", key);
					savedData.insertElementAt(value, insert);
					}
				}
			}
		}

	/**
	 * This function deletes all characters except letters, digits, spaces and
	 * hyphens and forces lowercase.
	 * 
	 * @param inkey
	 *            the input key
	 * @return the filtered string
	 */
	protected String filterKey(String inkey)
		{
		// For example, "Art, Modern." gives "art modern".
		int len = inkey.length();
		StringBuffer s = new StringBuffer(len);
		for (int i = 0; i < len; i++)
			if (Character.isLetterOrDigit(inkey.charAt(i))
					|| inkey.charAt(i) == ' ' || inkey.charAt(i) == '-')
				s.append(inkey.charAt(i));
		return s.toString().toLowerCase();
		}

	/**
	 * Finds the insert location for a particular key within an existing Vector
	 * of saved data. The DataPairs objects are compared by their "key" fields.
	 * If any key is exactly the same as the inkey field, no insert is done.
	 * 
	 * @param data
	 *            the current data Vector
	 * @param inkey
	 *            the key to be matched agsint the current key fields
	 * @return the insert location in order, or -1 if matched with an existing
	 *         Vector element
	 */
	protected int insertLocation(Vector data, String inkey)
		{
		// Linear scan of a Vector kept in ascending compareTo order; returns the first position
		// whose key is greater. Every saved entry needs a "key" entry. For example, keys "a","c"
		// and inkey "b" give 1.
		int len = data.size(), i;
		for (i = 0; i < len; i++)
			{
			DataPairs dp = (DataPairs) data.elementAt(i);
			String key = dp.get("key");
			int test = key.compareTo(inkey);
			if (test == 0) return -1; // don't save, equal to existing key
			if (test > 0) return i;
			}
		// Equals the size when inkey sorts after every key, so the new entry is appended.
		return i;
		}

	/**
	 * Makes the value part of the data pair for this key
	 * 
	 * @param key
	 *            the key part
	 * @param ruleSpec
	 *            the rule data including the value parameters
	 * @param userData
	 *            user data to be used for hotlink formatting
	 * @param before
	 *            used for label before caption
	 * @param after
	 *            used for label after caption
	 * @param between
	 *            used for label separator
	 * @param trailer
	 *            used for label trailer
	 * @return a DataPairs object. If no value could be built, it is returned
	 *         with a count of zero.
	 */
	protected DataPairs makeValue(String key, RuleSpec ruleSpec,
			DisplayUserData userData, String before, String after,
			String between, String trailer)
		{
		DataPairs values = new DataPairs();
		DataPairs parms = ruleSpec.ruleParameters;
		int i = 0;
		String validate = ruleSpec.getRuleParm("validate", "");
		String usedForSep = "+", usedFor = "USEDFOR", broad = "BROAD";
		String wholeKey = key;
		Vector usedForTerms = new Vector();
		// set the key to that part up to any +
		int pos = wholeKey.indexOf(usedForSep);
		if (pos >= 0)
			{
			key = wholeKey.substring(0, pos);
			String rest = wholeKey.substring(pos + 1);
			StringTokenizer parser = new StringTokenizer(rest, usedForSep);
			while (parser.hasMoreTokens())
				{
				String t = parser.nextToken();
				// Parts without USEDFOR become Used For terms. Parts with it are dropped when the
				// character 9 places past its start is 'e' or missing.
				pos = t.indexOf(usedFor);
				if (pos == -1)
					{
					usedForTerms.addElement(Diacritic.doHtmlDiacritics(t));
					continue;
					}
				// a Used For line, check the character 9 places past the
				// keyword start
				if (t.length() < pos + 9)
					continue;
				t = t.substring(pos + 9);
				if (t.length() > 0)
					{
					if (t.charAt(0) == 'e')
						continue;
					else // parse the trailing part
						{
						usedForTerms.addElement(Diacritic.doHtmlDiacritics(t));
						}
					}
				else
					continue; // make sure we can check the first char after the
								// keyword
				}
			}
		// With validate set, the term becomes the trimmed text before the keyword, or empty when
		// the keyword is absent or not followed by the expected letter. An empty term yields no
		// text or hotTASTerm value.
		if (validate.equalsIgnoreCase("broad"))
			{
			pos = wholeKey.indexOf(broad);
			if (pos == -1)
				key = "";
			else
				{
				if ((wholeKey.length() > pos + broad.length())
						&& wholeKey.substring(pos + broad.length()).charAt(0) == 'g')
					key = wholeKey.substring(0, pos).trim();
				else
					key = "";
				}
			}
		else if (validate.equalsIgnoreCase("related"))
			{
			pos = wholeKey.indexOf(usedFor);
			if (pos == -1)
				key = "";
			else
				{
				if ((wholeKey.length() > pos + 9)
						&& wholeKey.substring(pos + 9).charAt(0) == 'e')
					key = wholeKey.substring(0, pos).trim();
				else
					key = "";
				}
			}
		// Ok, we have our key. Drop a trailing period from the term
		String term = key;
		// For example, "Art." becomes "Art".
		if (term.endsWith("."))
			term = term.substring(0, term.length() - 1);
		// Values are added in the order the value parameters appear; naming the same kind twice
		// adds it twice.
		for (i = 0; i < parms.size(); i++)
			{
			DataPair dp = (DataPair) parms.elementAt(i);
			if (dp.name().startsWith("value"))
				{ // we can use this parameter to build data
				String dpValue = dp.get();
				if (dpValue.equalsIgnoreCase("text"))
					{
					if (term == null || term.length() <= 0) continue;
					if (userData.user.out.traceOn(64))
						{
						userData.user.out.println("SaveQueryTerm: " + term);
						}
					// Display text shows " PHRASE " as " -- " while queryterm keeps it; the hot
					// link query turns it into a space.
					values.addElement("text", Util.replaceString(Diacritic
							.doHtmlDiacritics(term), " PHRASE ", " -- "));
					values.addElement("queryterm", term);
					}
				else if (dpValue.equalsIgnoreCase("hotTASTerm"))
					{
					// No key - can't make a hot link
					if (term == null || term.length() <= 0) continue;
					values.addElement("hotTASTerm", FormatBerUtil
							.MakeQueryHotLink(
									"&StyleTable.defaults.namespace;ThesaurusQuery",
									"mt=", Util
											.replaceString(term, " PHRASE ", " "), true,
									"F", null, "&StyleTable.pages.tasresults;",
									"&StyleTable.pages.badtassearch;",
									"&context;",
									"tdbname="
											+ URLEncoder
													.encode(userData.zDb
															.name()),
									"&StyleTable.targets.tasResults;",
									"&StyleTable.fonts.smallRecordText;[Expand]</font>"));
					}
				else if (dpValue.equalsIgnoreCase("usedfor")
						&& usedForTerms.size() > 0)
					{
					String usedFor2 = makeUsedFor(ruleSpec, usedForTerms,
							before, after, between, trailer);
					if (usedFor2 != null || usedFor2.length() > 0)
						values.addElement("usedfor", usedFor2);
					}
				}
			}
		return values;
		}

	/**
	 * Returns the proper caption for a Used For term, given the usedfor data in
	 * the the rule specification
	 * 
	 * @param ruleSpec
	 *            the rule specification
	 * @param terms
	 *            the terms already formatted
	 * @param before
	 *            before caption
	 * @param after
	 *            after caption
	 * @param between
	 *            caption between terms
	 * @param trailer
	 *            caption after
	 * @return the caption
	 */
	protected String makeUsedFor(RuleSpec ruleSpec, Vector terms,
			String before, String after, String between, String trailer)
		{
		// The labels are always present, and separators go only between terms; for example, terms
		// a and b give before, "Used For", after, a, between, b, trailer.
		StringBuffer formattedTerms = new StringBuffer();
		formattedTerms.append(before);
		formattedTerms.append("Used For");
		formattedTerms.append(after);
		for (int i = 0; i < terms.size(); i++)
			{
			if (i > 0) formattedTerms.append(between);
			formattedTerms.append(terms.elementAt(i));
			}
		formattedTerms.append(trailer);
		return formattedTerms.toString();
		}
	}

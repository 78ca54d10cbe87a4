package ORG.fenrotra.gadgets.obi;

import ORG.fenrotra.jassi.DataPair;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.GadgetBuilder;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.qparse.Map;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.webz.ZUserData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This gadget generates an indexed entry layout based upon some
 * style table values and the limit list of the database.
 * For each index in the list there is a select list (or radio
 * buttons) of restrictor values, or a text box if the index
 * has no restrictor values.
 */
public class Limits
	implements GadgetBuilder {
/*
 In the gadgetInfo table are the following values:
 * 'setselected:<true|1>' mark the current limits of the result set as selected.
 * 'widgetname:' prefix of the generated widget names, default is 'limit'.
 * 'indexlist:' name of the index list to use, default is 'limits'.
 * 'textlabel:' text preceding the label string to say beforehand.
 * 'texttrailer:' text to say after saying the label string.
 * 'font:' &StyleTable.fonts.Limits; default if blank (used for radio buttons).
 * 'separator:' default if blank is &nbsp;&nbsp; (used after each radio button).
 * 'selectsize:<answer>' default if blank nothing (used only for select lists).
 * 'addlongname:<true|false>' default if blank is true, if true adds the long name to caption.
 * 'gadgetlabel:' default if no gadgetlabel is found assume blank otherwise use this string to caption the gadget
 * 'gadgettrailer:' default if no gadgettrailer is found assume blank otherwise use this string as a gadget base trailer
 * 'nolimitstext:' string to say if no index list is found, will not be used if left blank (otherwise use this string).
 * 'inputboxfont:' blank by default
 * 'selectfont:' blank by default
 * 'valuelistgadgettype:' <'selectlist' | 'radiobutton'>, if not specified defaults to selectlist
*/

	/**
	 * Settings for this gadget from the style table
	 *
	 */
	Hashtable gadgetInfo;

	/**
	 * Name of the index list
	 *
	 **/
	String listName = null;

	/**
	 * Prefix of the generated widget names
	 *
	 **/
	String widgetName = null;

	/**
	* The Font info for the text.
	**/
	String textFont = null;

	/**
	 * The separator to use after each radio button.
	 **/
	String separator = null;

	/** 
	 * The size option of a select list
	 **/
	String selectSize = null;

	/**
	 * the user state object
	 **/
	UserStateObject user;

	/**
	 * The type of gadget to use for a value list
	 */
	int valueListGadgetType = SELECTLIST;
	
	/**
	 * Value-list layouts; valueListGadgetType is set to RADIOBUTTON only when the style table says
	 * "radiobutton", otherwise it stays SELECTLIST.
	 */
	static final int SELECTLIST = 1;
	static final int RADIOBUTTON = 2;

	/**
	 * Constructor.
	 */
	public Limits() {}

	/**
	 * Builds a limits gadget
	 *
	 * @param rMngr user data
	 *
	 * @param name - Gadget name as specified in HTM File... used to find entry in StyleTable
	 */
	public String buildit(RequestManager rMngr, String name) {

		// get user state object
		user = rMngr.user;

		// get widget list.
		DataPairs widgets = rMngr.action.widgets;

		// grab the StyleTable
		StyleTable style = (StyleTable) user.get("StyleTable");

		ZUserData zUser = ZUserData.get(user);

		// database chosen by the widgets
		ZDb zDb = null;

		String gadget = "";
		String resultSet = null;
		String currentLimit = null;
		boolean setSelectedLimits = false;

		// A null database means no restrictor markup is built or cached, and the error heading is
		// returned instead.
		zDb = zUser.setDbFromWidgets(widgets);

		// gadgetInfo may be null; every setting then falls back to its default.
		gadgetInfo = (Hashtable) style.get(name);
		if (null != gadgetInfo) {
			String tmp = (String) gadgetInfo.get("setselected");
			if (null != tmp) {
				// Only "true" or "1" (any case) turns this on; any other value leaves the limits
				// unmarked.
				if (tmp.equalsIgnoreCase("true") ||
					tmp.equalsIgnoreCase("1")) {
					setSelectedLimits = true;
					resultSet = (String) user.get("resultset");
					// The result set's limit string is parsed later in setSelectedEntities to find
					// each index's current value.
					currentLimit = zUser.getQueryLimits(resultSet);
				}
			}


			String t = (String) gadgetInfo.get("widgetname");
			widgetName = t;

			// index than can be used with a new Indexes object
			t = (String) gadgetInfo.get("indexlist");
			listName = t;

			// the value-list layout is also needed when the markup comes from the cache
			t = (String) gadgetInfo.get("valuelistgadgettype");
			if ((null != t) && t.equalsIgnoreCase("radiobutton")) {
				valueListGadgetType = RADIOBUTTON;
			}

		}

		// backward compatibility
		if ((null != listName) && (listName.length() != 0)) {
			// The list name is lowercased before lookup; a missing or empty name means "limits".
			listName = listName.toLowerCase();
		} else {
			listName = "limits"; // default value
		}

		// backward compatibility
		if (null == widgetName) {
			widgetName = "limit"; // default value
		}

		if (zDb != null) {

				// The cache key is the database name followed by the gadget name, so each
				// database/gadget pair gets its own cached markup.
				String hashkey = zDb.name() + name;

				gadget =
					(String) style.get("restrictor-select", hashkey);

				// An empty string from the "restrictor-select" table means nothing is cached for
				// this key yet.
				if (gadget.length() == 0) {
					gadget =
						buildGadgetString(
							zDb,
							name,
							setSelectedLimits);

					// The cached markup holds status entity references rather than the actual
					// selection, so it can be reused by later requests for the same key.
					style.put(
						"restrictor-select",
						hashkey,
						gadget);
				}

				// at this point we have the gadget string
				// so add to it if we have limt flags set
				if (setSelectedLimits) {
					// This runs even on a cache hit, because the selected state lives in user
					// state entries that the cached entities resolve to, not in the markup.
					setSelectedEntities(
							zDb, 
							currentLimit);
				}
		}
			// if we don't have a zdb then do error message thing
			else {

				// The error heading is wrapped in the same marker comments as the normal gadget.
				StringBuffer buffer = new StringBuffer();

				buffer.append(
					"\n<!-- Dynamically Generated by "
						+ name
						+ " -->");
				buffer.append("\n<H3>&LangTable.errormsg.noindexlist;</H3>");
				buffer.append(
					"\n<!-- Dynamically Generated by "
						+ name
						+ " -->");
				gadget = buffer.toString();
			}

		return gadget;
	}

	/**
	 * Reports gadget name to caller
	 *
	 * @return Gadget name
	 */
	public String toString() {
		return "Limits (Dynamic Object Gadget)";
	}
	
	/**
	 * Build the gadget so it can be saved for later use.
	 *
	 * For each index in the list this adds the text label, the long name,
	 * the text trailer and the gadget label, then a select list or radio
	 * buttons for the restrictor values (or a text box if there are none),
	 * followed by the gadget trailer.
	 *
	 * @param zDb extra data about the database we're listing in
	 * @param gadgetName the name of the gadget from the HTML file
	 * @param setSelectedLimits true to mark the selected values with status entities
	 */
	private String buildGadgetString(ZDb zDb, String gadgetName, boolean setSelectedLimits) {

		StringBuffer buffer = new StringBuffer();
		boolean addLongName = true;

		//
		// things that come from the GadgetTable
		//
		String textLabel = null;
		String textTrailer = null;
		String gadgetLabel = null;
		String gadgetTrailer = null;
		String noLimitLabel = null;
		String inputBoxFont = null;
		String selectFont = null;

		// textFont, separator and selectSize are fields because addRadio and addSelect read them
		// rather than taking them as arguments.
		if (null != gadgetInfo) {
			textLabel = (String) gadgetInfo.get("textlabel");
			textTrailer = (String) gadgetInfo.get("texttrailer");
			textFont = (String) gadgetInfo.get("font");
			separator = (String) gadgetInfo.get("separator");
			selectSize = (String) gadgetInfo.get("selectsize");
			String tmp = (String) gadgetInfo.get("addlongname");
			// Only "false" or "0" (any case) drops the long name; any other value keeps it.
			if (null != tmp) {
				if (tmp.equalsIgnoreCase("false") ||
					tmp.equalsIgnoreCase("0")) {
					addLongName = false;
				} else {
					addLongName = true;
				}
			}
			gadgetLabel = (String) gadgetInfo.get("gadgetlabel");
			gadgetTrailer = (String) gadgetInfo.get("gadgettrailer");
			noLimitLabel = (String) gadgetInfo.get("nolimitstext");
			inputBoxFont = (String) gadgetInfo.get("inputboxfont");
			selectFont = (String) gadgetInfo.get("selectfont");
			tmp = (String) gadgetInfo.get("valuelistgadgettype");
			if (null != tmp) {
				// Only "radiobutton" (any case) switches the layout; any other value leaves
				// valueListGadgetType as it is.
				if (tmp.equalsIgnoreCase("radiobutton")) {
					valueListGadgetType = RADIOBUTTON;
				}
			}
		}



		// set defaults if needs be
		if (gadgetLabel == null) {
			gadgetLabel = "";
		}
		if (gadgetTrailer == null) {
			gadgetTrailer = "";
		}
		if (inputBoxFont == null) {
			inputBoxFont = "";
		}

		if (selectFont == null) {
			selectFont = "";
		}

		// set defaults if needs be
		if (textFont == null) {
			textFont = "&StyleTable.fonts.Limits;";
		}
		if (separator == null) {
			separator = "&nbsp;&nbsp;";
		}
		if (selectSize == null) {
			selectSize = "";
		}

		// get the vector of indexes
		Vector list = zDb.indexMap().getIndexList(listName);

		// build the header
		buffer.append("\n<!-- Dynamically Generated by " + gadgetName + " -->");

		// check vector for nulls
		if (null != list) {
			// go through list buildin msg
			for (int i = 0; i < list.size(); i++) {

				ORG.fenrotra.qparse.Map m = (ORG.fenrotra.qparse.Map) list.elementAt(i);

				// get the restrictor values
				DataPairs valueList = m.getRestrictorValues();

				// add text before restrictor as someone defined it
				if (null != textLabel) {
					buffer.append(textLabel);
					// A space is added only when the long name follows and the label doesn't
					// already end in one, so label and name never run together.
					if (!textLabel.endsWith(" ") && addLongName) {
						buffer.append(" ");
					}
				}
				// add the long name to the message if user wants it
				if (addLongName) {
					buffer.append(m.getLongName());
					buffer.append(" ");
				}

				// add an optional trailer before finishing up
				if (null != textTrailer) {
					buffer.append(textTrailer);
				}

				// base gadget label, if blank then noop if not display this as last part
				buffer.append(gadgetLabel);

				// if we have a value list present then use a pulldown or radio buttons
				// if not then use a text box
				if ((valueList != null)) {

					switch (valueListGadgetType) {
					case SELECTLIST:
						// selectFont comes before both the select list and the radio buttons.
						buffer.append(selectFont);
						// add the selection list
						buffer.append(
							addSelect(
								valueList,
								widgetName,
								m.getAbb(),
								setSelectedLimits));
						break;
					case RADIOBUTTON:
						// add radio buttons
						buffer.append(selectFont);
						buffer.append(
							addRadio(
								valueList,
								widgetName,
								m.getAbb(),
								setSelectedLimits));
						break;
					default:
						break;
					}

				}
				// if there wasn't one, then do a text box
				else {
					buffer.append(inputBoxFont);
					// The text box name follows the same "<widgetName>-<abbreviation>" pattern as
					// the select and radio widgets.
					buffer.append(
						"\n<input size=15 maxsize=150 name=\""
							+ widgetName
							+ "-"
							+ m.getAbb()
							+ "\"");

					// The value is the entity &<abbreviation>status;, which resolves to the raw
					// current value that setSelectedEntities stores.
					if (setSelectedLimits) {
						buffer.append(" value=\"&");
						buffer.append(m.getAbb());
						buffer.append("status;\"");
					}

					buffer.append(">");
				}

				// append a trailer if available
				buffer.append(gadgetTrailer);
				buffer.append("\n");
			}
		}
		else if (null != noLimitLabel) {
				buffer.append(noLimitLabel);
		}

		// build the footer
		buffer.append("\n<!-- Dynamically Generated by " + gadgetName + " -->");

		// return it all to them
		return buffer.toString();
	}

	/**
	 * Add name/value pairs to the user state object for use by the status
	 * entities of the HTML select/radio/text box gadgets.
	 *
	 * @param zDb extra data about the database we're listing in
	 * @param currentLimits the current limits of the query
	 */
	private void setSelectedEntities(ZDb zDb, String currentLimits) {

		// if no list name assume they want defaults
		if (null == listName) {
			// buildit already defaults listName, so this only matters if this method is reached
			// another way.
			listName = "limits";
		}

		// get the vector of indexes
		Vector list = zDb.indexMap().getIndexList(listName);

		// check vector for nulls
		if (null != list) {
			// go through list buildin msg
			for (int i = 0; i < list.size(); i++) {

				ORG.fenrotra.qparse.Map m = (ORG.fenrotra.qparse.Map) list.elementAt(i);

				// get the restrictor values
				DataPairs valueList = m.getRestrictorValues();

				//
				// Use this abbreviation to find the current value and to assign to
				// the user state object.
				//
				String currentValue = "";
				if (null != currentLimits) {
					// This looks for the first occurrence of the abbreviation in the limit string
					// and takes the token after it.
					int pos = findAbb(currentLimits, m.getAbb());
					if (-1 != pos) {
						currentValue = currentLimits.substring(pos);
						// For example, with abbreviation ab and limits ab "x y" the tokens are ab
						// and "x, so the value becomes x after the quotes are stripped.
						StringTokenizer tokens = new StringTokenizer(currentValue);
						if (tokens.hasMoreElements()) {
							tokens.nextToken();
							if (tokens.hasMoreElements()) {
								currentValue = tokens.nextToken();
							}
						}
					}
					// strip surrounding quotes
					if (currentValue.length() > 0) {
						if (currentValue.charAt(0) == '"') {
							currentValue = currentValue.substring(1);
						}
						if (currentValue.length() > 0 && currentValue.charAt(currentValue.length()-1) == '"') {
							currentValue = currentValue.substring(0, currentValue.length()-1);
						}
					}
				}

				// Select lists use the keyword "selected" and radio buttons use "checked",
				// matching the HTML attribute each one needs.
				if (null != valueList) {
					switch (valueListGadgetType) {
					case SELECTLIST: // do select list thing
						setSelect(
							valueList,
							currentValue,
							m.getAbb(),
							"selected");
						break;
					case RADIOBUTTON: // do radio button thing
						setSelect(
							valueList,
							currentValue,
							m.getAbb(),
							"checked");
						break;
					default:
						break;
					}
				}
				else {
					// A text box index stores the raw current value, which is empty when the index
					// has no current limit.
					user.put(m.getAbb()+"status", currentValue);
				}
			}
		}
	}

	/**
	 * Find the abbreviation as a whole whitespace-separated word.
	 */
	public static int findAbb(String limits, String abb) {
		int pos = limits.indexOf(abb);
		while (-1 != pos) {
			int end = pos + abb.length();
			if ((pos == 0 || Character.isWhitespace(limits.charAt(pos - 1)))
				&& (end == limits.length() || Character.isWhitespace(limits.charAt(end)))) {
				return pos;
			}
			pos = limits.indexOf(abb, pos + 1);
		}
		return -1;
	}

	/**
	 * Build the select string
	 *
	 * @param valueList the restrictor values associated with the index entry
	 * @param widgetName prefix of the widget name
	 * @param index the index abbreviation
	 * @param addSelectedEntity true for yes false for no
	 *
	 * @return the restrictor string in a select form
	 */
	private String addSelect(
		DataPairs valueList,
		String widgetName,
		String index,
		boolean addSelectedEntity) {

		int i = 0;

		StringBuffer buffer = new StringBuffer();

		// load the select header

		buffer.append("\n<SELECT name=\"");
		buffer.append(widgetName + "-" + index);
		buffer.append("\"");
		// The size attribute is written only when selectsize is non-empty.
		if (selectSize.length() > 0) {
			buffer.append(" size=");
			buffer.append(selectSize);
			buffer.append(" ");
		}
		buffer.append(">");

		// loop through restrictors
		if (null != valueList && (valueList.size() > 0)) {
			Enumeration ee = valueList.elements();

			while (ee.hasMoreElements()) {
				DataPair value = (DataPair) ee.nextElement();

				if (null != value) {
					// add an option for it
					buffer.append("\n<option value=\"");

					buffer.append(value.get());

					// add the selected element
					if (addSelectedEntity) {
						buffer.append("\" &");
						buffer.append(index);
						buffer.append(value.get());
						buffer.append("status;>");
					}
					// if first add the selected value
					else if (i == 0) {
						buffer.append("\" selected>");
					}
					else {
						buffer.append("\">");
					}
					buffer.append(value.name());
					buffer.append("</option>");
				}
				i++;
			}
		}
		else {
			// An empty value list puts the nolimits heading inside the select element.
			buffer.append("\n<H3>&LangTable.errormsg.nolimits;</H3>");
		}
		buffer.append("\n</select>");

		return buffer.toString();

	}

	/**
	 * setSelect : Set a select or radio button to be selected
	 *
	 * @param valueList the restrictor values associated with the index entry
	 * @param currentValue the value that may or may not be on the screen
	 * @param index the index flag that may or may not be on the screen
	 * @param textForChosen keyword to use if we're seting this option as the selection one
	 *
	 */
	private void setSelect(
		DataPairs valueList,
		String currentValue,
		String index,
		String textForChosen) {

		int i = 0;

		if (null == currentValue) {
			currentValue = "";
		}

		// loop through restrictors
		if ((null != valueList) && (valueList.size() > 0)) {
			Enumeration ee = valueList.elements();

			while (ee.hasMoreElements()) {
				DataPair value = (DataPair) ee.nextElement();

				if (null != value) {
					String searchKey = value.get();
					String entity = index+searchKey+"status";
					
					// no current limit, so choose the first value
					if (currentValue.length() == 0) {
						if (i == 0) {
							user.put(entity, textForChosen);
						} else {
							user.put(entity, "");
						}
					}
					else {
						// The match is exact and case-sensitive; if no value matches, every entity
						// is set to "".
						if (searchKey.equals(currentValue)) {
							user.put(entity, textForChosen);
						}
						else {
							user.put(entity, "");
						}
					}
				}
				i++;
			}
		}
	}

	/**
	 * Build the Radio button string
	 *
	 * @param valueList the restrictor values associated with the index entry
	 * @param widgetName prefix of the widget name
	 * @param index the index abbreviation
	 * @param addSelectedEntity true for yes false for no
	 *
	 * @return the restrictor string in a radio button form
	 */
	private String addRadio(
		DataPairs valueList,
		String widgetName,
		String index,
		boolean addSelectedEntity) {

		int i = 0;

		StringBuffer buffer = new StringBuffer();

		if (null != valueList && (valueList.size() > 0)) {
			Enumeration ee = valueList.elements();

			while (ee.hasMoreElements()) {
				DataPair value = (DataPair) ee.nextElement();

				if (null != value) {

					// add a button for it
					buffer.append("<input type=\"radio\" name=\"");

					buffer.append(widgetName + "-" + index);

					buffer.append("\" value=\"");

					buffer.append(value.get());

					// add the selected element
					if (addSelectedEntity) {
						// The entity scheme is the same as in addSelect, so setSelect can resolve
						// both layouts.
						buffer.append("\" &");
						buffer.append(index);
						buffer.append(value.get());
						buffer.append("status;>");
					}
					// if first add the selected value
					else if (i == 0) {
						buffer.append("\" checked>");
					}
					else {
				    	buffer.append("\">");
					}
					buffer.append(textFont);
					buffer.append(value.name());
					// The closing font tag assumes textFont opened one.
					buffer.append("</font>");

					// the separator goes after the string
					buffer.append(separator);
				}
				i++;
			}
		}
		// no values to list
		else {
			buffer.append("\n<H3>&LangTable.errormsg.nolimits;</H3>");
		}
		return buffer.toString();
	}
}

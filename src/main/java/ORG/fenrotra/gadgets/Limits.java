package ORG.fenrotra.gadgets;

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

/** Display the limit entities defined in the indexmap for
  * the specified database.
  * Needs the following gadgetinfo parameters:
  *  indexlist - the list name
  *  --- The following are optional for RadioButtons & SelectList
  *  font - font to use (Limits by default)
  * Needs the following gadgetinfo parameters for when valuelistgadgettype=SelectList:
  *  selectfont - font to use for select list
  *  selectsize - size to use for select list
  * Needs the following gadgetinfo parameters for when valuelistgadgettype=RadioButton:
  *  separator - separator to use between Values (&nbsp;&nbsp; by default)
  * Needs the following gadgetinfo parameters when no Values given:
  *  inputboxfont - font for the input text box when no Values given.
  * These define the text and markup appearing before and after and within
  * the dynamically generated html to format the display.
  * They can be empty strings!
  *    gadgetlabel        - appears before any input or select/radio/checkbox
  *    gadgettrailer      - appears after any input or select/radio/checkbox
  *    textlabel          - appears before any text, if any
  *    texttrailer        - appears after any text, if any
  *    nolimitstext       - appears if no limits produced
  * These define the widgetnames for the underlying HTML entities
  * These can also be empty Strings!
  *   widgetname           - name for the entity (defaults to "limit")
  * "separator" gets "&nbsp;&nbsp;" by default 
  * "addlongname" parameter: whether to show long names, defaults to true
  * "valuelistgadgettype="
  * (a) selectlist (default) results in &lt;SELECT> lists
  * (b) radiobutton results in radio buttons.
  * "setselected" parameter:
  * (a) false - widget is unselected in new form
  * (b) true  - widget is set to current option from
  *             resultset identified by parameter "resultset"
  *  For get hidden limits you must also provide for these
  *   a hidden entities in your HTML file, named with <abbreviation>+status.
  *   These are set according to the current value(s) of the limit.
  */

public class Limits implements GadgetBuilder {
    /**
     * These fields keep their values between calls on the same instance. buildGadgetString sets
     * textFont, separator and selectSize, and addSelect and addRadio read them, so they must be
     * built first.
     */
    Hashtable gadgetInfo;
    String listName = null;
    String widgetName = null;
    String textFont = null;
    /* separator between entry boxes: this is not used
     * for entries which output a &lt;SELECT> list.
     * It is used for radio button outputs, where
     * there is no markup to set spacing.
     */
    String separator = null;
    String selectSize = null;
    UserStateObject user;
    /**
     * buildit and buildGadgetString switch this to RADIOBUTTON; setSelectedEntities reads it to
     * pick "selected" or "checked".
     */
    int valueListGadgetType = SELECTLIST;

    // Allowed valueListGadgetType values
    static final int SELECTLIST = 1;
    static final int RADIOBUTTON = 2;

    /** Build the special fodder for the RestrictorSelect special markup. */
    public String buildit (RequestManager rMngr, String name) {
	user = rMngr.user;
	DataPairs widgets = rMngr.action.widgets;
	StyleTable style = (StyleTable) user.get("StyleTable");
	ZUserData zUser = ZUserData.get(user);
	ZDb zDb = null;
	String gadget = "";
	String hashkey = null;
	String resultSet = null;
	String currentLimit = null;
	boolean setSelectedLimits = false;

	// get the database
	zDb = zUser.setDbFromWidgets(widgets);

	// get the stored info for the gadget
	gadgetInfo = (Hashtable) style.get(name);
	if (gadgetInfo != null) {
	    // get setselected information.
	    String tmp = (String) gadgetInfo.get("setselected");
	    // Only "true" or "1", in any case, turns on preselection. With no gadgetInfo it stays off.
	    if (tmp != null && (tmp.equalsIgnoreCase("true") ||
				tmp.equalsIgnoreCase("1"))) {
		setSelectedLimits = true;
		// get information about current query
		resultSet = (String) user.get("resultset");
		currentLimit = zUser.getQueryLimits(resultSet);
	    }
	    // also get widgetname information, if present.
	    widgetName = (String) gadgetInfo.get("widgetname");

	    listName = (String) gadgetInfo.get("indexlist");

	    // the value-list layout is also needed when the markup comes from the cache
	    tmp = (String) gadgetInfo.get("valuelistgadgettype");
	    if (tmp != null && tmp.equalsIgnoreCase("radiobutton"))
		valueListGadgetType = RADIOBUTTON;
	} // if gadgetInfo != null

	// Ensure listName is not null and lower case
	if (listName == null || listName.length() == 0) 
	    listName = "limits";
	else
	    listName = listName.toLowerCase();

	if (widgetName == null)
	    widgetName = "limit";

	if (zDb != null) {
	    // The cache key is the database name followed by the gadget name. The markup is built once
	    // per database and gadget pair and stored under "restrictor-select" in the style table.
	    hashkey = (zDb.name() + name);
	    gadget = (String) style.get("restrictor-select", hashkey);
	    // An empty string means the markup is not cached yet.
	    if (gadget.length() == 0) {
		gadget = buildGadgetString(zDb, name, setSelectedLimits);
		style.put("restrictor-select", hashkey, gadget);
	    }
	    // This runs on every call, cache hit or not. The cached markup holds only references to
	    // status entities, and their values follow the current query.
	    if (setSelectedLimits)
		setSelectedEntities(zDb, currentLimit);
	} // if zDb != null
	else {
	    // With no database, an error heading is returned and nothing is cached.
	    StringBuffer buffer = new StringBuffer();
	    buffer.append("\n<!-- Dynamically Generated by " + 
			  name + " -->");
	    buffer.append("\n<H3>Configuration Error No IndexList Provided</H3>");
	    buffer.append("\n<!-- Dynamically Generated by " + 
			  name + " -->");
	    gadget = buffer.toString();
	}
	return gadget;
    } // buildit

    public String toString () {
        return ("Limits (Dynamic Object Gadget)");
    } // toString

    /**
     * Builds one label and one widget for each Map in the index list. Maps with restrictor values
     * get a select list or radio buttons; the others get a text input box.
     */
    private String buildGadgetString (ZDb zDb, String gadgetName, 
				      boolean setSelectedLimits) {
	StringBuffer buffer = new StringBuffer();
	boolean addLongName = true;
	String textLabel = null;
	String textTrailer = null;
	String gadgetLabel = null;
	String gadgetTrailer = null;
	String noLimitLabel = null;
	String inputBoxFont = null;
	String selectFont = null;

	// get the gadget description parameters
	if (gadgetInfo != null) {
	    textLabel = (String) gadgetInfo.get("textlabel");
	    textTrailer = (String) gadgetInfo.get("texttrailer");
	    textFont = (String) gadgetInfo.get("font");
	    separator = (String) gadgetInfo.get("separator");
	    selectSize = (String) gadgetInfo.get("selectsize");
	    String tmp = (String) gadgetInfo.get("addlongname");
	    if (tmp != null) {
		// Only "false" or "0", in any case, turns long names off; any other value leaves them on.
		if (tmp.equalsIgnoreCase("false") ||
		    tmp.equalsIgnoreCase("0")) {
		    addLongName = false;
		}
		else addLongName = true;
	    }
	    gadgetLabel = (String) gadgetInfo.get("gadgetlabel");
	    gadgetTrailer = (String) gadgetInfo.get("gadgettrailer");
	    noLimitLabel = (String) gadgetInfo.get("nolimitstext");
	    inputBoxFont = (String) gadgetInfo.get("inputboxfont");
	    selectFont = (String) gadgetInfo.get("selectfont");

	    tmp = (String) gadgetInfo.get("valuelistgadgettype");
	    // Only "radiobutton", in any case, selects radio buttons; any other value leaves the
	    // current type unchanged.
	    if (tmp != null && tmp.equalsIgnoreCase("radiobutton")) 
		valueListGadgetType = RADIOBUTTON;
	} // gadgetInfo != null
	// Build the gadget!
	if (gadgetLabel == null) gadgetLabel = "";
	if (gadgetTrailer == null) gadgetTrailer = "";
	if (inputBoxFont == null) inputBoxFont = "";
	if (selectFont == null) selectFont = "";
	// The default font is a style-table entity reference written into the markup as it stands.
	if (textFont == null) textFont = "&StyleTable.fonts.Limits;";
	if (separator == null) separator = "&nbsp;&nbsp;";
	// An empty size makes addSelect leave out the size attribute.
	if (selectSize == null) selectSize = "";
	Vector list = zDb.indexMap().getIndexList(listName);
	buffer.append("\n<!-- Dynamically Generated by " + 
		      gadgetName + " -->");
	if (list != null) {
	    for (int i = 0; i < list.size(); i++) {
		Map m = (Map) list.elementAt(i);
		DataPairs valueList = m.getRestrictorValues();
		if (textLabel != null) {
		    buffer.append(textLabel);
		    // A space goes between label and long name only when the label lacks a trailing space
		    // and a long name follows.
		    if (!textLabel.endsWith(" ") && addLongName)
			buffer.append(" ");
		} // if textlabel
		if (addLongName) {
		    buffer.append(m.getLongName());
		    buffer.append(" "); // separate label from widget
		}
		if (textTrailer != null)
		    buffer.append(textTrailer);
		buffer.append(gadgetLabel);
		if (valueList != null) {
		    switch (valueListGadgetType) {
		    case SELECTLIST:
			buffer.append(selectFont);
			buffer.append(addSelect(valueList, widgetName, m.getAbb(), setSelectedLimits));
			break;
		    case RADIOBUTTON:
			// Radio buttons also use the select font.
			buffer.append(selectFont);
			buffer.append(addRadio(valueList, widgetName, m.getAbb(), setSelectedLimits));
			break;
		    } // switch
		} // if valueList
		else { // no value list-- use an input string.
		    buffer.append(inputBoxFont);
		    // The input name is widgetname, a dash, then the abbreviation; widgetname "limit" and
		    // abbreviation "yr" give "limit-yr".
		    buffer.append("\n<input size=15 maxsize=150 " +
				  "name=\"" + widgetName + "-" + m.getAbb() +
				  "\"");
		    if (setSelectedLimits)
			buffer.append(" value=\"&" + m.getAbb() + "status;\"");
		    buffer.append(">");
		} // no value list
		buffer.append(gadgetTrailer);
		buffer.append("\n");
	    } // for each Map
	} // list != null
	else if (noLimitLabel != null)
	    buffer.append(noLimitLabel);
	buffer.append("\n<!-- Dynamically Generated by " + 
		      gadgetName + " -->");
	return (buffer.toString());
    } // buildGadgetString

    /** Set the user's value for the gadget status to the
      * appropriate value indicated by the current limits.
      */
    private void setSelectedEntities (ZDb zDb, String currentLimits) {
	if (listName == null) listName = "limits";
	Vector list = zDb.indexMap().getIndexList(listName);
	if (list != null) {
	    for (int i = 0; i < list.size(); i++) {
		Map m = (Map) list.elementAt(i);
		DataPairs valueList = m.getRestrictorValues();
		String currentValue = "";
		// find the current limit's value for this Map
		if (currentLimits != null) {
		    // Takes the first occurrence of the abbreviation as a whole word in the limits string.
		    int pos = ORG.fenrotra.gadgets.obi.Limits.findAbb(currentLimits, m.getAbb());
		    if (pos != -1) {
			// This is it-- find the value
			currentValue = currentLimits.substring(pos);
			StringTokenizer tokens = new StringTokenizer(currentValue);
			if (tokens.hasMoreElements()) {
			    tokens.nextToken(); // skip the limit name
			    if (tokens.hasMoreElements())
				currentValue = tokens.nextToken();
			}
		    } // if limit found
		    if (currentValue.length() > 0) {
			// Strips one leading and one trailing double quote, so "\"eng\"" becomes "eng".
			if (currentValue.charAt(0) == '"')
			    currentValue = currentValue.substring(1);
			if (currentValue.length() > 0 && currentValue.charAt(currentValue.length() - 1) == '"')
			    currentValue = currentValue.substring(0,currentValue.length() - 1);
		    }
		} // currentLimits != null
		if (valueList != null) {
		    switch (valueListGadgetType) {
		    case SELECTLIST:
			setSelect(valueList, currentValue, m.getAbb(), "selected");
			break;
		    case RADIOBUTTON:
			setSelect(valueList, currentValue, m.getAbb(), "checked");
			break;
		    } // switch
		} // if valueList
		else {
		    // Limits without a value list store the value itself, for the input box's value
		    // attribute.
		    user.put(m.getAbb() + "status", currentValue);
		}
	    } // for each Map
	} // list != null
    } // setSelectedEntities

    /** Add a set of option elements to a select box from
     * DataPairs.
     * @param valueList A DataPairs of valid restrictor values.
     * @param  name The select element name
     * @param  index The "widget" to associate the items with
     * @param  addSelectedEntity Whether or not to add reference to hidden entity
     */
    private String addSelect (DataPairs valueList, String name, 
			      String index, boolean addSelectedEntity) {
	int i=0;
	StringBuffer buffer = new StringBuffer();
	buffer.append("\n<SELECT name=\"" +
		      name + "-" + index + "\"");
	// An empty selectsize omits the size attribute and leaves the size to the browser.
	if (selectSize.length() > 0)
	    buffer.append(" size=" + selectSize + " ");
	buffer.append(">");
	if ((valueList != null) && (valueList.size() > 0)) {
	    Enumeration ee = valueList.elements();
	    while (ee.hasMoreElements()) {
		DataPair value = (DataPair)ee.nextElement();
		if (value != null) {
		    buffer.append("\n<option value=\"");
		    buffer.append(value.get());
		    // Each option gets an entity named index + value + "status". setSelect fills it with
		    // "selected" or an empty string; abbreviation "yr" and value "1999" give
		    // "&yr1999status;".
		    if (addSelectedEntity) {
			buffer.append("\" &");
			buffer.append(index);
			buffer.append(value.get());
			buffer.append("status;>");
		    }
		    else {
			// Without entities, the first element is preselected. i also counts null entries, so a
			// null first element leaves no option preselected.
			if (i == 0)
			    buffer.append("\" selected>");
			else buffer.append("\">");
		    }
		    buffer.append(value.name());
		    buffer.append("</option>");
		}
		i++;
	    }
	}
	else {
	    // An empty value list puts an error heading inside the select element.
	    buffer.append("\n<H3>Configuration Error No Limits Provided</H3>");	
	}
	buffer.append("\n</select>");
	return buffer.toString();
    } // addSelect

    /** Set the user's status entities for each value of this limit
     * according to the current value.
     * @param valueList A DataPairs of valid restrictor values.
     * @param currentValue The current value
     */
    private void setSelect (DataPairs valueList, String currentValue, 
			    String index, String textForChosen) {
	String entity;
	int i = 0;
	if (currentValue == null)
	    currentValue = "";
	if ((valueList != null) && (valueList.size() > 0)) {
	    Enumeration ee = valueList.elements();
	    while (ee.hasMoreElements()) {
		DataPair value = (DataPair)ee.nextElement();
		if (value != null) {
		    String searchKey = value.get();
		    entity = index + searchKey + "status";
		    // With no current value, the first value gets the chosen text and all others are
		    // cleared. Otherwise only an exact match gets it.
		    if (currentValue.length() == 0) {
			// not set, set the default
			if (i == 0)
			    user.put(entity, textForChosen);
			else user.put(entity, "");
		    }
		    else { // set a value
			if (searchKey.equals(currentValue)) 
			    user.put(entity, textForChosen);
			else 
			    user.put(entity,"");
		    }
		}
		i++; // used to set first to selected
	    }
	} // list != null
    } // setSelect

    /** Add a series of radio buttons for a limit type given a set of legal values
     * for the limit.
     * @param  valueList The DataPairs holding the value list
     * @param  name The widget name
     * @param  index The Map widget and user status attribute
     * @param  addSelectedEntity Whether we should put a reference to the hidden form
     * entity.
     * @return the String we generate
     */
    private String addRadio (DataPairs valueList, String name, 
			     String index, boolean addSelectedEntity) {
	int i = 0;
	StringBuffer buffer = new StringBuffer();
	if ((valueList != null) && (valueList.size() > 0)) {
	    Enumeration ee = valueList.elements();
	    while (ee.hasMoreElements()) {
		DataPair value = (DataPair)ee.nextElement();
		if (value != null) {
		    buffer.append("<input type=\"radio\" name=\"" +
				  name + "-" + index + "\" value=\"");
		    buffer.append(value.get());
		    // Uses the same per-value status entity as addSelect, here filled with "checked" or an
		    // empty string.
		    if (addSelectedEntity) {
			buffer.append("\" &");
			buffer.append(index);
			buffer.append(value.get());
			buffer.append("status;>");
		    }
		    else {
			if (i == 0)
			    buffer.append("\" checked>"); // make first default
			else buffer.append("\">");
		    }
		    // Each label is wrapped in textFont and closed with a font end tag. The separator
		    // follows every button, the last one included.
		    buffer.append(textFont);
		    buffer.append(value.name());
		    buffer.append("</font>");
		    buffer.append(separator);
		}
		i++;  // used to set first to checked
	    }
        }
	else {
	    buffer.append("\n<H3>Configuration Error No Limits Provided</H3>");	
	}
	return(buffer.toString());
    } // addRadio
} // Limits

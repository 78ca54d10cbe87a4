package ORG.fenrotra.gadgets.obi;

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
import java.util.Vector;

/**
 *  Implements an Index List menu.  This is a selectable list of indexes that can be used in a query.
 *  The index values come from the ZDb selected from the request's widgets.
 *  
 *  <p>The following fields can be set in the &lt;gadget&gt; tag</p>
 *
 *  <p>
 *  <table width="100%" border="1">
 *	<tr><td><b>Entity Name</b></td><td><b>Type</b></td><td><b>Value(s)</b></td></tr>
 *	<tr><td valign="top">indexlist</td><td valign="top"><i>string</i></td><td valign="top">
 *	The name of the index list to display.  Defaults to "long".</td></tr>
 *	<tr><td valign="top">setselected</td><td valign="top"><i>boolean</i></td><td valign="top">
 *	If true or 1, initialize the index selectons based on the index already set in &USER;</td></tr>
 *	<tr><td valign="top">widgetname</td><td valign="top"><i>string</i></td><td valign="top">
 *	The name of the select widget's &lt;select name="???"&gt; tag.  If not set, then &ltselect
 *	name="index&lt;dsname&gt;"&gt; is used where &lt;dsname&gt; is the &lt;name&gt; attribute in the
 *	&lt;gadget&gt; tag.
 *	</td></tr>
 *	<tr><td valign="top">selectsize</td><td valign="top"><i>integer</i></td><td valign="top">
 *	The size of the select menu (height in character rows).
 *	</td></tr>
 *	</table>
 *  <p>
 *  Following is an example excerpt from <i>style.xml</i>.
 *  &lt;gadget name="indexselect" class="IndexSelect" indexlist="long" selectsize="8" setselected="true" /&gt;
 */
public class IndexSelect implements GadgetBuilder 
{
    /**
     * Both fields are set during buildit and read by the helper methods, so an instance keeps the
     * state of its most recent call.
     */
    UserStateObject user;
    String selectSize=null;

    /**
     *  Returns an HTML selector containing the list of indexes for the database selected
     *  from the request's widgets.
     *
     *  @param rMngr		The ever-present RequestManager
     *  @param name		The name of the style.xml section that contains the gadget properties
     *  
     *  @return A selection list of index names to get used for constructing an index pulldown list.
     */
    public String buildit(RequestManager rMngr, String name){
	user=rMngr.user;
	DataPairs widgets=rMngr.action.widgets;
	StyleTable style=(StyleTable) user.get("StyleTable");
	Hashtable gadgetInfo= (Hashtable) style.get(name);
	ZUserData zUser = ZUserData.get(user);
	ZDb zDb = null;
	String gadget="";
	String listName=null;
	String widgetName=null;
	boolean setSelected=false;
	String currentIndex=null;

	// This is null when the widgets select no database, and the else branch below handles that
	// case.
	zDb = zUser.setDbFromWidgets(widgets);

	if (gadgetInfo != null){
	    String tmp=(String) gadgetInfo.get("setselected");
	    // Only "true" or "1", in any case, turns selection on. Any other value leaves it off.
	    if (tmp != null && (tmp.equalsIgnoreCase("true") ||
				tmp.equalsIgnoreCase("1"))){
		setSelected = true;
		// A gadget of type "scan" preselects from the user's scanindex value instead of index.
		tmp = (String) gadgetInfo.get("type");
		if (tmp !=null && tmp.equalsIgnoreCase("scan"))
		    currentIndex = (String)user.get("scanindex");
		else
		    currentIndex=(String) user.get("index");
	    }
	    listName=(String) gadgetInfo.get("indexlist");
	    widgetName=(String) gadgetInfo.get("widgetname");
	    selectSize=(String) gadgetInfo.get("selectsize");
	}
	// A missing or empty list name falls back to "long". Other names are lowercased before the
	// lookup.
	if (listName==null || listName.length()==0)
	    listName="long";
	else
	    listName=listName.toLowerCase();

	if (zDb!=null){
	    // The cache key joins the database name and the gadget name, so each pair is built once
	    // and then reused.
	    String hashkey=zDb.name()+name;
	    gadget=(String) style.get("index-select",hashkey); //cached per database and gadget name

	    // The style table gives an empty string for a missing entry, which counts here as a cache
	    // miss.
	    if (gadget.length()>0){ //cache hit
		// The cached markup holds entity references rather than SELECTED, so the user's status
		// entries are refreshed on every request.
		if (setSelected) //But set the &[index]status; entities anyway
		    setSelectedIndexStatus(zDb, listName, currentIndex);

		return gadget;
	    }
	    else{   //cache miss
		if (widgetName==null || widgetName.length()==0)
		    widgetName="index"+name;

		// buildGadgetString reads this field with no null check, so it must be non-null before
		// that call.
		if (selectSize==null)
		    selectSize="";
     
		gadget=buildGadgetString(zDb, name, listName, widgetName, setSelected);

		style.put("index-select",hashkey, gadget);

		if (setSelected) //And set the &[index]status; entities
		    setSelectedIndexStatus(zDb, listName, currentIndex);
	    }
	}
	else{  //No database set for this search -- put in a warning
	    // Without a database the menu has a single placeholder option and is not cached.
	    StringBuffer buffer = new StringBuffer();

	    if (widgetName==null || widgetName.length()==0)
		widgetName="index"+name;
	    
	    buffer.append("\n<!-- Dynamically Generated by " + name + " -->");
	    buffer.append("\n<select name=\"" + widgetName + "\">");
	    buffer.append("\n<option>[&LangTable.menutext.noindex;]</option>");
	    buffer.append("\n</select>");
	    buffer.append("\n<!-- Dynamically Generated by " + name + " -->");

	    gadget=buffer.toString();
	}

	return gadget;
    }
    /**
     *  Returns the name of the class of the gadget object.
     */
    @Override
    public String toString(){ return "IndexSelect (Dynamic Object Gadget)";}

    /**
     *  Constructs the select pulldown for a list of available indexes to search.
     *
     *  @param zDb		Database object
     *  @param name		The name of the style.xml section that contains the gadget properties
     *  @param indexListName	The sublist of indexes to reveal out of the index-to-long-name map to display
     *  @param widgetName	Name of the widget returned
     *  @param setSelected	Add a &[index]status; entity to each option if true
     *  
     *  @return A selection list of index names to get used for constructing an index pulldown list.
     */
    String buildGadgetString(ZDb zDb, String name, String indexListName, String widgetName, boolean setSelected){
	// With setSelected each option carries an entity named after its abbreviation. For
	// abbreviation ti this gives <option value="ti" &tistatus;>, and setSelectedIndexStatus fills
	// it with SELECTED or empty.
	StringBuffer buffer = new StringBuffer();
	Vector list = zDb.indexMap().getIndexList(indexListName);
	Map m;

	buffer.append("\n<!-- Dynamically Generated by " + name + " -->");
	buffer.append("\n<select name=\"");
	buffer.append(widgetName);
	buffer.append("\"");
	// An empty selectSize leaves out the size attribute.
	if (selectSize.length() > 0){
	    buffer.append(" size=\"");
	    buffer.append(selectSize);
	    buffer.append("\" ");
	}
	buffer.append(">");
	// A null list means the database has no index list of that name.
	if (list != null){
	    for (Enumeration e = list.elements() ; e.hasMoreElements(); ) {
		m = (Map)e.nextElement();
		buffer.append("\n<option value=\"");
		buffer.append(m.getAbb() + "\"");
		if (setSelected){
		    buffer.append(" &");
		    buffer.append(m.getAbb());
		    buffer.append("status;");
		}
		buffer.append(">");
		buffer.append(m.getLongName() + "</option>");
	    }
	}
	else{ //No index list with this name
	    buffer.append("\n<option>&LangTable.menutext.ConfigError;</option>");
	    buffer.append("\n<option>&LangTable.menutext.NoIndexProvided;</option>");
	}
		
	buffer.append("\n</select>");
	buffer.append("\n<!-- Dynamically Generated by " + name + " -->");

	return buffer.toString();
    }

    /**
     *  Sets entities in the user object that specify the selected status of the list
     *  displayed by the pulldown menu.
     *  @param zDb		Database object
     *  @param indexListName	The sublist of indexes to reveal out of the index-to-long-name map to display
     *  @param currentIndex	Name of the selected index to use at this time
     */
    void setSelectedIndexStatus(ZDb zDb, String indexListName, String currentIndex){
	String entity;
	Map m;

	if (currentIndex==null)currentIndex="";

	Vector list = zDb.indexMap().getIndexList(indexListName);

	if (list != null){
	    for (Enumeration e = list.elements() ; e.hasMoreElements(); ) {
		m = (Map)e.nextElement();
		entity = m.getAbb() + "status";
		// Every entry in the list is written, so a SELECTED left from an earlier request is
		// cleared. The match is case-sensitive.
		if (m.getAbb().equals(currentIndex)){
		    user.put(entity,"SELECTED");
		}
		else
		    user.put(entity,"");
	    }
	}
    }
}

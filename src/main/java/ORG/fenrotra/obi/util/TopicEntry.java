/*
 * Holds one topic area: the database names offered by default, the names currently selected, the
 * names that must never be offered, a display name and a database group. An entry is built either
 * from explicit values or from the numbered keys of an ini section. In both cases allDbNames is
 * rebuilt from dbNames as a space-joined string. Additions to dbNames and selected go through
 * Topics.isAllowed with this entry, and additions to selected are capped by the class-wide maxdbs
 * value that setMaxDbs sets.
 */
package ORG.fenrotra.obi.util;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.util.sorts;
import ORG.fenrotra.webz.Db;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class TopicEntry implements Serializable {
    // these are the db names that will be displayed "normally" and selected by default.
    public Vector dbNames;

    // selected databases are displayed as having been checked.
    Vector selected;

    // The disallowed vector is a list of databases that should *never* be offered
    // for a specific topic area - whether it is in the selected group or not.
    public Vector disallowedNames;
    // This is the name of a Topic that can be displayed on a menu.
    public String longName;
    public String topicName;
    /**
     * Cached space-joined form of dbNames, kept in step only by the methods here that call
     * updateAllDbNames.
     */
    public String allDbNames;
    String dbGroup = null;
    public boolean userDefinedTopic;
    public Hashtable dbCheckBoxes;
    /**
     * Shared by every entry. A value of -1 lifts the cap on selected. Until setMaxDbs runs it is
     * 0, which makes addSelected refuse every name.
     */
    static int maxdbs;

    public TopicEntry() {
	this(null, null, new Vector(3), null, null, false);
    }

    public TopicEntry(String topicname) {
	this(topicname, topicname, new Vector(3), new Vector(), 
	     null, false);
    }

    public TopicEntry(String topicName, String longName, Vector dbnames,
		       Vector disallowedNames, String dbGroup) {
	this(topicName, longName, dbnames, disallowedNames, dbGroup, false);
    }

    public TopicEntry(String topicName, String longName, Vector dbnames,
		       Vector disallowedNames, String dbGroup,
		       boolean userDefinedTopic) {
	this(topicName, longName, dbnames, disallowedNames, dbGroup,
	     userDefinedTopic, null);
    }
    
    /**
     * This constructor does the work for all the others. Null disallowed or selected lists are
     * replaced by empty vectors, but dbnames is stored as given, so a null there fails in
     * updateAllDbNames when it calls size().
     */
    public TopicEntry(String topicName, String longName, Vector dbnames,
		       Vector disallowedNames, String dbGroup,
		       boolean userDefinedTopic, Vector selected) {
	this.topicName = topicName;
	this.longName = longName;
	this.dbNames = dbnames;
	dbCheckBoxes = new Hashtable(3);

	if (disallowedNames == null) {
	    this.disallowedNames = new Vector();
	}
	else {
	    this.disallowedNames = disallowedNames;
	}
	if (selected == null) {
	    this.selected = new Vector();
	}
	else {
	    this.selected = selected;
	}

	// With no group given, the group is borrowed from the default topic entry when one exists;
	// otherwise dbGroup stays null.
	if (dbGroup == null) {
	    TopicEntry defaultEntry = Topics.getDefaultTopicEntry();
	    if (defaultEntry != null)
		this.dbGroup = defaultEntry.dbGroup;
	}
	else {
	    this.dbGroup = dbGroup;
	}
	allDbNames = updateAllDbNames(dbNames);
	this.userDefinedTopic = userDefinedTopic;
    }

    /**
     * Reads the section named topicName. A missing longname falls back to the topic name. A
     * missing dbGroup falls back to the default Db group's name, and stays null with a warning
     * when there is none.
     */
    public TopicEntry(String topicName, IniFile ini) {
	this.topicName = topicName;
	longName = ini.getValue(topicName, "longname");
	if (longName == null) {
	    longName = topicName;
	}
	dbGroup = ini.getValue(topicName, "dbGroup");
	if (dbGroup == null) {
	    Db d = Db.getDefaultDbGroup();
	    if (d == null)
		Log.out.println("WARNING: no group database definition in the system.Topics will not function without one.");
	    else
		dbGroup = d.name();
	}
	String dbname;
	dbCheckBoxes = new Hashtable(3);
	disallowedNames = new Vector(5);
	// Keys disallowed1, disallowed2 and so on are read until the first missing one, so with
	// disallowed1 and disallowed3 present only the first is loaded. The same rule drives the
	// selected and dbname loops below.
	for(int j = 1; true; j++) {
	    dbname = ini.getValue(topicName, new StringBuilder("disallowed").
				  append(j).toString());
	    if (dbname ==  null) {
		break;
	    }
	    else {
		disallowedNames.addElement(dbname);
	    }
	}

	// Selected names from the file skip both the isAllowed check and the maxdbs cap. This list and
	// disallowedNames are filled before the dbname loop, so both are already set when
	// Topics.isAllowed receives this partly built entry.
	selected = new Vector();
	for(int j = 1; true; j++) {
	    dbname = ini.getValue(topicName, new StringBuilder("selected").
				  append(j).toString());
	    if (dbname ==  null) {
		break;
	    }
	    else {
		selected.addElement(dbname);
	    }
	}

	dbNames = new Vector(5);
	for(int j = 1; true; j++) {
	    dbname = ini.getValue(topicName, new StringBuilder("dbname").
				  append(j).toString());
	    if (dbname ==  null) {
		break;
	    }
	    else {
		// A refused name is logged and dropped rather than failing the whole entry.
		if (Topics.isAllowed(dbname, this)) {
		    dbNames.addElement(dbname);
		}
		else {
		    Log.out.println(new StringBuilder("WARNING: dbname(").
		       append(dbname).
		       append(")is not allowed to be a").
		       append(" member of this Topic(").
		       append(longName).append(")").toString());
		}
	    }
	}
	allDbNames = updateAllDbNames(dbNames);
    }

    public static void setMaxDbs(int i) {
	maxdbs = i;
    }

    public static int maxDbs() {
	return maxdbs;
    }

    public String allDbNames() {
	return allDbNames;
    }

    /**
     * Duplicates are ignored, and allDbNames is rebuilt only when a name was really added.
     */
    public void addDbName(String dbname)  {
	if (Topics.isAllowed(dbname, this)) {
	    if (dbNames.indexOf(dbname) == -1) {
		  dbNames.addElement(dbname);
		  allDbNames = updateAllDbNames(dbNames);
	    }
	}
    }

    public void removeSelected(String dbname)  {
	int i = selected.indexOf(dbname);
	if (i != -1) {
	    selected.removeElementAt(i);
	}
    }

    public void addSelected(String dbname)  {
	if (Topics.isAllowed(dbname, this)) {
	    if (selected.indexOf(dbname) == -1) {
		// With maxdbs 3 and three names already selected, 3 + 1 <= 3 fails and the name is
		// silently dropped.
		if ((maxdbs == -1) || (selected.size() + 1 <= maxdbs))
		    selected.addElement(dbname);
	    }
	}
    }

    /**
     * Splits on whitespace and adds each token through addSelected, so earlier selections are kept
     * and each token is checked and capped. With maxdbs 2, an empty list and input "a b c", only a
     * and b can be kept.
     */
    public void setSelected(String dbnames)  {
	StringTokenizer tokens = new StringTokenizer(dbnames);
	while (tokens.hasMoreTokens()) {
	    addSelected(tokens.nextToken());
	}
    }

    /**
     * Unlike the string form, this replaces the whole list with the caller's vector itself, with
     * no isAllowed checks. A vector longer than maxdbs leaves the current selection untouched.
     */
    public void setSelected(Vector dbnames)  {
	if ((maxdbs == -1) || (dbnames.size() <= maxdbs))
	    selected = dbnames;
    }

    public boolean hasSelected(String dbname)  {
	if (selected.indexOf(dbname) != -1) {
	    return true;
	}
	return false;
    }

    public boolean hasDbName(String dbname)  {
	if (dbNames.indexOf(dbname) != -1) {
	    return true;
	}
	return false;
    }

    /**
     * Adopts the caller's vector as dbNames without isAllowed checks and rebuilds allDbNames;
     * selected is not trimmed to match.
     */
    public void updateDbs(Vector dbNames)  {
	this.dbNames = dbNames;
	allDbNames = updateAllDbNames(dbNames);
    }

    public void updateLongName(String name)  {
	this.longName = name;
    }

    /**
     * Removes the name from both lists, so a database dropped from the defaults cannot stay
     * selected.
     */
    public void deleteDbName(String dbname)  {
	if (dbNames.indexOf(dbname) != -1) {
	    dbNames.removeElement(dbname);
	    allDbNames = updateAllDbNames(dbNames);
	}
	removeSelected(dbname);
    }

    public String dbGroup()  {
	return dbGroup;
    }

    public Vector selected()  {
	return selected;
    }

    public Vector dbNames()  {
	return dbNames;
    }

    public String longName()  {
	return longName;
    }

    public String topicName()  {
	return topicName;
    }

    public boolean userDefinedTopic()  {
	return userDefinedTopic;
    }

    /**
     * The selected list is not included in this dump.
     */
    public String toString()  {
	StringBuffer outStr = new StringBuffer();
	String name = null;
	outStr.append(new StringBuilder("\nName             :").
		      append(topicName).append("\n").toString());
	outStr.append(new StringBuilder("LongName         :").
		      append(longName).append("\n").toString());
	outStr.append(new StringBuilder("dbGroup          :").
		      append(dbGroup).append("\n").toString());
	if (dbNames != null) {
	    outStr.append("\n------- Default List -----------\n");
	    for (Enumeration e = dbNames.elements(); e.hasMoreElements() ;) {
		name = (String)e.nextElement();
		outStr.append(new StringBuilder("name = ").
			      append(name).append("\n").toString());
	    }
	    outStr.append("--------------------------------\n");
	}
	if (disallowedNames != null) {
	    outStr.append("\n------- Disallow List ----------\n");
	    for (Enumeration e = disallowedNames.elements(); e.hasMoreElements() ;) {
		name = (String)e.nextElement();
		outStr.append(new StringBuilder("name = ").
			      append(name).append("\n").toString());
	    }
	    outStr.append("--------------------------------\n");
	}
	
	return outStr.toString();
    }

    /**
     * Copies the list into an array, passes the array through sorts.bubblesort and joins the
     * result with single spaces. Two names give "x y" with no trailing space, and an empty list
     * gives an empty string. The vector itself is not reordered.
     */
    private String updateAllDbNames(Vector list) {
	String [] names = new String[list.size()];
	StringBuffer nameString = new StringBuffer();
	list.copyInto(names);
	sorts.bubblesort(names);
	for (int i = 0; i < names.length; i++) {
	    if (i > 0)
		nameString.append(" ");
	    nameString.append(names[i]);
	}
	return nameString.toString();
    }
}

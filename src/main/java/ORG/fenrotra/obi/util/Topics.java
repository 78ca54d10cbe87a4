package ORG.fenrotra.obi.util;

import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.util.Util;
import ORG.fenrotra.util.sorts;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.webz.ZUserData;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>Manage various utilities for topic areas.
 * 
 */
public class Topics
{
    /**
     * Storage for previously used database links
     */
    protected static Hashtable dbPageHotLinks = new Hashtable (3);

    /**
     * Filter user defined topic areas
     * @param topicNames       Topic names to filter (allows comma-delimited or space-delimited)
     */    
    public static Vector filterUserTopics(UserStateObject user,
                                          String topicNames)
    {
        return (filterUserTopics(user, topicNames, true));
    }

 
    /**
     * Filter user defined topic areas
     * @param topicNames       Topic names to filter (allows comma-delimited or space-delimited)
     * @param retainUserDefinedTopics
     *                         true to include user defined topics, otherwise will exclude them
     */
    public static Vector filterUserTopics(UserStateObject user,
                                          String topicNames, 
                                          boolean retainUserDefinedTopics)
    {
        String method = "Topics.filterUserTopics";
        Vector currentTopics = null;
        TopicEntry entry = null;
        String lowerNames = null;
        Vector newTopics = null;
        
        user.out.println(1, method, "Enter method.");

        if (user.out.traceOn(64))
        {
            user.out.println(method, "topicNames: " + topicNames);
        }
        
        if (topicNames == null)
        {
            // With no filter, the session's list itself is returned, not a copy.
            return (getUserTopics(user));
        }
        
        // A private copy is taken without touching the session, so building the filtered list
        // never changes the stored one.
        currentTopics = cloneUserTopics(user, false);
        newTopics = new Vector (currentTopics.size());
        lowerNames = topicNames.toLowerCase();
        
        // Splits on commas and spaces, and both sides are lowercased, so matching ignores case.
        // Results follow the order of the names given, and a name repeated in the input adds its
        // topic twice.
        StringTokenizer s = new StringTokenizer(topicNames.toLowerCase(), ", ");
        
        while(s.hasMoreTokens())
        {
            boolean found = false;
            String name = s.nextToken();

            if (user.out.traceOn(64))
            {
                user.out.println(method, "name: " + name);
            }

            
            for(int i = 0; i < currentTopics.size(); i++)
            {
                entry = (TopicEntry)currentTopics.elementAt(i);
                
                if(name.equals(entry.topicName().toLowerCase()))
                {
                    newTopics.addElement(entry);
                    break;
                }
            }
        }

        // User-defined topics are appended after the named ones. A user-defined topic that was
        // also named appears twice.
        if (retainUserDefinedTopics)
        {
            // Add back the user defined topic areas.
            for (int i = 0; i < currentTopics.size(); i++)
            {
                entry = (TopicEntry)currentTopics.elementAt(i);
                
                if (entry.userDefinedTopic())
                {
                    newTopics.addElement(entry);
                }
            }
        }

        if (user.out.traceOn(64))
        {
            user.out.println(method, "newTopics: " + newTopics);
        }

        user.out.println(1, method, "Exit method.");
        
        return (newTopics);
    }

    /**
     * Reset the list of searchable databases.
     * @param dblist  List of databases that the user is allowed to search for.
     */
    public static void resetDbList(UserStateObject user, Vector dblist)
    {
        String method = "Topics.resetDbList()";
        // This replaces the session's "userTopics" with a fresh copy of the master list plus the
        // user's own topics. The replacement happens before the null check below, so a null dblist
        // still leaves the session holding a reset copy.
        Vector ourTopics = cloneUserTopics(TopicLoader.topicAreas(), user, true);
        TopicEntry entry = null;
        Vector entryDBs = null;
        int i = 0;
        String db = null;
        int j = 0;
        user.out.println(1, method, "Enter method.");

        if (dblist == null)
        {
            if (user.out.traceOn(64))
                user.out.println("dbList is null -- doing nothing");
            return;
        }

        i = 0;
        while (i < ourTopics.size())
        {
            entry = (TopicEntry) ourTopics.elementAt(i);
            entryDBs = entry.dbNames();
            // Cached checkbox HTML is built from the old database set, so it is dropped before any
            // names are removed.
            entry.dbCheckBoxes.clear();
            // The index advances only when a name is kept. The loop ends only because deleteDbName
            // removes the name from the same Vector that dbNames() returned; otherwise the same
            // element would be examined again.
            for(j = 0; j < entryDBs.size();)
            {
                db = (String) entryDBs.elementAt(j);
                if(!dblist.contains(db))
                {
                    entry.deleteDbName(db);
                }
                else
                {
                    j++;
                }
            }

            // A topic with no permitted databases left is removed in place. The index stays put
            // because the next topic shifts into slot i.
            if (entryDBs.size() == 0)
            {
                ourTopics.removeElementAt(i);
            }
            else
            {
                i++;
            }
        }
        
        // The topic set has just changed, so any "TopicList" value held in the session is
        // discarded.
        user.remove("TopicList");

        if (user.out.traceOn(64))
        {
            user.out.println(method, "newTopics: " + ourTopics);
        }
                    
        user.out.println(1, method, "Exit method.");
    }

    /**
     * Given a topic, set it selected in the user's list.
     * @param   topic       name of topic to modify (short name!)
     * @param   dbnames     a Vector or a space-delimited String of names to set selected.
     *                      If null, nothing is changed.
     */
    public static void setSelected(UserStateObject user, String topic,
                                   Object dbnames)
    {
        String method = "Topics.setSelected()";
        Vector topicAreas = getUserTopics(user);
        TopicEntry entry = findEntry(topicAreas, topic);
        Vector entryDBs = null;
        String db = null;
        user.out.println(1, method, "Enter method.");
    
        if(entry != null && dbnames != null)
        {
            Vector names = null;
            if(dbnames instanceof String)
            {
                names = new Vector();
                // A string without spaces is taken as a single database name.
                if(((String)dbnames).indexOf(" ") != -1)
                {
                    StringTokenizer tokens = new StringTokenizer((String)dbnames);
                    while(tokens.hasMoreTokens())
                    {
                        names.addElement(tokens.nextToken());
                    }
                }
                else
                {
                    names.addElement((String)dbnames);
                }
            }
            else if(dbnames instanceof Vector)
            {
                names = (Vector)dbnames;
            }
            
            // The selection is set on the entry in the session's own copy of the list.
            entry.setSelected(names);

            if (user.out.traceOn(64))
            {
                user.out.println("User's selected list for " + topic + " " +
                                 entry.selected());
            }

            user.out.println(1, method, "Exit method.");
        }
    }

    /**
     * Given a topic, set it selected in the user's list.
     * @param   selectedTopic  name of topic to mark selected (short name)
     * @param   widget         name of the control the status entities belong to
     */    
    public static void setSelectedTopic(UserStateObject user,
                                        String selectedTopic,
                                        String widget)
    {
        Vector topics = getUserTopics(user);
        TopicEntry entry = null;
        
        // A space marks a list of topics rather than one name, so no option is marked selected.
        if((selectedTopic == null) || (selectedTopic.indexOf(" ") != -1))
        {
            selectedTopic = "";
        }
        
        for(int i=0; i<topics.size(); i++)
        {
            entry = (TopicEntry)topics.elementAt(i);
            // Builds the entity that buildTopicSelect writes into each option. Topic "arts" with
            // widget "optionSearch" gives "artsoptionSearchstatus".
            String entityname = entry.topicName() + widget + "status";
            
            // This comparison is case-sensitive, unlike findEntry.
            if(selectedTopic.equals(entry.topicName()))
            {
                user.put(entityname, " SELECTED ");
            }
            else
            {
                user.put(entityname, "");
            }
        }                              
    }
    
    /**
     * Remove a topic entry from a topic list
     *
     * @param topicAreas  The list of topic areas.
     * @param name        Name of entry in topicAreas to remove.
     */
    public static boolean removeEntry(Vector topicAreas, String name)
    {
        TopicEntry topic = null;

        if (topicAreas == null)
        {
            return (false);
        }

        for(int i = 0; i < topicAreas.size(); i++)
        {
            topic = (TopicEntry)topicAreas.elementAt(i);

            // Case-insensitive match. Only the first matching entry is removed.
            if(topic.topicName.equalsIgnoreCase(name))
            {
                topicAreas.removeElementAt(i);
                return (true);
            }
        }

        return (false);
    }
    
    /**
     * Find a entry in a list based on the topicName of the entry
     *
     * @param topicAreas  The list of topic areas filter
     * @param name        Short name of one topic area
     */
    public static TopicEntry findEntry(Vector topicAreas, String name)
    {
	Enumeration e = null;
    TopicEntry topic = null;
	
	e = topicAreas.elements();

	while(e.hasMoreElements())
	{
	    topic = (TopicEntry)e.nextElement();
        
	    // Case-insensitive match on the short name. The first match wins and null is returned when
	    // none match.
	    if(topic.topicName.equalsIgnoreCase(name))
	    {
            return(topic);
        }
	}
	    
	return(null);
    }

    /**
     * Find a entry in a list based on the long name of the entry
     *
     * @param topicAreas  The list of topic areas filter
     * @param name        Long name of one topic area
     */
    public static TopicEntry findEntrybyLongName(Vector topicAreas, String name)
    {
        Enumeration e;
        TopicEntry topic;

        e = topicAreas.elements();

        while(e.hasMoreElements())
        {
            topic = (TopicEntry) e.nextElement();

            // Case-insensitive match on the long name. The first match wins.
            if(topic.longName.equalsIgnoreCase(name))
            {
                return(topic);
	        }
	    }
	    
	    return(null);
    }

    /**
     * Clones user's current topic table.  Then replace this user's
     * session with new clone.
     * @param user  Current user's session state
     */
    public static Vector cloneUserTopics(UserStateObject user)
    {
        return (cloneUserTopics(user, true));
    }

    /**
     * Clones user's current topic table.  Then replace this user's
     * session with new clone.
     * @param updateUserState
     *              Flag if true will update user session with new list of
     *              topics.  If false will not.
     */
    public static Vector cloneUserTopics(UserStateObject user, boolean updateUserState)
    {
        Vector topicList = getUserTopics(user);
        // Sized with three spare slots for topics added later.
        Vector userTopics = new Vector (topicList.size() + 3);
        TopicEntry entry = null;
        TopicEntry newentry = null;
        
        for (int i = 0; i < topicList.size(); i++)
        {
            entry = (TopicEntry)topicList.elementAt(i);
            // dbNames, selected and dbCheckBoxes are shallow-copied so edits to the copy leave the
            // source alone. disallowedNames is passed on and shared.
            newentry = new TopicEntry(entry.topicName, entry.longName,
                                      (Vector)entry.dbNames.clone(), entry.disallowedNames,
                                      entry.dbGroup(), entry.userDefinedTopic,
                                      (Vector)entry.selected().clone());
            newentry.dbCheckBoxes = (Hashtable)entry.dbCheckBoxes.clone();
            userTopics.addElement(newentry);
        }

        if (updateUserState)
        {
            user.put("userTopics", userTopics);
        }

        return (userTopics);
    }

    /**
     * Clones user's current topic table, replacing all predefined
     * topics with global topics. Then replace this user's
     * session with new clone.
     * @param allTopics  Master user topic list
     * @param user  Current user's session state
     * @param updateUserState
     *              Flag if true will update user session with new list of
     *              topics.  If false will not.
     */
    public static Vector cloneUserTopics(Vector allTopics, UserStateObject user, boolean updateUserState)
    {
        Vector topicList = getUserTopics(user);
        // Predefined topics come from allTopics. Only the user-defined entries from the session
        // list are carried over, so any other session-only changes are lost.
        Vector userTopics = new Vector (allTopics.size() + 3);
        TopicEntry entry = null;
        TopicEntry newentry = null;

        for (int i = 0; i < allTopics.size(); i++)
        {
            entry = (TopicEntry)allTopics.elementAt(i);
            newentry = new TopicEntry(entry.topicName, entry.longName,
                                      (Vector)entry.dbNames.clone(), entry.disallowedNames,
                                      entry.dbGroup(), entry.userDefinedTopic,
                                      (Vector)entry.selected().clone());
            newentry.dbCheckBoxes = (Hashtable)entry.dbCheckBoxes.clone();
            userTopics.addElement(newentry);
        }

        // Copies user-defined topics from the session list after the master entries. The result
        // holds the master topics first and the user's own topics last.
        for(int i = 0; i < topicList.size(); i++)
        {
            entry = (TopicEntry)topicList.elementAt(i);

            if (entry.userDefinedTopic)
            {
                newentry = new TopicEntry(entry.topicName, entry.longName,
                                          (Vector)entry.dbNames.clone(), entry.disallowedNames,
                                          entry.dbGroup(), entry.userDefinedTopic,
                                          (Vector)entry.selected().clone());
                newentry.dbCheckBoxes = (Hashtable)entry.dbCheckBoxes.clone();
                userTopics.addElement(newentry);
            }
        }

        if (updateUserState)
        {
            user.put("userTopics", userTopics);
        }

        return (userTopics);
    }

    /**
     * Return a list of database checkboxes for a given topic area.
     * @param user      User state.  Necessary because it remembers the style of
     *                  the checkboxes
     * @param topicName Name of topic to search
     * @return A list of database check boxes to allow user to
     * pick databases in the topic area.
     */    
    public static String getDbCheckBoxes(UserStateObject user, String topicName)
    {
        return (getDbCheckBoxes (user, topicName, 1));
    }

    /**
     * Return a list of database checkboxes for a given topic area.
     * @param user      User state.  Necessary because it remembers the style of
     *                  the checkboxes
     * @param topicName Name of topic to search
     * @param numBoxPerLine
     *                  Number of database checkboxes to place on a single line
     *                  of the display.
     * @return A list of database check boxes to allow user to
     * pick databases in the topic area.
     */
    public static String getDbCheckBoxes(UserStateObject user, String topicName, int numBoxPerLine)
    {
        String dbnames = null;
        TopicEntry entry = null;
        String interfaceStyle = (String)user.get("style");
        String checkboxList = null;
        StyleTable style = null;

        // A name containing a space is a custom list of topics,
        // otherwise it is an exact topic name.
        if (topicName.indexOf (' ') != -1)
        {
            // A custom list has no single entry to cache on, so its checkboxes are rebuilt on
            // every call.
            dbnames = customDbList(getUserTopics(user), topicName);
        }
        else
        {
            entry = findEntry(getUserTopics(user), topicName);
            if(entry == null)
            {
                return ("");
            }
            dbnames = entry.allDbNames();
            // Cache key example: style "classic" with 3 boxes per line gives "classic3". A session
            // with no style gives "null3".
            checkboxList = (String)entry.dbCheckBoxes.get(interfaceStyle + String.valueOf(numBoxPerLine));
        }

        if (checkboxList == null)
        {
            style = (StyleTable)user.get("StyleTable");
            checkboxList = Databases.buildCheckBoxes(dbnames,
                                                     "<tr valign=\"top\">",
                                                     "</tr>",
                                                     "<td valign=\"top\" align=\"right\" nowrap>",
                                                     "<td valign=\"top\" align=\"left\"><b>",
                                                     "</b></td>",
                                                     "</tr><tr valign=\"top\">",
                                                     numBoxPerLine,
                                                     (String)(style.get("fonts", "SearchHeaderTopics")));

            // The cached HTML is stored on the entry in the session's own copy of the list.
            if (entry != null)
            {
                entry.dbCheckBoxes.put (interfaceStyle + String.valueOf(numBoxPerLine), checkboxList);
            }
        }

        return checkboxList;
    }

    /**
     * Based on a name, find the dbGroup string that defines default
     * vendor database group. A single topic name is looked up in the
     * user's topics; a missing name or a list of topics uses the
     * default topic entry.
     * @param user      User object contains session user info
     * @param topicName Name of topic to search
     * @return the dbGroup string for this entry, if found. Otherwise return null.
     */
    public static String getDbgroupFromTopics(UserStateObject user, String topicName)
    {
        Vector topicList = getUserTopics(user);
        TopicEntry thisTopic;

        // A missing name or a space-separated list uses the default topic entry rather than any
        // one topic.
        if ((topicName == null) || (topicName.indexOf (' ') != -1))
        {
            thisTopic = getDefaultTopicEntry();
        }
        else
        {
            thisTopic = findEntry(topicList, topicName);
        }

        if(thisTopic != null)
        {
            return(thisTopic.dbGroup());
        }

        return null;
    }

    /**
     * Based on a name, find the dbname list created from the topic.
     * If database is not found in user list, it is not included.
     * @param user      User object to verify against
     * @param topicName Name of topic to search
     * @return the custom dbname string for this entry.
     */
    public static String getDbnameFromTopics(UserStateObject user, String topicName)
    {
        Vector userTopics = getUserTopics(user);
        ZUserData zUserData = ZUserData.get(user);
        StringTokenizer topicList = (topicName == null) ? null : new StringTokenizer (topicName);
        TopicEntry entry = null;
        Vector names = null;
        ZDb zDb = null;
        StringBuffer dbname = new StringBuffer();
        int cntr;
        
        if((topicList == null) || (topicName == null))
        {
            return(null);
        }
        
        if(topicList.hasMoreTokens())
        {
            dbname.append(" ");
            try
            {
                while(topicList.hasMoreTokens())
                {
                    entry = findEntry(userTopics, topicList.nextToken());

                    if ((entry != null) && (entry.dbNames != null))
                    {
                        // First make sure it is a non-group database and not already in the list.
                        // If so include it in the output list
                        if (entry.selected().size() > 0)
                        {
                            names = entry.selected();
                        }
                        else
                        {
                            names = entry.dbNames;
                        }
                        for (cntr = 0; cntr < names.size(); cntr++)
                        {
                            zDb = zUserData.getZDb((String)names.elementAt(cntr));
                            // Names unknown to ZUserData and group definitions are skipped, so the
                            // result lists only real databases.
                            if ((zDb != null) && !(zDb.isDbGroupDefinition()))
                            {
                                // Make sure only included once by looking for first occurrence in
                                // both first and last position.  If not in list and valid, then
                                // include it in the output list
                                if (dbname.toString().indexOf(" " + zDb.name() + " ") == -1)
                                {
                                    dbname.append(zDb.name());
                                    dbname.append(" ");
                                }
                            }
                        }
                    }
                }
            }
            catch (NoSuchElementException e)
            {
                // fall through
            }
        }

        // The trim removes the leading pad space and the trailing space. Input with no tokens
        // gives "".
        return (dbname.toString().trim());
    }
    
    /**
     * Based on a list of topic names, build the list of their long names.
     * @param user      User object to verify against
     * @param topicName Names of topics to search
     * @param separator separator between long names
     * @return the long names of the topics found.
     */
    public static String getTopicLongNames(UserStateObject user, String topicName, String separator)
    {
        Vector userTopics = getUserTopics(user);
        StringTokenizer topicList = (topicName == null) ? null : new StringTokenizer (topicName);
        TopicEntry entry = null;
        StringBuffer topicnames = new StringBuffer();
        
        if((topicList == null) || (topicName == null))
        {
            return(null);
        }
        
        if(topicList.hasMoreTokens())
        {
            try
            {
                while(topicList.hasMoreTokens())
                {
                    entry = findEntry(userTopics, topicList.nextToken());

                    if (entry != null)
                    {
                        // The separator goes only between long names that were found. Unknown
                        // topic names add nothing.
                        if (topicnames.length() > 0)
                        {
                            topicnames.append(separator);
                        }
                        topicnames.append(entry.longName);
                    }
                }
            }
            catch (NoSuchElementException e)
            {
                // fall through
            }
        }

        return (topicnames.toString());
    }
    
    /**
     * Given a database name return the topic it resides in.
     * @param topicList List of topics to search from.
     * @param dbname    name of DB we want the topic it is in.
     * @return List of topic entries containing the given database, empty
     * if this DB is not indexed.
     */
    public static Vector relatedTopics(Vector topicList, String dbname)
    {
        // Each space-separated name is checked. An empty or all-space string yields an empty
        // Vector.
        StringTokenizer dbList = new StringTokenizer (dbname);
        Vector tNames = new Vector (3);
        String name = null;
        TopicEntry thisTopic = null;

        while (dbList.hasMoreTokens())
        {
            name = dbList.nextToken();
            for (int i = 0; i < topicList.size(); i++)
            {
                thisTopic = (TopicEntry)topicList.elementAt(i);
                for (int j = 0; j < thisTopic.dbNames.size(); j++)
                {
                    // Exact, case-sensitive match. The break stops scanning a topic once it
                    // matches, and the indexOf check keeps each topic in the result only once.
                    if (((String)thisTopic.dbNames.elementAt(j)).equals(name))
                    {
                        if (tNames.indexOf(thisTopic) == -1)
                        {
                            tNames.addElement(thisTopic);
                        }
                        break;
                    }
                }
            }
        }
            
        return (tNames);
    }
    
    /**
     * Build quick search boxes
     * @param user    User session object.
     * @param topicNames
     *                 The destination topics area names to display
     * @param font    Font you want the text displayed.
     * @return HTML text displaying the quick search boxes.
     */
    public static String buildQuickSearchBoxes(UserStateObject user,
                                               String topicNames, String font)
    {
        Vector topicList = getUserTopics(user);
        StringBuffer qs = new StringBuffer();
        StringTokenizer names = new StringTokenizer (topicNames, ", ");
        String tname = null;
        TopicEntry thisTopic = null;

        while (names.hasMoreTokens())
        {
            tname = names.nextToken();
            thisTopic = findEntry(topicList, tname);
            // Build this topic's checkbox
            if (thisTopic != null)
            {
                // Every box starts checked.
                qs.append("<INPUT checked");
                qs.append(" TYPE=\"checkbox\" name=\"TopicArea\" value=\"");
                qs.append(thisTopic.topicName);
                qs.append("\">");
                qs.append(font);
                qs.append("<strong>");
                // Spaces become &nbsp; so a long name stays on one line.
                qs.append(Util.replaceString(thisTopic.longName, " ", "&nbsp;"));
                // Closes a font element, so the font argument must open one.
                qs.append("</strong>&nbsp;&nbsp;&nbsp;</font>\n");
            }
        }

        return (qs.toString());
    }
        
    /**
     * This method builds all the individual URL html anchor tag fields
     * to link to each database Page.
     * @param topicList   List of topics to display developed from user's topic table
     * @param anchorCommand
     *              Anchor command to attach to
     * @param color HTML-format color string representing the color you want the table
     * cells to be
     * @param font  Font you want the text displayed.
     * @return String containing the HTML formatted version of the HotLinks.
     */
    public static String buildDatabasePageHotLinks(Vector topicList,
                                                   String anchorCommand, 
                                                   String color, 
                                                   String font)
    {
        return (buildDatabasePageHotLinks (topicList, anchorCommand, color, font, null, 1));
    }

    /**
     * This method builds all the individual URL html anchor tag fields
     * to link to each database Page.
     * @param topicList   List of topics to display developed from user's topic table
     * @param anchorCommand
     *              Anchor command to attach to
     * @param color HTML-format color string representing the color you want the table
     * cells to be
     * @param font  Font you want the text displayed.
     * @param numAnchorPerLine
     *              Number of anchors to place on a single line of the display.
     *              Default of 1 will create and distinct cell for each anchor.
     *              Otherwise will create multiple anchor links per table cell.
     * @return String containing the HTML formatted version of the HotLinks.
     */
    public static String buildDatabasePageHotLinks(Vector topicList,
                                                   String anchorCommand, 
                                                   String color, 
                                                   String font,
                                                   int numAnchorPerLine)
    {
        return (buildDatabasePageHotLinks (topicList, anchorCommand, color, font, null, numAnchorPerLine));
    }

    /**
     * This method builds all the individual URL html anchor tag fields
     * to link to each database Page.
     * @param topicList   List of topics to display developed from user's topic table
     * @param anchorCommand
     *              Anchor command to attach to
     * @param color HTML-format color string representing the color you want the table
     * cells to be
     * @param font  Font you want the text displayed.
     * @param background  Extra attributes added to each table cell, or null.
     * @param numAnchorPerLine
     *              Number of anchors to place on a single line of the display.
     *              Default of 1 will create and distinct cell for each anchor.
     *              Otherwise will create multiple anchor links per table cell.
     * @return String containing the HTML formatted version of the HotLinks.
     */
    public static String buildDatabasePageHotLinks(Vector topicList,
                                                   String anchorCommand,
                                                   String color,
                                                   String font,
                                                   String background,
                                                   int numAnchorPerLine)
    {
        boolean isGlobal = false;
        int i = 0;
        String thisLink = null;
        StringBuffer link = new StringBuffer("");
        Enumeration topicElements = null; 
        TopicEntry thisTopic = null;

        // Use global master list to attempt to look up values
        // If we get a hit, use that otherwise continue.

        // The static field is used only if we're really using the topicAreas list
        if ((topicList.equals(TopicLoader.topicAreas())) && (numAnchorPerLine == 1))
        {
            isGlobal = true;
            // Key example: anchorCommand "cmd", color "#fff", font "<font>", and a null background
            // give the key "cmd#fff<font>null". Entries are stored for the life of the class and
            // nothing here clears them, so later changes to topic names are not reflected.
            String s = (String)(dbPageHotLinks.get(anchorCommand + color + font + background));
            if (s != null)
            {
                return (s);
            }
        }

        topicElements = topicList.elements();

        while (topicElements.hasMoreElements())
        {
            link.append("\n<tr>");

            for(i = 0; i < numAnchorPerLine && topicElements.hasMoreElements(); i++)
            {
                thisTopic = (TopicEntry)topicElements.nextElement();
                link.append("<td ");

                if (color != null)
                {
                    link.append("bgcolor=\"");
                    link.append(color);
                    link.append("\" ");
                }

                if (background != null)
                {
                    // Inserted as-is right before "NOWRAP", so a non-null value must end with a
                    // space.
                    link.append(background);
                }
                
                link.append("NOWRAP><b>");
                link.append(font);
                link.append("\n<a href=\"");
                
                // Prefix link with required parameters
                thisLink = anchorCommand;
                link.append(thisLink);
                link.append(":topic=");
                // Only the topic name is URL-encoded; long names go into the title and link text
                // unescaped.
                link.append(URLEncoder.encode(thisTopic.topicName));
                
                link.append("\" TITLE=\"");
                link.append(thisTopic.longName);
                link.append("\" &StyleTable.targets.searchPage;>");
                link.append(thisTopic.longName);
                link.append("</a></font></b></td>");
            }
            // Pads the last row with blank cells to keep the column count. With 5 topics and 3 per
            // line, the second row gets 2 links and 1 blank cell.
            for (; i < numAnchorPerLine; i++)
            {
                link.append("<td NOWRAP>&nbsp;</td>");
            }
            link.append("</tr>");
        }

        // We actually rewrote the list, so update the static list
        // The static field is used only if we're really using the topicAreas list
        if (isGlobal)
        {
            dbPageHotLinks.put (anchorCommand + color + font + background, link.toString());
        }
        
        return link.toString();
    }
    
    /**
     * This method builds the topic name list (long name).
     * @param topicList   List of topics to display developed from user's topic table
     * @param widget      Function you want for this menu...
     * "optionSearch" -- Search widget
     * "displayOptions" -- Drop down for bottom of Searching page
     * @return String containing menu of selections.
     */
    public static String buildTopicSelect(Vector topicList, String widget)
    {
        StringBuffer buffer = new StringBuffer();
        String [] longNames = null;
        String shortName = null;

        if((topicList == null) || (topicList.size() == 0))
        {
            return("");
        }

        longNames = sortLongNames(topicList);       
        buffer.append("\n<select name=\"");
        buffer.append(widget);
        buffer.append("\">");
        
        for(int i = 0; i < longNames.length; i++)
        {
            // Maps each sorted long name back to a short name. If two topics share a long name,
            // both options get the first topic's short name.
            shortName = getTopicname(longNames[i], topicList);
            buffer.append("\n<option value=\"");
            buffer.append(shortName);
            // Leaves an entity reference such as "&artsoptionSearchstatus;" in the option.
            // setSelectedTopic stores " SELECTED " or "" under that name.
            buffer.append("\"  &");
            buffer.append(shortName);
            buffer.append(widget);
            buffer.append("status;");
            buffer.append(">");
            buffer.append(longNames[i]);
            buffer.append("</option>");
            
        }

        buffer.append("</select>");
        return buffer.toString();
    }
    
    /**
     * Build a list of database names combined from a set of
     * topic areas.
     * @param topicAreas The list of topic areas to filter
     * @param topicName  The topic areas to access (spaces between names)
     * @return String of unique database names (sort order undefined)
     * spaces between names.
     */
    private static String customDbList(Vector topicAreas, String topicName)
    {
        StringTokenizer topicList = new StringTokenizer (topicName);
        String name = null;
	    TopicEntry thisTopic = null;
        StringTokenizer dbTokens = null;
        String topicDbnames = null;
        String dbname = null;
        Vector allNames = new Vector(10);
        StringBuffer customName = new StringBuffer();
        int i = 0;

        // Names keep the order in which they first appear. Topics "x y" and "y z" combine to "x y
        // z".
        while(topicList.hasMoreTokens())
        {
            name = topicList.nextToken();
            thisTopic = findEntry(topicAreas, name);

            if(thisTopic != null)
            {
                topicDbnames = thisTopic.allDbNames();
                dbTokens = new StringTokenizer(topicDbnames);
                while(dbTokens.hasMoreTokens())
                {
                    dbname = dbTokens.nextToken();
                    // search namelist for this dbname.  If not in list
                    // then include it.
                    for(i = 0; (i < allNames.size()) &&
                        (!((String)allNames.elementAt(i)).equals(dbname)); i++);

                    if(i >= allNames.size())
                    {
                        // not in the list
                        allNames.addElement(dbname);
                        if(customName.length() > 0)
                        {
                            customName.append (" ");
                        }
                        customName.append(dbname);
                    }
                }
            }
        }

        return customName.toString();
    }

    /*
     * Verify if a database is allowed in a topic list
     * @param dbname  Name of database to check for
     * @param entry  List of database to check against
     */
    public static boolean isAllowed(String dbname, TopicEntry entry)
    {
        boolean found = true;
        String name = null;
        Enumeration e = null;

        // Null input is never allowed. Otherwise only an exact, case-sensitive match in
        // disallowedNames rejects the name.
        if (entry == null || dbname == null)
        {
            return (false);
        }
        else
        {
            e = entry.disallowedNames.elements();
        
            while (e.hasMoreElements())
            {
                name = (String)e.nextElement();

                if(dbname.equals(name))
                {
                    return (false);
                }
            }
        }

        return (found);
    }
    
    /**
     * Get the entry defining all databases
     */
    public static TopicEntry getDefaultTopicEntry()
    {
        return (TopicLoader.defaultTopicEntry);
    }

    /**
     * Get master topic list to use it.
     */
    public static Vector getTopicList()
    {
        return (TopicLoader.topicAreas());
    }

    /**
     * Get topic list from the user session.  If one doesn't exist, then use a copy of
     * the master list for this user.
     * @param user  User session object
     */
    public static Vector getUserTopics(UserStateObject user)
    {
        String method = "Topics.getUserTopics()";
        Vector userTopics = (Vector)user.get("userTopics");
        user.out.println(1, method, "Enter method.");

        if (user.out.traceOn(64))
        {
            user.out.println(method, "userTopics: " + userTopics);
        }

        if (userTopics == null)
        {
            // Get the master list, then store a private copy of it in the session.
            userTopics = TopicLoader.topicAreas();
            user.put("userTopics", userTopics);
            if (userTopics != null) userTopics = cloneUserTopics(user);
        }

        if (user.out.traceOn(64))
        {
            user.out.println(method, "userTopics: " + userTopics);
        }
            
        user.out.println(1, method, "Exit method.");
        return userTopics;
    }
    
    /**
     * Get topic names and sort them... alphabetically
     * @param topics  List to filter
     */
    public static String [] sortNames(Vector topics)
    {
        // Returns null, not an empty array, for a null or empty list.
        if((topics == null) || (topics.size() == 0))
        {
            return(null);
        }
        
        String [] names = new String[topics.size()];
        TopicEntry entry = null;

        for(int i = 0; i < topics.size(); i++)
        {
            entry = (TopicEntry)topics.elementAt(i);
            names[i] = entry.topicName();
        }

        sorts.bubblesort(names);
        return(names);
    }

    /**
     * Get long topic names and sort them... alphabetically
     * @param topics  List to filter
     */
    public static String [] sortLongNames(Vector topics)
    {
        // Returns null for a null or empty list. buildTopicSelect checks for that case before
        // calling here.
        if((topics == null) || (topics.size() == 0))
        {
            return(null);
        }
        
        String [] longNames = new String[topics.size()];
        TopicEntry entry = null;

        for(int i=0; i<topics.size(); i++)
        {
            entry = (TopicEntry)topics.elementAt(i);
            longNames[i] = entry.longName();
        }

        // sort based on longname
        sorts.bubblesort(longNames, false);
        
        return(longNames);
    }
                                              
    /**
     * Get short name from a long name
     * @param longname   Long name of topic to lookup
     * @param topics     Topic list to search
     */
    public static String getTopicname(String longname, Vector topics)
    {
        TopicEntry entry = null;

        for(int kk=0; kk<topics.size(); kk++)
        {
            entry = (TopicEntry)topics.elementAt(kk);
                
            // Exact, case-sensitive match. Returns "" when no topic has this long name.
            if(entry.longName().equals(longname))
            {
                return(entry.topicName());
            }
        }

        return("");
    }
}

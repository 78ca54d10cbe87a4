/*
 * Creates or updates a custom topic area from the submitted long name and database names, stores
 * the edited topic list back on the user, and routes to the next page. The dbname value is split
 * on whitespace into a name vector. A topic with the same long name is updated in a cloned list;
 * otherwise a new entry is added that takes its disallowed names and group from the default topic.
 * If either input is missing, the request goes to the bad page and no user state is changed.
 */
package ORG.fenrotra.obi;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.obi.util.TopicEntry;
import ORG.fenrotra.obi.util.Topics;
import ORG.fenrotra.util.Util;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This JavaPage class constructs a Custom database listing for
 * for the user--which is returned on subsequent searches and is also used
 * to populate the database checkboxes.
 * Custom databases are really just Custom Topic Areas.
 */
public class DefineTopic implements JavaPage
{
    public void runit (RequestManager rMngr)     // method name
    {
        final String methodName = "DefineTopic.runit()";

        UserStateObject    user         = rMngr.user;
        DataPairs          widgets      = rMngr.action.widgets;

        String             customLongName 
                                 = widgets.get("CustomTopicLongName");
        // The combined dbname value is split on whitespace below, so "A B C" yields three database
        // names.
        String             dbname       = widgets.getAll("dbname");
        String             customTopicName  
                                      = new String();

        String             tmpPart        = null;
        StringTokenizer    ln             = null;
        StringTokenizer    st             = null;
        Vector             allDbNames     = new Vector(10);
        Vector             ourTopics      = null;
        TopicEntry         entry          = null;
        TopicEntry         defaultTopicEntry
                                 = Topics.getDefaultTopicEntry();

    //------------------------------- Method Start ---------------------
        user.out.println(1, methodName, "Enter method.");

        // Both inputs must be non-null, but an empty dbname string still passes this check and
        // gives an empty name list, because the tokenizer returns no tokens.
        if (customLongName!= null && dbname != null)
            {
            if(user.out.traceOn(8)) {
              
               user.out.println(methodName, "customLongName = " 
                                                 + customLongName);
               user.out.println("dbname = " + dbname);
            } // end if
            st = new StringTokenizer(dbname);
            while (st.hasMoreTokens()) 
                {
                allDbNames.addElement(st.nextToken());
                } // end while

            // Edits are made on a clone of the user's topics, and the edited list replaces the
            // stored one under userTopics below.
            ourTopics = Topics.cloneUserTopics(user);

            // Matching is by long name, so submitting an existing long name again updates that
            // topic instead of adding a second one.
            entry     = Topics.findEntrybyLongName(ourTopics, customLongName);

            if (entry==null) 
                {
                if(user.out.traceOn(8)) {
                   user.out.println("Adding element to ourTopics");
                } 
                // Assign the defaultTopic dbGroup to this custom Topic.
                customTopicName = Util.collapseString(customLongName, " ");
                // Only the names and the database list come from the form; the disallowed names
                // and the database group are copied from the default topic.
                entry = new TopicEntry(customTopicName, 
                                       customLongName,
                                       allDbNames,
                                       defaultTopicEntry.disallowedNames,
                                       defaultTopicEntry.dbGroup(),
                                       true);

                ourTopics.addElement(entry);

            } else {
                if(user.out.traceOn(8)) {
                    user.out.println("updating existing topic" 
                                                    + entry);
                } // end if

                // An existing topic keeps its short name, so the topic later selected on the user
                // is the one already known.
                customTopicName = entry.topicName();
                entry.updateDbs(allDbNames);
                // The checkbox list is emptied after the database set changes, so checkbox state
                // from the old set is not carried over.
                entry.dbCheckBoxes.clear();
                
            } /* end else */
            // Now set the topics structure.
            user.put("userTopics", ourTopics);
            Topics.getDbCheckBoxes(user, customTopicName);

            // TopicList is dropped and the form's long name cleared, and the custom topic becomes
            // the selected topic for later pages.
            user.remove("TopicList");
            user.put("CustomLongName", "");
            user.put("topic", customTopicName);       // New Custom Topic
            rMngr.makeNext(widgets.get("next"));  // returnPage
            // active defaults to 0 when unset, so the raw submitted dbname string is stored only
            // when a nonzero flag is present.
            int activeSearchPage= user.getInt("active", 0);
            if(activeSearchPage!=0) {   // In search.html or results.html
               user.put("dbname", dbname);  // Preselect created topic
            } // end if
            user.out.println(1, methodName, "Exit method.");
        } else {
            user.out.println(8, methodName, "No Custom Topic created" +
                                    " because of missing dbnames or topic area name.");
            // Nothing is stored on the user in this branch; only the bad page is set.
            rMngr.makeNext(widgets.get("bad"));
            return;
        }
    }
}

package ORG.fenrotra.obi;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.obi.util.Databases;
import ORG.fenrotra.obi.util.TopicEntry;
import ORG.fenrotra.obi.util.Topics;
import ORG.fenrotra.webz.ZUserData;

import java.util.Vector;

/**
 * This java page implements a form that allows the user
 * to customize his view of the search databases.  The
 * attributes of the user are used to construct a custom
 * Topic Area that can be used to populate the database
 * checkboxes in search.html.
 */
//==========================================================
public class definetopicscreen implements JavaPage {
//----------------------------------------------------------
//==========================================================
/**
 * This method does the database constructs for
 * the definetopicscreen form.  
 */
public void runit (RequestManager rMngr) 
//----------------------------------------------------------
    {
    final String methodName = "definetopicscreen.runit()";
    UserStateObject user     = rMngr.user;
    DataPairs       widgets  = rMngr.action.widgets;
    ZUserData       zUser    = ZUserData.get(user);
    String          customTopic  = null;
    Vector          ourTopics    = Topics.getUserTopics(user);
    TopicEntry      entry        = null;
    StyleTable      styles       = (StyleTable)user.get("StyleTable");
    String          lastDbName   = "";
    StringBuffer    lastBuffer   = new StringBuffer();
    String          next         = null;

    // Get what topic area is currently selected, if any, and
    // build a check box list to indicate which databases
    // are selected in this topic area.

    //------------------------ Method Start ---------------------------
    user.out.println(1, methodName, "Enter method.");

        // An empty value is treated like a missing one.
        customTopic = widgets.get("CustomTopicArea");   // Topic Area 
        if(customTopic != null && customTopic.length() > 0) {
            user.out.println(8, methodName, 
                                        "Custom Topic Area = " + customTopic);
            // The match is by short topic name. If nothing is found, entry stays null and the
            // default topic is used below.
            entry = Topics.findEntry(ourTopics, customTopic);
                                        
        } else {
            customTopic = null;
        } // end else
    user.put("CurrentPage", "DefineTopic");   // CurrentPage for context


    if(entry != null && entry.dbNames != null) {
        user.put("CustomTopicLongName", entry.longName);   // Topic area long name
        // For example, dbNames A and B give "A B ", with a trailing space.
        for(int j = 0; j < entry.dbNames.size(); j++) {
            lastBuffer.append(entry.dbNames.elementAt(j));
            lastBuffer.append(" ");
        } // end for
    } else {
        user.put("CustomTopicLongName", "");   // Topic area long name
    } // end else

    // The list is kept only when a topic was requested. Otherwise lastDbName stays "" and no
    // checkbox is preselected.
    if(lastBuffer.length() > 0 && customTopic != null) {
        lastDbName = lastBuffer.toString();
    } // end if

    user.out.println(8, methodName, "Custom Topic Area db list = "
                                              + lastDbName);
    if(entry==null) {
            // With no matching topic, the default topic decides which databases are offered.
            entry = Topics.getDefaultTopicEntry();
    }
    String[]      dbs = (String[]) null;

    /* Only the databases allowed in the topic entry are
     * offered as checkboxes.
     */
    StringBuffer list = new StringBuffer();
    int i = 0;

	// Only names the entry allows are collected, in sorted order and separated by spaces.
	dbs = zUser.getSortedDbNames();
        if (dbs != null) {
            for(i = 0; i < dbs.length; i++) {
               if(Topics.isAllowed(dbs[i], entry)) {
                  list.append(dbs[i]);
                  list.append(" ");
               } // end if
            } // end for
        } // end if

user.put("CustomDatabaseList", Databases.buildCheckBoxes(list.toString(),
                                              "<tr>",
                                              "</tr>",
                     "<td valign=\"center\" bgcolor=\"&StyleTable.colors.DefineTopicsDbBG;\">",
                                    "<td valign=\"center\" bgcolor=\"&StyleTable.colors.DefineTopicsDbBG;\"><b>",
                                    "</b></td>",
                                    "</tr><tr>",
                                     3,
                                    "&StyleTable.fonts.DefineTopicsDbList;"));
    // Checkboxes named dbname are preselected for each database in the chosen topic.
    Databases.setCheckBoxSelected(user, lastDbName, "dbname");

    // Without a next widget, the return goes to the last search screen.
    if((next = widgets.get("next"))==null) {
        user.put("returnPage", user.get("CurrentSearchScreen"));
    } else {
        user.put("returnPage", next);  // Return to pending page after topic definition
    } // end else

    user.out.println(1, methodName, "Exit method.");
} // end method runit
//****************************************************************************

}

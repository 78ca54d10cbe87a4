/*
 * Adds Mantis edit-session details to the shared record screen. After the superclass runit fills
 * the common record data, this method looks up the current edit session and works out the record
 * id to show. It then sets the next, previous and results navigation markup, and finally builds
 * dblabel from the database's long name and that record id.
 */
package ORG.fenrotra.mantis.obi;

import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.mantis.EditSessionInfo;
import ORG.fenrotra.obi.recordscreen;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.webz.ZUserData;

/**
 * obtaining common data for mantis specific pages
 */
public class mantisscreen extends recordscreen {

  @Override
  public void runit(RequestManager rMngr) {
    String method = "mantisscreen.runit()";
    UserStateObject user = rMngr.user;
    StyleTable style = (StyleTable)user.get("StyleTable");
    ZUserData zUser = ZUserData.get(user);
    ZDb zDb = null;
    int returnednumrecs = user.getInt("returnednumrecs",0);
    // Position of the displayed record within the result set, 0 when absent; it decides the next
    // and previous links below.
    int fullrecno = user.getInt("fullrecno",0);
    int toprecno = user.getInt("toprecno",0);
    int displayDbPostings = 0;
    String displayDbName = (String)user.get("displaydbname");
    String resultSet = (String)user.get("resultset");
    String sessionid = (String)user.get("context");
    String font = (String)style.get("fonts","recordDisplayInfo");
    String illMsg = "";
    StringBuffer sb = new StringBuffer();
    // Database of the current result set. It is replaced by the edit session's database when a
    // session exists.
    String dbname = zUser.getDbName(resultSet);
    EditSessionInfo editInfo = null;
    String editsessionid = (String)user.get("editsessionid");
    String displaylongdbname = null;
    String recId = null;

    // This must come before super.runit so that the superclass sees auth_focus as the focus value.
    if (user.get("auth_focus") != null)
      user.put("focus",(String)user.get("auth_focus"));
    super.runit(rMngr);

    user.out.println(1,method,"Enter method.");

    // An unknown or expired edit session id leaves editInfo null, which later blanks all three
    // navigation keys.
    if (!EditSessionInfo.existsEditSessionID(editsessionid,user)) {
      if (user.out.traceOn(8)) {
        user.out.println("No valid editsessionid found in the request.");
        user.out.println("It may have timed out.\n");
      }
    }
    else {
      editInfo = EditSessionInfo.getEditSessionInfo(editsessionid,user);
      if (user.out.traceOn(8)) {
        user.out.println("editsessionid = "+editsessionid);
        user.out.println("editInfo = "+editInfo);
      }
      if (editInfo != null && editsessionid != null) {
        // record id of the record being edited in this session
        if (editInfo.minfo != null)
          recId = editInfo.minfo.recid;
      } else {
        if (user.out.traceOn(8)) {
          user.out.println("No editsessionid found in request");
          user.out.println("or no object found.\n");
        }
      }
    }

    // set up the next/previous record and results navigation

    if (editInfo != null) {
      // A record with no id shows newRecId when it is a new record that has one, and otherwise the
      // literal "New XX".
      if (recId == null || recId.trim().equals("")) {
        if (editInfo.newRecord && editInfo.newRecId != null) {
          recId = editInfo.newRecId;
        } else {
          recId = "New XX";
        }
      }

      // Navigation is hidden for a new record that is not yet saved, and whenever there is no
      // result set to walk.
      if ((editInfo.newRecord && !editInfo.isSaved)
            || (resultSet == null)
            || (resultSet.equals(""))) {
        user.put("NextRec","");
        user.put("PrevRec","");
        user.put("ResultsButton","");
      }
      else {
        // show the navigation buttons
        user.put("ResultsButton",(String)style.get("anchors","resultsbutton"));
        displayDbPostings = zUser.getPostings(resultSet,dbname);
        // With 20 postings and fullrecno 20, the check is 21 <= 20, which fails, so the nonext
        // markup is used. With fullrecno 1 the noprev markup is used, since a previous link
        // requires a position above 1.
        if (fullrecno+1 <= displayDbPostings) {
          user.put("nextrecno",String.valueOf(fullrecno+1));
          user.put("NextRec",style.get("anchors","nextrec"));
        }
        else {
          user.put("nextrecno","");
          user.put("NextRec",style.get("anchors","nonext"));
        }
        if (fullrecno > 1) {
          user.put("prevrecno",String.valueOf(fullrecno-1));
          user.put("PrevRec",style.get("anchors","prevrec"));
        }
        else {
          user.put("prevrecno","");
          user.put("PrevRec",style.get("anchors","noprev"));
        }
      }
      // From here on, the edit session's database drives the save check and the long-name lookup.
      dbname = editInfo.dbname;
    }
    else {
      // no forward, no backward, no results available
      user.put("NextRec","");
      user.put("PrevRec","");
      user.put("ResultsButton","");
    }

    // Records in the save database never get next or previous links, even if the branch above set
    // them; ResultsButton is left as it was.
    if (dbname != null && dbname.equals("save")) {
      // no forward, no backward within the save database
	    user.put("NextRec","");
	    user.put("PrevRec","");

    }

    if (displaylongdbname == null) {
      if (dbname == null)
        dbname = (String)user.get("dbname");

      displaylongdbname = zUser.getLongDbName(dbname);
      dbname = null;
    }

    // The label wraps the long name in bold inside the label font and the record id in parentheses
    // inside the info font. For example, long name Books and id 123 produce Books followed by
    // (123).
    user.put("dblabel",
       "&StyleTable.fonts.recordDisplayLabel;<b>"
       +displaylongdbname+"</b></font>"
       +" &StyleTable.fonts.recordDisplayInfo;"
       +"("+recId+")"
       +"</font>");

    user.out.println(1,method,"Exit method.");
  }
}

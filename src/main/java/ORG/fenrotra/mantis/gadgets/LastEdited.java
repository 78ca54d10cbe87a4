/*
 * Renders an HTML table of the edit records for the user's session, taken from EditSessionInfo.
 * buildit splits the list into locked entries (an update in progress or a new record) and unlocked
 * entries (already updated), dropping an unlocked entry whose record id recurs later in the list.
 * Unlocked rows are inserted at the top of the table and locked rows are appended after them. The
 * row helpers read the page names and ZUserData that buildit stores in fields, so they depend on
 * buildit having set them first.
 */
package ORG.fenrotra.mantis.gadgets;

import ORG.fenrotra.jassi.GadgetBuilder;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.mantis.EditSessionInfo;
import ORG.fenrotra.util.Util;
import ORG.fenrotra.webz.ZUserData;

import java.util.Vector;

/**
 * A Gadget that builds a summary of the unlocked and locked records
 * a user has recently edited for editing in the Mantis edit pages.
 */
public class LastEdited implements GadgetBuilder {
  
  /**
   * These fields hold values from the most recent buildit call and are read by the display
   * helpers.
   */
  private String catpage = null;
  private String editpage = null;
  private UserStateObject user = null;
  private ZUserData zUser = null;

  /**
   * This caps the unlocked rows, and each locked record reduces it: for example, three locked
   * records leave room for two unlocked ones.
   */
  private static final int maxUnlocked = 5;

  public String buildit(RequestManager rMngr,
			String name) {

    user = rMngr.user;
    zUser = ZUserData.get(user);
    StyleTable style = (StyleTable) user.get("StyleTable");
    StringBuffer buf = new StringBuffer();
    EditSessionInfo esi = null;

    int lockCount = 0;
    int unlockCount = 0;
    int position = 1;
    Vector locked = new Vector();
    Vector unlocked = new Vector();
    int start;

    Vector v = EditSessionInfo.getEditSessionInfos((String) user.get("sessionid"), user);
    catpage = (String) style.get("pages", "display");
    editpage = (String) style.get("pages", "edit");

    if (v.size() > 0) {
      
      // Separate the list into the locked and the unlocked groups.
      for (int i = 0; i < v.size(); i++) {
	esi = (EditSessionInfo) v.elementAt(i);
	if ((esi != null) && (esi.dbname != null)) {
	  if ((esi.doingUpdate == true) || (esi.newRecord == true)) {
	    locked.addElement(esi);
	    lockCount ++;
	  }
	  else if ((esi.didUpdate == true) && (lockCount < 
					       LastEdited.maxUnlocked)) {
	    // A later entry with the same record id wins: the current one is removed from v, and the
	    // loop revisits this index.
	    if (!containsRecID(v, esi, i)) {
	      unlocked.addElement(esi);	    
	    }
	    else {
	      i--;   // containsRecID removed the current element, so the
	             // next element has shifted into this position.
	    }
	  }
	}
      }
      
      //
      // Set up the Table for display
      //
      
      buf.append("\n<table>");
      // Each unlocked row is inserted at this offset, right after the table tag, so the last one
      // inserted ends up on top.
      start = buf.length();    //insert after the table start
      
      
      // start with the unlocked records, since they determine
      // how many from each group will be displayed
      if (lockCount < LastEdited.maxUnlocked) {
	// This runs at most maxUnlocked - lockCount times; for example, lockCount 2 gives i = 5, 4, 3
	// and three rows. getLastUpdated hands back the newest entry left each time, so the rows end
	// up oldest first. A deleted entry yields an empty string but still uses a slot.
	for (int i = LastEdited.maxUnlocked; ((i > lockCount) && (unlocked.size() > 0)); i--) {
	  esi = getLastUpdated(unlocked);
	  buf.insert(start, displayUnlocked(esi, ""));
	}
      }

      // Now handle the locked items
      for (int i = 0; i < locked.size(); i++) {
	esi = (EditSessionInfo) locked.elementAt(i);
	// New records without an editbasetemplate user value, and non-new records with no record id,
	// both get the new-record row with a running number. Other non-new records show as locked, and
	// new records with a template get the Constant Data link.
	if ((esi.newRecord == true) && 
	    (esi.user.get("editbasetemplate") == null)) {
	  buf.append(displayNewRecord(esi, position++, ""));
	}
	else if ((esi.newRecord == false) && (esi.minfo.recid == null)) {
	  buf.append(displayNewRecord(esi, position++, ""));
	}
	else if (esi.newRecord == false) {
	  buf.append(displayLocked(esi, ""));
	}
	else if (esi.user.get("editbasetemplate") != null) {
	  buf.append(displayConstData(esi));
	}
      }
      buf.append("\n</table>");
    }
    return buf.toString();
  }

  /**
   * Only entries after pos are checked, and both record ids must be non-null. On a match, the
   * element at pos itself is removed, not the later one, and true is returned, so the caller must
   * step its index back.
   */
  private boolean containsRecID(Vector v, 
				EditSessionInfo esi, 
				int pos) {
    if (v == null) {
      return false;
    }
    for (int i = pos+1; i < v.size(); i++) {
      // compare each element in the list to find duplicate recids
      EditSessionInfo esitmp = (EditSessionInfo) v.elementAt(i);
      if ((esitmp != null) && (esitmp.minfo != null) 
	  && (esitmp.minfo.recid != null)
 	  && (esi != null) && (esi.minfo != null)
	  && (esi.minfo.recid != null)
	  && (esitmp.minfo.recid.equals(esi.minfo.recid))) {
	v.removeElementAt(pos);
	return true;  
      }	
    }
    return false;
  }

  /**
   * Unlike the other helpers, this emits no table row, only an indented link.
   */
  private String displayConstData(EditSessionInfo esi){
    StringBuffer buf = new StringBuffer();
    buf.append("&nbsp;&nbsp;&nbsp;");
    buf.append("<a href=\"/WebZ/html/corc/corcframe.html?&context;&entitycorcLink=/WebZ/UpdateXML");
    buf.append("&editsessionid=");
    buf.append(esi.editsessionid);
    buf.append("&entitymyaction=showTemplate");
    // %253a decodes to %3a and then to a colon, so after two rounds of decoding the action reads
    // showTemplate:edit:<template name>.
    buf.append("%253a");
    buf.append("edit");
    buf.append("%253a");
    buf.append(esi.xmltree.mu.templateName);
    buf.append("\" border=\"0\" target=\"_top\" class=\"cmd2\">");
    buf.append("Constant Data</a><br>");
    return buf.toString();
  }

  private String displayLocked(EditSessionInfo esi, String page) {
    StringBuffer buf = new StringBuffer();
    
    String longName = zUser.getLongDbName(esi.dbname);
    
    buf.append("\n<tr>\n<td class=LastEdits>");
    buf.append("<img src=\"/images/locked.gif\" ");
    buf.append("border=\"0\" alt=\"Locked Record\">");
    buf.append("\n</td>\n<td class=LastEdits>");
    
    buf.append("<a class=LastEdits href=\"/WebZ/MEDIT?&context;&next=");
    buf.append(editpage);
    buf.append("&editsessionid=");
    buf.append(esi.editsessionid);
    buf.append("&dbname=");
    buf.append(esi.dbname);
    buf.append("&entitymyaction=showTemplate");
    buf.append("%253a");
    buf.append("edit");
    buf.append("%253a");
    buf.append(esi.xmltree.mu.templateName);
    buf.append("\" border=\"0\" target=\"_top\" class=\"cmd2\">");
    
    // Spaces in the long database name become non-breaking spaces so the link text does not wrap;
    // displayUnlocked leaves them as they are.
    buf.append(Util.replaceString(longName, " ", "&nbsp;") + "(");
    buf.append(esi.minfo.recid + ")");
    buf.append("</a>");
    
    buf.append("\n</td>\n</tr>");
    return buf.toString();
  }

  private String displayNewRecord(EditSessionInfo esi, 
				  int pos, 
				  String page) {
    StringBuffer buf = new StringBuffer();

    String longName = zUser.getLongDbName(esi.dbname);
    
    buf.append("\n<tr>\n<td class=LastEdits>");
    buf.append("\n&nbsp;</td>\n<td class=LastEdits>");
    
    buf.append("<a class=LastEdits href=\"/WebZ/MEDIT?&context;&next=");
    buf.append(editpage);
    buf.append("&editsessionid=");
    buf.append(esi.editsessionid);
    buf.append("&dbname=");
    buf.append(esi.dbname);
    buf.append("&entitymyaction=showTemplate");
    buf.append("%253a");
    buf.append("edit");
    buf.append("%253a");
    buf.append(esi.xmltree.mu.templateName);
    buf.append("\" border=\"0\" target=\"_top\" class=\"cmd2\">");
    
    buf.append(Util.replaceString(longName, " ", "&nbsp;"));
    // The label falls back from a non-blank record id, to newRecId, to New-pos, where pos counts
    // new-record rows in buildit starting at 1. Each branch also closes the link.
    if ((esi.minfo.recid != null) && (!esi.minfo.recid.trim().equals(""))) {
      buf.append("(");
      buf.append(esi.minfo.recid);
      buf.append(")</a>");
    }
    else if (esi.newRecId != null) {
      buf.append("(");
      buf.append(esi.newRecId);
      buf.append(")</a>");
    }
    else {
      buf.append("(New-" + pos + ")</a>");
    }
    buf.append("\n</td>\n</tr>");
   
    return buf.toString();
  }
  
  private String displayUnlocked(EditSessionInfo esi, String page) {
    StringBuffer buf = new StringBuffer();
    
    // if they have deleted the Record, do not display it any longer.

    if(esi.isDeleted)
      return "";

    String longName = zUser.getLongDbName(esi.dbname);

    buf.append("\n<tr>\n<td>");
    buf.append("<img src=\"/images/unlocked.gif\" ");
    buf.append("border=\"0\" alt=\"Unlocked Record\"><br>");
    buf.append("\n</td>\n<td class=LastEdits>");
    buf.append("<a class=LastEdits href=\"/WebZ/MDISPLAY?&context;&next=");
    buf.append(catpage);
    buf.append("&editsessionid=");
    buf.append(esi.editsessionid);
    buf.append("&dbname=");
    buf.append(esi.dbname);
    buf.append("&entitymyaction=showTemplate");
    buf.append("%253a");
    buf.append("display");
    buf.append("%253a");
    buf.append(esi.xmltree.mu.templateName);
    buf.append("\" border=\"0\" target=\"_top\" class=\"cmd2\">");
    buf.append(longName + "(");
    buf.append(esi.minfo.recid + ")");

    buf.append("</a>");
    buf.append("\n</td>\n</tr>");

    return buf.toString();
  }

  /**
   * This is a linear scan for the largest lastUpdated; on a tie, the earliest entry stays. The
   * chosen entry is removed from v, so repeated calls return entries newest first. An empty v
   * would make removeElementAt(0) throw, which buildit avoids by checking unlocked.size() first.
   */
  private EditSessionInfo getLastUpdated(Vector v) {
    EditSessionInfo last = null;
    EditSessionInfo tmp = null;
    int pos = 0, size = v.size();

    for (int i = 0; i < v.size(); i++) {
      tmp = (EditSessionInfo) v.elementAt(i);
      if (last == null) {
	last = tmp;
	pos = i;
      }
      else if (last.lastUpdated < tmp.lastUpdated) {
        last = tmp;
	pos = i;
      }
    }
    v.removeElementAt(pos);
    return last;
  }
}

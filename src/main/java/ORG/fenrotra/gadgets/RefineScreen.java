/*
 * Builds the HTML for a refine-search panel from the user's current result set and returns it as
 * one string. buildit picks the temporary or the normal result set from the gadget's "tempdb"
 * style entry, finds that result set's database and query limits, and reads optional "reSearch"
 * and "noRecsMsg" values from the database's ini file. It then appends a POST search form, unless
 * reSearch is something other than "yes", followed by a label and header block. Placeholders such
 * as &dbname; are left in the returned markup unresolved.
 */
package ORG.fenrotra.gadgets;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.GadgetBuilder;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.util.IniFileSection;
import ORG.fenrotra.webz.Db;
import ORG.fenrotra.webz.ZUserData;

import java.util.Hashtable;

/**
* Dynamic object which creates the Refine Search portion of the
* refine search screen.
*/
public class RefineScreen
    implements GadgetBuilder
{

   /**
    * Holds the most recently built markup, which is also what buildit returns.
    */
   private String gadget     = "";
   private StringBuffer msgBuffer;
   /**
    * Set from the ini file or defaulted inside buildit; only reassigned there, so it lives on this
    * instance between calls.
    */
   private String reSearch   = null;

   /**
    * The name argument keys this gadget's entry in the user's StyleTable; that entry must exist,
    * or the tempdb lookup below fails.
    */
   public String buildit(RequestManager rMngr, String name)
   {
      String method = "RefineScreen.buildit()";
      UserStateObject user = rMngr.user;
      user.out.println(1, method, "Enter method.");
      DataPairs widgets = rMngr.action.widgets;
      StyleTable styles = (StyleTable)user.get("StyleTable");
      String dbname = null;
      String resultSet = null;
      Hashtable gadgetInfo = (Hashtable)styles.get(name);

      boolean temp = false;
      String noRecsMsg = null;
      // Only "true" in any case or "1" selects the temporary result set "tresultset"; an absent or
      // other value uses "resultset".
      String gadgetData = (String)gadgetInfo.get("tempdb");
      if(gadgetData != null && (gadgetData.equalsIgnoreCase("true")||
          gadgetData.equalsIgnoreCase("1"))) temp = true;
      if(temp) {
         resultSet = (String)user.get("tresultset");
      } else {
         resultSet = (String)user.get("resultset");
      }
      ZUserData zUser = ZUserData.get(user);
      dbname = zUser.getDbName(resultSet);
      // the search narrowed keeps its limit, joined as History joins it to the query
      String limit = zUser.getQueryLimits(resultSet);
      Db myDb = Db.get(dbname);
      // Any exception while reading the ini file is swallowed, leaving reSearch and noRecsMsg as
      // they were and falling back to the defaults below.
      try {
         if(myDb != null) {
            IniFile myIni = new IniFile(myDb.dbIniFile());
            IniFileSection mySection = myIni.getSection("TempFileParms");
            reSearch = mySection.getValue("reSearch");
            noRecsMsg = mySection.getValue("noRecsMsg");
         }
      } catch(Exception e) {}
//put in defaults if no special params found
      if(reSearch == null) reSearch = "yes";
      msgBuffer = new StringBuffer();
      // The comparison is exact and case-sensitive, so a value like "Yes" or "no" omits the whole
      // form and leaves only the header block.
      if(reSearch.equals("yes")) {
         msgBuffer.append(
         "<form method=\"POST\" action=\"&StyleTable.DEFAULTS.NAMESPACE;QUERY?&context;\" &StyleTable.targets.searchResults;>"
         );
         msgBuffer.append("<!-- Parms for search -->"); 
         msgBuffer.append(
      "<input type=hidden name=\"format\"  value=\"&srchformat;\">"
         );
         msgBuffer.append(
      "<input type=hidden name=\"numrecs\" value=\"&refinenumrecs;\">"
         );
         msgBuffer.append(
      "<input type=hidden name=\"fmtclass\" value=\"&srchfmtclass;\">"
         );
         msgBuffer.append(
      "<input type=hidden name=\"recno\" value=\"1\">"
         );
         msgBuffer.append(
      "<input type=hidden name=\"next\" value=\"&StyleTable.pages.searchResults;\">"
         );
         msgBuffer.append(
      "<input type=hidden name=\"bad\" value=\"&StyleTable.pages.badquery;\">"
         );
         msgBuffer.append(
      "<input type=hidden name=\"dbname\" value=\"&dbname;\">"
         );
         msgBuffer.append(
      "<input type=hidden name=\"dbgroup\" value=\"&dbgroup;\">"
         );
         msgBuffer.append(
      "<input type=hidden name=\"entitytoprecno\" value=\"1\">"
         );
         msgBuffer.append(
      "<input type=hidden name=\"entitycurrecno\" value=\"1\">"
         );
         msgBuffer.append(
      "<table width=\"95%\" border=\"0\"><tr align=\"center\">"
         );
         msgBuffer.append(
      "<td colspan=\"2\" bgcolor=\"&StyleTable.colors.inputbox;\" nowrap>"
         );
         msgBuffer.append(
      "<table width=\"100%\" border=\"0\">"
         );
         msgBuffer.append("<TR><TD ALIGN=\"left\"><table  border=\"0\"><tr><td>"
         );
         msgBuffer.append(
      "<font size=\"2\" face=\"Arial\" color=\"&StyleTable.colors.inputboxtext;\">"
         );
         msgBuffer.append(
      "<strong>Search </strong>for&nbsp;&nbsp;&nbsp;</font></td>"
         );
         msgBuffer.append(
      "<td>&StyleTable.fonts.searchInput;"
         );
         // With a limit such as "la=eng", the text " and la=eng" is passed through
         // RequestManager.escape and appended after &query! inside the attribute value.
         msgBuffer.append(
      "<input name=\"termsrchold\" value=\"&query!" + (limit == null ? "" : RequestManager.escape(" and " + limit))
      + "\" size=\"15\" maxsize=\"150\">"
         );
         msgBuffer.append(
      "</font></td><td valign=\"top\" align=\"left\">"
         );
         msgBuffer.append(
      "<input type=\"image\" border=\"0\" src=\"&StyleTable.images.go;\" alt=\"Search for\">"
         );
         msgBuffer.append(
      "</td></tr><tr><td align=\"left\">&StyleTable.fonts.searchInput;"
         );
         // Lets the user choose and, or or not as the operator for the new term entered in
         // termsrch.
         msgBuffer.append(
      "<select name=\"operatorsrch\">"
         );
         msgBuffer.append(
      "<option value=\"and\">and</option>"
         );
         msgBuffer.append(
      "<option value=\"or\">or</option>"
         );
         msgBuffer.append(
      "<option value=\"not\">not</option>"
         );
         msgBuffer.append(
      "</select></font></td>"
         );
         msgBuffer.append(
      "<td colspan=\"2\">&StyleTable.fonts.searchInput;"
         );
         msgBuffer.append(
      "<input name=\"termsrch\" size=\"15\" maxsize=\"150\">"
         );
         msgBuffer.append(
      "</font>&StyleTable.fonts.searchInput; in &StyleTable.RefineSearch.gadget;"
         );
         msgBuffer.append(
      "</font></td></tr></table>"
         );
         msgBuffer.append("</TD></tr><tr>");
         msgBuffer.append(
      "<td align=\"left\" bgcolor=\"&StyleTable.colors.limits;\" colspan=\"3\">"
         );
         msgBuffer.append(
      "<table>&StyleTable.RefineLimits.gadget;</table>"
         );
         msgBuffer.append("</TD></TR></table></td></tr></table></form>"
         );
      }
// if a NoRecsMsg option is defined change behaviour
      if(noRecsMsg != null) {
         // The stored dblabel must be non-null; it is replaced only when it contains the lowercase
         // text "norecsmsg".
         String dblabel = (String)user.get("dblabel");
         if(dblabel.indexOf("norecsmsg") != -1)
            user.put("dblabel", noRecsMsg);
      }
      // Appended whether or not the form was built, so the label and &headerinfo; always appear.
      msgBuffer.append("<hr><table width=\"95%\"><tr><td align=\"left\">&dblabel;</td>"
      );
      msgBuffer.append("&headerinfo;<b></table><hr>"
      );
      gadget = msgBuffer.toString();
      user.out.println(1, method, "Exit method.");
      return gadget;
   }

   /**
    * Returns a fixed descriptive label, independent of any built markup.
    */
   public String toString()
   {
      return "RefineScreen (Dynamic Object Gadget)";
    }
}

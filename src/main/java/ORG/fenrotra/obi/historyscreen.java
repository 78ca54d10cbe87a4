/*
 * Renders the search-history page. runit picks localized or English header fragments, fetches the
 * user's result sets, and either stores a no-history row or delegates to resultsEntries, which
 * builds one table row per qualifying search. The two methods share instance fields: runit must
 * set user, styles, textfont, the header strings, resultSets and searchSummary before
 * resultsEntries runs. resultsEntries returns the row HTML and also appends counts to
 * searchSummary. Both History and SearchSummary end up in the user state for the page template.
 */
package ORG.fenrotra.obi;

import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.webz.ZUserData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * Gathers user data from the <tt>UserStateObject</tt> to be substituted into
 * the <tt>historyscreen</tt> web page when appropriate.
 * Uses the <tt>resultsEntries</tt> method to create 
 * html code for the page.
 * 
 * @see FormatBerUtil#MakeQueryHotLink
 *
 */
public class historyscreen implements JavaPage {

  /**
   * These fields are reassigned by each runit call and read by resultsEntries, so resultsEntries
   * is only meaningful after runit has set them.
   */
  UserStateObject user = null;
  ZUserData zUserData = null;
  StyleTable styles = null;
  Vector resultSets = null;
  /**
   * Starts as the title row and is completed either by runit for an empty history or by
   * resultsEntries.
   */
  private StringBuffer searchSummary = null;
  private String textfont = null;
  private String historyTitle = "";
  private String  searchColHeader = "";
  private String  databaseColHeader = "";
  private String  queryColHeader = "";
  private String  resultsColHeader = "";
  private String  noHistory = "";


  public void runit(RequestManager rMngr) {
    String method = "historyscreen.runit()";
    String resultSetName = null;
    String dbName = null;
    int termRefNumber;
    Vector allNames;

    termRefNumber = 1;
    allNames = new Vector(5);
    user = rMngr.user;
    styles = (StyleTable) user.get("StyleTable");
    textfont = (String)styles.get("fonts", "searchHistoryText");
    boolean supportLang = user.getBoolean("supportLang");

		user.out.println(1, method, "Enter method.");
 
   // supportLang selects LangTable entities, which are resolved later, instead of fixed English
   // labels; both branches build the same table cells.
   if (supportLang) {
  	historyTitle = "<tr valign=\"top\"><td>&StyleTable.fonts.searchHistoryLabel;<strong>&LangTable.textlabels.historysummary;</strong></font></td></tr>";
 	searchColHeader = 
   "<td width=\"72\" valign=\"top\">&StyleTable.fonts.searchHistoryLabel;&LangTable.textlabels.historySearch;</strong></font></td>";
 	databaseColHeader = 
   "<td width=\"169\" valign=\"top\">&StyleTable.fonts.searchHistoryLabel;<strong>&LangTable.textlabels.historyDatabase;</strong></font></td>";
 	queryColHeader = 
   "<td width=\"169\" valign=\"top\">&StyleTable.fonts.searchHistoryLabel;<strong>&LangTable.textlabels.historySearchQuery;</strong></font></td>";
	resultsColHeader = 
   "<td width=\"72\" valign=\"top\">&StyleTable.fonts.searchHistoryLabel;<strong>&LangTable.textlabels.Results;</strong></font></td>";
  	noHistory = "<tr><td>&nbsp;</td><td colspan=3>&StyleTable.fonts.searchHistoryLabel;<strong>&LangTable.textlabels.noHistory;</strong></font></td></tr>";
   }
   else {
  	historyTitle = "<tr valign=\"top\"><td>&StyleTable.fonts.searchHistoryLabel;<strong>Summary</strong></font></td></tr>";
 	searchColHeader = 
   "<td width=\"72\" valign=\"top\">&StyleTable.fonts.searchHistoryLabel;Search</strong></font></td>";
 	databaseColHeader = 
   "<td width=\"169\" valign=\"top\">&StyleTable.fonts.searchHistoryLabel;<strong>Database</strong></font></td>";
 	queryColHeader = 
   "<td width=\"169\" valign=\"top\">&StyleTable.fonts.searchHistoryLabel;<strong>Search Query</strong></font></td>";
	resultsColHeader = 
   "<td width=\"72\" valign=\"top\">&StyleTable.fonts.searchHistoryLabel;<strong>Results</strong></font></td>";
   	noHistory = "<tr><td>&nbsp;</td><td colspan=3>&StyleTable.fonts.searchHistoryLabel;<strong>History not available. No searches have been submitted." +
		"</strong></font></td></tr>";
   }  
    zUserData = ZUserData.get(user);
    // get all of the result sets and table entries for them
    resultSets = zUserData.getResultSets();

    // walk through result set list and create tablerows and columns
    // keep a count of the actual searches
    searchSummary = new StringBuffer(historyTitle);
    user.put("CurrentPage", "History");

    // A null or empty list stores the noHistory row and a "0 Searches" summary, and resultsEntries
    // is not called.
    if (resultSets == null || resultSets.size() <= 0){
    	user.put("History", noHistory);
		searchSummary.append("</tr><tr valign=\"top\"><td>");
    	searchSummary.append(textfont);
    	searchSummary.append("0 Searches");
    } else {
    	user.put("History", resultsEntries());
    }
    user.put("SearchSummary", searchSummary.toString());

    user.out.println(8, method, "Exit method.");
  }

  // generate the entries for the tabularized result history
  private String resultsEntries() {
    StringBuffer historyList = new StringBuffer();
    String resultSetName = null;
    String dbName = null;
    String query = null;
    String limits = null;
    String displayquery = null;
    String displaylimits = null;
    ZDb dbGroupObject = null;
    int termRefNumber = 1;
    int searchCount = 0;
    Vector allNames = new Vector(5);


	// put the column headers into the table
	historyList.append("<tr>"); 
	historyList.append(searchColHeader);
	historyList.append(databaseColHeader);
	historyList.append(queryColHeader);
	historyList.append(resultsColHeader);
    historyList.append("</tr>");
    // Iterates from the last list element to the first, so the last entry in resultSets becomes
    // the first table row.
    for (int i = resultSets.size() - 1; i >= 0; i--) {
      resultSetName = (String) resultSets.elementAt(i);
      // Null names are skipped before a checkbox number is used.
      if (resultSetName == null)
        continue;
      query = zUserData.getQuery(resultSetName);
      limits = zUserData.getQueryLimits(resultSetName);
      
      boolean utf8EncodeInput = user.getBoolean("UTF8EncodeInput");
      if (utf8EncodeInput) {
	  	byte[] queryb = (byte[]) null;
	  	displayquery = zUserData.getDisplayQuery(resultSetName);
	  	try {
	  	    if (displayquery != null) {
	  	      queryb = displayquery.getBytes("UTF8");
	  	      displayquery = new String(queryb);
	  	    }
	  	    if (query != null) {
	  	      queryb = query.getBytes("UTF8");
	  	      query = new String(queryb);
	  	    }
	  	}
	  	catch  (UnsupportedEncodingException ioexc) {
	 	    ioexc.printStackTrace();
	  	}
      }
      else
      	displayquery = zUserData.getDisplayQuery(resultSetName);

      displaylimits = zUserData.getDisplayQueryLimits(resultSetName);

      // A row is produced only for a result set that has a stored query, is not marked temporary,
      // and has a database name. Only those rows are counted in searchCount.
      if (query != null && !zUserData.isTemp(resultSetName)) {
        // display an entry for each search

        // get the database name and see if we're interested in it.
        dbName = zUserData.getDbName(resultSetName);
        if (dbName != null) {
          searchCount += 1;
          dbGroupObject = zUserData.getZDbFromSearch(resultSetName);

          // maintain our database list so we can keep count of them
          // when writing them to the summary section
          if (allNames.size() == 0 || allNames.indexOf(dbName) == -1)
            allNames.addElement(dbName);

          // begin next entry in list with this check box
          historyList.append("<tr><td width=\"72\" valign=\"top\">");
          // Checkboxes are named historyterm1, historyterm2 and so on in row order, and each has a
          // value of "#" followed by the result set name.
          historyList.append("<INPUT type=checkbox name=\"historyterm");
          historyList.append(termRefNumber++);
          historyList.append("\" value=\"#");
          historyList.append(resultSetName);
          historyList.append("\">");

          // database name (long form)
          historyList.append("</td><td width=\"169\" valign=\"top\">");
          historyList.append(textfont);
          historyList.append(zUserData.getLongDbName(dbName, " / "));

          // now the search query hotlink
          historyList.append("</font></td>");
          historyList.append("<td width=\"169\" valign=\"top\">");

          // When display limits exist, both the executed query and the shown text get " and " plus
          // the limits. For example, query "cats" with limits "y>2000" becomes "cats and y>2000".
          if (displaylimits != null) 
            {
                query = query + " and " + limits;
                displayquery = displayquery + " and " + displaylimits;
            }

          // The hotlink is built from the QueryCommand, searchResults and badQuery entities and
          // from a parameter string. That string sets numrecs, resets entitytoprecno and
          // entitycurrecno to 1, and carries the URL-encoded database name and the group name. The
          // link text is the escaped display query wrapped in textfont.
          historyList.append(FormatBerUtil.MakeQueryHotLink(  "&StyleTable.defaults.QueryCommand;",
						    null,
						    query,
						    false,
						    "B",
						    null,
						    "&StyleTable.pages.searchResults;",
						    "&StyleTable.pages.badQuery;",
						    (String)user.get("context"),
						    "numrecs=&defaultnumrecs;" +
						    ":entitytoprecno=1"        +
						    ":entitycurrecno=1"        +
						    ":dbname=" + URLEncoder.encode(dbName) +
						    ":dbgroup=" + dbGroupObject.name(),
						    "&StyleTable.targets.searchResults;",
						    textfont + RequestManager.escape(displayquery) + "</font>"));
          // Total number (string) of records accumulated on this search
          historyList.append("</td><td width=\"72\" valign=\"top\">");
          historyList.append(textfont);
          // The last column shows the total postings of this result set.
          historyList.append(zUserData.getTotalPostings(resultSetName));
          historyList.append("</font></td></tr>");
        }
      }
    }

    // Results summary
    searchSummary.append("</tr><tr valign=\"top\"><td>");
    searchSummary.append(textfont);
    searchSummary.append(searchCount);
    searchSummary.append(" Search");
    // The plural ending and the database count are added only for more than one search. For
    // example, 3 searches over 2 databases read "3 Searches in 2 Databases" with line breaks,
    // while one search reads "1 Search".
    if (searchCount > 1) {
      searchSummary.append("es");
      searchSummary.append("<br>in<br>");
      searchSummary.append(allNames.size());
      searchSummary.append(" Database");
      if (allNames.size() > 1) {
        searchSummary.append("s");
      }
      searchSummary.append("</td></tr>");
    }
    return historyList.toString();
  }
}

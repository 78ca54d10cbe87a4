/*
 * Builds the HTML jump bar of page links for the current result set, reading paging state (top
 * record, page size, format, result set name) from the user state object under either plain or
 * "t"-prefixed keys. buildit picks the key set from the gadget's tempdb flag, resolves the display
 * page, the bad-fetch page and the posting count, and escapes values with escapeHtml before
 * embedding them in links. It then computes a window of up to numJumps+1 page links around the
 * current page, plus first-page and last-page shortcuts, and concatenates label, font, first,
 * middle and last parts.
 */
package ORG.fenrotra.gadgets.obi;

import ORG.fenrotra.jassi.GadgetBuilder;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.webz.ZUserData;

import java.util.Hashtable;

/**
 *  Implements a JumpBar to jump to the first record of any result set page.  The following illustrates
 *  example usage from within HTML pages.
 *  <b>Example</b>
 *  <blockquote><font size="4">&lt;gadget name="jumpbar1" class="ORG.fenrotra.gadgets.obi.JumpBar" tempdb="true"
 *					jumpbarlabel="&lt;font size=2 face=Arial&gt;&LangTable.textlabels.seeaccess;&lt;/font&gt;"
 *					font="&StyleTable.fonts.JumpBar;"/&gt;
 *  </font></blockquote>
 *
 *  <p>
 *  <table width="100%" border="1">
 *	<tr><td><b>Entity Name</b></td><td><b>Type</b></td><td><b>Value(s)</b></td></tr>
 *	<tr><td valign="top">tempdb</td><td valign="top"><i>boolean</i></td><td valign="top">Set true 
 *	    if the search is to a temporary resultset</td></tr>
 *	<tr><td valign="top">jumpbarlabel</td><td valign="top"><i>string</i></td><td valign="top">
 *	    A string to set off the jumpbar.</td></tr>
 *  </table>
 */
public class JumpBar implements GadgetBuilder {
    /**
     * These fields are overwritten on every buildit call and hold per-request values, so one
     * instance keeps the state of whichever request ran last.
     */
    protected boolean temp=false;
    protected String myName="JumpBar";
    private int firstRecno;
    private String displayDbName, fmtclass, resultSet, dbnameparm;

    /**
     *  Process the JumpBar Gadget.  Builds a row of links to the pages
     *  of the current result set.
     *
     *  @param rMngr		The ever-present RequestManager
     *  @param name		The name of the style.xml section that contains the gadget properties
     *  
     *  @return The links to the pages that can be viewed as results
     */
    public String buildit (RequestManager rMngr, String name){
	UserStateObject user=rMngr.user;
	ZUserData zUser = ZUserData.get(user);
	StyleTable style=(StyleTable) user.get("StyleTable");
	Hashtable gadgetInfo = (Hashtable) style.get(name);
	String format=null;
	int stepSize=10;
	
	// Only "true" or "1" (any case) selects the temporary result set; a missing gadget section or
	// attribute falls back to the regular keys.
	String gadgetData=gadgetInfo != null ? (String) gadgetInfo.get("tempdb") : null;
	if (gadgetData != null && (gadgetData.equalsIgnoreCase("true") || gadgetData.equalsIgnoreCase("1"))){
		temp = true;
		resultSet=(String)  user.get("tresultset");
	}
	else{
		temp = false;
		resultSet=(String) user.get("resultset");
	}

	ZDb zDb=zUser.getZDbFromSearch(resultSet);
	// Dedup support decides both which database-name key labels the search and, further down,
	// whether postings are counted across the whole result set or for that one database.
	boolean supportsDedup = zUser.getZServer(zDb).fCanDoDedup();

	String fulldisplay,briefdisplay, recordhtml, resultshtml;

	if (temp){
		firstRecno=user.getInt("ttoprecno", 1);
		fmtclass=(String)  user.get("tfmtclass");
		format=(String)  user.get("tformat");
		stepSize=user.getInt("tsrchnumrecs", 10);
		if (supportsDedup){
			displayDbName=(String)  user.get("tdbname");
			// In temporary mode the database name is carried into every link as an extra
			// parameter; in regular mode dbnameparm stays empty.
			dbnameparm=":tdbname=" + escapeHtml(displayDbName);
		}else{
			displayDbName=(String)  user.get("tdisplaydbname");
			dbnameparm=":tdisplaydbname=" + escapeHtml(displayDbName);
		}
		fulldisplay="tempfulldisplay";
		briefdisplay="tempbriefdisplay";
		recordhtml="html/temprecord.html";
		resultshtml="html/tempresults.html";
	}
	else{
		// Regular mode reads the unprefixed counterparts of the temporary keys and uses the
		// non-temp display pages.
		firstRecno=user.getInt("toprecno", 1);
		if (supportsDedup)
			displayDbName=(String)  user.get("dbname");
		else
			displayDbName=(String)  user.get("displaydbname");
			fmtclass=(String)  user.get("fmtclass");
			format=(String)  user.get("format");
			stepSize=user.getInt("srchnumrecs", 10);
			dbnameparm="";
			fulldisplay="fulldisplay";
			briefdisplay="briefdisplay";
			recordhtml="html/record.html";
			resultshtml="html/results.html";
	}
	String sessionId=(String) user.get("context");
 	String nextPage = "";
	String badPage = "";
	String textFont = null;
	int srchnumrecs = 0;
	int displaynumrecs = 0;
	int numJumps=5;
	int postings=0;
	String firstpage="";
	String lastpage="";
	StringBuffer jumpbar=new StringBuffer();
	int ticks=0, nticks=0, lastjump=0;
	String moreticks="";
	int jump=0;
	String jumpbarlabel = null;
	boolean currentIsHot = false;
	
	StringBuffer tmpStr = new StringBuffer();

	if (gadgetInfo != null){
		textFont = (String) gadgetInfo.get("font");
		jumpbarlabel = (String)gadgetInfo.get("jumpbarlabel");
		nextPage = (String) gadgetInfo.get("next");

		String s=(String)gadgetInfo.get("currentishot");
		if (s != null && s.toLowerCase().equals("true"))
			currentIsHot = true;
	}
	
	if (textFont==null)
		textFont="&StyleTable.fonts.JumpBar;";

	if (jumpbarlabel==null)
		jumpbarlabel="<font size=\"2\" face=\"Arial\">&LangTable.textlabels.Jumpto;</font>";

	badPage = (String) style.get("pages", "badfetch");
	// An empty lookup result means the style table has no badfetch page, so a fixed default path
	// is used.
	if (badPage.length() == 0)
	    badPage = "error/badfetch.html";

	if (format==null || format.length()==0)
		format = "B";

	if (fmtclass==null)
		fmtclass = "";

	// Full format with no class or class "full" shows one record per page, so links request
	// numrecs=1; every other case requests stepSize records per page.
	if (format.equals("F") &&
	    (fmtclass.equals("") || fmtclass.equals("full"))){

	    if (nextPage == null || nextPage.length() == 0){
			 nextPage = (String) style.get("pages", fulldisplay);
			 if (nextPage.length() == 0)
			    nextPage = recordhtml;
		 }
	    displaynumrecs = 1;
	}
	else {
	    
	    if (nextPage == null || nextPage.length() == 0){
			 nextPage = (String) style.get("pages", briefdisplay);
			 if (nextPage.length() == 0)
			    nextPage = resultshtml;
		 }
	    displaynumrecs = stepSize;
	}

	// The class becomes a ready-made link parameter only when present, so an empty class adds
	// nothing to the URLs.
	if (fmtclass.length()>0)
		fmtclass=":fmtclass=" + escapeHtml(fmtclass);
	
	if (supportsDedup)
		postings=zUser.getTotalPostings(resultSet);
	else
		postings=zUser.getPostings(resultSet, displayDbName);

	// Escaping happens after the postings lookup because getTotalPostings/getPostings need the raw
	// result set name.
	format = escapeHtml(format);
	resultSet = escapeHtml(resultSet);
	sessionId = escapeHtml(sessionId);
	
	// With postings at or below one page no links are built and only a non-breaking space is
	// emitted. Example with stepSize 10 and 95 postings: ticks=10 pages, lastjump=91 (first record
	// of the last page).
	if (postings>stepSize){
		ticks=(postings + stepSize - 1)  / stepSize;
		nticks=postings   / stepSize;
		lastjump=((postings - 1)  / stepSize)*stepSize + 1;
		int start;
		int end;

		// The window starts two pages before the current one once the current record is past the
		// second page. Example: firstRecno 41 gives start=((41-20-1)/10)+1=3 and end=8.
		if (firstRecno>(stepSize * 2)){
			start=((firstRecno-(stepSize*2)-1) / stepSize)+1;
			end=start+numJumps;
		}
		else{
			start=0;
			end=numJumps;
		}

		int CurrOnBoundary;  //First record of the page holding the current record

		if (firstRecno>0){
			// Rounds the current record down to its page's first record, e.g. 47 becomes 41, so it
			// can be matched against each jump value.
			CurrOnBoundary=((firstRecno-1)/stepSize)*stepSize+1;
		}
		else
			CurrOnBoundary=1;

		if (ticks>1){  // Only fill-in if there are more than 1 page to view

			// When the window runs past the last page it is slid back so it ends at ticks and
			// still spans numJumps+1 indexes.
			if (ticks > numJumps){ // Enough pages to warant jumps > numJumps
	      			if (end>= ticks){
					start=ticks - (numJumps+1);
					end=ticks;
	      			}
				moreticks="...";
			}
	      		else{  	//Less than or equal to the max page jumps
	      			// With five or fewer pages the window is reset to cover all of them from index
	      			// 0; because end is always at least numJumps here, this branch always runs and
	      			// start is clamped to 0.
	      			if (end>=ticks){
	      				start=ticks - (numJumps+1);

					if (start<0)
	      					start=0;

					end=ticks;
	      			}
			}
				
			// Indexes run inclusively to end, so the last one can point past the final record; the
			// jump<=postings check drops such links. Example: 25 postings and ticks=3 loop over
			// jumps 1, 11, 21, 31, and 31 is skipped.
			for (int i=start;i<=end;i++){
				jump=(i*stepSize)+1;

				// The current page is shown as plain text unless currentishot is "true", in which
				// case it is a link like the others.
				if ((CurrOnBoundary==jump) && !currentIsHot)
					jumpbar.append(" " + jump + "\n ");
				else 
					if (jump<=postings){
	   					jumpbar.append("\n<a href=\"&StyleTable.defaults.FetchCommand;?" + 
	    					sessionId + ":recno=" + jump + ":next=" + nextPage + 
				   		":bad=" + badPage + ":entitytoprecno="+jump+
				   		":entitycurrecno="+jump+":resultset=" + 
						resultSet + ":numrecs=" + displaynumrecs + 
						":format=" + format + fmtclass + dbnameparm + "\" TITLE=\"" + 
						+jump+ " through " + ((jump+stepSize-1)>postings?postings:(jump+stepSize-1)) + "\">" + 
				   		jump+"</a> ");
				}
			}			

			// Page indexes run 0..ticks-1, so when end is ticks or ticks-1 the loop already showed
			// the last page. With exactly one page missing (ticks==end+2) only the last link is
			// added, with two missing both are added, and with more the "..." marker precedes the
			// last link.
			if (ticks>numJumps){ //Add on last two pages as placeholder...
				
			   	if (ticks==end){
					lastpage="";
				}
				else 
					if (ticks==(end+1)){
						lastpage="";
					}
					else
			  			if (ticks==(end+2)){
					 		lastpage ="\n<a href=\"&StyleTable.defaults.FetchCommand;?" +
			      			sessionId + ":recno=" + lastjump + ":next=" + nextPage +
			      			":bad=" + badPage + ":entitytoprecno=" + lastjump + ":entitycurrecno=" + lastjump +  
			      			":resultset=" + resultSet + ":numrecs=" + displaynumrecs + 
							":format=" + format + fmtclass + dbnameparm +
			 	      		"\" TITLE=\"" + lastjump +
				      		" through " + postings + "\">" + lastjump +
				      		"</a> ";
			  			}	
				 		else
		        			if (ticks==(end+3)){
			  				// The page before the last starts one stepSize earlier, e.g. 81 when
			  				// lastjump is 91, and its title ends at lastjump-1.
			  				int nlastjump=lastjump - stepSize;
			  				lastpage="\n<a href=\"&StyleTable.defaults.FetchCommand;?" +
			      			sessionId + ":recno=" + nlastjump + ":next=" + nextPage +
			      			":bad=" + badPage + ":entitytoprecno=" + nlastjump +
			      			":entitycurrecno=" + nlastjump +  
			      			":resultset=" + resultSet + ":numrecs=" + displaynumrecs + 
							":format=" + format + fmtclass + dbnameparm +
			      			"\" TITLE=\"" + nlastjump + " through " + (lastjump-1) + 
			      			"\">" + nlastjump + "</a> ";

			 				lastpage=lastpage + 
			      			"<a href=\"&StyleTable.defaults.FetchCommand;?" +
			      			sessionId + ":recno=" + lastjump + ":next=" + nextPage +
			      			":bad=" + badPage + ":entitytoprecno=" + lastjump +
			      			":entitycurrecno=" + lastjump +  
			      			":resultset=" + resultSet + ":numrecs=" + displaynumrecs + 
							":format=" + format + fmtclass + dbnameparm +
			 	      		"\" TITLE=\"" + lastjump +
				      		" through " + postings + "\">" + 
				      		lastjump + "</a> ";
		  				}
			  		else
						lastpage=moreticks+"\n<a href=\"&StyleTable.defaults.FetchCommand;?" +
				   		sessionId + ":recno=" + lastjump + ":next=" + nextPage +
				   		":bad=" + badPage + ":entitytoprecno=" + lastjump + ":entitycurrecno=" + lastjump +
				   		":resultset=" + resultSet + ":numrecs=" + displaynumrecs + 
						":format=" + format + fmtclass + dbnameparm +
			 	   		"\" TITLE=\"" + lastjump +
				   		" through " + postings + "\">" + 
				   		lastjump + "</a> ";
			}

			// Mirrors the tail logic: when start is 1 page "1" is added, when 2 pages "1" and
			// "stepSize+1" are added, and otherwise "1" followed by the "..." marker. In the
			// example with start=3 this yields "1 ...".
			if (start>0){ //Add on first two pages as placeholder...
		    		if (start==1){
			 			firstpage="\n<a href=\"&StyleTable.defaults.FetchCommand;?" +
			    				sessionId + ":recno=1:next=" + nextPage + 
			    				":bad=" + badPage + 
								":entitytoprecno=1:entitycurrecno=1" +
			    				":resultset=" + resultSet + ":numrecs=" + displaynumrecs + 
								":format=" + format + fmtclass + dbnameparm +
			    				"\" TITLE=\"1 through " + stepSize +
			    				"\">1</a> ";
	      				}
				else
					if (start==2){
						int nfirstpage=stepSize+1;
						firstpage="\n<a href=\"&StyleTable.defaults.FetchCommand;?" +
						sessionId + ":recno=1:next=" + nextPage + 
						":bad=" + badPage + 
						":entitytoprecno=1:entitycurrecno=1" +
						":resultset=" + resultSet + ":numrecs=" + displaynumrecs + 
						":format=" + format + fmtclass + dbnameparm +
						"\" TITLE=\"1 through " + stepSize +
						"\">1</a> ";

						firstpage=firstpage + "\n<a href=\"&StyleTable.defaults.FetchCommand;?" +
			      				sessionId + ":recno=" + nfirstpage + ":next=" + nextPage + 
			      				":bad=" + badPage +
			      				":entitytoprecno=" + nfirstpage + ":entitycurrecno=" + nfirstpage +
			      				":resultset=" + resultSet + ":numrecs=" + displaynumrecs + 
								":format=" + format + fmtclass + dbnameparm + 
			      				"\" TITLE=\"" + nfirstpage + " through " + 
			      				(nfirstpage + stepSize - 1) + "\">" + nfirstpage + "</a> ";
	      				}
		    		else
			 			firstpage="\n<a href=\"&StyleTable.defaults.FetchCommand;?" +
			      			sessionId + ":recno=1:next=" + nextPage + 
			      			":bad=" + badPage + 
							":entitytoprecno=1:entitycurrecno=1" +
			      			":resultset=" + resultSet + ":numrecs=" + displaynumrecs + 
							":format=" + format + fmtclass + dbnameparm +
			      			"\" TITLE=\"1 through " + stepSize +
			      			"\">1</a> " + moreticks;
			}
		} // if (ticks>1)
		// Parts are appended in display order: label, font markup, first-page shortcuts, the
		// window, then last-page shortcuts.
		tmpStr.append("\n<!-- Dynamically Generated by " + name + " (start)-->");
		tmpStr.append("\n");
		tmpStr.append(jumpbarlabel);
		tmpStr.append(textFont);
		tmpStr.append(firstpage);
		tmpStr.append(jumpbar.toString());
		tmpStr.append(lastpage);
		tmpStr.append("</font>");
  	} else
 	    tmpStr.append("&nbsp;");
	tmpStr.append("\n<!-- Dynamically Generated by " + name + " (end)-->");

  	return tmpStr.toString();
    }

	@Override
	public String toString(){
		return myName + " (Dynamic Object Gadget)";
	}

	/**
	 * Replaces the five HTML-special characters one at a time, so existing entities are escaped
	 * again (e.g. "a&b" becomes "a&amp;b"); null passes through as null.
	 */
	private static String escapeHtml(String s){
		if (s == null)
			return null;
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch (c){
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&#39;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}
}

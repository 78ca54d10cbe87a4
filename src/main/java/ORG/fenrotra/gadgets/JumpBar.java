/*
 * Builds the HTML "Jump to" fragment that links to pages of a user's search results. buildit reads
 * the gadget's settings from the user's StyleTable, picks either temp-search or regular-search
 * keys from the user state, and asks ZUserData how many postings the result set holds. It then
 * works out a window of page links around the current record, plus shortcut links to the first and
 * last pages. Values set in user data are passed through escapeLinkValue before they go into link
 * attributes.
 */
package ORG.fenrotra.gadgets;

import ORG.fenrotra.jassi.GadgetBuilder;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.webz.ZUserData;

import java.util.Hashtable;

/**
 * This gadget allows the user to step through
 * several "pages" to their search results.
 * <Br>This Gadget will set up according to the gadget templates.
*/

public class JumpBar implements GadgetBuilder{
	/**
	 * Set to true when the gadget's "tempdb" setting is "true" or "1"; buildit has no path that
	 * sets it back to false.
	 */
	protected boolean temp = false;
	protected String myName = "JumpBar";

	/**
	 * These fields are overwritten near the start of each buildit call. fmtclass is later turned
	 * into its ":fmtclass=..." link form.
	 */
	private int firstRecno;
	private String displayDbName;
	private String fmtclass;
	private String resultSet;
	private String dbnameparm;
	

	/**
	 * The name is the StyleTable key for this gadget's settings and is also echoed in the HTML
	 * marker comments. For one page or fewer, the result is just "&nbsp;" plus the end marker.
	 */
	public String buildit(RequestManager rMngr, String name) {
		UserStateObject user = rMngr.user; 	//use for readability
		ZUserData zUser = ZUserData.get(user);
		StyleTable style = (StyleTable) user.get("StyleTable"); //Style resource link
		Hashtable gadgetInfo = (Hashtable)style.get(name); //Get structure for gadget mods
		String format = null;
		int stepSize=10;
		String gadgetData;

		//Prepare properties either from userobject or styletable
		gadgetData = (gadgetInfo != null) ? (String)gadgetInfo.get("tempdb") : null;
		//for obtaining zDB objects and total postings
		if(gadgetData != null && (gadgetData.equalsIgnoreCase("true") || gadgetData.equalsIgnoreCase("1"))){
			temp=true;
			resultSet = (String)user.get("tresultset");		//From temp searches
		}
		else{	 
			resultSet = (String)user.get("resultset");		//From regular searches
		}
		ZDb zDb = zUser.getZDbFromSearch(resultSet);
		// Whether the server can dedup decides two things: which user key names the database, and
		// whether postings are counted across the whole result set or for that one database.
		boolean supportsDedup = ((zUser.getZServer(zDb)).fCanDoDedup());
		
		//Prepare properties
		String fulldisplay;
		String briefdisplay;
		String recordhtml;
		String resultshtml;
		
		if(temp){
			this.firstRecno = user.getInt("ttoprecno",1);
			this.fmtclass = (String) user.get("tfmtclass");
			format = (String) user.get("tformat");
			stepSize=user.getInt("tsrchnumrecs",10);  //num records to display
			if(supportsDedup){
				this.displayDbName = (String) user.get("tdbname");
				// Only temp links carry the database name. For regular searches dbnameparm stays
				// empty.
				this.dbnameparm = ":tdbname="+escapeLinkValue(this.displayDbName); 
			}
			else{
				this.displayDbName = (String) user.get("tdisplaydbname");
				this.dbnameparm = ":tdisplaydbname="+escapeLinkValue(this.displayDbName); 
			}			
			fulldisplay = "tempfulldisplay";
			briefdisplay = "tempbriefdisplay";
			recordhtml = "html/temprecord.html";
			resultshtml = "html/tempresults.html";
		}
		else{ 	//regular search format
			this.firstRecno = user.getInt("toprecno",1);
			if(supportsDedup){
				this.displayDbName = (String) user.get("dbname");
			}
			else{
				this.displayDbName = (String) user.get("displaydbname");
			}
			this.fmtclass = (String) user.get("fmtclass"); 
			format = (String) user.get("format");
			stepSize=user.getInt("srchnumrecs",10);
			this.dbnameparm = "";
			fulldisplay = "fulldisplay";
			briefdisplay = "briefdisplay"; 
			recordhtml = "html/record.html";
			resultshtml = "html/results.html";
		}
		
		// The session context starts every link's query string. Like the other values taken from
		// user data, it is escaped first.
		String sessionId = escapeLinkValue((String) user.get("context"));
		String nextPage = "";
		String badPage = "";
		String textFont = null;
		int srchnumrecs = 0;
		int displaynumrecs= 0;
		// The main window shows numJumps+1 page links, so it spans six pages.
		int numJumps=5;
		int postings=0;
		
		String firstpage="";
		String lastpage="";
		StringBuffer jumpbar = new StringBuffer();
		int ticks=0;
		int nticks=0;
		int lastjump=0;
		String moreticks="";
		int jump=0;
		String jumpbarlabel = null;
		boolean currentIsHot = false;
		
		StringBuffer tmpStr = new StringBuffer();

		if(gadgetInfo != null){
			textFont = (String) gadgetInfo.get("font");
			jumpbarlabel = (String) gadgetInfo.get("jumpbarlabel");
			nextPage = (String) gadgetInfo.get("next");
			String s = (String)gadgetInfo.get("currentishot");
			if((s != null) && (s.toLowerCase().equals("true"))){
				currentIsHot = true;
			}
		}
		if(textFont == null){ //throw in a default one
			textFont = "&StyleTable.fonts.JumpBar;";
		}
		if(jumpbarlabel == null){//throw in default f not found
			jumpbarlabel = "<font size=\"2\" face=\"Arial\">Jump to:&nbsp;</font>";
		}
		
		badPage = (String) style.get("pages","badfetch");
		if(badPage.length() == 0){
			badPage="error/badfetch.html";
		}
		
		if(format == null || format.length()==0){
			format="B";
		}
		if(fmtclass == null){
			fmtclass="";
		}
		// Full format with no class, or with class "full", shows one record per page. Links then
		// ask for 1 record, but they still step by stepSize.
		if(format.equals("F") && (fmtclass.equals("") || fmtclass.equals("full"))){
			if(nextPage == null || nextPage.length()==0){
				nextPage = (String) style.get("pages",fulldisplay);
				if(nextPage.length() == 0){
					nextPage = recordhtml;
				}
			}
			displaynumrecs = 1;
		}
		else{
			if(nextPage == null || nextPage.length()==0){	
				nextPage = (String) style.get("pages",briefdisplay);
				if(nextPage.length() == 0){
					nextPage = resultshtml;
				}
			}			
			displaynumrecs=stepSize;
		}
		// Every value from user data that goes into a link attribute is escaped here or when it is
		// read.
		format = escapeLinkValue(format);
		if(fmtclass.length() > 0){
			fmtclass = ":fmtclass="+escapeLinkValue(fmtclass);
		}
		if(supportsDedup){
			postings=zUser.getTotalPostings(resultSet);
		}	
		else{
			postings=zUser.getPostings(resultSet, displayDbName);
		}
		resultSet = escapeLinkValue(resultSet);
		
		// A jump bar appears only when there is more than one page. Otherwise only "&nbsp;" is
		// emitted.
		if(postings > stepSize){
			// ticks is the page count, rounded up. For 95 postings and stepSize 10, that gives
			// ticks 10 and lastjump 91, the first record of the last page.
			ticks=(postings+stepSize-1)/stepSize;
			nticks=postings/stepSize;
			lastjump=((postings-1)/stepSize)*stepSize+1;
			int start = 0;
			int end = 0;
		
			// Past the first two pages, the window starts one page before the current one. With
			// firstRecno 41 and step 10, the current page is index 4, so start is 3 and end is 8.
			if(firstRecno > stepSize*2){
				start=(firstRecno-(2*stepSize)-1)/stepSize+1;
				end=start+numJumps;
			}
			else{
				start=0;
				end=numJumps;
			}
			int CurrOnBoundary=1;
			if(firstRecno > 0){
				// Snaps the current record down to the start of its page, so 45 becomes 41. That
				// lets it match a generated jump value.
				CurrOnBoundary=(firstRecno-1)/stepSize*stepSize+1;
			}
		
			if(ticks > 1){
				// If the window would run past the last page, it is pulled back so it ends at
				// ticks. The "..." separator is only used when there are more than numJumps pages.
				if(ticks > numJumps){
					if(end >= ticks){
						start=ticks-(numJumps+1);
						end=ticks;
					}
					moreticks="...";
				}
				else if(end >= ticks){
					start=ticks-(numJumps+1);
					if(start < 0){
						start = 0;
					}
					end=ticks;
				}
				// Indexes run from start to end inclusive. Index end may equal ticks, which would
				// point past the results; the jump <= postings test drops that one. For 35
				// postings the loop yields 1, 11, 21 and 31, and 41 is skipped.
				for(int i=start; i <= end; i++){
					jump=(i)*(stepSize)+1;
					// The current page is shown as plain text unless "currentishot" is set. In
					// that case it is linked like any other page.
					if(CurrOnBoundary == jump && !currentIsHot){
						//part of jump list, but not a link
						jumpbar.append(" "+jump+"\n ");
					}
					else if(jump <= postings){
						jumpbar.append("\n<a href=\"&StyleTable.defaults.FetchCommand;?"+
							sessionId+":recno="+jump+
							":next="+nextPage+":bad="+badPage+
							":entitytoprecno="+jump+":entitycurrecno="+jump+
							":resultset="+resultSet+
							":numrecs="+displaynumrecs+
							":format="+format+ fmtclass + this.dbnameparm +"\" "+
							"TITLE=\""+jump+" through "+
 							(((jump+stepSize-1)>postings)?postings:(jump+stepSize-1))+
 							"\">"+jump+"</a> ");
					}
				}
				
				// The last-page shortcut depends on the gap after the window. If the loop already
				// reached the last page, nothing is added. A gap of one page adds just that page,
				// a gap of two adds both pages, and a larger gap adds "..." and the last page.
				if(ticks > numJumps){
					if(ticks == end){
						lastpage="";
					}
					else if(ticks==(end+1)){
						lastpage="";
					}
					else if(ticks == (end + 2)){
						lastpage="\n<a href=\"&StyleTable.defaults.FetchCommand;?"+
							sessionId+":recno="+lastjump+
							":next="+nextPage+":bad="+badPage+
							":entitytoprecno="+lastjump+":entitycurrecno="+lastjump+
							":resultset="+resultSet+
							":numrecs="+displaynumrecs+
							":format="+format+ fmtclass + this.dbnameparm +"\" "+
							"TITLE=\""+lastjump+" through "+postings+"\">"+lastjump+"</a> ";
					}
					else if(ticks == (end + 3)){
						// nlastjump is the first record of the second-to-last page. For the
						// 95-posting example it is 81, and its title reads "81 through 90".
						int nlastjump=lastjump-(stepSize);
						lastpage="\n<a href=\"&StyleTable.defaults.FetchCommand;?"+
							sessionId+":recno="+nlastjump+
							":next="+nextPage+":bad="+badPage+
							":entitytoprecno="+nlastjump+":entitycurrecno="+nlastjump+
							":resultset="+resultSet+
							":numrecs="+displaynumrecs+
							":format="+format+ fmtclass + this.dbnameparm +"\" "+
							"TITLE=\""+nlastjump+" through "+(lastjump-1)+"\">"+nlastjump+"</a> "+
							
							"<a href=\"&StyleTable.defaults.FetchCommand;?"+
							sessionId+":recno="+lastjump+
							":next="+nextPage+":bad="+badPage+
							":entitytoprecno="+lastjump+":entitycurrecno="+lastjump+
							":resultset="+resultSet+
							":numrecs="+displaynumrecs+
							":format="+format+ fmtclass + this.dbnameparm +"\" "+
							"TITLE=\""+lastjump+" through "+postings+"\">"+lastjump+"</a> ";
					}							
					else{
						lastpage=moreticks + "\n<a href=\"&StyleTable.defaults.FetchCommand;?"+
							sessionId+":recno="+lastjump+
							":next="+nextPage+":bad="+badPage+
							":entitytoprecno="+lastjump+":entitycurrecno="+lastjump+
							":resultset="+resultSet+
							":numrecs="+displaynumrecs+
							":format="+format+ fmtclass + this.dbnameparm +"\" "+
							"TITLE=\""+lastjump+" through "+postings+"\">"+lastjump+"</a> ";
					}
				}
				// The first-page shortcut mirrors the last-page one. If start is 1, only page 1 is
				// missing, so it is added. If start is 2, pages 1 and 11 (for step 10) are added.
				// A later start adds page 1 followed by "...".
				if(start > 0){
					if(start == 1){
						firstpage="\n<a href=\"&StyleTable.defaults.FetchCommand;?"+
							sessionId+":recno=1"+
							":next="+nextPage+":bad="+badPage+
							":entitytoprecno=1:entitycurrecno=1"+
							":resultset="+resultSet+
							":numrecs="+displaynumrecs+
							":format="+format+ fmtclass + this.dbnameparm +"\" "+
							"TITLE=\"1 through "+stepSize+"\">1</a> ";
					}
					else if(start == 2){
						int nfirstpage = stepSize+1;
						
						firstpage="\n<a href=\"&StyleTable.defaults.FetchCommand;?"+
							sessionId+":recno=1"+
							":next="+nextPage+":bad="+badPage+
							":entitytoprecno=1:entitycurrecno=1"+
							":resultset="+resultSet+
							":numrecs="+displaynumrecs+
							":format="+format+ fmtclass + this.dbnameparm +"\" "+
							"TITLE=\"1 through "+stepSize+"\">1</a> "+
							
							"\n<a href=\"&StyleTable.defaults.FetchCommand;?"+
							sessionId+":recno="+nfirstpage+
							":next="+nextPage+":bad="+badPage+
							":entitytoprecno="+nfirstpage+":entitycurrecno="+nfirstpage+
							":resultset="+resultSet+
							":numrecs="+displaynumrecs+
							":format="+format+ fmtclass + this.dbnameparm +"\" "+
							"TITLE=\""+nfirstpage+" through "+(nfirstpage+stepSize-1)+"\">"+nfirstpage+"</a> ";
					}
					else{
						firstpage="\n<a href=\"&StyleTable.defaults.FetchCommand;?"+
							sessionId+":recno=1"+
							":next="+nextPage+":bad="+badPage+
							":entitytoprecno=1:entitycurrecno=1"+
							":resultset="+resultSet+
							":numrecs="+displaynumrecs+
							":format="+format+ fmtclass + this.dbnameparm +"\" "+
							"TITLE=\"1 through "+stepSize+"\">1</a> "+moreticks;
																		
					}
				}
			}
			// The start marker is only written when a bar is built. The end marker after the
			// if/else is always written.
			tmpStr.append("\n<!-- Dynamically Generated by "+name+" (start)-->");
			tmpStr.append("\n");
			tmpStr.append(jumpbarlabel);
			tmpStr.append(textFont);
			tmpStr.append(firstpage);
			tmpStr.append(jumpbar.toString());
			tmpStr.append(lastpage);
			tmpStr.append("</font>");
		}
		else {
			// With a single page of results there is nothing to jump to, so only a non-breaking
			// space takes the gadget's place.
			tmpStr.append("&nbsp;");
		}
		
		tmpStr.append("\n<!-- Dynamically Generated by "+name+" (end)-->" );
		return(tmpStr.toString());
	}
	
	public String toString(){
		return myName+" (Dynamic Object Gadget)";
	}

	/**
	 * Percent-encodes characters that would end or break an
	 * HTML attribute value inside a link.
	 */
	private static String escapeLinkValue(String value){
		// Null passes through unchanged, so callers concatenating the result would print "null".
		if(value == null){
			return null;
		}
		// Only the four characters that can close or open an attribute or tag are replaced. For
		// example, a"b becomes a%22b, and all other characters are copied as they are.
		StringBuffer sb = new StringBuffer(value.length());
		for(int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			switch(c){
				case '"': sb.append("%22"); break;
				case '\'': sb.append("%27"); break;
				case '<': sb.append("%3C"); break;
				case '>': sb.append("%3E"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}

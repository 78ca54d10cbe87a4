/*
 * Builds an HTML fragment that shows "Page X of N" for the current image of a record and, when
 * there are several images, a row of page links. The user state supplies the record number, the
 * current item index, the result set, the session context and the database name. These are used to
 * fetch an ImageInfo whose count gives the page total. A window of numbered links around the
 * current page is built first, then optional links to the first and last pages, and then
 * everything is concatenated into table rows.
 */
package ORG.fenrotra.gadgets.obi;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.GadgetBuilder;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.webz.ImageInfo;
import ORG.fenrotra.webz.ZUserData;

import java.util.Hashtable;

public class ImageJumpbar implements GadgetBuilder {
      
    /**
     * Returns "Error" when no image info is found or no record number is stored. Otherwise it
     * returns the markup, bracketed by HTML comments carrying the gadget name.
     */
    public String buildit (RequestManager rMngr, String name) {		
	UserStateObject user	= rMngr.user;
	StyleTable style	= (StyleTable)user.get("StyleTable");  
	DataPairs widgets	= rMngr.action.widgets;
	ZUserData zUser = ZUserData.get(user);
	Hashtable gadgetInfo = (Hashtable)style.get(name);
	String firstpage = "";
	String lastpage = "";
	String moreticks = "";
	String textFont = null;
	int j,ticks,end,start,
	    postings, firstRecno, nticks, lastjump, jump,
	    numrecs, nlastjump;

	String resultset	= (String)user.get("imgresultset");	// the record's result set, as ImageDisplay
	String sessionId	= (String) user.get("context");
	String dbname	= (String) user.get("displaydbname");
	int numJumps = 5;
	StringBuffer buffer	= new StringBuffer();
	StringBuffer jumpbar	= new StringBuffer();
	// A missing "imgrec" gives -1, which sends the method down the "Error" path further on.
	int recno		= user.getInt("imgrec", -1);
	// The raw string form of the record number is put unchanged into every link as entityimgrec.
	String recordNumber	= (String)user.get("imgrec");
	int itemno		= user.getInt("itemno", 0);
	String itemNumber	= (String)user.get("itemno");
	int thumbno = 0;	
	String thumbNumber = widgets.get("thumbno");

	nticks = ticks = postings = 0;
	lastjump = jump = 0;
	// With numrecs fixed at 1, CurrOnBoundary below always works out to firstRecno.
	numrecs  = 1;
	ImageInfo images = zUser.getImageInfo(dbname, resultset, recno);
	DataPairs info   = null;

	// "itemno" is zero-based, and the +1 in the else branch turns it into the 1-based page number
	// shown and compared against.
	firstRecno = user.getInt("itemno", 0);

	if ((images == null) || (recno == -1)) {
	    return "Error";
	} else {
	    firstRecno +=1;
	    // font not necessarily in the layout config
	    if (gadgetInfo != null) {
		textFont = (String)gadgetInfo.get("font");	
	    }
	    if (textFont == null) {
		textFont = "&StyleTable.fonts.JumpBar;";
	    }
        
	    postings = images.count;
        
	    if (postings > 1) {
		ticks  = postings;
		nticks = postings; 
		lastjump = postings;
		    
		// The window starts two places before the current page's zero-based index. For example,
		// with page 10 the window is start=8, end=13.
		if (firstRecno > 2) {
		    start = firstRecno - 2;
		    end   = start + numJumps;
		} else  {
		    start = 0;
		    end   = numJumps;
		}

		// jumpbar variable assignments
		int CurrOnBoundary;
		if (firstRecno>0) {
		    // Example: firstRecno=10 gives ((9/1)*1)+1 = 10, so the current page is printed as
		    // plain text rather than a link.
		    CurrOnBoundary = (((firstRecno - 1)/numrecs) * numrecs)+1;
		}
		else {
		    CurrOnBoundary = 1;
		}
        
		if (ticks > 1 ) {
		    //                 two cases  > jumps
		    //                           <= jumps
        
		    if (ticks > numJumps) {
			// The window is pulled back to end at the last page. For example, with 20 images and
			// page 20, start=18 and end=23 become start=14 and end=20.
			if (end >= ticks) {
			    start = ticks - (numJumps + 1);
			    end   = ticks;
			}
			moreticks = "...";
		    } else {
			// When ticks is at most numJumps, end (at least 5) is always >= ticks, so the window
			// becomes 0..ticks.
			if (end >= ticks) {
			    start = ticks - (numJumps + 1);
			    if (start < 0) start = 0;
			    end = ticks;
			}
		    }
                
		    // The loop is inclusive, so jump runs from start+1 to end+1. Any jump past postings,
		    // such as 21 of 20, is dropped by the second test.
		    for (j = start; j<= end; j++) {
			jump = j + 1;
			if (CurrOnBoundary == jump ) {
			    jumpbar.append(" " + jump + "\n ");
			} else if ( jump <= postings) {
			    jumpbar.append("\n" +
					   "<a href=\"&StyleTable.DEFAULTS.NAMESPACE;"+
					   "&StyleTable.pages.images;?" +
					   sessionId + ":" +
					   "entityitemno=" + (jump -1) +
					   ":entityimgrec="+ recordNumber + "\">" +
					   jump + "</a> ");
			}
		    }

		    /*---------------------------------*/
		    /* Links after the jumpbar         */
		    /*---------------------------------*/
		    if (ticks > numJumps) {
			//                  last is to far down the list to print any more 
			if (ticks == end){
			    // When ticks equals end or end+1, the loop has already reached the last page, so
			    // no trailing link is needed.
			    lastpage = "";
			//                  one after end
			} else if (ticks == (end + 1)) {
			    lastpage = "";
			//                two after end
			} else if (ticks == (end +2)) {
			    // Exactly one page lies beyond the loop, so it is linked directly without "...".
			    lastpage = "\n<a href=\"&StyleTable.DEFAULTS.NAMESPACE;" +
				"&StyleTable.pages.images;?" +
				sessionId + ":" +
				"entityitemno=" + (lastjump - 1) +
				":entityimgrec="+ recordNumber + "\">"+
				lastjump +  "</a> ";
			//                Three after end
			} else if (ticks == (end +3)) {
			    // Two pages lie beyond the loop, so both are linked. nlastjump is the second to
			    // last page.
			    nlastjump = lastjump - 1;
			    lastpage  =  "\n<a href=\"&StyleTable.DEFAULTS.NAMESPACE;" +
				"&StyleTable.pages.images;?"+
				sessionId + ":" +
				"entityitemno=" + (nlastjump - 1) +
				":entityimgrec="+recordNumber  + "\">"+nlastjump+
				"</a> "+
				"\n<a href=\"&StyleTable.DEFAULTS.NAMESPACE;"+
				"&StyleTable.pages.images;?"+
				sessionId + ":" + ":entityitemno=" + (lastjump - 1) +
				":entityimgrec="+recordNumber  + "\">"+lastjump+
				"</a> ";
			//                more than 3 after end
			} else {
			    // More pages are hidden, so "..." goes before the link to the last page. For
			    // example, with 20 images and the window 9..14, the output ends "... 20".
			    lastpage  =  moreticks +
				"\n<a href=\"&StyleTable.DEFAULTS.NAMESPACE;" +
				"&StyleTable.pages.images;?" +
				sessionId + ":" +
				"entityitemno=" + (lastjump - 1) +
				":entityimgrec="+ recordNumber  + "\">" +
				lastjump + "</a> ";
			}
		    }
		    /*---------------------------------*/
		    /*    END                          */
		    /*---------------------------------*/
        
		    /*---------------------------------------*/
		    /* Links before the jumpbar              */
		    /*---------------------------------------*/
        
		    if (start > 0)
			{
			    //                    if we are only missing one page
			    //                    print that page without space
			    if ( start == 1){
				// Only page 1 falls before the window, which starts at page 2, so it is linked
				// with no ellipsis.
				firstpage = "\n<a href=\"&StyleTable.DEFAULTS.NAMESPACE;"+
				    "&StyleTable.pages.images;?" +
				    sessionId + ":" + "entityitemno=0" +
				    ":entityimgrec="+ recordNumber  + "\"> 1 </a> ";
			//                check for two missing
			    } else if( start == 2){
				firstpage = "\n<a href=\"&StyleTable.DEFAULTS.NAMESPACE;"+
				    "&StyleTable.pages.images;?" + 
				    sessionId + ":" + 
				    ":entityitemno=0" +
				    ":entityimgrec="+ recordNumber + "\">"+ 
				    "1</a> "+
				    "\n<a href=\"&StyleTable.DEFAULTS.NAMESPACE;"+
				    "&StyleTable.pages.images;?" +
				    sessionId + ":" +
				    ":entityitemno=1" +
				    ":entityimgrec="+ recordNumber  + "\">"+ 
				    "2</a> ";
			//               more than two missing
			    } else{
				// Three or more pages are hidden before the window, so page 1 is followed by
				// moreticks. This branch is only reached when ticks > numJumps, so moreticks is
				// "..." here.
				firstpage = "\n<a href=\"&StyleTable.DEFAULTS.NAMESPACE;"+
				    "&StyleTable.pages.images;?" + 
				    sessionId + ":" + 
				    ":entityitemno=0" +
				    ":entityimgrec="+ recordNumber + "\">"+ 
				    "1</a> "+
				    moreticks;
			    }
			}
		}
	    }
	    /*---------------------------------*/
	    /*    END                          */
	    /*---------------------------------*/

	    buffer.append("\n<!-- Dynamically Generated by "+ name + " (start)-->\n");
	    // The page label row is always emitted. Its font is the gadget's configured font, or the
	    // StyleTable default.
	    buffer.append("<tr><td align=\"left\">");
	    buffer.append(textFont);
	    buffer.append("&LangTable.textlabels.Page; ");  // page
	    buffer.append(firstRecno);
	    buffer.append(" &LangTable.textlabels.of; "); // of
	    buffer.append(images.count);
	    buffer.append("</font>");
	    buffer.append("</td></tr>\n");

	    // The jump row appears only when there is more than one image, which matches the condition
	    // under which firstpage, jumpbar and lastpage were filled.
	    if (postings > 1 ) {
		buffer.append("<tr><td>");
		buffer.append("\n&StyleTable.fonts.jumpbar;Jump to:&nbsp;</font>");
		buffer.append(textFont);
		buffer.append(firstpage);
		buffer.append(jumpbar.toString());
		buffer.append(lastpage);
		buffer.append("</font>");
		buffer.append("</td></tr>");
	    }

	    buffer.append("\n<!-- Dynamically Generated by " + name + " (end)-->\n");
	    return buffer.toString();
	}
    }
   
    /**
     * This fixed label identifies the gadget by name.
     */
    public String toString() {
	return "ImageJumpbar (Dynamic Gadget Object)";
    }
  
}

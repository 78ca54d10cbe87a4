/*
 * Builds an HTML fragment of table rows for one record's images. The first row shows which image
 * is on screen ("Page X of N"). When the record holds more than one image, a second row lists
 * numbered links to the others. buildit reads the record number, current item and session from the
 * user state and fetches the image list through ZUserData. It then picks a window of page numbers
 * around the current page and adds first-page and last-page links around that window, with "..."
 * where pages are skipped. Each link carries the session id, a zero-based item index and the
 * record number.
 */
package ORG.fenrotra.gadgets;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.GadgetBuilder;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.webz.ImageInfo;
import ORG.fenrotra.webz.ZUserData;

import java.util.Hashtable;

public class ImageJumpbar
  implements GadgetBuilder
{

  public ImageJumpbar()
  {
  }

  /**
   * Returns "Error" when no image list is found or recno is -1. Otherwise it returns the markup
   * wrapped in start and end HTML comments that name the gadget.
   */
  public String buildit(RequestManager rMngr, String name)
  {
    UserStateObject user = rMngr.user;
    StyleTable style = (StyleTable) user.get("StyleTable");
    DataPairs widgets = rMngr.action.widgets; 
    ZUserData zUser = ZUserData.get(user );
    Hashtable gadgetInfo  = (Hashtable)style.get(name);
    String firstpage  = "";
    String lastpage   = "";
    String moreticks  = "";
    String textFont   = null;
    String resultset  = (String) user.get("imgresultset");    // the record's result set, as ImageDisplay
    String sessionId  = (String) user.get("context");
    String dbname     = (String) user.get("displaydbname");
    StringBuffer buffer   = new StringBuffer();
    StringBuffer jumpbar  = new StringBuffer();
    // recno defaults to -1 so that a missing imgrec is caught by the check below; recordNumber
    // keeps the raw string for use in the links.
    int recno = user.getInt( "imgrec" , -1);
    String recordNumber = (String) user.get("imgrec");
    int itemno = user.getInt("itemno", 0);
    String itemNumber = (String)user.get("itemno");
    int thumbno = 0;
    String thumbNumber = widgets.get("thumbno"); 

    ImageInfo images = zUser.getImageInfo(dbname,resultset, recno);
    DataPairs info = null;

    int firstRecno = user.getInt("itemno",0);
    int numJumps = 5;
    int postings = 0;
    int ticks = 0;
    int nticks = 0;
    int lastjump = 0;
    int jump = 0;
    int numrecs = 1;

    if (images == null || recno == -1)
      return "Error";

    // itemno is zero-based, so adding one gives the 1-based page number that is shown to the user
    // and compared with the jump numbers.
    firstRecno++;

    // get fonts
    if (gadgetInfo != null)
      textFont = (String)gadgetInfo.get("font");
    // Falls back to a style table entity when the gadget's entry has no font.
    if (textFont == null)
      textFont = "&StyleTable.fonts.JumpBar;";
    postings = images.count;
    
    // assemble the jumpbar bits
    if (postings > 1) 
    {
      int start = 0;   // initial jump to show
      int end = 0;     // last jump to show
      int CurrOnBoundary = 0; // current record on start of frame boundary
 
      ticks = postings;
      nticks = ticks;
      lastjump = ticks;
 
      // which ticks to draw ?
      if (firstRecno > 2)
      {
        // The window starts two pages before the current one. On page 10 of 20, start is 8 and end
        // is 13, so the loop below shows pages 9 to 14.
        start = firstRecno - 2;
        end   = start + numJumps;
      }
      else
      {
        start = 0;
        end   = numJumps; 
      }
 
      // With numrecs at 1 this equals firstRecno, the page that is drawn as plain text rather than
      // as a link.
      if (firstRecno > 0)
        CurrOnBoundary = (firstRecno - 1) / numrecs * numrecs + 1;
      else
        CurrOnBoundary = 1;;
 
      if (ticks > 1)
      {
        if (ticks > numJumps)
        {
          // Near the end, the window is shifted so that it finishes at the last page. With 20
          // pages on page 19, start becomes 14 and end 20, so pages 15 to 20 are shown.
          if (end >= ticks) {
             start = ticks - (numJumps + 1);
             end = ticks;
          }
          moreticks = "...";
        }
        else
        {
          // With five pages or fewer, the whole set is shown from page 1, and start is clamped at
          // zero.
          if (end >= ticks)  {
            start = ticks - (numJumps + 1);
              if (start < 0) start = 0;
              end = ticks;
          }
        }
        // draw the ticks
        for (int i = start; i <= end; i++)
        {
           // jump is 1-based, and each link uses jump - 1 because entityitemno is zero-based.
           jump = i+1;
           if ( CurrOnBoundary == (jump) )
           {
             jumpbar.append( new StringBuilder(" ").append(jump).append("\n ").toString() );
           }
           else
           {
            // Because end can equal ticks, the loop can reach jump ticks+1; this check drops that
            // page, which lies past the end.
            if (jump <= postings)
            {
              jumpbar.append("\n<a href=\"");
              jumpbar.append("&StyleTable.DEFAULTS.NAMESPACE;&StyleTable.pages.images;?");
              jumpbar.append(sessionId);
              jumpbar.append(":");
              jumpbar.append("entityitemno=");
              jumpbar.append(jump - 1);
              jumpbar.append(":entityimgrec=");
              jumpbar.append(recordNumber);
              jumpbar.append("\">");
              jumpbar.append(jump);
              jumpbar.append("</a> ");
            }
          }
        }
 
        // last page could be counted in either the tick list or moreticks
        if (ticks > numJumps) 
        { 
           // The loop's highest page is end+1, so when ticks is end or end+1 the last page is
           // already shown. At end+2 or end+3, the one or two missing pages are linked directly;
           // beyond that, "..." stands for the gap. For page 10 of 20 (end 13) this yields "...
           // 20".
           if (ticks == end) 
             lastpage = ""; 
           else if (ticks == (end+1) ) 
             lastpage = ""; 
           else if (ticks == (end+2) ) 
           { 
             lastpage = "\n<a href=\"" + 
             "&StyleTable.DEFAULTS.NAMESPACE;&StyleTable.pages.images;?"
              + sessionId + ":" + "entityitemno=" + (lastjump - 1) + ":entityimgrec=" + recordNumber + "\">" +
              lastjump + "</a> "; 
           } 
           else if (ticks == (end+3) ) 
           { 
             int nlastjump = lastjump - 1; 
             lastpage = "\n<a href=\"" + 
             "&StyleTable.DEFAULTS.NAMESPACE;&StyleTable.pages.images;?"
             + sessionId + ":" + "entityitemno=" + (nlastjump - 1) + ":entityimgrec=" + recordNumber + "\">" +
              nlastjump + "</a> " +
              "\n<a href=\"" + 
             "&StyleTable.DEFAULTS.NAMESPACE;&StyleTable.pages.images;?"
             + sessionId + ":" + "entityitemno=" + (lastjump - 1) + ":entityimgrec=" + recordNumber + "\">" +
              lastjump + "</a> "; 
           } 
           else
           { 
             lastpage = moreticks + "\n<a href=\"" + 
            "&StyleTable.DEFAULTS.NAMESPACE;&StyleTable.pages.images;?" + 
            sessionId + ":" + "entityitemno=" + 
            String.valueOf(lastjump - 1) + ":entityimgrec=" + recordNumber + "\">" +
            String.valueOf(lastjump) + "</a> "; 
           } 
        }
 
        // add the first page links
        if (start > 0)
        { 
          // This mirrors the tail handling. The loop begins at page start+1, so a start of 1 or 2
          // means one or two leading pages are linked here; a larger start gives page 1 followed
          // by "...".
          if (start == 1)   
            firstpage = "\n<a href=\"" +
            "&StyleTable.DEFAULTS.NAMESPACE;&StyleTable.pages.images;?" +
            sessionId + ":" + 
            "entityitemno=0:entityimgrec=" +
            recordNumber + "\"> 1 </a> "; 
          else if (start == 2)
          {   
            firstpage = "\n<a href=\"" +
            "&StyleTable.DEFAULTS.NAMESPACE;&StyleTable.pages.images;?" +
            sessionId + ":" + "entityitemno=" + "0:entityimgrec=" +  
            recordNumber + "\">1</a> " +
            "\n<a href=\"" +
            "&StyleTable.DEFAULTS.NAMESPACE;&StyleTable.pages.images;?" +
            sessionId + ":" + "entityitemno=" + "1:entityimgrec=" +
             recordNumber + "\">2</a> "; 
          }
          else
          {   
            firstpage = "\n<a href=\"" +
            "&StyleTable.DEFAULTS.NAMESPACE;&StyleTable.pages.images;?" +
            sessionId + ":" + "entityitemno=" + "0:entityimgrec=" +  
            recordNumber + "\">1</a> " +
            moreticks;
          } 
        } // handle extra ticks in the front
      } // (ticks > 1) 
    } // (postings > 1)

    // assemble and return the answer
    buffer.append( new StringBuilder("\n<!-- Dynamically Generated by ").append(name).append(" (start)-->\n").toString() );

    // The "Page X of N" row is always emitted; the jump row follows only when there is more than
    // one image.
    buffer.append("<tr><td align=\"left\">");   
    buffer.append(textFont);   
    buffer.append("Page ");
    buffer.append(firstRecno);
    buffer.append(" of ");
    buffer.append(images.count);
    buffer.append("</font>");
    buffer.append("</td></tr>\n");

    if (postings > 1)
    {
      buffer.append("<tr><td>");
      buffer.append("\n&StyleTable.fonts.jumpbar;Jump to:&nbsp;</font>");
      buffer.append(textFont);   
      buffer.append(firstpage);   
      buffer.append(jumpbar.toString());   
      buffer.append(lastpage);   
      buffer.append("</font>");    
      buffer.append("</td></tr>");
     }

    buffer.append(new StringBuilder("\n<!-- Dynamically Generated by ").append(name).append(" (end)-->\n").toString() );
    return buffer.toString();
    }

  public String toString()
  { return "ImageJumpbar (Dynamic Gadget Object)"; }

}

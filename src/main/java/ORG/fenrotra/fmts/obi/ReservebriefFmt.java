/*
 * Builds the brief result list for reserve records as an HTML table, two rows per record. doFormat
 * checks its inputs, lets the superclass set up, then numbers each record from toprecno onward and
 * appends its rows. formatRecord first makes sure an ImageInfo for the record is cached for the
 * user. If none is cached, it builds one from the record's image elements plus a summary of title,
 * author and course. It then writes a bookmark cell, the number and title, an image-display link,
 * a link to the full record, and a small table of author, faculty and unique id.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.WebZFormatter;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.webz.ImageInfo;
import ORG.fenrotra.webz.ZUserData;

import java.util.Enumeration;
import java.util.Vector;

public class ReservebriefFmt extends WebZFormatter {
//========================================================================
// doFormat
//========================================================================
public String doFormat(Object userObject, Vector records)
{
   DataDir rec = null;
   String method="ReservebriefFmt.doFormat()";
   // Both arguments are required; the message is logged only when a user object exists to log
   // through.
   if(userObject==null || records==null){
       if(userObject!=null)
           ((UserStateObject)userObject).out.println(method, "Could not Format records because records are NULL.");
       return null;
   }
   // The inherited fields used below, such as user, tempRecords, fmtUtil, j and toprecno, are read
   // only after this call.
   super.doFormat(userObject, records);

      user.out.println(1, "ReservebriefFmt.doFormat", "Start");
      tempRecords.append("<table border=\"0\" cellspacing=\"0\">");
      Enumeration e=records.elements();
      while(e.hasMoreElements()){
        rec=(DataDir) e.nextElement();
        // Each record's number is toprecno plus the inherited counter j: with toprecno 11 and j
        // starting at 0, three records become 11, 12 and 13.
        tempRecords.append(formatRecord(rec, toprecno+j));
        fmtUtil.reset();
        j++;
      }
      tempRecords.append("\n</table>");
      user.out.println(1, "ReservebriefFmt.doFormat", "Done");
      return tempRecords.toString();
   }
//========================================================================
// formatRecord
//========================================================================
      private final String formatRecord(DataDir dir, int recordNumber)
      {
           String displaydb =(String) user.get("displaydbname");
         ZUserData zUser = ZUserData.get(user);
         ImageInfo images=null;
         // Path to the record's image elements, handed to ImageInfo when nothing is cached yet.
         String pathToImages="5/1/3/*";
         DataPairs info=null;
          if(user.out.traceOn(8))user.out.println("Input brief record "+recordNumber+
                            " :\n"+dir);

         // The lookup key is display database, result set and record number; a hit skips building
         // the summary below.
         images=zUser.getImageInfo(displaydb,  // -current Display DB
                                  resultset,    // current resultset
                                  recordNumber);// current record
            if (images==null){
               info=new DataPairs();
               info.addElement("recordNumber", String.valueOf(recordNumber));
               info.addElement("dbname", displaydb);
               info.addElement("longDBName", (String)user.get("displaylongdbname"));
               info.addElement("Title",fmtUtil.getFormattedFields(dir, "2/8") );
               StringBuffer recordinfo = new StringBuffer();
               // The summary joins title, author and course with "; " and skips any that are
               // missing; for example, title "Intro" and course "BIO 101" with no author give
               // "Intro; BIO 101".
               String tmp = fmtUtil.getFormattedFields(dir, "2/8");
                        if (tmp!=null)
                           recordinfo.append(tmp);

                  tmp = fmtUtil.getFormattedFields(dir, "2/6");
                  if (tmp!=null){
                     if (recordinfo.length()>0) recordinfo.append("; ");
                        recordinfo.append(tmp);
                  }

                  tmp = fmtUtil.getFormattedFields(dir, "2/21/22");
                  if (tmp!=null){
                     if (recordinfo.length()>0) recordinfo.append("; ");
                        recordinfo.append(tmp);
                  }

                  // The font opener and closing tag are added only when some part was found, so an
                  // empty summary leaves RecordInfo unset.
                  if (recordinfo.length()>0){
                     recordinfo.insert(0, "&StyleTable.fonts.imageRecordinfo;");
                     recordinfo.append("</font>");
                     info.addElement("RecordInfo", recordinfo.toString());
                  }

               images=new ImageInfo(dir, pathToImages, info);
               // Saved under the result set, so later displays of the same record find it through
               // getImageInfo.
               zUser.saveImageInfo(resultset, images);
            }

           fmtUtil.addText("\n\n<tr>\n<td align=\"right\" width=\"56\">");
           // The first row holds the bookmark cell, the record number and the title.
           addBookMark(recordNumber,
                       "&StyleTable.pages.bookmarkFromBrief;");
           fmtUtil.addText("</td>\n");

           fmtUtil.addText("<td align=\"left\">"+defaultTextFont);
           fmtUtil.addText(String.valueOf(recordNumber)+".</font></td>");
           fmtUtil.addText("\n<td align=\"left\">");
           fmtUtil.addFields(defaultTextFont, "</font></td>",
                             dir, "2/8"); // title
            fmtUtil.addText("\n</tr>");

           fmtUtil.addText("\n\n<tr><td valign=\"top\" align=\"right\" width=\"56\">");

           // Colon-separated entity parameters embedded in the image-display URL: item 0 of image
           // record recordNumber.
           String otherInfo="entityitemno=0:entityimgrec="+recordNumber;
           String linkData="\n<img src=\"/images/image3.gif\" alt=\"image 1\" border=\"0\">";

 fmtUtil.addText("\n<a href=\"/WebZ/&StyleTable.pages.imageDisplay;:"
                           +otherInfo+":"+context+"\" "
                           + "&StyleTable.targets.imageDisplay;>"
                           + linkData+"</a> ");

 otherInfo=":entitytoprecno="+recordNumber+":entitycurrecno="+recordNumber;
	   linkData="<img src=\"/images/text3.gif\" border=\"0\" alt=\"Citation\">";
	   // The full-record link uses the citation icon set on the line above as its visible content.
	   fmtUtil.FetchHotLink("/WebZ/FETCH",recordNumber,resultset,
                                "F", null,
                                "&StyleTable.pages.fullDisplay;",
                                "&StyleTable.pages.badFetch;",
                                context, otherInfo, null,linkData);
           fmtUtil.addText("</td>");


           fmtUtil.addText("\n<td valign=\"top\"> </td><td valign=\"top\">");

           fmtUtil.addText("<table border=\"0\" cellspacing=\"0\"><tr>");
           fmtUtil.addText("\n<td align=\"left\">"+smallTextFont);
           fmtUtil.addFields("<i>Author:</i> ", "; ", " ", dir, "2/6");
           fmtUtil.addText("</font></td>");

           fmtUtil.addText("\n<td align=\"left\">"+smallTextFont);
           fmtUtil.addFields("<i>Faculty:</i> ", "; ", " ", dir, "2/23/24");
           fmtUtil.addText("</font></td>");

           fmtUtil.addText("\n</tr>\n\n\n<tr>");
           fmtUtil.addText("\n<td align=\"left\">"+smallTextFont);
           fmtUtil.addFields("<i>Unique Id:</i> ", "; ", "</font><br>&nbsp;</td>", dir, "1/7");
           fmtUtil.addText("<td></td>\n</tr></table></td></tr>\n");
      return fmtUtil.toString();

 }
}

/*
 * Shows a page of records in full form in one table, numbered from toprecno. doFormat sets its own
 * label markup after init, formats each record, then stores the next record number as currecno.
 * formatRecord caches an ImageInfo titled from the course element if none is cached. It then
 * writes a number-and-name row with a bookmark when a name exists, an image-display link, and the
 * shared labeled fields from ReservefullFmt.formatTags.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.webz.ImageInfo;
import ORG.fenrotra.webz.ZUserData;

import java.util.Vector;

public class ReservemultiFullFmt
 extends ReservefullFmt
{

//========================================================================
// doFormat
//========================================================================

public String doFormat(Object userObject, Vector  records)
{
    String method="ReservemultiFullFmt.doFormat()";
    // Calling init rather than ReservefullFmt.doFormat skips the parent's labels and table; the
    // strings set below take their place.
    if(super.init(userObject, records)==null)return null;
    user.out.println(1, method, "Enter method.");

  begLabel="\n<tr><td>&nbsp;</td>\n<th valign=\"top\" align=\"left\">"+defaultTextFont+"<i>";
  endLabel="</i></font></th>\n<td valign=\"top\" align=\"left\">"+defaultTextFont;
  trailer="</td></tr>\n";
  tempRecords.append("<table border=\"0\">");
  j=0;
  while(j<records.size()) {
    tempRecords.append(formatRecord((DataDir)records.elementAt(j), toprecno+j));
    fmtUtil.reset();

   j++;
  }

  tempRecords.append("</table>");
  // One past the last record shown: toprecno 11 with 10 records stores 21.
  user.put("currecno", toprecno+j);
  user.out.println(1, method, "Exit method.");
  return tempRecords.toString();


}

//========================================================================
// formatRecord
//========================================================================
  private final String formatRecord(DataDir dir, int recordNumber)
  {
    String linkData=null;
    String otherInfo=null;


    ImageInfo images=null;
        String displaydb =(String) user.get("displaydbname");
    ZUserData zUser = ZUserData.get(user);
    DataPairs info=null;





 if(user.out.traceOn(64)){
           user.out.println("Input Archive Dir:\n"+dir);
 }

  images=zUser.getImageInfo(displaydb,  // -current Display DB
                                  resultset,    // current resultset
                                  recordNumber);// current record
              if (images==null){
                 info=new DataPairs();
                 info.addElement("recordNumber", String.valueOf(recordNumber));
                 info.addElement("dbname", displaydb);
                 info.addElement("longDBName", (String)user.get("displaylongdbname"));
         // The cached title comes from 2/21 here, where the other formatters use 2/8.
         info.addElement("Title",fmtUtil.getFormattedFields(dir, "2/21") );
         images=new ImageInfo(dir, pathToImages, info);
         zUser.saveImageInfo(resultset, images);
      }
          if(user.out.traceOn(8)){
         user.out.println("ImageInfo: \n"+images);
     }
      user.put("numimages", images.count);
          // Without a name field, no bookmark or number row is written, but the image link and the
          // other fields still are.
          if (fmtUtil.fieldsExist(dir,"2/8")){
                 fmtUtil.addText("<tr><td valign=\"top\" align=\"left\">");
             addBookMark(recordNumber, "&StyleTable.pages.bookmarkFromBrief;");
             fmtUtil.addText("</td><th align=\"left\">");
         fmtUtil.addText(defaultTextFont);
         fmtUtil.addText(String.valueOf(recordNumber));
                 // endLabel closes the header and opens the value cell, so record 3 shows "3.
                 // Name:" followed by its value.
                 fmtUtil.addFields(". <i>Name:"+endLabel, trailer, dir, "2/8");
          }

        fmtUtil.addText("\n<tr><td>");

    otherInfo="entityitemno=0:entityimgrec="+recordNumber;
    linkData="\n<img src=\"/images/image3.gif\" alt=\"image 1\" border=\"0\">";

    fmtUtil.addText("\n<a href=\"/WebZ/&StyleTable.pages.imageDisplay;:"
                       +otherInfo+":"+context+"\" "
                       + "&StyleTable.targets.imageDisplay;>"
                       + linkData+"</a>");


        fmtUtil.addText("</td>\n");
        // Passing true for doBookMarkLink keeps formatTags from writing the name a second time.
        super.formatTags(dir, true, true, true);

    return fmtUtil.toString();
  }

}

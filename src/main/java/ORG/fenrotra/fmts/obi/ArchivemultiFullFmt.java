/*
 * Formats a batch of archive records as one HTML table and returns it as a string. doFormat sets
 * the label and trailer strings, then passes each record to formatRecord with its absolute number
 * (toprecno plus its position), resetting the shared fmtUtil buffer after each one. formatRecord
 * looks up the record's ImageInfo in ZUserData, and builds and saves one first if none exists. It
 * then writes a title row, an image link and the record's tags into fmtUtil. The loop index j is a
 * field, so formatRecord also reads it to build the bookmark's vector offset.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.webz.ImageInfo;
import ORG.fenrotra.webz.ZUserData;

import java.util.Vector;

public class ArchivemultiFullFmt extends ArchivefullFmt {
    /**
     * Main function of this Formatter class.
     * Formats each Archive record as table rows holding the title,
     * an image link and the record's tags.
     * @param  userObject   WebZ user information.
     * @param  records  Vector of the records that we're to format.
     * @return The constructed output.
     * 
     */
    public String doFormat(Object userObject, Vector records) {
      String method = "ArchivemultiFullFmt.doFormat()";
      
      // A null result from init ends formatting here, and the whole call returns null.
      if(super.init(userObject, records) == null)
          return null;
      
      user.out.println(1, method, "Enter method.");
      // These fields must be set before the loop, because formatRecord builds its title row from
      // endLabel and trailer.
      begLabel = 
      "\n<tr><td>&nbsp;</td>\n<th valign=\"top\" align=\"left\">" 
        + defaultTextFont + "<i>";
      endLabel = "</i></font></th>\n<td valign=\"top\" align=\"left\">"
        + defaultTextFont;
      trailer = "</td></tr>\n";
      tempRecords.append("<table border=\"0\">");
      for(j = 0; j < records.size(); j++) {
        DataDir rec = (DataDir)records.elementAt(j);   // a record
        // The record number is absolute, not per page: with toprecno 11, the third record (j 2) is
        // numbered 13.
        tempRecords.append(formatRecord(rec, toprecno+j));
        // Without this reset, the next formatRecord call would return this record's text again
        // ahead of its own.
        fmtUtil.reset();
      }
      tempRecords.append("</table>");
      // After the loop j equals records.size(), so with toprecno 11 and 5 records, currecno
      // becomes 16.
      user.put("currecno", toprecno + j);
      user.out.println(1, method, "Exit method.");
      return tempRecords.toString();
    }

    private final String formatRecord(DataDir record, int recordNo) {
      String pageLink = null;
      String otherped = null;
      ImageInfo imageData = null;

      String displaydb = (String)user.get("displaydbname");
      ZUserData zud = ZUserData.get(user);
      DataPairs otherParts = null;

      if(user.out.traceOn(64) == true)
        user.out.println("Input Archive Dir:\n" + record);

      // A cached ImageInfo is keyed by display database, result set and record number.
      imageData = zud.getImageInfo(displaydb, resultset, recordNo);

      // It is saved back so that a later call for the same record finds it instead of rebuilding
      // it.
      if(imageData == null) {   // if there isn't any, create it
        otherParts = new DataPairs();
        otherParts.addElement("recordNumber", String.valueOf(recordNo));
        otherParts.addElement("dbname", displaydb);
        otherParts.addElement("longDBName", (String)user.get("displaylongdbname"));
        otherParts.addElement("Title", 
                             fmtUtil.getFormattedFields(record, "2/21"));
        imageData = new ImageInfo(record, pathToImages, otherParts);
        zud.saveImageInfo(resultset, imageData);
      }

      if(user.out.traceOn(8))
        user.out.println("ImageInfo: \n" + imageData);
      // This is overwritten for each record, so the last record's image count is the one left
      // behind.
      user.put("numimages", imageData.count); 

      if(fmtUtil.fieldsExist(record, "2/21") == true) {
        fmtUtil.addText("<tr><td valign=\"top\" align=\"left\">"); 
        // vectoroffset uses j, the position within this batch; recordNo is the absolute number.
        addBookMark(recordNo, "&StyleTable.pages.bookmarkFromBrief;",
                    "vectoroffset=" + String.valueOf(j));
        fmtUtil.addText("</td><th align=\"left\">");
        fmtUtil.addText(defaultTextFont);
        fmtUtil.addText(String.valueOf(recordNo));
        fmtUtil.addFields(". <i>" + "Title:" + endLabel, trailer, record,
                          "2/21");   
      }
      fmtUtil.addText("\n<tr><td>");
      // For recordNo 13 this gives "entityitemno=0:entityimgrec=13".
      otherped = "entityitemno=0" + ":" + "entityimgrec=" + 
                 recordNo;
      pageLink = "\n<img src=\"/images/image3.gif\" alt=\"image 1\" border=\"0\">";
         
      fmtUtil.addText("\n<a href=\"/WebZ/&StyleTable.pages.imageDisplay;:" +
        otherped + ":" + context + "\" &StyleTable.targets.imageDisplay;>" +
        pageLink + "</a>");
      fmtUtil.addText("</td>\n");
      // Tag rows are appended to the same fmtUtil buffer before its whole contents are returned.
      super.formatTags(record, true, true, true);
        return fmtUtil.toString();
    } // end of formatRecord()
}

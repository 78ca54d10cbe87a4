/*
 * Formats reserve records as a full display in one HTML table, with a group of label/value rows
 * per record. doFormat sets the label markup in begLabel, endLabel and trailer, then numbers
 * records from fullrecno and formats each one; subclasses reuse formatTags and label with their
 * own label strings. formatRecord caches an ImageInfo for the record if none exists, publishes its
 * image count on the user object, writes the bookmark cell, the name and the image-display link,
 * and hands the remaining fields to formatTags.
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

public class ReservefullFmt
 extends WebZFormatter
{

  /**
   * Label markup shared with subclasses; begLabel, endLabel and trailer must be set before label
   * or formatTags runs, and each doFormat in this package sets them first.
   */
  protected String begLabel,
                   endLabel,
                   trailer,
		   linkData,
		   font,
		   pathToImages="5/1/3/*",
		   termData;

  private static final boolean debug=false;
//========================================================================
// doFormat
//========================================================================

  public String doFormat(Object userObject, Vector  records)
  {
     String method="ReservefullFmt.doFormat()";
     DataDir rec=null;

     if(userObject==null || records==null){
       if(userObject!=null)
         ((UserStateObject)userObject).out.println(method, "Could not Format records because records are NULL.");
       return null;
    }
    super.doFormat(userObject, records);

    user.out.println(1, method, "Start");
    begLabel="\n<tr><td>&nbsp;</td><th valign=\"top\" align=\"left\">"+defaultTextFont+"<i>";endLabel="</i></font></th>\n<td valign=\"top\" align=\"left\">"+defaultTextFont;
    trailer="</td></tr>";

    tempRecords.append("<table border=\"0\">\n");
    // j restarts at 0, so numbering begins at fullrecno and the bookmark's vectoroffset equals the
    // record's index in records.
    j=0;
    Enumeration e=records.elements();
    while(e.hasMoreElements()){
      rec=(DataDir) e.nextElement();
      // For example, fullrecno 5 with two records gives numbers 5 and 6, with vectoroffset 0 and
      // 1.
      tempRecords.append(formatRecord(rec, fullrecno+j));
      fmtUtil.reset();
   j++;
  }

    tempRecords.append( "\n</table>");

    user.out.println(1, method, "Done");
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
    boolean doHotLinks=true;

    if(user.out.traceOn(64)){
      user.out.println("Input Dir:\n"+dir);
    }

    images=zUser.getImageInfo(displaydb,  // -current Display DB
                              resultset,    // current resultset
                              recordNumber);// current record
    if (images==null){
      info=new DataPairs();
      info.addElement("recordNumber", String.valueOf(recordNumber));
      info.addElement("dbname", displaydb);
      info.addElement("longDBName", (String)user.get("displaylongdbname"));
      info.addElement("Title",fmtUtil.getFormattedFields(dir, "2/8") );
      images=new ImageInfo(dir, pathToImages, info);
      zUser.saveImageInfo(resultset, images);
    }
    if(user.out.traceOn(8)){
      user.out.println("ImageInfo: \n"+images);
    }
    // Stores the count for the record just formatted; after several records, the last one's count
    // remains.
    user.put("numimages", images.count);

    fmtUtil.addText("<tr><td valign=\"top\" align=\"left\">\n");
    // vectoroffset carries j, the record's position in records, not its record number.
    addBookMark(recordNumber, "&StyleTable.pages.bookmarkFromFull;",
                "vectoroffset="+String.valueOf(j));
    fmtUtil.addText("</td>\n<th valign=\"top\" align=\"left\">");
    fmtUtil.addFields(label("Name"), trailer, dir, "2/8");
    fmtUtil.addText("\n<tr><td>");

    otherInfo="entityitemno=0:entityimgrec="+recordNumber;
    linkData="\n<img src=\"/images/image3.gif\" alt=\"image 1\" border=\"0\">";

    fmtUtil.addText("\n<a href=\"/WebZ/&StyleTable.pages.imageDisplay;:"
                       +otherInfo+":"+context+"\" "
                       + "&StyleTable.targets.imageDisplay;>"
                       + linkData+"</a>");
    fmtUtil.addText("</td>\n");

    formatTags(dir, true, true, true);

    return fmtUtil.toString();
  }


  /**
   * With the full-display labels, "Name" becomes a new row with an empty cell and an italic header
   * cell, followed by an open value cell that trailer later closes.
   */
  protected String label(String text){
    return begLabel+text+endLabel;
  }

  /**
   * Each labeled field is written only when it exists in the record, so no empty labels appear. If
   * doBookMarkLink is false, the 2/8 name row is written here; the callers that pass true write
   * the name themselves. If doImageLink is true, the Unique Id header continues the row left open
   * by the caller's image cell. If doHotLinks is true, Course and Faculty values become search
   * links.
   */
  protected void formatTags(DataDir dir,
                            boolean doHotLinks,
                            boolean doBookMarkLink,
                            boolean doImageLink){

    if(!doBookMarkLink &&  fmtUtil.fieldsExist(dir,"2/8"))
      fmtUtil.addFields(label("Name"),
                        trailer, dir, "2/8");
    if(fmtUtil.fieldsExist(dir,"1/7")){
        if (doImageLink){
        fmtUtil.addText("\n<th valign=\"top\" align=\"left\">"+defaultTextFont+"<i>Unique Id"+endLabel);
        }
	else
                fmtUtil.addText(label("Unique Id"));
        fmtUtil.addFields("", trailer, dir, "1/7");
    }
    if (fmtUtil.fieldsExist(dir,"2/21/22"))
    {
         fmtUtil.addText(label("Course"));
         if(doHotLinks){
         // Builds a search link from each course value with the "co:" prefix, with results opening
         // at record 1; the faculty link below does the same with "fa:".
         fmtUtil.QueryHotLink("/WebZ/QUERY",
                              "co:", dir, "2/21/22", true,
                              null, null,
                              "&StyleTable.pages.searchResults;",
                              "&StyleTable.pages.badSearch;", context,
"entitytoprecno=1:entitycurrecno=1:numrecs=&defaultnumrecs;:",
                              "&StyleTable.targets.searchResults;");
	}
         else
              fmtUtil.addFields(dir, "2/21/22");
         fmtUtil.addText(trailer);
   }
    if (fmtUtil.fieldsExist(dir,"2/6"))
                fmtUtil.addFields(label("Professor"),
                                  trailer, dir, "2/6");

     if (fmtUtil.fieldsExist(dir,"2/25"))
                fmtUtil.addFields(label("Semester-Quarter"),
                                  trailer, dir, "2/25");

    if (fmtUtil.fieldsExist(dir,"2/23/24"))
      {
      fmtUtil.addText(label("Faculty Name"));
      if(doHotLinks){
           fmtUtil.QueryHotLink("/WebZ/QUERY",
                        "fa:", dir, "2/23/24", true,
                        null, null,
                        "&StyleTable.pages.searchResults;",
                        "&StyleTable.pages.badSearch;", context,
"entitytoprecno=1:entitycurrecno=1:numrecs=&defaultnumrecs;:",
                        "&StyleTable.targets.searchResults;");
      }
      else
           fmtUtil.addFields(dir, "2/23/24");
      fmtUtil.addText(trailer);
     }


   if(fmtUtil.fieldsExist(dir,"2/19/20"))
      fmtUtil.addFields(label("Note(s)"),
                        trailer, dir, "2/19/20");

      if(fmtUtil.fieldsExist(dir,"2/29"))
         fmtUtil.addFields(label("Removal Date"),
                        trailer, dir, "2/29");

 }
}

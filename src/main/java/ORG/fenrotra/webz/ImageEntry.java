package ORG.fenrotra.webz;

import ORG.fenrotra.jassi.JaSSI;

import java.io.File;

/**
 *   An entry in an image array describing an image file or a record in Newton.
 */
class  ImageEntry {

  /** the type of image described by this ImageEntry */
  String type;
  /** the database record key describing this image */
  String dbKey;
  /** the associated cookie */
  String cookie;
  /** the full path to the image file */
  String filename;
  /** the full path to a scaled version of the image file */
  String fnScale2;
  /** the full path to a scaled version of the image file */
  String fnScale3;
  /** the full path to a scaled version of the image file */
  String fnScale4;
  /** the full path to a scaled version of the image file */
  String fnScale6;
  /** the full path to a scaled version of the image file */
  String fnScale25;
  /** the full path to the thumbnail image file */
  String thumbfilename;
  /**  the item number within the database */
  int dbItemNo;

  /** the data comes from Newton */
  boolean isNewtonRecord;

  /**
   *   Create an ImageEntry for a record in Newton.
   *   @param  type  the type of image to be displayed
   *   @param  key  the document id
   *   @param  itemNo  the item number for disseminating a particular image
   *   @param  cookie  the cookie to be used
   */
  ImageEntry (String type, String key, int itemNo, String cookie) {
    this.type = type;
    // For example, key "d1" and itemNo 4 give "ITEM:d1:4".
    dbKey = new StringBuilder("ITEM:").append(key).append(":").append(itemNo).toString();
    dbItemNo = itemNo;
    // cookie must not be null, since it is trimmed here.
    this.cookie = cookie.trim();
    isNewtonRecord = true;
  }

  /**
   *   Create an ImageEntry from a complete filename.
   *   @param  filename  the complete filename to the image
   *   @param  imageRootPath  the base path within which to find the image
   *   @param  itemNo  the item number within the "database"
   */
  ImageEntry (String filename, String imageRootPath, int itemNo) {
    if(imageRootPath != null && imageRootPath.length() > 0){
      if (imageRootPath.toLowerCase().startsWith("http://") ||
          imageRootPath.startsWith(File.separator)) {
        this.filename = imageRootPath;
      } else {
        this.filename = new StringBuilder(String.valueOf(JaSSI.getDocumentRoot()))
            .append(imageRootPath).toString();
      }
      // Any leading separator on filename is dropped and no separator is inserted. A root "/imgs/"
      // with "a.gif" gives "/imgs/a.gif", but a root "/imgs" gives "/imgsa.gif".
      if (filename.startsWith(File.separator))
        this.filename = new StringBuilder(this.filename)
            .append(filename.substring(1)).toString();
      else this.filename = new StringBuilder(this.filename)
          .append(filename).toString();
    } else {
      // Without a root, a relative filename goes under the document root and an absolute one is
      // used as given.
      if (!filename.startsWith(File.separator)) {
        this.filename = new StringBuilder(String.valueOf(JaSSI.getDocumentRoot()))
            .append(filename).toString();
      } else this.filename = filename;
    }
    dbItemNo = itemNo;
    isNewtonRecord = false;

    // The type comes from the filename argument's extension, ignoring case. Other extensions leave
    // type null.
    String t = filename.toLowerCase();
    if(t.endsWith(".pdf")) type = "pdf";
    else if(t.endsWith(".gif"))  type = "gif";
    else if(t.endsWith(".jpg"))  type = "jpg";
    else if(t.endsWith(".jpeg")) type = "jpeg";
  }//end ImageEntry (String, String, int)

  String thumbnailFile() {
    // Newton records have no thumbnail file. File entries without a thumbnail fall back to the
    // full image.
    if (isNewtonRecord) return null;
    if (thumbfilename != null) return thumbfilename;
    return filename;
  }

  /**
   *   A formatted string for this image entry.
   *   @return  the formatted string for this image entry
   */
  public String toString () {
    return new StringBuilder("type= ").append(type).append("\n")
        .append("key= ").append(dbKey).append("\n")
        .append("item= ").append(dbItemNo).append("\n")
        .append("cookie= '").append(cookie).append("'\n")
        .append("filename= '").append(filename).append("'\n")
        .append("thumbnailfile= '").append(thumbfilename).append("'")
        .toString();
  }
}

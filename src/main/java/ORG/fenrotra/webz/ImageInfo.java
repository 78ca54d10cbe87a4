package ORG.fenrotra.webz;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;
import ORG.fenrotra.jassi.DataPairs;

import java.io.File;
import java.util.Vector;

/**
 Information to support image access.
 */

public class ImageInfo {

  /**
   an entry describing a single image
   */
  protected ImageEntry [] entries = null;

  /**
   number of images discovered, or -1 if none.
   */
  public int count = -1;

  /**
   configuration info
   */
  protected DataPairs info = null;

  /**
   root path to image storage (not including the filename)
   */
  protected String imageRootPath = null;


 /**
  create an instance by reading a Bib format (OPAC) record.

  @param dataDir data directory object from opac record to examine

  @param uri path of the image fields in the record

  @param info configuration information
  */
  public ImageInfo(DataDir dataDir, String uri, DataPairs info) {
    // Passes a null root path, so the trailing-separator step in the other constructor is skipped.
    this(dataDir, uri, null, info);
  }

 /**
  create an instance by reading a Bib format (OPAC) record.

  @param dataDir data directory object from opac record to examine.

  @param uri path of the image fields in the record

  @param httpImagesRootLocation /directories/leafs... where image files
  physically reside.

  @param info configuration information
  */
  public ImageInfo(DataDir dataDir,
                    String uri,
                    String httpImagesRootLocation,
                    DataPairs info) {

    this.info = info;

    imageRootPath = httpImagesRootLocation;

    // An "http://" prefix means a URL, which must end with "/".
    // Otherwise it is a local directory, which must end with the
    // OS file path separator.

    if (imageRootPath != null) {
    if(imageRootPath.toLowerCase().startsWith("http://")){
	    // an URL
   	      if(!imageRootPath.endsWith("/")){
		      imageRootPath+="/"; // append the subdirectory slash as in ./graphics/
	      }
    } else {
	    // A local directory or prefix.
            if(!imageRootPath.endsWith(File.separator)){
	            // Example on Unix: "/data/img" becomes "/data/img/", so the root always ends in
	            // exactly one separator.
	            imageRootPath+=File.separator;
            }
    }
    }

    entries = buildList(dataDir, uri);

    // count is never 0: an empty result is stored as null entries with count -1.
    if (entries != null) {
      count = entries.length;
    } else {
      count = -1;
    }
  }

  /**
   at creation,you supplied imageRootPath and configuration info.

   This can be used later when you discover new data
   */
  public void updateInfo (DataDir dataDir, String uri, DataPairs info) {

    this.info = info;

    // imageRootPath is left as it is, so the root normalized by the constructor is reused for the
    // new record.
    entries = buildList(dataDir, uri);

    if (entries != null) {
      count = entries.length;
    } else {
      count = -1;
    }
  }

  /**
   build list of images for this record.

   @param dataDir data directory containing the image list.

   @param uri path of the image fields in the record.

   @return an array containing the list, or null if no images were found.
   */
  private ImageEntry[] buildList(DataDir dataDir, String uri) {

    Vector images = new Vector(10);  //  hold images for this record
    ImageEntry [] imgList = (ImageEntry []) null;
    ImageEntry entry = null;
    byte [] data = (byte []) null;

    DataDir field = null;
    FormatBerUtil berUtil = new FormatBerUtil();
    Vector imageFields = berUtil.fieldVector(dataDir, uri);

    // itemcount numbers entries from 0 in the order they are added. Thumbnails and skipped fields
    // do not advance it, so it matches the array index.
    int itemcount = 0;
    boolean foundNode = false;

    if (imageFields != null) {
      for (int i=0; i<imageFields.size(); i++) {
        entry = null;
        foundNode = false;  // for potential other tags not in enum
        field = (DataDir) imageFields.elementAt(i);

        if (uri.startsWith("5/1/3/*")) {

          // trap 5/1/3

          switch (field.fldid()) {

          case TIFF:
            if (field.form() == 0) {
              data = field.data();
              // A zero type byte means bytes 1-4 hold a big-endian 32-bit number used as the key
              // instead of a filename. For example, 00 00 00 01 02 gives "258". The data must then
              // be at least 5 bytes long.
              if ((data[0] & 0xff) == 0x00){ // data[0], type, switch here.
				       entry = new ImageEntry(
				    		   "tiff",
				    		   uri,
				    		   itemcount++,
				    		   String.valueOf(
				    				   (data[1]<<24)
				    				   |( (data[2] & 0xff) << 16)
				    				   |( (data[3] & 0xff) <<8)
				    				   |( (data[4] & 0xff))
				    				   )
				    				   );
				} else { // Type field was not 0x00, so use the field text as filename
					// A nonzero type byte means the field text is a filename under imageRootPath.
					entry = new ImageEntry(field.getString(),
						imageRootPath,
						itemcount++);
			}
              foundNode = true;
            }
            break;
          case JPEG:
            if (field.form() == 0) {

              data = field.data();

              // Same byte layout as the TIFF case.
              if ((data[0] & 0xff) == 0x00) { // data[0], type, switch here.

                entry = new ImageEntry(
                                       "jpeg",
                                       uri,
                                       itemcount++,
                                         String.valueOf(
                                         (data[1] << 24) |
					  ((data[2] & 0xff)<<16) |
					   ((data[3] & 0xff)<<8) |
					   (data[4] & 0xff)));
              } else {

                entry = new ImageEntry(field.getString(),
                	imageRootPath,
			itemcount++);
              }
              foundNode = true;
            }
            break;
          case GIF:
            if (field.form() == 0) {

              data = field.data();

              // Same byte layout as the TIFF case.
              if ((data[0] & 0xff) == 0x00) { // data[0], type, switch here.
                entry = new ImageEntry(
                                       "gif",
                                       uri,
                                       itemcount++,
                                         String.valueOf(
                                         (data[1] << 24) |
					  ((data[2] & 0xff)<<16) |
					   ((data[3] & 0xff)<<8) |
					   (data[4] & 0xff)));

              } else {

                entry = new ImageEntry(field.getString(),
	                	imageRootPath,
                                       itemcount++);

              }
              foundNode = true;
            }
            break;
          case TIFFTHUMB:
            // A thumbnail field must follow the image it belongs to, because it is attached to the
            // last entry added. With no entry yet, lastElement throws NoSuchElementException.
            if (field.form() == 0) {

              // unlike everything else, we expect thumbnail to
              // already be 'known' (from previous encounter of
              // the tiff file). Bind this tiff filename to its thumbnail.

              entry = (ImageEntry) images.lastElement();
              entry.thumbfilename = field.getString();
              // Cleared so the entry already in the list is not added a second time.
              entry = null;
              foundNode = true;
            }
            break;
          default:
            // Marks other tags as handled so the generic filename branch below does not pick them
            // up. PDF fields are ignored this way too.
            foundNode = true;  // other items without data directly ignl.
            break;
          }
        }

        // other tags than tiff, jpeg, gif, use what you find
        if (!foundNode) {

	        // Fields that are not form 0 add nothing to the list.
	        if (field.form() == 0) {
          entry = new ImageEntry(
				 field.getString(),
				 imageRootPath,
				 itemcount++);
          } else { //TBD: SubSubFields.
          foundNode=false; // Not right, but until supported
          }
        }

        if (entry != null) {
          images.addElement(entry);
        }
      }
    }

    // An empty list is reported as null, not as a zero-length array.
    if (images.size() == 0) {
      imgList = null;
    } else {
      imgList = new ImageEntry[images.size()];
      images.copyInto(imgList);
      images = null;
    }

    return imgList;
  }


  /**
   get configuration info

   @return DataPairs containing adapter info for the dbname of this image info.
   */
  public DataPairs getInfo() {

    return info;
  }

  /**
   get dbname associated with this image info
   */
  public String dbname() {
    // info must be non-null here.
    return info.get("dbname");
  }

  /**
   get recno associated with this record
   */
  public int recno() {
    // A missing recordNumber gives -1, while a non-numeric one makes parseInt throw
    // NumberFormatException.
    String s = info.get("recordNumber");
    int i = -1;
    if (s != null) {
      i = Integer.parseInt(s);
    }
    return i;
  }

  /**
   get database/primary key string for the given image.

   @param whichImage the image number, from 0.

   @return database primary key to show used for the specified image.
   */
  public String dbKey(int whichImage) {

    // whichImage must be in 0..count-1. Out of range throws ArrayIndexOutOfBoundsException, and
    // with no images entries is null.
    return entries[whichImage].dbKey;
  }

  /**
   get filename of the image

   @param whichImage the image number, from 0.

   @return filename of specified image.
   */
  public String filename(int whichImage) {

    return entries[whichImage].filename;
  }

  /**
   get filename of the thumbnail image

   @param whichImage the image number, from 0.

   @return filename of specified image.
   */
  public String thumbnailFilename(int whichImage) {

    return entries[whichImage].thumbnailFile();
  }

  /**
   get image type for the given image.

   @param whichImage the image number, from 0.

   @return type of the specified image.
   */
  public String type(int whichImage) {

    return entries[whichImage].type;
  }

  /**
   get the value of the given image's cookie

   @param whichImage the image number, from 0.

   @return cookie value of the specified image, or null.
   */
  public String cookie(int whichImage) {

    return entries[whichImage].cookie;
  }

  /**
  get gif file for the given image and scale.

  @param whichImage the image number, from 0.

  <br />For a Newton record the filename previously set for the given
  scale is returned; otherwise the image's own filename is returned.

  @return filename of the Gif file, or null if none is reported.
  */
  public String getGifFile(int whichImage, int scale) {

    String fn = null;

    // Only Newton entries keep per-scale files. Other entries return their own filename for any
    // scale.
    if( entries[whichImage].isNewtonRecord ){

    switch (scale) {
    case 2      : fn = entries[whichImage].fnScale2;
                  break;
    case 3      : fn = entries[whichImage].fnScale3;
                  break;
    case 4      : fn = entries[whichImage].fnScale4;
                  break;
    case 6      : fn = entries[whichImage].fnScale6;
                  break;
    case 25     : fn = entries[whichImage].fnScale25;
                  break;
    default     : fn = null;
                  break;
    }

    } else {

	fn=entries[whichImage].filename;

	}

    return fn;
  }

  /**
   set gif file for the given image and scale

   Unknown scales are ignored.

   @param filename gif file containing scaled image

   @param whichImage the image number, from 0.

   @param scale scale of the gif
   */
  public void setGifFile (String filename, int whichImage, int scale) {

    // Only scales 2, 3, 4, 6 and 25 are stored, the same set getGifFile reads.
    switch (scale) {
    case 2      : entries[whichImage].fnScale2 = filename;
                  break;
    case 3      : entries[whichImage].fnScale3 = filename;
                  break;
    case 4      : entries[whichImage].fnScale4 = filename;
                  break;
    case 6      : entries[whichImage].fnScale6 = filename;
                  break;
    case 25     : entries[whichImage].fnScale25 = filename;
                  break;
    default     : break;
    }
  }

  /**
   get indented toString version indicating field contents

   @return string representing field contents.
   */
  public String toString() {

    StringBuffer outstr = new StringBuffer();

    outstr.append("Image info DataPairs:\n" + info + "\n");

    if (entries != null) {
    for (int i=0; i<entries.length; i++) {
      outstr.append(entries[i].toString() + "\n");
    }
    }

    return outstr.toString();
  }

  private final static int TIFF = 3;
  private final static int JPEG = 4;
  private final static int GIF = 5;
  private final static int PDF = 6;
  private final static int TIFFTHUMB = 7;

}

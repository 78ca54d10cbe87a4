/*
 * Serves one image item of a stored record to the browser. The result set entry is fetched through
 * the Z39 present service, or taken from the record cache, and TIFF items are converted to GIF by
 * an external command before the bytes go out. The runit entry points differ only in where the
 * widgets come from; both hand off to prunit. prunit runs parseParms and doPresent while holding
 * the user's zSessions lock, then runs doImagePrep once the lock is released. These steps pass
 * their results through fields: imageDir, data, imageKeys and thisRequest. A GIF that was already
 * produced for the same item and scale is answered straight from parseParms, and the present is
 * then skipped.
 */
package ORG.fenrotra.webz;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.jassi.Action;
import ORG.fenrotra.jassi.FailurePage;
import ORG.fenrotra.jassi.JaSSI;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.Util;
import ORG.fenrotra.z39.DbPresentData;
import ORG.fenrotra.z39.DbResults;
import ORG.fenrotra.z39.Diagnostic1;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/** The <tt>ImageFETCH</tt> class is a thin layer around <tt>FETCH</tt>.
 * It fetches an image item of a record and hands it to the browser,
 * converting TIFF images to GIF first so that the browser can display them.
 *
 * @see FETCH
 */

public class ImageFETCH extends FETCH {

  /**
   * Set by doPresent from the first returned record only; if it is still null after the present,
   * prunit answers with error page 35.
   */
  private DataDir imageDir=null;
  /**
   * Taken from the scale widget with a default of 3. It is part of the GIF file name, the key for
   * a stored GIF path, and the last argument to the converter.
   */
  private int scale;
  private String imageType=null;
  private String imageName=null;
  /**
   * Image metadata for the requested record, looked up by display database, result set and recno;
   * it supplies each item's type, database key, cookie and stored GIF path.
   */
  private ImageInfo imageKeys;
  private int itemNo;
  private int imageRecno;
  /**
   * Holds the bytes last read from a stored GIF or from the image node, and is reused across
   * parseParms and doImagePrep.
   */
  private  byte[] data;
  private String nextPage;
  /**
   * Assigned in prunit before parseParms, because parseParms and doImagePrep write the HTTP
   * response and mime type through it.
   */
  private RequestManager thisRequest;
  /**
   * Static, so it is built once from the CGI root on first use and then shared by every instance.
   */
  private static String tif2gifCommand;


  public void runit (RequestManager rMngr) {
    widgets = rMngr.action.widgets();
    prunit(rMngr); 
  }
  
  /**
   * Builds a fresh Action from URLCmd, so the widgets come from that command string rather than
   * from the request's own action.
   */
  public void runit( RequestManager rMngr, String URLCmd ) {
  	  Action action = new Action(rMngr.user, rMngr.getHttpObject());
  	  action.init(URLCmd);
  	  widgets = action.widgets();
  	  prunit(rMngr);
  }

  
  private void prunit(RequestManager rMngr)
  {
    String method = "ImageFETCH.runit()"; 
    user = rMngr.user;
    thisRequest = rMngr;
    if (tif2gifCommand == null) {
      tif2gifCommand = JaSSI.getCGIRoot()+"tif2gif";
    }
    user.out.println(1,method,"Enter method.");
    zUserData = ZUserData.get(user);
 
    // Serializes the status reset, parameter parsing, present and history update with any other
    // code locking the same zSessions object; image conversion runs after the lock is released.
    synchronized (zUserData.zSessions) {
        
      // Clears status values before each run so that values left by an earlier request do not
      // appear on this one.
      user.put("msg", "");
      user.put("code",   0);
      user.put("zcode",  0);
      user.put("zmsg",  "");

      int recordCount=0;
      int status = 0;
      try {
        super.initZUser(true);
        parseParms();
        // An empty response means parseParms found no usable stored GIF and the record must be
        // presented. Otherwise the GIF is already in the response, and status -1 keeps the history
        // update from running.
        if (rMngr.getHttpResponse().equals("")) {
          WebZUserHistory.add( user, WebZUserHistory.PRESENT );
          doPresent();
          recordCount = z39session.present.numberOfRecordsReturned;
        } else {
          status = -1;
        }
        if (traceMsgs) user.out.println(8, "Successful Execution of fetch");
      } catch ( FailurePage fp ) {
        status = 0;
        if (traceMsgs) user.out.println( "FailurePage("+status+") Execution");
        this.nextPage = super.setUpPage("bad", status, fp.msg);
        rMngr.makeNext(this.nextPage);

      } catch (Exception e) {
        Log.out.printError(this,1024,e,e.toString(),"error in ImageFETCH");
        if(traceMsgs) user.out.println("ImageFETCH Exception");
        status = 33;
        this.nextPage = super.setUpPage("bad", status, WebZErrors.msg(user.getBoolean("supportLang"),status));
        rMngr.makeNext(this.nextPage);
      } finally {
        // Every outcome except the stored-GIF shortcut is logged with its status: 0 on success or
        // FailurePage, 33 on any other exception.
        if (status != -1) 
          WebZUserHistory.update(user,WebZUserHistory.PRESENT,dbname,resultSetName, format, fmtClass, recno,
                                                       recordCount, status, user.getInt("zcode"), bytesOut, bytesIn );
        
        if (tempDb) restoreDbState();
      }
    }  // end sychronized section

    // now do any follow up manipulation of image
    // Currently this supports the creation of a gif file.

    try {
      // Checked again because parseParms may already have filled the response with a stored GIF;
      // in that case only makeNext("") is needed.
      if (rMngr.getHttpResponse().equals("")) {
        if (imageDir != null) {
          doImagePrep();
          rMngr.makeNext("");
        } else {
          this.nextPage = super.setUpPage("bad", 35, WebZErrors.msg(user.getBoolean("supportLang"),35));
          rMngr.makeNext(this.nextPage);
        }
      } else {
        rMngr.makeNext("");
      }
    } catch (Exception e) {
      // Any failure while preparing the image, including a FailurePage thrown by doImagePrep, is
      // reported as error 35.
      this.nextPage = super.setUpPage("bad", 35, WebZErrors.msg(user.getBoolean("supportLang"),35));
      rMngr.makeNext(this.nextPage);
    }

    user.out.println(1,method,"Exit method.");
  }
  /**
   * Requires recno, item and matching image info, otherwise it throws FailurePage 35. When a
   * stored GIF for the item and scale can be read, it puts the GIF in the response and returns
   * before super.parseParms runs. Otherwise it replaces the format widget with the item's database
   * key, so the parent parser requests that element, and empties the next widget.
   */
  protected void parseParms() throws FailurePage {
    String method = "ImageFETCH.parseParms()";
    user.out.println(1,method,"Enter method.");

    // With no scale widget the value is 3; a missing item or recno gives -1, which fails the check
    // below.
    this.scale = widgets.getInt("scale", 3);
    this.itemNo = widgets.getInt("item", -1);
    this.imageRecno = widgets.getInt("recno", -1);
    // The database name comes from user state, not from a widget.
    dbname = (String)user.get("displaydbname");
    imageKeys = zUserData.getImageInfo(dbname, widgets.get("resultset"), imageRecno);
    if ((imageRecno != -1) && (imageKeys!= null) && (itemNo != -1) ) {
      imageType = imageKeys.type(itemNo);
      String giffile;
      // check if already do gif file for the the tiff and just redirect
      if ((giffile = imageKeys.getGifFile(itemNo,scale))!= null) {
        user.out.println("Found giffile already done! "+giffile);
        // If the stored file is gone or empty, readGif returns null and the record is fetched and
        // converted again.
        if ((data = readGif(giffile))!= null) {
          thisRequest.putHttpResponse(new String(data,0));
          thisRequest.setMimeType("gif");
          return;
        }  //else need to clean up and re-read tiff file
      }
      user.out.println("Going to the database to get the data");
      widgets.replaceElement("format", imageKeys.dbKey(itemNo));
      super.parseParms();
      if (user.out.traceOn(8)) {
        user.out.println("Dbname: "+dbname);
        user.out.println("Image Type= "+imageType+ " item= "+itemNo);
        user.out.println("image key = "+imageKeys.dbKey(itemNo));
        user.out.println(imageKeys);
      }
      widgets.replaceElement("next", "");
      user.out.println(1, method, "Exit method.");
    } else {
      user.out.println("Error: recno= "+imageRecno+" itemno= "+itemNo);
      throw new FailurePage(35,WebZErrors.msg(user.getBoolean("supportLang"),35));
    }
  }
  /**
   * Picks the database and posting count inside a possibly multi-database result set, then takes
   * records from the cache or from a present request. Only the first record becomes imageDir.
   */
  protected void doPresent() throws FailurePage {
    String method = "ImageFETCH.doPresent()";
    String syntax=null;
    int realstartOffset=0;
    int numInCache=0;
    int whichDb=-1;
    user.out.println(1,method,"Enter method.");
    int realStartRecno = this.recno;
    DbResults[] searchResults = zUserData.getSearchResults(resultSetName);
    int totalPostings = zUserData.getTotalPostings(resultSetName);

    if (searchResults == null)	{
      Log.out.println("Could not find search results for FETCH");
      throw new FailurePage(4,WebZErrors.msg(user.getBoolean("supportLang"),4));
    }
    // When the server supports dedup, the whole result set is addressed directly with total
    // postings and no per-database offset.
    if (zServer.fCanDoDedup()) {
      postings=totalPostings;
      zDb = zUserData.getZDb(dbname);
    } else {
      // A name containing a space is treated as several databases; a single one is then chosen,
      // either the first with postings when sorting, or the display database name.
      if (dbname.indexOf(" ") != -1) {
        if (sorting) {
          // find the first one with postings
          for (whichDb=0; whichDb<searchResults.length; whichDb++) {
            if (searchResults[whichDb].postings() > 0 ) {
              dbname = searchResults[whichDb].dbName();
              break;
            }
          }
        } else {
          // get the displaydbname from the widget,
          // else from the user state
          dbname = widgets.get("displaydbname");
          if ((dbname == null) || (dbname.length() == 0)) {
            dbname = (String)user.get("displaydbname");
          }
        }
      }
      if (dbname != null) {
        for (whichDb = 0; whichDb < searchResults.length; whichDb++) {
          if (searchResults[whichDb].dbName().equals(dbname) ) {
            postings = zUserData.getPostings(resultSetName, whichDb);
            break;
          }
        }
      } else {
        // With no name, the first database whose postings are above zero is used and its name
        // adopted.
        for (whichDb=0; whichDb<searchResults.length; whichDb++) { 
          postings = zUserData.getPostings(resultSetName, whichDb);
          if (postings > 0 ) {
            dbname = searchResults[whichDb].dbName();
            break;
          }
        }
      }
      // If no database matched, whichDb ends equal to the array length and the request fails with
      // error 4.
      if (whichDb >= searchResults.length) {
        throw new FailurePage(4,WebZErrors.msg(user.getBoolean("supportLang"),4));
      }
      // Each database occupies a consecutive range of the combined set. For example, recno 2 in a
      // database whose firstRecno is 11 gives realStartRecno 12 and offset 10.
      realStartRecno = recno + searchResults[whichDb].firstRecno()-1;
      realstartOffset = searchResults[whichDb].firstRecno()-1;
    }
    syntax=zDb.recordSyntax();

    user.out.println(8, method, "resultset: "+resultSetName+
                      "\nrecno: "+recno+
                      "\nnumrecs: "+numrecs+
                      "\npostings: "+postings+
                      "\nsyntax: "+syntax+
                      "\nformat(ESN): "+format+
                      "\nfor dbname: "+dbname);
    Vector dataRecs = null;
    // The cache is not consulted when sorting or for a temporary database. The first lookup, with
    // false, is taken as a complete hit and only its first record is used.
    if (!sorting && !tempDb) {
    dataRecs = checkCache(resultSetName,postings,
                            realStartRecno, numrecs, format, syntax, false);
    }
    if (dataRecs != null)	{
      // only the first cached record is used
      imageDir=(DataDir) ((DbPresentData)dataRecs.elementAt(0)).data;
      user.put("returnednumrecs",dataRecs.size());
      if (fmtClass == null) {
        user.put("fmtclass", "");
      } else {
        user.put("fmtclass", fmtClass);
      }
      user.out.println( 8, method, "Sending back cache data using fmtclass in user state: '"+user.get("fmtclass")+"'");
    } else {
      // The second lookup, with true, is taken as a partial hit; numInCache counts those records
      // so the present asks only for the rest.
      if (!sorting && !tempDb) {
      dataRecs = checkCache(resultSetName, postings,
                            realStartRecno, numrecs, format, syntax, true);
      }
      if (dataRecs != null) {
        // just save the hit.
        numInCache = dataRecs.size();
        if (fmtClass == null) {
          user.put("fmtclass", "");
        } else {
          user.put("fmtclass", fmtClass);
        }
        user.out.println( 8,method,"Found cache data using fmtclass in user state: '"+user.get("fmtclass")+"'");
      } 
      try {

        // For example, with realStartRecno 12, numrecs 1 and no cached records, this requests 1
        // record from 12, and postings plus offset gives the last record number of this database's
        // range.
        z39session.present.doPresent(
           (zServer.fUseRefId() ? z39session.refId++ : 0),						
           (zServer.fUseDefaultResultSetName() ? "default" : resultSetName),
           realStartRecno+numInCache,
           numrecs-numInCache,
           postings+realstartOffset,
           format,
           syntax,
           true);
      } catch (Exception e) {
        user.put("returnednumrecs",0);
        user.out.println(8,method,e.toString());
        throw new FailurePage(33,WebZErrors.msg(user.getBoolean("supportLang"),33));
      } catch (Diagnostic1 d) {
        user.put("returnednumrecs",0);
        user.put("zcode",d.condition());
        user.put("zmsg",d.addinfo());
        user.out.println("Diagnostic1: DoPresent FAILED: "+d.condition());
        throw new FailurePage(34,WebZErrors.msg(user.getBoolean("supportLang"),34));
      } finally {
        // Byte counts are recorded even on failure because prunit's history update reads them.
        this.bytesOut = z39session.present.requestLength;
        this.bytesIn  = z39session.present.responseLength;
      }
      

      user.out.println( 8, method, z39session.present.numberOfRecordsReturned+" records returned");
      // A server error code is recorded without throwing; imageDir is not assigned here, so prunit
      // later reports error 35.
      if (z39session.present.errorCode != 0)	{
        user.out.println( 8, method, "errorCode="+z39session.present.errorCode+", message='"+z39session.present.errorMsg+"'");
        user.put("zcode",z39session.present.errorCode);
        if (z39session.present.errorMsg != null)
          user.put("zmsg",z39session.present.errorMsg);
        user.put("returnednumrecs",0);
      } else if (z39session.present.presentData.size() <= 0)	{
        throw new FailurePage(34,WebZErrors.msg(user.getBoolean("supportLang"),34));
      } else {
        
        // here to combine with current cache info
        if (dataRecs != null) {
          // New records are appended after the partially cached ones, so the list still starts at
          // realStartRecno.
          int pdsize = z39session.present.presentData.size();
          for (int pdi=0; pdi<pdsize; pdi++) {
            dataRecs.addElement(z39session.present.presentData.elementAt(pdi));
          }
        }
        else {
          dataRecs = z39session.present.presentData;
        }
        imageDir=(DataDir) ((DbPresentData)dataRecs.elementAt(0)).data;
        user.put("returnednumrecs", dataRecs.size());
      }
      // A null list is stored with a count of 0.
      if (!tempDb)
        zUserData.updateCache(resultSetName, realStartRecno, dataRecs == null ? 0 : dataRecs.size(),
                                              format, syntax, dataRecs);
    }
    user.out.println(1,method,"Exit method.");
  }
  /**
   * Finds the image node under imageDir. For TIFF it writes a temporary .tif, runs tif2gifCommand,
   * reads back the .gif, sends it and remembers its path in imageKeys; other types are sent
   * unchanged with imageType as the mime type.
   */
  private void doImagePrep() throws FailurePage {
    String method="ImageFETCH.doImagePrep()"; 
    user.out.println(1,method,"Enter method.");
    if (imageDir != null) {
      DataDir iDir = getImageNode(imageDir);
      if (iDir != null && "tiff".equals(imageType)) {
        String dir =  user.getTempSessionDir();
        String tiffile = null;
        String giffile = null;
        String dbIdentifier = dbname;

        data = iDir.data();
        // find the name data node (field 1007)
        DataDir nameDir;
        // Scans the direct children for the node with fldid 1007; its string replaces dbname as
        // the file-name prefix.
        for (nameDir = imageDir.child(); 
             nameDir != null && nameDir.fldid() != 1007; 
             nameDir = nameDir.next() ) {
        }
        if (nameDir != null) {
          dbIdentifier = nameDir.stringData();
          user.out.println("Found namedir: "+nameDir);
        }

        // create unique name for gif image
        imageName = dbIdentifier + imageKeys.cookie(itemNo) +
                               ".Scale"+scale;

        tiffile = dir + File.separator + imageName + ".tif";
        giffile = dir + File.separator + imageName + ".gif";

        File tf = new File(tiffile);
        // The name is built from record data, so both paths are resolved canonically and rejected
        // if, for example, a ../ part would place them outside the session directory.
        if (!isInDir(dir, tf) || !isInDir(dir, new File(giffile))) {
          Log.out.println("Image name resolves outside session directory: "+imageName);
          throw new FailurePage(35,WebZErrors.msg(user.getBoolean("supportLang"),35));
        }
        BufferedOutputStream bos = null;
        try {
          bos = new BufferedOutputStream(
                                          new FileOutputStream(tf));
          // Only count() bytes of the node's buffer are written.
          bos.write(data,0,iDir.count());
          bos.close();
        } catch (Exception e) {
          Log.out.printError(this,1024,e,e.toString(),"Unable to read tifffile");
          if (bos != null) {
            try {
              bos.close();
            } catch (IOException ce) {
            }
          }
          // A partly written TIFF is removed before failing.
          if (tf != null)
            tf.delete();
          Log.out.println("Could not do Tiff Conversion");
          throw new FailurePage(35,WebZErrors.msg(user.getBoolean("supportLang"),35));
        }

        // so ready to run tif2gif
        String[] t2gCmd = new String[4];
        t2gCmd[0] = tif2gifCommand;
        t2gCmd[1] = tiffile;
        t2gCmd[2] = giffile;
        t2gCmd[3] = String.valueOf(scale);
        if (user.out.traceOn(8)) {
          user.out.println("Calling image decode for tiff");
          user.out.println("Length of input tiff: "+data.length);
          if (user.out.traceOn(64)) {
            user.out.println(Util.hexDump(iDir.stringData(),100,"Tiff Input"));
          }
          user.out.println("Unique Name of item: "+imageName);
          user.out.println("CGI Command: "+t2gCmd[0]+" "+t2gCmd[1]+
                                       " "+t2gCmd[2]+" "+t2gCmd[3]);
        }
        int pstatus=0;
        // run tif2gif
        try {
          ProcessBuilder pb = new ProcessBuilder(t2gCmd);
          // Merging stderr into stdout leaves a single stream to drain.
          pb.redirectErrorStream(true);
          Process p = pb.start();
          try {
            // The converter's output is read to the end so it cannot block on a full pipe.
            p.getOutputStream().close();
            InputStream pis = p.getInputStream();
            byte[] buf = new byte[1024];
            while (pis.read(buf) != -1) {
            }
            pis.close();
            pstatus = p.waitFor();
          } catch ( InterruptedException e) {
            // An interrupted wait becomes status 12, which takes the failure branch below.
            pstatus = 12;
          }
        } catch (IOException e ) {
          Log.out.printError(this,1024,e,e.toString(),"Failure to run the tif2gif process"); 
          throw new FailurePage(35,WebZErrors.msg(user.getBoolean("supportLang"),35));
        } finally {
          // The TIFF is deleted whatever the outcome; the GIF is kept so later requests can reuse
          // it.
          if (tf !=null)
            tf.delete();
        }
        if (pstatus == 0) {
          if ((data = readGif(giffile)) != null) {
            thisRequest.putHttpResponse(new String(data,0));
            thisRequest.setMimeType("gif");
            // The path is stored only after the GIF was read back, so parseParms finds it on the
            // next request for this item and scale.
            imageKeys.setGifFile(giffile,itemNo, scale);
          }
        } else {
          Log.out.println("Tiff2Gif failed. exit status= "+pstatus);  
          throw new FailurePage(35,WebZErrors.msg(user.getBoolean("supportLang"),35));
        }
      } else {
         thisRequest.setMimeType(imageType);
         thisRequest.putHttpResponse(new String(iDir.data(),0));
      }
      user.out.println(1,method,"Exit method.");
      return;
    }
    // Reached only when no record was returned.
    thisRequest.makeNext(widgets.get("bad"));
    Log.out.println("Couldn't get the ImageDir back");
    throw new FailurePage(35,WebZErrors.msg(user.getBoolean("supportLang"),35));
  }

  // reads a gif from a local file or an http URL
  private byte[] readGif(String filename) {
    byte[] data = (byte[]) null;
    InputStream is = null;
    try {
      if (filename.toLowerCase().startsWith("http://")) {
        URL u = new URL(filename);
        if (user.out.traceOn(8)) user.out.println("URL: "+filename);
        URLConnection uc = u.openConnection();
        Object content = uc.getContent();
        if (content != null) {
          if (user.out.traceOn(8)) {
            user.out.println("Class: "+content.getClass());
            user.out.println("Obj: "+content);
            user.out.println("Content Length: "+uc.getContentLength());
            user.out.println("Content Type: "+uc.getContentType()); 
          }
          // A URL body is read only when its length is known and positive. The loop stops at that
          // length or at end of stream, so a 500-byte body read as 300 and then 200 ends with
          // offset 500.
          if (uc.getContentLength() > 0) {
            int totalLen = uc.getContentLength();
            is = uc.getInputStream();
            data = new byte[totalLen];
            int i = 0;
            int offset = 0;
            while ( offset < totalLen  && i!= -1) {
              i = is.read(data,offset,totalLen-offset);
              if (i!= -1) 
                offset +=i;
            }
            if (user.out.traceOn(8))
              user.out.println("Read "+offset+" number of bytes");
            is.close();
          } 
        }
      } else {
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(filename));
        is = bis;
        // A local file is sized from available() on the buffered stream.
        if (bis.available() > 0) {
          data = new byte[bis.available()];
          bis.read(data,0,bis.available());
        }
        bis.close();
      }
    } catch (Exception e) {
      Log.out.printError(this,1024,e,e.toString(),"Unable to read gif file: "+filename);
      if (is != null) {
        try {
          is.close();
        } catch (IOException ce) {
        }
      }
    }
    // Read errors and empty content both give null, which callers treat as no usable GIF.
    if (data != null && data.length > 0) return data;
    else return null;
  }


  // true if the file resolves to a location inside the given directory
  private boolean isInDir(String dir, File f) {
    try {
      String base = new File(dir).getCanonicalPath();
      // The trailing separator keeps a sibling such as /tmp/s10/x from matching base /tmp/s1.
      if (!base.endsWith(File.separator))
        base = base + File.separator;
      return f.getCanonicalPath().startsWith(base);
    } catch (IOException e) {
      // A path that cannot be resolved counts as outside the directory, so the caller rejects it.
      return false;
    }
  }

  /**
   * Descends the first-subelement chain, starting below dir, and returns the first node whose
   * form() is 0, which doImagePrep uses as the image data.
   */
  private DataDir getImageNode(DataDir dir) {
    DataDir iDir=null;
    for (iDir = dir.subElement(); 
         iDir.form() != 0; 
         iDir = iDir.subElement()) {
    }
    return iDir;
  }
}

package ORG.fenrotra.obi.extverb;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.gadgets.FormatRecordsAndAttachHoldings;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.obi.util.BookMarkEntry;
import ORG.fenrotra.webz.FETCH;
import ORG.fenrotra.webz.ZUserData;
import ORG.fenrotra.z39.DbPresentData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * "BookMark" is a fetch extension that marks records, unmarks records, or
 * deletes all marked records. The action parameter selects the operation.
 * The default is "add".<br>
 * <br>
 * The bookmark "add" action marks records for later retrieval. If the
 * <code>vectoroffset</code> parameter is passed, the record is taken from the
 * cached record list instead of being fetched. Each bookmark is named
 * <code>&lt;dbname&gt;RS&lt;resultset&gt;&lt;elementSetName&gt;R&lt;record&gt;</code>.<br>
 * <br>
 * The bookmark "delete" action removes a record from the bookmark list. It
 * needs one parameter to work: <code>name</code> - Unique name of the bookmark.<br>
 * <br>
 * The bookmark "deleteall" action removes all the bookmarks from the
 * marked-records list. It does not need any parameters to work.<br>
 * <br>
 * Each marked record is written to a BER file in the session's temporary
 * directory, and its BookMarkEntry is kept in the "userBookMarks" vector of
 * the <code>user state object</code>.<br>
 * <br>
 */
public class BookMark extends FETCH {

  public BookMark() {
    super();
  }

  /**
   * Adds, deletes or clears bookmarks and updates the BookMarkInfo message.
   * <p>
   * Parameters: (input parms)
   * <dl>
   * <dt>resultset
   * <dd>The result set identifier.
   * <dt>numrecs
   * <dd>The number of records to BookMark.
   * <dt>recno
   * <dd>The record number of the first record to BookMark.
   * <dt>format
   * <dd>The element set name of the records.
   * <dt>vectoroffset
   * <dd>Position of the record in the cached record list.
   * <dt>name
   * <dd>The name of the bookmark to delete.
   * <dt>action
   * <dd>add, delete or deleteall.
   * </dl>
   * Parameters updated: (output parms)
   * <dl>
   * <dt>next
   * <dd>The next page that will be displayed.
   * </dl>
   * 
   * @param rMngr
   */
  public void runit(RequestManager rMngr)  {
    String method = "BookMark.runit()";
    user    = rMngr.user;
    widgets = rMngr.action.widgets;
    StyleTable  styles  = (StyleTable) user.get( "StyleTable");
    Vector      userBookMarks = (Vector)user.get("userBookMarks");
    BookMarkEntry      aBookMark   = null;
    
    resultSetName = widgets.get("resultset");
    // -1 means recno was not passed. The "add" action stops when it sees this value.
    int recno = widgets.getInt("recno", -1);
    
    String filename = null;
    String action   = widgets.get("action");
    StringBuffer                   tmpStr      = new StringBuffer();
    boolean found = false;
    
    //-- The offset to locate the record in our local record cache. (if cached)
    //-- If not passed, the records are fetched.
    int vectoroffset = widgets.getInt("vectoroffset", -1);
    
    // Without numrecs only one record is marked, starting at recno.
    int bookMarkCount = widgets.getInt("numrecs", 1);
    int fetchrecord;    
    
    String format = widgets.get("format", "F");
    
    DbPresentData theRecord = null;
    
    user.out.println( 1, method, "Enter method.");
    
    dbname = widgets.get("tdisplaydbname");
    
    // The display database falls back to the user's displaydbname. It is written back into the
    // widgets for later steps.
    if (dbname == null || dbname.length() == 0) {
      dbname  = (String)user.get("displaydbname");
      widgets.addElement("tdisplaydbname", dbname);
    }
    
    if (action == null) {
      action = "add";
    }
    
    // Dispatch on the requested action.
    // Delete all
    if( action.equals("deleteall")) {
      
      // With no bookmark vector there is nothing to clear. The BookMarkInfo message is still
      // rebuilt below.
      if( userBookMarks != null) {
        userBookMarks.removeAllElements();
      }
      
      // Delete the named bookmark
    } 
    else if (action.equals("delete")) {
      filename = widgets.get("name");
      
      // This early return, like the one for a missing recno, skips the BookMarkInfo update. It
      // still goes to the "next" page.
      if (filename == null) {
        user.out.println( 8, "Delete entry not specified.");
        rMngr.makeNext(widgets.get("next"));
        return;
      }
      
      aBookMark = findEntry(filename, userBookMarks);
      
      if (aBookMark != null) {
        userBookMarks.removeElement(aBookMark);
        
        if (user.out.traceOn( 8)) {
          user.out.println("Removed BookMark: " + aBookMark.name());
        }
      }
      
      // Add this record to the userBookMarks vector.
    } 
    else if (action.equals("add")) {
      
      // The vector is created on the first add and stored in the user state further down.
      if (userBookMarks == null) {
        userBookMarks = new Vector(10);
      }
      
      // fetchrecord advances once per fetched record, so every name carries its own record number.
      fetchrecord = recno;
      
      // A record number is required.
      if (recno == -1) {
        user.out.println( 8, "Recno not specified for bookmark.");
        rMngr.makeNext(widgets.get("next"));
        return;
      }
      
      // Take the record from the cached record list.
      if (vectoroffset != -1) {
        
        // We have a vectoroffset, so we already have a valid pointer to locate our 
        // record, in the records of its result set (a temporary search's are kept apart).
        
        Vector datarecs = (Vector)user.get(ZUserData.get(user).isTemp(resultSetName)
            ? "tUnformattedRecordData" : "UnformattedRecordData");
        
        // An offset past the end of the cache leaves theRecord null. The record is then fetched
        // instead.
        if( vectoroffset < datarecs.size()) {
          theRecord = (DbPresentData)datarecs.elementAt(vectoroffset);
          
          // Construct this name
          filename =  theRecord.dbName + "RS" + resultSetName + format + "R"
              + recno;
        }
        
        // Now get the bookMark entry if any.
        aBookMark = findEntry(filename, userBookMarks);

        // An entry with the same name is never added twice. Marking an already marked record
        // changes nothing.
        if (aBookMark == null) {
          Vector recList = null;

          if (theRecord != null) {
            recList = new Vector(1);
            recList.addElement(theRecord);
          }
          
          if (recList == null) {
            // The offset is outside the cache; fetch the record.
            super.runit(rMngr);
          
            // The fetch leaves its records in tUnformattedRecordData. Holdings are attached only
            // to fetched records, not to cached ones.
            recList = ((Vector) user.get( "tUnformattedRecordData"));
            // attach holdings
            FormatRecordsAndAttachHoldings hld = new FormatRecordsAndAttachHoldings();
            hld.attachHoldings(rMngr, recList, "holdingskey", "100");

            // Name the bookmark after the fetched record.
            if (recList != null && recList.size() > 0) {
              filename = ((DbPresentData)recList.elementAt(0)).dbName + "RS" + resultSetName + format + "R"
                  + recno;
            }
          }
          
          // bookmark here, unless no record was found or it is already marked.
          boolean marked = filename == null || findEntry(filename, userBookMarks) != null;
          aBookMark = marked ? null : add(filename, recList, fetchrecord);
          
          if (aBookMark != null) {
            userBookMarks.addElement(aBookMark);
          } 
          else if (!marked) {

            if (user.out.traceOn( 8)) {
              user.out.println("Error in add BookMark: " + filename);
            }
          }
        }
      }
      
      // No vectoroffset: fetch the records and bookmark each of them.
      else {

        // Fetch the records.
        super.runit(rMngr);
          
        Vector recList = ((Vector) user.get( "tUnformattedRecordData"));
        // attach holdings
        FormatRecordsAndAttachHoldings hld = new FormatRecordsAndAttachHoldings();
        hld.attachHoldings(rMngr, recList, "holdingskey", "100");

        int i = 0;
        
        // Marks at most numrecs records, and never more than were fetched. A null list marks
        // nothing.
        while( recList != null && i < recList.size() && i < bookMarkCount) {
          theRecord = (DbPresentData)recList.elementAt(i);
          
          // Construct this name
          filename = theRecord.dbName + "RS" + resultSetName + format + "R"
              + fetchrecord;
          
          if (user.out.traceOn( 8)) {
            user.out.println("action=" + action);
            user.out.println("filename=" + filename);
          }
          
          // First scan to see if this one already exists
          aBookMark = findEntry(filename, userBookMarks);
          
          if (aBookMark == null) {
            // bookmark here.
            Vector record = new Vector(1);
            record.addElement(theRecord);
            aBookMark = add(filename, record, fetchrecord);
            
            if (aBookMark != null) {
              userBookMarks.addElement(aBookMark);
            } 
            else {

              if (user.out.traceOn( 8)) {
                user.out.println("Error in add BookMark: " + filename);
              }
            }
          }
          
          i++;
          fetchrecord++;         
        }
      }
    }
    
    // Stored back every time, so a vector first created by "add" persists in the session.
    user.put("userBookMarks", userBookMarks);
    
    if (user.out.traceOn( 64)) {
      user.out.println("Current BookMarks:\n " + userBookMarks);
    }
    
    boolean supportLang = user.getBoolean("supportLang");
    
    if( userBookMarks != null && userBookMarks.size() > 0) {

      // Example: three bookmarks give "3 Records Currently Saved". With supportLang the same
      // entity is used for one record and for many.
      tmpStr.append(userBookMarks.size());
      if( userBookMarks.size() > 1) {
      	
        if (supportLang) {
          tmpStr.append("&LangTable.msgs.bookmarksaverec;");
        }
        else {
          tmpStr.append(" Records Currently Saved");
        }
      }
      else {
      	if (supportLang) {
          tmpStr.append("&LangTable.msgs.bookmarksaverec;");
        }
      	else {
      		tmpStr.append(" Record Currently Saved");
      	}
      }
      user.put( "BookMarkInfo", tmpStr.toString());
    }
    else {
    	if (supportLang) {
             user.put( "BookMarkInfo", "&LangTable.msgs.bookmarknorec;");
      	}
      else {
      	user.put( "BookMarkInfo", styles.get( "messages", "noBookMarkedRecords"));
      }
    }
    
    // Every action, including the early returns above, ends on the "next" page.
    rMngr.makeNext(widgets.get("next"));
    user.out.println( 1, method, "Exit method.");
  }

  /**
   * Sees if the entry already is in the BookMark list
   * @see ORG.fenrotra.obi.util.BookMarkEntry
   */  
  private BookMarkEntry findEntry(String filename, Vector userBookMarks) {
		
    BookMarkEntry aBookMark = null;
		
    // A null list or a null name never matches. Otherwise the first entry whose name matches is
    // returned.
    if( userBookMarks == null || filename == null) {
      return  null;
    }
		
    Enumeration   ee    = userBookMarks.elements();
		
    while( ee.hasMoreElements()) {
      aBookMark = (BookMarkEntry) (ee.nextElement());
			
      if( aBookMark.name().equals( filename)) {
				
        user.out.println( 8, "Found record(" + filename + ") marked.");
				
        return  aBookMark;
      }
    }
		
    return  null;
  }

  /**
   * Writes the first record of the list and its duplicates to BER (.ber)
   * files in the session's temporary directory and creates the BookMarkEntry
   * for them.
   * @see ORG.fenrotra.obi.util.BookMarkEntry
   */  
	private BookMarkEntry add( String filename, Vector recList, int recno)  {
		
		String					method	= "BookMark.add";
		String					tmpDirectory	= user.getTempSessionDir();
		// Example: "XRS3FR12" becomes <tempdir>/XRS3FR12.ber.
		String					absFilename   	= tmpDirectory + File.separator + filename + ".ber";
		File					file			= new File( absFilename);
		DataDir 				dir				= null;
		BerString				rec				= null;
		BufferedOutputStream	bos				= null;
		DataPairs				info			= new DataPairs();		
		BookMarkEntry   		newBookMark		= null;		
		DbPresentData   		recordEntry     = null;
		int 					i 				= 0;
		
		if (recList == null) {
		  return null;
		}

		File baseDir = new File( tmpDirectory + File.separator);

		// The name is built from request values such as resultset and format. A path that resolves
		// outside the session directory is refused, and no entry is created.
		if (!isWithin( baseDir, file)) {
		  Log.out.println( "Bookmark file is outside the session directory. file=" + absFilename);
		  return null;
		}

		recordEntry = (DbPresentData)recList.elementAt(0);
		
		dir = (DataDir)recordEntry.data;	   
		rec = new BerString( dir);
		
		// A failed write is only logged. The entry is still built with this file name.
		try {
				
			if( bos == null) {
				bos	= new BufferedOutputStream( new FileOutputStream( file));
			}
			
			rec.writeBerString( bos);
			bos.close();
			
		} 
		catch( Exception e) {
			e.printStackTrace();
			Log.out.println( "Could not write record. file=" + absFilename);
		}
		
		info.addElement( "name"			, filename);
		info.addElement( "dbName"		, recordEntry.dbName);
		info.addElement( "fileName"		, absFilename);	
		info.addElement( "resultSet"	, resultSetName);
		info.addElement( "recno"		, String.valueOf( recno));
		info.addElement( "elementSetName", format);
		info.addElement( "fmtClass"     , fmtClass);
		
		newBookMark	= new BookMarkEntry( info, recList);
		
		// Now see if we have any alternates beside the primary.
		if( recordEntry.hasDuplicates()) {
			
			for( i = 0; i < recordEntry.duplicateRecords.size(); i++) {

				DbPresentData dup = (DbPresentData)recordEntry.duplicateRecords.elementAt( i);
				
				dir = (DataDir)dup.data;		        
          
				rec = new BerString( dir);
				
				// Duplicates are numbered from 0. Example: XRS3FR12.dup0.ber, XRS3FR12.dup1.ber.
				absFilename = tmpDirectory	+ File.separator + 
					filename	+ ".dup" + i + ".ber";
				
				file = new File( absFilename);
				
				// A duplicate that resolves outside the directory is skipped. The remaining
				// duplicates are still written.
				if (!isWithin( baseDir, file)) {
					Log.out.println( "Bookmark file is outside the session directory. file=" + absFilename);
					continue;
				}
				
				try {
					bos	= new BufferedOutputStream( new FileOutputStream( file));				
					rec.writeBerString( bos);
					bos.close();
				} 
				catch( Exception e) {
					e.printStackTrace();
				}
				
				newBookMark.saveDuplicate( dup.dbName, absFilename);
			
			}
				
		}
		
		if (user.out.traceOn( 64)) {
		  user.out.println( method, "Created BookMark\n" + newBookMark);
		}
		
		return( newBookMark);
	}

	/**
	 * Tells whether the file resolves to a location inside the directory.
	 */
	private static boolean isWithin( File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			// The trailing separator stops "/tmp/s1" from matching "/tmp/s10/x". Canonical paths
			// resolve ".." segments and links before the comparison.
			if (!base.endsWith( File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith( base);
		}
		catch( IOException e) {
			// If a path cannot be resolved, the file counts as outside the directory.
			return false;
		}
	}
}

//-------------------------- End of BookMark.java -----------------------------

/*
 * Static helpers for a record database. They build a complete URL from a link field, renumber
 * fields between two tag files, and hand out sequential record numbers from a counter file while
 * holding a lock-server lock. They also lock a single record, count BER records in a file, run the
 * admin build or delete script and escape text for HTML. The methods share no state: normalizeURL
 * builds on getUrlWithProtocol, and the shorter getNextSequentialId asks for one number through
 * the longer one.
 */
package ORG.fenrotra.mantisbase.util;

import ORG.fenrotra.ber.BufferedBerStream;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.kilroy.util.KilroyURL;
import ORG.fenrotra.lock.Lock;
import ORG.fenrotra.lock.LockClient;
import ORG.fenrotra.lock.LockResponse;
import ORG.fenrotra.util.IniFile;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;

public class MBUtil {
  
  public static String getUrlWithProtocol( String url, DataDir dir856 ){
    DataDir indDir, dir28;
    String protocol, u;
    // first see if there is already a protocol
    u = url.toLowerCase();
    if ( ! ( u.startsWith("http://") ||
        u.startsWith("https://") ||
        u.startsWith("mailto:") ||
        u.startsWith("ftp://") ||
        u.startsWith("telnet://") ||
        u.startsWith("dial://") ||
        u.startsWith("news:") ||
        u.startsWith("wais://") ||
        u.startsWith("file://") ||
	 u.startsWith("gopher://") ) ) {
      // no protocol so see if we can add protocol based on field 856 ind1
      if( u.startsWith("www.") ) {
        return "http://"+url;
      }
      else {
        indDir = dir856.find(0, -1);
        protocol = indDir.getString();
        char c = protocol.charAt(0);
        if ( c == '4' ){
          protocol = "http://";
        } else if ( c == '0' ){
          protocol = "mailto:";
        } else if ( c == '1' ){
          protocol = "ftp://";
        } else if ( c == '2' ){
          protocol = "telnet://";
        } else if ( c == '3' ){
          protocol = "dial://";
        } else if ( c == '7' ){
          dir28 = dir856.find(28, -1);
          if ( dir28 != null ) { 
            protocol =  dir28.getString().trim();
            System.out.println( "found ind = 7 , $2 = "+protocol );
            // check if protocol has ":" or "://" on end of supplied value
            if ( !( protocol.endsWith(":") || protocol.endsWith("://"  ) ) ){
              protocol += "://";
            }
          } else {
            protocol = "unknown://";
          }
        } else {
          protocol = "unknown://";
        }

        // see if there is a "." in the first word of the supplied url
        int dot = url.indexOf(".");
        int space = url.indexOf(" ");
        int slash = url.indexOf("/");
        if ( dot < 0 || ( slash >= 0 && dot > slash ) || ( space >= 0 && dot > space ) ) {
          protocol = "unknown://";
        }
        return protocol+url;
      }
    } else {
      return url;
    }
  }
  
  /**
   * If the built string cannot be parsed as a java.net.URL, returns the original untrimmed url;
   * otherwise the result is KilroyURL's getUrl.
   */
  public static String normalizeURL( String url, DataDir d ) {
    String myurl = url;
    myurl = getUrlWithProtocol( myurl.trim(), d );
    KilroyURL kurl = null;
    int slash = myurl.indexOf("/");
    int colon = myurl.indexOf(":");
    if ( ( slash > 0 ) || ( colon > 0 ) && ( myurl.length() > colon + 1 ) && !Character.isDigit( myurl.charAt(colon+1)  ) ) {
      // do nothing
    } else {
      myurl = "http://"+myurl+"/";
    }
    try {
      URL U = new URL( myurl );
      kurl = new KilroyURL( U );
    } catch ( MalformedURLException e ) {
      return url;
    }
    return kurl.getUrl();
  }
  
  /**
   * Renumbers fields in place. A node with no children gets the number that dtf gives to the name
   * stf holds for its old number. A node with children keeps its own number while each child is
   * handled the same way, down to the leaves.
   */
  public static DataDir retag( DataDir d, TagFile stf, TagFile dtf ) {
    DataDir sd = d.child();
    if ( sd == null ) {
      String tagName = stf.getTagName( String.valueOf( d.fldid() ) );
      int newNum = dtf.getTagNum( tagName );
      d.setFldid( newNum );
      return d;
    } else {
      while ( sd != null ) {
        // retag returns the node it was given, so sd stays on the same node and next() moves to
        // its sibling.
        sd = retag( sd, stf, dtf );
        sd = sd.next();
      }
    }
    return d;
  }
  
  public static long getNextSequentialId( String lockServerPort, String lockServerHost, String userKey, IniFile ini, String dbname ) {
    System.out.println( "Pat's MBUtil.getNextSequentialId(1)" );
    return getNextSequentialId( lockServerPort, lockServerHost, userKey, ini, dbname, 1 );
  }

  /**
   * Locks the path named by the ini's recnumfile, reads the counter on that file's first line and
   * returns the next number. It returns -1 when there is no recnumfile, the lock is not obtained
   * or a file check fails. With the file holding "41", num 1 writes "42" and returns 42, and num 3
   * reserves 42 to 44 by writing "44" and returns 42. num 0 returns 42 but writes "41" back.
   */
  public static long getNextSequentialId( String lockServerPort, String lockServerHost, String userKey, IniFile ini, String dbname, int num ) {
    System.out.println( "Pat's MBUtil.getNextSequentialId(2) num = " + num );
    long next_id = -1;
    LockClient lockClient = new LockClient( lockServerHost, lockServerPort );
    String lockKey = ini.getValue("database", "recnumfile");
    if ( lockKey != null && ! lockKey.equals("") ) {
      LockResponse qr = null;
      // Try up to 200 times, waiting 2 seconds each time, to lock the recnum file
      int wait = 0;
      // Each pass asks for the lock and, unless it is granted at once, sleeps 2 seconds, so the
      // wait lasts about 400 seconds at most before returning -1.
      while ( ( qr == null || qr.status != 0 ) && wait < 200 ) {
        qr = lockClient.lock( userKey, lockKey, "Creating a new record in "+dbname );
        if ( qr != null ) {
          if ( qr.status == 0 ) {
            break;
          }
          else {
            if ( qr.results != null ) {
              for ( int i = 0; i < qr.results.size(); i++ ) {
                Lock tmpLock = ( (Lock) qr.results.elementAt( i ) );
                String lockDesc = tmpLock.getLockDesc();
                String lockKey2 = tmpLock.getLockKey();
                String userKey2 = tmpLock.getLockUserId();
                if ( lockKey2.equals( lockKey ) && userKey2.equals( userKey ) ) {
                  System.out.println( "Found lock with matching keys, proceeding" );
                  // A lock already held under the same key and user counts as granted: setting the
                  // status to 0 ends the while loop after this pass's sleep.
                  qr.status = 0;
                  break;
                }
              }
            }
          }
        }
        try {
          Thread.sleep( 2000 );
        } catch ( Exception e ) {
        }
        wait++;
      }
      if ( wait >= 200 ) {
        System.out.println( "waited for 200 tries to create a new record in "+dbname+"." );
        return next_id;
      }

      // Each failed file check releases the lock before returning -1, so the counter file is not
      // left locked.
      File f = new File( lockKey );
      if ( ! f.exists() ) {
        System.out.println( "Can not create new records because recnumfile '"+lockKey+"' does not exist!" );
        lockClient.unlock( userKey, lockKey );
        return next_id;
      }
      if ( ! f.isFile() ) {
        System.out.println( "Can not create new records because recnumfile '"+lockKey+"' is not a file!" );
        lockClient.unlock( userKey, lockKey );
        return next_id;
      }
      if ( ! f.canRead() ) {
        System.out.println( "Can not create new records because recnumfile '"+lockKey+"' is not readable!" );
        lockClient.unlock( userKey, lockKey );
        return next_id;
      }
      if ( ! f.canWrite() ) {
        System.out.println( "Can not create new records because recnumfile '"+lockKey+"' is not writable!" );
        lockClient.unlock( userKey, lockKey );
        return next_id;
      }
      BufferedReader br = null;
      RandomAccessFile raf = null;
      try {
        String line;
        br = new BufferedReader(new InputStreamReader(new FileInputStream( f )));
        line = br.readLine().trim();
        next_id = Long.parseLong( line );
        next_id++;
        br.close();
        raf = new RandomAccessFile( lockKey, "rw" );
        String id = null;
        if ( num == 0 ) {
          id = String.valueOf( next_id - 1 );
        } else {
          id = String.valueOf( next_id + num - 1 );
        }
        byte[] b = id.getBytes();
        raf.write( b );
        // write overwrites from the start without shortening the file, so this cuts off what
        // follows. A counter file holding "41" and a newline ends up holding exactly "42".
        raf.setLength( b.length );
        raf.close();
        System.out.println( "Pat's MBUtil.getNextSequentialId(2) - after updating the recnum file" );
      } catch ( Exception e ) {
        System.out.println( e );
      } finally {
        try { if ( br != null ) br.close(); } catch ( Exception e ) {}
        try { if ( raf != null ) raf.close(); } catch ( Exception e ) {}
      }
      lockClient.unlock( userKey, lockKey );
      return next_id;
    } else {
      System.out.println( "No recnumfile for db: " + dbname );
    }
    return next_id;
  }

  /**
   * lockRecord grabs a lock from the lockserver for the specified record
   * number.
   *
   * @param userKey
   *          the key associated with the user name of current user
   * @param recNum
   *          the record number to lock
   * @param recTitle
   *          the title associated with the record to lock - this is used to
   *          describe the lock for the edit lockserver page.
   * @return true if lock was able to be acquired
   */
  public static boolean lockRecord( String lockServerPort, String lockServerHost, String userKey, String recNum, String recTitle, String dbname, int timeout )
  {
    // Asks for the lock "record:<dbname>:<recNum>", converting the timeout from seconds to
    // milliseconds, and returns whether userKey holds it afterwards. Status 2 is reported as no
    // connection to the lock server. Any other nonzero status means failure, unless a listed lock
    // belongs to userKey; that lock is then touched and the result is true.
    boolean gotLock = true;
    LockClient lockClient = new LockClient( lockServerHost, lockServerPort );
    String lockKey = "record:" + dbname + ":" + recNum;
    String msg = null;

    LockResponse lr = lockClient.lock( userKey, lockKey, recTitle, timeout * 1000 );
    LockResponse qr = null;
    if ( lr.status == 2 ) {
      gotLock = false;
      msg = "Unable to connect to the lock server at " + lockServerHost + ":" + lockServerPort + " for record number " + recNum;
    }
    else if ( lr.status != 0 ) {
      qr = lr;
      gotLock = false;
      if ( qr.results != null ) {
        // gotLock is overwritten for each lock listed, so the last one in results decides the
        // outcome.
        for ( int i = 0; i < qr.results.size(); i++ ) {
          Lock tmpLock = ( (Lock) qr.results.elementAt( i ) );
          if ( ! tmpLock.getLockUserId().equals( userKey ) ) {
            msg = "Unable to acquire a lock on record number " + recNum;
            gotLock = false;
          }
          else {
            gotLock = true;
            lockClient.touch( userKey, lockKey, -1 );
            msg = "Reacquired the lock on record number" + recNum;
          }
        }
      }
    }
    if ( ! gotLock ) {
      System.out.println( msg );
    }
    return gotLock;
  }

  /**
   * Counts the BER records in fname by reading them one by one until end of file. A missing file
   * gives 0, and a read error returns the count reached before it.
   */
  public static int countRecs( String fname ) {
    int count=0;
    BufferedBerStream berStream = null;
    try {
      berStream = new BufferedBerStream(new FileInputStream( fname ));
      while (true) {
        berStream.readBerString();
	count++;
      } 
    }
    catch (FileNotFoundException fnfe) {
      fnfe.printStackTrace();
    } catch (EOFException eofe) {
      try {
        berStream.close();
      } catch ( Exception e) {}
    } catch ( IOException ioe) {
      ioe.printStackTrace();
      try {
        berStream.close();
      } catch ( Exception e) {}
    } catch ( NullPointerException npe) {
      npe.printStackTrace();
    }
    return count;
  }

  /**
   * Runs the delete script when op is "delete" and the build script for any other value, passing
   * dbname and currUpdateFile. It waits for the script to exit and returns its exit status, or
   * -999 if it could not start or the wait was interrupted.
   */
  public static int exec( String dbname, String installationRoot, String currUpdateFile, String op) {
    int pstatus = 0;
    Runtime rt = Runtime.getRuntime();
    String cmd;
    String script;
    if ( op.equals("delete") ) {
      script = installationRoot+"/htdocs/admin/delete.pl.cgi";
    } else {
      script = installationRoot+"/htdocs/admin/build.pl.cgi";
    }
    cmd = script+" "+dbname+" "+currUpdateFile;
    String[] cmdArray = { script, dbname, currUpdateFile };
    System.out.println("MBUtil.exec: exec-ing '"+cmd+"'" );
    try {
      // Passing an array hands dbname and currUpdateFile to the script as one argument each,
      // whatever they contain, and cmd is only the logged form.
      Process p = rt.exec( cmdArray );
      pstatus = p.waitFor();
    } catch ( Exception e1 ) {
      pstatus = -999;
      System.out.println( "Failed to run make" );
      e1.printStackTrace();
    }
    return pstatus;
  }


  /**
   * Escapes <, > and & as entities and writes every char at or above 0xA0 as a decimal reference,
   * e.g. 'é' (0xE9) becomes "&#233;". Quotes and other chars pass through unchanged, and null
   * returns null.
   */
  public static String HTMLEncode(String s) {
    if (s == null) return null;
    StringBuffer sbuf = new StringBuffer();
    int l = s.length();
    int ch = -1;
    for (int i = 0; i < l; i++) {
      ch = s.charAt(i);
      switch (ch) {
      case '<':
        sbuf.append("&lt;");
        break;
      case '>':
        sbuf.append("&gt;");
        break;
      case '&':
        sbuf.append("&amp;");
        break;
      default:
        if (ch >= 0xa0) {
          // ch is an int, so append writes its decimal value rather than the character itself.
          sbuf.append("&#").append(ch).append(";");
        } else {
          sbuf.append((char) ch);
        }
      }
    }
    return (sbuf.toString());
  }


}

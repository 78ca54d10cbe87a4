package ORG.fenrotra.Newton.db.light.holdings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * A class to hold and provide access to the institution symbol table.
 *
 */
public class InstTable {
  /**
   * Entries are reached 1-based through getAll().
   */
  static String strings[];
  static boolean initted = false;
  static String user_instsym = null;
  
  public static synchronized void init (String fileName) 
  throws IOException {
    if (initted) {
      System.out.println("InstTable already initted");
      return;
    }
    // Set before the file is read, so a missing file is never retried. strings then stays null and
    // getAll() returns null.
    initted = true;
      
    File file = new File(fileName);
    if (! file.exists()) {
      System.err.println("InstTable.init unable to read " + fileName);
      return;
    }
    // The whole file is read into memory at once.
    byte buf[] = new byte[(int )file.length()];
    FileInputStream fin = new FileInputStream(file);
    int thisRead, numRead = 0;
    try {
      while ((thisRead = fin.read(buf, numRead, buf.length-numRead)) > 0)
        numRead += thisRead;
    } finally {
      fin.close();
    }
    // Both \r and \n are delimiters, so blank lines are skipped.
    StringTokenizer st = new StringTokenizer(new String(buf), "\r\n");
    buf = null;
    // the first line holds the number of entries in the file
    int numExpected = Integer.parseInt(st.nextToken());
    strings = new String[numExpected];
    for (int i=0; st.hasMoreTokens(); i++) 
      strings[i] = st.nextToken();
  }
  
  /**
   * Get the institution and sublibrary symbols corresponding to a position in the table.
   *
   * @param i the 1-based offset into the table
   * @return a string beginning with the 2-letter country code, the 2-letter state code and the 3-letter institution symbol; or null if the table is not loaded
   */
  public static String getAll (int i) {
    if (strings == null) return null;
    // Index 1 maps to strings[0]. 0 or anything past the count throws.
    return strings[--i];
  }
  
  /**
   * IHB compares this against characters 4 to 7 of each entry.
   */
  public static String getUserInstsym () {
    return user_instsym;
  }
  
  public static void setUserInstsym (String instsym) {
    user_instsym = instsym;
  }
  
  public static void main (String args[]) 
  throws IOException {
    String s = null;
    Runtime rt = Runtime.getRuntime();
    rt.gc();
    System.out.println("mem used = "+(rt.totalMemory()-rt.freeMemory()));
    long mtime = System.currentTimeMillis();
    init(args[0]);
    System.out.println("time is "+(System.currentTimeMillis() - mtime));
    mtime = System.currentTimeMillis();
    rt.gc();
    System.out.println("mem used = "+(rt.totalMemory()-rt.freeMemory()));
    for (int i=1; i<strings.length; i++) {
      s = getAll(i);
      if (i%1000 == 0) System.out.println(s);
    }
    System.out.println(getAll(1));
    System.out.println(getAll(24582));
    System.out.println("time is "+(System.currentTimeMillis() - mtime));
  }
}

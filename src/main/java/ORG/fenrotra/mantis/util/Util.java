package ORG.fenrotra.mantis.util;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.BufferedBerStream;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Small helpers of the record editor and of the online update back ends.
 */
public class Util {

  /**
   * The character shown in place of the MARC fill-character placeholder '\u00a6' in labels and
   * indicators. As with the subfield delimiter (MARCBigHook.getSFD) a known browser ("ie",
   * "netscape") gets the display character itself; "other" or none gets the plain MARC fill
   * character '|'.
   */
  public static char getFillChar(String browser) {
    if (browser != null && !browser.equals("other"))
      return '\u00a6';
    return '|';
  }

  /**
   * Reads the BER records of a file (concatenated, as an update file holds them). Each record
   * read is also written to berOut (as BER) and to textOut (as the DataDir's text) when those are
   * given; the callers so far pass null for both.
   *
   * @param file the file of BER records
   * @param berOut a file to copy the records to, or null
   * @param textOut a file to list the records in, or null
   * @return a Vector of DataDir, or null when the file holds no record or cannot be read
   */
  public static Vector readAndWriteRecords(String file, String berOut, String textOut) {
    String method = "Util.readAndWriteRecords";
    Vector records = new Vector();
    BufferedBerStream in = null;
    FileOutputStream bout = null;
    PrintWriter tout = null;
    try {
      in = new BufferedBerStream(new FileInputStream(file));
      if (berOut != null)
        bout = new FileOutputStream(berOut);
      if (textOut != null)
        tout = new PrintWriter(new FileOutputStream(textOut));
      while (true) {
        BerString bs;
        try {
          bs = in.readBerString();
        }
        catch (EOFException e) {
          break;
        }
        DataDir d = new DataDir(bs);
        records.addElement(d);
        if (bout != null)
          bs.writeBerString(bout);
        if (tout != null)
          tout.println(d.toString());
      }
    }
    catch (IOException e) {
      Log.out.printError(null, 1024, e, e.toString(), "Error reading records of " + file);
      records.removeAllElements();
    }
    finally {
      try {
        if (in != null)
          in.close();
        if (bout != null)
          bout.close();
      }
      catch (IOException e) {
      }
      if (tout != null)
        tout.close();
    }
    if (Log.out.traceOn(64))
      Log.out.println(method, records.size() + " records read from " + file);
    return records.size() == 0 ? null : records;
  }
}

/*
 * Copies a file of BER records to a new file, rewriting each top-level field 1 from an integer
 * into an identifier string. main checks for two path arguments and stores them in static fields,
 * and the constructor opens those fields rather than reading its own argument, so main must set
 * them first. Each record is read, its direct children are walked and any field 1 is replaced, and
 * the record is re-encoded and written before the next one is read.
 */
package ORG.fenrotra.mantisbase.util;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.BufferedBerStream;
import ORG.fenrotra.ber.DataDir;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ConvertIDs {

  public static String input_file;
  public static String output_file;
  public static String fldnum, data;

  static public void main(String[] args) {
    if ( args.length < 2) {
      System.out.println("ConvertIDs infile outfile");
      System.out.println();
      System.exit(-1);
    }
    // The constructor opens these two paths, and its args parameter is not consulted.
    input_file = args[0];
    output_file = args[1];
    System.out.println("Input File:        "+input_file);
    System.out.println("Output File:       "+output_file);
    new ConvertIDs(args);
  }

  public ConvertIDs(String[] args) {
    BufferedBerStream berStream = null;
    FileInputStream fin = null;
    BufferedOutputStream berout = null; 
    try {
      fin = new FileInputStream(input_file);
      berStream = new BufferedBerStream(fin);
      berout = new BufferedOutputStream(new FileOutputStream(output_file));
      // This loop ends only by exception. An EOFException at end of input is the normal exit, and
      // both streams are closed in the finally block.
      while (true) {
        BerString berRec = berStream.readBerString();
        DataDir dir = new DataDir( berRec );
        DataDir subdir = dir.child();
        while ( subdir != null ) {
          int fldid = subdir.fldid();
          // Only direct children of the record are visited, so a field 1 nested deeper is left
          // unchanged.
          if (fldid == 1) {
            int num = subdir.getInt();
            String digits = String.valueOf(num);
            // left-pad the number with zeros to 8 digits
            for (int i=digits.length(); i<8; i++) {
              digits = "0"+digits;
            }
            // For example 12345 becomes "00012345" after padding and then "ocm00012345". A value
            // of eight or more digits gets no padding.
            digits = "ocm"+digits;
            subdir.replace( digits );
          } 
          subdir = subdir.next();
        }
        berRec = new BerString( dir );
        berRec.writeBerString(berout);
        // Flushing after every record means the output holds every record finished so far if a
        // later read fails.
        berout.flush();
      } 
    }
    catch (FileNotFoundException fnfe) {
      System.out.println( fnfe.toString() );
    } catch (EOFException eofe) {
      try {
        berout.close();
      } catch ( Exception e) {
      }
    } catch ( IOException ioe) {
      System.out.println( ioe.toString() );
    } finally {
      try {
        if (berout != null) berout.close();
      } catch ( Exception e) {
      }
      try {
        if (fin != null) fin.close();
      } catch ( Exception e) {
      }
    }
  }
}

/*
 * Copies a file of BER records to a new file, shortening field 8 where it has one particular
 * length. main stores the two paths in static fields that the constructor opens, so they must be
 * set before construction. Each record's direct children are scanned and any field 8 of exactly 42
 * characters loses its first two. The record is then re-encoded, written and flushed before the
 * next one is read.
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

public class Fix008 {

  public static String input_file;
  public static String output_file;
  public static String fldnum, data;

  static public void main(String[] args) {
    if ( args.length < 2) {
      System.out.println("Fix008 infile outfile");
      System.out.println();
      System.exit(-1);
    }
    input_file = args[0];
    output_file = args[1];
    System.out.println("Input File:        "+input_file);
    System.out.println("Output File:       "+output_file);
    new Fix008(args);
  }

  public Fix008(String[] args) {
    BufferedBerStream berStream = null;
    FileInputStream fin = null;
    BufferedOutputStream berout = null; 
    try {
      fin = new FileInputStream(input_file);
      berStream = new BufferedBerStream(fin);
      berout = new BufferedOutputStream(new FileOutputStream(output_file));
      // This loop ends only by exception. EOFException is the normal exit, other IOExceptions are
      // printed, and both streams are closed in the finally block.
      while (true) {
        BerString berRec = berStream.readBerString();
        DataDir dir = new DataDir( berRec );
        DataDir subdir = dir.child();
        while ( subdir != null ) {
          // Only direct children are checked, so a field 8 nested deeper is never changed.
          if ( subdir.fldid() == 8 ) {
            String val = subdir.getString();
            // drop the first two characters of a 42-character 008 field
            if ( val.length() == 42 ) {
              // substring(2,42) keeps characters 2 to 41, so the value goes from 42 to 40
              // characters. A 40- or 43-character value fails the length test and is copied as it
              // is.
              subdir.replace( val.substring(2,42) );
            }
          }
          subdir = subdir.next();
        }
        berRec = new BerString( dir );
        berRec.writeBerString(berout);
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

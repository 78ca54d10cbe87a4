/*
 * Copies a file of BER records to a new file, passing each record through
 * XMLTranslater.freqDecodeDir before writing it back out. main stores the two paths in static
 * fields that the constructor then opens, so they must be set before construction. Records are
 * handled one at a time in input order, each written and flushed before the next is read.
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

public class Decode {

  public static String input_file;
  public static String output_file;
  public static String fldnum, data;

  static public void main(String[] args) {
    if ( args.length < 2) {
      System.out.println("Decode infile outfile");
      System.out.println();
      System.exit(-1);
    }
    input_file = args[0];
    output_file = args[1];
    System.out.println("Input File:        "+input_file);
    System.out.println("Output File:       "+output_file);
    new Decode(args);
  }

  public Decode(String[] args) {
    BufferedBerStream berStream = null;
    FileInputStream fin = null;
    BufferedOutputStream berout = null; 
    try {
      fin = new FileInputStream(input_file);
      berStream = new BufferedBerStream(fin);
      berout = new BufferedOutputStream(new FileOutputStream(output_file));
      // This loop ends only by exception. EOFException is the normal exit, any other IOException
      // is printed, and both streams are closed in the finally block.
      while (true) {
        BerString berRec = berStream.readBerString();
        DataDir dir = new DataDir( berRec );
        // The record written out is dir re-encoded after this call, so only changes the call makes
        // to dir in place reach the output.
        XMLTranslater.freqDecodeDir(dir);
        berRec = new BerString( dir );
        berRec.writeBerString(berout);
        berout.flush();
      } 
    }
    catch (FileNotFoundException fnfe) {
      // A missing input file or an output file that cannot be created ends the run here, with
      // nothing written.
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
      if (fin != null) {
        try {
          fin.close();
        } catch (IOException e) {
        }
      }
    }
  }
}

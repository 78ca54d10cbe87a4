/*
 * Holds reader and writer handles for BER, SGML, XML and INI files, so a caller can read records
 * one at a time and write them in several formats. Each open method stores a stream in a field
 * that the matching read or write method uses later, so the open call must come first. If an open
 * fails, the exception is printed and the field stays null. Reads return an empty string or null
 * at end of input instead of throwing, and the write methods print the exceptions they catch.
 */
package ORG.fenrotra.mantisbase.util;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.BufferedBerStream;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.xml.om.Document;
import ORG.fenrotra.xml.util.XMLOutputStream;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class Driver {
  /**
   * Closing tag name, without brackets, that getXMLRecord treats as a record end alongside
   * "</rec>".
   */
  String defaultRecordSeparator = "dublincore";
  BufferedBerStream berin = null;
  BufferedOutputStream berout = null;
  PrintWriter sgmlout = null;
  XMLOutputStream xmlout = null;
  BufferedReader xmlin = null;
  FileInputStream iniin = null;
  PrintWriter iniout = null;
  
  public void openINIOutFile(String filename){
    try{
      iniout = new PrintWriter(new FileOutputStream(filename));
    }catch (Exception e){
      System.out.println("Exception: "+e);
    }
  }

  /**
   * Writes to the stream that openXMLOutFile created from a Document, so that call must come
   * first.
   */
  public void writeXML(Document xmldoc){
    try{
      xmldoc.save(xmlout);
    } catch (IOException ioex){
      System.out.println("Failed on save "+ioex.toString());
    }
  }
  
  public void openBERInFile(String filename){
    try{
      berin = new BufferedBerStream(new FileInputStream(filename));
    }catch (Exception e){
      System.out.println("Exception: "+e);
    }
  }
  
  public void openBEROutFile(String filename){
    try{
      berout = new BufferedOutputStream(new FileOutputStream(filename));
    }catch (Exception e){
      System.out.println("Exception: "+e);
    }
  }
  
  /**
   * Each call encodes one record and flushes it, so the output file is complete up to the last
   * record written even though the stream is never closed here.
   */
  public void writeBERFile(DataDir dir){
    try{
      BerString berRec = new BerString( dir );
      berRec.writeBerString(berout);
      berout.flush();
    }catch (Exception e){
      System.out.println("Exception: "+e);
    }
  }

  public void openSGMLOutFile(String filename){
    try{
      sgmlout = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
    }catch (Exception e){
      System.out.println("Exception: "+e);
    }
  }
  
  /**
   * Flushing after each string keeps the SGML output current. Without a prior openSGMLOutFile, the
   * exception from the null writer is caught and printed.
   */
  public void writeSGMLFile(String str){
    try{
      sgmlout.println(str);
      sgmlout.flush();
    }catch (Exception e){
      System.out.println("Exception: "+e);
    }
  }

  /**
   * The output stream is created by xmldoc, so a document object is needed here before any
   * writeXML call.
   */
  public void openXMLOutFile(String filename, Document xmldoc){
    try{
      xmlout = xmldoc.createOutputStream( new FileOutputStream(filename) );
    } catch (IOException ioex){
      System.out.println("Exception: "+ioex);
    }
  }

  public void openXMLInFile(String filename){
    try{
      xmlin = new BufferedReader( new FileReader(filename) );
    } catch (FileNotFoundException fnex) {
      System.out.println("file not found: "+filename);
    } catch (IOException ioex){
      System.out.println("Exception: "+ioex);
    }
  }
  
  /**
   * Returns one XML record: the lines read, each followed by "\n", up to and including the first
   * line that equals "</dublincore>" (Merge's root) or "</rec>" (XMLTranslater's, which Convert
   * writes), ignoring case. A line with extra whitespace around the tag
   * does not end the record. At end of file it returns what was collected, which is "" once input
   * is exhausted.
   */
  public String getXMLRecord(){
    StringBuffer sb = new StringBuffer();
    String s = "";
    try{
      for (;;){
        s = xmlin.readLine(); // returns line without '\n' char
        if (s == null) {
          break;
        }
        sb.append(s);
        sb.append("\n");
        if ( s.equalsIgnoreCase("</"+defaultRecordSeparator+">") || s.equalsIgnoreCase("</rec>") ){
          break;
        }
      }
    } catch (IOException ioex){
      System.out.println("Exception: "+ioex);
    }
    return sb.toString();
  }
  
  /**
   * Returns the next BER record parsed as a DataDir, or null at end of input or on a read error,
   * so callers loop until null. openBERInFile must have been called first. The loop body returns
   * on every path, so it runs once.
   */
  public DataDir getBERRecord(){
    DataDir dir = null;
    int i=0;
    while (true){
      try {
        BerString berRec = berin.readBerString();
        dir = new DataDir(berRec);
        return dir;
      } catch (EOFException eofe){
        return null;
      } catch (IOException ioe){
        System.out.println("Exception: "+ioe);
        return null;
      }
    }
  }
}

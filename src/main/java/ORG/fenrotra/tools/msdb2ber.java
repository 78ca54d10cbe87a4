/*
 * Converts a delimited text export into a file of BER records. main parses command-line options
 * into static settings, loads the field specs field1, field2, ... from the ini's [Fields] section,
 * reads the input into DataLine records and writes them out last line first. The static settings
 * maxrecs, noDataChars, delimitor and debug are set only by main's argument loop and are read
 * later by doInput, addNoDataCharToEmptyFields and doBer, so parsing must finish before reading
 * starts. Each input token is paired with the FieldItem at the same position. Failures opening,
 * reading or writing files end the process with status 12.
 */
package ORG.fenrotra.tools;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.util.IniFile;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
  * This class converts delimited MSDB export files to BER format.
  *
  * Each input line is split at the delimiter; the n-th token is described
  * by the entry "fieldn" of the [Fields] section of the ini file.
  * The records are written to the BER file in reverse order.
  */

public class msdb2ber {
    //global parameters
    static int maxrecs = 2000000000;
    /**
     * Upper limit on input lines read; each line counts, including lines that yield no record.
     */
    static boolean debug = false;
    /**
     * Text inserted for an empty field between two adjacent delimiters.
     */
    static String noDataChars = " ";
    /**
     * StringTokenizer treats every character of this string as a delimiter.
     */
    static  String delimitor = "\t";

	msdb2ber() {
        System.out.println("in msdb2ber");
    }

    void stop() {

    }

    // usage message
    private static void usage()
    {
      System.out.println("Usage: msdb2ber -t<msdb file>");
      System.out.println("        -d<delim>");
      System.out.println("        -i<inifile>");
      System.out.println("        -b<ber file>");
      System.out.println("        [-n<NoDataChars (default is \'^\')>]");
      System.out.println("        [-z<turns on debug>]");
      System.out.println("        [-m<max>]");
    }

    public static void main(String[] args)
    {
        // parse arguments
        String msdbfilename = null;
        String berfilename = null;
        String inifilename = null;
        IniFile ini = null;
        
        for (int  i=0; i < args.length; i++) {

            if (args[i].charAt(0) == '-')
                switch (Character.toLowerCase(args[i].charAt(1)))
                {
                case 't':
                    // A bare flag such as "-t" takes the next argument as its value and advances i
                    // so that value is not parsed again as a flag; "-tfile" takes the rest of the
                    // same argument.
                    if (args[i].length() == 2)
                        msdbfilename = args[++i];
                    else
                        msdbfilename = args[i].substring(2);
                    break;
                case 'b':
                    if (args[i].length() == 2)
                        berfilename = args[++i];
                    else
                        berfilename = args[i].substring(2);
                    break;
                case 'i':
                    if (args[i].length() == 2)
                        inifilename = args[++i];
                    else
                        inifilename = args[i].substring(2);

                    try {
                    	// The ini file is opened as soon as its flag is seen, so a bad path ends
                    	// the run with status 12 before later arguments are read.
                    	ini = new IniFile(inifilename);
                    } catch (Exception e) {
                      System.out.println("Unable to open inifile: "+inifilename);
                      usage(); System.exit(12);
                    }
                    break;
                case 'm':
                    if (args[i].length() == 2)
                        maxrecs = Integer.parseInt(args[++i]);
                    else
                        maxrecs = Integer.parseInt(args[i].substring(2));
                    break;
                case 'n':
                    if (args[i].length() == 2)
                        noDataChars = args[++i];
                    else
                        noDataChars = args[i].substring(2);
                    if (noDataChars == null)
                        noDataChars = " ";
                    break;
                case 'd':
                    if (args[i].length() == 2)
                        delimitor = args[++i];
                    else
                        delimitor = args[i].substring(2);
                    break;
                case 'z':
                    debug = true;
                    break;
                default:
                }
        }
        // All three of input, output and ini are required; without them only the usage text is
        // printed.
        if (msdbfilename == null || berfilename == null || ini == null)
        {
            usage();
            return;
        }

        Vector msdbFields = readFields(ini, "Fields");

        DataLine[] records = doInput(msdbfilename, msdbFields);
        if (debug) {
			if (records != null) {
				System.out.println("\nRecords");
				for (int jj = 0; jj < records.length; jj++)
					System.out.println(records[jj]);
			}
		}
		
		// doInput returns null when no line produced a record; an empty array lets doBer still
		// create the output file and report zero items.
		if (records == null) records = new DataLine[0];
		doBer(records, berfilename);
		System.exit(0);
    }
	

    /*
   * Return a Vector of FieldItems read from the entries
   * field1, field2, ... of the given section.
   */
  private static Vector readFields(IniFile ini, String section) {
    Vector fields = new Vector();
    int j = 1;
		while (true) {
		  // Reading stops at the first missing fieldN, so any entries after a gap in the numbering
		  // are ignored.
		  String field = ini.getValue(section, "field"+j);
      if (field == null) break;
      FieldItem f = new FieldItem(field);
      fields.addElement(f);
      if (debug) System.out.println("Field"+j+" Specification: "+f);
      j++;
    }
	  return fields;
  }

    private static void doBer(DataLine[] records, String berfile){
	  // write berfile

    BufferedOutputStream fp = null;
    int i = 0;
    int j = 0;
    boolean done = false;

    try {
        System.out.println("\nOpening BER: "+berfile);
        fp = new BufferedOutputStream(new FileOutputStream(berfile));
    } catch (Exception e) {
        e.printStackTrace(); System.exit(12);
    }

       try {
	      System.out.println("No. of records = "+records.length);

       // Records are written from the last one read to the first.
       for ( i=records.length-1; i >= 0; i--) {

          DataLine inputLine = records[i];

            // create ber record from inputLine
            if (debug)
                System.out.println("\nRecord#"+i+"=\n"+inputLine.toString());

            DataDir dir;
            dir = new DataDir(0, (byte)2);
			// A fresh directory per record receives that line's entries and is then encoded as one
			// BerString on the shared buffered stream.
			inputLine.addDirData(dir);
            if (debug)  System.out.println("DataDir:\n"+dir);

            BerString rec = new BerString(dir);
            rec.writeBerString(fp);
       }
     } catch (IOException e) {
	// Any error ends the writing loop. The count printed below is the number written.
	done = true; e.printStackTrace();
     } catch (Exception e) {
	done = true; e.printStackTrace();
     } finally {
        try { fp.close();} catch (Exception ex) {done = true; ex.printStackTrace();};
         // Counts how many records were written from the end. With 3 records all written the loop
         // leaves i at -1, giving 3-1-(-1)=3; if writing fails at i=1, only index 2 was written
         // and 3-1-1=1.
         System.out.println(""+(records.length-1-i)+" items written to "+berfile);
     }
     // done is set by an exception while writing or while closing.
     if (done) System.exit(12);

  }

   private static  DataLine[] doInput(String msdbfilename, Vector fields){
      DataInputStream data_in = null;
      String line1 = null;
      String lastline = null;
      int i = 0;
      Vector inputData = new Vector();
      DataLine inputLine = null;


      try {
        System.out.println("Opening input: "+msdbfilename);
        data_in = new DataInputStream( new FileInputStream( msdbfilename ));
      } catch (Exception e) {
        e.printStackTrace(); System.exit(12);
      }


    StringTokenizer tokens;
    String token = null;
    FieldItem f;
    int count;
    boolean done = false;

     /*
       Loop through DATA file being converted to ber records
       in inputData Vector
      */

   try{
        while (!done && i < maxrecs) {
          line1 = data_in.readLine();
          if (debug) System.out.println(("\nInput: <"+line1+">\n"));
          // Empty fields are filled first, because StringTokenizer merges adjacent delimiters and
          // would otherwise shift later tokens onto the wrong fields.
          line1 = addNoDataCharToEmptyFields(line1, delimitor);
          tokens = new StringTokenizer(line1, delimitor);
          if (debug) System.out.println("token count = "+tokens.countTokens());
          count = 0;
          inputLine = null;
          while (tokens.hasMoreTokens()) {
				token = tokens.nextToken();
                if (debug)  System.out.println("token = '"+token+"'");
				// A DataLine is created only once a line yields a token, so a blank line adds no
				// record but still counts toward i and maxrecs.
				if (count == 0) {
              		inputLine = new DataLine();
				}
				// Token number count is described by the entry field(count+1); tokens beyond the
				// defined fields are reported and dropped.
				if (count < fields.size()) {
          	    	f = (FieldItem) fields.elementAt(count);
            		inputLine.addEntry(new Entry(token, f));
				} else {
              		System.out.println("Undefined Inifile '"+"field"+(count+1)+" for data: "+token);
    			}

              count++;
           }
           if (inputLine != null) {
                inputData.addElement(inputLine);
           }
           i++;
        }
        } catch (IOException e) {done = true; e.printStackTrace(); System.exit(12);
        } catch (Exception e) {done = true;
           // At end of file readLine returns null, the fill step passes null through and the
           // StringTokenizer constructor throws; a null line1 is therefore treated as a normal end
           // rather than an error.
           if (line1 != null) {e.printStackTrace(); System.exit(12);}
           System.out.println("\nEnd of Input."); 
        } finally {
           try {data_in.close();} catch (Exception ex) {};
           // i counts lines read, which can exceed the number of records returned.
           System.out.println(""+i+" items read from "+msdbfilename);
        }

         // return the records read
        if (inputData.size() > 0) {
          DataLine[] d = new DataLine[inputData.size()];
          inputData.copyInto(d);
          return d;
        }
        return null;
  }

  private static String addNoDataCharToEmptyFields(String data, String delim){
      // fill empty fields between adjacent delimiters with noDataChars
      String newline = new String(delim+delim);
      StringBuffer sb = new StringBuffer();
      int index;
      int len;
      // A line shorter than two characters cannot hold two adjacent delimiters and is returned as
      // is.
      if (data == null || data.length() < 2) return data;
      len = data.length();
      // A leading empty field gets a single space, not noDataChars.
      if (data.substring(0,1).equals(delim)) sb.append(" ");
      int i = 0;
      while (i < len && data.length() > 0) {
             index = data.indexOf(newline);
             if (index < 0) {
                sb.append(data);
                break;
             }
             // With delim "\t" and noDataChars " ", "a\t\tb" matches at index 1: this appends "a",
             // "\t" and " ", then keeps "\tb", which has no further match, so the result is "a\t
             // \tb".
             sb.append(data.substring(0, index));
             sb.append(data.substring(index, index+1));
             sb.append(noDataChars);
             i=index + 1;
             // The remainder starts at the second delimiter of the pair, so a run such as "\t\t\t"
             // is matched again and every gap in it gets a filler.
             data = data.substring(i);
      }
      return sb.toString();
  }
}

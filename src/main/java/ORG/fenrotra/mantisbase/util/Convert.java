/*
 * A command-line converter between record formats. It reads each record from an XML or BER source
 * and writes it out as BER, SGML or XML, using an XMLTranslater built from a tag file. It picks
 * the source and target formats from the file extensions. Input and output streams come from
 * Driver, and the loop runs until the source gives no more records, then prints the record count.
 */
package ORG.fenrotra.mantisbase.util;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.xml.om.Document;

import java.io.IOException;

/**
 * handles the chore of converting between various formats:
 * BER, XML(dir and  doc), SGML.
 *
 * implements an argv driver.
 **/
public class Convert extends Driver {

	// java ORG.fenrotra.mantisbase.util.Convert source target tagfile [marcflag]
	public static void main( String[] argv) throws IOException{
		// The constructor does the whole conversion; main only passes it the arguments.
		Convert convert = new Convert( argv );
	}

	public Convert( String[] argv ) {

		if ( argv.length < 3) {
			System.err.println( "Usage Convert Source Target TagFile" );
			System.err.println();
			System.exit(-1);
		}

		String source = argv[0];
		String target = argv[1];
		String tagfile = argv[2];

		// marcflag defaults to "false"; an optional fourth argument overrides it
		String marcflag = "false";  

		// The MARC flag is read only when exactly four arguments are given; with five or more it
		// stays "false".
		if ( argv.length == 4) { marcflag = argv[3]; }

		System.out.println();
		System.out.println("Source File:   " + source);
		System.out.println("Target File:   " + target);
		System.out.println("Tag File:      " + tagfile);
		System.out.println("MARC Flag:     " + marcflag);

		String tmp;
		String sourcetype = null;
		String targettype = null;
		boolean wideflag = false;
		boolean longflag = false;
		XMLTranslater trans;
		DataDir dir;
		int count = 0;

		int i = source.lastIndexOf('.');
		// The type is the text after the last dot, in lower case; a dot at index 0 or no dot at
		// all leaves the type null, which aborts below.
		if ( i > 0) { sourcetype = source.substring(i + 1).toLowerCase(); }

		i = target.lastIndexOf('.');
		if ( i > 0) { targettype = target.substring(i + 1).toLowerCase(); }

		if ( sourcetype == null || targettype == null) {
			System.err.println("Can't identify source or target type from file extension\n");
			System.err.println();
			System.exit(-1);
		}

		// Add convenience for wxml and lxml conversions.  
		if ( targettype.equals("wxml")) {
			targettype = "xml";
			wideflag = true;
			longflag = true;
		} else if ( targettype.equals("lxml")) {
			targettype = "xml";
			longflag = true;
		}
		
		System.out.println("Source Type:   " + sourcetype);
		if ( wideflag ) {
			System.out.println("Target Type:   " + targettype + " (wide form)");
		} else if (longflag) {
			System.out.println("Target Type:   " + targettype + " (long form)");
		} else {
			System.out.println("Target Type:   " + targettype);
		}

		trans = new XMLTranslater( tagfile );

		// Only the text "true", in any case, turns MARC handling on; any other value leaves it
		// off.
		if ( marcflag.equalsIgnoreCase("true")) { trans.setMARC(true); } 

		dir = null;

		if (sourcetype.equals("xml")) {
			openXMLInFile(source);
		} else if (sourcetype.equals("ber")) {
			openBERInFile(source);
		} else if (sourcetype.equals("ini")) {
				// ini files are converted at the data object level
		}

		if (targettype.equals("ber")) {
			openBEROutFile(target);
		} else if (targettype.equals("sgml")) {
			openSGMLOutFile(target);
		} else if (targettype.equals("ini")) {
			// ini files will be converted at the data object level
		} else if (targettype.equals("xml")) {
			// the xml output file is opened with the first record
		}
 
		Document doc = null;

		// Each pass converts one record; an empty XML string or a null BER record ends the loop,
		// so an empty source writes nothing and prints a count of 0.
		while (true) {
			if (sourcetype.equals("xml")) {
				tmp = getXMLRecord();
				if (tmp.length() == 0) {
					break;
				}
				dir = trans.toDir(tmp);
			} else if (sourcetype.equals("ber")) {
				dir = getBERRecord();
				if (dir == null) {
					break;
				}
			} else {
				System.err.println("Unsupported conversion");
				System.err.println();
				System.exit(-1);
			}

			if (targettype.equals("ber")) {
				writeBERFile( dir );
			} else if (targettype.equals("sgml")) {
				tmp = trans.toSGML(dir);
				writeSGMLFile(tmp);
			} else if (targettype.equals("xml")) {
				doc = trans.toDoc(dir);
				if ( longflag ) {
					// Long form must come before wide form, because the wide step runs on the
					// document already put into long form.
					trans.toLongDoc(doc);
				}
				if ( wideflag ) {
					trans.toWideDoc(doc);
				}
				// The XML output opens only on the first record, because openXMLOutFile needs a
				// document; with no records no XML file is opened.
				if (xmlout == null) {
					openXMLOutFile(target, doc);
				}
				writeXML(doc);
			} else {
				System.err.println("Unsupported conversion");
				System.err.println();
				System.exit(-1);
			}
			// Counts only records that were written; unsupported types exit before reaching it.
			count++;
		}

		System.out.println("Records:       " + count);
		System.out.println();
	}
}

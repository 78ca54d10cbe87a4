/*
 * Dumps each record's DataDir tree as an HTML table with UTF-8 output. doFormat walks the
 * top-level records and hands each one's first child to formatRecord, which recurses through both
 * child and next links. Top-level siblings each get their own table row with a green field id,
 * while nested children are inlined into the same cell with a red id and a non-breaking-space
 * indent.
 */
package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.WebZFormatter;

import java.util.Enumeration;
import java.util.Vector;

public class UTFRecordDumper extends WebZFormatter {
	private static final boolean	debug = false;

    public String doFormat( Object userObject, Vector records) {
    	String method = "UTFRecordDumper.doFormat()";
		DataDir dir = null;

		// A null result from the base formatter ends formatting with null, before anything is
		// appended.
		if ( super.doFormat(userObject, records) == null ) return null;
		
    	user.out.println(1, method, "Enter method." );
		
    	// character set 4 (UTF-8 output)
    	fmtUtil.setCharSet( 4 );
    	
		tempRecords.append( "<table>\n");

    	for (Enumeration ee = records.elements(); ee.hasMoreElements(); ) { 
    		dir = (DataDir)ee.nextElement();
        	tempRecords.append( formatRecord( dir.child(), false ));
        	fmtUtil.reset();
    	}

    	tempRecords.append( "\n</table>");
		
		user.out.println(1, method, "Exit method." );

    	return tempRecords.toString();

    }
    
	private final String formatRecord( DataDir dir, boolean indent ){
		StringBuffer str = new StringBuffer();
		byte[] data = (byte[])null;
		
		if (user.out.traceOn(64)) user.out.println("Input Dir:\n"+dir+"\n\n");

	 	if (indent) {
	 		str.append("\n&nbsp;&nbsp;");
	 		str.append("<font color=\"red\">"+dir.fldid()+"</font> ");
	 	}
	 	else {
	 		str.append("\n<tr><td>\n");
	 		str.append("<font color=\"green\">"+dir.fldid()+"</font> ");
	 	}


	 	// form 1: constructed element with children
	 	if (dir.form() == 1 && dir.child() != null ) {
	 		str.append( formatRecord( dir.child(), true));
	 		str.append(" ");
	 	}
	 	else {
	 		// if a string, then convert and add text
	 		ORG.fenrotra.jassi.RequestManager.escapeAndAppend( dir.getString(), str);
	 	}
	 	if (!indent) str.append("\n</td></tr>");
	 	
	 	// process next dir
	 	if (dir.next() != null) {
	 		// Siblings recurse with the same indent flag, so siblings of a row stay rows and
	 		// siblings of a child stay inlined; a long sibling chain means equally deep recursion.
	 		str.append( formatRecord( dir.next(), indent ));
	 	}
	 	
	 	return str.toString();
	 }
	
}

package ORG.fenrotra.fmts.obi;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.WebZFormatter;

import java.util.Vector;

/* UListCopiesFmt.java - contains algorithm used to format data 

/**
 * formatter used to format ULS copies of client's selected item of interest.
 * 
 */
public class UListCopiesFmt extends WebZFormatter {
	protected String begLabel;
	protected String endLabel;
	protected String trailer;

	/**
	 * This method implements the formatting process
	 * @param userObject implementation of an interface specific to this formatter.
	 * @param records is a list of DataDir objects to be formatted
	 * @return a String representation of the prepared records to be returned to the client
	 */
	public String doFormat( Object userObject, Vector records) {

		String method = "UListCopiesFmt.doFormat()";
		
		super.doFormat( userObject, records );
		
		user.out.println(1, method, "Enter method." );
		
		String HoldingsLocation = (String)user.get("HoldingsLocation");
		if ( HoldingsLocation == null ) HoldingsLocation = "";

		begLabel = "<tr><th valign=\"top\" align=\"left\">" +		defaultTextFont+"<i>";
		endLabel = "</i></font></th><td valign=\"top\" align=\"left\">"+defaultTextFont;
		trailer = "</td></tr>\n";

		tempRecords.append("<table>\n");

		tempRecords.append(headerInfo("Title", encodeText((String)user.get("Title"))));
	    tempRecords.append(headerInfo("Author", encodeText((String)user.get("Author"))));
		tempRecords.append(headerInfo("ISSN", encodeText((String)user.get("ISSN"))));
		
		if (records == null || records.size() == 0)  {
			if (HoldingsLocation == null || HoldingsLocation.length() == 0)  {
				tempRecords.append(headerInfo("&nbsp;", "There are no libraries in that hold this item"));
			}
			else {
				tempRecords.append(headerInfo("&nbsp;", "There are no libraries in <i>&HoldingsLocation;</i> that hold this item"));
			}

		}
		else {
			resultset = (String)user.get("tresultset");
			tempRecords.append("<tr><th colspan=\"2\" align=\"left\">");
			tempRecords.append(defaultTextFont);
			tempRecords.append("<i>");
			if (HoldingsLocation.length() > 0){
			    tempRecords.append(encodeText(HoldingsLocation));
			    tempRecords.append(" ");
			}
			tempRecords.append("</i>Library Holdings:</font></th></tr>");
			tempRecords.append("<tr><td colspan=\"2\"><table>\n");
        	
			// format the records
			for (j=0; j< records.size(); j++) {
				fmtUtil.reset();
				tempRecords.append( formatRecord((DataDir)records.elementAt(j), j+1));
				tempRecords.append("\n");
			}
		
			tempRecords.append("</table></td></tr>\n");
		}
		
		tempRecords.append("</table>");
		
		if (user.out.traceOn(8)) user.out.println("Formatted data: "+tempRecords);
				
		user.out.println(1, method, "Exit method." );

		return tempRecords.toString();
	}
    
	private final String headerInfo(String label, String data)  {
		if (data != null && data.length() > 0) {
		    return begLabel+label+endLabel+data+trailer;
		}
		
		return "";
	}

	private static String encodeText(String s)  {
		if (s == null) return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
	
	/**
	 * Format an individual record.
	 * @param dir is the DataDir object under format
	 * @param whichRecord is the ordinal value of dir in the record set being formatted.
	 * @return a String representation of the prepared record to be returned to the client
	 */
	private final String formatRecord(DataDir dir, int whichRecord ){
				
		if (user.out.traceOn(64)) user.out.println("Input Dir:\n"+dir);

		
		fmtUtil.addText(begLabel);
		addBookMark(whichRecord, "tdisplaydbname=UnionLists");
		fmtUtil.addText(endLabel);
		fmtUtil.addText("<b>");
		fmtUtil.addText(String.valueOf(whichRecord));
		fmtUtil.addText(".  </b>");
		fmtUtil.addFields("", "<br>", "<br>", dir, "590/1");
		fmtUtil.addFields("LIBRARY ", "<br>", "<br>", dir, "599/1");
		fmtUtil.addFields("", "<br>", "<br>", dir, "599/2");
		
		fmtUtil.addText(trailer);

		return fmtUtil.toString();
	}
	
}

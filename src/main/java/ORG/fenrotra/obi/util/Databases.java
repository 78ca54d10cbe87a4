package ORG.fenrotra.obi.util;

import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.util.sorts;
import ORG.fenrotra.webz.Db;
import ORG.fenrotra.webz.ZUserData;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Static helpers that build HTML fragments (checkboxes, anchors, select lists) from database short
 * names, ordered by long name.
 */
public class Databases
{
	private static String additionalAnchorInfo = "&StyleTable.targets.searchPage;";
	private static String anchorStart = "<tr>";
	private static String anchorEnd = "</tr>";
	private static String anchorTrailer = "</b></font></td>";
	private static String anchorSeparator = "</tr><tr>";
	private static int numAnchorPerLine = 3;
	
	public static String buildCheckBoxes(
									String dbNames,
									String boxStart,
									String boxEnd,
									String boxLabel,
									String boxTrailer,
									String lineSeparator,
									int numBoxPerLine) 
	{
		// The single label is passed as both box1Label and box2Label, with no font.
		return buildCheckBoxes(dbNames, boxStart, boxEnd, boxLabel, boxLabel, boxTrailer, lineSeparator, numBoxPerLine, "");
	}
	
	public static String buildCheckBoxes(
									String dbNames,
									String boxStart,
									String boxEnd,
									String boxLabel,
									String boxTrailer,
									String lineSeparator,
									int numBoxPerLine,
									String font) 
	{
		return buildCheckBoxes(dbNames, boxStart, boxEnd, boxLabel, boxLabel, boxTrailer, lineSeparator, numBoxPerLine, font);
	}
	
	public static String buildCheckBoxes(
									String dbNames,
									String boxStart,
									String boxEnd,
									String box1Label,
									String box2Label,
									String boxTrailer,
									String lineSeparator,
									int numBoxPerLine,
									String font) 
	{
		StringTokenizer dbTokens = null;
		String[] allNames = (String[]) null;
		int i = 0;
		
		if(dbNames == null)
		{
			return "";
		}
		
		// Names are separated by whitespace, so a single name cannot contain a space.
		dbTokens = new StringTokenizer(dbNames);
		allNames = new String[dbTokens.countTokens()];
		
		try 
		{
			while(dbTokens.hasMoreTokens()) 
			{
				allNames[i++] = dbTokens.nextToken();
			}
		}
		catch(NoSuchElementException e) { }
		
		// Names from the string form always use the "dbname" widget.
		return buildCheckBoxes(allNames, "dbname", boxStart, boxEnd, box1Label, box2Label, boxTrailer, lineSeparator, numBoxPerLine, font);
	}
	
	public static String buildCheckBoxes(
									String[] dbNames,
									String boxStart, 
									String boxEnd, 
									String boxLabel, 
									String boxTrailer, 
									String lineSeparator, 
									int numBoxPerLine) 
	{
		return buildCheckBoxes(dbNames, "dbname", boxStart, boxEnd, boxLabel, boxLabel, boxTrailer, lineSeparator, numBoxPerLine, "");
	}
	
	public static String buildCheckBoxes(
									String[] dbNames,
									String boxStart, 
									String boxEnd, 
									String boxLabel, 
									String boxTrailer, 
									String lineSeparator, 
									int numBoxPerLine, 
									String font) 
	{
		return buildCheckBoxes(dbNames, "dbname", boxStart, boxEnd, boxLabel, boxLabel, boxTrailer, lineSeparator, numBoxPerLine, font);
	}
	/**
	 * Build a string that represents checkboxes associated with an array of database names.  The 
	 * strings are arranged into columns numBoxPerLine wide.
	 * 
	 * @param dbNames Short names of databases.
	 * @param nameWidget Name of the checkbox input that takes on the value of checked database names
	 * @param boxStart Arbitrary prefixed-text to be displayed at the beginning of the group of checkboxes.
	 * @param boxEnd Arbitrary postfixed-text to be displayed at the end of the group of checkboxes.
	 * @param box1Label Arbitrary prefixed-text to be displayed at the beginning of an individual checkbox.
	 * @param box2Label Arbitrary prefixed-text to be displayed following the checkbox.
	 * @param boxTrailer Arbitrary postfixed-text to be displayed at the end of an individual checkbox.
	 * @param lineSeparator Arbitrary text to separate lines of checkboxes.
	 * @param numBoxPerLine Number of columns of checkboxes per line
	 * @param font Font tag wrapped around each database long name.
	 * @return  The aggregate string containing the checkboxes.
	 */
	public static String buildCheckBoxes(
									String[] dbNames,
									String nameWidget,
									String boxStart,
									String boxEnd,
									String box1Label,
									String box2Label,
									String boxTrailer,
									String lineSeparator,
									int numBoxPerLine,
									String font)
	{
		StringBuffer dbSelect = new StringBuffer("");
		String checked = "";
		Db dbObj;
		int	boxCount = 0;
		String endfont = "</font>";
		int i = 0;
		int rows = 1;
		String[] longNames;
		int[] startpts = (int[]) null;

		// nothing to build
		if(dbNames == null || dbNames.length == 0)
		{
			return "";
		}
		
		// Cells are placed in long-name order. Every short name must resolve through Db.get.
		longNames = sortLongDbNames(dbNames);
		// A column count of zero is treated as one column.
		if(numBoxPerLine == 0) numBoxPerLine = 1;
		rows = longNames.length / numBoxPerLine;
		// Ceiling division: 7 names at 3 per line gives 7/3 = 2, and 2*3 < 7, so 3 rows.
		if(rows * numBoxPerLine < longNames.length) rows += 1;
		startpts = new int[numBoxPerLine];
		for(i = 0; i < numBoxPerLine; i++)
		{
			// The layout is column-major. Column j starts at j*rows, so 7 names in 3 columns start
			// at 0, 3 and 6. Row 1 shows names 1 and 4, and index 7 becomes a filler cell.
			startpts[i] = i * rows;
		}
		
		if(boxStart == null) boxStart = "";
		if(boxEnd == null) boxEnd = "";
		if(box1Label == null) box1Label = "";
		if(box2Label == null) box2Label = "";
		if(boxTrailer == null) boxTrailer = "";
		if(lineSeparator == null) lineSeparator = "";
		if(font == null) font = ""; 
		// Without a font, the closing tag is dropped so no unmatched </font> is written.
		if(font.equals("")) endfont = "";
		
		for(i = 0; i < rows; i++)
		{
			for(int j = 0; j < numBoxPerLine; j++)
			{
				if(startpts[j] + i < longNames.length)
				{
					// The long name is mapped back to a short name. If two databases share a long
					// name, both cells resolve to the first one.
					dbObj = Db.get(getDbname(longNames[startpts[j] + i], dbNames));
					
					// An unknown database writes no cell at all, not even a filler, so that row
					// has fewer cells.
					if(dbObj != null)
					{
						// if first checkbox built then add start of 'container'
						if(dbSelect.length() == 0)
						{
							dbSelect.append(boxStart);
						}
						addDbBox(dbObj, dbSelect, dbObj.name(), nameWidget, box1Label, box2Label, boxTrailer, font, endfont);
					}
				}
				else
				{
					// The filler repeats both halves of a box with blanks so every row keeps
					// numBoxPerLine cells.
					dbSelect.append(box1Label);
					dbSelect.append("&nbsp;");
					dbSelect.append(boxTrailer);
					dbSelect.append(box2Label);
					dbSelect.append("&nbsp;");
					dbSelect.append(boxTrailer);
				}
				
			}
			// The separator goes only between rows, never after the last one.
			if(i + 1 < rows)
			{
				dbSelect.append(lineSeparator);			
			}
		}
		
		if(dbSelect.length() > 0) dbSelect.append(boxEnd);
		return dbSelect.toString();
	}
	
	
	public static void setCheckBoxSelected(UserStateObject user, String selectedName)
	{
		setCheckBoxSelected(user, selectedName, "dbname");
	}
	public static void setCheckBoxSelected(UserStateObject user, String selectedName, String nameWidget)
	{
		String[] dbNames = ZUserData.get(user).getSortedDbNames();
		String entityname;
		
		if(selectedName == null) selectedName = "";
		// Names in selectedName are separated by whitespace, and a short name is marked only when
		// one of them equals it exactly.
		for( int i=0; i < dbNames.length; i++ )
		{
			// This entity name matches the "&<name><widget>status;" reference written by addDbBox
			// and buildSelectList. Clearing with "" leaves the box unchecked.
			entityname = dbNames[i] + nameWidget + "status";
			if( containsName(selectedName, dbNames[i]) )
			{
				user.put(entityname," CHECKED ");
			}
			else
			{
				user.put(entityname,"");
			}
		}
	}
	
	private static boolean containsName(String names, String name)
	{
		StringTokenizer tokens = new StringTokenizer(names);
		while(tokens.hasMoreTokens())
		{
			if(tokens.nextToken().equals(name)) return true;
		}
		return false;
	}
	
	public static void setSelectStatus(UserStateObject user, String selectedName)
	{
		setSelectStatus(user, selectedName, "dbname");
	}
	
	public static void setSelectStatus(UserStateObject user, String selectedName, String nameWidget)
	{
		String[] dbNames = ZUserData.get(user).getSortedDbNames();
		String entityname;
		
		// A value containing a space selects nothing, so only a single name is ever marked
		// SELECTED.
		if(selectedName == null || selectedName.indexOf(" ") != -1) 
		{
			selectedName = "";
		}
		for( int i=0; i < dbNames.length; i++)
		{
			entityname = dbNames[i] + nameWidget + "status";
			if( selectedName.equals(dbNames[i]))
			{
				user.put(entityname, " SELECTED ");
			}
			else
			{
				user.put(entityname, "");
			}
		}
	}
	
	public static String getAnchors(String[] dbnames, String anchorAction, String cellColor, String textFont) 
	{
		String anchor = null;
		// The label opens a table cell, then its font and bold. The static anchorTrailer closes
		// bold, font and cell in that order.
		String anchorLabel = "<td bgcolor=\"" + cellColor + "\"" + " NOWRAP>" + textFont + "<b>";
		
		// No database is shown bold here, and the static three-per-line layout is used.
		anchor = buildAnchors(dbnames, anchorAction, additionalAnchorInfo, null,  anchorStart, anchorEnd, anchorLabel, anchorTrailer, anchorSeparator, numAnchorPerLine);
		return anchor;
	}
	
	
	public static String getAnchors(String[] dbnames, String anchorAction, String cellColor, String textFont, int numAnchorPerLine) 
	{
		String anchor = null;
		String anchorLabel = "<td bgcolor=\"" + cellColor + "\"" + " NOWRAP>" + textFont + "<b>";
		
		// The parameter shadows the static numAnchorPerLine.
		anchor = buildAnchors(dbnames, anchorAction, additionalAnchorInfo, null,  anchorStart, anchorEnd, anchorLabel, anchorTrailer, anchorSeparator, numAnchorPerLine);
		return anchor;
	}
	
	/**
	 * Build a string that represents anchors associated with an array of database names.  The 
	 * strings are arranged into columns numAnchorPerLine wide. If lastDbName matches a database
	 * name then that name will be shown in bold.
	 * 
	 * @param dbnames Short names of databases
	 * @param anchorAction Value associated with the action parameter of the anchor.
	 * @param addnlAnchorInfo Additional text placed inside each anchor tag, or null.
	 * @param lastDbName Short name of the database to be shown in bold, or null.
	 * @param anchorStart Arbitrary HTML identifier to be displayed at the beginning of the group of anchors.
	 * @param anchorEnd Arbitrary HTML identifier to be displayed at the end of the group of anchors.
	 * @param anchorLabel Arbitrary HTML identifer to be displayed at the beginning of an individual anchor.
	 * @param anchorTrailer Arbitrary HTML identifier to be displayed at the end of an individual anchor.
	 * @param lineSeparator Arbitrary HTML identifier to separate lines of anchors. 
	 * @param numAnchorPerLine Number of columns of anchors per line.
	 * @return The aggregate string containing the anchors.
	 */
	public static String buildAnchors(String[] dbnames,  
									String anchorAction, 
									String addnlAnchorInfo,
									String lastDbName,
									String anchorStart,
									String anchorEnd,
									String anchorLabel,
									String anchorTrailer,
									String lineSeparator,
									int numAnchorPerLine) 
	{
		StringBuffer dbSelect = new StringBuffer("");
		int i = 0;
		int rows = -1;
		String[] longNames;
		String shortDbname;
		int[] startpts = (int[]) null;
		
		// nothing to build
		if(dbnames == null || dbnames.length == 0)
		{
			return "";
		}

		longNames = sortLongDbNames(dbnames);
		if(numAnchorPerLine == 0) numAnchorPerLine = 1;
		rows = longNames.length / numAnchorPerLine;
		if(rows * numAnchorPerLine < longNames.length) rows += 1;
		startpts = new int[numAnchorPerLine];
		for(i = 0; i < numAnchorPerLine; i++)
		{
			startpts[i] = i * rows;
		}
		
		if(anchorStart == null) anchorStart = "";
		if(anchorEnd == null) anchorEnd = "";
		if(anchorLabel == null) anchorLabel = ""; 
		if(anchorTrailer == null) anchorTrailer = ""; 
		if(lineSeparator == null) lineSeparator = ""; 
		
		for(i = 0; i < rows; i++)
		{
			for(int j = 0; j < numAnchorPerLine; j++)
			{
				if(startpts[j] + i < longNames.length)
				{
					shortDbname = getDbname(longNames[startpts[j] + i], dbnames);
					
					// if first anchor built then add start of 'container'
					if(dbSelect.length() == 0)
					{
						dbSelect.append(anchorStart);
					}
					addDbAnchor(dbSelect, shortDbname, longNames[startpts[j] + i], lastDbName, anchorAction, anchorLabel, anchorTrailer, addnlAnchorInfo);
				}
				else
				{
					dbSelect.append(anchorLabel);
					dbSelect.append("&nbsp;");
					dbSelect.append(anchorTrailer);
				}
				
			}
			if(i + 1 < rows)
			{
				dbSelect.append(lineSeparator);			
			}
		}
		if(dbSelect.length() > 0) dbSelect.append(anchorEnd);
		return dbSelect.toString();
	}	
	
	private static void addDbAnchor(StringBuffer dbSelect, String name, String longName, String lastDbName, String anchorAction, String anchorLabel, String anchorTrailer, String addnlAnchorInfo) 
	{
		boolean fAddBold;

		// Bold is chosen by short name, but the text shown is the long name.
		if(lastDbName != null && lastDbName.equals(name))
		{
			fAddBold = true;
		}
		else
		{
			fAddBold = false;
		}
		dbSelect.append("\n" + anchorLabel + "<a href=\"" + anchorAction + ":dbname=" + name + "\"");
		if(addnlAnchorInfo != null)
		{
			dbSelect.append(" " + addnlAnchorInfo);
		}
		dbSelect.append(" TITLE=\"");
		dbSelect.append(longName);
		dbSelect.append("\">");
		if(fAddBold)
		{
			dbSelect.append("<b>" + longName + "</b></a>" + anchorTrailer);
		}
		else
		{
			dbSelect.append(longName + "</a>" + anchorTrailer);
		}
	}
	
	
	private static void addDbBox(Db dbObj, StringBuffer dbSelect, String name, String boxNameWidget, String box1Label, String box2Label, String boxTrailer, String font, String endfont) 
	{
		String checked;

		// The checked state is not decided here. The entity reference, e.g. " &ERICdbnamestatus;
		// ", is later resolved from the user state set by setCheckBoxSelected.
		checked = " &" + name + boxNameWidget + "status; ";
		dbSelect.append(box1Label);
		dbSelect.append("<INPUT");
		dbSelect.append(checked);
		dbSelect.append("TYPE=" + "\"" + "CHECKBOX" + "\"" + " NAME=\"");
		dbSelect.append(boxNameWidget);
		dbSelect.append("\"  VALUE=\"");
		dbSelect.append(dbObj.name());
		dbSelect.append("\">");
		dbSelect.append(boxTrailer);
		dbSelect.append("\n");
		dbSelect.append(box2Label);
		dbSelect.append(font);
		dbSelect.append("<b>");
		dbSelect.append(dbObj.longName());
		dbSelect.append("</b>");
		dbSelect.append(endfont);
		dbSelect.append(boxTrailer);
		dbSelect.append("\n");
		
	}
	
     public static String buildSelectList(String[] dbnames, String widget)
     {
             String[] longNames;
             String shortDbname;
             StringBuffer buffer;
             
             if(dbnames == null || dbnames.length == 0) return "";
             
             longNames = sortLongDbNames(dbnames);
             
             buffer = new StringBuffer();
             buffer.append("\n<select name=\"");
             buffer.append(widget);
             buffer.append("\">");
             
             for(int i = 0; i < longNames.length; i++)
             {
            	 shortDbname = getDbname(longNames[i], dbnames);
            	 buffer.append("\n<option value=\"");
            	 buffer.append(shortDbname);
            	 // Same status entity as the checkboxes, filled with " SELECTED " or "" by
            	 // setSelectStatus.
            	 buffer.append("\"  &");
            	 buffer.append(shortDbname);
            	 buffer.append(widget);
            	 buffer.append("status;");
            	 buffer.append(">");
            	 buffer.append(longNames[i]);
            	 buffer.append("</option>");
             }
             buffer.append("</select>");
             return buffer.toString();
     }


	public static String[] sortLongDbNames(Vector dbnames)
	{
		String[] n;
		
		// An empty Vector gives null, while an empty array passed to the other overload gives an
		// empty array. Elements must be Strings for copyInto.
		if(dbnames == null || dbnames.size() == 0) return null;
		
		n = new String[dbnames.size()];
		dbnames.copyInto(n);
		return sortLongDbNames(n);
	}
	
	
	public static String[] sortLongDbNames(String[] dbnames)
	{
		String[] longNames;
		Db dbObj = null;
		
		if(dbnames == null) return null;
		longNames = new String[dbnames.length];
		
		for(int i = 0; i < dbnames.length; i++)
		{
			dbObj = Db.get(dbnames[i]);
			// Every short name must be known to Db.get, because the result is used without a null
			// check.
			longNames[i] = dbObj.longName();
		}
		sorts.bubblesort(longNames, false);
		return longNames;
	}
	
	
	public static String getDbname(String longname, String[] dbnames)
	{
		Db dbObj = null;
		
		for(int kk = 0; kk < dbnames.length; kk++)
		{
			dbObj = Db.get(dbnames[kk]);

			// The first database whose long name matches wins. "" is returned when none matches.
			if(dbObj.longName().equals(longname))
			{
				return dbObj.name();
			}
		}
		return "";
	}		 			
}

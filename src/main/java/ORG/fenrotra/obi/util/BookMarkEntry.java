/*
 * Holds one bookmarked record from a result set. Its identifying fields sit in a DataPairs map
 * under fixed keys, and its contents sit in one Object slot. That slot reads as formatted text
 * when it holds a String and as raw results when it holds a Vector. The "name" key joins database,
 * result set, element set and record number, and findEntry rebuilds that same string to find an
 * entry. Copies made for other databases go into the duplicates Vector through saveDuplicate.
 */
package ORG.fenrotra.obi.util;

import ORG.fenrotra.jassi.DataPairs;

import java.util.Vector;

public class BookMarkEntry
{
	// Utility object which saves a bookmarked entry from a specific result set.
	// Note that data for the record can either be saved pre-formatted as text, or in raw format
	// as a Vector of results.
	
	// Information about the entry is stored in a DataPairs structure.
	
	public static final int DBNAME = 2010;
	
	private DataPairs info = null;
	private Object data = null;
	public Vector duplicates;   // vector of BookMarkEntries that duplicate this one
	
	// constructors
	public BookMarkEntry()
	{
		info = null; data = null;
	}
	
	public BookMarkEntry(String dbName, String fileName, String resultSet, int recno, String elementSetName, String fmtclass, Object data) 
	{
		info = new DataPairs();
		// For dbName "abc", resultSet "1", elementSetName "F" and recno 5 the key is "abcRS1FR5";
		// findEntry depends on this exact layout.
		info.addElement("name", dbName + "RS" + resultSet + elementSetName + "R" + recno);
		info.addElement("dbName", dbName);
		info.addElement("fileName", fileName);
		info.addElement("resultSet", resultSet);
		info.addElement("recno", String.valueOf(recno));
		info.addElement("elementSetName", elementSetName);
		info.addElement("fmtClass", fmtclass);
		
		this.data = data;
	}
	
	/**
	 * Reads this entry's info, so the entry must have been built with metadata, since the
	 * no-argument constructor leaves info null. The suffix uses the count taken before adding, so
	 * the first copy's name ends in "dup0". Copies carry no data.
	 */
	public void saveDuplicate(String dbName, String fileName)
	{
		if(duplicates == null) duplicates = new Vector();
		BookMarkEntry b = new BookMarkEntry();
		b.info = new DataPairs();
		b.info.addElement("name", info.get("name") + "dup" + duplicates.size());
		b.info.addElement("dbName", dbName);
		b.info.addElement("fileName", fileName);
		b.info.addElement("resultSet", info.get("resultSet"));
		b.info.addElement("recno", info.get("recno"));
		b.info.addElement("elementSetName", info.get("elementSetName"));
		b.info.addElement("fmtClass", info.get("fmtClass"));
		duplicates.addElement(b);
	}
	
	public BookMarkEntry(DataPairs info, Object data) 
	{
		this.info = info;
		this.data = data;
	}
	
	public DataPairs info() { return info; }
	
	public String formattedData() 
	{
		if(data == null) return null;
		// Only a String counts as formatted data; a stored Vector gives null here and is returned
		// by rawData instead.
		if(data instanceof String) return (String)data;
		else return null;
	}
	/**
	 * Replaces whatever data was held, so a stored Vector is no longer returned by rawData.
	 */
	public void saveFormattedData(String data) { this.data = data; }
	
	public Object rawData() 
	{
		if(data instanceof Vector) return data;
		else return null;
	}
	
	public String get(String name) { return info.get(name); }
	
	public String name() { return info.get("name"); }
	public String dbName() { return info.get("dbName"); }
	public String fileName() { return info.get("fileName"); }
	public String elementSetName() { return info.get("elementSetName"); }
	public String fmtClassName() { return info.get("fmtClass"); }
	public String recno() { return info.get("recno"); }
	public String resultSet() { return info.get("resultSet"); }

	@Override
	public String toString()
	{
		StringBuffer outStr = new StringBuffer();
		
		outStr.append("BookMarkEntry\n" + ":" + info);
		if(data != null) outStr.append("\nFormattedData  = " + data);
		outStr.append("\n");
		return outStr.toString();
	}
	// returns named entry from vector of BookMarkEntries, or null if n/a
	public static BookMarkEntry findEntry(String resultset, int record, String dbname, String ESN, Vector userBookMarks) 
	{
		if(userBookMarks == null) return null;
		String filename = dbname + "RS" + resultset + ESN + "R" + record;
		BookMarkEntry aBookMark = null;
		if(userBookMarks != null && filename != null)
		{
			for(int i = 0; i < userBookMarks.size(); i++)
			{
				aBookMark = (BookMarkEntry) userBookMarks.elementAt(i);
				// Every element is cast to BookMarkEntry, and the first one whose name equals the
				// rebuilt key is returned.
				if(aBookMark.name().equals(filename)) return aBookMark;
			}
			return null;
		}
		else return null;
	}

}

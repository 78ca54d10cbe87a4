/*
 * Describes one database column: its name, type, length, an optional link and a set of purpose
 * words. cmpPurpose tests whether a word is in that set. toDataDir and init convert the column to
 * and from a DataDir tree, with each field under its own child directory whose first child holds
 * the value. The no-argument constructor leaves every field unset, and init fills only the fields
 * present in the tree.
 */
package ORG.fenrotra.access.api;

import ORG.fenrotra.ber.BerVector;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.ber.IDataDir;

import java.util.StringTokenizer;
import java.util.Vector;

public class ColMetaData
    implements IDataDir
{
    public static final String AUTHORIZATION = "AUTHORIZATION";
    public static final String SYSTEM = "SYSTEM";
    public static final String PASSWORD = "PASSWORD";
    public static final String MAX_SESSIONS = "MAX_SESSIONS";
    public static final String USERDBKEY = "USERDBKEY";
    public static final String DBNAME = "DBNAME";
    public static final String RSRCNAME = "RSRCNAME";
    public static final String INSTITUTION = "INSTITUTION";
    public static final String DBID = "DBID";
    public static final String RSRCID = "RSRCID";
    public static final String ID = "ID";
    public static final String GID = "GID";
    public static final String TYPE = "TYPE";
    public static final String MEMBERSHIP = "MEMBERSHIP";
    public static final String CHAR = "CHAR";
    public static final String TEXT = "TEXT";
    public static final String INT = "INT";
    public static final String REAL = "REAL";
    public static final String UINT = "UINT";
    public static final String DATE = "DATE";
    public static final String TIME = "TIME";
    public static final String MONEY = "MONEY";

    private String name;
    private String type;
    private int length;

    private String link;
    private Vector purpose;

    private final String NL = System.getProperty("line.separator");

    public ColMetaData(String colName, String colType, int colLength,
				    String colPurpose, String colLink)
    {
	name = colName;
	type = colType;
	length = colLength;
	// With a null colPurpose the set stays null, so cmpPurpose returns false for any word.
	// StringTokenizer splits on whitespace, so "ID DBID" gives [ID, DBID], and an empty string
	// gives an empty Vector.
	if (colPurpose != null)
	{
	    purpose = new Vector(3);
	    StringTokenizer purpToker = new StringTokenizer(colPurpose);
	    while (purpToker.hasMoreTokens())
		purpose.addElement(purpToker.nextToken());
	}
	link = colLink;
    }

    public ColMetaData()
    {
    }

    public String getColName()
    {
	return name;
    }

    public String getColType()
    {
	return type;
    }

    /**
     * The match ignores case. A null argument gives false, and so does an unset type, because
     * equalsIgnoreCase(null) is false.
     */
    public boolean isType(String colType)
    {
    if (colType == null)
        return false;

    return colType.equalsIgnoreCase(type);
    }

    public String getLink()
    {
	return link;
    }

    public boolean cmpPurpose(String colPurpose)
    {
	if (purpose == null)
	    return false;

	// Vector.contains uses equals, so unlike isType this match is case-sensitive.
	return purpose.contains(colPurpose);
    }

    public DataDir toDataDir()
    {
	DataDir dir = new DataDir(70, 1);
	if (name != null)
	{
	    DataDir subdir1 = new DataDir(dir, 71, 1);
	    subdir1.add(27, 0, name);
	}
	if (type != null)
	{
	    DataDir subdir2 = new DataDir(dir, 72, 1);
	    subdir2.add(27, 0, type);
	}
	// Length is always written, even when it is 0, while name, type, link and purpose are left out
	// when unset.
	DataDir subdir3 = new DataDir(dir, 73, 1);
	subdir3.add(2, 0, length);
	if (link != null)
	{
	    DataDir subdir4 = new DataDir(dir,74,1);
	    subdir4.add(27,1,link);
	}
	// An empty purpose set is not written, so a column read back by init on a blank instance has a
	// null set, and cmpPurpose returns false for it.
	if (purpose != null && purpose.size() > 0)
	{
	    DataDir subdir5 = new DataDir(dir,75,1);
	    BerVector berV = new BerVector(purpose);
	    subdir5.add(berV.getDataDir());
	}
	return dir;
    }

    public void init(DataDir dir)
    {
	// Child ids other than 71 to 75 fall to the default case and are ignored. A child with no
	// grandchild leaves that field unchanged.
	for (DataDir child=dir.child(); child != null; child=child.next())
	{
	    DataDir grandchild = null;

	    switch (child.fldid())
    {
		case 71 :	// name
		    grandchild = child.child();
		    if (grandchild != null)
			name = grandchild.getString();
		    break;

		case 72 :	// type
		    grandchild = child.child();
		    if (grandchild != null)
			type = grandchild.getString();
		    break;

		case 73 :	// length
		    grandchild = child.child();
		    if (grandchild != null)
			length = grandchild.getInt();
		    break;

		case 74 :	// link
		    grandchild = child.child();
		    if (grandchild != null)
			link = child.child().getString();
		    break;

		case 75 :	// purpose
		    grandchild = child.child();
		    if (grandchild != null)
    {
			// The purpose list is decoded from the grandchild, mirroring how toDataDir encodes it
			// with BerVector.
			BerVector berV = new BerVector(child.child());
			purpose = berV.getVector();
		    }
		    break;

		default :
		    break;
	    }
	}
    }

    public String toString()
    {
	StringBuffer buf = new StringBuffer(
	    "       name: " + name + NL +
	    "       type: " + type + NL +
	    "       length: " + length);

        if (link != null)
        {
	buf.append(NL);
	buf.append("       link: " + link);
        }
        if (purpose != null)
        {
	buf.append(NL);
	buf.append("       purpose: " + purpose);
        }
	return buf.toString();
    }
}

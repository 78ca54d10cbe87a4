package ORG.fenrotra.access.api;

import ORG.fenrotra.ber.BerHashtable;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.ber.IDataDir;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  Holds information about a database: the names of the tables and
 *  columns, column types and lengths, and link information (legal join
 *  conditions). Query a MetaData object to obtain the actual table and
 *  column names to use for a given purpose.
 */
public class MetaData
    implements IDataDir
{
    /**
     *  General purpose database/table identifiers.
     */

    public final static String AUTHORIZATION = "AUTHORIZATION";
    public final static String USERDB = "USERDB";
    public final static String DATABASE = "DATABASE";
    public final static String GROUPS = "GROUPS";
    public final static String MEMBERS = "MEMBERS";
    public final static String OBJECTS = "OBJECTS";
    public final static String RESOURCE = "RESOURCE";
    public final static String USERRESOURCE = "USERRESOURCE";
    public final static String INSTITUTION = "INSTITUTION";
    public final static String INSTDBILL = "INSTDBILL";
    public final static String SYSTEM = "SYSTEM";
    public final static String PERSISTENTPROFILE = "PERSISTENTPROFILE";

    /**
     *	Private Data
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * colMeta keeps columns in the order addColumn added them, and column numbers below count from
     * that order.
     */
    private Hashtable colMeta;
    private Hashtable tblMeta;

    private DataDir metaDataDir;

    /**
     *  Constructs a blank MetaData class.
     */
    public MetaData()
    {
    colMeta = new Hashtable(10); 			// table -> Vector of ColMetaDatas
    tblMeta = new Hashtable(10); 			// purpose -> tablename
    }

    /**
     * A directory with any other id is ignored and leaves this object unchanged. When the id
     * matches, a decoded part replaces the whole corresponding Hashtable rather than merging into
     * it.
     */
    public void init(DataDir dir)
    {
        if (dir.fldid() != 60)
            return;

        DataDir dbMetaDir = null;
        DataDir tblMetaDir = null;

        // If an id repeats, the last occurrence wins.
        for (DataDir child=dir.child();child!=null;child=child.next())
            switch (child.fldid())
            {
            case 61 : dbMetaDir = child.child(); break;
            case 62 : tblMetaDir = child.child(); break;
            }

        if (dbMetaDir != null) {
            BerHashtable dbHash = new BerHashtable(dbMetaDir);
            tblMeta = dbHash.getHashtable();
            metaDataDir = dir;
        }
        if (tblMetaDir != null) {
            BerHashtable tblHash = new BerHashtable(tblMetaDir);
            colMeta = tblHash.getHashtable();
            metaDataDir = dir;
        }
    }

    /**
     * The directory is cached after init or the first call. Tables or columns added later are not
     * reflected, so build the metadata completely before encoding it.
     */
    public DataDir toDataDir()
    {
        if (metaDataDir != null)
            return metaDataDir;

        metaDataDir = new DataDir(60,1);

        DataDir dbMetaDir = new DataDir(metaDataDir,61,1);
        BerHashtable tbls = new BerHashtable(tblMeta);
        dbMetaDir.add(tbls.getDataDir());

        DataDir tblMetaData = new DataDir(metaDataDir,62,1);
        BerHashtable cols = new BerHashtable(colMeta);
        tblMetaData.add(cols.getDataDir());

        return metaDataDir;
    }
    /**
     *  Obtains the name of a table with a specific purpose. For example,
     *  if you call getTableName(AUTHORIZATION), you will obtain the
     *  actual name of a table which contains authorization information.
     *
     *  If no table has the given purpose, it returns null.
     *
     *  @param	purpose	the table purpose
     */
    public String getTableName(String purpose)
    {
	// Hashtable rejects null keys, so a null purpose throws NullPointerException.
	return (String)tblMeta.get(purpose);
    }
    /**
     *  Returns the link of a table.column pair. If the column
     *  has no link or is not found, the method returns null.
     *
     *  @param tableName
     *  @param colName
     *
     *  @return the link of the column
     */
    public String linkDest(String tableName, String colName)
    {
        if (tableName == null)
	return null;

	Vector cData = (Vector)colMeta.get(tableName);
	int numCols;

        if (cData == null || (numCols = cData.size()) < 1)
            return null;

    Vector links = null;
        // The first column with a matching name wins.
        for (int i=0;i<numCols;i++)
        {
    ColMetaData thisColMetaData = (ColMetaData)cData.elementAt(i);
    if (colName.equals(thisColMetaData.getColName()))
    return thisColMetaData.getLink();
        }
    return null;
    }

    public String getColNameByPurpose(String tableName, String colPurpose)
    {
	if (tableName == null)
	    return null;

	Vector cols = (Vector)colMeta.get(tableName);
	if (cols == null)
	    return null;

	int numCols = cols.size();
	// The first column listing the purpose wins, in addColumn order.
	for (int i=0; i < numCols; i++)
    {
	    ColMetaData metaData = (ColMetaData)cols.elementAt(i);
	    if (metaData.cmpPurpose(colPurpose))
    return metaData.getColName();
	}
	return null;
    }

    /**
     * Returns the ColMetaData objects of the linked columns, not the link strings. It gives null
     * rather than an empty Vector.
     */
    public Vector getLinks(String tableName)
    {
	if (tableName == null)
	    return null;

	Vector colData = (Vector)colMeta.get(tableName);
	int numCols;

    if (colData == null || (numCols = colData.size()) < 1)
    return null;

	Vector links = new Vector();
	for (int i=0; i < numCols; i++)
    {
	    ColMetaData cData = (ColMetaData)colData.elementAt(i);
	    if (cData.getLink() != null)
    links.addElement(cData);
	}

	/* No linked columns: return null */

	if (links.size() < 1)
    return null;
	else
    return links;
    }

    public void addTable(String tblName, String tblPurpose)
    {
	// Only one table is kept per purpose, and a repeated purpose replaces the earlier name. One
	// table name may serve several purposes.
	tblMeta.put(tblPurpose, tblName);
    }

    public void addColumn(String tableName, String colName,
				    String colType, int colLength,
				    String colPurpose, String colLink)
    {
	// Duplicate column names are not checked. A repeated name is appended as a further column.
	Vector columns = (Vector)colMeta.get(tableName);
	if (columns == null)
	    columns = new Vector();

	columns.addElement(new ColMetaData(colName, colType,
    colLength, colPurpose, colLink));

	colMeta.put(tableName,columns);
    }

    /**
     *  Obtains the number of columns a specific table has.
     *
     *  @param tableName
     *  @return the number of columns in tableName
     */
    public int getColumnCount(String tableName)
    {
	Vector cols = (Vector)colMeta.get(tableName);
	if (cols == null)
	    return 0;

	return cols.size();
    }

    /**
     *  Gets the name of a table column from its MetaData.
     *  Column numbering starts at 1.
     *
     *  Returns null if tableName is null or the table is unknown.
     *
     *  @param tableName
     *  @param colNum 	the column number you want information about
     *
     *  @return the name of column number colNum in the table tableName
     */
    public String getColumnName(String tableName, int colNum)
    {
        if (tableName == null)
	    return null;

	Vector cols = (Vector)colMeta.get(tableName);
	if (cols == null)
	    return null;

	// colNum counts from 1. For example, 3 reads elementAt(2). Values outside 1..getColumnCount
	// throw ArrayIndexOutOfBoundsException.
	ColMetaData cData = (ColMetaData)cols.elementAt(colNum-1);
    return cData.getColName();
    }

    /**
     *  Gets the type of column from the meta data
     *
     *  Returns null if tableName is null or the table is unknown.
     *
     *  @param tableName
     *  @param colNum 	the column number you want information about
     *
     *  @return the type of column colNum of table tableName
     */
    public String getColumnType(String tableName, int colNum)
    {
	if (tableName == null)
	    return null;

	Vector cols = (Vector)colMeta.get(tableName);

	if (cols == null)
	    return null;

	ColMetaData cData = (ColMetaData)cols.elementAt(colNum-1);
    return cData.getColType();
    }

    public String toString()
    {
	StringBuffer buf = new StringBuffer(
	    "Database MetaData" + NL);
	buf.append("-----------------" + NL);

	// Tables are listed in unspecified Hashtable order.
	Enumeration theTableNames = colMeta.keys();
	while (theTableNames.hasMoreElements())
	{
	    Object thisTable = theTableNames.nextElement();
	    buf.append("Table: " + thisTable + NL);
	    Vector cols = (Vector)colMeta.get(thisTable);
	    int numCols = cols.size();

	    for (int i=0; i < numCols; i++)
    {
		buf.append("   Column " + (i+1) + NL);
		buf.append( cols.elementAt(i) + NL);
	    }
	}
	return buf.toString();
    }
}

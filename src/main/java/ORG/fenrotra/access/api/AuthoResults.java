package ORG.fenrotra.access.api;

import ORG.fenrotra.ber.BerHashtable;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.util.NullObject;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds query results as table name -> Vector of rows, where each row is a Hashtable of column
 * name -> value. Table and column names are resolved through MetaData, so lookups by purpose
 * return null until setMetaData has been given a non-null MetaData.
 */
public class AuthoResults extends Hashtable implements AccessBerApi {
    private String authoTableName;
    private String userDBTableName;
    private String dbTableName;
    private String attributesTableName;
    private String authoUserAuthoColName;
    private String sessionsColName;
    private String dBNameColName;
    private String userDBKeyColName;
    private MetaData metaData;

    public AuthoResults()
    {
	/* setMetaData and setTable are called later */

	super(10);
    }

    public AuthoResults(String tableName, Vector rows, MetaData tableMetaData)
    {
	setMetaData(tableMetaData);
	setTable(tableName, rows);
    }

    public AuthoResults(MetaData tableMetaData)
    {
	/* Creates a blank set of tables; rows are added later. */

	setMetaData(tableMetaData);
    }

    /**
     * Tables whose row Vector is null are skipped, so every stored table always has a Vector.
     */
    public AuthoResults(DataDir resultsDir, MetaData tableMetaData)
    {
	super(10);
	setMetaData(tableMetaData);
	DataDir dir = resultsDir.find(200, 2);
	BerHashtable ourBer = new BerHashtable(dir);
	Hashtable newHash = ourBer.getHashtable();
	Enumeration tables = newHash.keys();
	while (tables.hasMoreElements())
	{
	    String tableName = (String) tables.nextElement();
	    Vector rows = (Vector) newHash.get(tableName);
	    if (rows == null)
		continue;
	    setTable(tableName, rows);
	}
    }

    /**
     * A null MetaData is ignored and leaves any names set earlier in place. authoTableName must be
     * resolved before the column lookups below, which search inside that table.
     */
    final void setMetaData(MetaData tableMetaData)
    {
	if (tableMetaData == null)
	    return;

	metaData = tableMetaData;

	/* Miscellaneous useful stuff */

	authoTableName = metaData.getTableName(tableMetaData.AUTHORIZATION);
	userDBTableName = metaData.getTableName(tableMetaData.USERDB);
	dbTableName = metaData.getTableName(tableMetaData.DATABASE);
	attributesTableName =
	    metaData.getTableName("ATTRIBUTES");
	authoUserAuthoColName =
	    metaData.getColNameByPurpose(authoTableName,
		tableMetaData.AUTHORIZATION);
	sessionsColName =
	    metaData.getColNameByPurpose(authoTableName,
		ColMetaData.MAX_SESSIONS);

	/* If there is no such thing as MaxSessions in the Authorization table,
	   maybe it's in the attributes table. */

	if (sessionsColName == null)
	    sessionsColName =
		metaData.getColNameByPurpose(attributesTableName,
		    ColMetaData.MAX_SESSIONS);

	// Each lookup returns null when its table purpose is unknown, and the accessors using that
	// name then return null.
	dBNameColName = metaData.getColNameByPurpose(dbTableName,
					ColMetaData.DBNAME);
	userDBKeyColName = metaData.getColNameByPurpose(userDBTableName,
					ColMetaData.USERDBKEY);
    }

    /**
     *  Returns the maximum number of sessions from the authorization
     *  table, or from the attributes table if the authorization table
     *  has none. Returns null if no value is found.
     */
    public Integer getMaxSessions()
    {
	Integer v = null;

	// The same column name is used to read both the authorization and the attributes table.
	if (sessionsColName == null)
	    return v;

	// getValue returns a Vector when the table has more than one row; its first value is taken,
	// as getAuthoRow takes the first row.
	v = (Integer) firstValue(getValue(authoTableName, sessionsColName));
	if (v == null)

	/* Not there, check attributes */

	    v = (Integer) firstValue(getValue(attributesTableName, sessionsColName));

	return v;
    }

    /*  The first of the values getValue gives for several rows, or its
     *	value as is for one row; null when there is none.
     */

    private static Object firstValue(Object value)
    {
	if (value instanceof Vector)
	    return ((Vector)value).isEmpty() ? null : ((Vector)value).elementAt(0);
	return value;
    }

    public String getUserAutho()
    {
	Vector rows = getTable(authoTableName);
	if (rows == null || rows.size() < 1)
	    return null;

	Hashtable theRow = (Hashtable)rows.elementAt(0);
	Object autho = theRow.get(authoUserAuthoColName);
	return autho instanceof NullObject ? null : (String) autho;
    }

    public Vector getTable(String tableName)
    {
	if (tableName == null)
	    return null;

	return (Vector)get(tableName);
    }

    /**
     * Keys come from the first row only, in Hashtable enumeration order, which is unspecified.
     * Other rows may hold different columns.
     */
    public Vector getKeys(String tableName)
    {
	if (tableName == null)
	    return null;

	Vector rowData = getTable(tableName);
	if (rowData == null || rowData.size() == 0)
	    return null;

	Hashtable theRow = (Hashtable)rowData.elementAt(0);

	Enumeration e = theRow.keys();
	Vector keys = new Vector(theRow.size());
	for (;e.hasMoreElements();)
	    keys.addElement(e.nextElement());

	return keys;
    }

    /**
     * Writes only into a table that already exists with zero or one row. Unknown or multi-row
     * tables are left untouched without any error. An empty table gets a new first row.
     */
    public void setData(String tableName, String colName, Object value)
    {
	if (tableName == null || colName == null)
	    return;

	Vector rows = getTable(tableName);		// Get the table

	if (rows == null || rows.size() > 1)		// Not empty or singular?
	    return;

    /* Create or reuse a row */

    Hashtable theRow = null;
    if (rows.size() == 0)
    {
	theRow = new Hashtable(5);
	rows.addElement(theRow);
    }
    else
	theRow = (Hashtable)rows.elementAt(0);

	/* A null value or an empty string is stored as a NullObject */

    if (value != null) {
        if(value instanceof String) {
            if(((String)value).length() > 0) {
                theRow.put(colName, value);
            } else {
                // Hashtable cannot hold null, so absent values are marked with NullObject. The
                // getters turn it back into null.
                theRow.put(colName, new NullObject());
            }
        } else {
            theRow.put(colName, value);
        }
    } else {
        theRow.put(colName, new NullObject());
        
    }
    }

    /*  Returns the first row of the authorization table, even if other
     *	rows happen to be in this table.
     */

    public Hashtable getAuthoRow()
    {
	Vector rows = getTable(authoTableName);
	if (rows == null || rows.size() < 1)
	    return null;
	else
	    return (Hashtable)rows.elementAt(0);
    }

    /*  If there is only one row in the table, return the requested cell
     *	value only. If there are multiple rows, return the non-null values
     *	of the requested column as a Vector.
     */

    public Object getValue(String tableName, String columnName)
    {
	Object v = null;

	Vector rows = getTable(tableName);
	if (rows == null || rows.size() < 1)
	    return null;

    /* One row returns the value; more than one row returns a Vector. */

    if (rows.size() == 1)
    {
	Hashtable theRow = (Hashtable)rows.elementAt(0);
	v = theRow.get(columnName);
	    /* A NullObject is stored when the value is null. */
	if (v instanceof NullObject == true || v == null)
	    return null;
	else
	    return v;
    }
    else
    {
	// With several rows, the result is always a Vector, which may be empty, so callers must check
	// the type.
	Vector itemList = new Vector();

	for (int i = 0; i < rows.size(); i++)
	{
	    Hashtable theRow = (Hashtable)rows.elementAt(i);
	    v = theRow.get(columnName);
	    if (v instanceof NullObject == false)
		if (v != null)
		itemList.addElement(v);
	}
    return itemList;
    }
    }

    public Object getValue(String tableName, String columnName,
					Object columnValue, String itemName)
    {
	System.out.println("tableName: " + tableName);
	System.out.println("columnName: " + columnName);
	System.out.println("columnValue: " + columnValue);
	Hashtable row = getRow(tableName, columnName, columnValue);
	System.out.println("getValue row: " + row);
	if (row == null)
	    return null;
	Object item = row.get(itemName);
	if (item instanceof NullObject)
	    return null;
	return item;
    }

    /**
     * Returns null when the table is missing but an empty Vector when no row has a name. Rows
     * lacking the column are skipped.
     */
    public Vector getDBList()
    {
	Vector rows = getTable(dbTableName);
	Vector dbs = new Vector();

	if (rows == null)
	    return null;

	int numRows = rows.size();
	for (int i=0; i < numRows; i++)
	{
	    Hashtable theRow = (Hashtable)rows.elementAt(i);
	    Object theValue = theRow.get(dBNameColName);
	    if ( theValue != null && !(theValue instanceof NullObject))
	    dbs.addElement((String)theValue);
	}
	return dbs;
    }

    public Object getUserDBKey()
    {
	// Only a single authorization row yields a key. A stored NullObject is returned as is.
	Vector authos = (Vector)get(authoTableName);
	if (authos == null || authos.size() != 1)
	    return null;

	Hashtable row = (Hashtable)authos.elementAt(0);
	return row.get(userDBKeyColName);
    }

    /**
     * Rows can only be added to a table already set with setTable.
     */
    public void addRow(String tableName, Hashtable rowData)
    {
	Vector rows = getTable(tableName);
	if (rows == null || rowData == null)
	    return;

	rows.addElement(rowData);
    }

    public Hashtable deleteRow(String tableName, String colName,
							    Object cellValue)
    {
	Vector rows = getTable(tableName);
	if (rows == null)
	    return null;

	int numRows = rows.size();
	for (int i=0; i < numRows; i++)
	{
	    Hashtable theRow = (Hashtable)rows.elementAt(i);
	    Object theValue = theRow.get(colName);

	    // Null and NullObject cells never match, so a null cellValue finds nothing.
	    if (theValue == null || theValue instanceof NullObject)
		continue;

	    if (theValue.equals(cellValue))
    {
		// Only the first match is removed. Returning at once keeps the loop index valid after the
		// removal.
		rows.removeElementAt(i);
		return theRow;
	    }
	}
	return null;
    }

    public Hashtable getRow(String tableName, String colName,
							    Object cellValue)
    {
	Vector rows = getTable(tableName);
	if (rows == null)
	    return null;

	int numRows = rows.size();
	for (int i=0; i < numRows; i++)
	{
	    Hashtable theRow = (Hashtable)rows.elementAt(i);
	    Object theValue = theRow.get(colName);

	    if (theValue == null || theValue instanceof NullObject)
		continue;

	    if (theValue.equals(cellValue))
    {
		return theRow;
	    }
	}
	return null;
    }

    /**
     * Replaces any table already stored under the name.
     */
    public void setTable(String tableName, Vector rows)
    {
	if (rows != null && tableName != null)
	    put(tableName, rows);
    }

    public void setAuthoTable(Vector rows)
    {
	setTable(authoTableName, rows);
    }

    public void setUserDBTable(Vector rows)
    {
	setTable(userDBTableName, rows);
    }

    public void setDBTable(Vector rows)
    {
	setTable(dbTableName, rows);
    }

    public DataDir toDataDir()
    {
	DataDir authoResultsDir = new DataDir(33, 2);
	BerHashtable ourBer = new BerHashtable(this);
	DataDir ourDataDir = ourBer.getDataDir();
	if (ourDataDir != null)
	    authoResultsDir.add(ourDataDir);
	return authoResultsDir;
    }

    public String toString()
    {
	String NL = System.getProperty("line.separator");
	StringBuffer buf = new StringBuffer();

	Enumeration tables = keys();
	while (tables.hasMoreElements())
	{
	    Object theKey = tables.nextElement();
	    Vector rows = (Vector)get(theKey);
	    buf.append("*** " + theKey + ": " + rows + NL);
	}
	return buf.toString();
    }

    /**
     * Copies the table Vectors and row Hashtables, but cell values and the MetaData are shared
     * with the original. Name fields are copied directly instead of being derived again through
     * setMetaData.
     */
    public Object clone()
    {
	AuthoResults ar = new AuthoResults();

	Enumeration keys = keys();
	while (keys.hasMoreElements())
	{
	    Object key = keys.nextElement();
	    Vector rows = (Vector)get(key);
	    Vector newrows = new Vector(rows.size());
	    ar.put(key, newrows);

	    for (int i=0; i < rows.size(); i++)
	    {
		Hashtable theRow = (Hashtable)rows.elementAt(i);
		Hashtable newRow = null;
		if (theRow.size() > 0)
		    newRow = new Hashtable(theRow.size());
		else
		    newRow = new Hashtable(5);
		newrows.addElement(newRow);

		Enumeration rowKeys = theRow.keys();
		while (rowKeys.hasMoreElements())
		{
		    Object rKey = rowKeys.nextElement();
		    Object rData = theRow.get(rKey);
		    newRow.put(rKey, rData);
		}
	    }
	}

    ar.authoTableName = this.authoTableName;
    ar.attributesTableName = this.attributesTableName;
	ar.userDBTableName = this.userDBTableName;
	ar.dbTableName = this.dbTableName;
	ar.authoUserAuthoColName  = this.authoUserAuthoColName;
    ar.sessionsColName = this.sessionsColName;
    ar.dBNameColName = this.dBNameColName;
    ar.userDBKeyColName = this.userDBKeyColName;
	ar.metaData = this.metaData;

	return ar;
    }
}

package ORG.fenrotra.access.server;

import ORG.fenrotra.access.api.AccessException;
import ORG.fenrotra.access.api.AuthoException;
import ORG.fenrotra.access.api.AuthoResults;
import ORG.fenrotra.access.api.ColMetaData;
import ORG.fenrotra.access.api.MetaData;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.util.NullObject;
import ORG.fenrotra.util.Util;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class JDBC_Client
{
private IniFile accessIni;
private String sqlDriver;
private String sqlURL;
private Connection sqlConn;

private MetaData tableMetaData=null;
private boolean getLinks=true;
private boolean gotMetaData;

public static final String EQUALS="=";
public static final String LIKE="LIKE";

private String AuthoTableName;
private String Autho_AuthoCol;
private String Autho_SystemCol;
private String Autho_PasswdCol;
private String Autho_UidCol;

private String InstTableName;
private String Inst_InstSymCol;

private String InstDbIllTableName;
private String IDI_InstSymCol;

private String AccessTableName;
private String Access_GidCol;
private String Access_TypeCol;
private String Access_OidCol;

private String DbsTableName;
private String Dbs_NameCol;
private String Dbs_DbidCol;

private String GroupsTableName;

private String MembersTableName;
private String Members_MemberCol;
private String Members_IdCol;

private String ObjectsTableName;
private String Objects_OidCol;
private String Objects_TypeCol;

private String PupTableName;

private String userName;
private String password;

/*********************************************************************************************
	* Constants used by the findIPMatch method to indicate that an exact IP or a range matched.
	* In addition, two levels of important wildcard behavior is included.  The IP_ALL_WILD
	* constant indications that an IP DB Info record contains all wildcards represented by
	* a single star (*; 0-255).  A constant for this simple fact allows a quision like
	* (matchType &gt; specificityScore) to be asked where two similar IPs are examined and 
	* an IP_ALL_WILD is always less specific that any other pattern.
***********************************************************************************************/

private static final int IP_LEVEL_D_EXACT=9;
private static final int IP_LEVEL_D_RANGE=8;
private static final int IP_LEVEL_C_EXACT=7;
private static final int IP_LEVEL_C_RANGE=6;
private static final int IP_LEVEL_B_EXACT=5;
private static final int IP_LEVEL_B_RANGE=4;
private static final int IP_LEVEL_A_EXACT=3;
private static final int IP_LEVEL_A_RANGE=2;
private static final int IP_ALL_WILD=1;
private static final int IP_NONE=0;


//********************************************************************************************
// Public Methods
//********************************************************************************************

	public JDBC_Client()
	{
	}

	//**********************************************************************************
	// Constructor takes parameter ini file to read miscellaneous init parameters.
	//**********************************************************************************

	public JDBC_Client(IniFile ini)
		throws ClassNotFoundException, AccessException, SQLException
	{
		init(ini);
	}
	
	public void init(IniFile ini)
		throws ClassNotFoundException, AccessException, SQLException
	{
		accessIni=ini;

		userName=ini.getValue("JDBC","UserName");
		password=ini.getValue("JDBC","Password");
		getLinks=ini.getBooleanValue("Access","GetLinks",true);
		
		initDriver(ini);
		
		Connect();	
	}

	public Vector SelectResource(String table, String colName)
		throws SQLException
	{
		return SelectResource(table,new String []{colName},null,null);
	}
	
	public Vector SelectResource(String table, String colName, Object value, String operator)
		throws SQLException
	{
		return SelectResource(table,new String[]{colName},new Object[]{value},new String[]{operator});
	}
	
	public Vector SelectResource(String table, String []colNames, Object values[], String operators[])
		throws SQLException
	{
		String whereClause=null;

		if (values!=null)
		{
			//**** Generate query
			whereClause = makeWhere(colNames,values,operators);

			return doSelect(table, whereClause);
		}
		return	doSelectOneColumn(table, colNames[0], whereClause);
	}

	/************************************************************************************************
	* ResourceExists methods.                                                                       * 
	************************************************************************************************/

	public final boolean ResourceExists(String table, String colName,
												  		Object value, String operator)
	{
		return ResourceExists(table, new String[] {colName},
									 new Object[] {value},
							   	 new String[] {operator});
	}

	public final boolean ResourceExists(String table, String []colNames,
												  		Object values[], String operators[])
	{
		if (table == null || colNames == null)
			return false;

		String whereClause = makeWhere(colNames,values,operators);
		Vector v = null;
		try
		{
			v = doSelect(table, whereClause);
		}
		catch(Exception e)
		{
		}
		if (v == null || v.size() == 0)
			return false;

		return true;
	}

	// Here, if there are no values matching the search in the table as given by
	// (table,colName,colValue,operator), a new insertion is made to the database with
	// the data provided by the third argument (changes).  Then the matching
	// rows in the database get updated with the argument data.
	//***********************************************************************************
	
	public void UpdateResource(String table, Hashtable changes, String colName,
									 Object colValue, String operator)
		throws SQLException
	{
		UpdateResource(table, changes, new String[] {colName},
							   new Object[] {colValue},
							   new String[] {operator});
	}

	public void UpdateResource(String table, Hashtable changes, String []colNames,
									 Object []colValues, String []operators)
		throws SQLException
	{
		if (changes == null)
			return;
			
		boolean existsp = doSelect(table, makeWhere(colNames, colValues, operators)).size() > 0;
		if (!existsp)
		{
			InsertResource(table, changes);
		}

		String statement = "UPDATE " + table + " SET ";
		boolean firstDataPair = true;
		Enumeration cols = changes.keys();
		while( cols.hasMoreElements() )
		{
			Object cValue;
			Object cName = cols.nextElement();
			if( cName == null )
				continue;

			cValue = changes.get(cName);
			if( cValue == null )
				cValue = new NullObject();

			if (firstDataPair != true)
			{
				statement += ",";
			}
			else
			{
				firstDataPair = false;
			}

			if( cValue instanceof Number )
			{
				statement += cName + EQUALS + cValue;
			}
			else if( cValue instanceof NullObject )
			{
				statement += cName + EQUALS + cValue.toString();
			}
			else if( cValue instanceof String)
			{
				cValue = escapeSql((String)cValue);
				statement += cName + EQUALS + "'" + cValue + "'";	
			}
			else
			{
				statement += cName + EQUALS + "'" + cValue + "'";
			}		
		}
		statement += ( " WHERE " + makeWhere(colNames, colValues, operators) );
		synchronized (this)
		{
			Statement update = createStatement();
			update.executeUpdate(statement);
			update.close();
		}
	}

	String makeWhere(String []colNames, Object []colValues, String []operators)
	{
		StringBuffer s = new StringBuffer();
		
		for(int i = 0; i < colNames.length; ++i)
		{
			if (i > 0)
				s.append(" AND ");

			s.append(colNames[i]);
			if( colValues[i] instanceof Number )
			{
				s.append(EQUALS);
				s.append(colValues[i]);
			}
			else
			{
				s.append(" ");
				s.append(operators[i]);
				s.append(" '");

				if (colValues[i] instanceof String)
				{
					s.append(escapeSql((String)colValues[i]));
				}
				else
				{
					s.append(colValues[i]);
				}
					
				s.append("'");
			}
		}
		return s.toString();
	}

	public void InsertResource(String table, Hashtable row)
		throws SQLException
	{
		// check arguments for validity
		if (row == null || table == null)
			return;
	
		StringBuffer statement = new StringBuffer("INSERT into " + table + " (");
			
		StringBuffer cols = new StringBuffer();
		StringBuffer values = new StringBuffer();
		boolean firstValue = true;
			
		Enumeration colNames = row.keys();
		while(colNames.hasMoreElements())
		{
			Object theName = colNames.nextElement();
			Object theValue = row.get(theName);
	
			if (firstValue != true)
			{
				cols.append(",");
				values.append(",");
			}
			else
			{
				firstValue = false;
			}
	
			cols.append(theName);
			if (theValue == null)
			{											
				values.append(new NullObject().toString());								
			}				
			else if( theValue instanceof Number )
			{
				values.append(theValue);
			}
			else if( theValue instanceof NullObject )
			{
				values.append(theValue.toString());
			}
			else if( theValue instanceof String )
			{
				theValue = escapeSql((String)theValue);
				values.append("'" + theValue + "'");
			}
			else
			{									
				values.append("'" + theValue + "'");				
			}
		}

	
		statement.append(cols + ") VALUES (" + values + ")");

		synchronized (this)
		{
			Statement insert = createStatement();
			insert.executeUpdate(statement.toString());
			insert.close();
		}
	}
	
	public void DeleteResource(String table, String colName, Object value, String operator)
		throws SQLException
	{
		DeleteResource(table, new String[] {colName},
									new Object[] {value},
							  	new String[] {operator});
	}
	
	public void DeleteResource(String table, String colNames[], Object values[], String operators[])
		throws SQLException
	{
		String statement = "DELETE FROM " + table + " WHERE " + makeWhere(colNames, values, operators);
	
		synchronized (this)
		{
			Statement delete = createStatement();
			delete.executeUpdate(statement);
			delete.close();
		}
	}

	/************************************************************************************************
	* AuthoByDomain: This method implements the means to resolve a domain name string into
	* 								 an Autho proxy, that even though it may be in any number of formats it
	* 								 uniquely identified the inquiring proxy/user.
	****************************************************************************************/

	public AuthoResults AuthoByDomain(String dnkey)
		throws AccessException,
					 AuthoException,
					 SQLException
	{
		open();

		AuthoResults results = new AuthoResults(tableMetaData);
		Vector dnRows = null;
		String searchKey = "dn:" + dnkey;
		while (searchKey != null)
		{
			dnRows = doSelect(AuthoTableName,
												Autho_AuthoCol + "=\'" + escapeSql(searchKey) + "\'");
			if (dnRows != null)
			{
				int numRows = dnRows.size();

				// If multiple rows are returned with the *exact* domain name,
				// then the search of the DomainNameDbInfo table has resulted in
				// a configuration error...
				if (numRows > 1)
					throw new AccessException(AccessException.AMBIGUOUS_AUTHO,
																		"autho=" + searchKey);

				if (numRows == 1)
					break;
			}

			// Otherwise, the domain name (exact or partial) which was presented
			// is not listed in the DomainNameDbInfo table and no autho profile.

			if ("dn:*".equals(searchKey))
				break;
						
			int dotIndex = searchKey.indexOf(".");

			// If no more dots, abort the matching process:

			if (dotIndex < 0)
			{
				searchKey = "dn:*";
				continue;
			}

			// Otherwise: Add the *.domain pattern to the domain name..

			if (dotIndex == searchKey.length() - 1)
			{
				throw new AccessException(AccessException.MALFORMED_DOMAIN_NAME,
																	dnkey + " ends with a .");
			}

			if (!"dn:*".equals(searchKey.substring(0,4)))
			{
				searchKey = "dn:*" + searchKey.substring(dotIndex);
				continue;
			}

			// If the domain name is *.[domain].somewhere.else, then *.
			// already exists, but there is no entry to match against
			// the DomainNameDbInfo table, thus drop off another subdomain
			// specification.

			dotIndex = searchKey.indexOf(".",dotIndex + 1);

			// If no more dots, abort gracefully...
			if (dotIndex < 0)
			{
				searchKey = "dn:*";
				continue;
			}

			searchKey = "dn:*" + searchKey.substring(dotIndex);
		}
		if (dnRows.size() != 1)
			throw new AuthoException(AuthoException.AUTHORIZATION_DENIED,
																" for " + dnkey);
		results.setAuthoTable(dnRows);

		queryLinkedTables(AuthoTableName, results);

		return results;
	}

	/************************************************************************************************
	* AuthoByIP: This method implements the means to resolve an IP string into an Autho proxy,
	* 						 that even though it may be in any number of formats it uniquely identifies the
	* 						 inquiring proxy/user.
	******************************************************************************************/

	public AuthoResults AuthoByIP(String ipkey)
		throws AccessException,
					 AuthoException,
					 SQLException
	{
		open();
		AuthoResults results = new AuthoResults(tableMetaData);
		String                        domainStr =  null;
		Vector ipRows = null;
		boolean done = false;
		int lastDot = 0;

		ipRows = doSelect(AuthoTableName,
											Autho_AuthoCol + "=" +
											"'ip:" + escapeSql(ipkey) + "'");

		if (Log.out.traceOn(64))
			Log.out.println("ipRows: "+ ipRows);

		// If multiple rows are returned with the *exact* specification,
		// then the search of the Private IP db has resulted in
		// a configuration error...
		if (ipRows.size() > 1)
			throw new AccessException(AccessException.AMBIGUOUS_AUTHO);
		// If exact match then return.
		if (ipRows.size() == 1)
		{
			results.setAuthoTable(ipRows);
			if (getLinks==true)
			{
					queryLinkedTables(AuthoTableName,results);
			}
			return results;
		}

		// Otherwise, the IP address which was presented
		// is not exactly listed in the db.

		// choke if the key has no dot to back up from:
		lastDot = ipkey.lastIndexOf(".");

		if (lastDot == -1)
			throw new AccessException(AccessException.MALFORMED_IP);

		// get the IP address up to the last dot:
		domainStr = ipkey.substring(0,lastDot);

		while(!done)
		{
			if (domainStr == null)
			{
				break;
			}

			String lookupString;
			if (domainStr.length() > 0)
				lookupString = "ip:" + domainStr + ".%";
			else
			{
				// *.*.*.*
				lookupString = "ip:*.*.*.*";
				done = true;
			}
			
			if (Log.out.traceOn(8))
			{
				Log.out.println("backup ip: "+ lookupString);
			}

			ipRows = doSelect(AuthoTableName,
													Autho_AuthoCol + " LIKE "+
													"'" + escapeSql(lookupString) + "'");


			ipRows = findIPMatch(ipkey, ipRows);

			if( (ipRows != null) && (ipRows.size() == 1) )
			{
				done = true;
				continue;
			}

			lastDot = domainStr.lastIndexOf(".");

			if (lastDot == -1)
			{
				domainStr = "";
				continue;
			}

			domainStr = domainStr.substring(0,lastDot);
		}

		if (ipRows == null)
		{
			throw new AuthoException(AuthoException.AUTHORIZATION_DENIED);
		}

		switch( ipRows.size() )
		{
			case 0:
				throw new AuthoException(AuthoException.AUTHORIZATION_DENIED);
			case 1:
				results.setAuthoTable(ipRows);
				if (getLinks==true)
				{
						queryLinkedTables(AuthoTableName,results);
				}
				return results;
			default:
				throw new AccessException(AccessException.AMBIGUOUS_AUTHO);
		}		
	}

	/************************************************************************************************
	* AuthoByName: This method authenticates by user name and optional password.
	****************************************************************************************/

	public AuthoResults AuthoByName(String userid, String password)
		throws AccessException, AuthoException, SQLException
	{
		open();
		AuthoResults results = new AuthoResults(tableMetaData);
		queryAuthoTable(AuthoTableName, userid, null, password, results);

		if (getLinks==true)
		{
				queryLinkedTables(AuthoTableName,results);
		}
		return results;
	}

	/************************************************************************************************
	* AuthoRowByName: This method returns the authenticated patron row by 
	* 								name (with an option to pass in a password) from the autho table
	* 								as a HashTable.
	****************************************************************************************/

	public Hashtable AuthoRowByName(String userid, String system, String password)
									 	throws AccessException, AuthoException, SQLException
	{
		Hashtable row=null;

		open();
		AuthoResults results = new AuthoResults(tableMetaData);
		queryAuthoTable(AuthoTableName, userid, system, password, results);

		return results.getAuthoRow();
	}

	public Hashtable AuthoRowByName(String userid, String system)
									 		throws AccessException, AuthoException, SQLException
	{
		return AuthoRowByName(userid,system,null);
	}

	//********************************************************************************
	// getMetaData(): For every table in the Access DB, call MetaData.addTable()
	//	and add the columns for that table via MetaData.addColumn().  Enter table
	// name and table purpose into table MetaData and set up each column's
	// purpose (NULL per default) and link name and link type (unlinked
	// per default) per column.
	// ***********************************************************************************

	public MetaData getMetaData()
		throws SQLException
	{
		if (gotMetaData==true)
		{
			return tableMetaData;
		}

		boolean supportsMetaData=true;
		ResultSet selResults=null;

		tableMetaData=new MetaData();

		String [] tableType={"TABLE"};
		Vector tableNames=new Vector();

		DatabaseMetaData dbMetaData=sqlConn.getMetaData();
		ResultSet theTables=dbMetaData.getTables(null,null,"%",tableType);

		while (theTables.next()==true)
		{
			tableNames.addElement(theTables.getString("TABLE_NAME"));
		}

		theTables.close();

		try
		{
			selResults=dbMetaData.getColumns(null,null,(String)tableNames.elementAt(0),"%");

			if (selResults==null)
			{
				supportsMetaData=false;
			}
			else
			{
				selResults.close();
			}
		}
		catch (Exception e)
		{
			supportsMetaData=false;
		}

		if (supportsMetaData==true)
		{
			if (Log.out!=null) Log.out.println("JDBC Driver supports DatabaseMetaData calls.");
		}
		else
		{
			if (Log.out!=null) Log.out.println("JDBC Driver does not support DatabaseMetaData calls.");
		}

		String tblPurpose;
		int numTables=tableNames.size();

		for (int i=0; i<numTables; i++)
		{
			// Current table name:
			String thisTableName=(String)tableNames.elementAt(i);

			tblPurpose=accessIni.getValue("TablePurpose", thisTableName);

			if (tblPurpose!=null)
			{
				// Add table name and table purpose entries:
				tableMetaData.addTable(thisTableName,tblPurpose);

				// Initialize helper variables for addColumn()
				String colName=null;
				String colType=null;
				int colLength=0;
				String thisCol=null;
				String colPurpose=null;
				String colLink=null;
	
				if (supportsMetaData == false)
				{
					Statement selStmnt=sqlConn.createStatement();
					selResults=selStmnt.executeQuery("SELECT * from " + thisTableName +
																						" limit 1");

					ResultSetMetaData metaData=selResults.getMetaData();

					int numCols=metaData.getColumnCount();
	
					for (int j=1; j<=numCols; j++)
					{
						colName=metaData.getColumnName(j);
						colType=metaData.getColumnTypeName(j);
						metaData.getColumnType(j);
						colLength=metaData.getColumnDisplaySize(j);

						// Let's see what the complete table/column is called (table.col)
		
						thisCol=thisTableName+"."+colName;

						colPurpose=accessIni.getValue("ColumnPurpose",thisCol);

						colLink=accessIni.getValue("TableLinks",thisCol);

						// If no links, leave link source name entry set to NULL.
						// If it's a link source, we set the link source entry to desired value.
						if (colLink!=null)
						{
							if (colPurpose==null)
							{
								colPurpose="LINKSRC";
							}
							else
							{
								colPurpose=colPurpose + " LINKSRC";
							}
						}

						// Add this column to the MetaData structure:
						tableMetaData.addColumn(thisTableName,colName,colType,colLength,colPurpose,colLink);
					}
					selResults.close();				
					selStmnt.close();
				}
				else
				{
					selResults=dbMetaData.getColumns(null,null,thisTableName,"%");

					while (selResults.next()==true)
					{
						colName=selResults.getString("COLUMN_NAME");
						int type=selResults.getShort("DATA_TYPE");
						colType=selResults.getString("TYPE_NAME");
						colLength=selResults.getInt("COLUMN_SIZE");
		
						// Let's see what the complete table/column is called (table.col)
		
						thisCol=thisTableName+"."+colName;
		
						colPurpose=accessIni.getValue("ColumnPurpose",thisCol);
		
						colLink=accessIni.getValue("TableLinks",thisCol);
		
						// If no links, leave link source name entry set to NULL.
						// If it's a link source, we set the link source entry to desired value.
						if (colLink!=null)
						{
							if (colPurpose==null)
							{
								colPurpose="LINKSRC";
							}
							else
							{
								colPurpose=colPurpose + " LINKSRC";
							}
						}

					switch(type)
					{
						case Types.FLOAT:
						case Types.DECIMAL:
							colType="REAL";
							break;
				
						case Types.INTEGER:
							colType="INT";
							break;
							
						case Types.TIME:
							colType="TIME";
							break;
				
						case Types.DATE:
							colType="DATE";
							break;
				
						case Types.CHAR:
							colType="CHAR";
							break;
							
						case Types.VARCHAR:
						case Types.LONGVARCHAR:
							colType="TEXT";
					}

						// Add this column to the MetaData structure:
						tableMetaData.addColumn(thisTableName,colName,colType,colLength,colPurpose,colLink);
					}
					selResults.close();
				}
			}
		}
		// Now set up all table, col names so that the other methods can
		// reference them.
		AuthoTableName=tableMetaData.getTableName("AUTHORIZATION");
	 	Autho_AuthoCol=tableMetaData.getColNameByPurpose(AuthoTableName,"AUTHORIZATION");
	 	Autho_SystemCol=tableMetaData.getColNameByPurpose(AuthoTableName,"SYSTEM");
	 	Autho_PasswdCol=tableMetaData.getColNameByPurpose(AuthoTableName,"PASSWORD");
		DbsTableName=tableMetaData.getTableName("DATABASE");
	 	Dbs_NameCol=tableMetaData.getColNameByPurpose(DbsTableName,"DBNAME");
	 	Dbs_DbidCol=tableMetaData.getColNameByPurpose(DbsTableName,"ID");
		InstTableName=tableMetaData.getTableName("INSTITUTION");
	 	Inst_InstSymCol=tableMetaData.getColNameByPurpose(InstTableName,"INSTITUTION");
		InstDbIllTableName=tableMetaData.getTableName("INSTDBILL");
		gotMetaData=true;

		return tableMetaData;
	}

	//********************************************************************************************
	// Private Methods
	//********************************************************************************************
	
	// Escapes backslashes and single quotes for use inside a quoted SQL literal.
	private static String escapeSql(String value)
	{
		if (value == null)
			return null;
		return Util.replaceString(Util.replaceString(value, "\\", "\\\\"), "'", "\\'");
	}

	/************************************************************************************************
	* queryAuthoTable: This method is used as a common subroutine by other authentication
	* 								 routines -- specifically this routine perfoms the query against the Autho
	* 								 table and starts the whole process of joining other tables.
	****************************************************************************************/	

	private void queryAuthoTable(
											String AuthoTableName,
											String autho,
											String system,
											String password,
											AuthoResults results)
		throws AccessException, AuthoException, SQLException
	{
		String pwdCol= null;
		Vector rows=null;
		String whereClause=null;

		if ((autho != null) && system != null && password!= null)
		{			
			whereClause=Autho_AuthoCol+"=\'"+escapeSql(autho)+"\'"+" AND "+
									Autho_SystemCol+"=\'"+escapeSql(system)+"\'"+" AND "+
									Autho_PasswdCol+"=\'"+escapeSql(password)+"\'";
			rows = doSelect(AuthoTableName,whereClause);
		}
		else if (password == null)
		{
			pwdCol = Autho_PasswdCol + "=" + "\' NULL \'";
			whereClause=Autho_AuthoCol+"=\'"+escapeSql(autho)+"\'"+" AND "+
									pwdCol;
			rows = doSelect(AuthoTableName,whereClause);
			// only a row of the system asked for matches
			for (int i = rows.size() - 1; system != null && i >= 0; i--)
				if (!system.equalsIgnoreCase(String.valueOf(((Hashtable)rows.elementAt(i)).get(Autho_SystemCol))))
					rows.removeElementAt(i);
		}
		else
		{
			whereClause=Autho_AuthoCol+"=\'"+escapeSql(autho)+"\'"+" AND "+
									Autho_PasswdCol+"=\'"+escapeSql(password)+"\'";
			rows = doSelect(AuthoTableName,whereClause);		
		}

		if (Log.out!=null)
		{
			if (Log.out.traceOn(64))
			{
				// The password is kept out of the trace output.
				Log.out.println("whereClause: "+(password == null ? whereClause : "<contains password>"));
				Log.out.println("rows: "+rows);
			}
		}

		if ((rows == null) || (rows.size() < 1))
		{
		throw new AuthoException(AuthoException.AUTHORIZATION_DENIED, 
																		Autho_AuthoCol + "=" + autho +
																		(password == null ? "" :
																		(", " + Autho_PasswdCol + "=****")));
		}

		if (rows.size() > 1)
		{
		throw new AccessException(AccessException.AMBIGUOUS_AUTHO,
																		Autho_AuthoCol + "=" + autho +
																		(password == null ? "" :
																		(", " + Autho_PasswdCol + "=****")));
		}
		results.setAuthoTable(rows);
	}

	/************************************************************************************************
	* queryLinkedTables: For each column that links to values in a table that is not
	* 									the current table, query those linked tables and attach the
	* 									found data to the results.
	****************************************************************************************/	

	private void queryLinkedTables(String
																							srcTableName, 
																						AuthoResults results)
		throws SQLException
	{
		// Get a vector of Columns that have links to other tables
		Vector links = tableMetaData.getLinks(srcTableName);

		while(links != null && links.size() > 0)
		{
		ColMetaData cData = (ColMetaData)links.elementAt(0);
		if (cData != null)
		{
			String srcColName = cData.getColName();
			String dest = cData.getLink();
			if (dest == null)
				return;

			// Next, break up the dest string which is in format
			// DEST TABLE NAME <DOT> DEST COLUMN NAME
			StringTokenizer linkToker = new StringTokenizer(dest, ".");
			if( linkToker.countTokens() < 2)
				return;

			String destTable = linkToker.nextToken();

			// Attach this table as data to the autho results.
			// Note, we need to get all rows in the src table that match the criteria
			// of the link (i.e., where <SRCTABLE>.<SRCCOLUMN> = <DESTTABLE>.<DESTCOLUMN>)
			queryTable(srcTableName,srcColName, results);

			// Now query tables that are linked from dest table
			queryLinkedTables(destTable, results);

			// Now remove the first element of the links vector and get the next
			// one, until links is empty.
			links.removeElementAt(0);
		}
	}
	}

	/************************************************************************************************
	* queryTable: Gets the rows of the source table from autho results.
	* 						Gets the value of the specified column for
	* 						each table row and queries a linked table associated with that col and 
	* 						stores the results as a vector of HashTables, each hashtable has
	* 						k/v where key is col label and v is the data.
	******************************************************************************************/
	
	private void queryTable(String srcTableName,
																	String srcLinkColName,
																	AuthoResults results)
	throws SQLException
	{
		if (srcTableName == null ||
							srcLinkColName == null ||
									results == null )
				return;


		// *** Get destination table, column specs.
		String linkDest = tableMetaData.linkDest(srcTableName, srcLinkColName);
		StringTokenizer linkToker = new StringTokenizer(linkDest,".");
		if( linkToker.countTokens() < 2)
				return;
		String destTableName = linkToker.nextToken();
		String destColName = linkToker.nextToken();

		// Used later to build up our compound select statement.
		Vector whereSubClauses = new Vector();
		Object cellValue;

		// Get a vector of hashtables that represent the rows in this table
		Vector rows = results.getTable(srcTableName);
		if( rows == null )
			return;

		int numRows = rows.size();
		if (numRows < 1)
			return;

		// For each row get the value for the table column specified by param 2
		for (int i=0;i<numRows;i++)
		{
			Hashtable thisRow = (Hashtable)rows.elementAt(i);

			// Get the cell value for this column name:
			cellValue = thisRow.get(srcLinkColName);
			if (cellValue != null)
			{
				// Add to our compound where statement for select from linked table
				String subClause;
				if( cellValue instanceof Number )
					subClause = (destColName + EQUALS + cellValue);
				else if( cellValue instanceof java.lang.String)
					subClause = (destColName + EQUALS + "\'" + Util.replaceString((String)cellValue,
																											"\'", "\\\'") + "\'");
				else
					subClause = (destColName + EQUALS + "\'" + cellValue + "\'");

				if (whereSubClauses.contains(subClause) == false)
					whereSubClauses.addElement(subClause);
			}
		}

		// No values were taken from the src table for the where clause
		// and thus there are no matching rows in the linked table
		if (whereSubClauses.size() == 0)
			return;

		StringBuffer whereClause = new StringBuffer();
		boolean more = true;

		// The query is split up into parts of at most 75 where sub-clauses
		// and the results are merged into one vector.

		int subClauseSize = whereSubClauses.size();
		int numSubClauses = subClauseSize;
		int start = 0;

		String[] cTypes = (String [])null;
		String[] cNames = (String [])null;
		Vector tableRows = null;

		if( subClauseSize > 75 )
			numSubClauses = 75;

		while(more)
		{
			whereClause.setLength(0);

			// Add to our compound where statement for select from linked table

			for(int i=start; i<numSubClauses; ++i)
			{
				whereClause.append(whereSubClauses.elementAt(i));
				if( i < (numSubClauses-1) )
				whereClause.append(" OR ");
			}

			// Get the table row
			String selectSt = "SELECT * FROM " + destTableName + " WHERE " + whereClause;

			synchronized (this)
			{
				Statement st = sqlConn.createStatement();
				ResultSet rs = st.executeQuery(selectSt);

				if( start == 0 )
				{
		   		int numCols = tableMetaData.getColumnCount(destTableName);
		   		cNames = new String[numCols];

					for (int i=0; i< cNames.length; ++i)
						cNames[i]=tableMetaData.getColumnName(destTableName,i+1);

		   		cTypes = new String[numCols];

					for (int i=0; i<cTypes.length; ++i)
						cTypes[i]=tableMetaData.getColumnType(destTableName,i+1);

					tableRows = new Vector();
				}

				while(rs.next() == true)
				{
		  		Hashtable r = new Hashtable();

					for (int i=0;i<cNames.length;i++)
					{
						cellValue = null;
			
						if ("CHAR".equalsIgnoreCase(cTypes[i]) ||
								"TEXT".equalsIgnoreCase(cTypes[i]))
						{
							cellValue=rs.getString(i+1);
							if (cellValue!=null)
							{
								cellValue=((String)cellValue).trim();
							}
						}
						else if ("INT".equalsIgnoreCase(cTypes[i]) ||
								"UINT".equalsIgnoreCase(cTypes[i]))
							cellValue=new Integer(rs.getInt(i+1));
						else if ("REAL".equalsIgnoreCase(cTypes[i]))
						{
							cellValue=new Float(rs.getFloat(i+1));
						}
						else if ("DATE".equalsIgnoreCase(cTypes[i]))
						{
							cellValue=rs.getDate(i+1);
						}
						else if ("TIME".equalsIgnoreCase(cTypes[i]))
						{
							cellValue=rs.getTime(i+1);
						}
						else
						{
							cellValue=rs.getObject(i+1);
						}

						if (cellValue!=null)
						{
							r.put(cNames[i],cellValue);
						}
					}
					tableRows.addElement(r);
				}
				rs.close();
				st.close();

				if( subClauseSize != numSubClauses )
				{
		  		start = numSubClauses;
		  		if( (subClauseSize - numSubClauses) > 75 )
		    		numSubClauses += 75;
		  		else
		    		numSubClauses = subClauseSize;
				}
				else
		  		more = false;
			}
		}
		results.setTable(destTableName, tableRows);
	}

	//********************************************************************************
	// AuthoByName methods
	// ***********************************************************************************

	//********************************************************************************
	// AuthoByName:
	// Calls AuthoByName(userid,null);
	// ***********************************************************************************
	
	public AuthoResults AuthoByName(String userid)
		throws AccessException, AuthoException, SQLException
	{
		return AuthoByName(userid,null);
	}

	//********************************************************************************************
	//
	// Checks for validity of userid/password pair if argument provided, else
	// just for the validity of the userid alone.
	// 
	//********************************************************************************************

	public boolean validAuthoName(String userid, String password)
									 throws AuthoException, AccessException, SQLException
	{
		open();
		String whereClause;
		
		if (password != null) 
		{
			whereClause=Autho_AuthoCol+"=\'"+escapeSql(userid)+"\'"+" AND "+
											Autho_PasswdCol+"=\'"+escapeSql(password)+"\'";
		}
		else
		{
			whereClause=Autho_AuthoCol+"=\'"+escapeSql(userid)+"\'";
		}

		Vector userInfoRows = doSelect(AuthoTableName,
									 								whereClause);
		// Query resulted in a single user record:
		if (userInfoRows != null && userInfoRows.size()== 1)
		{
			return true;
		}
		
		return false;
	}

	public boolean validAuthoName(String userid)
                       throws AuthoException, AccessException, SQLException
	{
		return validAuthoName(userid,null);
	}

	/************************************************************************************************
	* validIP: checks to see if the IP address matches exactly one row at the most specific
	* 						 match level in the table.  The first 2 subparts of the IP form part
	* 						 of the query.
	****************************************************************************************/

	public boolean validIP(String ip)
		throws AuthoException, AccessException, SQLException
	{
		open();
		StringTokenizer st = new StringTokenizer(ip,".");

		String whereClause = Autho_AuthoCol +
					  " LIKE " + "\'ip:" +
				  		escapeSql(st.nextToken()) + "." +
					  	escapeSql(st.nextToken()) + ".%" + "\'";

		Vector domainHits = doSelect(AuthoTableName,
													 	 whereClause);
		// No domains match
		if (domainHits.size() < 1)
			return false;

		// Get the vector of the most specific matching IPs, or null
		Vector ipMatch = findIPMatch(ip, domainHits);
		if( ipMatch == null || ipMatch.size() != 1 )
			return false;

		return true;
	}
  
	//******************************************************************************************
	// Finds the most specific matches from the vector list of ip addresses and returns
	// them as a vector.  Returns null if nothing matches.
	//******************************************************************************************
	
 	private Vector findIPMatch(String ip, Vector ipList)
	{
		  int[] ipLevel;
		  int ipLevelMin[];
		  int ipLevelMax[];
		  String level_a = null;
		  String level_b = null;
		  String level_c = null;
		  String level_d = null;
		  Vector matchingIPs = null;
		  int theMatchType;
		  int matchType=IP_NONE;

	 	  // Split up the standard IP:
	 	  StringTokenizer ipToker = new StringTokenizer(ip,".");
	  	ipLevel = new int[4];

	  	// Set specified IP levels;
	  	ipLevel[0] = Integer.parseInt(ipToker.nextToken());
	  	ipLevel[1] = Integer.parseInt(ipToker.nextToken());
	  	ipLevel[2] = Integer.parseInt(ipToker.nextToken());
	  	ipLevel[3] = Integer.parseInt(ipToker.nextToken());

	  	ipLevelMin = new int[4];
	  	ipLevelMax = new int[4];

 	  	for (int i=0;i<ipList.size();i++)
 	  	{
		  	Hashtable row=(Hashtable)ipList.elementAt(i);
		  	String rowIP=(String)row.get(Autho_AuthoCol);
		   	rowIP = rowIP.substring(3);
		   	rowIP = rowIP.trim();

			if (Log.out.traceOn(64))
			{
				 Log.out.println("rowIP: " + rowIP);
		  }

		  StringTokenizer rowIPToker = new StringTokenizer(rowIP,".");

		  // Rows without four parts are reported and skipped.
		  try
		  {
			 level_a = rowIPToker.nextToken();
			 level_b = rowIPToker.nextToken();
			 level_c = rowIPToker.nextToken();
			 level_d = rowIPToker.nextToken();
		  }
		  catch (NoSuchElementException e)
		  {
			 System.out.println("Bad IP address found in the database: "+ rowIP);
			 continue;
		  }

		   // Now, find the level specs:

		   // If 1st level is *, then
		   // 1st level range is all: 0-255

		   int range=0;

		   if ("*".equals(level_a))
		   {
			  ipLevelMin[0] = 0;
			  ipLevelMax[0] = 255;
		   }
		   else
		   {
			  if ((range = level_a.indexOf("-")) > 0)
			  {
					ipLevelMin[0] = Integer.parseInt(level_a.substring(0,range));
				 ipLevelMax[0] = Integer.parseInt(level_a.substring(range+1));
			  }
			  else
			  {
				 ipLevelMin[0] = ipLevelMax[0] = Integer.parseInt(level_a);	 
			  }
		   }

		   // repeat for levels b, c and d:

		   if ("*".equals(level_b))
		   {
			  ipLevelMin[1] = 0;
			  ipLevelMax[1] = 255;
		   }
		   else
		   {
			  if ((range = level_b.indexOf("-")) > 0)
			  {
					ipLevelMin[1] = Integer.parseInt(level_b.substring(0,range));
				 ipLevelMax[1] = Integer.parseInt(level_b.substring(range+1));
			  }
			  else
			  {
				 ipLevelMin[1] = ipLevelMax[1] = Integer.parseInt(level_b);	 
			  }
		   }

		   if ("*".equals(level_c))
		   {
			  ipLevelMin[2] = 0;
			  ipLevelMax[2] = 255;
		   }
		   else
		   {
			  if ((range = level_c.indexOf("-")) > 0)
			  {
					ipLevelMin[2] = Integer.parseInt(level_c.substring(0,range));
				 ipLevelMax[2] = Integer.parseInt(level_c.substring(range+1));
			  }
			  else
			  {
				 ipLevelMin[2] = ipLevelMax[2] = Integer.parseInt(level_c);	 
			  }
		   }

		   if ("*".equals(level_d))
		   {
			  ipLevelMin[3] = 0;
			  ipLevelMax[3] = 255;
		   }
		   else
		   {
			  if ((range = level_d.indexOf("-")) > 0)
			  {
					ipLevelMin[3] = Integer.parseInt(level_d.substring(0,range));
				 ipLevelMax[3] = Integer.parseInt(level_d.substring(range+1));
			  }
			  else
			  {
				 ipLevelMin[3] = ipLevelMax[3] = Integer.parseInt(level_d);	 
			  }
		   }

		   // Now, see if the level specs of the ip table row are matched
		   // by the level specs of the desired value.

		   if (ipLevel[0] < ipLevelMin[0] || ipLevel[0] > ipLevelMax[0] ||
				   ipLevel[1] < ipLevelMin[1] || ipLevel[1] > ipLevelMax[1] ||
				   ipLevel[2] < ipLevelMin[2] || ipLevel[2] > ipLevelMax[2] ||
				   ipLevel[3] < ipLevelMin[3] || ipLevel[3] > ipLevelMax[3])
		   {
				   continue;
		   }

		   // This IP is a match, determine the specificity level of the match. The least
		   // specific IP match of all is always [1]: *.*.*.*

			// Initialize match type:
		   theMatchType = IP_NONE;

		   if (ipLevelMin[0] == ipLevelMax[0] &&
										ipLevelMin[1] == ipLevelMax[1] &&
							ipLevelMin[2] == ipLevelMax[2] &&
							ipLevelMin[3] == ipLevelMax[3])
				  theMatchType = IP_LEVEL_D_EXACT;
		   else if (ipLevelMin[0] == ipLevelMax[0] &&
						ipLevelMin[1] == ipLevelMax[1] &&
							ipLevelMin[2] == ipLevelMax[2])
		   {
		          if (ipLevelMin[3] != 0 || ipLevelMax[3] != 255)
		      	  theMatchType = IP_LEVEL_D_RANGE;
		          else
		      	  theMatchType = IP_LEVEL_C_EXACT;
		   }
		   else if (ipLevelMin[0] == ipLevelMax[0] &&
								ipLevelMin[1] == ipLevelMax[1])
		   {
		      if (ipLevelMin[2] != 0 || ipLevelMax[2] != 255)
		          theMatchType = IP_LEVEL_C_RANGE;
		      else
		          theMatchType = IP_LEVEL_B_EXACT;
		   }
		   else if (ipLevelMin[0] == ipLevelMax[0])
		   {
		          if (ipLevelMin[1] != 0 || ipLevelMax[1] != 255)
		      	  theMatchType = IP_LEVEL_B_RANGE;
		          else
		      	  theMatchType = IP_LEVEL_A_EXACT;
		   }
		   else
		   {
			  if (ipLevelMin[0] != 0 || ipLevelMax[0] != 255)
			  {
			 theMatchType = IP_LEVEL_A_RANGE;
		      }
		      else
		      {
			  theMatchType= IP_ALL_WILD;
		      }
		   }

		   if (Log.out.traceOn(64))
		   {
			   	Log.out.println("matchType: "+ matchType);
	 		   	Log.out.println("theMatchType: "+ theMatchType);
		   }

		   if (theMatchType > matchType)
		   {
			// Reset the IP Match results vector, used to return all
			// matching IPs at a given specificity level.
			   matchingIPs = new Vector();

			   matchType = theMatchType;

			   matchingIPs.addElement(ipList.elementAt(i));
 		   }
		   else if (theMatchType == matchType)
		   {
				 matchingIPs.addElement(ipList.elementAt(i));
		   }
	  		 }

			if (Log.out.traceOn(64))
			{
				Log.out.println("matchingIPs: "+ matchingIPs);
			}
			return matchingIPs;
	}
	
	private Vector doSelect(String table)
		throws SQLException
	{
		return doSelect(table,null);
	}

	private Vector doSelect(String table, String whereClause)
		throws SQLException
	{
		// Get the table row
		String stmnt;

		if (whereClause != null)
			stmnt = "SELECT * FROM " + table + " WHERE " + whereClause;
		else
			stmnt = "SELECT * FROM " + table;

		Vector rows=new Vector();

		synchronized (this)
		{
			Statement select = createStatement();
			try
			{
			ResultSet result = select.executeQuery(stmnt);

			int numCols = tableMetaData.getColumnCount(table);
			String[] colNames=new String[numCols];

			for (int i=0; i<numCols; i++)
				colNames[i]=tableMetaData.getColumnName(table,i+1);

			String[] cTypes = new String[numCols];

			for (int i=0; i<numCols; i++)
				cTypes[i]=tableMetaData.getColumnType(table,i+1);

			while (result.next() == true)
			{
				Object cellValue;
				Hashtable thisRow=new Hashtable(20);

				for (int i=0; i<colNames.length; i++)
				{
					cellValue = null;

					if ("CHAR".equalsIgnoreCase(cTypes[i]) ||
								"TEXT".equalsIgnoreCase(cTypes[i]))
					{
						cellValue=result.getString(i+1);
						if (cellValue!=null)
							cellValue=((String)cellValue).trim();
					}
					else if ("INT".equalsIgnoreCase(cTypes[i]) ||
						 "UINT".equalsIgnoreCase(cTypes[i]))
					{
							cellValue=new Integer(result.getInt(i+1));
					}
					else if ("REAL".equalsIgnoreCase(cTypes[i]))
					{
						cellValue=new Float(result.getFloat(i+1));			
					}
					else if ("DATE".equalsIgnoreCase(cTypes[i]))
					{
						cellValue=result.getDate(i+1);	
					}
					else if ("TIME".equalsIgnoreCase(cTypes[i]))
					{
						cellValue=result.getTime(i+1);
					}
					else
					{
						cellValue=result.getObject(i+1);
					}
					if (cellValue!=null)
					{
						thisRow.put(colNames[i],cellValue);
					}
				}
				rows.addElement(thisRow);
			}
			result.close();
			}
			finally
			{
			select.close();
			}
		}

		return rows;
	}

	private void initDriver(IniFile ini)
		throws ClassNotFoundException
	{
		sqlDriver = ini.getValue("JDBC", "SQLDriver", "com.imaginary.sql.msql.MsqlDriver");
		sqlURL = ini.getValue("JDBC", "URL");

		if (sqlURL == null)
			throw new NullPointerException("URL missing from Access Server ini file.");

		// Load the driver
		Class.forName(sqlDriver);
	}

	private void Connect()
		throws SQLException
	{
		if (userName!=null)
		{
			sqlConn=DriverManager.getConnection (sqlURL,userName,password);
		}
		else
		{
			sqlConn=DriverManager.getConnection (sqlURL);
		}

		getMetaData();
	}

	public final void open()
	{
		try
		{
			if (sqlConn != null && sqlConn.isClosed()==false)
				return;

			Connect();
		}
		catch (Exception e)
		{
		}
	}

	public void close()
	{
		if (sqlConn != null)
		{
			try
			{
				if (sqlConn.isClosed() == false)
					sqlConn.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		sqlConn = null;
	}

	private Statement createStatement()
		throws SQLException
	{
		Statement stmnt=null;

		if (sqlConn == null || sqlConn.isClosed()==true)
		{
			Connect();
		}

		try
		{
			stmnt=sqlConn.createStatement();
		}
		catch (NullPointerException npe)
		{
			Connect();
			stmnt=sqlConn.createStatement();
		}
		return stmnt;
	}

	//**********************************************************************************
	// Public Utility Methods
	//**********************************************************************************
	
	/***********************************************************
	 *
	 * Returns the name of the SQL table that corresponds to the 
	 * given meta data type definition.
	 *
	 * @param metaDataType The meta data type to look for
	 * @return The SQL table's name
	 *
	 ***********************************************************/

	public String getTableName(String metaDataType)
	{
		if (metaDataType==null || tableMetaData==null)
			return null;

		return tableMetaData.getTableName(metaDataType);
	}

	/***********************************************************
	 *
	 * Returns the name of the SQL column that corresponds to the
	 * given meta data type and the containing table name.
	 *
	 * @param tableName The table to search
	 * @param colMetaDataType The meta data type to look for
	 * @return The SQL column's name
	 *
	 ***********************************************************/

	public String getColName(String tableName, String colMetaDataType)
	{
		if (tableName==null || colMetaDataType==null || tableMetaData==null)
			return null;

		return tableMetaData.getColNameByPurpose(tableName,colMetaDataType);
	}

	public Vector getList(String uid, String accessType, String objectType)
	    throws AccessException, AuthoException, SQLException
	{
		AccessTableName = tableMetaData.getTableName("USERDB");
		Access_GidCol = AccessTableName + "." + tableMetaData.getColNameByPurpose(AccessTableName, "GID");
		Access_TypeCol = AccessTableName + "." + tableMetaData.getColNameByPurpose(AccessTableName, "TYPE");
		Access_OidCol = AccessTableName + "." + tableMetaData.getColNameByPurpose(AccessTableName, "ID");
		GroupsTableName = tableMetaData.getTableName("GROUPS");
		MembersTableName = tableMetaData.getTableName("MEMBERS");
		Members_MemberCol = MembersTableName + "." + tableMetaData.getColNameByPurpose(MembersTableName, "MEMBERSHIP");
		Members_IdCol = MembersTableName + "." + tableMetaData.getColNameByPurpose(MembersTableName, "ID");
		ObjectsTableName = tableMetaData.getTableName("OBJECTS");
		Objects_OidCol = ObjectsTableName + "." + tableMetaData.getColNameByPurpose(ObjectsTableName, "ID");
		Objects_TypeCol = ObjectsTableName + "." + tableMetaData.getColNameByPurpose(ObjectsTableName, "TYPE");
		PupTableName = tableMetaData.getTableName("PERSISTENTPROFILE");

		// Expand the groups of uid, then collect the matching objects' names.
	        Vector groups = null;
	        Vector oids = null;
	        Vector list = null;

	        // *** Hardcoded limit. Change if necessary. ***
	
		groups = expandGroups(uid, 45, 0);
		if( groups != null )
		    for( int i = 0; i < groups.size(); ++i )
		    {
			String gid = (String)groups.elementAt(i);
			Vector groupOids = getObjects(gid, accessType, objectType);
			if( groupOids != null )
		      	{
		        if( oids == null )
			    oids = new Vector();
		        addAll(oids, groupOids);
		      	}
		    }
	
	        if( oids != null )
	        for( int j = 0; j < oids.size(); ++j )
	        {
	       	    Integer oid = (Integer)oids.elementAt(j);
		    Vector names = null;
		    if( objectType.toLowerCase().equals("db") )
		        names = getDBName(oid.toString());
		    else if( objectType.toLowerCase().equals("somethingelse") )
		        ; // not implemented. roll your own.
		    if( names != null )
	      	    {
		        if( list == null )
		            list = new Vector();
		        addAll(list, names);
		    }
	        }
	        return list;
	}


	private Vector getAllObjectsOfType(String objectType)
		throws AccessException, AuthoException, SQLException
	{
		open();
		Vector objs = doSelectOneColumn(ObjectsTableName,
										Objects_OidCol,
										Objects_TypeCol + "=" +
										"'" + escapeSql(objectType) + "'");
                if (objs != null && objs.size() >= 1)
                        return objs;
                return null;
	}

	//
	// Calls expandGroups(uid, null, limit, count);
	//
	private Vector expandGroups(String uid, int limit, int count)
                throws AccessException, AuthoException, SQLException
	{
		return expandGroups(uid, null, limit, count);
	}
	private Vector expandGroups(String uid, String accessType, int limit, int count)
                throws AccessException, AuthoException, SQLException
	{
		open();

		Vector members_rows = null;
		Vector list = null;

		if( count >= limit )
		{
		    throw new AuthoException(AuthoException.TOO_MANY_GROUPS, 
						 "uid="+uid+"accessType="+accessType);
		}

		// Get list of members of that specific uid
		if( accessType != null && !accessType.equals("") )
		    members_rows = doSelectOneColumn(MembersTableName + "," + AccessTableName,
						     " DISTINCT " + Members_MemberCol,
						     Members_IdCol +
						     "=" + "'" + escapeSql(uid) + "'" + " AND " +
						     Access_GidCol + "=" + Members_MemberCol + " AND ( " + 
						     Access_TypeCol + "=" + "'" + escapeSql(accessType) + "'");
		else
		    members_rows = doSelectOneColumn(MembersTableName,
						     "DISTINCT " + Members_MemberCol,
						     Members_IdCol + "=" + "'" + escapeSql(uid) + "'");
	
                if( members_rows == null || members_rows.size() < 1 )
		{
		    // Current uid who has no members.
		    members_rows = doSelectOneColumn(MembersTableName + "," + "access",
	        					     "DISTINCT " + Members_MemberCol,
	       	 					     Members_IdCol +
		    					     "=" + "'" + escapeSql(uid) + "'");
        	    if( members_rows == null || members_rows.size() < 1 )
                        return null;
		}

		list = new Vector();
		addAll(list, members_rows);
		for(int i = 0; i < members_rows.size(); ++i)
		{
		    String gid = (String)members_rows.elementAt(i);

		    // List of member is not null. Check its membership in other uids.
		    Vector subGroups;
		    if( accessType != null && !accessType.equals("") )
	    	        subGroups = expandGroups(gid, accessType, limit, count+1);
		    else
			subGroups = expandGroups(gid, null, limit, count+1);
		    if( subGroups != null )
		    {
	    	        addAll(list, subGroups);
		    }
		}
		return list;
	}

	private Vector getObjects(String gid, String accessType, String objectType)
		throws AccessException, AuthoException, SQLException
	{
		open();
		Vector objs = doSelectOneColumn(AccessTableName + "," + ObjectsTableName,
										"DISTINCT " + Objects_OidCol,
										Access_GidCol + "=" +
										"'" + escapeSql(gid) + "'" + " AND " +
										Access_OidCol + "=" +
										Objects_OidCol + " AND ( " +
										Access_TypeCol + "=" +
										"'" + escapeSql(accessType) + "'" + ") AND " +
										Objects_TypeCol + "=" +
										"'" + escapeSql(objectType) + "'");
                if (objs != null && objs.size() >= 1)
                        return objs;
                return null;
	}
	
	private Vector getDBName(String oid)
		throws AccessException, AuthoException, SQLException
	{
		open();
		Vector names = doSelectOneColumn(DbsTableName,
										Dbs_NameCol,
										Dbs_DbidCol + "=" +
										oid);
		if (names != null && names.size() >= 1)
			return names;
		return null;
	}

    	private Vector doSelectOneColumn(String table, String column, String whereClause)
		throws SQLException
	{
		// construct query
		String stmnt;
	
		if (whereClause != null)
			stmnt = "SELECT " + column + " FROM " + table + " WHERE " + whereClause;
		else
			stmnt = "SELECT " + column + " FROM " + table;

		if (Log.out!=null && Log.out.traceOn(64))
			Log.out.println("JDBC_Client.doSelectOneColumn: stmnt: "+stmnt);

		Vector rows = new Vector();

		synchronized (this)
		{

			Statement select = createStatement();
			try
			{
			ResultSet result = select.executeQuery(stmnt);
	
			ResultSetMetaData metaData = result.getMetaData();
			int columnType = metaData.getColumnType(1);
	
			while (result.next() == true)
			{
				Object cellValue = null;
	
				switch(columnType)
				{
					case Types.CHAR:
					case Types.VARCHAR:
					case Types.LONGVARCHAR:
						cellValue = result.getString(1);
						if (cellValue != null)
							cellValue = ((String)cellValue).trim();
						break;
					case Types.DATE:
						cellValue = result.getDate(1);
						break;
					case Types.TIME:
						cellValue = result.getTime(1);
						break;
					case Types.INTEGER:
						cellValue = new Integer(result.getInt(1));
						break;
					case Types.FLOAT:
						cellValue = new Float(result.getFloat(1));
						break;
					default:
						cellValue = result.getObject(1);
						break;
				}
	
				if (cellValue != null)
					rows.addElement(cellValue);
			}
	
			result.close();
			}
			finally
			{
			select.close();
			}
	
			return rows;
		}
	}
	private void addAll(Vector v, Vector c)
	{
		int csize = c.size();
		v.ensureCapacity(v.size() + csize);
		for(int i=0; i < csize; ++i)
			v.addElement(c.elementAt(i));
	}
	//********************************************************************************
	// Development, Debugging methods -- May be removed when finished debugging:
	//********************************************************************************
	
	  public String toString()
	  {
		   String NL=System.getProperty("line.separator");
		   StringBuffer buf=new StringBuffer();
		   buf.append("sqlDriver: "+sqlDriver+NL);
		   buf.append("sqlURL: "+sqlURL+NL);
		   return buf.toString();
	  }

	  public static final void main(String[] args)
	  {
		   try
		   {
			 FileInputStream fin = new FileInputStream("/usr/local/access/testenv/ini/AccessServer.ini");
			 IniFile ini=new IniFile(fin);
			 fin.close();
			 JDBC_Client client=new JDBC_Client(ini);
	
			 Vector authos = client.SelectResource(client.AuthoTableName, client.Autho_AuthoCol);
			 if( authos != null )
			 {
			 System.out.println("All PRofiles: "+authos);
			 for(int i=0; i < authos.size(); ++i)
			     System.out.println(client.SelectResource(client.AuthoTableName,
								      client.Autho_AuthoCol,
							  	      (String)authos.elementAt(i), "="));
			 }

			 Vector inst = client.SelectResource(client.InstTableName, client.Inst_InstSymCol);
	                 if( inst != null )
        	         {
                	 System.out.println("All Inst: "+inst);
	                 for(int i=0; i < inst.size(); ++i)
			     System.out.println("Inst: " + (String)inst.elementAt(i) + ": " + 
						client.SelectResource(client.InstTableName,
						client.Inst_InstSymCol,
			                        (String)inst.elementAt(i), 
						"="));
        	         }

		 	Vector dbsGroups = client.SelectResource("userdb","UserDbKey");
		 	System.out.println("DbGroups: "+ dbsGroups);
		 	Vector uniqueNames = new Vector();
		 	Vector Dbs;
		 	Object Vals;
		 	if (dbsGroups != null)
		 	{
				AuthoResults res;
				for (int i = 0; i < dbsGroups.size(); ++i)
				{
					String n=(String)dbsGroups.elementAt(i);
					if (uniqueNames.indexOf(n)==-1)
					{
						uniqueNames.addElement(n);
	
			 			Dbs=client.SelectResource("userdb","UserDbKey",n,"=");
	
			 			res=new AuthoResults("userdb",Dbs,client.getMetaData());
						System.out.println("res: "+res);
						int j;
	
						Vals=res.getValue("userdb","dbid");
						if (Vals instanceof Vector)
						{
							for(j=0; j<((Vector)Vals).size(); j++)
							{
								System.out.println("Vals["+j+"]: "+
																 ((Vector)Vals).elementAt(j));
								Vector dbv = client.SelectResource("dbs","dbid",((Vector)Vals).elementAt(j),"=");
								System.out.println("Dbv: "+ dbv);
							}
						} else
						{
							System.out.println("Vals = "+Vals);
						}
					}
				}
		 	}
		   }
		   catch (Throwable t)
		   {
				t.printStackTrace();
		   }
	  }
  
	public String getDriver()
	{
		 return sqlDriver;
	}
  
	public String getURL()
	{
		 return sqlURL;
	}

}

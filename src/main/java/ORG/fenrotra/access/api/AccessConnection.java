package ORG.fenrotra.access.api;

import ORG.fenrotra.ber.BerConnect;
import ORG.fenrotra.ber.BerHashtable;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.BerVector;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements the AccessBerApi interface. This class handles the
 * translation of the various data requests into properly formatted,
 * encoded BER objects which are then sent as the request via the BerConnect
 * class. The response is retrieved in the BER encoding, then decoded and
 * stored in the Java equivalent of the data type. Decoded data is made
 * available via methods that return both the core class, and the
 * similar java value object.
 * @see AccessBerApi
 * @see BerConnect
 * @see AuthoResults
 */

public class AccessConnection implements AccessBerApi
{

  private String host;
  private int port;
  private int timeout = 120;
  /**
   * These fields hold the state of the most recent call. Every request overwrites them, so one
   * instance must not run two requests at once.
   */
  private BerConnect connection;
  private BerString request;
  private BerString response;
  private DataDir resultDir;
  private DataDir requestDir;
  private DataDir dir;
  private BerVector resultVector;
  private BerHashtable resultHashtable = null;
  private Log log;
  /**
   * Static, so it is shared by every AccessConnection. Only getMetaData sets it. Until that has
   * run on some instance, the AuthoResults built below receive null.
   */
  private static MetaData metaData;

  /**
   *  Constructor for creating a new AccessAPI connection handler.
   *  @param host The host address of the server
   *  @param port The TCP port number that the server is monitoring
   *  @param timeout The time to wait for a request to be processed
   */

  public AccessConnection( String host, int port, int timeout )
  {
    this.host = host;
    this.port = port;
    this.timeout = timeout;
    // Debug output goes to Log.out unless setLog replaces it.
    log = Log.out;
  }

  /**
   *  Sets a new logging facility to capture the debugging actions of
   *  this object.  By default, Log.out is used.
   *  @param log The new Log instance to use for debugging
   */

  public void setLog( Log log )
  {
    this.log = log;
  }

  /**
   *  Authorizes a user, based on a user id and authorization password. An
   *  optional parameter ServerType is used if not using OCLC services.
   *  @param userid User name (or authorization number)
   *  @param password User password
   *  @param serverType Optional parameter to identify a non-default
   *  Access Server (i.e., "AUTHO")
   *  @return Authorization information about the user and his or her
   *  user groups
   */

  public AuthoResults authoByName
      ( String userid, String password, String serverType )
    throws Exception
  {
    // Each request is a tree: an Access Request root, one operation node, then that operation's
    // fields as children.
    requestDir = new DataDir( 1, 2 );	// Access Request
    dir = requestDir.add( 4, 2 );	// Autho By Name
    dir.add( 8, 2, userid );		// User ID
    dir.add( 9, 2, password );		// User Password
    if( serverType != null )
      dir.add( 14, 2, serverType );	// Access Server Type
    doAccessRequest();
    // Reaching this line means doAccessRequest did not throw. This narrows resultDir from the
    // whole response to its Access Result node.
    resultDir = resultDir.find( 33, 2 );// Access Result
    return( new AuthoResults( resultDir, metaData ) );
  }

  /**
   *  Authorizes a user, based on a user id and authorization password for
   *  a particular system. An optional parameter ServerType is used if not
   *  using OCLC services.
   *  @param userid User name (or authorization number)
   *  @param system System ID for which access is requested
   *  @param password User password
   *  @param serverType Optional parameter to identify a non-default
   *  Access Server (i.e., "AUTHO")
   *  @return Authorization information about the user and his or her
   *  user groups
   */

  public AuthoResults authoByName
      ( String userid, String system, String password, String serverType )
    throws Exception
  {
    requestDir = new DataDir( 1, 2 );	// Access Request
    dir = requestDir.add( 4, 2 );	// Autho By Name
    dir.add( 8, 2, userid );		// User ID
    dir.add( 80, 2, system );		// System ID
    dir.add( 9, 2, password );		// User Password
    if( serverType != null )
      dir.add( 14, 2, serverType );	// Access Server Type
    doAccessRequest();
    // Same result handling as the two-argument-less overload above: the Access Result node is
    // wrapped with the shared metadata.
    resultDir = resultDir.find( 33, 2 );// Access Result
    return( new AuthoResults( resultDir, metaData ) );
  }

  /**
   *  Determines if a user is known to the access server.
   *  @param userid User name (or authorization number)
   *  @param password User password
   *  @return True if the userid is valid; otherwise an exception is thrown
   */

  public boolean validAuthoName( String userid, String password )
      throws Exception
  {
    requestDir = new DataDir( 1, 2 );	// Access Request
    dir = requestDir.add( 5, 2 );	// Valid Autho Name
    dir.add( 8, 2, userid );		// User ID
    // Password is optional here. With null, only the user ID is sent.
    if( password != null ) {
      dir.add( 9, 2, password );		// User Password
    }
    doAccessRequest();
    // Never returns false: an unknown user is reported only by the exception from doAccessRequest.
    return( true );
  }

  /**
   *  Determines if a user is known to the access server.
   *  @param userid User name (or authorization number)
   *  @return True if the userid is valid; otherwise an exception is thrown
   */

  public boolean validAuthoName( String userid )
      throws Exception
  {
    // Passing null leaves the password field out of the request.
    return( validAuthoName( userid, null ) );
  }

  /**
   *  Authorizes a user, based on a user id and authorization password, then
   *  returns a hashtable of the authorization attributes (i.e., login
   *  name, account numbers, authorization number, etc. An optional
   *  parameter ServerType is used if not using OCLC services.
   *  @param autho User name (or authorization number)
   *  @param system System ID for which access is requested
   *  @param password User password
   *  @param serverType Optional parameter to identify a non-default
   *  Access Server (i.e., "AUTHO")
   *  @return Returns authorization information
   *  @see AuthoResults
   */

  public Hashtable getAuthoByName
      ( String autho, String system, String password, String serverType )
    throws Exception
  {
    requestDir = new DataDir( 1, 2 );	// Access Request
    dir = requestDir.add( 4, 2 );	// Autho By Name
    dir.add( 8, 2, autho );		// User ID
    dir.add( 80, 2, system );		// System Name
    dir.add( 9, 2, password );	// User Password
    if( serverType != null )
      dir.add( 14, 2, serverType );	// Access Server Type
    doAccessRequest();
    resultDir = resultDir.find( 33, 2 );// Access Result
    // Unlike authoByName, the children of the Access Result node are returned as a plain
    // Hashtable, without MetaData.
    resultHashtable = new BerHashtable( resultDir.child() );
    return( resultHashtable.getHashtable() );
  }

  /**
   *  Authorizes a user, based on an IP address.
   *  @param ip The IP address in a dot (".") delimited set of four
   *  totets (i.e., 203.0.113.1)
   *  @param serverType Optional parameter to identify a non-default
   *  Access Server (i.e., "AUTHO")
   *  @return Returns authorization information
   *  @see AuthoResults
   */

  public AuthoResults authoByIP( String ip, String serverType )
    throws Exception
  {
    String method = "authoByIP";
    requestDir = new DataDir( 1, 2 );	// Access Request
    dir = requestDir.add( 6, 2 );	// Autho By IP
    dir.add( 10, 2, ip );		// IP Address
    if( serverType != null )
      dir.add( 14, 2, serverType );	// Access Server Type
    doAccessRequest();
    resultDir = resultDir.find( 33, 2 );// Access Result
    return( new AuthoResults( resultDir, metaData ) );
  }

  /**
   *  Determines if an IP address is known to the access server.
   *  @param ip The IP address in a dot (".") delimited set of four
   *  totets (i.e., 203.0.113.1)
   *  @return True if the IP address is valid; otherwise an exception is
   *  thrown
   */

  public boolean validIP( String ip ) throws Exception
  {
    requestDir = new DataDir( 1, 2 );	// Access Request
    dir = requestDir.add( 7, 2 );	// Valid IP Address
    dir.add( 10, 2, ip );		// IP Address
    doAccessRequest();
    return( true );
  }

  /**
   *  Authorizes a user, based on an domain name.
   *  @param ip The IP address or dot (".") delimited domain name
   *  (i.e., www.library.example); it is resolved to a host name
   *  @param serverType Optional parameter to identify a non-default
   *  Access Server (i.e., "AUTHO")
   *  @return Returns authorization information
   *  @see AuthoResults
   */

  public AuthoResults authoByDomain( String ip, String serverType ) throws Exception
  {
    String method = "authoByDomain";
	// Throws UnknownHostException before any request is built if the name cannot be resolved.
	InetAddress inetAddress = InetAddress.getByName(ip);
	// For a literal IP this does a reverse lookup. If that fails, the text form of the address is
	// sent instead of a name.
	String hostname = inetAddress.getHostName();
    requestDir = new DataDir( 1, 2 );	// Access Request
    dir = requestDir.add( 30, 2 );	// Autho By Domain Name
    dir.add( 37, 2, hostname );		// Domain Name
    if( serverType != null )
      dir.add( 14, 2, serverType );	// Access Server Type
    doAccessRequest();
    resultDir = resultDir.find( 33, 2 );// Access Result
    return( new AuthoResults( resultDir, metaData ) );
  }

  /**
   *  Searches access server's database for a record that matches
   *  a given column/value pairing
   *  @param table The name of an available table
   *  @param colName The target column
   *  @param value The value in the specified column to match
   *  @param op The operator to use in matching (i.e., "==")
   */

  public Vector selectResource
      ( String table, String colName, Object value, String op )
    throws Exception
  {
    requestDir = new DataDir( 1, 2 );	// Access Request
    dir = requestDir.add( 3, 2 );	// Select Resource
    dir.add( 11, 2, table );		// Table Name
    dir.add( 12, 2, colName );		// Column Name
    
    // The match value goes in its own node under the operation, typed by tag: 27 for strings, 2
    // for numbers.
    DataDir newDir = new DataDir( dir, 13, 2 );

    // A value that is neither String nor Number, including null, adds nothing under the value
    // node.
    if( value instanceof String ) {
      newDir.add( 27, 0, (String) value );
    }
    else if( value instanceof Number ) {		// Number value(s)
      Number num = (Number) value;
      // Numbers are sent as int. 3.7 becomes 3, and a Long of 4294967297 wraps to 1.
      newDir.add( 2, 0, num.intValue() );
    }

    // The operator is added after the column and value, keeping one column, value, operator
    // sequence.
    dir.add( 35, 2, op );		// Operator

    doAccessRequest();

    resultDir = resultDir.find( 33, 2 );// Access Result
    resultVector = new BerVector( resultDir.child() );
    return( resultVector.getVector() );
  }

  /**
   *  Searches access server's database for a list of objects available
   *  to the given user
   *  @param uid Authorized user's id (typically an authorization
   *  number from a previous authorization)
   *  @param accessType The access type to list
   *  @param objectType The object type to list
   */

  public Vector getList( String uid, String accessType, String objectType )
    throws Exception
  {
    requestDir = new DataDir( 1, 2 );	// Access Request
    dir = requestDir.add( 76, 2 );	// List Resource
    dir.add( 8, 2, uid );		// Autho ID
    dir.add( 77, 2, accessType );	// Access Type
        dir.add( 78, 2, objectType );	// Object Type
    doAccessRequest();
    resultDir = resultDir.find( 33, 2 );// Access Result
    resultVector = new BerVector( resultDir.child() );

    return( resultVector.getVector() );
  }

  /**
   *  Updates an existing row in the access server database
   *  @param table Name of the affected table
   *  @param changes The hashtable contaning the new values. The hashkeys
   *  in this table are the values of the metadata keys in the named table.
   *  @param colName Name of the column to check
   *  @param colValue The specified column value that must exist for the
   *  update to be successful
   *  @param oper The operator to use in evaluating the comparison
   *  (i.e., "==")
   */

  public void updateResource( String table, Hashtable changes,
      String colName, Object colValue, String oper )
    throws Exception
  {
    // Wraps the single condition in one-element arrays so both overloads build the same request.
    updateResource( table, changes, new String[] { colName },
            new Object[] { colValue }, new String[] { oper } );
  }

  /**
   *  Updates an existing row in the access server database
   *  @param table Name of the target table
   *  @param changes The hashtable contaning the new values. The hashkeys
   *  in this table are the values of the metadata keys in the named table.
   *  @param colName Array of  Column name(s) to check
   *  @param colValue Array of  Column value(s) for the named column name(s)
   *  @param oper Array of  Operator(s) to perform the comparison (i.e.,
   *  "=="). The array must contain only valid operators for all the value
   *  types indicated
   */

  public void updateResource( String table, Hashtable changes,
      String[] colName, Object[] colValue, String[] oper )
    throws Exception
  {
    String method = "updateResource";
    requestDir = new DataDir( 1, 2 );// Access Request
    dir = requestDir.add( 31, 2 );	// Update Resource
    dir.add( 11, 2, table );		// Table Name
    DataDir changeDir = dir.add( 34, 2 );// Change Data
    // The changed values go under the Change Data node, converted from the Hashtable.
    BerHashtable hashDir = new BerHashtable(changes);
    changeDir.add( hashDir.getDataDir() );

    // colName.length sets the number of conditions. colValue and oper must be at least as long, or
    // this throws ArrayIndexOutOfBoundsException. An empty colName sends no conditions at all.
    for( int i = 0; i < colName.length; i++ ) {
      dir.add( 12, 2, colName[i] );// Column Name
      DataDir newDir = new DataDir( dir, 13, 2 );
      if( colValue[i] instanceof String ) {
      newDir.add( 27, 0, (String) colValue[i] );
      }
      else if( colValue[i] instanceof Number ) {	// Number value(s)
      	Number num = (Number) colValue[i];
		newDir.add( 2, 0, num.intValue() );
      }
      // Condition i is written fully, as column, value, operator, before condition i+1 starts.
      dir.add( 35, 2, oper[i] );// Operator
    }
    doAccessRequest();
  }

  /**
   *  Inserts a row in the access server database
   *  @param table Name of the affected table
   *  @param row The hashtable contaning the new values. The hashkeys
   *  in this table are the values of the metadata keys in the named table.
   */

  public void insertResource( String table, Hashtable row )
    throws Exception
  {
    String method = "insertResource";
    requestDir = new DataDir( 1, 2 );	// Access Request
    dir = requestDir.add( 32, 2 );	// Insert Resource
    dir.add( 11, 2, table );		// Table Name
    DataDir rowDir = dir.add( 36, 2 );	// New Row Data
    BerHashtable hashDir = new BerHashtable(row);
    rowDir.add( hashDir.getDataDir() );
    doAccessRequest();
  }

  /**
   *  Deletes row(s) from the access server database
   *  @param table Name of the affected table
   *  @param colName Name of the column to check
   *  @param value The specified column value that must exist for the
   *  delete to be successful
   *  @param oper The operator to use in evaluating the comparison
   *  (i.e., "==")
   */

  public void deleteResource( String table,
      String colName, Object value, String oper )
    throws Exception
  {
    // Same one-element wrapping as updateResource.
    deleteResource( table, new String[] { colName },
		new Object[] { value }, new String[] { oper } );
  }

  /**
   *  Deletes row(s) from the access server database
   *  @param table Name of the target table
   *  @param colName Array of Column name(s) to check
   *  @param colValue Array of column value(s)
   *  @param oper Array of  Operator(s) to perform the comparison (i.e.,
   *  "=="). The array must contain only valid operators for all the value
   *  types indicated
   */

  public void deleteResource( String table, String[]  colName,
      Object[] colValue, String[] oper )
    throws Exception
  {
    String method = "deleteResource";
    requestDir = new DataDir( 1, 2 );	// Access Request
    dir = requestDir.add( 29, 2 );	// DeleteResource
    dir.add( 11, 2, table );		// Table Name
    for( int i = 0; i < colName.length; i++ ) {
      dir.add( 12, 2, colName[i] );// Column Name
      DataDir newDir = new DataDir( dir, 13, 2 );
      if( colValue[i] instanceof String ) {
        newDir.add( 27, 0, (String) colValue[i] );
      }
      else if( colValue[i] instanceof Number ) {	// Number value(s)
        Number num = (Number) colValue[i];
        newDir.add( 2, 0, num.intValue() );
      }
      dir.add( 35, 2, oper[i] );// Operator
    }
    doAccessRequest();
  }

  /**
   *  Signals the end of a user session
   *  @param serverType Parameter to identify the Access Server
   *  (i.e., "AUTHO")
   *  @param userAutho The authorization number for the user
   */

  public void endUserSession( String serverType, String userAutho )
    			throws Exception
  {
    requestDir = new DataDir( 1, 2 );// Access Request
    dir = requestDir.add( 45, 2 );	// End User Session
    dir.add( 14, 2, serverType );	// Access Server Type
    dir.add( 8, 2, userAutho );	// User ID
    doAccessRequest();
  }

  /**
   *  Requests a MetaData instance from the access server for the
   *  purposes of record processing.
   *  @see MetaData
   */

  public MetaData getMetaData() throws Exception
  {
    requestDir = new DataDir( 1, 2 );	// Access Request
    // This request has no operation sub-node, only a single field with value 0 under the root.
    requestDir.add( 50, 2, 0 );		// Use Class Metadata
    doAccessRequest();
    // The metadata is looked up at the top level of the response, not under the Access Result node
    // used elsewhere.
    DataDir metaDataDir = resultDir.find( 60, 1 );
    // Replaces the static instance, so every connection's later AuthoResults use this copy.
    metaData = new MetaData();
    metaData.init( metaDataDir );
    return( metaData );
  }

  /*
   *  Used internally to perform the actual BerConnect object creation
   *  and connection request calling. This method is used by all public
   *  methods.
   */

  private void doAccessRequest() throws Exception
  {
    String method = "AccessConnection.doAccessRequest()";
    // These defaults are used when a failure status arrives without an error code or message node.
    int code = 0;
    String msg = "Unknown reason";
    try {
      if( log.traceOn(8) )
        log.println( method, "Request: " + requestDir );
      request = new BerString( requestDir );
      // A new connection is opened for every request; none is kept between calls.
      connection = new BerConnect( host, port, timeout );// connect to AS
      try {
        response = connection.doRequest( request );
      } finally {
        // Closed before the response is decoded, so decoding errors do not hold the socket open.
        connection.close();
      }
      resultDir = new DataDir( response );

      if( log.traceOn(8) )
        log.println( method, "resultDir: " + resultDir );

      if( resultDir == null )
        throw new AccessException
            (104, "Nothing returned from doRequest");

      // Status 22 means success, 23 an authorization failure, and 24 an access failure. Any other
      // value returns normally, like success.
      dir = resultDir.find( 21, 2 );	// Access Status
      int result = dir.getInt();
      if( result == 22 )
        log.println( 8, method, "AS_AUTHO_SUCCESS" );
      else if( result == 23 ) {
        log.println( 8, method, "AS_AUTHO_FAILURE" );
        // Authorization failures carry their detail under tag 25. Access failures carry it under
        // tag 28, with the same error code and message children.
        dir = resultDir.find( 25, 2 );// AuthoFailure
        if( dir != null ) {
          DataDir subDir = dir.find( 26, 2 );// Error Code
          if( subDir != null )
            code = subDir.getInt();
          subDir = dir.find( 27, 2 );// Message
          if( subDir != null )
            msg = subDir.getString();
        }
        // AuthoException does not extend AccessException, so callers must catch the two
        // separately.
        throw new AuthoException( code, msg );
      }
      else if( result == 24 ) {
          log.println( 8, method, "AS_ACCESS_FAILURE" );
          dir = resultDir.find( 28, 2 );	// AccessFailure
          if( dir != null ) {
          DataDir subDir = dir.find( 26, 2 );// Error Code
          if( subDir != null )
            code = subDir.getInt();
          subDir = dir.find( 27, 2 );// Message
          if( subDir != null )
            msg = subDir.getString();
          }
          throw new AccessException( code, msg );
      }
    } catch( Exception e ) {
      throw e;
    }
  }

}

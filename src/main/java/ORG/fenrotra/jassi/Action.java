package ORG.fenrotra.jassi;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is used to collect and store all of the information contained in
 * the url string and is part of the request.
 */
public class Action
{

  ///////////////////////////////////////////////////////////////////////////
  ///////////////////////////////////////////////////////////////////////////
  //
  //      Data Members.
  //
  ///////////////////////////////////////////////////////////////////////////
  ///////////////////////////////////////////////////////////////////////////

  /// Data Members for Action class -------------------------------------------
  private UserStateObject user = null;
  private static final java.lang.String Class = "Action"; // Used for debug statements
  private final static String nL = System.getProperty("line.separator");

  ///////////////////////////////////////////////////////////////////////////
  ///////////////////////////////////////////////////////////////////////////
  //
  //      Constructors.
  //
  ///////////////////////////////////////////////////////////////////////////
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Constructor for the Action object.
   */
  public Action()
  {
    this( null, null );
  }

  /**
   * Constructor for Action object.  This calls Init.
   */
  public Action( UserStateObject u, HttpMessage httpObj )
  {
    final String method = Class + ".Action()";
    DataPairs msg = null;

    user = u;
    if ( user == null )
      return;

    msg = httpObj.getHTTPMsg();

    if ( httpObj.isMultiPartData() )
    {
      init( msg.get( "url" ), "", msg.get( "Cookie" ) );
      addMultiPart( msg.get( "body" ), httpObj.multiPartBoundary() );
    }
    else
    {
      init( msg.get( "url" ), msg.get( "body" ), msg.get( "Cookie" ) );
    }

  } // Action( UserStateObject u, HttpMessage httpObj )

  ///////////////////////////////////////////////////////////////////////////
  ///////////////////////////////////////////////////////////////////////////
  //
  //      Public Methods.
  //
  ///////////////////////////////////////////////////////////////////////////
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Returns the java class needed to execute this page.
   * @return String
   */
  public final String getClassName()
  {
    return className;
  }

  /**
   * Returns a String corresponding to the documentRoot which is the file path
   * of the application.
   * @return String
   */
  public final static String getDocumentRoot()
  {
    return documentRoot;
  }

  /**
   * Returns the mime type of the preserved file extension associated with the
   * class to be executed.
   * @return String
   */
  public final String getMimeTypeExt()
  {
    return mimeTypeExt;
  }

  /**
     * Returns a String corresponding to the rawWidegts which are the widgets from the url districted data
     * with these kind of separator ':' instead of being separated by '&'.
     * @return String
     */
  public final String getRawWidgets()
  {
    return rawWidgets;
  }

  /**
     * Returns the request uri.
     * @return String
     */
  public final String getUri()
  {
    return uri;
  }

  /**
   * Initialize the object with the request.
   * @param aurl java.lang.String The param name
   */
  public void init( String aurl )
  {
    init( aurl, "", null );
  }

  /**
   * Initialize the object with the request.
   * @param aurl     java.lang.String The param name
   * @param abodyUrl java.lang.String The param name
   */
  public void init( String aurl, String abodyUrl )
  {
    init( aurl, abodyUrl, null );
  }

  /**
         * Initialize the object with the request. 
         * @param aurl     java.lang.String The param name
         * @param abodyUrl java.lang.String The param name 
         * @param cookie_data java.lang.String The param name 
         */
  public void init( String aurl, String abodyUrl, String cookie_data )
  {
    final String method = Class + ".init()";
    int pos1 = -1;
    int begPos, endPos;

    if ( user.out.traceOn( 8 ) )
      user.out.println( 8, method, "Enter method." );

    if ( aurl == null )
      aurl = "";
    if ( abodyUrl == null )
      abodyUrl = "";

    uri = setupUri( aurl );

    /*
     * A next command may be embedded in the uri between two %7F markers;
     * it is extracted and removed from the uri.
     */
    if ( ( begPos = uri.indexOf( "%7F" ) ) > -1 )
    {
      if ( ( endPos = uri.lastIndexOf( "%7F" ) ) > begPos )
      {
        nextCmd = uri.substring( begPos + 3, endPos );
        uri = uri.substring( 0, begPos - 12 ) + uri.substring( endPos + 3 );
      }
    }
    else if ( ( begPos = uri.indexOf( "%7f" ) ) > -1 )
    {
      // use lower case variant of %7F
      if ( ( endPos = uri.lastIndexOf( "%7f" ) ) > begPos )
      {
        nextCmd = uri.substring( begPos + 3, endPos );
        uri = uri.substring( 0, begPos - 12 ) + uri.substring( endPos + 3 );
      }
    }

    // change url GET args to regular encoding
    if ( ( pos1 = uri.indexOf( "?" ) ) >= 0 )
    {
      uri = uri.replace( '?', ':' );
      uri = uri.replace( '&', ':' );
    }
    if ( ( pos1 = uri.indexOf( ":" ) ) >= 0 )
    {
      // we have ? args to append to post args
      rawWidgets = uri.substring( pos1 ) + ":" + abodyUrl.replace( '&', ':' );
    }
    else
      rawWidgets = abodyUrl.length() == 0 ? "" : ":" + abodyUrl.replace( '&', ':' );

    if ( !rawWidgets.equals( "" ) )
    {
      widgets = tokenizeWidgets( rawWidgets );
    }

    if ( cookie_data != null && !cookie_data.equals( "" ) )
    { // we have cookies
      cookie_widgets = tokenizeWidgets( cookie_data, ";" );
    }

    className = parseClassName();

    if ( user != null && user.out.traceOn( 8 ) )
      user.out.println( 8, method, toString() );

    if ( user.out.traceOn( 8 ) )
      user.out.println( 8, method, "Exit method." );

  }

  /**
   * Method hackUri ...
   *
   * @param uri
   *
   * @return
   */
  public static String hackUri( String uri )
  {

    /**
     * The following block of code normalizes encoded ':' (%3A) in the uri.
     */
    // if uri contains an encoded ':'
    if ( ( uri.indexOf( "%3a" ) > -1 ) || ( uri.indexOf( "%3A" ) > -1 ) )
    {
      int ptr;

      // make all encoded ':' upper case
      while ( ( ptr = uri.indexOf( "%3a" ) ) > -1 )
      {
        uri = uri.substring( 0, ptr ) + "%3A" + uri.substring( ptr + 3 );
      }

      // remove a trailing encoded ':'
      if ( uri.lastIndexOf( "%3A" ) == ( uri.length() - 3 ) )
      {
        uri = uri.substring( 0, ( uri.length() - 3 ) );
      }

      int threea = 0, nextthreea = 0, nextcolon = 0, equal = 0;

      // decode each %3A that is followed by an '=' before the next %3A or ':'
      threea = 0;
      nextthreea = 0;
      nextcolon = 0;
      equal = 0;
      while ( ( threea = uri.indexOf( "%3A", threea ) ) > -1 )
      {
        nextthreea = uri.indexOf( "%3A", threea + 1 );
        nextcolon = uri.indexOf( ":", threea + 1 );

        // only decode threea if there is an equal sign after it and
        // before the next threea or colon
        equal = uri.indexOf( "=", threea + 1 );
        if ( equal > -1 )
        {
          if
            ( ( ( nextthreea < 0 ) || ( equal < nextthreea ) ) && ( ( nextcolon < 0 ) || ( equal < nextcolon ) ) )
          {
            // decode threea
            uri = uri.substring( 0, threea ) + ":" + uri.substring( threea + 3 );
          }
        }

        ++threea;
      }

    } // end of ':' encoding handling

    // PUT in fix for http:// -> http%3A//
    int ptr = 0;

    while ( ( ptr = uri.indexOf( "http://", ptr ) ) > -1 )
    {
      uri = uri.substring( 0, ptr ) + "http%3A//" + uri.substring( ptr + 7 );

      ++ptr;
    }

    return uri;

  } // end hackUri

  /**
     * Method removeRawWidgetData ...
     *
     * @param name java.lang.String The param name
     */
  public final void removeRawWidgetData( final String name )
  {

    int pos1;

    if ( rawWidgets == null || name == null || name.length() == 0 )
      return;

    if
      ( ( pos1 = rawWidgets.indexOf( name + "=" )  ) != -1 )
    { // we got it
      // remove it;
      int pos2 = rawWidgets.indexOf( ":", pos1 );
      String newWidgets = rawWidgets.substring( 0, pos1 );

      if ( pos2 != -1 )
        newWidgets += rawWidgets.substring( pos2 + 1 );

      rawWidgets = newWidgets;
    }

    return;
  }

  /**
     * Decodes %XX escapes and '+' signs in the given string.
     *
     * @param s java.lang.String The param name
     *
     * @return java.lang.String
     */
  public String unescape( String s )
  {
    if ( s == null || s.length() == 0 )
      return s;

    StringBuffer sbuf = new StringBuffer( s.length() );
    int l = s.length();
    int ch = -1;

    for ( int i = 0; i < l; i++ )
    {
      switch ( ch = s.charAt( i ) )
      {

        case '%':
            {
            if ( ( i + 2 ) >= l )
            {
              sbuf.append( (char)ch );
              break;
            }

            ch = s.charAt( ++i );

            int hb = ( Character.isDigit( (char)ch ) ) ? ch - '0' : 10 + Character.toLowerCase( (char)ch )
                - 'a';

            hb &= 0xf;
            ch = s.charAt( ++i );

            int lb = ( Character.isDigit( (char)ch ) ) ? ch - '0' : 10 + Character.toLowerCase( (char)ch )
                - 'a';

            lb &= 0xf;
            sbuf.append( (char)( ( hb << 4 ) | lb ) );
          }
          break;

        // replace '+' sign with ' '
        case '+':
          sbuf.append( ' ' );
          break;

        default:
          sbuf.append( (char)ch );
          break;
      }
    }

    return sbuf.toString();
  }

  /**
   * Method setupClassOrder ...
   *
   * @return java.util.Vector
   */
  public final Vector setupClassOrder()
  {
    String execFile = "";
    String execClass = "";
    String[] pkgs = JaSSI.getPkgs();
    Vector classList = new Vector();
    int posName = -1;
    String tmp = null;
    String tmpPackage = null;
    int i = -1;
    int cnt;
    int start = -1;

    /**
     * The bit of code below checks to see if the execClass contains the
     * application context name.  If it does it removes it.
     *
     */
    if ( !nameSpace.equals( "" ) )
    {
      if ( className.startsWith( nameSpace ) )
      {
        tmp = className.substring( nameSpace.length() );
      }
      else
      {
        tmp = className;
      }
    }
    else
    {
      tmp = className;
    }

    // if not tmp name
    if ( tmp != null )
    {
      if
        ( ( documentRoot.endsWith( File.separator ) ) && ( tmp.startsWith( "/" ) ) )
      { // strip leading "/"
        // of classClass file name
        execFile = documentRoot + tmp.substring( 1 );
      }
      else
      {
        execFile = documentRoot + tmp;
      }
    }

    classList.addElement( execFile );

    int pos2;

    pos2 = className.lastIndexOf( "/" );
    if ( pos2 < className.length() )
    {
      execClass = className.substring( pos2 + 1 );
    }
    else
    {
      execClass = "";
    }

    classList.addElement( execClass );
    for ( cnt = 0; cnt < pkgs.length; cnt++ )
    {
      tmpPackage = pkgs[ cnt ] + "." + execClass;
      classList.addElement( tmpPackage );
    }

    start = tmp.length();

    while ( --start >= 0 )
    {
      i = tmp.lastIndexOf( "/", start );
      if ( ( start = i ) > 0 )
      {
        execClass = tmp.substring( 0, i );
        execClass = execClass.replace( '/', '.' ); // replace "/" with "."
        execClass = execClass.replace( File.separatorChar, '.' ); // replace System.separator
                                                                  // with "."
        classList.addElement( execClass );
        for ( cnt = 0; cnt < pkgs.length; cnt++ )
        {
          tmpPackage = pkgs[ cnt ] + "." + execClass;
          classList.addElement( tmpPackage );
        }
      }
      else
      {
        break;
      }
    }

    if ( user.out.traceOn( 8 ) )
    {
      user.out.println( 8, "Class/file load order:" );
      user.out.println( 8, "----------------------" );
      user.out.println( 8, classList.toString() );
    }

    return classList;
  } // end setupClassOrder

  /**
   * Method tokenizeWidgets ...
   *
   * @param data java.lang.String The param name
   *
   * @return DataPairs
   */
  public final DataPairs tokenizeWidgets( String data )
  {
    return tokenizeWidgets( data, ":" );
  }

  /**
   * Method tokenizeWidgets ...
   *
   * @param data      java.lang.String The param name
   * @param separator java.lang.String The param name
   *
   * @return DataPairs
   */
  public final DataPairs tokenizeWidgets( String data, String separator )
  {
    final String method = Class +
      ".tokenizeWidgets()";
    if ( user != null && user.out.traceOn( 8 ) )
      user.out.println( 8, method, "Enter method." );

    StringTokenizer st = new StringTokenizer( data, separator, false );
    String tmp = null;
    String name = null;
    String value = null;
    DataPairs wv = new DataPairs();
    int end = -1;

    // data carrying an editsessionid is not re-decoded as UTF-8
    boolean forMDISPLAY = false;
    if ( data.indexOf( "editsessionid" ) != -1 )
      forMDISPLAY = true;

    while ( st.hasMoreTokens() )
    {
      tmp = st.nextToken();
      name = null;
      value = null;
      end = -1;
      if ( ( end = tmp.indexOf( "=" ) ) != -1 )
      {
        name = unescape( tmp.substring( 0, end ) );
        if ( end + 1 != tmp.length() )
        {
          value = unescape( tmp.substring( end + 1 ) );
        }
        if ( value == null )
        {
          value = "";
        } 
        else if ( JaSSI.UTF8EncodeInput() && ! forMDISPLAY )
        {
          user.put( "UTF8EncodeInput", true);
          // following is how to encode a UTF-8 String
          byte [] b = value.getBytes();
         
          // need to put a try here because the UTF8 charset may not be available
          try
          {
            value = new String( b, "UTF8");
          }
          catch (  UnsupportedEncodingException ioexc )
          {
            ioexc.printStackTrace();
          }
        }
        /*
         * Entity properties start with entity, and should be added to
         * entityProperties. Entity is used as a prefix to point out entity
         * properties. i.e. entityAddress = an address entityFirstName = a first
         * name etc.
         */
        if ( name.startsWith( "entity" ) )
        {
          if ( user != null && user.out.traceOn( 64 ) )
            user.out.println( 64,
                "found entity name=" + name.substring( 6 ) + " value=" + value );
          user.put( name.substring( 6 ), value );
        }
        else
        {
          wv.addElement( name, value );
        }

      } // end if found '='
    } // end while tokens

    if ( user != null && user.out.traceOn( 8 ) )
      user.out.println( 8, method, "Exit method." );

    return wv;
  }

  /**
   * Method addMultiPart ...
   *
   * @param data
   * @param boundary java.lang.String The param name
   */
  private final void addMultiPart( String data, String boundary )
  {
    final String method = Class +
      ".tokenizeWidgets()";
    if ( user != null && user.out.traceOn( 8 ) )
      user.out.println( 8, method, "Enter method." );

    if ( widgets == null )
      widgets = new DataPairs();

    String tmp = null;
    String name = null;
    String value = null;
    int end = -1;
    int start = data.indexOf( boundary );
    int sOffset, eOffset;

    while ( start != -1 )
    {
      if ( data.length() > ( start + boundary.length() + 2 ) )
      {
        // Set tmp to this chunk of multi-part form data
        tmp = data.substring( start + boundary.length() + 2 );

        // See if this is the last one
        end = tmp.indexOf( boundary );

        // If not the last one then tmp will end with a crlf. Strip it...
        if ( end != -1 )
          tmp = tmp.substring( 0, end - 2 );

        // Bump start mark for next iteration
        start += ( boundary.length() + 3 );
        start = data.indexOf( boundary, start );

        /*
         * Get Form Widget Name
         */
        sOffset = tmp.indexOf( "name=\"" );
        if ( sOffset == -1 )
          continue;
        eOffset = tmp.indexOf( "\"", ( sOffset + "name=\"".length() ) );
        if ( eOffset == -1 )
          continue;

        name = unescape( tmp.substring( sOffset + "name=\"".length(), eOffset ) );

        /*
         * Get Content-Type
         */
        sOffset = tmp.indexOf( "Content-Type:" );

        // If a Content-Type is specified, store it and take the raw body as the value
        if ( sOffset != -1 )
        {
          sOffset += "Content-Type:".length();

          eOffset = tmp.indexOf( "\r\n\r\n", sOffset );
          if ( eOffset == -1 )
            continue;

          // Put the contentType
          value = tmp.substring( sOffset, eOffset ).trim();
          if ( name.startsWith( "entity" ) )
          {
            if ( user != null )
              user.put( name.substring( 6 ) + "_ContentType", "" );
          }
          else
            widgets.addElement( name + "_ContentType", value );

          value = tmp.substring( eOffset + "\r\n\r\n".length() );

          // Assume that we have a CRLF at the end of the binary
          value = value.substring( 0, value.length() - 2 );
        }
        else
        {
          sOffset = tmp.indexOf( "\r\n\r\n" );
          if ( sOffset == -1 )
            continue;
          eOffset = tmp.indexOf( "\r\n", sOffset + "\r\n\r\n".length() );
          if ( eOffset != -1 )
          {
            // Put the property
            value = unescape( tmp.substring( sOffset + 4, eOffset ).trim() );
            if ( name.startsWith( "entity" ) )
            {
              if ( user != null )
                user.put( name.substring( 6 ), value );
              continue;
            }
            else
            {
              widgets.addElement( name, value );
              continue;
            }
          }
          else
          {
            // Put empty value
            if ( name.startsWith( "entity" ) )
            {
              if ( user != null )
                user.put( name.substring( 6 ), "" );
              continue;
            }
            else
            {
              widgets.addElement( name, "" );
              continue;
            }
          }
        }

        /*
         * Put the widget
         */
        // Set property
        if ( name.startsWith( "entity" ) )
        {
          if ( user != null )
            user.put( name.substring( 6 ), value );
          continue;
        }
        else
        {
          widgets.addElement( name, value );
        }
      }
      else
      {
        start = -1;
      }
    }

    if ( user != null && user.out.traceOn( 8 ) )
      user.out.println( 8, method, "Exit method." );

    return;
  } // addMultiPartData

  /**
   * Returns a string representation of the object.
   *
   * @return java.lang.String 
   */
  public final String toString()
  {
    StringBuffer buf = new StringBuffer();

    buf.append( "---------------" + nL );
    buf.append( "Action Object" + nL );
    buf.append( "---------------" + nL );
    buf.append( "uri          = " + uri + nL );
    buf.append( "documentRoot = " + documentRoot + nL );
    buf.append( "nameSpace    = " + nameSpace + nL );
    buf.append( "nextCmd      = " + nextCmd + nL );
    buf.append( "className    = " + className + nL );
    buf.append( "mimeTypeExt  = " + mimeTypeExt + nL );
    buf.append( "rawWidgets   = " + rawWidgets + nL );
    buf.append( "widgets      = " + widgets + nL );

    return buf.toString();
  }

  /**
   * Returns a DataPairs corresponding to the widgets.
   * @return DataPairs
   */
  public final DataPairs widgets()
  {
    return widgets;
  } // end widgets

  ///////////////////////////////////////////////////////////////////////////
  ///////////////////////////////////////////////////////////////////////////
  //
  //      Protected Data Members.
  //
  ///////////////////////////////////////////////////////////////////////////
  ///////////////////////////////////////////////////////////////////////////

  /// Data Members for Action class -------------------------------------------
  protected String className = "";
  public DataPairs cookie_widgets = null;
  protected static String documentRoot = JaSSI.getDocumentRoot();

  protected String mimeTypeExt = "";
  protected static String nameSpace = JaSSI.getNameSpace();
  protected String nextCmd = "";
  protected String rawWidgets = "";
  protected String uri = "";
  public DataPairs widgets = null;

  ///////////////////////////////////////////////////////////////////////////
  ///////////////////////////////////////////////////////////////////////////
  //
  //      Private Methods.
  //
  ///////////////////////////////////////////////////////////////////////////
  ///////////////////////////////////////////////////////////////////////////

  /**
   * This function parse the url that is requested and trying to figure out the
   * class to be used to display the asked page.
   *
   *
   * @return the name of the class to be used.
   */
  private final String parseClassName()
  {
    int dot = 0;
    int sep = 0;
    int endPos = 0;
    String tmpString = "";

    if ( ( endPos = uri.indexOf( ":" ) ) < 0 )
      endPos = uri.length();

    tmpString = uri.substring( 0, endPos );

    if
      ( ( ( dot = tmpString.lastIndexOf( "." ) ) > -1 ) && ( ( sep = tmpString.lastIndexOf( File.separator ) ) < dot ) && ( dot < tmpString.length() ) )
      mimeTypeExt = tmpString.substring( dot + 1 );

    return tmpString;
  } // parseClassName()

  private final String setupUri( String aurl )
  {
    String tmpString = "";

    int start = 0;
    int end = 0;

    if ( ( start = aurl.indexOf( ' ' ) ) < 0 )
    { // should not happen
      start = 0;
    }
    else
    {
      start++;
    }

    if ( ( end = aurl.lastIndexOf( ' ' ) ) < 0 )
    { // should not happen
      end = aurl.length();
    }

    tmpString = aurl.substring( start, end );

    // in case URL contains the context root, strip it out...
    return ( ( start = tmpString.indexOf( nameSpace ) ) > 0 ) ? tmpString
        .substring( start ) : tmpString;

  } // setupUri

} // Action

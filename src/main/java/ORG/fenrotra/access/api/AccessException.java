package ORG.fenrotra.access.api;

/**
 *  This is the base class of Access messaging processing errors. It may be extended
 *  by subclasses with their own set of error codes and error messages.
 */
  
public class AccessException extends java.lang.Exception
{

  /**
   * The code as given by the caller or server; getMessage may reset it.
   */
  private int code;
  private String extraMsg;

  /**
   *  Error codes
   */
  
  public static final int
          SUCCESS                  =  0,
          UNKNOWN_ERROR            =  1,
          AMBIGUOUS_AUTHO          = 20,
		  MALFORMED_IP			   = 21,
		  MALFORMED_DOMAIN_NAME    = 22,
          MISSING_AUTHO_TABLE      = 30,
          MISSING_AUTHO_COL        = 31,
          MISSING_PWD_COL          = 32,
          NO_METADATA     		   = 40;

  /**
   * Only codes 0 to 49 can have text. Empty slots and codes outside that range fall back to
   * UNKNOWN_ERROR.
   */
  private static String[] msg = new String[50];

  static {

    msg[SUCCESS]                    = "Success";
    msg[UNKNOWN_ERROR]              = "Unknown Access Error";
    msg[AMBIGUOUS_AUTHO]            =
        "Unable to uniquely resolve authorization";
    msg[MALFORMED_IP]		        =
        "Malformed IP";
    msg[MALFORMED_DOMAIN_NAME]      =
	    "Malformed Domain Name";
	msg[MISSING_AUTHO_TABLE]        =
        "Unable to locate the authorization table";
    msg[MISSING_AUTHO_COL]          =
        "Unable to locate authorization column";
    msg[MISSING_PWD_COL]            =
        "Unable to locate password column";
    msg[NO_METADATA]         =
        "Unable to retrieve the metadata";
  }


  /**
   *  Default constructor
   */

  public AccessException()
  {
    // Code 0 is SUCCESS, so a default-built exception reports "Success".
    code     = 0;
    extraMsg = null;
  }

  /**
   *  Allows creation of objects initialized with a specific error code
   *  @param errcode The error code numeric identifier
   */
  
  public AccessException( int errcode )
  {
    code     = errcode;
    extraMsg = null;
  }

  /**
   *  Allows creation of objects initialized with a specific error code and
   *  information about the error that was generated
   *  @param errcode The error code numeric identifier
   *  @param extraText The information about the error
   */
  
  public AccessException( int errcode, String extraText )
  {
    code     = errcode;
    extraMsg = extraText;
  }

  /**
   *  Returns the error's code
   *  @return The numeric code for the error.
   */

  public int getErrCode()
  {
    return( code );
  }

  /**
   *  This is an overridden method used to return the appropriate error
   *  message from human-readable error messages included in this class.
   *  Unknown codes are reset to UNKNOWN_ERROR.
   *  @return The human-readable error message
   */
  
  public String getMessage()  {

    // This replaces the stored code. After getMessage on code 99, getErrCode returns 1.
    if( code < 0 || code >= msg.length || msg[code] == null) {
          code = UNKNOWN_ERROR;
          return( msg[UNKNOWN_ERROR] );
    }
    else
      if( extraMsg == null )
        return( msg[code] );
      else
        return( msg[code] + " (" + extraMsg + ")" );
    
  }

  /**
   *  Returns the description of this error object, for printing debugging
   *  information
   *  @return The human-readable error message
   */

  public String toString() {

    // The code is read before getMessage runs. Code 99 prints "Error #99: Unknown Access Error",
    // yet afterwards getErrCode returns 1.
    return( "" + "Error #" + code + ": " + this.getMessage() );

  }

}

package ORG.fenrotra.access.api;

/**
 *  This class maintains error messages generated during access server
 *  authorization processing
 */
  
public class AuthoException extends java.lang.Exception
{

  /**
   * Numbers 20 to 22 mean different things here than in AccessException; the exception class
   * decides which table applies.
   */
  private int code;
  private String extraMsg;

  /**
   *  Error codes
   */
  
  public static final int
          SUCCESS                  =  0,
          UNKNOWN_ERROR            =  1,
          AUTHORIZATION_DENIED     = 20,
          SESSION_LIMIT_EXCEEDED   = 21,
          TOO_MANY_GROUPS          = 22,
          AUTHORIZATION_EXISTS     = 23,
          INCORRECT_SIZE           = 24,
          NO_GROUPS_FOUND          = 25,
          ACCESS_SRV_LOCKED        = 26;

  /**
   * Only codes 0 to 49 can have text. Codes outside that range, or slots left empty, fall back to
   * UNKNOWN_ERROR.
   */
  private static String[] msg = new String[50];

  static {
    msg[SUCCESS]                    = "Success";
    msg[UNKNOWN_ERROR]              = "Unknown Authorization Error";
    msg[AUTHORIZATION_DENIED]       =
        "User ID or Password incorrect";
    msg[SESSION_LIMIT_EXCEEDED]     =
        "Maximum number of authorized sessions exceeded";
    msg[TOO_MANY_GROUPS]            =
        "Number of groups incorrect";
    msg[AUTHORIZATION_EXISTS]       =
        "Authorization already exists";
    msg[INCORRECT_SIZE]             =
        "Number of accounts to create is not valid";
    msg[NO_GROUPS_FOUND]            =
        "Group(s) not found";
    msg[ACCESS_SRV_LOCKED]          =
        "Access server is locked by another user";

  }


  /**
   *  Default constructor
   */

  public AuthoException()
  {
    // SUCCESS is 0, so the default message is "Success".
    code     = SUCCESS;
    extraMsg = null;
  }

  /**
   *  Allows creation of objects initialized with a specific error code
   *  @param errcode The error code numeric identifier
   */
  
  public AuthoException( int errcode )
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
  
  public AuthoException( int errcode, String extraText )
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

    // Resets the stored code as a side effect. After getMessage on an unlisted code, getErrCode
    // returns UNKNOWN_ERROR (1).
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

    // The original code is printed because it is read before getMessage resets it. For example,
    // code 60 gives "Error #60: Unknown Authorization Error".
    return( "" + "Error #" + code + ": " + this.getMessage() );

  }

}

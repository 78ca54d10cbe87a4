package ORG.fenrotra.webz;

/**
*
* WebZ encountered Errors - these are WebZ error codes to track various problems
* Additional codes and messages from the Z39.50 environment are reflected in the addinfo as stored from the actual error
*/

public class WebZErrors {

// success - no error
public final static int success = 0;

// unspecified error
public final static int jassiUnspecifiedError = 1;

// no Z39.50 user context could be established
public final static int webzNoZUserData = 2;

// invalid resultSetName could not be found in the database query
public final static int webzMissingDatabaseforResultSet = 3;

// webz string database query contained no database names
public final static int webzNoDatabaseNameFound = 4;

// Invalid information for z39.50 host authorization
public final static int webzInvalidDatabaseAuthorization = 5;

// Z39.50 Init Error
public final static int initZ3950ServerUnavailable = 10;
public final static int initProcessingError = 11;
public final static int initZ3950Failure = 12;

// Z39.50 Search Error
public final static int searchNoInputQuery = 20;
public final static int searchCouldNotParseQuery = 21;
public final static int searchQueryParserError = 22;
public final static int searchDbGroupSearchNotSupported = 23;
public final static int searchProcessingError = 24;
public final static int searchZ3950Error = 25;
public final static int searchCannotRetrieveRecords = 26;
public final static int searchDatabaseInfoLost = 27;
public final static int searchZ3950PresentFailure = 28;
public final static int searchFoundNoRecords = 29;

// Z39.50 Present Error
public final static int presentMissingRecordNumber = 30;
public final static int presentMissingResultSetName = 31;
public final static int presentFormatClassLoad = 32;
public final static int presentProcessingError = 33;
public final static int presentZ3950Error = 34;
public final static int presentImagePresentationError = 35;

// Z39.50 Scan Error
public final static int scanNotSupported = 40;
public final static int scanDbGroupScanNotSupported = 41;
public final static int scanNoInputQuery = 42;
public final static int scanCouldNotParseQuery = 43;
public final static int scanQueryParserError = 44;
public final static int scanProcessingError = 45;
public final static int scanZ3950Error = 46;

// Z39.50 Sort Error
public final static int sortNotSupported = 50;
public final static int sortSearchPostingsExceedThreshold = 51 ;
// invalid keys specified
public final static int sortInvalidKeys = 52;
public final static int sortProcessingError = 53;
public final static int sortZ3950Error = 54;

// Z39.50 DeleteResultSet Error
public final static int deleteresultProcessingError = 60;
public final static int deleteresultZ3950Error = 61;

// Z39.50 IsoILL Error
public final static int isoillProcessingError = 70;
public final static int isoillRequestError = 71;

// Z39.50 Extended Services Request Error
public final static int esProcessingError = 80;
public final static int esMissingInput = 81;
public final static int esZ3950Error = 82;

// Z39.50 Online DB Update Errors
public final static int esDatabaseUpdateFailed = 83;
public final static int esDatabaseUpdateNoDbname = 84;
public final static int esDatabaseLocked = 85;
public final static int esDatabaseNoUpdateRecord = 86;
public final static int esDatabaseGrowDatabase = 87;
public final static int esDatabaseNoLockServer = 88;

// Z39.50 UPDATE RECORD errors (UR)
public final static int esUpdateRecordLockFailed = 89;    // Database record lock failed
public final static int esUpdateRecordLockExists = 90;    // Database record is already locked

// Z39.50 update input record errors
public final static int esDatabaseMissingProperty = 91;                  // INPUT record has no +++ database property header
public final static int esDatabaseCheckIdFailed = 92;                    // INPUT record failed to pass CheckId check
public final static int esDatabaseRenameOverrideFileFailed = 93;         // INPUT record failed to rename for override file creation
public final static int esDatabaseUpdateFileProblem = 94;                // INPUT record failed to be written to file - file problem
public final static int esDatabaseReadOverrideFileFailed = 95;           // Failed to reread file for ES response

// Database update thread errors
public final static int esDBUpdateThreadFailure1 = 101;                         // UPDATE failed to close the update file after entry
public final static int esDBUpdateThreadFailure2 = 102;                         // UPDATE failed to flush the update file after entry
public final static int esDBUpdateThreadFailure3 = 103;                         // UPDATE failed to open the update file after entry
public final static int esDBUpdateThreadFailure4 = 104;                         // UPDATE failed to write the update file area after entry
public final static int esDBUpdateThreadFailure5 = 105;                         // UPDATE 5 TIMES SAME ENTRY - UPDATE message ONLY STORED TO INSTANCE

// generic tables of messages for each error type

static private String [] msgs = new String[100];
static {
   // The table holds 100 slots, so only codes 0-99 can carry a message here; entries with &zcode;
   // and &zmsg; are returned with those placeholders still in them.
   msgs[jassiUnspecifiedError] = "Unspecified Error";
   msgs[webzNoZUserData] = "Unable to establish Z39.50 user Context";
   msgs[webzMissingDatabaseforResultSet] = "No database found for input ResultSetName";
   msgs[webzNoDatabaseNameFound] = "Could not locate the database name";
   msgs[webzInvalidDatabaseAuthorization] = "Invalid Database Authorization and Password";
   msgs[initZ3950ServerUnavailable] = "Z39.50 Server Unavailable";
   msgs[initProcessingError] = "Processing Error - Unable to create init request to server";
   msgs[initZ3950Failure] = "Z39.50 Init Error - &zcode; / &zmsg;";
   msgs[searchNoInputQuery] = "Unable to find input query";
   msgs[searchCouldNotParseQuery] = "Could not parse input query";
   msgs[searchQueryParserError] = "Invalid query ";
   msgs[searchDbGroupSearchNotSupported] = "Database Group search is not supported";
   msgs[searchProcessingError] = "Processing Error - Unable to create search request to server";
   msgs[searchZ3950Error] = "Z39.50 Search Error - &zcode; / &zmsg;";
   msgs[searchCannotRetrieveRecords] = "Search processing error - Could not retrieve records from the search";
   msgs[searchDatabaseInfoLost] = "Search processing error - Unable to locate database information";
   msgs[searchZ3950PresentFailure] = "Z39.50 Present Error on search - &zcode; / &zmsg;";
   msgs[searchFoundNoRecords] = "Search Found no Records";
   msgs[presentMissingRecordNumber] = "Missing record number in present request";
   msgs[presentMissingResultSetName] = "Missing ResultSetName in present request";
   msgs[presentFormatClassLoad] = "Record Formatting error";
   msgs[presentProcessingError] = "Processing Error - Unable to create present request to server";
   msgs[presentZ3950Error] = "Z39.50 Present Error - &zcode; / &zmsg;";
   msgs[presentImagePresentationError] = "Image Present Error - Unable to locate Image Information for database retrieval";
   msgs[scanNotSupported] = "Scan is not supported";
   msgs[scanDbGroupScanNotSupported] = "Database Group scan is not supported";
   msgs[scanNoInputQuery] = "Unable to find input scan query";
   msgs[scanCouldNotParseQuery] = "Could not parse scan query";
   msgs[scanQueryParserError] = "Invalid query ";
   msgs[scanProcessingError] = "Processing Error - Unable to create scan request to server";
   msgs[scanZ3950Error] = "Z39.50 Scan Error - &zcode; / &zmsg;";
   msgs[sortNotSupported] = "Sort is not supported";
   msgs[sortSearchPostingsExceedThreshold] = "Postings exceed the sort threshold";
   msgs[sortInvalidKeys] = "Invalid sort keys specified";
   msgs[sortProcessingError] = "Processing Error - Unable to create sort request to server";
   msgs[sortZ3950Error] = "Z39.50 Sort Error";
   msgs[deleteresultProcessingError] = "Processing Error - Unable to create deleteResultSet request to search";
   msgs[deleteresultZ3950Error] = "Z39.50 DeleteResultSet Error - &zcode; / &zmsg;";
   msgs[isoillProcessingError] = "Processing Error - Unable to create IsoILL request";
   msgs[isoillRequestError] = "IsoILL Error - &zmsg;";
   msgs[esProcessingError] = "Processing Error - Unable to create Extended Services request";
   msgs[esMissingInput] = "Missing input for Extended Services request";
   msgs[esZ3950Error] = "Z39.50 Extended Services Error - &zcode; / &zmsg;";
   msgs[esDatabaseUpdateFailed] = "Z39.50 Extended Services Database Online Update Error - Database Update Failed - Check Logs";
   msgs[esDatabaseUpdateNoDbname] = "Z39.50 Extended Services Database Online Update Error - No Database Name Specified";
   msgs[esDatabaseLocked] = "Z39.50 Extended Services Database Online Update Error - Database Locked - Retry Update";
   msgs[esDatabaseNoUpdateRecord]  = "Z39.50 Extended Services Database Online Update Error - No Update Record Specified";
   msgs[esDatabaseGrowDatabase] = "Z39.50 Extended Services Database Online Update Error - No Update Submitted - Grow Database Needed";
   msgs[esDatabaseNoLockServer] = "Z39.50 Extended Services Database Online Update Error - Lock Server Not Found";
   msgs[esUpdateRecordLockFailed] = "Z39.50 Extended Services Database Update Record Locking Error - Database Record Lock Failed - Check Logs";
   msgs[esUpdateRecordLockExists] = "Z39.50 Extended Services Database Update Record Locking Error - Database Record Lock Exists";

}

  /**
   * code is one of the constants above; addinfo carries the detail text from the Z39.50 error and
   * may be null.
   */
  int      code;
  String addinfo;


  public WebZErrors() {

    // A default instance reports the unspecified error, not success, so an error object is never
    // mistaken for a clean result.
    code = jassiUnspecifiedError;  // UNSPECIFIED

    this.addinfo = null;
  }

  /**
   * The code is stored as given without a range check; out-of-range values only affect the message
   * lookups, which then return an empty string.
   */
  public WebZErrors( int c, String m) {

    code = c;
    this.addinfo = m;

  }

  public int code() { return ( code );}

  public String addinfo() {return (addinfo);}

  static public String msg(int c) {

    // Codes outside 0..99, including the update thread codes 101-105, fall through to an empty
    // string rather than throwing.
    if( c >= 0 && c < msgs.length) {
      // Codes with no entry (success 0, gaps such as 6-9, and 91-95) also map to an empty string,
      // so callers cannot tell an unknown code from a blank message.
      if( msgs[c] == null) return "";
      return msgs[c];
    }
    else {
      return "";
    }
  }

  static public String msg(boolean supportLang, int c) {

    // Codes 0 through 100 inclusive pass here, one wider than msg(int), because the language-table
    // branch never indexes the array; with supportLang true, code 100 still yields a token.
    if( c >= 0 && c <= msgs.length) {
      if( supportLang == true) {
        // Builds a per-code language token rather than text, e.g. code 21 gives
        // "&LangTable.webzerror.msgs21;", whether or not msgs holds an entry for 21.
        return new StringBuilder("&LangTable.webzerror.msgs").append(c).append(";").toString();
      }
      else {
        // Testing c == msgs.length first is what keeps code 100 from indexing past the end of the
        // array, since || stops before msgs[c] is read.
        if( c == msgs.length || msgs[c] == null) return "";
        return msgs[c];
      }
    }
    else {
      return "";
    }
  }

  public String toString() {

    StringBuffer out = new StringBuffer();

    // A null addinfo is appended as the text "null" by StringBuilder, e.g. "WebZErrors code= 1 msg
    // = null" for a default instance.
    out.append (new StringBuilder("WebZErrors code= ").append(code).append(" msg = ").append(addinfo).toString());
    // Uses the plain lookup, so codes without a table entry end the string with an empty "
    // Official msg= ".
    out.append (new StringBuilder(" Official msg= ").append(msg(code)).toString());

    return (out.toString());

  }

}

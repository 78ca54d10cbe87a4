/*
 * Defines the integer and string constants used to build and read ILL protocol messages (APDUs):
 * object identifier strings, APDU type numbers, element tag numbers and the numbered choices and
 * fields inside nested structures. Values repeat between groups, because most groups number their
 * own members from 0 or 1. A number therefore identifies a field only together with the structure
 * it appears in. The class has no state and no methods; callers read the public static final
 * fields directly. All fields are compile-time constants, so they are inlined into the classes
 * that use them, and changing a value needs those classes recompiled too.
 */
package ORG.fenrotra.isoill;

/**
 * Holds static identifier values.
 */
public class IsoIll {
  /**
   * The nine OID_ constants are dotted-decimal strings, so matching against them is a text
   * comparison that must reproduce every digit and dot exactly.
   */
  public static final String OID_OCLC_ILL_SERVICE_TYPE = "1.0.10161.4.1000.2.1";

  public static final String OID_IPIG_SYSTEM_NUMBER = "1.0.10161.6.1";

  public static final String OID_OCLC_SPECIFIC_RESULTS = "1.0.10161.8.1000.2.1";

  public static final String OID_ILL_REQUEST_EXTENSION = "1.0.10161.13.2";

  public static final String OID_ILL_APDU_DELIVERY_INFO = "1.0.10161.13.3";

  public static final String OID_CLIENT_INFO_EXTENSION = "1.0.10161.13.4";

  public static final String OID_OCLC_ILL_ERROR_LIST = "1.0.10161.13.1000.2.2";

  public static final String OID_PATRON_REQUEST = "1.0.10161.13.1000.2.4";

  public static final String OID_NLC_SYSTEM_NUMBER = "1.2.124.10161.2";

  /**
   * EXT_OID is an int, unlike the OID_ strings above, and equals 1, the same number as STANDARD
   * and many other constants below.
   */
  public static final int EXT_OID = 1;

  /* Protocol Version Identifier ******************************************* */
  public static final int STANDARD = 1;

  public static final int LOCAL = 2;

  /* Information Content or External Content Type ************************** */
  public static final int INFO_CONTENT = 3;

  /**
   * STRING_CONTENT (1) and INFO_CONTENT (3) are the two content choices defined here; no constant
   * in this pair takes 2.
   */
  public static final int STRING_CONTENT = 1;

  /* Access Control Structure ********************************************** */
  public static final int AC_PROMPT_ID = 1;

  /**
   * AC_PROMPT_ID, AC_ENUMMERATED_PROMPT, AC_ACCESS_TYPE and AC_USERID all equal 1, so a value of 1
   * in access control data can be read only by knowing which enclosing element holds it.
   */
  public static final int AC_PROMPT_RESPONSE = 2;

  public static final int AC_ENUMMERATED_PROMPT = 1;

  public static final int AC_ACCESS_TYPE = 1;

  public static final int AC_USERID = 1;

  public static final int AC_PASSWORD = 2;

  /* Client Id ************************************************************* */
  public static final int CLIENT_DEPARTMENT = 0;

  /* Cost Information ****************************************************** */
  public static final int COST_INFO_PAYMENT_METHOD = 1;

  /* Item Id Structure ***************************************************** */
  public static final int ITEM_ID_UNIFORM_TITLE = 2;

  /**
   * The item id structure numbers start at ITEM_ID_UNIFORM_TITLE = 2 and run to 7 without gaps; no
   * constant in this group is 0 or 1.
   */
  public static final int ITEM_ID_DISSERTATION = 3;

  public static final int ITEM_ID_ISSUE = 4;

  public static final int ITEM_ID_VOLUME = 5;

  public static final int ITEM_ID_AFFILIATIONS = 6;

  public static final int ITEM_ID_SOURCE = 7;

  /* Patron Info Structure ************************************************* */
  public static final int PATRON_ID = 0;

  public static final int PATRON_NAME_INFO = 1;

  /**
   * The name parts cover 30 to 35, but declaration order differs from numeric order: FIRST_NAME is
   * 32 and LAST_NAME is 31, so a table indexed by value must not follow the order of these lines.
   */
  public static final int PATRON_FULL_NAME = 30;

  public static final int PATRON_FIRST_NAME = 32;

  public static final int PATRON_LAST_NAME = 31;

  public static final int PATRON_INITIALS = 33;

  public static final int PATRON_TITLE = 34;

  public static final int PATRON_SUFFIX = 35;

  public static final int PATRON_SYSTEM_ID_NO = 21;

  public static final int PATRON_SSN = 22;

  public static final int PATRON_ACCOUNT_NO = 23;

  /**
   * CLIENT_POSTAL_ADDRESS is declared among the patron values, and its 2 falls between
   * PATRON_NAME_INFO 1 and PATRON_STATUS 3 in that numbering.
   */
  public static final int CLIENT_POSTAL_ADDRESS = 2;

  public static final int PATRON_HOME_ADDRESS = 5;

  public static final int PATRON_WORK_ADDRESS = 6;

  public static final int PATRON_PHONE = 8;

  public static final int PATRON_EMAIL = 10;

  /**
   * The address and contact values together fill 5 to 10, but not in line order: FAX 7, PHONE 8,
   * PAGER 9, EMAIL 10.
   */
  public static final int PATRON_FAX = 7;

  public static final int PATRON_PAGER = 9;

  public static final int PATRON_STATUS = 3;

  /**
   * Department, notes and maxcost use 100 to 102, above every other patron value; 102 is also the
   * largest int in the class apart from the Prism numbers.
   */
  public static final int PATRON_DEPARTMENT = 100;

  public static final int PATRON_NOTES = 101;

  public static final int PATRON_MAXCOST = 102;

  /**
   * PATRON_MAXCOST_AMOUNT equals PATRON_FAX (7) and PATRON_EXTENSION_NOTE equals PATRON_ID (0), so
   * each must be matched inside its own nested element, not against the flat patron numbering.
   */
  public static final int PATRON_MAXCOST_AMOUNT = 7;

  public static final int PATRON_EXTENSION_NOTE = 0;

  /**
   * The three identifier strings differ in case ("SMTP", "fax", "TCP"), so a case-sensitive
   * comparison must use them exactly as written.
   */
  public static final String EMAIL_ID_STRING = "SMTP";

  public static final String FAX_ID_STRING = "fax";

  public static final String TCP_ID_STRING = "TCP";

  /*
   * OCLC-ILL-Service-Extension ::= CHOICE { oclcType [3] OCLC-Service-Type
   * profiledDirectRequest [1] NULL directRequest [2] NULL loadToReviewFile [3]
   * NULL }
   */
  public static final int OCLC_TYPE = 3;

  /**
   * The three service constants repeat the bracketed tags [1], [2] and [3] of the CHOICE comment
   * above, and LOAD_TO_REVIEW_FILE_SERVICE equals OCLC_TYPE at 3, as that comment shows for
   * loadToReviewFile and oclcType.
   */
  public static final int PROFILED_DIRECT_REQUEST_SERVICE = 1;

  public static final int DIRECT_REQUEST_SERVICE = 2;

  public static final int LOAD_TO_REVIEW_FILE_SERVICE = 3;

  /* ILL APDU types ******************************************************** */
  public static final int ILL_REQUEST_APDU = 1;

  /**
   * APDU type numbers run 1 to 19 with no gaps, so a received type outside 1 to 19 matches none of
   * these constants.
   */
  public static final int FORWARD_NOTIFICATION_APDU = 2;

  public static final int SHIPPED_APDU = 3;

  public static final int ILL_ANSWER_APDU = 4;

  public static final int CONDITIONAL_REPLY_APDU = 5;

  public static final int CANCEL_APDU = 6;

  public static final int CANCEL_REPLY_APDU = 7;

  public static final int RECEIVED_APDU = 8;

  public static final int RECALL_APDU = 9;

  public static final int RETURNED_APDU = 10;

  public static final int CHECKED_IN_APDU = 11;

  public static final int OVERDUE_APDU = 12;

  public static final int RENEW_APDU = 13;

  public static final int RENEW_ANSWER_APDU = 14;

  public static final int LOST_APDU = 15;

  public static final int DAMAGED_APDU = 16;

  public static final int MESSAGE_APDU = 17;

  public static final int STATUS_QUERY_APDU = 18;

  public static final int STATUS_OR_ERROR_REPORT_APDU = 19;

  /* ILL APDU element tags ************************************************* */
  public static final int PROTOCOL_VERSION_NUM = 0;

  /**
   * Element tags in this block are all distinct and rise with declaration order, from
   * PROTOCOL_VERSION_NUM 0 up to ELECTRONIC_DELIVERY_SERVICE 50.
   */
  public static final int TRANSACTION_ID = 1;

  public static final int SERVICE_DATE_TIME = 2;

  public static final int REQUESTER_ID = 3;

  public static final int RESPONDER_ID = 4;

  public static final int TRANSACTION_TYPE = 5;

  public static final int DELIVERY_ADDRESS = 6;

  public static final int DELIVERY_SERVICE = 7;

  public static final int BILLING_ADDRESS = 8;

  public static final int ILL_SERVICE_TYPE = 9;

  public static final int RESPONDER_SPECIFIC_SERVICE = 10;

  public static final int REQUESTER_OPTIONAL_MESSAGES = 11;

  public static final int SEARCH_TYPE = 12;

  public static final int SUPPLY_MEDIUM_INFO_TYPE = 13;

  public static final int PLACE_ON_HOLD = 14;

  public static final int CLIENT_ID = 15;

  public static final int ITEM_ID = 16;

  public static final int SUPPLELEMENTAL_ITEM_DESCRIPTION = 17;

  public static final int COST_INFO_TYPE = 18;

  public static final int COPYRIGHT_COMPLIANCE = 19;

  public static final int THIRD_PARTY_INFO_TYPE = 20;

  public static final int RETRY_FLAG = 21;

  public static final int FORWARD_FLAG = 22;

  /**
   * No element tag in this block is 23, so the numbering steps from FORWARD_FLAG 22 straight to
   * 24.
   */
  public static final int RESPONDER_ADDRESS = 24;

  public static final int INTERMEDIARY_ID = 25;

  public static final int SUPPLIER_ID = 26;

  public static final int SHIPPED_SERVICE_TYPE = 27;

  public static final int RESPONDER_OPTIONAL_MESSAGES = 28;

  public static final int SUPPLY_DETAILS = 29;

  public static final int RETURN_TO_ADDRESS = 30;

  public static final int TRANSACTION_RESULTS = 31;

  public static final int RESULTS_EXPLANATION = 32;

  public static final int RESPONDER_SPECIFIC_RESULTS = 33;

  /**
   * No element tag in this block is 34; ANSWER follows RESPONDER_SPECIFIC_RESULTS 33 at 35.
   */
  public static final int ANSWER = 35;

  public static final int DATE_RECEIVED = 36;

  public static final int DATE_RETURNED = 37;

  public static final int RETURNED_VIA_ISO = 38;

  public static final int INSURED_FOR = 39;

  public static final int DATE_CHECKED_IN = 40;

  public static final int DUE_DATE_ISO = 41;

  public static final int DESIRED_DUE_DATE = 42;

  public static final int REASON_NO_REPORT = 43;

  public static final int STATUS_REPORT = 44;

  public static final int ERROR_REPORT = 45;

  public static final int REQUESTER_NOTE = 46;

  public static final int FORWARD_NOTE = 47;

  public static final int NOTIFICATION_NOTE = 48;

  public static final int EXTENSIONS = 49;

  public static final int ELECTRONIC_DELIVERY_SERVICE = 50;

  /* * Optional Message Requester Info **************************** */
  public static final int PERMISSION_TO_FORWARD = 0;

  /**
   * Requester optional message fields run 0 to 7 and overlap the element tags, e.g. SEND_TO_LIST 6
   * equals DELIVERY_ADDRESS 6, so they have meaning only inside their own element.
   */
  public static final int PERMISSION_TO_CHAIN = 1;

  public static final int PERMISSION_TO_PARTITION = 2;

  public static final int PERMISSION_TO_CHANGE_SEND_TO_LIST = 3;

  public static final int INITIAL_REQUESTER_ADDRESS = 4;

  public static final int PREFERENCE = 5;

  public static final int SEND_TO_LIST = 6;

  public static final int ALREADY_TRIED_LIST = 7;

  /* * Optional Cost Info (18) **************************** */
  public static final int ACCOUNT_NUMBER = 0;

  /**
   * ACCOUNT_NUMBER through PAYMENT_PROVIDED take 0 to 4, numbered from zero inside their element,
   * as the client ID fields 0 to 2 below are.
   */
  public static final int MAXIMUM_COST = 1;

  public static final int RECIPROCAL_AGREEMENT = 2;

  public static final int WILL_PAY_FEE = 3;

  public static final int PAYMENT_PROVIDED = 4;

  /* * Optional Client ID Info (15) **************************** */
  public static final int CLIENT_NAME = 0;

  public static final int CLIENT_STATUS = 1;

  public static final int CLIENT_IDENTIFIER = 2;

  /* * Item-id (16) **************************** */
  public static final int II_ITEM_TYPE = 0;

  /**
   * Item-id fields run 0 to 22 without gaps. The II_ prefix keeps the names apart, but values such
   * as II_TITLE 4 equal RESPONDER_ID and several others.
   */
  public static final int II_HELD_MEDIUM_TYPE = 1;

  public static final int II_CALL_NUMBER = 2;

  public static final int II_AUTHOR = 3;

  public static final int II_TITLE = 4;

  public static final int II_SUB_TITLE = 5;

  public static final int II_SPONSORING_BODY = 6;

  public static final int II_PLACE_OF_PUBLICATION = 7;

  public static final int II_PUBLISHER = 8;

  public static final int II_SERIES_TITLE_NUMBER = 9;

  public static final int II_VOLUME_ISSUE = 10;

  public static final int II_EDITION = 11;

  public static final int II_PUBLICATION_DATE = 12;

  public static final int II_PUBLICATION_DATE_OF_COMPONENT = 13;

  public static final int II_AUTHOR_OF_ARTICLE = 14;

  public static final int II_TITLE_OF_ARTICLE = 15;

  public static final int II_PAGINATION = 16;

  public static final int II_NATIONAL_BIBLIOGRAPHY_NUMBER = 17;

  public static final int II_ISBN = 18;

  public static final int II_ISSN = 19;

  public static final int II_SYSTEM_NO = 20;

  public static final int II_ADDITIONAL_NO_LETTERS = 21;

  public static final int II_VERIFICATION_REFERENCE_SOURCE = 22;

  /* * Delivery information **************************** */
  public static final int DI_SENDER_INFO = 0;

  public static final int DI_RECIPIENT_INFO = 1;

  public static final int DI_TRANSPONDER_INFO = 2;

  /**
   * DI_SENDER_INFO to DI_TRANSPONDER_INFO and DI_ENCODING to DI_ALIASES both reuse 0 to 2, so code
   * reading delivery information must know from context which set a tag belongs to.
   */
  public static final int DI_ENCODING = 0;

  public static final int DI_TRANSPORT = 1;

  public static final int DI_ALIASES = 2;

  /* ***** Encodings */
  public static final int DI_EDIFACT = 1;

  /**
   * The encoding values start at 1, not at 0 as the DI_ field numbers above do.
   */
  public static final int DI_BER_IN_MIME = 2;

  public static final int DI_BER = 3;

  /* ***** System number fields */
  public static final int ISN_WELL_KNOWN_SYSTEM = 1;

  /**
   * System number fields use 1 to 4 and the well-known systems below use 1 to 8, so ISN_OTHER and
   * ISN_BNB are both 2 and are told apart only by where they appear.
   */
  public static final int ISN_OTHER = 2;

  public static final int ISN_DATABASE_ID = 3;

  public static final int ISN_NUMBER = 4;

  /* ***** ISN Well Known Systems ******** */
  public static final int ISN_LC = 1;

  public static final int ISN_BNB = 2;

  public static final int ISN_CANADIANA = 3;

  public static final int ISN_OCLC = 4;

  public static final int ISN_DIALOG = 5;

  public static final int ISN_RLIN = 6;

  public static final int ISN_WLN = 7;

  public static final int ISN_CARL = 8;

  /* Unfilled Results ****************************************** */
  public static final int UNFILLED_RESULTS = 3;

  /* Responder's specific info ********************************* */
  public static final int RESPONDER_SPECIFIC = 28;

  /**
   * RESPONDER_SPECIFIC is 28, the same as RESPONDER_OPTIONAL_MESSAGES, and the entries after it
   * reuse 0 and 1, with REASON_IN_REVIEW_LIST and REASON_IN_REVIEW_TEXT both equal to 1.
   */
  public static final int OCLC_SPECIFIC_STATUS = 0;

  public static final int REASON_IN_REVIEW = 0;

  public static final int REASON_IN_REVIEW_LIST = 1;

  public static final int REASON_IN_REVIEW_TEXT = 1;

  public static final int OCLC_ILL_SERVICE_TYPE = 0;

  /* Can Send RECEIVED ***************************************** */
  public static final int CAN_SEND_RECEIVED = 0;

  /* Can Send RETURNED ***************************************** */
  public static final int CAN_SEND_RETURNED = 1;

  /**
   * CAN_SEND_RECEIVED to REQUESTER_CHECKED_IN run 0 to 3, and LEVEL_OF_SERVICE to EXPIRY_DATE
   * start again at 0 and run to 3.
   */
  public static final int REQUESTER_SHIPPED = 2;

  public static final int REQUESTER_CHECKED_IN = 3;

  public static final int LEVEL_OF_SERVICE = 0;

  public static final int NEED_BEFORE_DATE = 1;

  public static final int EXPIRY_FLAG = 2;

  public static final int EXPIRY_DATE = 3;

  /* User Status Report ************************************************ */
  public static final int USER_STATUS_REPORT = 0;

  /* Provider Status Report ********************************************* */
  public static final int PROVIDER_STATUS_REPORT = 1;

  public static final int TELECOM_SERVICE_IDENTIFIER = 0;

  /**
   * The telecom pair reuses 0 and 1, the same numbers as USER_STATUS_REPORT and
   * PROVIDER_STATUS_REPORT just above.
   */
  public static final int TELECOM_SERVICE_ADDRESS = 1;

  /* Most recent service ************************************************ */
  public static final int MOST_RECENT_SERVICE = 6;

  /**
   * The most recent service fields run 6 to 9 instead of starting at 0.
   */
  public static final int DATE_OF_MOST_RECENT_SERVICE = 7;

  public static final int INITIATOR_OF_MOST_RECENT_SERVICE = 8;

  public static final int MOST_RECENT_SERVICE_NOTE = 9;

  /* Correlation Information *************************************************** */
  public static final int CORRELATION_INFORMATION = 0;

  public static final int REPORT_SOURCE = 1;

  public static final int USER_ERROR_REPORT = 2;

  public static final int PROVIDER_ERROR_REPORT = 3;

  /* ReasonNoReport ************************************************************ */
  public static final int ALREADY_FORWARDED = 0;

  /**
   * ReasonNoReport values 0 to 3 share their numbers with the correlation information fields just
   * above.
   */
  public static final int INTERMEDIARY_PROBLEM = 1;

  public static final int SECURITY_PROBLEM = 2;

  public static final int UNABLE_TO_PERFORM = 3;

  /* Error Report ************************************************************** */
  public static final int GENERAL_PROBLEM = 0;

  public static final int TRANSACTION_ID_PROBLEM = 1;

  public static final int STATE_TRANSACTION_PROHIBITED = 2;

  /**
   * CITY and COUNTRY sit under the error report header. Their 4 and 6 interleave with
   * STREET_AND_NUMBER 2, POST_OFFICE_BOX 3, REGION 5 and POSTAL_CODE 7, declared further down, and
   * together they cover 2 to 7 without gaps.
   */
  public static final int CITY = 4;

  public static final int COUNTRY = 6;

  /**
   * Currency Code
   */
  public static final int CURRENCY_CODE = 0;

  /**
   * Date of service
   */
  public static final int DATE_OF_SERVICE = 0;

  /**
   * DateTimeOfOriginalService
   */
  public static final int DATE_TIME_OF_ORIGINAL_SERVICE = 1;

  /**
   * DateTimeOfThisService
   */
  public static final int DATE_TIME_OF_THIS_SERVICE = 0;

  /**
   * Electronic Address
   */
  public static final int ELECTRONIC_ADDRESS = 1;

  /**
   * ExtendedPostalAddress
   */
  public static final int EXTENDED_POSTAL_ADDRESS = 1;

  /**
   * InitialRequesterID
   */
  public static final int INITIAL_REQUESTER_ID = 0;

  /**
   * InstitutionSymbol
   */
  public static final int INSTITUTION_SYMBOL = 1;

  /**
   * MediumCharacteristics
   */
  public static final int MEDIUM_CHARACTERISTICS = 1;

  /**
   * MonetaryValue
   */
  public static final int MONETARY_VALUE = 1;

  /**
   * Name of Institution
   */
  public static final int NAME_OF_INSTITUTION = 1;

  /**
   * Name of Person
   */
  public static final int NAME_OF_PERSON = 0;

  /**
   * Name of Person or Institution
   */
  public static final int NAME_OF_PERSON_OR_INSTITUTION = 0;

  /**
   * Person or Institution Symbol
   */
  public static final int PERSON_OR_INSTITUTION_SYMBOL = 0;

  /**
   * Person Symbol
   */
  public static final int PERSON_SYMBOL = 0;

  /**
   * Billing Address
   */
  public static final int BILLING_POSTAL_ADDRESS = 0;

  /**
   * Delivery Address
   */
  public static final int DELIVERY_POSTAL_ADDRESS = 0;

  /**
   * Delivery Address
   */
  public static final int DELIVERY_ELECTRONIC_ADDRESS = 1;

  /**
   * Postal Code
   */
  public static final int POSTAL_CODE = 7;

  /**
   * Post office box
   */
  public static final int POST_OFFICE_BOX = 3;

  /**
   * Region
   */
  public static final int REGION = 5;

  /**
   * Institution symbol
   */
  public static final int STL_INSTITUTION_SYMBOL = 1;

  /**
   * Street and number
   */
  public static final int STREET_AND_NUMBER = 2;

  /**
   * SubTransactionQualifier
   */
  public static final int SUB_TRANSACTION_QUALIFIER = 3;

  /**
   * SupplyMediumType
   */
  public static final int SUPPLY_MEDIUM_TYPE = 0;

  /**
   * System Address
   */
  public static final int SYSTEM_ADDRESS = 2;

  /**
   * System ID
   */
  public static final int SYSTEM_ID = 0;

  /**
   * Time Of Service
   */
  public static final int TIME_OF_SERVICE = 1;

  /**
   * Transaction Group Qualifier
   */
  public static final int TRANSACTION_GROUP_QUALIFIER = 1;

  /**
   * Transaction Qualifier
   */
  public static final int TRANSACTION_QUALIFIER = 2;

  /**
   * Delivery Description
   */
  public static final int DELIVERY_DESCRIPTION = 4;

  /**
   * Delivery Details
   */
  public static final int DELIVERY_DETAILS = 5;

  /**
   * Delivery Name
   */
  public static final int DELIVERY_NAME = 6;

  /**
   * Delivery Time
   */
  public static final int DELIVERY_TIME = 7;

  /**
   * Electronic Delivery Address
   */
  public static final int E_DELIVERY_ADDRESS = 0;

  /**
   * ID
   */
  public static final int DELIVERY_ID = 1;

  /* Transaction Type ******************************************************* */
  public static final int SIMPLE_TT = 1;

  public static final int PARTITIONED_TT = 2;

  public static final int CHAINED_TT = 3;

  /* Service Type ********************************************************* */
  public static final int LOAN_ST = 1;

  /**
   * Transaction, service, item type and delivery requirement values all start at 1, unlike the
   * zero-based field numbers earlier in the class.
   */
  public static final int COPY_NON_RETURNABLE_ST = 2;

  public static final int LOCATIONS_ST = 3;

  public static final int ESTIMATE_ST = 4;

  public static final int RESPONDER_SPECIFIC_ST = 5;

  /* Item Type ************************************************************** */
  public static final int MONOGRAPH_IT = 1;

  public static final int SERIAL_IT = 2;

  public static final int OTHER_IT = 3;

  /* Held Medium Type ******************************************************* */
  public static final int PRINTED_HMT = 1;

  /**
   * Held medium types skip 2, and each one keeps the number of the supply medium of the same name
   * (PRINTED 1, and MICROFORM through OTHER 3 to 7). Only PHOTOCOPY_SM 2 has no held counterpart;
   * for example, FILM_OR_VIDEO_RECORDING_HMT 4 equals FILM_OR_VIDEO_RECORDING_SM 4.
   */
  public static final int MICROFORM_HMT = 3;

  public static final int FILM_OR_VIDEO_RECORDING_HMT = 4;

  public static final int AUDIO_RECORDING_HMT = 5;

  public static final int MACHINE_READABLE_HMT = 6;

  public static final int OTHER_HMT = 7;

  /* Delivery requirements ************************************************** */
  public static final int REQUIRES = 1;

  public static final int DESIRES = 2;

  public static final int NEITHER = 3;

  /* Supply Medium Type ***************************************************** */
  public static final int PRINTED_SM = 1;

  public static final int PHOTOCOPY_SM = 2;

  public static final int MICROFORM_SM = 3;

  public static final int FILM_OR_VIDEO_RECORDING_SM = 4;

  public static final int AUDIO_RECORDING_SM = 5;

  public static final int MACHINE_READABLE_SM = 6;

  public static final int OTHER_SM = 7;

  /* Place On Hold ********************************************************** */
  public static final int YES_POH = 1;

  public static final int NO_POH = 2;

  public static final int ACCORDING_TO_RESPONDER_POLICY_POH = 3;

  /**
   * ORDERED and UNORDERED sit under the place on hold header and reuse 1 and 2, the numbers of
   * YES_POH and NO_POH.
   */
  public static final int ORDERED = 1;

  public static final int UNORDERED = 2;

  /* * Optional Messages Requester Info ************************** */
  public static final int NOTE = 46;

  /* * Extension fields ************************** */
  public static final int EXTENSION_IDENTIFIER = 0;

  /**
   * NOTE, declared above, is 46, the same as REQUESTER_NOTE; the extension fields number
   * identifier, critical and item from 0 to 2.
   */
  public static final int EXTENSION_CRITICAL = 1;

  public static final int EXTENSION_ITEM = 2;

  /* * Prism extensions ************************** */
  public static final int P_OLD_ILL_SYSTEM_ID = 123457;

  /**
   * These Prism numbers lie far above every other int in the class, whose largest value is 102, so
   * they cannot coincide with any tag or field number here.
   */
  public static final int PRISM_ILL_ERR = 123456;

  public static final int PRISM_ILL_ERROR = 12345;

  public static final int PRISM_ILL_ERROR_CODE = 0;

  public static final int PRISM_ILL_ERROR_TEXT = 1;

  /* * Prism ILL ERROR Codes ************************** */
  public static final int MISSING_REQUIRED_FIELD = 1;

  /**
   * Prism error codes run 1 to 7 with no gaps, while the code and text fields above are 0 and 1.
   */
  public static final int INVALID_FIELD_LENGTH = 2;

  public static final int INVALID_FIELD_ID = 3;

  public static final int INVALID_DATA_FORMAT = 4;

  public static final int INVALID_INSTITUTION_SYMBOL = 5;

  public static final int RESOURCE_LIMITATION = 6;

  public static final int UNKNOWN_RESULT = 7;
}

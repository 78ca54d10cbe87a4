package ORG.fenrotra.sip;

/**
 * SIP message types. Prefix of Request
 */
public class SipApi {
	/** Patron status request */
	public static final String PATRON_STATUS_REQUEST = "23";
	/** Checkout */
	public static final String CHECKOUT = "11";
	/** Checkin */
	public static final String CHECKIN = "09";
	/** Block patron */
	public static final String BLOCK_PATRON = "01";
	/** SC status */
	public static final String SC_STATUS = "99";
	/** Request ACS resend */
	public static final String REQUEST_ACS_RESEND = "97";
	/** Login */
	public static final String LOGIN = "93";
	/** Patron information */
	public static final String PATRON_INFORMATION = "63";
	/** End patron session */
	public static final String END_PATRON_SESSION = "35";
	/** Fee paid */
	public static final String FEE_PAID = "37";
	/** Item information */
	public static final String ITEM_INFORMATION = "17";
	/** Item status update */
	public static final String ITEM_STATUS_UPDATE = "19";
	/** Patron enable */
	public static final String PATRON_ENABLE = "25";
	/** Hold */
	public static final String HOLD = "15";
	/** Renew */
	public static final String RENEW = "29";
	/** Renew all */
	public static final String RENEW_ALL = "65";
	
	/** Patron status response */
	public static final String PATRON_STATUS_RESPONSE = "24";
	/** Checkout response */
	public static final String CHECKOUT_RESPONSE = "12";
	/** Checkin response */
	public static final String CHECKIN_RESPONSE = "10";
	/** ACS status */
	public static final String ACS_STATUS = "98";
	/** Request SC resend */
	public static final String REQUEST_SC_RESEND = "96";
	/** Login response */
	public static final String LOGIN_RESPONSE = "94";
	/** Patron information response */
	public static final String PATRON_INFORMATION_RESPONSE = "64";
	/** End session response */
	public static final String END_SESSION_RESPONSE = "36";
	/** Fee paid response */
	public static final String FEE_PAID_RESPONSE = "38";
	/** Item information response */
	public static final String ITEM_INFORMATION_RESPONSE = "18";
	/** Item status update response */
	public static final String ITEM_STATUS_UPDATE_RESPONSE = "20";
	/** Patron enable response */
	public static final String PATRON_ENABLE_RESPONSE = "26";
	/** Hold response */
	public static final String HOLD_RESPONSE = "16";
	/** Renew response */
	public static final String RENEW_RESPONSE = "30";
	/** Renew all response */
	public static final String RENEW_ALL_RESPONSE = "66";
	
	// Field identifiers after prefix
	/** Field containing Patron identifier (borrower barcode) */
	public static final String PATRON_IDENTIFIER = "AA";
	/** Field containing item identifier (item barcode) */
	public static final String ITEM_IDENTIFIER = "AB";
	/** Terminal password */
	public static final String TERMINAL_PASSWORD =	"AC";
	/** Patron password */
	public static final String PATRON_PASSWORD =	"AD";
	/** Personal Name */
	public static final String PERSONAL_NAME =		"AE";
	/** Screen Message */
	public static final String SCREEN_MESSAGE =		"AF";
	/** Print Line */
	public static final String PRINT_LINE =			"AG";
	/** Field containing due date */
	public static final String DUE_DATE =			"AH";
	/** Field containing title identifier (call number) */
	public static final String TITLE_IDENTIFIER =	"AJ";
	/** Blocked card message */
	public static final String BLOCKED_CARD_MESSAGE=	"AL";
	/** Library name */
	public static final String LIBRARY_NAME	=		"AM";
	/** Terminal location */
	public static final String TERMINAL_LOCATION =	"AN";
	/** Institution id */
	public static final String INSTITUTION_ID =		"AO";
	/** Current location */
	public static final String CURRENT_LOCATION=	"AP";
	/** Permanent location */
	public static final String PERMANENT_LOCATION = "AQ";
	/** Hold items */
	public static final String HOLD_ITEMS =			"AS";
	/** Overdue items */
	public static final String OVERDUE_ITEMS =		"AT";
	/** Charged items */
	public static final String CHARGED_ITEMS =		"AU";
	/** Fine items */
	public static final String FINE_ITEMS =			"AV";
	/** Sequence (retransmission) number */
	public static final String SEQUENCE_NUMBER =	"AY";
	/** Checksum */
	public static final String CHECKSUM =			"AZ";
	/** Home address */
	public static final String HOME_ADDRESS =		"BD";
	/** Email address */
	public static final String EMAIL_ADDRESS	= 	"BE";
	/** Home phone number */
	public static final String HOME_PHONE_NUMBER =	"BF";
	/** Owner */
	public static final String OWNER =				"BG";
	/** Currency type */
	public static final String CURRENCY_TYPE =		"BH";
	/** Cancel */
	public static final String CANCEL =				"BI";
	/** Transaction identifier */
	public static final String TRANSACTION_ID =		"BK";
	/** Valid patron */
	public static final String VALID_PATRON =		"BL";
	/** Renewed items */
	public static final String RENEWED_ITEMS =		"BM";
	/** Unrenewed items */
	public static final String UNRENEWED_ITEMS =	"BN";
	/** Fee acknowledged */
	public static final String FEE_ACKNOWLEDGED	= 	"BO";
	/** Start item */
	public static final String START_ITEM =			"BP";
	/** End item */
	public static final String END_ITEM	=			"BQ";
	/** Queue position */
	public static final String QUEUE_POSITION =		"BR";
	/** Pickup location */
	public static final String PICKUP_LOCATION =	"BS";
	/** Fee type */
	public static final String FEE_TYPE =			"BT";
	/** Recall items */
	public static final String RECALL_ITEMS =		"BU";
	/** Fee amount */
	public static final String FEE_AMOUNT =			"BV";
	/** Expiration date */
	public static final String EXPIRATION_DATE	= 	"BW";
	/** Supported messages */
	public static final String SUPPORTED_MESSAGES =	"BX";
	/** Hold type */
	public static final String HOLD_TYPE =			"BY";
	/** Hold items limit */
	public static final String HOLD_ITEMS_LIMIT =	"BZ";
	/** Overdue items limit */
	public static final String OVERDUE_ITEMS_LIMIT = "CA";
	/** Charged items limit */
	public static final String CHARGED_ITEMS_LIMIT = "CB";
	/** Fee limit */
	public static final String FEE_LIMIT =			"CC";
	/** Unavailable hold items */
	public static final String UNAVAILABLE_HOLD_ITEMS = "CD";
	/** Hold queue length */
	public static final String HOLD_QUEUE_LENGTH = 	"CF";
	/** Fee identifier */
	public static final String FEE_IDENTIFIER =		"CG";
	/** Item properties */
	public static final String ITEM_PROPERTIES =	"CH";
	/** Security inhibit */
	public static final String SECURITY_INHIBIT =	"CI";
	/** Recall date */
	public static final String RECALL_DATE =		"CJ";
	/** Media type */
	public static final String MEDIA_TYPE =			"CK";
	/** Sort bin */
	public static final String SORT_BIN =			"CL";
	/** Hold pickup date */
	public static final String HOLD_PICKUP_DATE =	"CM";
	/** login user id */
	public static final String LOGIN_USER_ID =		"CN";
	/** login password */
	public static final String LOGIN_PASSWORD =		"CO";
	/** location code */
	public static final String LOCATION_CODE =		"CP";
	/** Valid patron password */
	public static final String VALID_PATRON_PASSWORD =	"CQ";
	
	/** Field Delimiter */
	public static final String FIELD_TERMINATOR =	"|";
	/** Message terminator */
	public static final String MESSAGE_TERMINATOR = "\r";
	/**
	 * Read once from the JVM, so it is "\n" or "\r\n" depending on the platform. It is unrelated
	 * to MESSAGE_TERMINATOR, which is the "\r" that ends a SIP message and that SipConnect reads
	 * up to.
	 */
	public static final String nL= System.getProperty("line.separator");
}

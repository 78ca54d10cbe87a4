/*
 * Runs one request and reply exchange over a PSPIConnection and leaves the reply where callers and
 * subclasses can read it. execute asks the subclass for an encoded BerString with buildRequest,
 * writes it, reads a DataDir reply into resDir, takes the status code out of that reply and then
 * passes the whole reply to the subclass's parseResponse. The reply and the status code are shared
 * state among execute, subclasses and callers; the status starts at -1 until a reply carrying a
 * status field has been read. Two blocks of int constants give the protocol's tag numbers and
 * status codes, and a static table maps each status code to its text for statusMsg.
 */
package ORG.fenrotra.pspi;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.fmts.FormatBerUtil;

import java.util.Vector;

/**
 * The base class used for all PSPI objects.
 *
 */
public abstract class PSPIObject {

    /**
     * Package-private, so other classes in ORG.fenrotra.pspi can reach the connection directly.
     */
    PSPIConnection conn;
    /**
     * Holds the reply read by the most recent execute call. It stays null until execute has run,
     * and each later call replaces it. It is public, so callers can read reply fields directly
     * after execute returns, beyond whatever parseResponse extracts.
     */
    public DataDir resDir = null;
    

// Tag definitions
public static final int PS_PRODUCE_ADD_FLAG_TAG = 0;
/**
 * Most constants ending in _REQUEST are followed by a matching _RESPONSE one higher, as with 1 and
 * 2 here, or PS_FIND_REQUEST 45 and PS_FIND_RESPONSE 46 further down.
 */
public static final int PS_ADD_REQUEST          = 1;
public static final int PS_ADD_RESPONSE         = 2;
public static final int PS_SAVE_REC_AGE_TAG     = 3;
public static final int PS_PRODUCE_ALL_FLAG_TAG = 4;
public static final int PS_QUICKVIEW_BLOCK_DEPTH_TAG = 5;
public static final int PS_QUICKVIEW_BLOCK_SIZE_TAG  = 6;
public static final int PS_NEW_SCAN_TAG         = 7;
public static final int PS_ORIGINAL_BIB_TAG     = 8;
public static final int PS_ADD_SAVE_TAG         = 9;
public static final int PS_AUTH_LEVEL_TAG       = 10;
public static final int PS_AUTH_NUM_TAG         = 11;
public static final int PS_BIB_FORMAT_TAG       = 12;
public static final int PS_BOTTOM_OF_LIST_FLAG_TAG = 13;
public static final int PS_CANCEL_MERGE_REQUEST    = 14;
public static final int PS_CANCEL_MERGE_RESPONSE   = 15;
public static final int PS_CAT_SOURCE_CODE_TAG     = 16;
public static final int PS_CD_NAME_TAG             = 17;
public static final int PS_TR_CD_VIEW_TAG        = 18;
public static final int PS_CHARACTER_SETS_TAG      = 19;
public static final int PS_CONNECT_TIME_TAG        = 20;
public static final int PS_SCAN_CONTINUE_TYPE_TAG  = 21;
public static final int PS_COUNTRY_CODE_TAG        = 22;
public static final int PS_COUNTRY_HOLDINGS_TAG    = 23;
public static final int PS_DATABASE_ID_TAG         = 24;
public static final int PS_DATE_ADDED_TAG          = 25;
public static final int PS_DEFAULT_QUALIFIERS_TAG  = 26;
public static final int PS_DELETE_HOLDINGS_REQUEST = 27;
public static final int PS_DELETE_HOLDINGS_RESPONSE = 28;
public static final int PS_DELETE_LDRS_FLAG_TAG     = 29;
public static final int PS_DELETE_REQUEST           = 30;
public static final int PS_DELETE_RESPONSE          = 31;
public static final int PS_DISPLAY_REQUEST          = 32;
public static final int PS_DISPLAY_RESPONSE         = 33;
public static final int PS_DISPLAY_FORMAT_TAG       = 34;
public static final int PS_DLC_SOURCE_FLAG_TAG      = 35;
public static final int PS_FIELD_OCCUR_NUM_TAG      = 36;
public static final int PS_FIELD_TAG_TAG            = 37;
public static final int PS_ERR_TEXT_TAG             = 38;
public static final int PS_GENERAL_ERROR_TAG        = 39;
public static final int PS_ERR_REC_VIEW_TAG       = 40;
public static final int PS_ADD_CD_TAG               = 41;
public static final int PS_SCAN_EXPANDED_TERM_TAG   = 42;
public static final int PS_EXPORT_NOTICE_TAG        = 43;
public static final int PS_PRODUCE_EXTRA_CARDS_TAG  = 44;
public static final int PS_FIND_REQUEST             = 45;
public static final int PS_FIND_RESPONSE            = 46;
public static final int PS_FIND_STRING_TAG          = 47;
public static final int PS_PUBLICATION_DATE_RANGE_TAG = 48;
public static final int PS_GROUP_OLUC_VIEW_TAG      = 49;
public static final int PS_RECORD_START_TAG         = 50;
public static final int PS_HITLIST_ID_TAG           = 51;
public static final int PS_ADD_SAVE_DATA_TAG        = 52;
public static final int PS_HOLDINGS_COUNT_TAG       = 53;
public static final int PS_HOLDING_INSTITUTIONS_TAG = 54;
public static final int PS_IDLE_LOGOUT_NOTICE       = 55;
public static final int PS_INSTITUTION_SYMBOL_TAG   = 56;
public static final int PS_KEYWORD_COMPONENT_TAG    = 57;
public static final int PS_LOCK_REQUEST             = 58;
public static final int PS_LOCK_RESPONSE            = 59;
public static final int PS_LOGOFF_REQUEST           = 60;
public static final int PS_LOGOFF_RESPONSE          = 61;
public static final int PS_LOGON_REQUEST            = 62;
public static final int PS_LOGON_RESPONSE           = 63;
public static final int PS_LINK_REQUEST             = 64;
public static final int PS_LINK_RESPONSE            = 65;
public static final int PS_MATCHING_TERM_INDEX_TAG  = 66;
public static final int PS_MAX_LIST_ITEMS_TAG       = 67;
public static final int PS_MERGE_REQUEST            = 68;
public static final int PS_MERGE_RESPONSE           = 69;
public static final int PS_MESSAGE_OF_THE_DAY_TAG   = 70;
public static final int PS_MESSAGE_COUNT_TAG        = 71;
public static final int PS_MESSAGE_NUM_TAG          = 72;
public static final int PS_NEWS_SUMMARY_TAG         = 73;
public static final int PS_NEWS_TEXT_TAG            = 74;
public static final int PS_NEWS_TOPIC_TAG           = 75;
public static final int PS_OCLC_NUM_TAG             = 76;
public static final int PS_ADD_CD_DATA_TAG          = 77;
public static final int PS_PASSWORD_TAG             = 78;
public static final int PS_POSTINGS_COUNT_TAG       = 79;
public static final int PS_PRIME_TIME_FLAG_TAG      = 80;
public static final int PS_PRODUCE_REQUEST          = 81;
public static final int PS_PRODUCE_RESPONSE         = 82;
public static final int PS_PUBLICATION_DATE_TAG     = 83;
public static final int PS_VALIDATION_ERROR_TAG     = 84;
public static final int PS_MICROFORM_QUALIFIER_TAG  = 85;
public static final int PS_VALIDATE_DATA_TAG        = 86;
public static final int PS_DATE_USED_TAG            = 87;
public static final int PS_RECORD_COUNT_TAG         = 88;
public static final int PS_UNLOCK_REQUEST           = 89;
public static final int PS_UNLOCK_RESPONSE          = 90;
public static final int PS_REL_REC_NUM_TAG          = 91;
public static final int PS_REPLACE_REQUEST          = 92;
public static final int PS_REPLACE_RESPONSE         = 93;
public static final int PS_BRIEF_BIB_1XX_2XX_TAG    = 94;
public static final int PS_SCAN_TERM_TAG            = 95;
public static final int PS_SAVE_FILE_SLOT_NUM_TAG   = 96;
public static final int PS_TR_SAVE_VIEW_TAG       = 97;
public static final int PS_SCAN_REQUEST             = 98;
public static final int PS_SCAN_RESPONSE            = 99;
public static final int PS_SCAN_MODE_TAG            = 100;
public static final int PS_SCAN_TYPE_TAG            = 101;
public static final int PS_SEARCH_TYPE_TAG          = 102;
public static final int PS_DISPLAY_HOLDINGS_REQUEST = 103;
public static final int PS_DISPLAY_HOLDINGS_RESPONSE = 104;
public static final int PS_SORT_COUNT_TAG            = 105;
public static final int PS_SORT_START_TAG            = 106;
public static final int PS_STATE_CODE_TAG            = 107; 
public static final int PS_STATE_HOLDINGS_TAG        = 108;
/**
 * This is the only tag this class reads itself. execute turns it into the decimal string "109"
 * with String.valueOf and asks FormatBerUtil.fieldVector for the reply fields with that tag.
 * Changing its value changes which reply field is taken as the status.
 */
public static final int PS_STATUS_CODE_TAG           = 109;
public static final int PS_STATUS_MESSAGE_TAG        = 110;
public static final int PS_PRISM_SYSTEM_TAG          = 111;

/**
 * The numbering carries on from 111 across the blank line, so the groups below are layout only and
 * every tag value in the class stays distinct.
 */
public static final int PS_CHANGE_AUTH_LEVEL_REQUEST = 112;
public static final int PS_CHANGE_AUTH_LEVEL_RESPONSE = 113;
public static final int PS_TOP_OF_LIST_FLAG_TAG        = 114;
public static final int PS_TR_AUTH_VIEW_TAG        = 115;
public static final int PS_TR_OLUC_NAME_VIEW_TAG   = 116;
public static final int PS_TR_OLUC_TITLE_VIEW_TAG  = 117;
public static final int PS_UPDATE_REQUEST            = 118;
public static final int PS_UPDATE_RESPONSE           = 119;
public static final int PS_VALIDATE_REQUEST          = 120;
public static final int PS_VALIDATE_RESPONSE         = 121;
/**
 * Unlike the paired entries, this response constant has no _REQUEST value directly below it,
 * because 120 and 121 form the validate pair.
 */
public static final int PS_REJECT_RESPONSE           = 122;

public static final int PS_LOGON_GREETING_TAG        = 123;
public static final int PS_LOGON_DATA_TAG            = 124;
public static final int PS_INACTIVITY_TIMEOUT_TAG    = 125;
public static final int PS_LOGOFF_DATA_TAG           = 126;

public static final int PS_QUERY_FIND_TAG            = 127;
public static final int PS_FILEINFO_FIND_TAG         = 128;
public static final int PS_RECORD_FIND_TAG           = 129;
public static final int PS_SCANNABLE_INDEX_FIND_TAG  = 130;

public static final int PS_FIND_DATA_TAG             = 131;
public static final int PS_RECORD_DATA_TAG           = 132;
public static final int PS_KEYWORD_TERM_TAG          = 133;
public static final int PS_KEYWORD_LABEL_TAG         = 134;
public static final int PS_KEYWORD_DATA_TAG          = 135;
public static final int PS_GROUP_VIEW_TAG            = 136;
public static final int PS_TRUNCATED_VIEW_TAG        = 137;
public static final int PS_TR_TITLE_TAG              = 138;
public static final int PS_TR_NAME_TAG               = 139;
public static final int PS_TR_PUBLISHER_TAG          = 140;
public static final int PS_VERN_TR_TITLE_TAG         = 141;
public static final int PS_VERN_TR_NAME_TAG          = 142;
public static final int PS_VERN_TR_PUBLISHER_TAG     = 143;
public static final int PS_TR_OLUC_MAIN_VIEW_TAG     = 144;
public static final int PS_TR_MAIN_ENTRY_TAG         = 145;
public static final int PS_VERN_TR_MAIN_ENTRY_TAG    = 146;
public static final int PS_TR_OLUC_MUSIC_VIEW_TAG    = 147;
public static final int PS_TR_MUSIC_PUB_NUM_TAG      = 148;
public static final int PS_TR_OLUC_GOV_VIEW_TAG      = 149;
public static final int PS_TR_GOV_DOC_NUM_TAG        = 150;
public static final int PS_TR_AUTH_ACC_VIEW_TAG      = 151;
public static final int PS_TR_ACC_HEADING_TAG        = 152;
public static final int PS_TR_AUTH_EST_VIEW_TAG      = 153;
public static final int PS_TR_EST_HEADING_TAG        = 154;
public static final int PS_DATE_REPLACED_TAG         = 155;
public static final int PS_TR_NEWS_VIEW_TAG          = 156;
public static final int PS_BRIEF_VIEW_TAG            = 157;
public static final int PS_BRIEF_OLUC_VIEW_TAG       = 158;
public static final int PS_VERN_BRIEF_BIB_1XX_2XX_TAG = 159;
public static final int PS_BRIEF_AUTH_ACC_VIEW_TAG   = 160;
public static final int PS_BRIEF_ACC_HEADING_TAG     = 161;
public static final int PS_BRIEF_AUTH_EST_VIEW_TAG   = 162;
public static final int PS_BRIEF_EST_HEADING_TAG     = 163;
public static final int PS_QUICKVIEW_VIEW_TAG        = 164;
public static final int PS_FULL_AUTH_VIEW_TAG        = 165;
public static final int PS_MARC_AUTH_REC_TAG         = 166;
public static final int PS_FULL_OLUC_VIEW_TAG        = 167;
public static final int PS_MARC_BIB_REC_TAG          = 168;
public static final int PS_REC_LOCKED_FLAG_TAG       = 169;
public static final int PS_REC_HELD_FLAG_TAG         = 170;
public static final int PS_FULL_SAVE_VIEW_TAG        = 171;
public static final int PS_REC_MODIFIED_FLAG_TAG     = 172;
public static final int PS_FULL_CD_VIEW_TAG          = 173;
public static final int PS_FULL_NEWS_VIEW_TAG        = 174;
public static final int PS_FULL_VIEW_TAG             = 175;
public static final int PS_APPLIED_QUALIFIERS_TAG    = 176;
public static final int PS_DATES_QUALIFIER_TAG       = 177;
public static final int PS_RECORD_SPECIFICATION_TAG  = 178;
public static final int PS_BRIEF_BIB_OTHER_TEXT_TAG  = 179;
public static final int PS_TR_OLUC_TITLE_VIEW_LIST_TAG  = 180;
public static final int PS_TR_OLUC_NAME_VIEW_LIST_TAG   = 181;
public static final int PS_TR_OLUC_MAIN_VIEW_LIST_TAG   = 182;
public static final int PS_TR_OLUC_MUSIC_VIEW_LIST_TAG  = 183;
public static final int PS_TR_OLUC_GOV_VIEW_LIST_TAG    = 184;
public static final int PS_TR_AUTH_ACC_VIEW_LIST_TAG    = 185;
public static final int PS_TR_AUTH_EST_VIEW_LIST_TAG    = 186;
public static final int PS_TR_SAVE_VIEW_LIST_TAG        = 187;
public static final int PS_TR_NEWS_VIEW_LIST_TAG        = 188;
public static final int PS_TR_CD_VIEW_LIST_TAG          = 189;
public static final int PS_BRIEF_OLUC_VIEW_LIST_TAG     = 190;
public static final int PS_BRIEF_AUTH_ACC_VIEW_LIST_TAG = 191;
public static final int PS_BRIEF_AUTH_EST_VIEW_LIST_TAG = 192;
public static final int PS_ALL_HOLDINGS_VIEW_TAG        = 193;
public static final int PS_REGIONAL_HOLDINGS_VIEW_TAG   = 194;
public static final int PS_STATE_HOLDINGS_VIEW_TAG      = 195;
public static final int PS_HOLDINGS_TYPE_TAG            = 196;
public static final int PS_DISPLAY_HOLDINGS_DATA_TAG    = 197;
public static final int PS_DISPLAY_DATA_TAG             = 198;
public static final int PS_HOLDINGS_VIEW_TAG            = 199;
public static final int PS_PRODUCE_DATA_TAG             = 200;
public static final int PS_CONTROL_NUM_TAG              = 201;
public static final int PS_REPLACE_DATA_TAG             = 202;
public static final int PS_NAME_OR_TITLE_TAG            = 203;
public static final int PS_VERN_NAME_OR_TITLE_TAG       = 204;
public static final int PS_ADD_DATA_TAG                 = 205;
public static final int PS_DELETE_OLUC_TAG              = 206;
public static final int PS_DELETE_SAVE_TAG              = 207;
public static final int PS_DELETE_CD_TAG                = 208;
public static final int PS_DELETE_HOLDINGS_DATA_TAG     = 209;
public static final int PS_LOCK_OLUC_TAG                = 210;
public static final int PS_LOCK_DATA_TAG                = 211;
public static final int PS_NEW_COMMAND_FLAG_TAG         = 212;
public static final int PS_REPLACE_OLUC_TAG             = 213;
public static final int PS_REPLACE_SAVE_TAG             = 214;
public static final int PS_REPLACE_CD_TAG               = 215;
public static final int PS_REPLACE_OLUC_VIEW_TAG        = 216;
public static final int PS_REPLACE_SAVE_VIEW_TAG        = 217;
public static final int PS_REPLACE_CD_VIEW_TAG          = 218;
public static final int PS_CONTINUED_SCAN_TAG           = 219;
public static final int PS_NEW_EXPANDED_SCAN_TAG        = 220;
public static final int PS_CONTINUED_EXPANDED_SCAN_TAG  = 221;
public static final int PS_SCAN_DATA_TAG                = 222;
public static final int PS_ROOT_INDEX_VIEW_TAG          = 223;
public static final int PS_ROOT_INDEX_TAG               = 224;
public static final int PS_EXPANDED_INDEX_VIEW_TAG      = 225;
public static final int PS_EXPANDED_INDEX_TAG           = 226;
public static final int PS_UNLOCK_OLUC_TAG              = 227;
public static final int PS_UNLOCK_SAVE_TAG              = 228;
public static final int PS_UPDATE_DATA_TAG              = 229;
public static final int PS_VERN_TR_MUSIC_PUB_NUM_TAG    = 230;
public static final int PS_VERN_TR_GOV_DOC_NUM_TAG      = 231;
public static final int PS_FIXED_FIELD_ERROR_TAG        = 232;
public static final int PS_VARIABLE_FIELD_ERROR_TAG     = 233;
public static final int PS_MARC_FIELD_ERROR_TAG         = 234;
public static final int PS_RELATIVE_FIELD_NUM_TAG       = 235;
public static final int PS_EXPORT_NOTICE_REQUEST        = 236;
public static final int PS_EXPORT_NOTICE_RESPONSE       = 237;
public static final int PS_PRODUCE_RECORD_DATA_TAG      = 238;
public static final int PS_VALIDATE_RECORD_DATA_TAG     = 239;
public static final int PS_CHANGE_INSTITUTION_REQUEST   = 240;
public static final int PS_CHANGE_INSTITUTION_RESPONSE  = 241;
public static final int PS_UPDATE_RECORD_DATA_TAG       = 242;
public static final int PS_DELETE_HOLDINGS_RECORD_DATA_TAG = 243;
public static final int PS_UNLOCK_DATA_TAG                 = 244;
public static final int PS_REPLACE_RECORD_DATA_TAG         = 245;
public static final int PS_DELETE_DATA_TAG                 = 246;
public static final int PS_XREF_CONTROL_NUM_TAG            = 247;
public static final int PS_SCAN_LABEL_AND_TERM_TAG         = 248;
public static final int PS_EXPANDED_INDEX_ENTRY_TAG        = 249;
public static final int PS_STOPWORD_FLAG_TAG               = 250;
public static final int PS_CA_LIST_TAG                     = 251;
public static final int PS_HOST_CA_LIST_TAG                = 252;
public static final int PS_SPINE_LABEL_TYPE_TAG            = 253;
public static final int PS_WORKSTATION_CA_LIST_TAG         = 254;
public static final int PS_CA_ALTERNATE_DISPLAY_TAG        = 255;
public static final int PS_CA_APPLY_CD_TAG                 = 256;
public static final int PS_CA_COPY_TAG                     = 257;
public static final int PS_CA_CUT_TAG                      = 258;
public static final int PS_CA_EDIT_FIXED_FIELD_TAG         = 259;
public static final int PS_CA_EDIT_VARIABLE_FIELD_TAG      = 260;
public static final int PS_CA_MARK_FOR_TRANSFER_TAG        = 261;
public static final int PS_CA_NEW_TAG                      = 262;
public static final int PS_CA_PASTE_TAG                    = 263;
public static final int PS_CA_REFORMAT_TAG                 = 264;
public static final int PS_CA_SPINE_LABEL_TAG              = 265;
public static final int PS_CA_UNEDIT_TAG                   = 266;
public static final int PS_CA_TRANSFER_TAG                 = 267;
public static final int PS_CA_WORKFORM_TAG                 = 268;
public static final int PS_CHANGE_AUTH_LEVEL_DATA_TAG      = 269; 
public static final int PS_CA_BIB_TAG                      = 270;
public static final int PS_CA_CD_WORKFORM_TAG              = 271;
public static final int PS_COUNT_LIMIT_EXCEEDED_TAG        = 272;
public static final int PS_CJK_DATA_FLAG_TAG               = 273;
public static final int PS_DEFAULT_CLASSIFICATION_TAG      = 274;
public static final int PS_MAIN_HOLDING_LIBRARY_SYMBOL_TAG = 275;
public static final int PS_AUTH_LEVELS_LIST_TAG            = 276;
public static final int PS_CHANGE_INSTITUTION_DATA_TAG     = 277;
public static final int PS_EXPORT_CONTROL_NUM_TAG          = 278;
public static final int PS_MARC_DATE_REPLACED_TAG          = 279;
public static final int PS_CONTROL_NUM_LIST_TAG            = 280;
public static final int PS_LINK_DATA_TAG                   = 281;
public static final int PS_MERGE_DATA_TAG                  = 282;
public static final int PS_REC_CHECKSUM_TAG                = 283;
public static final int PS_DIAG_MESSAGE_TAG                = 284;
public static final int PS_DIAG_MODE_FLAG_TAG              = 285;
public static final int PS_DIAG_MESSAGE_ON_REQUEST         = 286;
public static final int PS_DIAG_MESSAGE_ON_RESPONSE        = 287;
public static final int PS_DIAG_MESSAGE_OFF_REQUEST        = 288;
public static final int PS_DIAG_MESSAGE_OFF_RESPONSE       = 289;
public static final int PS_RESET_REQUEST                   = 290;
public static final int PS_RESET_RESPONSE                  = 291;
public static final int PS_CHANGED_RECORD_TAG              = 292;
public static final int PS_RETAIN_LOCK_FLAG_TAG            = 293; 
public static final int PS_NEWS_SYSTEM_TAG                 = 294; 
public static final int PS_RECORD_ERROR_LIST_TAG           = 295; 
public static final int PS_RECORD_ERROR_INFO_TAG           = 296; 
/**
 * Four _REQUEST constants run in a row from 297 to 300, with no _RESPONSE value between them,
 * unlike the request and response pairs elsewhere in the block.
 */
public static final int PS_RHX_CONNECT_REQUEST             = 297; 
public static final int PS_RHX_ABORT_REQUEST               = 298;
public static final int PS_PSPI_RELEASE_REQUEST            = 299; 
public static final int PS_PSPI_USER_INFO_REQUEST          = 300; 
public static final int PS_SAVE_RECORD_TYPE_TAG              = 301;
public static final int PS_SAVE_RECORD_DELETED_FLAG_TAG      = 302;
public static final int PS_DISCONNECT_FLAG_TAG               = 303;
public static final int PS_POSTINGS_LIMIT_REACHED_FLAG_TAG   = 304;
public static final int PS_ARCHIVE_REQUEST                   = 305;
public static final int PS_ARCHIVE_RESPONSE                  = 306;
public static final int PS_VALIDATION_TYPE_TAG               = 307;
public static final int PS_ARCHIVE_DATA_TAG                  = 308;
public static final int PS_ARCHIVED_FLAG_TAG                 = 309;
public static final int PS_ASSOCIATION_ID_TAG                = 310;
public static final int PS_SESSION_MANAGEMENT_REQUEST        = 311;
public static final int PS_SESSION_MANAGEMENT_RESPONSE       = 312;
public static final int PS_RESET_INACTIVITY_TIMER_TAG        = 313;
public static final int PS_SECONDS_SINCE_ACTIVITY_TAG        = 314;
public static final int PS_SET_DIAG_MODE_TAG                 = 315;
public static final int PS_DIAG_MODE_TAG                     = 316;
public static final int PS_SECONDS_LEFT_TAG                  = 317;
public static final int PS_PRODUCT_NAME_TAG                  = 318;
public static final int PS_PRODUCT_INFO_TAG                  = 319;
public static final int PS_FILE_LIST_TAG                     = 320;
public static final int PS_FILE_NAME_TAG                     = 321;
public static final int PS_VERSION_TAG                       = 322;
public static final int PS_TIMESTAMP_TAG                     = 323;
public static final int PS_FILE_SIZE_TAG                     = 324;


/**
 * 325 follows 324 directly even across the two blank lines, so the sequence has no gap here.
 */
public static final int PS_BATCH_MODE_FLAG_TAG               = 325;
public static final int PS_DOWNLOAD_REQUEST                  = 326;
public static final int PS_DOWNLOAD_RESPONSE                 = 327;
public static final int PS_STACK_REQUEST                     = 328;
public static final int PS_STACK_RESPONSE                    = 329;
public static final int PS_STACK_DATA_TAG                    = 330;
public static final int PS_COMMAND_TAG                       = 331;
public static final int PS_DOWNLOAD_DATA_TAG                 = 332;
public static final int PS_DATA_TAG                          = 333;
public static final int PS_BYTES_LEFT_TAG                    = 334;
public static final int PS_CONFIG_INFO_TAG                   = 335;
public static final int PS_LOCAL_FILE_NAME_TAG               = 336;
public static final int PS_BLOCK_SIZE_TAG                    = 337;
public static final int PS_ADDITIONAL_SYSTEMS_TAG            = 338;

public static final int PS_RELOGON_REQUEST                   = 339;
public static final int PS_RELOGON_RESPONSE                  = 340;

public static final int PS_SET_BATCH_MODE_TAG                = 341;
public static final int PS_RECORD_TYPE_TAG                   = 342;
public static final int PS_GET_TIME_TAG                      = 343;
public static final int PS_TIME_TYPE_TAG                     = 344;
public static final int PS_NUM_ERRORS_ALLOWED_TAG            = 345;
public static final int PS_NUM_ERRORS_TAG                    = 346;

public static final int PS_REPLACE_PROMPTCAT_TAG             = 347;
public static final int PS_REPLACE_BIBNOTE_TAG               = 348;
public static final int PS_TR_PROMPTCAT_VIEW_LIST_TAG        = 349;
public static final int PS_TR_PROMPTCAT_VIEW_TAG             = 350;
public static final int PS_RECORD_EXPORTED_FLAG_TAG          = 351;

public static final int PS_RECORD_SAVED_FLAG_TAG             = 352;
public static final int PS_TR_BIBNOTE_VIEW_LIST_TAG          = 353;
public static final int PS_TR_BIBNOTE_VIEW_TAG               = 354;
public static final int PS_FULL_PROMPTCAT_VIEW_TAG           = 355;
public static final int PS_FULL_BIBNOTE_VIEW_TAG             = 356;
public static final int PS_GROUP_PROMPTCAT_VIEW_TAG          = 357;
public static final int PS_VENDOR_SYMBOL_TAG                 = 358;
public static final int PS_GROUP_BIBNOTE_VIEW_TAG            = 359;
public static final int PS_DELETE_PROMPTCAT_TAG              = 360;
public static final int PS_DELETE_BIBNOTE_TAG                = 361;
public static final int PS_REPLACE_PROMPTCAT_VIEW_TAG        = 362;
public static final int PS_REPLACE_BIBNOTE_VIEW_TAG          = 363;
public static final int PS_ITEM_NUM_TAG                      = 364;
public static final int PS_UNLOCK_PROMPTCAT_TAG              = 365;
public static final int PS_UNLOCK_BIBNOTE_TAG                = 366;
public static final int PS_EXPORT_DATE_TAG                   = 367;
public static final int PS_INSTITUTION_NUM_TAG               = 368;
public static final int PS_CONTROL_NUM_PREFIX_TAG            = 369;

public static final int PS_HP_NAME_TAG                       = 370;
public static final int PS_HP_DESC_TAG                       = 371;
public static final int PS_TR_HP_VIEW_TAG                    = 372;
public static final int PS_TR_HP_VIEW_LIST_TAG               = 373;
public static final int PS_TR_IDP_VIEW_LIST_TAG              = 374;
public static final int PS_TR_IDP_VIEW_TAG                   = 375;
public static final int PS_IDP_NAME_TAG                      = 376;
public static final int PS_DESCRIPTION_TAG                   = 377;
public static final int PS_ILL_SERVICE_TYPE_TAG             = 378;
public static final int PS_ILL_PATRON_STATUS_LIST_TAG       = 379;
public static final int PS_ILL_PATRON_STATUS_TAG            = 380;
public static final int PS_ILL_PATRON_DEPARTMENT_LIST_TAG   = 381;
public static final int PS_ILL_PATRON_DEPARTMENT_TAG        = 382;
public static final int PS_ILL_PATRON_MAX_COST_TAG          = 383;
public static final int PS_ILL_PATRON_MAX_COST_UNIT_TAG     = 384;
public static final int PS_ILL_PATRON_MAX_COST_SUBUNIT_TAG  = 385;
public static final int PS_ILL_NEED_BEFORE_DAYS_TAG         = 386;
public static final int PS_ILL_NEED_BEFORE_DAYS_LOWER_TAG   = 387;
public static final int PS_ILL_NEED_BEFORE_DAYS_UPPER_TAG   = 388;
public static final int  PS_BIB_FORMAT_LIST_TAG             = 389;
public static final int PS_LANGUAGE_CODE_LIST_TAG           = 390;
public static final int PS_LANGUAGE_CODE_TAG                = 391;
public static final int PS_ILL_AGE_OF_MATERIAL_TAG          = 392;
public static final int PS_ILL_AGE_OF_MATERIAL_LOWER_TAG    = 393;
public static final int PS_ILL_AGE_OF_MATERIAL_UPPER_TAG    = 394;
public static final int PS_ILL_HOLDINGS_PROHIBITED_FLAG_TAG = 395;
public static final int PS_ILL_MIN_NUM_LENDERS_TAG          = 396;
public static final int PS_ILL_PRODUCE_FLAG_TAG             = 397;
public static final int PS_IDP_REC_TAG                      = 398;
public static final int PS_FULL_IDP_VIEW_TAG                = 399;
public static final int PS_ADD_IDP_TAG                      = 400;
public static final int PS_ADD_IDP_DATA_TAG                 = 401;
public static final int PS_SLOT_NUM_TAG                     = 402;
public static final int PS_REPLACE_IDP_TAG                  = 403;
public static final int PS_REP_IDP_DATA_TAG                 = 404;
public static final int PS_DELETE_IDP_TAG                   = 405;
public static final int PS_PRODUCT_ID_TAG                   = 406;
public static final int PS_NO_DATE_CHECK_FLAG_TAG           = 407;
public static final int PS_LOCK_FLAG_TAG                    = 408;
public static final int PS_NUM_HOLDINGS_DELETED_TAG         = 409;
public static final int PS_HOLDINGS_DELETED_FLAG_TAG        = 410;
public static final int PS_HG_NAME_TAG                      = 411;
public static final int PS_HG_DESC_TAG                      = 412;
public static final int PS_TR_HG_VIEW_TAG                   = 413;
public static final int PS_TR_HG_VIEW_LIST_TAG              = 414;
public static final int PS_ILL_REQUEST_SOURCE_LIST_TAG      = 415;
public static final int PS_ILL_REQUEST_SOURCE_TAG           = 416;
/**
 * This is the last tag in the sequence. The status codes that follow reuse the range starting at
 * 0, so an int alone does not tell whether it is a tag or a status code. Only the context of a
 * call, such as the status value being read from the field tagged 109, tells them apart.
 */
public static final int PS_ILL_REQUEST_DUPLICATE_FLAG_TAG   = 417; 


//Status Codes
public static final int PS_SC_SUCCESS                    = 0;
/**
 * Status codes run one step at a time from PS_SC_SUCCESS, at 0, to PS_SC_ERROR_ON_DELETE, at 73.
 * execute stores whichever of these the reply carries in status, and statusMsg(int) uses the same
 * value as an index into status_msgs.
 */
public static final int PS_SC_BAD_MESSAGE_FORMAT         = 1;
public static final int PS_SC_COMMAND_ABORT              = 2;
public static final int PS_SC_SYSTEM_ERROR               = 3 ;
public static final int PS_SC_NOT_AUTHORIZED             = 4 ;
public static final int PS_SC_SYSTEM_UNAVAILABLE         = 5 ;
public static final int PS_SC_INTERNAL_ERROR             = 6 ;
public static final int PS_SC_INVALID_REQUEST_DATA       = 7 ;
public static final int PS_SC_INVALID_REQUEST_EXECUTION_STATE = 8 ;
public static final int PS_SC_INVALID_REQUEST            = 9 ;
public static final int PS_SC_VALIDATION_ERRORS          = 10 ;
public static final int PS_SC_NO_HITS                    = 11 ;
public static final int PS_SC_QUERY_ERROR                = 12 ;
public static final int PS_SC_MANY_HITS                  = 13 ;
public static final int PS_SC_TOO_MANY_HITS              = 14 ;
public static final int PS_SC_NO_RECORDS                 = 15 ;
public static final int PS_SC_NEWTON_LINK_ERROR          = 16 ;
public static final int PS_SC_KEYWORD_TRUNCATED          = 17 ;
public static final int PS_SC_NEWTON_QUEUE_ERROR         = 18 ;
public static final int PS_SC_NOT_LOCKED                 = 19 ;
public static final int PS_SC_LDRS_EXIST                 = 20 ;
public static final int PS_SC_NOT_FOUND                  = 21 ;
public static final int PS_SC_NO_HOLDINGS                = 22 ;
public static final int PS_SC_NO_HITLIST                 = 23 ;
public static final int PS_SC_ALREADY_LOCKED             = 24 ;
public static final int PS_SC_LOCKED_BY_ANOTHER          = 25 ;
public static final int PS_SC_LOCK_ERROR                 = 26 ;
public static final int PS_SC_LOCK_ERROR_XREF            = 27 ;
public static final int PS_SC_ALREADY_EXISTS             = 28 ;
public static final int PS_SC_FILE_FULL                  = 29 ;
public static final int PS_SC_RECORD_TOO_LARGE           = 30 ;
public static final int PS_SC_UNLOCK_ERROR               = 31 ;
public static final int PS_SC_INVALID_INST_SYMBOL        = 32 ;
public static final int PS_SC_REPLACE_ADDED              = 33 ;
public static final int PS_SC_ALREADY_LOGGED_ON          = 34 ;
public static final int PS_SC_INVALID_DATABASE           = 35 ;
public static final int PS_SC_MARC_CONVERSION_ERRORS     = 36 ;
public static final int PS_SC_INVALID_AUTHORIZATION_LEVEL = 37 ;
public static final int PS_SC_INVALID_SYSTEM_ID           = 38 ;
public static final int PS_SC_NOT_DOWNLOADING             = 39 ;
public static final int PS_SC_ILLEGAL_AUTHORIZATION_CHANGE = 40 ;
public static final int PS_SC_UNKNOWN_RESPONSE_STATUS      = 41 ;
public static final int PS_SC_LOCK_NOT_ALLOWED             = 42 ;
public static final int PS_SC_BAD_BIB_RULES                = 43 ;
public static final int PS_SC_880_NOT_ALLOWED              = 44 ;
public static final int PS_SC_RETRIEVE_NOT_ALLOWED         = 45 ;
public static final int PS_SC_BAD_CD_NAME                  = 46 ;
public static final int PS_SC_UNKNOWN_CD_NAME              = 47 ;
public static final int PS_SC_UNKNOWN_SAVE_FILE_SLOT_NUM   = 48 ;
public static final int PS_SC_BAD_DISPLAY_REC_SPEC         = 49 ;
public static final int PS_SC_TOO_MANY_FIELDS              = 50 ;
public static final int PS_SC_INVALID_RECORD_TO_MERGE      = 51 ;
public static final int PS_SC_INVALID_RECORD_TO_RETAIN     = 52 ;
public static final int PS_SC_MERGE_NOT_AVAILABLE          = 53 ;
public static final int PS_SC_BAD_SCAN_LABEL               = 54 ;
public static final int PS_SC_BAD_SCAN_LABEL_AND_TERM      = 55 ;
public static final int PS_SC_BAD_SCAN_TYPE                = 56 ;
public static final int PS_SC_BAD_SCAN_CONTINUE_TYPE       = 57 ;
public static final int PS_SC_UNKNOWN_CONTROL_NUM          = 58 ;
public static final int PS_SC_INVALID_CHARACTER_SET        = 59 ;
public static final int PS_SC_LINK_FAILED                  = 60 ;
public static final int PS_SC_NOT_ALLOWED_ON_LOCKED_REC    = 61 ;
public static final int PS_SC_ORIGINAL_RECORD_REPLACED     = 62 ;
public static final int PS_SC_ORIGINAL_RECORD_MERGED       = 63 ;
public static final int PS_SC_ARCHIVED_SAVE_NOT_DELETED    = 64 ;
public static final int PS_SC_INVALID_VALIDATION_TYPE      = 65 ;
public static final int PS_SC_ALREADY_ARCHIVED             = 66 ;
public static final int PS_SC_NO_INACTIVITY_TIMER          = 67 ;

/**
 * Blank lines here again only separate groups: 68 through 73 continue directly from 67, so the
 * range stays gapless and matches the table filled below.
 */
public static final int PS_SC_FILE_DOESNT_EXIST            = 68;
public static final int PS_SC_FILE_DOWNLOAD_ERROR          = 69;

public static final int PS_SC_NATIVE_SEARCH_DB_MISMATCH    = 70;

public static final int PS_SC_UNKNOWN_ITEM_NUM             = 71;
public static final int PS_SC_NOT_AN_AGENT                 = 72;
/**
 * This is the highest status code, and MAX_SC_NUM must stay exactly one above it.
 */
public static final int PS_SC_ERROR_ON_DELETE              = 73;

/**
 * This is the length of status_msgs and the exclusive upper bound checked in statusMsg(int), so
 * its 74 slots hold codes 0 to 73. A status code added at 74 needs this raised to 75 too.
 * Otherwise the static block's store into index 74 throws ArrayIndexOutOfBoundsException while the
 * class initializes, which surfaces as ExceptionInInitializerError.
 */
private static final int MAX_SC_NUM     = 74; 


    /**
     * Stores the connection that execute writes to and reads from. Nothing checks it for null
     * here, so a null connection shows up only as a NullPointerException when execute first calls
     * conn.write.
     */
    public PSPIObject(PSPIConnection conn) {
        this.conn = conn;
    }


    /**
     * Runs one round trip in a fixed order. The request is built and written before anything is
     * read, the reply is stored in resDir before the status is taken from it, and status is set
     * before parseResponse runs. So a subclass's parseResponse can already call status() or
     * statusMsg() to decide how much of the reply to decode. execute catches nothing, so any
     * runtime exception from the connection or the subclass hooks reaches the caller.
     */
    public void execute() {
        // buildRequest is the subclass hook that encodes the whole request; execute sends exactly
        // what it returns without looking at or changing it.
        BerString berRec = buildRequest();
        conn.write(berRec);
        // Whatever conn.read returns becomes resDir and is what both the status lookup and
        // parseResponse see. Running execute again on the same object overwrites the earlier
        // reply.
        this.resDir = conn.read();

	// A new FormatBerUtil is created on every call and is used only for the single field lookup
	// below.
	FormatBerUtil bu = new FormatBerUtil();
	// fieldVector gets the reply and the status tag as the string "109". Its result is treated as
	// a raw Vector whose elements are cast to DataDir without a check, one element per matching
	// field.
	Vector dirVector = bu.fieldVector(this.resDir, String.valueOf(PS_STATUS_CODE_TAG));
	// only the first status code in the response is used
	if (dirVector.size() > 0) {
	    DataDir statusDir = (DataDir) dirVector.elementAt(0);
	    // getInt yields the numeric code; a value of 11, for example, later reads back through
	    // statusMsg() as "PS_SC_NO_HITS". Nothing here checks that the value lies between 0 and
	    // 73; an out-of-range value is handled only by the range test in statusMsg(int).
	    status = statusDir.getInt();
	}
	
        // Passes the full reply, the same object now held in resDir, to the subclass. This runs
        // whether or not a status field was found and whatever its value, so acting on a failing
        // status is left to each subclass.
        parseResponse(this.resDir);

    }

    /**
     * Subclass hook that produces the encoded request. It is called once at the very start of each
     * execute, before any I/O, so any state it reads must be in place before execute is called.
     */
    public abstract BerString buildRequest();

    /**
     * Subclass hook that decodes the reply. It receives the same DataDir that execute has just
     * stored in resDir, and when it runs status already holds the reply's status field if the
     * reply had one.
     */
    public abstract void parseResponse(DataDir resDir);

    /**
     * Text for each status code, indexed by code value and sized by MAX_SC_NUM. It must stay
     * declared above the static block at the end of the class, because static initializers run in
     * source order and the block fills this array, so the array has to exist first.
     */
    private static String[] status_msgs = new String[MAX_SC_NUM];
    
    /**
     * Maps a code to its text. Negative values and anything from 74 upward give the fixed text
     * "Invalid Status Code", so both -1 and 80 do. Codes 0 to 73 index the table directly: 25, for
     * example, gives "PS_SC_LOCKED_BY_ANOTHER". Slot 0, PS_SC_SUCCESS, is not assigned in the
     * static block, so statusMsg(0) returns the array default, null.
     */
    public static String statusMsg(int num) {
	// The upper test uses MAX_SC_NUM, the same number the array was created with, so any index
	// that passes both tests lies inside the 74 slots.
	if(num >= MAX_SC_NUM || num < 0)	    
	    return "Invalid Status Code";
	return status_msgs[num];

    }
    
    /**
     * The last status code read by execute. -1 means none has been read yet, and no status code
     * uses it because the codes start at 0. It is protected, so subclasses can read or set it
     * directly, for instance inside parseResponse.
     */
    protected int status = -1;

    /**
     * Returns the raw code with no range check, so callers get -1 until a reply carrying a status
     * field has been read.
     */
    public int status() {
	return status;
    }
    
    /**
     * Turns the stored status into text. -1 gives "Status Code Not Set". Any other value goes
     * through statusMsg(int) and its range check, so a stored 100 gives "Invalid Status Code" and
     * a stored 0 gives null.
     */
    public String statusMsg() {

	if (status == -1)
            return "Status Code Not Set";
	
	return statusMsg(status);
    }
    
    static {
	// Fills the table once, when the class is first initialized. Each entry's text is the name of
	// the constant used as its index, and the slot depends only on that constant's value, so the
	// order of these lines does not matter. Every code from 1 to 73 is given a string here.
	status_msgs[PS_SC_BAD_MESSAGE_FORMAT]  = "PS_SC_BAD_MESSAGE_FORMAT";                 
	status_msgs[PS_SC_COMMAND_ABORT]          = "PS_SC_COMMAND_ABORT";                        
	status_msgs[PS_SC_SYSTEM_ERROR]           = "PS_SC_SYSTEM_ERROR";                           
	status_msgs[PS_SC_NOT_AUTHORIZED]         = "PS_SC_NOT_AUTHORIZED";
	status_msgs[PS_SC_SYSTEM_UNAVAILABLE]     = "PS_SC_SYSTEM_UNAVAILABLE";
	status_msgs[PS_SC_INTERNAL_ERROR]         = "PS_SC_INTERNAL_ERROR";
	status_msgs[PS_SC_INVALID_REQUEST_DATA]   = "PS_SC_INVALID_REQUEST_DATA";                    
	status_msgs[PS_SC_INVALID_REQUEST_EXECUTION_STATE]  = "PS_SC_INVALID_REQUEST_EXECUTION_STATE";
	status_msgs[PS_SC_INVALID_REQUEST]        = "PS_SC_INVALID_REQUEST";                            
	status_msgs[PS_SC_VALIDATION_ERRORS]      = "PS_SC_VALIDATION_ERRORS";                              
	status_msgs[PS_SC_NO_HITS]                = "PS_SC_NO_HITS";                                                
	status_msgs[PS_SC_QUERY_ERROR]            = "PS_SC_QUERY_ERROR";                                            
	status_msgs[PS_SC_MANY_HITS]              = "PS_SC_MANY_HITS";                                               
	status_msgs[PS_SC_TOO_MANY_HITS]          = "PS_SC_TOO_MANY_HITS";                                         
	status_msgs[PS_SC_NO_RECORDS]             = "PS_SC_NO_RECORDS";                                                
	status_msgs[PS_SC_NEWTON_LINK_ERROR]      = "PS_SC_NEWTON_LINK_ERROR";                                  
	status_msgs[PS_SC_KEYWORD_TRUNCATED]      = "PS_SC_KEYWORD_TRUNCATED";                            
	status_msgs[PS_SC_NEWTON_QUEUE_ERROR]     = "PS_SC_NEWTON_QUEUE_ERROR";                            
	status_msgs[PS_SC_NOT_LOCKED]             = "PS_SC_NOT_LOCKED";                                                    
	status_msgs[PS_SC_LDRS_EXIST]             = "PS_SC_LDRS_EXIST";                                                    
	status_msgs[PS_SC_NOT_FOUND]              = "PS_SC_NOT_FOUND";                                                     
	status_msgs[PS_SC_NO_HOLDINGS]            = "PS_SC_NO_HOLDINGS";                                               
	status_msgs[PS_SC_NO_HITLIST]             = "PS_SC_NO_HITLIST";                                               
	status_msgs[PS_SC_ALREADY_LOCKED]         = "PS_SC_ALREADY_LOCKED";                                  
	status_msgs[PS_SC_LOCKED_BY_ANOTHER]      = "PS_SC_LOCKED_BY_ANOTHER";                            
	status_msgs[PS_SC_LOCK_ERROR]             = "PS_SC_LOCK_ERROR";                                             
	status_msgs[PS_SC_LOCK_ERROR_XREF]        = "PS_SC_LOCK_ERROR_XREF";                                  
	status_msgs[PS_SC_ALREADY_EXISTS]         = "PS_SC_ALREADY_EXISTS";                                   
	status_msgs[PS_SC_FILE_FULL]              = "PS_SC_FILE_FULL";                                               
	status_msgs[PS_SC_RECORD_TOO_LARGE]       = "PS_SC_RECORD_TOO_LARGE";                               
	status_msgs[PS_SC_UNLOCK_ERROR]           = "PS_SC_UNLOCK_ERROR";                                           
	status_msgs[PS_SC_INVALID_INST_SYMBOL]    = "PS_SC_INVALID_INST_SYMBOL";                             
	status_msgs[PS_SC_REPLACE_ADDED]          = "PS_SC_REPLACE_ADDED";                                        
	status_msgs[PS_SC_ALREADY_LOGGED_ON]      = "PS_SC_ALREADY_LOGGED_ON";                                
	status_msgs[PS_SC_INVALID_DATABASE]       = "PS_SC_INVALID_DATABASE";
	status_msgs[PS_SC_MARC_CONVERSION_ERRORS] = "PS_SC_MARC_CONVERSION_ERRORS";                        
	status_msgs[PS_SC_INVALID_AUTHORIZATION_LEVEL]  = "PS_SC_INVALID_AUTHORIZATION_LEVEL";  
	status_msgs[PS_SC_INVALID_SYSTEM_ID]            = "PS_SC_INVALID_SYSTEM_ID";        
	status_msgs[PS_SC_NOT_DOWNLOADING]              = "PS_SC_NOT_DOWNLOADING";     
	status_msgs[PS_SC_ILLEGAL_AUTHORIZATION_CHANGE] = "PS_SC_ILLEGAL_AUTHORIZATION_CHANGE";  
	status_msgs[PS_SC_UNKNOWN_RESPONSE_STATUS]      = "PS_SC_UNKNOWN_RESPONSE_STATUS"; 
	status_msgs[PS_SC_LOCK_NOT_ALLOWED]             = "PS_SC_LOCK_NOT_ALLOWED";           
	status_msgs[PS_SC_BAD_BIB_RULES]                = "PS_SC_BAD_BIB_RULES";               
	status_msgs[PS_SC_880_NOT_ALLOWED]              = "PS_SC_880_NOT_ALLOWED";        
	status_msgs[PS_SC_RETRIEVE_NOT_ALLOWED]         = "PS_SC_RETRIEVE_NOT_ALLOWED";  
	status_msgs[PS_SC_BAD_CD_NAME]                  = "PS_SC_BAD_CD_NAME";
	status_msgs[PS_SC_UNKNOWN_CD_NAME]              = "PS_SC_UNKNOWN_CD_NAME";     
	status_msgs[PS_SC_UNKNOWN_SAVE_FILE_SLOT_NUM]   = "PS_SC_UNKNOWN_SAVE_FILE_SLOT_NUM";   
	status_msgs[PS_SC_BAD_DISPLAY_REC_SPEC]         = "PS_SC_BAD_DISPLAY_REC_SPEC";    
	status_msgs[PS_SC_TOO_MANY_FIELDS]              = "PS_SC_TOO_MANY_FIELDS";        
	status_msgs[PS_SC_INVALID_RECORD_TO_MERGE]      = "PS_SC_INVALID_RECORD_TO_MERGE";  
	status_msgs[PS_SC_INVALID_RECORD_TO_RETAIN]     = "PS_SC_INVALID_RECORD_TO_RETAIN";         
	status_msgs[PS_SC_MERGE_NOT_AVAILABLE]          = "PS_SC_MERGE_NOT_AVAILABLE";    
	status_msgs[PS_SC_BAD_SCAN_LABEL]               = "PS_SC_BAD_SCAN_LABEL";          
	status_msgs[PS_SC_BAD_SCAN_LABEL_AND_TERM]      = "PS_SC_BAD_SCAN_LABEL_AND_TERM"; 
	status_msgs[PS_SC_BAD_SCAN_TYPE]                = "PS_SC_BAD_SCAN_TYPE";                  
	status_msgs[PS_SC_BAD_SCAN_CONTINUE_TYPE]       = "PS_SC_BAD_SCAN_CONTINUE_TYPE";    
	status_msgs[PS_SC_UNKNOWN_CONTROL_NUM]          = "PS_SC_UNKNOWN_CONTROL_NUM";     
	status_msgs[PS_SC_INVALID_CHARACTER_SET]        = "PS_SC_INVALID_CHARACTER_SET";    
	status_msgs[PS_SC_LINK_FAILED]                  = "PS_SC_LINK_FAILED";          
	status_msgs[PS_SC_NOT_ALLOWED_ON_LOCKED_REC]    = "PS_SC_NOT_ALLOWED_ON_LOCKED_REC";    
	status_msgs[PS_SC_ORIGINAL_RECORD_REPLACED]     = "PS_SC_ORIGINAL_RECORD_REPLACED";     
	status_msgs[PS_SC_ORIGINAL_RECORD_MERGED]       = "PS_SC_ORIGINAL_RECORD_MERGED";   
	status_msgs[PS_SC_ARCHIVED_SAVE_NOT_DELETED]    = "PS_SC_ARCHIVED_SAVE_NOT_DELETED";    
	status_msgs[PS_SC_INVALID_VALIDATION_TYPE]      = "PS_SC_INVALID_VALIDATION_TYPE";    
	status_msgs[PS_SC_ALREADY_ARCHIVED]             = "PS_SC_ALREADY_ARCHIVED";     
	status_msgs[PS_SC_NO_INACTIVITY_TIMER]          = "PS_SC_NO_INACTIVITY_TIMER";

	// Codes 68 to 73 are filled here as well. A new status code needs both a constant above and a
	// line in this block; without the line, statusMsg(int) returns null for a code that passes the
	// range check.
	status_msgs[PS_SC_FILE_DOESNT_EXIST]            = "PS_SC_FILE_DOESNT_EXIST";
	status_msgs[PS_SC_FILE_DOWNLOAD_ERROR]          = "PS_SC_FILE_DOWNLOAD_ERROR";

	status_msgs[PS_SC_NATIVE_SEARCH_DB_MISMATCH]    = "PS_SC_NATIVE_SEARCH_DB_MISMATCH";

	status_msgs[PS_SC_UNKNOWN_ITEM_NUM]             = "PS_SC_UNKNOWN_ITEM_NUM";
	status_msgs[PS_SC_NOT_AN_AGENT]                 = "PS_SC_NOT_AN_AGENT";
	// This fills slot 73, the last index that the 74-slot array allows.
	status_msgs[PS_SC_ERROR_ON_DELETE]              = "PS_SC_ERROR_ON_DELETE";
    }    

}

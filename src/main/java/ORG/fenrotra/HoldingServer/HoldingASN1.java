/*
 * Integer code tables for the holding information protocol, kept as public static final constants.
 * The first block numbers message types, where each request is followed by its response at the
 * next value, for example 5100 and 5101. The second block numbers message fields 1 to 24, with one
 * outlying tag at 948. The last two blocks hold smaller codes that reuse the same low numbers, so
 * what a value means depends on which field or table it is read against.
 */
package ORG.fenrotra.HoldingServer;

/**
 * HoldingASN1 contains the message definitions for the Holding Infomation Server
 * (asn.1).
 */
public class HoldingASN1 {

    /**
     * Application-level code; every message type below lies in the 5100 range, and each response
     * code is its request code plus one.
     */
    public final static int    HOLDING_APPLICATION             =   5000;
    public final static int    HOLDING_INFO_REQUEST            =   5100;
    public final static int    HOLDING_INFO_RESPONSE           =   5101;
    public final static int    ISSNS_REQUEST                   =   5102;
    public final static int    ISSNS_RESPONSE                  =   5103;
    public final static int    VALIDATE_HOLDING_SYMBOL_REQUEST =   5104;
    public final static int    VALIDATE_HOLDING_SYMBOL_RESPONSE=   5105;
    public final static int    HOLDING_SYMBOLS_REQUEST         =   5106;
    public final static int    HOLDING_SYMBOLS_RESPONSE        =   5107;

    /**
     * Field tags for message elements, numbered 1 through 24 with no gaps, plus HOLDING_DATA
     * further down at 948.
     */
    public final static int    PDU_TYPE                        =   1;
    public final static int    TRANSACTION_ID                  =   2;
    public final static int    OCLC_REC_NO                     =   3;
    public final static int    OCLC_REC_NOS                    =   4;
    public final static int    ISSN                            =   5;
    public final static int    ISSNS                           =   6;
    public final static int    HOLDING_LEVEL                   =   7;
    public final static int    INST_SYMBOL                     =   8;
    public final static int    GROUP_SYMBOL                    =   9;
    public final static int    HOLDING_INFO_REQUEST_TYPE       =  10;
    public final static int    HOLDING_INFO_REQUEST_INFO       =  11;
    public final static int    HOLDING_INFO_TYPE               =  12;
    public final static int    HOLDING_INFO                    =  13;
    public final static int    HOLDING_INFOS                   =  14;
    public final static int    HOLDING_SYMBOL_TYPE             =  15;
    public final static int    HOLDING_SYMBOL                  =  16;
    public final static int    HOLDING_SYMBOLS                 =  17;
    public final static int    VALID_STATUS                    =  18;
    public final static int    ERROR_CODE                      =  19;
    public final static int    ERROR_MSG                       =  20;
    public final static int    INST_NUM                        =  21;
    public final static int    STATUS_CODE                     =  22;
    public final static int    USER_HOLDING_STATE              =  23;
    public final static int    DATABASE_NAME                   =  24;
    public final static int    HOLDING_DATA                    = 948;

 
    /**
     * A separate code table numbered 1 to 9 with 6 left unassigned; its numbers overlap the field
     * tags above, so a value must be read against the table its field uses.
     */
    public final static int    HOLDING_COUNTRY                 =   1 ;
    public final static int    HOLDING_COUNTRY_CODE            =   2 ;
    public final static int    HOLDING_STATE                   =   3 ;
    public final static int    HOLDING_STATE_CODE              =   4 ;
    public final static int    HOLDING_INSTSYM                 =   5 ;
    public final static int    HOLDING_INSTNAME                =   7 ;
    public final static int    HOLDING_SUPPLIER_INFO           =   8 ;
    public final static int    HOLDING_LDR_AVAILABILITY        =   9 ;

    /**
     * Another table running from 2 to 7 with no code 1; its values collide with both earlier
     * tables, so it too only makes sense inside its own field.
     */
    public final static int    HOLDING_LIB_OWNERSHIP           =   2 ;
    public final static int    HOLDING_IHBSTRING               =   3 ;
    public final static int    NO_HOLDINGS                     =   4 ;
    public final static int    HOLDING_GROUP_OWNERSHIP         =   5 ;
    public final static int    HOLDING_LDR_FOR_LIB             =   6 ;
    public final static int    HOLDING_LDR_FOR_GROUP           =   7 ;
}

/*
 * Builds a BER-encoded holdings report for one bibliographic record, telling a requesting library
 * which institutions hold it. A constructor takes the holdings bitset, whose set bit positions are
 * institution numbers, plus the report type, holding level, and the user's institution, group and
 * state. getHoldingData then validates these, resolves each holder through InstData, marks library
 * or group ownership, keys and sorts holders by country and state, and narrows them to the user's
 * group, state or region before buildHolding encodes nested country, state and institution
 * entries. The filters and buildHolding share NumBitsSet as the live length of the holder array,
 * so each filter resets it. Failures set ErrorCode and ErrorMsg and return the same no-holdings
 * record as an empty result.
 */
package ORG.fenrotra.HoldingServer;

import ORG.fenrotra.Newton.db.light.holdings.IHB;
import ORG.fenrotra.Newton.query.BitSet;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.util.sorts;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Each instance holds one request; the public ErrorCode and ErrorMsg are how a caller tells a
 * failure from a genuine empty result, since both come back as buildNoHolding().
 */
public class HoldingInfo {
    private static boolean DEBUG = false;
    private static final String CLASS = "HoldingInfo";

    /**
     * Report types: type 1 stops after the ownership flags, types 0 and 2 add institution names,
     * and type 0 also appends the uncompressed bitset.
     */
    private static final short
	HOLDING_INFO_TYPE_0 = 0, /* holding bitset & summary holding report */
	HOLDING_INFO_TYPE_1 = 1, /* existence holding report (y/n) */
	HOLDING_INFO_TYPE_2 = 2,
	HOLDING_INFO_TYPE_3 = 3; /* summary holding report */

    /**
     * Holding levels, accepted in either case: N asks for no holdings, A lists every holder, G
     * only the user's group, and R and M narrow by region or state as decided in getHoldingData.
     */
    public static final char
	NOHOLDING = 'N',
	MINIMAL = 'M',
	REGIONS = 'R',
	GROUP = 'G',
	ALL = 'A';

    /**
     * Values compared against InstInfo.ILLStatus in buildHolding.
     */
    private static final char
	ILL_SUPPLIER = 'S',
	ILL_NONSUPPLIER = 'N';

    /**
     * Per-institution supplier flag written by buildHolding.
     */
    public static final char
	SUPPLIER = 'Y',
	NONSUPPLIER = 'N'; /* transactional non-supplier */

    /**
     * Values of InstInfo.InstType: a blank type makes the holder a non-supplier, and a selective
     * one supplies only where buildHolding's group rules allow.
     */
    private static final char
	INSTTYP_FULL = 'F',
	INSTTYP_SELECTIVE = 'S',
	INSTTYP_NONE = ' ';

    /**
     * Display types decide which narrowing getHoldingData applies: DT_DHROLUC keeps the user's
     * region, DT_DHSOLUC the user's state, and DT_DHAOLUC or DT_DHGOLUC leave the list as it is.
     */
    private static final short /* Display Types */
	DT_GROLUC = (short)0,
	DT_TRTOLUC = (short)1,
	DT_TRNOLUC = (short)2,
	DT_TREOLUC = (short)3,
	DT_TRMOLUC = (short)4,
	DT_TRGOLUC = (short)5,
	DT_BROLUC = (short)6,
	DT_FULLOLUC = (short)7,
	DT_DHAOLUC = (short)8,
	DT_DHROLUC = (short)9,
	DT_DHSOLUC = (short)10,
	DT_DHGOLUC = (short)63,
	DT_BIOLUC = (short)11,
	DT_WFOLUC = (short)12,
	DT_MARKREC = (short)26;

    /**
     * Thresholds for the MINIMAL level in getDisplayType: up to ALL_LIMIT holders are all shown,
     * otherwise at least STATE_LIMIT in-state holders select the state view and at least
     * REGION_LIMIT in-region holders the region view.
     */
    private static final short
	ALL_LIMIT = (short)20,
	STATE_LIMIT = (short)10,
	REGION_LIMIT = (short)10;

    /**
     * Values of OwnerShip; zero means neither the user's library nor its group holds the item.
     */
    public static final short
	LIBRARY_OWNS = (short)1,
	GROUP_OWNS = (short)2;

    /**
     * Only ILLGRP_TYPE_UL is acted on here: groupErrorHandler rejects a group of that type.
     */
    private static final short /* ILL Group Types */
	ILLGRP_TYPE_GAC = (short)1,
	ILLGRP_TYPE_UL = (short)2,
	ILLGRP_TYPE_GACUL = (short)3;

    /**
     * Negative codes stored in ErrorCode; FAILED is also returned by getDisplayType in place of a
     * display type.
     */
    public static final short /* Holding info error codes */
	FAILED = (short)-1,
	INVALID_INST = (short)-2,
	INVALID_HOLDING_LEVEL = (short)-3,
	BAD_GROUP_SYMBOL = (short)-4,
	NOT_IN_GROUP = (short)-5,
	NOT_YOUR_GROUP = (short)-6,
	GROUP_IS_UL = (short)-7;

// Constructor args from client, values below are filled in in getHoldingData()
    private BitSet HoldingBitSet = null;
    private int HoldingInfoType = 1;
    private char HoldingLevel = MINIMAL;
    private long UserInstNum = 0L;
    private String UserGroupSym = null;
    private String UserState = null;

    public int ErrorCode = 0;
    public String ErrorMsg = null;
    /**
     * Number of holders currently in play: first the bitset's count, then reset by the group,
     * state or region filter to the length of its result, which buildHolding uses as the array
     * bound.
     */
    private int NumBitsSet = 0;
    private int OwnerShip = 0;
    /**
     * Set by initDisplayType and possibly replaced by getDisplayType; it selects the filter
     * applied before encoding.
     */
    private short DisplayType = DT_GROLUC;

    /**
     * Result sizes of the three filters; each is also copied into NumBitsSet.
     */
    private int GroupHoldingsCount = 0;
    private int RegionHoldingsCount = 0;
    private int StateHoldingsCount = 0;

    public InstInfo[] InstInfos;

    /**
     * Takes the holdings bitset from IHB by record number; the other arguments are stored as given
     * and only normalised in getHoldingData.
     */
    HoldingInfo(int recno, int holdingInfoType, char holdingLevel, long userInstNum, String userGroupSym,
            String userState) {

                HoldingBitSet = IHB.getBitSet(recno);
                HoldingInfoType = holdingInfoType;
                HoldingLevel = holdingLevel;
                UserInstNum = userInstNum;
                UserGroupSym = userGroupSym;
                UserState = userState;
    }
    /**
     * Same as above, but the bitset is looked up by ISSN.
     */
    HoldingInfo(String issn, int holdingInfoType, char holdingLevel, long userInstNum, String userGroupSym,
            String userState) {

                HoldingBitSet = IHB.getBitSet(issn);
                HoldingInfoType = holdingInfoType;
                HoldingLevel = holdingLevel;
                UserInstNum = userInstNum;
                UserGroupSym = userGroupSym;
                UserState = userState;
    }

    /**
     * Uses a bitset the caller already holds, as main does after its own IHB lookup.
     */
    HoldingInfo(BitSet holdingBitSet, int holdingInfoType, char holdingLevel, long userInstNum, String userGroupSym,
            String userState) {

                HoldingBitSet = holdingBitSet;
                HoldingInfoType = holdingInfoType;
                HoldingLevel = holdingLevel;
                UserInstNum = userInstNum;
                UserGroupSym = userGroupSym;
                UserState = userState;
    }

    /**
     * Runs the request in order: validate the user and level, read institution numbers from the
     * bitset, check ownership, resolve and key each holder, sort, narrow, then encode. Every early
     * exit here returns buildNoHolding(), and all of them except the NOHOLDING level and a null or
     * empty bitset also set ErrorCode.
     */
    public BerString getHoldingData() {
	String method = "getHoldingInfo";
        long    instnums[];
	InstInfo instInfos[];
	int i;
	DataDir holdingDir = (DataDir)null;

	// The user's own institution must exist; its Country and State are the reference for the sort
	// keys below.
	InstInfo userInstInfo = InstData.getInstInfo(UserInstNum);
	if (userInstInfo == null) {
	    ErrorCode = INVALID_INST ;
	    ErrorMsg = new String("User InstNum: " + UserInstNum + " Not Exists.");
	    System.out.println(CLASS + ": " + method + ": " + ErrorMsg);
	    return buildNoHolding();
       }
	if (DEBUG) {
	    System.out.println(CLASS + ": " + method + ": " + "userInstInfo = " + userInstInfo.toString());
	}
	// A state given by the caller replaces the institution's own state, so the keys, state counts
	// and region lookup below all use it.
	if (UserState != null) {
	    UserState = UserState.toUpperCase();
	    userInstInfo.setState(UserState);
	}
	if (DEBUG) {
	    System.out.println(CLASS + ": " + method + ": " + "UserState = " + UserState);
	    System.out.println(CLASS + ": " + method + ": " + "userInstInfo = " + userInstInfo.toString());
	}
	// Non-letters are rejected first because toUpperCase leaves them unchanged; letters are then
	// upper-cased so 'g' and 'G' are treated alike.
	if (Character.isLetter(HoldingLevel) == false) {
	    ErrorCode = INVALID_HOLDING_LEVEL;
	    ErrorMsg = new String("Invalid Holding Level: " + HoldingLevel);
	    System.out.println(CLASS + ": " + method + ": " + ErrorMsg);
	    return buildNoHolding();
	}
	HoldingLevel = Character.toUpperCase(HoldingLevel);
	if (DEBUG) {
	    System.out.println(CLASS + ": " + method + ": " + "HoldingLevel = " + HoldingLevel);
	}
	if (((HoldingLevel != NOHOLDING) && (HoldingLevel != MINIMAL) && (HoldingLevel != REGIONS) && (HoldingLevel != GROUP) && (HoldingLevel != ALL)) ) {
	    ErrorCode = INVALID_HOLDING_LEVEL;
	    ErrorMsg = new String("Invalid Holding Level: " + HoldingLevel);
	    System.out.println(CLASS + ": " + method + ": " + ErrorMsg);
	    return buildNoHolding();
	}
	if (HoldingLevel == NOHOLDING) {
	    System.out.println(CLASS + ": " + method + ": " +"No Holding Available.");
	    return buildNoHolding();
	}
	// Upper-cased before any comparison with group codes in checkGAC.
	if (UserGroupSym != null)
	    UserGroupSym = UserGroupSym.toUpperCase();
	if (DEBUG) {
	    System.out.println(CLASS + ": " + method + ": " + "UserGroupSym = " + UserGroupSym);
	}
        /* extract the institution numbers from HoldingBitSet */
	if (HoldingBitSet == null)
	    return buildNoHolding();
	// count() gives how many institutions hold the item and sizes the arrays below.
	NumBitsSet = HoldingBitSet.count();
	if (DEBUG) {
	    System.out.println("NumBitsSet=" + NumBitsSet);
	}
	if (NumBitsSet <= 0)
	    return buildNoHolding();
	instnums = (long[])null;
	if (NumBitsSet > 0) {
		instnums = new long[NumBitsSet];
		/* start at the last set bit, then walk backwards */
		instnums[0] = HoldingBitSet.last();
		// Institution numbers are bit positions and must be positive; e.g. bits 5, 12 and 40 give
		// instnums {40, 12, 5}, highest first.
		if (instnums[0] <= 0) {
	    		ErrorCode = INVALID_INST ;
	    		ErrorMsg = new String("Bad instNum: " + instnums[0]);
	    		System.out.println(CLASS + ": " + method + ": " + ErrorMsg);
			return buildNoHolding();
		}
	}
	for (i = 1; instnums != null && i < NumBitsSet; ++i) {
	    	instnums[i] = HoldingBitSet.previous();
		if (instnums[i] <= 0) {
	    		ErrorCode = INVALID_INST ;
	    		ErrorMsg = new String("Bad instNum: " + instnums[i]);
	    		System.out.println(CLASS + ": " + method + ": " + ErrorMsg);
			return buildNoHolding();
		}
	}
	if (DEBUG) {
	    for ( i = 0; instnums != null && i < NumBitsSet; ++i) {
		System.out.println("instnums["+i+"] = " + instnums[i]);
	    }
	}
	// LIBRARY_OWNS when the user's own number is among the holders, e.g. user 12 with holders {40,
	// 12, 5}.
	OwnerShip = 0;
	for (i = 0; i < NumBitsSet; ++i) {
            if (UserInstNum == instnums[i]) {
            	OwnerShip = LIBRARY_OWNS;
		break;
            }
	}
	// A yes/no report needs only the ownership flag, so when the library owns the item it returns
	// before group validation or any holder lookup.
	if (HoldingInfoType == HOLDING_INFO_TYPE_1 && OwnerShip == LIBRARY_OWNS) {
		return buildHolding((InstInfo[])null, HoldingInfoType, userInstInfo);
	}
	// At the GROUP level the user's group symbol must be valid and one of the user's own codes;
	// groupErrorHandler sets the specific ErrorCode.
	if (HoldingLevel == GROUP) {
		if (groupErrorHandler(userInstInfo, UserGroupSym) == false) {
			ErrorMsg = new String("Group Error.");	
			System.out.println(CLASS + ": " + method + ": " + ErrorMsg);
			return buildNoHolding();
		}
	}
	// Resolves each holder; one unknown number fails the whole request.
	instInfos = new InstInfo[NumBitsSet];
	for (i = 0; i < NumBitsSet; ++i) {
		instInfos[i] = InstData.getInstInfo(instnums[i]);
		if (instInfos[i] == null) {
	    		ErrorCode = INVALID_INST ;
	    		ErrorMsg = new String("Bad instNum: " + instnums[i]);
	    		System.out.println(CLASS + ": " + method + ": " + ErrorMsg);
			return buildNoHolding();
		}
/* set the key for sort */
		if (userInstInfo.Country.compareTo(instInfos[i].Country) != 0) { 
			// Key 0 marks the user's own state, 1 another state in the same country, 2 another
			// country; e.g. for a user in US/OH, a US/OH holder gets 0, US/TX gets 1 and CA/ON
			// gets 2.
			instInfos[i].Key = 2;
		} else { 
			if (userInstInfo.State.compareTo(instInfos[i].State) != 0) { 
				instInfos[i].Key = 1;
			} else { 
				instInfos[i].Key = 0; 
			}
		}
	}
	if (instInfos == null) {
	    	ErrorCode = INVALID_INST ;
	    	ErrorMsg = new String("Null instInfos.");
	    	System.out.println(CLASS + ": " + method + ": " + ErrorMsg);
		return buildNoHolding();
	}
	if (DEBUG) {
		for ( i= 0; instInfos != null && i < NumBitsSet; ++i) {
			System.out.println("instInfos["+i+"] = " + instInfos[i].toString());
		}
	}
	// Group ownership is sought only when the library itself lacks the item and the level is
	// GROUP; the first holder sharing the user's group symbol is enough.
	if (OwnerShip != LIBRARY_OWNS && HoldingLevel == GROUP) {
		for (i = 0; i < NumBitsSet; i++) {
			if (
(instInfos[i].GACs != null || instInfos[i].GACULs != null) && checkGAC(UserGroupSym, instInfos[i]) == true ) {
                		OwnerShip = GROUP_OWNS;
				break;
			}
	    	}	
	}
	// The yes/no report stops here with whichever ownership was found, without sorting or
	// narrowing.
	if (HoldingInfoType == HOLDING_INFO_TYPE_1) {
		return buildHolding((InstInfo[])null, HoldingInfoType, userInstInfo);
	}
	// Starts from the level's default display type; for MINIMAL it is replaced below.
	DisplayType = initDisplayType(HoldingLevel);
	/* order holdings by the country/state key set above */
	sorts.shellSort(instInfos, NumBitsSet);
	if (DEBUG) {
		for ( i = 0; instInfos != null && i < NumBitsSet; ++i) {
			System.out.println("instInfos["+i+"] = " + instInfos[i].toString());
		}
	}
	// ALL skips every filter and encodes all holders in sorted order.
	if (HoldingLevel == ALL) {
		return buildHolding(instInfos, HoldingInfoType, userInstInfo);
	}
	if (HoldingLevel == GROUP) {
		// Keeps only holders in the user's group; a null result leads buildHolding to the
		// no-holdings record. DisplayType is DT_DHGOLUC here, so neither filter below runs.
		instInfos = getGroupHoldings(instInfos, userInstInfo, UserGroupSym);
	}
	if (HoldingLevel == MINIMAL) {
		// Chooses the all, state or region view from counts over the sorted list; an unknown
		// region fails the whole request.
		DisplayType = getDisplayType(instInfos,NumBitsSet, userInstInfo.State);
		if (DisplayType == FAILED) {
	    		ErrorCode = FAILED;
	    		ErrorMsg = new String("Error getDisplayType.");
	    		System.out.println(CLASS + ": " + method + ": " + ErrorMsg);
			return buildNoHolding();
    		}
	}
	// REGIONS, or MINIMAL with enough regional holders, keeps the user's state plus holders in the
	// region's listed states.
	if (DisplayType == DT_DHROLUC) {
		instInfos = getRegionHoldings(instInfos, userInstInfo.State);
	}
	// A large enough in-state count keeps only the leading run of in-state holders.
	if (DisplayType == DT_DHSOLUC) {
		instInfos = getStateHoldings(instInfos, userInstInfo.State);
	}
	return buildHolding(instInfos, HoldingInfoType, userInstInfo);
    }


    /**
     * Checks a GROUP request in order: a symbol was given, the user has group codes, the symbol
     * names a known group, that group is not of type UL, and the symbol is among the user's codes.
     * Each failure sets its own ErrorCode and returns false; ErrorMsg is left to the caller.
     */
    public boolean groupErrorHandler(InstInfo instInfo, String groupSym) {
	String method = "groupErrorHandler";
	if (groupSym == null) {
		ErrorCode = BAD_GROUP_SYMBOL;
		return false;
	}
	if (instInfo.GACs == null && instInfo.GACULs == null) {
		ErrorCode = NOT_IN_GROUP;
		return false;
	}
	GroupInfo groupInfo = InstData.getGroupInfo(groupSym);
	if (groupInfo != null) {
		if (groupInfo.GroupType == ILLGRP_TYPE_UL) {
			ErrorCode = GROUP_IS_UL;
			return false;
		} else {
			if (checkGAC(groupSym, instInfo) == false) {
				ErrorCode = NOT_YOUR_GROUP;
				return false;
			} else {
				return true;
			}
		}
	} else {
		ErrorCode = BAD_GROUP_SYMBOL;
		return false;
	}
    }

/*
** checkGAC() : given a groupSym, an instition with GAC/GACUL, check from GAC/GACULs,
** true if matched, otherwise false.
*/
    private boolean checkGAC(String groupSym, InstInfo instInfo) {
	String method = "checkGAC";
	boolean retVal = true;
	// GACs and GACULs are read as runs of 4-character codes, and the first 4 characters of
	// groupSym are compared with each slot; e.g. GACs "ABCDWXYZ" matches groupSym "WXYZ" at offset
	// 4. A length not divisible by 4 returns false at once, without looking at the other string.
	if (instInfo.GACs != null) {
		if ( (instInfo.GACs.length() % 4) != 0) {
		    	return false;
	    	}
		for (int i = 0; i < instInfo.GACs.length(); i+=4) {
			if (groupSym.regionMatches(0, instInfo.GACs, i, 4) == true) {
				return retVal;
			}
		}
	}
	if (instInfo.GACULs != null) {
		if ( (instInfo.GACULs.length() % 4) != 0) {
		    	return false;
	    	}
		for (int i = 0; i < instInfo.GACULs.length(); i+=4) {
			if (groupSym.regionMatches(0, instInfo.GACULs, i, 4) == true) {
				return retVal;
			}
		}
		return (new Boolean(false)).booleanValue();
	}
	return (new Boolean(false)).booleanValue();
    }

    /**
     * True when two institutions share any 4-character code, GACs compared with GACs first, then
     * GACULs with GACULs; codes are not compared across the two strings. buildHolding uses it to
     * decide whether a selective holder supplies this user.
     */
    private boolean groupCmp(InstInfo instInfo1, InstInfo instInfo2) {
	if (instInfo1.GACs != null && instInfo2.GACs != null) {
		if (((instInfo1.GACs.length() % 4) != 0) || ((instInfo2.GACs.length() % 4) != 0)) {
			return false;
		}
		for (int i = 0; i < instInfo1.GACs.length(); i+=4) {
			for (int j = 0; j < instInfo2.GACs.length(); j+= 4) {
				if (instInfo1.GACs.regionMatches(i, instInfo2.GACs, j, 4) == true) {
					return true;
				}
			}
		}
	}
	if (instInfo1.GACULs != null && instInfo2.GACULs != null) {
		if (((instInfo1.GACULs.length() % 4) != 0) || ((instInfo2.GACULs.length() % 4) != 0)) {
			return false;
		}
		for (int i = 0; i < instInfo1.GACULs.length(); i+=4) {
			for (int j = 0; j < instInfo2.GACULs.length(); j+= 4) {
				if (instInfo1.GACULs.regionMatches(i, instInfo2.GACULs, j, 4) == true) {
					return true;
				}
			}
		}
		return false;
	}
	return false;
    }


/*
** initDisplayType() - map the HoldingLevel to DisplayType
*/
    private short initDisplayType(char HoldingLevel) {
	String method = "initDisplayType";

	// Lower- and upper-case letters map alike; MINIMAL, ALL and any unlisted letter start as
	// DT_DHAOLUC.
	short displayType = DT_DHAOLUC; /* default */
	switch (HoldingLevel) {
	case MINIMAL: displayType = DT_DHAOLUC; break;
	case 'r':
	case REGIONS: displayType = DT_DHROLUC; break;
	case ALL:
	case 'a':	displayType = DT_DHAOLUC; break;
	case 'm':	displayType = DT_DHAOLUC; break;
	case 'g':
	case GROUP:	displayType = DT_DHGOLUC; break;
	case 's':
	case 'S':	displayType = DT_DHSOLUC; break;
	default:	displayType = DT_DHAOLUC;
	}
	return displayType;
    }
/*
** getDisplayType() - choose the display format from the number of holdings
** in the user's state and region.
** returns:
** DT_DHROLUC for regions
**	DT_DHSOLUC for state
** DT_DHAOLUC otherwise
** FAILED when the region is unknown
*/
    private short getDisplayType(InstInfo instInfos[], int numOfBits, String state) {
	String method = "getDisplayType";
	short stateCount, regionCount;
	String states, country;
	int i;

	stateCount = (short)0; regionCount = (short)0; states = null;
	// With 20 or fewer holders all are shown; e.g. 18 holders give DT_DHAOLUC whatever their
	// states. The chosen type is stored in DisplayType as well as returned.
	if (numOfBits <= (int)ALL_LIMIT) {
		DisplayType = DT_DHAOLUC;
		return DisplayType;
	}	
	// Counts only the leading run of holders whose state matches the first two characters of the
	// user's, so it depends on the sort placing same-state holders first.
	for (i = 0; i < numOfBits && state.regionMatches(0, instInfos[i].State, 0, 2) == true; i++) {
		stateCount++;
	}
	if (stateCount >= STATE_LIMIT) {
		DisplayType = DT_DHSOLUC;
		return DisplayType;
	}
	// The region string is read as 2-letter state codes every 3 characters; a state with no region
	// fails the request.
	if ((states = InstData.getRegion(state)) == null) {
		return FAILED;
	}

	// The region count includes the in-state holders and continues from the first out-of-state
	// one, country block by country block; a holder counts when its state is one of the region's
	// codes, whatever its country. E.g. 25 holders with 4 in-state and 7 more in listed states
	// give 11, which reaches REGION_LIMIT.
	regionCount = stateCount;
	for ( ; i < numOfBits;) {
		country = instInfos[i].Country;
		for (; i < numOfBits && country.regionMatches(0, instInfos[i].Country, 0, 2) == true; i++) {
			for (int j = 0; j < states.length(); j += 2+1) {
				if (instInfos[i].State.regionMatches(0, states, j, 2) == true) {
					regionCount++;
					break;
				}
			}
		}
	}
	if (regionCount >= REGION_LIMIT) {
		DisplayType = DT_DHROLUC;
		return DisplayType;
	}
	DisplayType = DT_DHAOLUC;
	return DisplayType;
    }

/*
** getGroupHoldings()
*/
    private InstInfo[] getGroupHoldings(InstInfo[] instInfos, InstInfo instInfo, String groupSym) {
	String method = "getGroupHoldings";
	InstInfo[] newInstInfos = (InstInfo[])null;

	// Matching holders are packed at the front of an array of the old length, in sorted order, and
	// NumBitsSet becomes their count so later code ignores the unused tail.
	newInstInfos = new InstInfo[NumBitsSet];
	GroupHoldingsCount = 0;
	if (newInstInfos == null) {
		ErrorCode = FAILED;
		ErrorMsg = new String("newInstInfos Null.");
		System.out.println(CLASS + ": " + method + ": " + ErrorMsg);
		return null;
	}
	for (int i=0;i < NumBitsSet;i++) {
		if ((instInfos[i].GACs != null || instInfos[i].GACULs != null) && checkGAC(groupSym, instInfos[i]) == true) {
			newInstInfos[GroupHoldingsCount] = instInfos[i];
			GroupHoldingsCount++;
		}
	}
	if (GroupHoldingsCount == 0) {
		// no holdings; buildHolding() then builds a no-holding record
		newInstInfos = (InstInfo[])null;
	}
	NumBitsSet = GroupHoldingsCount;
	return newInstInfos; // may return holdings or not
    }


/*
** getStateHoldings(): get the holdings in the user's state; the list is
** sorted so that these come first.
** returns: list of holdings, null if there are none
*/
    private InstInfo[] getStateHoldings(InstInfo[] instInfos, String state) {
	String method = "getStateHoldings";
	int i = 0;
	InstInfo[] newInstInfos = (InstInfo[])null;

	newInstInfos = new InstInfo[NumBitsSet];
	if (newInstInfos == null) {
		ErrorCode = FAILED;
		ErrorMsg = new String("newInstInfos Null.");
		System.out.println(CLASS + ": " + method + ": " + ErrorMsg);
		return null;
	}
	StateHoldingsCount = 0;
	// Stops at the first holder outside the user's state. With none found it returns null and
	// leaves NumBitsSet unchanged; buildHolding then answers with no holdings because the array is
	// null.
	for (; i < NumBitsSet && state.regionMatches(0, instInfos[i].State, 0, 2) == true; ++i) {
		newInstInfos[StateHoldingsCount] = instInfos[i];
		StateHoldingsCount++;
	}
	if (StateHoldingsCount == 0) {
		return null;
	}
	NumBitsSet = StateHoldingsCount;
	if (DEBUG) {
		System.out.println("new NumBitsSet = " + NumBitsSet);
		for ( i = 0; newInstInfos != null && i < NumBitsSet; ++i) {
			System.out.println("newInstInfos["+i+"] = " + newInstInfos[i].toString());
		}
	}
	return newInstInfos; // will have holdings
    }

    /**
     * Keeps the leading in-state holders, then each later holder whose state appears in the user's
     * region list, preserving sorted order; NumBitsSet becomes the kept count and an empty result
     * comes back as null.
     */
    private InstInfo[] getRegionHoldings(InstInfo[] instInfos, String state) {
	String method = "getRegionHoldings";
	String states = (String)null;
	boolean result = false;
	int i = 0;
	String country = (String)null;
	InstInfo[] newInstInfos = (InstInfo[])null;

	if ((states = InstData.getRegion(state)) == null) {
		ErrorCode = FAILED;
		ErrorMsg = new String("Bad Region.");
		System.out.println(CLASS + ": " + method + ": " + ErrorMsg);
		return null;
	}
	newInstInfos = (InstInfo[])null;
	newInstInfos = new InstInfo[NumBitsSet];
	if (newInstInfos ==null) {
		ErrorCode = FAILED;
		ErrorMsg = new String("newInstInfos Null.");
		System.out.println(CLASS + ": " + method + ": " + ErrorMsg);
		return null;
	}
	RegionHoldingsCount = 0;
	for (i=0;i < NumBitsSet && state.regionMatches(0, instInfos[i].State, 0, 2) == true; i++) {
		newInstInfos[RegionHoldingsCount] = instInfos[i];
		RegionHoldingsCount++;
	}
	for ( ; i < NumBitsSet;) {
		country = instInfos[i].Country;
		for (; i < NumBitsSet && country.regionMatches(0, instInfos[i].Country, 0, 2) == true; i++) {
			for (int j = 0; j < states.length(); j+= 1+2) {
				// result keeps the outcome of the last comparison, so after the inner loop it says
				// whether any region code matched this holder.
				result = (instInfos[i].State.regionMatches(0, states, j, 2));
				if (result == true) 
					break;
			}
			if (result == true) {
				newInstInfos[RegionHoldingsCount] = instInfos[i];
				RegionHoldingsCount++;
			}
		}
	}
	if (RegionHoldingsCount == 0) {
		newInstInfos = (InstInfo[])null;
	}
	NumBitsSet = RegionHoldingsCount;
	return newInstInfos;
    }

    /**
     * Encodes the report as a DataDir tree wrapped in a BerString. Ownership flags come first: Y
     * for whichever owner applies, or N for both when neither does.
     */
    private BerString buildHolding(InstInfo[] instInfos, int HoldingInfoType, InstInfo userInstInfo) {
	String method = "buildHolding";
	String country = null, state = null;
	DataDir holdingDir = (DataDir)null;
	char lastSupplier;

	holdingDir = new DataDir(HoldingASN1.HOLDING_DATA, (byte)1);
	if (OwnerShip == LIBRARY_OWNS) {
		holdingDir.daddChar(HoldingASN1.HOLDING_LIB_OWNERSHIP, (byte)2, "Y");
	} else {
	if (OwnerShip == GROUP_OWNS) {
		holdingDir.daddChar(HoldingASN1.HOLDING_GROUP_OWNERSHIP, (byte)2, "Y");
	} else {
		holdingDir.daddChar(HoldingASN1.HOLDING_LIB_OWNERSHIP, (byte)2, "N");
		holdingDir.daddChar(HoldingASN1.HOLDING_GROUP_OWNERSHIP, (byte)2, "N");
	}
	}
	// Type 1 carries only the ownership flags.
	if (HoldingInfoType == HOLDING_INFO_TYPE_1) {
		return (new BerString(holdingDir));
	}
	// A filter that left nothing yields the no-holdings record, which drops the ownership flags
	// built above.
	if (instInfos == null || NumBitsSet == 0) {
		return buildNoHolding();
	}
	DataDir holdingCountry, holdingState;
        Vector holdingV = new Vector();
        int i=0;
        // Consecutive holders with the same country share one country entry, and within it
        // consecutive holders with the same state share one state entry; grouping follows the
        // sorted order, so a country that reappears later gets a second entry.
        while (instInfos != null && i < NumBitsSet) {
	    if (DEBUG)  System.out.println("Inst is: " + instInfos[i].toString());
	    holdingCountry = new DataDir(HoldingASN1.HOLDING_COUNTRY, (byte) 2);

	    country = instInfos[i].Country;
	    if (DEBUG) System.out.println("country is " + country);
	    holdingCountry.daddChar(HoldingASN1.HOLDING_COUNTRY_CODE, (byte) 2, country);

	    while (i < NumBitsSet && instInfos[i].Country.regionMatches(0, country, 0, 2) == true) {
		state = instInfos[i].State;
		if (DEBUG) System.out.println("state is " + state);

		holdingState = holdingCountry.daddTag(HoldingASN1.HOLDING_STATE, (byte)2);
		holdingState.daddChar(HoldingASN1.HOLDING_STATE_CODE, (byte)2, state);
		for (; i < NumBitsSet && instInfos[i].Country.regionMatches(0, country, 0, 2) == true && instInfos[i].State.regionMatches(0, state, 0, 2) == true; i++) {
		    if (DEBUG)  System.out.println("inst is " + instInfos[i].toString());
		    // Symbols are cut to InstData.INST_SYM_LEN characters; names are added for types 0 and
		    // 2 only.
		    holdingState.daddChar(HoldingASN1.HOLDING_INSTSYM, (byte)2, instInfos[i].InstSym.substring(0,InstData.INST_SYM_LEN));
		    if (HoldingInfoType == HOLDING_INFO_TYPE_0 || HoldingInfoType == HOLDING_INFO_TYPE_2) {
			holdingState.daddChar(HoldingASN1.HOLDING_INSTNAME, (byte) 2, instInfos[i].InstName);
			}

		    // Supplier rule: a non-supplier ILL status or blank institution type gives N; at the
		    // GROUP level any other holder supplies; otherwise a selective holder supplies only
		    // when it shares a group code with the user, and a non-selective one always does.
		    if (instInfos[i].ILLStatus == ILL_NONSUPPLIER || instInfos[i].InstType == INSTTYP_NONE) {
			lastSupplier = NONSUPPLIER;
		    } else { // supplier
if (HoldingLevel == GROUP) {
			lastSupplier = SUPPLIER;
} else {
			if (instInfos[i].GACs == null && instInfos[i].GACULs == null) {
				if (instInfos[i].InstType == INSTTYP_SELECTIVE) {
					lastSupplier = NONSUPPLIER;
				} else {
					lastSupplier = SUPPLIER;
				}
			} else {
				if (instInfos[i].InstType == INSTTYP_SELECTIVE && groupCmp(userInstInfo, instInfos[i]) == false) {
					lastSupplier = NONSUPPLIER;
				} else {
					lastSupplier = SUPPLIER;
				}
			}
}
		    }
		    holdingState.daddNum(HoldingASN1.HOLDING_SUPPLIER_INFO, (byte) 2, lastSupplier);
		} // end for loop(states)
	    } // end for loop (instInfos)
	    // A US country entry is moved to the front; other countries keep their sorted order.
	    if (country.equals("US") == true) {
		    holdingV.insertElementAt(holdingCountry, 0);
	    } else {
		    holdingV.addElement(holdingCountry);
	    }
        }// end while outer loop (countries)
	if (DEBUG) {
	    System.out.println("building holdingDir");
	}
	for (i = 0; i < holdingV.size(); i++) {
		holdingDir.daddDir((DataDir) holdingV.elementAt(i));
	}
	if (DEBUG) {
	    System.out.println("calling uncompress");
	}
	// Type 0 also carries the bitset itself, uncompressed, when uncompress returns data.
	if (HoldingInfoType == HOLDING_INFO_TYPE_0) {
	    	byte[] bits = HoldingBitSet.uncompress();
		if (bits != null) {
		    	holdingDir.daddChar(HoldingASN1.HOLDING_IHBSTRING, (byte)2, bits);
		}
	}
	if (DEBUG) {
	    System.out.println("HoldingDir:\n" + holdingDir.toString());
	}
	return( new BerString(holdingDir));
    }

    /**
     * Minimal record holding only a NO_HOLDINGS flag; being static, error paths and callers can
     * build it without an instance.
     */
    public static BerString buildNoHolding() {
	String method = "buildNoHolding";
	DataDir holdingDir = (DataDir)null;

	holdingDir = new DataDir(HoldingASN1.HOLDING_DATA, (byte)1);
	holdingDir.daddChar(HoldingASN1.NO_HOLDINGS, (byte)2, "Y");
	if (DEBUG) {
		System.out.println("NoHoldingDir:\n" + holdingDir.toString());
	}
	return(new BerString(holdingDir));
    }

    @Override
    public String toString() {
	StringBuffer sb = new StringBuffer("HoldingInfo:\n");
	sb.append("HoldingInfoType=" + HoldingInfoType);
	sb.append("; HoldingLevel=" + HoldingLevel);
	sb.append("; UserInstNum=" + UserInstNum);
	sb.append("; UserGroupSym=" + UserGroupSym);
	sb.append("; UserState=" + UserState);
	sb.append("\n");
	return sb.toString();
    }

    /**
     * Interactive test driver: the first argument names an ini file whose InstData and IHB
     * sections initialise the lookups, and a later argument beginning -debug, in any case, turns
     * on DEBUG.
     */
    public static void main(String[] args) throws IOException {
	if (args.length == 0 || args[0] == null) {
	    System.out.println("Usage: java ORG.fenrotra.HoldingServer.HoldingInfo <iniFile>\n");
	    System.exit(1);
	}

	try {
	    for (int i = 1; i < args.length; ++i) {
		if (args[i].charAt(0) != '-') continue;
		switch (Character.toLowerCase(args[i].charAt(1))) {
		    case 'd': if (args[i].regionMatches(true, 1, "debug", 0, 5))
			DEBUG = true; break;
		}
	    }
	    IniFile ini = null;
	    String testSection = "TestData";  // section name in ini file

	    String cmd = (String)null;
	    int recno = 0;
	    int holdingInfoType = 1;
	    char holdingLevel = 'm';
	    long userInstNum = 0L;
	    String userInstSym = "OCL";
	    String userState = "OH";
	    String userGroupSym = (String)null;
	    
	    ini = new IniFile(new FileInputStream(args[0]));
	    InstData.initInstData(ini, "InstData");
	    IHB.initIHB(ini, "IHB" );

	    BitSet bs;
	    HoldingInfo holdingInfo;
	    DataDir holdingDir;
	    BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
			
	    // Each pass reads a record number; an empty line prompts again and a line starting with q
	    // ends the program.
	    while (true) {
		System.out.print(System.getProperty("line.separator") + "Recno: ");
		System.out.flush();
		if ((cmd = stdin.readLine()).length() == 0)
		    continue;
		else {
		    if (cmd.charAt(0) == 'q' )
			return;
		}
		recno = Integer.parseInt(cmd);
		System.out.println("\nRec#: " + recno);
		// The ini file is reread for every record, so the TestData values can be edited between
		// queries without restarting.
		ini = new IniFile(new FileInputStream(args[0]));
	    	holdingInfoType = ini.getIntValue(testSection, "holdingInfoType", 1);
            	String level = ini.getValue(testSection, "holdingLevel");
            	// An empty or missing level defaults to 'm', which getHoldingData upper-cases to
            	// MINIMAL.
            	holdingLevel = (level != null && level.length() > 0) ? level.charAt(0) : 'm';
            	userInstNum = ini.getLongValue(testSection, "userInstNum", 0L);
            	userInstSym = ini.getValue(testSection, "userInstSym");
            	userGroupSym = ini.getValue(testSection, "userGroupSym");
            	userState = ini.getValue(testSection, "userState");

		// A missing or non-positive institution number is resolved from the institution symbol.
		if (userInstNum <= 0 && userInstSym != null)
			userInstNum = InstData.getInstNum(userInstSym);

		bs = IHB.getBitSet(recno);
		holdingInfo = new HoldingInfo(bs, holdingInfoType, holdingLevel, userInstNum, userGroupSym, userState);
		if (DEBUG) {
			System.out.println(holdingInfo.toString());
		}
		// The encoded result is parsed back into a DataDir and handed to
		// HoldingInfoClient.dumpHoldings.
		holdingDir = new DataDir(holdingInfo.getHoldingData());
		if (DEBUG) {
		    if (holdingDir != null)
			System.out.println("HoldingDir:\n" + holdingDir.toString());
		}
		HoldingInfoClient.dumpHoldings(holdingDir);
	    }
	} catch (Exception e) {
	    // Any exception, including one from a non-numeric record number, is printed and the
	    // program exits with status 1.
	    System.out.println(e);
	    System.exit(1);
	}

    }
}

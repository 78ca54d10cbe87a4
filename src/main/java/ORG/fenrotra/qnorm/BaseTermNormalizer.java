/*
 * Supplies helpers shared by the term normalizers. expandSpecial maps one special character code
 * to the letters written in its place. The static trim strips leading and trailing characters at
 * or below 0x20, but keeps any wildcard character that NewtonDatabase recognizes. Subclasses call
 * expandSpecial on the codes they look up in a diacritics table.
 */
package ORG.fenrotra.qnorm;

import ORG.fenrotra.Newton.db.NewtonDatabase;

public class BaseTermNormalizer {

private static boolean debug = false;

public static final int  ALPHA            = 'q';
public static final int  BETA             = 'r';
public static final int  GAMMA            = 's';

public static final int  UC_THORN         = 0xdc;
public static final int  LC_THORN         = 0x9c;
public static final int  UC_OE            = 0xcf;
public static final int  LC_OE            = 0x8f;

public static final int  UC_AE            = 0xca;
public static final int  LC_AE            = 0x8a;

/**
 * Expands greek letters, ligatures and thorn into plain letters;
 * any other character is returned unchanged.
 */
protected char[] expandSpecial(char translateChar) {
	// Never yields null: a code outside the listed cases comes back as a one-element array holding
	// that same character.
	char[] filteredChars = (char[]) null;

	switch (translateChar) {
	case ALPHA:  
	       filteredChars = new char[]{'a', 'l', 'p', 'h', 'a', ' '};
	       break;
	case BETA:  
		filteredChars = new char[]{'b', 'e', 't', 'a', ' '};
		break; // beta
	case GAMMA: 
		filteredChars = new char[]{'g', 'a', 'm', 'm', 'a', ' '};
		break; // gamma
	case LC_THORN:
	case UC_THORN: 
		filteredChars = new char[]{'t', 'h'};
		break; // thorn
	case LC_OE:
	case UC_OE: 
		filteredChars = new char[]{'o', 'e'};
		break; // oe ligature
	case LC_AE:
	case UC_AE: 
		filteredChars = new char[]{'a', 'e'};
		break; // ae ligature
	default: 
		filteredChars = new char[]{translateChar};
	}
	return (filteredChars);
}

public static String trim(String inStr) {
    char[] chAry = inStr.toCharArray();

    if (debug) System.out.println("before loop chAry.length: " + chAry.length);
    int front;
    int back;

    // Stops at the first visible or wildcard character; reaching the last index without one means
    // the string is blank, so "" is returned.
    for (front = 0; front < chAry.length; front++) {
	if (chAry[front] > 0x20 || NewtonDatabase.isWildChar(chAry[front])) break;
	if (front+1 == chAry.length) return "";
    }

    for (back = (chAry.length - 1); back >= front; back--) { 
	    if (debug) System.out.println("back: " + back+"chAry[back]: "+chAry[back]);
	if (chAry[back] > 0x20 || NewtonDatabase.isWildChar(chAry[back])) break;
    }
    if (debug) System.out.println("front: " + front+ "length: " + chAry.length + "count: " + (chAry.length - front) + "back: " + back);
    // For "  ab ", front is 2 and back is 3, so the two characters "ab" are copied; an empty input
    // leaves front 0 and back -1, giving "".
    return new String(chAry, front, back - front + 1);
}
}

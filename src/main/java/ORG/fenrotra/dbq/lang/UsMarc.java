package ORG.fenrotra.dbq.lang;

/**
 * A  collection of definitions to support finding the simplified equivalents
 * for a subset of UsMarc characters. This local character set is
 * <em>not</em> Unicode.
 * 
 * <p>These functions can be called on any of the following characters in 
 * order to determine whether the character:<br>
 * <ul>
 * <li>is upper case
 * <li>is lower case
 * <li>is a diacritic
 * <li>is a modifier
 * <li>is a numeric character
 * <li>is a symbol or punctuation
 * <li>is a space character
 * <li>is an ISO Control character
 * </ul>
 * </p>
 *
 * <p>These functions operate on the local test as follows:
 * <ul>
 * <li><code>toLowerCase</code> if the character is upper case, its lower 
 * 		case equivalent. Upper case is as defined in the 
 * 		<code>LocalCharacter</code> table.
 * <li><code>toUpperCase</code> if the character is lower case, its upper 
 * 		case equivalent. Lower case is as defined in the 
 * 		<code>LocalCharacter</code> table.
 * <li><code>toNormalCase</code> the normal case value for the character. If 
 * 		no equivalent character exists, an 
 * 		<code>UnsupportedCharacterException</code> is thrown.
 * </ul>
 * 
 * <p>For all characters in Unicode for which there is no local character
 * set equivalent a false value is returned or an
 * <code>UnsupportedCharacterException</code> is thrown.</p>
 * 
 * <p>Among the characters defined locally are the following, which are
 * normalized to the null character (the Greek letters are normalized to
 * A, B and G):</p>
 * <code><pre>
 *		 27: 0x1B		ESCAPE
 *		 39: 0x27		[alternate apostrophe]
 *		697: 0x2B9		[standalone tick mark]
 *		698: 0x2BA		[double standalone tick mark]
 *		702: 0x2BE		[right half ring]
 *		703: 0x2BF		[left half ring]
 *		768: 0x300		[diacritic] 
 *		769: 0x301		[diacritic] 
 *		770: 0x302		[diacritic] 
 *		771: 0x303		[diacritic] 
 *		772: 0x304		[diacritic] 
 *		774: 0x306		[diacritic] 
 *		775: 0x307		[diacritic] 
 *		776: 0x308		[diacritic] 
 *		777: 0x309		[diacritic]
 *		778: 0x30A		[diacritic] 
 *		779: 0x30B		[diacritic] 
 *		780: 0x30C		[diacritic] 
 *		784: 0x310		[diacritic] 
 *		787: 0x313		[diacritic] 
 *		789: 0x315		[diacritic] 
 *		796: 0x31C		[diacritic] 
 *		803: 0x323		[diacritic] 
 *		804: 0x324		[diacritic]
 *		805: 0x325		[diacritic] 
 *		806: 0x326		[diacritic]
 *		807: 0x327		[diacritic] 
 *		808: 0x328		[diacritic]
 *		814: 0x32E		[diacritic] 
 *		818: 0x332		[diacritic]
 *		819: 0x333		[diacritic]
 *		945: 0x3B1		[Greek alpha] 
 *		946: 0x3B2		[Greek beta] 
 *		947: 0x3B3		[Greek gamma] 
 *		65056: 0xFE20		[combining ligature left half]
 *		65057: 0xFE21		[combining ligature right half]
 *		65058: 0xFE22		[combining double tilde left half]
 *		65059: 0xFE23		[combining double tilde right half]
 * </pre></code>
 */
public class UsMarc extends LocalCharacter {
	/** The null character */
	public static final byte NULL = 0;

	/** ESCAPE is \u001B ESC in ISO-8859-1 */
	public static final byte ESCAPE = 0x1B;
	/**
	 * These are bytes so they can be stored straight into the byte table. Every value is below
	 * 0x80, so none turns negative.
	 */
	public static final byte END_OF_REC = 0x1D;
	public static final byte END_OF_FLD = 0x1E;
	public static final byte END_OF_SUB = 0x1F;
	public static final byte DOLLAR_SIGN = 0x24;
	public static final byte COMMA = 0x2C;
	public static final byte HYPHEN = 0x2D;
	public static final byte LEFT_PARENTHESIS = 0x28;
	public static final byte RIGHT_PARENTHESIS = 0x29;
	public static final byte DIGIT_0 = 0x30;
	public static final byte DIGIT_1 = 0x31;
	public static final byte DIGIT_2 = 0x32;
	public static final byte DIGIT_3 = 0x33;
	public static final byte DIGIT_4 = 0x34;
	public static final byte DIGIT_5 = 0x35;
	public static final byte DIGIT_6 = 0x36;
	public static final byte DIGIT_7 = 0x37;
	public static final byte DIGIT_8 = 0x38;
	public static final byte DIGIT_9 = 0x39;
	public static final byte UPPERCASE_A = 0x41;
	public static final byte UPPERCASE_B = 0x42;
	public static final byte UPPERCASE_C = 0x43;
	public static final byte UPPERCASE_D = 0x44;
	public static final byte UPPERCASE_E = 0x45;
	public static final byte UPPERCASE_F = 0x46;
	public static final byte UPPERCASE_G = 0x47;
	public static final byte UPPERCASE_H = 0x48;
	public static final byte UPPERCASE_I = 0x49;
	public static final byte UPPERCASE_J = 0x4A;
	public static final byte UPPERCASE_K = 0x4B;
	public static final byte UPPERCASE_L = 0x4C;
	public static final byte UPPERCASE_M = 0x4D;
	public static final byte UPPERCASE_N = 0x4E;
	public static final byte UPPERCASE_O = 0x4F;
	public static final byte UPPERCASE_P = 0x50;
	public static final byte UPPERCASE_Q = 0x51;
	public static final byte UPPERCASE_R = 0x52;
	public static final byte UPPERCASE_S = 0x53;
	public static final byte UPPERCASE_T = 0x54;
	public static final byte UPPERCASE_U = 0x55;
	public static final byte UPPERCASE_V = 0x56;
	public static final byte UPPERCASE_W = 0x57;
	public static final byte UPPERCASE_X = 0x58;
	public static final byte UPPERCASE_Y = 0x59;
	public static final byte UPPERCASE_Z = 0x5A;
	public static final byte LOWERCASE_A = 0x61;
	public static final byte LOWERCASE_B = 0x62;
	public static final byte LOWERCASE_C = 0x63;
	public static final byte LOWERCASE_D = 0x64;
	public static final byte LOWERCASE_E = 0x65;
	public static final byte LOWERCASE_F = 0x66;
	public static final byte LOWERCASE_G = 0x67;
	public static final byte LOWERCASE_H = 0x68;
	public static final byte LOWERCASE_I = 0x69;
	public static final byte LOWERCASE_J = 0x6A;
	public static final byte LOWERCASE_K = 0x6B;
	public static final byte LOWERCASE_L = 0x6C;
	public static final byte LOWERCASE_M = 0x6D;
	public static final byte LOWERCASE_N = 0x6E;
	public static final byte LOWERCASE_O = 0x6F;
	public static final byte LOWERCASE_P = 0x70;
	public static final byte LOWERCASE_Q = 0x71;
	public static final byte LOWERCASE_R = 0x72;
	public static final byte LOWERCASE_S = 0x73;
	public static final byte LOWERCASE_T = 0x74;
	public static final byte LOWERCASE_U = 0x75;
	public static final byte LOWERCASE_V = 0x76;
	public static final byte LOWERCASE_W = 0x77;
	public static final byte LOWERCASE_X = 0x78;
	public static final byte LOWERCASE_Y = 0x79;
	public static final byte LOWERCASE_Z = 0x7A;

	/**
	 * This marks a table position with no local equivalent. populate writes it as a literal -1,
	 * and isDefined compares against (byte) -1.
	 */
	public static final byte UNDEFINED_VALUE = -1;
	
	/**
	* Table for looking up the normal character value for each character
	* position 
	*/
	private byte[] normal = null;
	
	/**
	 * The default constructor always builds and fills this class's own table.
	 */
	protected UsMarc() {
		this(true);
		}
	
	/**
	 * Passing false leaves the table null. A subclass that does this must override getTable, or
	 * every lookup throws NullPointerException.
	 */
	protected UsMarc(boolean create) {
		if ( normal == null && create ) {
			// One entry for every possible char value, so any char indexes the table without a
			// bounds check.
			normal = new byte[65536];
			
			this.populate(normal);
			}
		}

	/**
	 * Each entry encodes one of four results: -1 is undefined (lookups throw), 0 is removed from
	 * normalized text, 32 becomes a space, and any other value is the uppercase ASCII letter or
	 * digit to emit. Overrides should call this first, because it resets every entry to -1.
	 */
	protected void populate(byte[] table) {
		/* default all undefined characters to -1 */
		for ( int i = 0; i < table.length; i++)
			table[i] = -1;

		/* Now fill in the valid values; 32 is a space, 0 means removed */
		table[Unicode.ESCAPE] = 0;
		// The record, field and subfield separators become spaces rather than being dropped, so
		// text on either side of them stays apart.
		table[Unicode.END_OF_REC] = 32;
		table[Unicode.END_OF_FLD] = 32;
		table[Unicode.END_OF_SUB] = 32;

		table[32] = 32;
		table['!'] = 32;
		table['\"'] = 32;
		table['#'] = 32;
		table[DOLLAR_SIGN] = 32;
		table['%'] = 32;
		table['&'] = 32;
		// The apostrophe is removed, not spaced, so "O'Neil" normalizes to "ONEIL".
		table[Unicode.APOSTROPHE] = (byte)0;
		table[LEFT_PARENTHESIS] = 32;
		table[RIGHT_PARENTHESIS] = 32;
		table['*'] = 32;
		table['+'] = 32;
		table[COMMA] = 32;
		table[HYPHEN] = 32;
		table['.'] = 32;
		table['/'] = 32;
		// Digits map to themselves.
		table[DIGIT_0] = DIGIT_0;
		table[DIGIT_1] = DIGIT_1;
		table[DIGIT_2] = DIGIT_2;
		table[DIGIT_3] = DIGIT_3;
		table[DIGIT_4] = DIGIT_4;
		table[DIGIT_5] = DIGIT_5;
		table[DIGIT_6] = DIGIT_6;
		table[DIGIT_7] = DIGIT_7;
		table[DIGIT_8] = DIGIT_8;
		table[DIGIT_9] = DIGIT_9;
		table[':'] = 32;
		table[';'] = 32;
		table['<'] = 32;
		table['='] = 32;
		table['>'] = 32;
		table['?'] = 32;
		table['@'] = 32;
		// Uppercase letters map to themselves.
		table[UPPERCASE_A] = UPPERCASE_A;
		table[UPPERCASE_B] = UPPERCASE_B;
		table[UPPERCASE_C] = UPPERCASE_C;
		table[UPPERCASE_D] = UPPERCASE_D;
		table[UPPERCASE_E] = UPPERCASE_E;
		table[UPPERCASE_F] = UPPERCASE_F;
		table[UPPERCASE_G] = UPPERCASE_G;
		table[UPPERCASE_H] = UPPERCASE_H;
		table[UPPERCASE_I] = UPPERCASE_I;
		table[UPPERCASE_J] = UPPERCASE_J;
		table[UPPERCASE_K] = UPPERCASE_K;
		table[UPPERCASE_L] = UPPERCASE_L;
		table[UPPERCASE_M] = UPPERCASE_M;
		table[UPPERCASE_N] = UPPERCASE_N;
		table[UPPERCASE_O] = UPPERCASE_O;
		table[UPPERCASE_P] = UPPERCASE_P;
		table[UPPERCASE_Q] = UPPERCASE_Q;
		table[UPPERCASE_R] = UPPERCASE_R;
		table[UPPERCASE_S] = UPPERCASE_S;
		table[UPPERCASE_T] = UPPERCASE_T;
		table[UPPERCASE_U] = UPPERCASE_U;
		table[UPPERCASE_V] = UPPERCASE_V;
		table[UPPERCASE_W] = UPPERCASE_W;
		table[UPPERCASE_X] = UPPERCASE_X;
		table[UPPERCASE_Y] = UPPERCASE_Y;
		table[UPPERCASE_Z] = UPPERCASE_Z;
		// Positions 94 to 96 and 123, 125 and 126 stay undefined here. UsMarc94 defines them.
		table['['] = 32;
		table['\\'] = 32;
		table[']'] = 32;

		/* lower case only letters */
		table[LOWERCASE_A] = UPPERCASE_A;
		table[LOWERCASE_B] = UPPERCASE_B;
		table[LOWERCASE_C] = UPPERCASE_C;
		table[LOWERCASE_D] = UPPERCASE_D;
		table[LOWERCASE_E] = UPPERCASE_E;
		table[LOWERCASE_F] = UPPERCASE_F;
		table[LOWERCASE_G] = UPPERCASE_G;
		table[LOWERCASE_H] = UPPERCASE_H;
		table[LOWERCASE_I] = UPPERCASE_I;
		table[LOWERCASE_J] = UPPERCASE_J;
		table[LOWERCASE_K] = UPPERCASE_K;
		table[LOWERCASE_L] = UPPERCASE_L;
		table[LOWERCASE_M] = UPPERCASE_M;
		table[LOWERCASE_N] = UPPERCASE_N;
		table[LOWERCASE_O] = UPPERCASE_O;
		table[LOWERCASE_P] = UPPERCASE_P;
		table[LOWERCASE_Q] = UPPERCASE_Q;
		table[LOWERCASE_R] = UPPERCASE_R;
		table[LOWERCASE_S] = UPPERCASE_S;
		table[LOWERCASE_T] = UPPERCASE_T;
		table[LOWERCASE_U] = UPPERCASE_U;
		table[LOWERCASE_V] = UPPERCASE_V;
		table[LOWERCASE_W] = UPPERCASE_W;
		table[LOWERCASE_X] = UPPERCASE_X;
		table[LOWERCASE_Y] = UPPERCASE_Y;
		table[LOWERCASE_Z] = UPPERCASE_Z;
		table['|'] = 32;

		/* Latin-1 Supplement */
		table[163] = 32;
		table[174] = 32;
		table[177] = 32;
		table[178] = DIGIT_2;
		table[179] = DIGIT_3;
		table[183] = 32;
		table[185] = DIGIT_1;
		table[198] = UPPERCASE_A;
		table[216] = UPPERCASE_O;
		table[222] = UPPERCASE_P;
		table[230] = UPPERCASE_A;
		// This maps to D for normalization, but toUpperCase rejects it.
		table[Unicode.SMALL_ETH] = UPPERCASE_D;
		table[248] = UPPERCASE_O;
		table[254] = UPPERCASE_P;

		/* Latin Extended-A and Latin Extended-B */
		table[272] = UPPERCASE_D;
		table[273] = UPPERCASE_D;
		table[305] = UPPERCASE_I;
		table[321] = UPPERCASE_L;
		table[322] = UPPERCASE_L;
		table[338] = UPPERCASE_O;
		table[339] = UPPERCASE_O;
		table[416] = UPPERCASE_O;
		table[417] = UPPERCASE_O;
		table[431] = UPPERCASE_U;
		table[432] = UPPERCASE_U;

		/* Spacing modifier letters */
		table[697] = (byte)0;
		table[698] = (byte)0;
		table[702] = (byte)0;
		table[703] = (byte)0;

		/* Combining diacritical marks */
		table[768] = (byte)0;
		table[769] = (byte)0;
		table[770] = (byte)0;
		table[771] = (byte)0;
		table[772] = (byte)0;
		table[774] = (byte)0;
		table[775] = (byte)0;
		table[776] = (byte)0;
		table[777] = (byte)0;
		table[778] = (byte)0;
		table[779] = (byte)0;
		table[780] = (byte)0;
		table[784] = (byte)0;
		table[787] = (byte)0;
		table[789] = (byte)0;
		table[796] = (byte)0;
		table[803] = (byte)0;
		table[804] = (byte)0;
		table[805] = (byte)0;
		table[806] = (byte)0;
		table[807] = (byte)0;
		table[808] = (byte)0;
		table[814] = (byte)0;
		table[818] = (byte)0;
		table[819] = (byte)0;

		/* Greek */
		table[Unicode.GREEK_ALPHA] = UPPERCASE_A;
		table[Unicode.GREEK_BETA] = UPPERCASE_B;
		table[Unicode.GREEK_GAMMA] = UPPERCASE_G;

		/* Superscripts */
		table[8304] = DIGIT_0;
		table[8308] = DIGIT_4;
		table[8309] = DIGIT_5;
		table[8310] = DIGIT_6;
		table[8311] = DIGIT_7;
		table[8312] = DIGIT_8;
		table[8313] = DIGIT_9;
		table[8314] = 32;
		table[8315] = 32;
		table[8317] = 32;
		table[8318] = 32;
		/* Subscripts */
		table[8320] = DIGIT_0;
		table[8321] = DIGIT_1;
		table[8322] = DIGIT_2;
		table[8323] = DIGIT_3;
		table[8324] = DIGIT_4;
		table[8325] = DIGIT_5;
		table[8326] = DIGIT_6;
		table[8327] = DIGIT_7;
		table[8328] = DIGIT_8;
		table[8329] = DIGIT_9;
		table[8330] = 32;
		table[8331] = 32;
		table[8333] = 32;
		table[8334] = 32;
		/* Music flat sign */
		table[9837] = 32;
		/* Combining half marks */
		table[65056] = (byte)0;
		table[65057] = (byte)0;
		table[65058] = (byte)0;
		table[65059] = (byte)0;
		}

	/**
	 * Every lookup goes through this method. A subclass holding its own table must override it.
	 */
	protected byte[] getTable() {
		return normal;
		}
	
	/** 
	 * @return true if the character is defined in the table
	 */
	@Override
	public boolean isDefined(char ch)
		{
		// Every classifier checks this first. A character missing from the table reports false
		// even if the platform's Unicode data would classify it.
		if ( getTable()[ch] != (byte) -1 ) return true;

		return false;
		}
	
	/** 
	 * @return true if the character is a diacritic
	 */
	@Override
	public boolean isDiacritic(char ch)
		{
		if ( ! isDefined(ch) ) return false;
		
		// The category comes from the platform's Unicode data. The table only decides which
		// characters may qualify.
		if ( Character.getType(ch) == Character.NON_SPACING_MARK ) return true;
		
		return false;
		}
	
	/** 
	 * @return true if the character is either a diacritic or a modifier
	 * 		letter
	 */
	@Override
	public boolean isDiacriticOrModifier(char ch)
		{
		if ( ! isDiacritic(ch) && ! isModifier(ch) ) return false;
		
		return true;
		}
	
	/**
	 * Determines if the specified character is a digit.
	 *
	 * @param   ch   the character to be tested.
	 * @return  <code>true</code> if the character is a digit;
	 *          <code>false</code> otherwise.
	 */
	@Override
	public boolean isDigit(char ch)
		{
		if ( ! isDefined(ch) ) return false;

		int type = Character.getType(ch);
		// OTHER_NUMBER is included, so the superscript and subscript digits defined in the table
		// count as digits.
		if ( type != Character.DECIMAL_DIGIT_NUMBER &&
				type != Character.OTHER_NUMBER )
			return false;

		return true;
		}
	
	/**
	 * Determines if the specified character is an invisible format
	 * character. This always returns <code>false</code> in UsMarc
	 *
	 * @param   ch   the character to be tested.
	 * @return  <code>false</code>
	 */
	@Override
	public boolean isFormat(char ch)
		{
		// No character counts as a format character here. UsMarc94 overrides this because it
		// defines the joiners.
		return false;
		}
	
	/** 
	 * @return true if the character is an ISO control character
	 */
	@Override
	public boolean isISOControl(char ch)
		{
		if ( ! isDefined(ch) ) return false;

		// ESC and the record, field and subfield separators are defined and are CONTROL, so they
		// report true.
		if ( Character.getType(ch) == Character.CONTROL ) return true;

		return false;
		}
	
	/**
	 * Determines if the specified character is a letter. 
	 *
	 * @param   ch   the character to be tested.
	 * @return <code>true</code>  if the character is a letter; 
	 * <code>false</code> otherwise.
	 */
	@Override
	public boolean isLetter(char ch)
		{
		// Only uppercase and lowercase letters count. Letters in other categories, such as
		// modifier letters, do not.
		if ( ! isUpperCase(ch) && ! isLowerCase(ch) ) return false;
		
		return true;
		}

	/**
	 * Determines if the specified character is a letter or a digit. 
	 *
	 * @param   ch   the character to be tested.
	 * @return <code>true</code>  if the character is a letter or a digit; 
	 * <code>false</code> otherwise.
	 */
	@Override
	public boolean isLetterOrDigit(char ch)
		{
		if ( ! isLetter(ch) && ! isDigit(ch) ) return false;
		
		return true;
		}
	/** 
	 * @return true if the character is defined as a lower case character 
	 */
	@Override
	public boolean isLowerCase(char ch)
		{
		if ( ! isDefined(ch) ) return false;
		
		// Examples: 'a' and Greek alpha are defined and lowercase, so both report true.
		if ( Character.getType(ch) == Character.LOWERCASE_LETTER ) return true;
		
		return false;
		}
	
	/** 
	 * @return true if the character is a modifier letter or modifier symbol
	 */
	@Override
	public boolean isModifier(char ch)
		{
		if ( ! isDefined(ch) ) return false;
		
		int type = Character.getType(ch);
		if ( type != Character.MODIFIER_SYMBOL &&
				type != Character.MODIFIER_LETTER )
			return false;
		
		return true;
		}
	
	/** 
	 * @return true if the character is defined as a punctuation character 
	 */
	@Override
	public boolean isPunctuation(char ch)
		{
		if ( ! isDefined(ch) ) return false;
		
		int type = Character.getType(ch);

		// INITIAL_QUOTE and FINAL_QUOTE are not among the accepted categories.
		if ( type != Character.OTHER_PUNCTUATION &&
				type != Character.DASH_PUNCTUATION &&
				type != Character.START_PUNCTUATION && 
				type != Character.END_PUNCTUATION &&
				type != Character.CONNECTOR_PUNCTUATION ) return false;
		
		return true;
		}
	
	/** 
	 * @return true if the character is defined as a punctuation or symbol
	 * 		character 
	 */
	@Override
	public boolean isPunctuationOrSymbol(char ch)
		{
		if ( ! isPunctuation(ch) && ! isSymbol(ch) ) return false;
		
		return true;
		}
	
	/** 
	 * @return true if the character is defined as a space character 
	 */
	@Override
	public boolean isSpaceChar(char ch)
		{
		if ( ! isDefined(ch) ) return false;
		
		// The separators normalize to a space, but they are CONTROL, not SPACE_SEPARATOR, so they
		// report false.
		if ( Character.getType(ch) == Character.SPACE_SEPARATOR ) return true;
		
		return false;
		}
	
	/** 
	 * @return true if the character is defined as a math, currency or
	 * 		other symbol 
	 */
	@Override
	public boolean isSymbol(char ch)
		{
		if ( ! isDefined(ch) ) return false;
		
		int type = Character.getType(ch);
		
		// MODIFIER_SYMBOL is excluded here; isModifier reports it instead.
		if ( type != Character.MATH_SYMBOL && 
				type != Character.OTHER_SYMBOL &&
				type != Character.CURRENCY_SYMBOL ) return false;
		
		return true;
		}
	
	/** 
	 * @return true if the character is defined as an upper case 
	 * 		character
	 */
	@Override
	public boolean isUpperCase(char ch)
		{
		if ( ! isDefined(ch) ) return false;
		
		if ( Character.getType(ch) == Character.UPPERCASE_LETTER ) 
			return true;
		
		return false;
		}
	
	/** 
	 * @param ch  the character to be analyzed
	 * @return the lower case equivalent for the character defined by the
	 * 		<code>LocalCharacter</code> implementation
	 */
	@Override
	public char toLowerCase(char ch) throws UnsupportedCharacterException
		{
		// The table only decides whether the character is accepted. The result comes from the
		// platform, not from the table.
		if ( ! isDefined(ch) ) throw new UnsupportedCharacterException();
		
		/* for the general form of the table */
		return Character.toLowerCase(ch);
		}
	
	/** 
	 * @param str  the character sequence to be converted
	 * @return the <code>String</code> as the lower case equivalent for
	 * 		the String defined by the <code>LocalCharacter</code> 
	 * 		implementation
	 */
	@Override
	public String toLowerCase(String str) throws UnsupportedCharacterException
		{
		// An empty string gives an empty result. The first undefined character aborts the whole
		// conversion with the exception, so no partial result is returned.
		StringBuffer l = new StringBuffer();
		
		for ( int i = 0; i < str.length(); i++ )
			{
			l.append(this.toLowerCase(str.charAt(i)));
			}
		
		return l.toString();
		}
	
	/** 
	 * @return the normal equivalent for the character defined by the
	 * 		<code>LocalCharacter</code> implementation
	 */
	@Override
	public char toNormalCase(char ch) throws UnsupportedCharacterException
		{
		byte n;
		
		// Stored values are -1, 0, 32 or positive ASCII codes. Casting a non-negative byte to char
		// keeps its value, so 0x41 yields 'A'.
		if ( (n = getTable()[ch]) == -1 )
			throw new UnsupportedCharacterException();
		
		return (char)n;
		}
	
	/** 
	 * @param str  the character sequence to be converted
	 * @return the normal equivalent for a <code>String</code> defined by the
	 * 		<code>LocalCharacter</code> implementation; characters whose
	 * 		normal value is the null character are dropped
	* @throws UnsupportedCharacterException 
	 */
	@Override
	public String toNormalCase(String str) throws UnsupportedCharacterException
		{
		// The first undefined character throws, so no partial result is returned. Example: "a-b"
		// becomes "A B", and "O'Neil" becomes "ONEIL".
		StringBuffer n = new StringBuffer();
		
		for ( int i = 0; i < str.length(); i++ )
			{
			char c;
			// Characters whose normal value is 0 are skipped. Every other character appends its
			// normal value.
			if ( (c = this.toNormalCase(str.charAt(i))) > 0 )
				n.append(this.toNormalCase(str.charAt(i)));
			}
		
		return n.toString();
		}
	
	/** 
	 * @return the upper case equivalent for the character defined by the
	 * 		<code>LocalCharacter</code> implementation
	 */
	@Override
	public char toUpperCase(char ch) throws UnsupportedCharacterException
		{
		// Defined characters whose uppercase form is not in the table are rejected, which keeps
		// the result inside the table.
		if ( ! isDefined(ch) ) throw new UnsupportedCharacterException();
		
		if ( ch == Unicode.GREEK_ALPHA )
			throw new UnsupportedCharacterException();
		
		if ( ch == Unicode.GREEK_BETA )
			throw new UnsupportedCharacterException();
		
		if ( ch == Unicode.GREEK_GAMMA )
			throw new UnsupportedCharacterException();
		
		if ( ch == Unicode.SMALL_ETH )
			throw new UnsupportedCharacterException();
		
		// Characters with no uppercase form, such as digits and spaces, come back unchanged.
		return Character.toUpperCase(ch);
		}
	
	/** 
	 * @param str  the character sequence to be converted
	 * @return the <code>String</code> as the upper case equivalent for
	 * 		the String defined by the <code>LocalCharacter</code> 
	 * 		implementation
	 */
	@Override
	public String toUpperCase(String str) throws UnsupportedCharacterException
		{
		// An empty string gives an empty result. The first rejected character aborts the whole
		// conversion.
		StringBuffer u = new StringBuffer();
		
		for ( int i = 0; i < str.length(); i++ )
			{
			u.append(this.toUpperCase(str.charAt(i)));
			}
		
		return u.toString();
		}
	
	}

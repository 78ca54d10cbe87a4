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
 * <li>is a format character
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
 * <p>The following local character values are added to the UsMarc table:
 * <code><pre>
 *		 94: 0x5E '^'		[caret => space]
 *		 95: 0x5F '_'		[underscore => space]
 *		 96: 0x60 '`'		[grave accent => space]
 *		123: 0x7B '{'		[open brace => space]
 *		125: 0x7D '}'		[close brace => space]
 *		126: 0x7E '~'		[tilde => space]
 *		161: 0xA1		[inverted exclamation mark => space]
 *		169: 0xA9		[copyright => space]
 *		176: 0xB0		[degree symbol => space]
 *		191: 0xBF		[inverted question mark => space]
 *		8204: 0x200C		[zero width non-joiner => removed]
 *		8205: 0x200D		[zero width joiner => removed]
 *		8467: 0x2113		[script small l => 'L']
 *		8471: 0x2117		[sound recording copyright => space]
 *		9839: 0x266F		[music sharp sign => space]
 * </pre></code>
 */
public class UsMarc94 extends UsMarc {

	/**
	* Table for looking up the normal character value for each character
	* position 
	*/
	private byte[] normal;

	/**
	 * The default constructor always builds and fills this class's own table.
	 */
	protected UsMarc94() {
		this(true);
		}
	
	protected UsMarc94(boolean create) {
		// The parent's table is skipped. Its own table, filled by the overriding populate, holds
		// the parent's entries plus the additions below.
		super(false);
		
		if ( normal == null && create ) {
			normal = new byte[65536];
			
			this.populate(normal);
			}
		}

	@Override
	protected void populate(byte [] table) {
		// The parent's populate must run first: it resets every entry to -1, so calling it later
		// would wipe the additions.
		super.populate(table);

		/* Now fill in the valid values */
		table[94] = 32;
		table[95] = 32;
		table[96] = 32;
		table[123] = 32;
		table[125] = 32;
		table[126] = 32;
		/* Latin-1 Supplement */
		table[161] = 32;
		table[169] = 32;
		table[191] = 32;
		table[176] = 32;
		/* Joiners & Non-Joiners */
		table[8205] = (byte)0;
		table[8204] = (byte)0;
		/* Script small l */
		table[8467] = UPPERCASE_L;
		/* Sound Recording Copyright symbol */
		table[8471] = 32;
		/* Music sharp sign */
		table[9839] = 32;
		}
	
	/**
	 * This override is required because the parent's table was never built and stays null.
	 */
	@Override
	protected byte[] getTable() {
		return normal;
		}
	
	/** 
	 * @return true if the character is defined and is an invisible format
	 * 		character
	 */
	@Override
	public boolean isFormat(char ch)
		{
		// This is true only for the defined FORMAT characters, which here are the two joiners.
		if ( ! isDefined(ch) ) return false;
		
		if ( Character.getType(ch) == Character.FORMAT ) return true;
		
		return false;
		}
	
	}

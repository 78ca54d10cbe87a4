package ORG.fenrotra.dbq.lang;

/**
 * Named char constants that the table classes use directly as indexes into their 65536-entry
 * tables.
 */
public class Unicode {

	/** ESCAPE is \u001B ESC in ISO-8859-1 */
	public static final char ESCAPE = '\u001B';

	/** END_OF_REC is \u001D GS in ISO-8859-1 */
	public static final char END_OF_REC = '\u001D';

	/** END_OF_FLD is \u001E RS in ISO-8859-1 */
	public static final char END_OF_FLD = '\u001E';

	/** END_OF_SUB is \u001F US in ISO-8859-1 */
	public static final char END_OF_SUB = '\u001F';

	/* Basic Latin */

	public static final char APOSTROPHE = '\'';

	/* Greek and Coptic */

	public static final char GREEK_ALPHA = '\u03B1';
	public static final char GREEK_BETA = '\u03B2';
	public static final char GREEK_GAMMA = '\u03B3';

	/* Latin-1 Supplement */

	public static final char SMALL_ETH = '\u00F0';

	/* Specials */

	public static final char REPLACEMENT_CHARACTER = '\uFFFD';

	}

package ORG.fenrotra.dbq.lang;

import java.io.UnsupportedEncodingException;

/**
 * This is a character that can be produced by a local encoding scheme. A
 * collection of definitions to support finding the simplified equivalents
 * for text written in a local encoding scheme. This local character set is
 * <em>not</em> Unicode.
 * 
 * <p>These functions can be called on any character in Unicode in order to
 * determine whether the character:<br>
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
 */
public abstract class LocalCharacter {
	/**
	* The default local character. The default character is stored as a 
	* <code>LocalCharacter</code> which can be fetched with the 
	* <code>getDefault</code> method.
	* @see #getDefault
	*/
	private static LocalCharacter lc_default = null;
	
	/**
	 * Returns the default <code>LocalCharacter</code>. If the default was
	 * not previously set with the <code>setDefault</code> method, UsMarc94
	 * is set as the default <code>LocalCharacter</code>.
	 * 
	 * @return	the default <code>LocalCharacter</code>
	 * @throws UnsupportedEncodingException if the default
	 * 		<code>LocalCharacter</code> could not be constructed
	 * @see #getProperties
	 */
	public static LocalCharacter getDefault()
		throws UnsupportedEncodingException
		{
		// The first call that finds no default installs UsMarc94. A later setDefault replaces it.
		// If UsMarc94 cannot be built, the failure surfaces here as UnsupportedEncodingException.
		if ( lc_default == null ) setDefault("UsMarc94");
		return lc_default;
		}
	
	/**
	 * Sets the default <code>LocalCharacter</code> to the one named by
	 * <var>name</var>.
	 * 
	 * @param name the local character scheme to be used 
	 * @throws UnsupportedEncodingException if the <code>LocalCharacter</code>
	 * 		could not be constructed
	 * @see #getProperties
	 */
	public static void setDefault(String name)
		throws UnsupportedEncodingException
		{
		// The assignment happens only after getProperties returns, so a name that fails to resolve
		// leaves the previous default in place.
		LocalCharacter.lc_default = getProperties(name);
		}
	
	/**
	 * Returns the <code>LocalCharacter</code> for a particular name. An 
	 * instance of a <code>LocalCharacter</code> is constructed from the values
	 * specified in the class named by the <var>className</var> parameter. 
	 * The class is expected to exist in the current Classpath.
	 * 
	 * <p>The <code>className</code> can be a fully qualified class name, or if
	 * the class name does not have a period (.) in the name, the name is 
	 * assumed to be a member of the <code>ORG.fenrotra.dbq.lang</code> package.</p>
	 *
	 * @param	className	the local character scheme to be used 
	 * @return	a valid local character tables
	 * @throws UnsupportedEncodingException if the <code>className</code> could not
	 * 		be found or constructed
	 */
	public static LocalCharacter getProperties(String className)
		throws UnsupportedEncodingException
		{
		// Resolve aliases and simple names first, so "USM94", "UsMarc94" and
		// "ORG.fenrotra.dbq.lang.UsMarc94" all load the same class.
		className = LocalCharacter.getClassName(className);
		
		// Each lookup builds a fresh instance, including its full table. Nothing is cached except
		// the default.
		try	{
			// instantiate a Properties Table object.
			Class c = Class.forName(className);
			// The class needs a no-argument constructor that is reachable from this package.
			// Otherwise IllegalAccessException or InstantiationException is raised, and both
			// become UnsupportedEncodingException. A class that is not a LocalCharacter fails the
			// cast with ClassCastException, which is not caught.
			return (LocalCharacter)c.newInstance();
		}catch(ClassNotFoundException e) {
			// The exception message is the resolved class name, for example
			// "ORG.fenrotra.dbq.lang.UsMarc".
			throw new UnsupportedEncodingException(className);
		}catch(IllegalAccessException e) {
			throw new UnsupportedEncodingException(className);
		}catch(InstantiationException e) {
			throw new UnsupportedEncodingException(className);
		}
		}
	
	/**
	 * Computes the full name of a class. If the <var>className</var> is
	 * a fully qualified class name, it is returned unaltered. If
	 * <var>className</var> is a "simple" name, the package name 
	 * <code>ORG.fenrotra.dbq.lang.</code> is prepended to the <var>className</var>.
	 * The name <code>USM94</code> is treated as <code>UsMarc94</code>.
	 * 
	 * @param	className	possibly simple name of the class to use
	 * @return	a fully qualified classname
	 */
	private static String getClassName(String className)
		{
		// The alias check runs before the dot test, so only the exact string "USM94" is renamed. A
		// qualified name ending in USM94 is not.
		if ( className.equals("USM94") ) { className = "UsMarc94"; }
		 
		// Any name containing a period is taken as fully qualified and returned unchanged. A null
		// name throws NullPointerException at the equals call above.
		if ( className.indexOf('.') == -1 ) {
			StringBuilder sb = new StringBuilder();
			sb.append("ORG.fenrotra.dbq.lang.");
			sb.append(className);
			className = sb.toString();
		}
		// Example: "UsMarc" becomes "ORG.fenrotra.dbq.lang.UsMarc".
		return className;
		}
	
	/**
	 *	@param c		the character to be examined
	 * @return	whether the character is defined locally
	 */
	public abstract boolean isDefined(char c);

	/**
	 *	@param c		the character to be examined
	 * @return	whether the character is a diacritic
	 */
	public abstract boolean isDiacritic(char c);

	/**
	 *	@param c		the character to be examined
	 * @return	whether the character is a diacritic or modifier 
	 */
	public abstract boolean isDiacriticOrModifier(char c);
	
	/**
	 *	@param c		the character to be examined
	 * @return	whether the character is a digit 
	 */
	public abstract boolean isDigit(char c);
	
	/**
	 *	@param c		the character to be examined
	 * @return	whether the character is an invisible format character 
	 */
	public abstract boolean isFormat(char c);
	
	/**
	 *	@param c		the character to be examined
	 * @return	whether the character is an ISO control character 
	 */
	public abstract boolean isISOControl(char c);

	/**
	 *	@param c		the character to be examined
	 * @return	whether the character is a letter 
	 */
	public abstract boolean isLetter(char c);

	/**
	 *	@param c		the character to be examined
	 * @return	whether the character is a letter or digit 
	 */
	public abstract boolean isLetterOrDigit(char c);

	/**
	 *	@param c		the character to be examined
	 * @return	whether the character is a lower case 
	 */
	public abstract boolean isLowerCase(char c);

	/**
	 *	@param c		the character to be examined
	 * @return	whether the character is a modifier 
	 */
	public abstract boolean isModifier(char c);

	/**
	 *	@param c		the character to be examined
	 * @return	whether the character is punctuation 
	 */
	public abstract boolean isPunctuation(char c);

	/**
	 *	@param c		the character to be examined
	 * @return	whether the character is punctuation or a symbol 
	 */
	public abstract boolean isPunctuationOrSymbol(char c);

	/**
	 *	@param c		the character to be examined
	 * @return	whether the character is a space 
	 */
	public abstract boolean isSpaceChar(char c);

	/**
	 *	@param c		the character to be examined
	 * @return	whether the character is a symbol 
	 */
	public abstract boolean isSymbol(char c);

	/**
	 *	@param c		the character to be examined
	 * @return	whether the character is upper case 
	 */
	public abstract boolean isUpperCase(char c);

	/**
	 *	@param c		the character to be examined
	 * @return	returns a lower case value based on the lower case table in 
	 * 			the <code>LocalCharacter</code>
	 * @throws UnsupportedCharacterException 
	 */
	public abstract char toLowerCase(char c) throws UnsupportedCharacterException;

	/**
	 *	@param str	the string to be examined
	 * @return	returns a lower case string based on the lower case table in 
	 * 			the <code>LocalCharacter</code>
	 * @throws UnsupportedCharacterException 
	 */
	public abstract String toLowerCase(String str) throws UnsupportedCharacterException;

	/**
	 *	@param c		the character to be examined
	 * @return	returns a normal case value based on the normal table in 
	 * 			the <code>LocalCharacter</code>
	 * @throws UnsupportedCharacterException 
	 */
	public abstract char toNormalCase(char c) throws UnsupportedCharacterException;

	/**
	 *	@param str	the string to be examined
	 * @return	returns a normal case string based on the normal table in 
	 * 			the <code>LocalCharacter</code>
	 * @throws UnsupportedCharacterException 
	 */
	public abstract String toNormalCase(String str) throws UnsupportedCharacterException;

	/**
	 *	@param c		the character to be examined
	 * @return	returns an upper case value based on the upper case table in 
	 * 			the <code>LocalCharacter</code>
	 * @throws UnsupportedCharacterException 
	 */
	public abstract char toUpperCase(char c) throws UnsupportedCharacterException;

	/**
	 *	@param str	the string to be examined
	 * @return	returns an upper case string based on the upper case table in 
	 * 			the <code>LocalCharacter</code>
	 * @throws UnsupportedCharacterException 
	 */
	public abstract String toUpperCase(String str) throws UnsupportedCharacterException;

	}

package ORG.fenrotra.dbq.lang;

/**
 * An <code>UnsupportedCharacterException</code> is thrown to indicate that an
 * unsupported character occurred.
 * 
 */
public class UnsupportedCharacterException extends Exception {

/**
 * Constructs a <code>UnsupportedCharacterException</code> with no
 * detail message.
 */
public UnsupportedCharacterException() {
}

/**
 * Constructs a <code>UnsupportedCharacterException</code> with the
 * specified detail message.
 *
 * @param	str  the detail message
 */
public UnsupportedCharacterException(String str) {
    // The table lookups throw this without a message; this form lets other callers supply one.
    super(str);
}
}

/*
 * Replacement for sun.io.ByteToCharConverter, which was removed from the JDK (Java 1.4 and
 * later have java.nio.charset instead). It keeps only the members this code uses: the
 * abstract convert with its index conventions, nextCharIndex, setIgnoreRecoverableErrors,
 * and getConverter, whose converters are built on a java.nio.charset.CharsetDecoder.
 * It is not the JDK class.
 */
package sun.io;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

public abstract class ByteToCharConverter
{
	/** Index in the output array after the last char written by the last convert. */
	protected int charOff;
	/** When set, bad input is replaced (U+FFFD) instead of ending the conversion. */
	protected boolean ignoreRecoverable = false;

	/**
	 * Converts input[inOff..inEnd) into output from outOff, writing no further than outEnd,
	 * and returns the number of chars written. On bad input or a full output array it throws
	 * CharConversionException; nextCharIndex() then tells how far it got.
	 */
	public abstract int convert(byte[] input, int inOff, int inEnd, char[] output, int outOff, int outEnd)
		throws CharConversionException;

	public int nextCharIndex()
	{
		return charOff;
	}

	public void setIgnoreRecoverableErrors(boolean ignore)
	{
		ignoreRecoverable = ignore;
	}

	/** A converter for the named charset (Java names and aliases, e.g. "UTF8"). */
	public static ByteToCharConverter getConverter(String encoding) throws UnsupportedEncodingException
	{
		try
		{
			return new CharsetConverter(Charset.forName(encoding));
		}
		catch (IllegalArgumentException e)
		{
			throw new UnsupportedEncodingException(encoding);
		}
	}

	/**
	 * Each convert call decodes a complete input: bytes left over at its end are bad input.
	 */
	private static class CharsetConverter extends ByteToCharConverter
	{
		private final CharsetDecoder decoder;

		CharsetConverter(Charset cs)
		{
			decoder = cs.newDecoder();
		}

		public int convert(byte[] input, int inOff, int inEnd, char[] output, int outOff, int outEnd)
			throws CharConversionException
		{
			CodingErrorAction action = ignoreRecoverable ? CodingErrorAction.REPLACE : CodingErrorAction.REPORT;
			decoder.reset().onMalformedInput(action).onUnmappableCharacter(action);
			ByteBuffer in = ByteBuffer.wrap(input, inOff, inEnd - inOff);
			// outEnd may lie past the array (callers pass a generous bound); the array ends it.
			CharBuffer out = CharBuffer.wrap(output, outOff, Math.min(outEnd, output.length) - outOff);
			CoderResult r = decoder.decode(in, out, true);
			if (r.isUnderflow())
				r = decoder.flush(out);
			charOff = out.position();
			if (!r.isUnderflow())
				throw new CharConversionException(r.toString() + " at byte " + in.position());
			return charOff - outOff;
		}
	}
}

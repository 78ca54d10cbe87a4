/*
 * Replacement for the JDK's former sun.io.ByteToCharCp037, which a display rule file may name as its
 * byteToCharConverter class: decodes EBCDIC code page 037 (US/Canada). It is not the JDK class.
 */
package sun.io;

import java.nio.charset.Charset;

public class ByteToCharCp037 extends ByteToCharConverter.CharsetConverter
{
	public ByteToCharCp037()
	{
		super(Charset.forName("IBM037"));
	}
}

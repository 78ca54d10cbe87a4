/*
 * Replacement for the JDK's former sun.io.ByteToCharISO8859_1, which a display rule file may name as its
 * byteToCharConverter class: decodes Latin-1 (ISO 8859-1). It is not the JDK class.
 */
package sun.io;

import java.nio.charset.Charset;

public class ByteToCharISO8859_1 extends ByteToCharConverter.CharsetConverter
{
	public ByteToCharISO8859_1()
	{
		super(Charset.forName("ISO-8859-1"));
	}
}

/*
 * Replacement for the JDK's former sun.io.ByteToCharUTF8, which a display rule file may name as its
 * byteToCharConverter class: decodes UTF-8. It is not the JDK class.
 */
package sun.io;

import java.nio.charset.Charset;

public class ByteToCharUTF8 extends ByteToCharConverter.CharsetConverter
{
	public ByteToCharUTF8()
	{
		super(Charset.forName("UTF-8"));
	}
}

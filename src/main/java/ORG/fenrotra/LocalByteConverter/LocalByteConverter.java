package ORG.fenrotra.LocalByteConverter;

import sun.io.ByteToCharConverter;

/**
 * LocalByteConverter.java
 *
 * Base of the site's own byte-to-char converters for local character sets. A display format
 * names one with [<format>] localByteConverter; it is created with its no-arg constructor,
 * told to ignore recoverable errors, and then asked to convert each field. A subclass
 * implements convert; this class adds nothing to ByteToCharConverter but the type the
 * display code asks for.
 */
public abstract class LocalByteConverter extends ByteToCharConverter
{
	public LocalByteConverter()
	{
	}
}

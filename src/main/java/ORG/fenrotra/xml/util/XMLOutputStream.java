package ORG.fenrotra.xml.util;

import java.io.FilterOutputStream;
import java.io.OutputStream;

/**
 ** The stream a Document is saved to, made by Document.createOutputStream.
 ** A Document may be saved to it more than once; each save appends.
 **/
public class XMLOutputStream extends FilterOutputStream {
	/**
	 ** Output style: one element per line, children indented.
	 ** The other style (0, the default) writes the document on one line.
	 **/
	public static final int PRETTY = 1;

	public XMLOutputStream(OutputStream out) {
		super(out);
	}

	public void write(byte[] b, int off, int len) throws java.io.IOException {
		// FilterOutputStream writes byte by byte; pass whole blocks on.
		out.write(b, off, len);
	}
}

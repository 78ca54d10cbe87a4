package ORG.fenrotra.xml.parser;

/**
 ** Thrown by Document.load when the input is not well-formed XML or cannot
 ** be read.
 **/
public class ParseException extends Exception {
	public ParseException(String msg) {
		super(msg);
	}
}

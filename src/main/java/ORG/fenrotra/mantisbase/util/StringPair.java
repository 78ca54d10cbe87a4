package ORG.fenrotra.mantisbase.util;

/**
 ** A (path, data) pair: XMLTranslater.getLeafNodes pairs each text of an
 ** Element with its slash path, e.g. ("/rec/title", "text").
 **/
public class StringPair {
	public String path;
	public String data;

	public StringPair(String path, String data) {
		this.path = path;
		this.data = data;
	}
}

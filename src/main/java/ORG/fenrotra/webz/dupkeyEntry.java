/*
 * Plain record of a field name, display name and sort key; its constructor takes the display name
 * before the key.
 */
package ORG.fenrotra.webz;

class dupkeyEntry {

	String name;    //field name
	String sortKey;
	String displayname;

	dupkeyEntry(String inputName, String displayname, String key) {
		name = inputName;
		sortKey = key;
		this.displayname = displayname;
	}

}

/*
 * Plain record of one sort key: field name, display name, key, section name and direction. Its
 * constructor takes the key before the display name.
 */
package ORG.fenrotra.webz;

class keyEntry {
 String name;    
 String displayname;
 String sortKey;
 String sectionName;
 String direction;

 keyEntry(String inputName, String key, String displayname, String sectionName, String direction) {
   name = inputName;
   sortKey = key;
   this.displayname = displayname;
   this.sectionName = sectionName;
   this.direction  = direction;
 }

}

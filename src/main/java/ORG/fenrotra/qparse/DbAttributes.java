package ORG.fenrotra.qparse;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.util.IniFileSection;

import java.util.Vector;

/**
 * The attribute sets of a database, each an IndexMap. Its ini section names the IndexMap section
 * of each attribute-set OID:
 * <pre>
 * [attributes]
 * 1.2.840.10003.3.1 = BIB1attributes
 * </pre>
 */
public class DbAttributes {
   /** The Bib-1 attribute set, the default one. */
   public static final String BIB1 = "1.2.840.10003.3.1";
   private String section = "attributes";
   private Vector oids = new Vector();
   private Vector maps = new Vector();

    public DbAttributes() {
    }

    /**
     * Reads the attribute sets named in section. With verbose, each one read is logged.
     */
    public DbAttributes(String section, IniFile ini, boolean verbose) {
       this.section = section;
       IniFileSection s = ini.getSection(section);
       String[] keys = (s != null) ? s.getKeys() : new String[0];
       for (int i = 0; i < keys.length; i++) {
          IndexMap iMap = new IndexMap(ini, s.getValue(keys[i]).trim());
          iMap.OID = keys[i];
          add(iMap, keys[i]);
          if (verbose) {
             Log.out.println("DbAttributes", keys[i] + " = " + iMap.sectionName);
          }
       }
    }

    public void add(IndexMap map, String oid) {
       oids.addElement(oid);
       maps.addElement(map);
    }

    /**
     * The Bib-1 attribute set; the first one when there is no Bib-1 set; null when there is none.
     */
    public IndexMap getMap() {
       IndexMap iMap = getMap(BIB1);
       if (iMap == null && maps.size() > 0) {
          iMap = (IndexMap)maps.elementAt(0);
       }
       return iMap;
    }

    public IndexMap getMap(String oid) {
       int i = oids.indexOf(oid);
       return (i == -1) ? null : (IndexMap)maps.elementAt(i);
    }

    /**
     * The attribute set with a map of this abbreviation, the default set first; null when none
     * has one.
     */
    IndexMap findIndexMap(String abbrev) {
       IndexMap iMap = getMap();
       if (iMap != null && iMap.getMapbyAbb(abbrev) != null) {
          return iMap;
       }
       for (int i = 0; i < maps.size(); i++) {
          iMap = (IndexMap)maps.elementAt(i);
          if (iMap.getMapbyAbb(abbrev) != null) {
             return iMap;
          }
       }
       return null;
    }

    /**
     * This section followed by every attribute set's sections.
     */
    public String toIniString() {
       StringBuffer str = new StringBuffer();
       str.append("[" + section + "]\n");
       for (int i = 0; i < maps.size(); i++) {
          str.append(IniFile.makeString((String)oids.elementAt(i),
             ((IndexMap)maps.elementAt(i)).sectionName));
       }
       str.append("\n");
       for (int i = 0; i < maps.size(); i++) {
          str.append(((IndexMap)maps.elementAt(i)).toIniString());
       }
       return str.toString();
    }
}

package ORG.fenrotra.qparse;

import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.util.IniFileSection;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The indexes (Maps) of one attribute set of a database, with its default operator, default maps
 * and stop words. It is read from its own ini section, each map from the section it names:
 * <pre>
 * [BIB1attributes]
 * map0 = Title
 * map1 = TitlePhrase
 * operator = 1                 default operator: 1 and, 2 ordered proximity, 3 adjacent, 4 or
 * defaultSearch = Title        map for a term without a label (else the first map)
 * defaultBrowse = TitlePhrase  (else the first map)
 * stopwords = "a an the"
 * pluralEndings = s es
 * </pre>
 * The lists that search forms show come from [IndexLists] in the same file, e.g.
 * <code>tabbar = Title, Author, Keywords</code>: each entry is a map's name (or abbreviation), or
 * all, phrases (phrase-like maps) or words (word maps).
 */
public class IndexMap {
   public String sectionName = null;
   public String OID = null;
   private Vector maps = new Vector();
   private int defaultOp = 1;
   private Map defaultSearch = null;
   private Map defaultBrowse = null;
   private StopWord stopwords = null;
   private String pluralEndings = null;
   private IniFile ini = null;

    public IndexMap() {
    }

    public IndexMap(IniFile ini, String section) {
       this.ini = ini;
       sectionName = section;
       String s;
       for (int i = 0; (s = ini.getValue(section, "map" + i)) != null; i++) {
          maps.addElement(new Map(ini, s.trim()));
       }
       defaultOp = ini.getIntValue(section, "operator", 1);
       defaultSearch = getMapbyName(ini.getValue(section, "defaultSearch"));
       defaultBrowse = getMapbyName(ini.getValue(section, "defaultBrowse"));
       s = unquote(ini.getValue(section, "stopwords"));
       if (s != null && s.length() > 0) {
          stopwords = new StopWord(s);
       }
       pluralEndings = ini.getValue(section, "pluralEndings");
    }

    /**
     * A value without the quotes around it: "a an the" gives a an the.
     */
    static String unquote(String s) {
       if (s != null && s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
          return s.substring(1, s.length() - 1).trim();
       }
       return s;
    }

    public void addMap(Map m) {
       maps.addElement(m);
    }

    public void setMap(Map[] m) {
       maps.removeAllElements();
       for (int i = 0; i < m.length; i++) {
          maps.addElement(m[i]);
       }
    }

    private Map getMapbyName(String name) {
       for (int i = 0; name != null && i < maps.size(); i++) {
          Map m = (Map)maps.elementAt(i);
          if (name.trim().equalsIgnoreCase(m.getName())) {
             return m;
          }
       }
       return null;
    }

    /**
     * Abbreviations match without regard to case; null when none does.
     */
    public Map getMapbyAbb(String abb) {
       for (int i = 0; abb != null && i < maps.size(); i++) {
          Map m = (Map)maps.elementAt(i);
          if (abb.equalsIgnoreCase(m.getAbb())) {
             return m;
          }
       }
       return null;
    }

    /**
     * The map of a Newton index id. Callers pass the id as a byte or char read from the
     * database, so only the low 8 bits are compared.
     */
    public Map getMapbyAlternateIndex(int id) {
       for (int i = 0; i < maps.size(); i++) {
          Map m = (Map)maps.elementAt(i);
          if (m.getIndexValue() != -1 && (m.getIndexValue() & 0xff) == (id & 0xff)) {
             return m;
          }
       }
       return null;
    }

    public Map getMapbyUseStructure(int use, int structure) {
       for (int i = 0; i < maps.size(); i++) {
          Map m = (Map)maps.elementAt(i);
          if (m.getUse() == use && m.getStructure() == structure) {
             return m;
          }
       }
       return null;
    }

    /**
     * The default browse map (browse true) or search map; the first map when none is set.
     */
    public Map getDefaultMap(boolean browse) {
       Map m = browse ? defaultBrowse : defaultSearch;
       if (m == null && maps.size() > 0) {
          m = (Map)maps.elementAt(0);
       }
       return m;
    }

    public void setDefaultSearchMap(Map m) {
       defaultSearch = m;
    }

    public void setDefaultBrowseMap(Map m) {
       defaultBrowse = m;
    }

    public int getDefaultOp() {
       return defaultOp;
    }

    public void setDefaultOperator(int op) {
       defaultOp = op;
    }

    public void setPluralEndings(String endings) {
       pluralEndings = endings;
    }

    /**
     * Null when none are set.
     */
    public StopWord getStopWords() {
       return stopwords;
    }

    public void setStopWords(StopWord s) {
       stopwords = s;
    }

    /**
     * The maps of the named [IndexLists] entry, in its order; null when the entry is absent.
     */
    public Vector getIndexList(String listName) {
       IniFileSection lists = (ini != null) ? ini.getSection("IndexLists") : null;
       String value = (lists != null && listName != null) ? lists.getValue(listName) : null;
       if (value == null) {
          return null;
       }
       Vector list = new Vector();
       StringTokenizer items = new StringTokenizer(value, ",");
       while (items.hasMoreTokens()) {
          String item = items.nextToken().trim();
          Map named = getMapbyName(item);
          if (named == null) {
             named = getMapbyAbb(item);
          }
          for (int i = 0; i < maps.size(); i++) {
             Map m = (Map)maps.elementAt(i);
             boolean take;
             if (item.equalsIgnoreCase("all")) {
                take = true;
             }
             else if (item.equalsIgnoreCase("phrases")) {
                take = m.isPhrase();
             }
             else if (item.equalsIgnoreCase("words")) {
                take = (m.getStructure() == 2);
             }
             else {
                take = (m == named);
             }
             if (take && !list.contains(m)) {
                list.addElement(m);
             }
          }
       }
       return list;
    }

    /**
     * This attribute set's section and its maps' sections, in the layout the constructor reads.
     */
    public String toIniString() {
       StringBuffer str = new StringBuffer();
       StringBuffer mapSections = new StringBuffer();
       str.append("[" + sectionName + "]\n");
       for (int i = 0; i < maps.size(); i++) {
          Map m = (Map)maps.elementAt(i);
          str.append(IniFile.makeString("map" + i, m.getName()));
          mapSections.append(m.toIniString());
       }
       str.append(IniFile.makeString("operator", String.valueOf(defaultOp)));
       if (defaultSearch != null) {
          str.append(IniFile.makeString("defaultSearch", defaultSearch.getName()));
       }
       if (defaultBrowse != null) {
          str.append(IniFile.makeString("defaultBrowse", defaultBrowse.getName()));
       }
       if (stopwords != null) {
          str.append(IniFile.makeString("stopwords", "\"" + stopwords + "\""));
       }
       if (pluralEndings != null) {
          str.append(IniFile.makeString("pluralEndings", pluralEndings));
       }
       str.append("\n");
       str.append(mapSections);
       return str.toString();
    }
}

package ORG.fenrotra.qparse;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.IniFile;

/**
 * One index (access point) of a database: the label a query uses for it, its names, its Z39.50
 * use and structure attributes, its Newton index id and how terms for it are searched. It is read
 * from the ini section named after it (the section light.java also reads restrictorClass and
 * doSummary from):
 * <pre>
 * [TitlePhrase]
 * abbrev = ti=                 label in queries ("ti:" for words, "ti=" for phrases)
 * longName = Title
 * use = 4
 * structure = 1                1 phrase, 2 word, 5 range/date, 6 wordlist, 7 adjlist
 * alternateId = 5              index id in the Newton database
 * range = false                takes "1990 - 2000" and "lt 1990"; rangeMin/rangeMax fill open ends
 * plural = false
 * quotes = false               quote the term when it is normalised
 * cleanForQuery = true         normalise terms (when the parser is asked to)
 * allow101Truncation = false   a '#' mask is sent as t=101, else as t=104
 * normalizer = ORG.fenrotra.qnorm.RemoteZTermNormalizer   its settings go in this section too
 * stopwords = "a an the"
 * restrictor0 = English:eng    limit values, "display name:search value"
 * </pre>
 */
public class Map {
   public String abbrev = null;
   private String name = null;
   private String longName = null;
   private int use = -1;
   private int structure = -1;
   private int alternateId = -1;
   private boolean range = false;
   private boolean plural = false;
   private String rangeMin = null;
   private String rangeMax = null;
   private boolean quotes = false;
   private boolean clean = true;
   private boolean trunc101 = false;
   private String normalizerClass = null;
   private TermNormalizer normalizer = null;
   private StopWord stopwords = null;
   private DataPairs restrictorValues = null;
   private IniFile ini = null;

    public Map() {
    }

    public Map(IniFile ini, String section) {
       this.ini = ini;
       name = section;
       abbrev = ini.getValue(section, "abbrev");
       longName = ini.getValue(section, "longName");
       use = ini.getIntValue(section, "use", -1);
       structure = ini.getIntValue(section, "structure", -1);
       alternateId = ini.getIntValue(section, "alternateId", -1);
       range = ini.getBooleanValue(section, "range", false);
       plural = ini.getBooleanValue(section, "plural", false);
       rangeMin = ini.getValue(section, "rangeMin");
       rangeMax = ini.getValue(section, "rangeMax");
       quotes = ini.getBooleanValue(section, "quotes", false);
       clean = ini.getBooleanValue(section, "cleanForQuery", true);
       trunc101 = ini.getBooleanValue(section, "allow101Truncation", false);
       normalizerClass = ini.getValue(section, "normalizer");
       String s = IndexMap.unquote(ini.getValue(section, "stopwords"));
       if (s != null && s.length() > 0) {
          stopwords = new StopWord(s);
       }
       for (int i = 0; (s = ini.getValue(section, "restrictor" + i)) != null; i++) {
          if (restrictorValues == null) {
             restrictorValues = new DataPairs();
          }
          // "English:eng" shows English and searches eng; without a colon both are the value
          int colon = s.indexOf(':');
          if (colon == -1) {
             restrictorValues.addElement(s, s);
          }
          else {
             restrictorValues.addElement(s.substring(0, colon).trim(), s.substring(colon + 1).trim());
          }
       }
    }

    public String getAbb() {
       return abbrev;
    }

    public void setAbb(String a) {
       abbrev = a;
    }

    public String getName() {
       return name;
    }

    public void setName(String n) {
       name = n;
    }

    public String getLongName() {
       return longName;
    }

    public void setLongName(String n) {
       longName = n;
    }

    public int getUse() {
       return use;
    }

    public void setUse(int u) {
       use = u;
    }

    public int getStructure() {
       return structure;
    }

    public void setStructure(int s) {
       structure = s;
    }

    public void setalternateId(int id) {
       alternateId = id;
    }

    /**
     * The Newton index id, -1 when unset.
     */
    public int getIndexValue() {
       return alternateId;
    }

    public void setRangeFlag(boolean r) {
       range = r;
    }

    public void setPluralFlag(boolean p) {
       plural = p;
    }

    public String getRangeMin(String def) {
       return (rangeMin != null) ? rangeMin : def;
    }

    public void setRangeMin(String min) {
       rangeMin = min;
    }

    public String getRangeMax(String def) {
       return (rangeMax != null) ? rangeMax : def;
    }

    public void setRangeMax(String max) {
       rangeMax = max;
    }

    /**
     * The attributes written after a term in the postfix query: "u=4;s=2;". Unset ones are left
     * out.
     */
    public String getIndex() {
       StringBuffer b = new StringBuffer();
       if (use != -1) {
          b.append("u=").append(use).append(';');
       }
       if (structure != -1) {
          b.append("s=").append(structure).append(';');
       }
       return b.toString();
    }

    /**
     * Phrase, wordlist and adjlist structures take a whole phrase as one term.
     */
    public boolean isPhrase() {
       return structure == 1 || structure == 6 || structure == 7;
    }

    public boolean doQuotes() {
       return quotes;
    }

    public boolean isRangeable() {
       return range;
    }

    public boolean allow101Truncation() {
       return trunc101;
    }

    public boolean cleanForQuery() {
       return clean;
    }

    /**
     * The normaliser named by the map's section, made and initialised on first use; null when
     * none is named or it cannot be loaded.
     */
    public synchronized TermNormalizer termNormalizerObject() {
       if (normalizer == null && normalizerClass != null) {
          try {
             normalizer = (TermNormalizer)Class.forName(normalizerClass).newInstance();
             normalizer.initNormalizer(ini, name, this);
          }
          catch (Exception e) {
             Log.out.printError(this, 1024, e, e.toString(),
                "Cannot load normalizer " + normalizerClass + " of index " + name);
             normalizer = null;
             normalizerClass = null;
          }
       }
       return normalizer;
    }

    public StopWord stopwords() {
       return stopwords;
    }

    /**
     * The limit values, display name to search value; null when the map has none.
     */
    public DataPairs getRestrictorValues() {
       return restrictorValues;
    }

    /**
     * The map's section, in the layout the constructor reads.
     */
    String toIniString() {
       StringBuffer str = new StringBuffer();
       str.append("[" + name + "]\n");
       str.append(IniFile.makeString("abbrev", abbrev));
       str.append(IniFile.makeString("longName", longName));
       str.append(IniFile.makeString("use", String.valueOf(use)));
       str.append(IniFile.makeString("structure", String.valueOf(structure)));
       str.append(IniFile.makeString("alternateId", String.valueOf(alternateId)));
       str.append(IniFile.makeBoolean("range", range));
       str.append(IniFile.makeBoolean("plural", plural));
       str.append(IniFile.makeBoolean("quotes", quotes));
       str.append(IniFile.makeBoolean("cleanForQuery", clean));
       str.append(IniFile.makeBoolean("allow101Truncation", trunc101));
       if (rangeMin != null) {
          str.append(IniFile.makeString("rangeMin", rangeMin));
       }
       if (rangeMax != null) {
          str.append(IniFile.makeString("rangeMax", rangeMax));
       }
       if (normalizerClass != null) {
          str.append(IniFile.makeString("normalizer", normalizerClass));
       }
       if (stopwords != null) {
          str.append(IniFile.makeString("stopwords", "\"" + stopwords + "\""));
       }
       if (restrictorValues != null && ini != null) {
          String s;
          for (int i = 0; (s = ini.getValue(name, "restrictor" + i)) != null; i++) {
             str.append(IniFile.makeString("restrictor" + i, s));
          }
       }
       str.append("\n");
       return str.toString();
    }
}

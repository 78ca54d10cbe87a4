package ORG.fenrotra.Newton.db;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.qparse.DbAttributes;
import ORG.fenrotra.qparse.IndexMap;
import ORG.fenrotra.qparse.Map;
import ORG.fenrotra.qparse.TermNormalizer;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.util.RichProperties;
import ORG.fenrotra.z39.Diagnostic1;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * A Newton database: its files, reached through an implementation (light), and its index map,
 * which turns query attributes into the database's own index ids.
 */
public abstract class NewtonDatabase {

    /**
     * The implementation SetupDatabase opens. The tree has only this one, and no ini key names
     * another, so it is fixed here.
     */
    static final String IMPLEMENTATION = "ORG.fenrotra.Newton.db.light.light";

    protected IndexMap indexMap;
    protected DbAttributes attributesMap;
    protected boolean inUpdateMode;

    /**
     * Reads the attribute sets from the [attributes] section of inifile (as DbLock does) and opens
     * the database files named in [section]. Returns null when the database cannot be opened.
     */
    public static NewtonDatabase SetupDatabase(IniFile inifile, String section) {
        try {
            NewtonDatabase db = (NewtonDatabase) Class.forName(IMPLEMENTATION).newInstance();
            db.attributesMap = new DbAttributes("attributes", inifile, false);
            db.indexMap = db.attributesMap.getMap();
            if (db.open(inifile, section)) {
                return db;
            }
            Log.out.println("NewtonDatabase.SetupDatabase", "cannot open [" + section + "] of "
                + inifile.fileName);
        }
        catch (Exception e) {
            Log.out.printError(null, 1024, e, e.toString(),
                "NewtonDatabase.SetupDatabase: cannot open [" + section + "] of " + inifile.fileName);
        }
        return null;
    }

    /**
     * The characters \001, \002 and \003 are the masking characters the index reads: an optional
     * character, any run of characters and exactly one character.
     */
    public static boolean isWildChar(char c) {
        return c == '\001' || c == '\002' || c == '\003';
    }

    public DbAttributes getDbAttributes() {
        return attributesMap;
    }

    /**
     * Turns attributes such as "u=4;s=2;t=1", "newtonId=5", "default_search" or "default_browse"
     * into the index ids (one char each) to search. Attributes without a use attribute search the
     * default index. A use attribute that no map of the database carries raises diagnostic 114.
     */
    public String convertAttributesToIndexes(String attributes) throws Diagnostic1 {
        int id = newtonId(attributes);
        if (id != -1) {
            return String.valueOf((char) id);
        }
        Map map = findMap(attributes);
        if (map == null || map.getIndexValue() == -1) {
            throw new Diagnostic1(114, attributes);
        }
        return String.valueOf((char) map.getIndexValue());
    }

    /**
     * The normaliser of the index the attributes name; null when that index has none.
     */
    public TermNormalizer termNormalizerObject(String attributes) {
        try {
            int id = newtonId(attributes);
            Map map = (id == -1) ? findMap(attributes)
                : (indexMap != null) ? indexMap.getMapbyAlternateIndex(id) : null;
            return (map == null) ? null : map.termNormalizerObject();
        }
        catch (Diagnostic1 d) {
            return null;
        }
    }

    /**
     * The value of newtonId= in the attributes, or -1.
     */
    private static int newtonId(String attributes) {
        try {
            return Integer.parseInt(attributeValue(attributes, "newtonId"));
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String attributeValue(String attributes, String name) {
        if (attributes == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(attributes, ";");
        while (st.hasMoreTokens()) {
            String a = st.nextToken().trim();
            if (a.startsWith(name + "=")) {
                return a.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    /**
     * The map for the use and structure attributes: the use's map of that structure, else its
     * word, phrase or range map (tried in that order). Attributes without a use name the default
     * search map, or the default browse map for "default_browse".
     */
    private Map findMap(String attributes) throws Diagnostic1 {
        if (indexMap == null) {
            return null;
        }
        String use = attributeValue(attributes, "u");
        if (use == null) {
            return indexMap.getDefaultMap("default_browse".equals(attributes));
        }
        String s = attributeValue(attributes, "s");
        int[] structures = {(s != null) ? Integer.parseInt(s) : 2, 2, 1, 5};
        for (int i = 0; i < structures.length; i++) {
            Map map = indexMap.getMapbyUseStructure(Integer.parseInt(use), structures[i]);
            if (map != null) {
                return map;
            }
        }
        throw new Diagnostic1(114, use);
    }

    public abstract boolean open(IniFile inifile, String section) throws Exception;

    public abstract boolean OK();

    public abstract void close();

    public abstract BerString getRecord(int recordNumber, String format, Object userData)
        throws IOException;

    public abstract BerString[] getRecord(int[] recordNumbers, String format, Object userData);

    public abstract Prox getProx(String piece);

    public abstract Restrictor getRestrictor(String term, String attributes, Object userData)
        throws Diagnostic1;

    public abstract Object findTerm(String term, String attributes, Object userObject)
        throws DbOutOfSyncException, IOException, Diagnostic1;

    public abstract Term browseTerm(String term, String attributes, char direction)
        throws IOException, Diagnostic1;

    public abstract List getList(Term term) throws DbOutOfSyncException, IOException;

    public abstract String getStats();

    public abstract RestrictorSummary getRestrictorSummary();

    public abstract int getLargestRecordNumber();

    public abstract void setUpdateMode(boolean inUpdate);

    public abstract void resync() throws IOException;

    public abstract String dbname();

    public abstract RichProperties getRichProperties();

    public abstract void valIndex() throws DbOutOfSyncException;
}

/*
 * Opens one database from its section of an ini file and then serves record fetches, term
 * searches, browsing, restrictors and stop words over it. open() builds the Header, Posting and
 * Index from file names in that section and also reads holdings tag paths, restriction rules and a
 * rich-properties file. Most methods call through the header, index or dbdesc that open() sets up,
 * so they rely on a successful open() and fail after close() nulls those parts. Record fetches can
 * choose truncated records, pass the records through a configurable holdings class, and, for
 * explain databases, replace each record with one of its form-1 children. Searches turn attributes
 * into a string of one-character index ids and send each id to an alternate index or the main
 * Index, joining the results into one Term array.
 */
package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.db.DbOutOfSyncException;
import ORG.fenrotra.Newton.db.List;
import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.Newton.db.Prox;
import ORG.fenrotra.Newton.db.Restrictor;
import ORG.fenrotra.Newton.db.RestrictorSummary;
import ORG.fenrotra.Newton.db.Term;
import ORG.fenrotra.Newton.db.light.holdings.Holdings;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.db.TagPath;
import ORG.fenrotra.qparse.IndexMap;
import ORG.fenrotra.qparse.Map;
import ORG.fenrotra.qparse.StopWord;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.util.IniFileSection;
import ORG.fenrotra.util.RichProperties;
import ORG.fenrotra.z39.Diagnostic1;

import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A light alternate IRDatabase implementation.
 */
public class light
    extends NewtonDatabase {
    /**
     * Set by open() when dat_type equals "explain" in any case; it selects the explain attribute
     * map and makes getRecord unwrap each record's form-1 child instead of applying format and
     * holdings handling.
     */
    protected boolean explainDb;
    protected Header header;

    Posting posting;

    protected Index index;
    protected Dbdesc dbdesc;
    protected StopWord dbStopWords;
    /**
     * Read from the header in open() and read again by resync(), so it follows the header after
     * update-mode changes.
     */
    protected int largest_record;
    String thisname = null;
    /**
     * Cache from Map to the stop-word list found for it; open() creates a fresh one, and
     * getStopWords(Map) fills it.
     */
    protected Hashtable mapToStopWords;
    /**
     * The field has the same name as its type; it is built on first use by getRestrictorSummary()
     * and reused after that.
     */
    protected RestrictorSummaryMap RestrictorSummaryMap;
    protected AlternateIndexes altIndexes;
    protected boolean componentPostings;
    /**
     * TermExpansionMax from the database section, 50 when the key is absent.
     */
    protected int maxTermExpansion;
    /**
     * Loaded from the file named in the RichProperties section, or the database's own ini file
     * when that file cannot be read.
     */
    protected IniFile richProperties;

    // Class that applies holdings and instown changes to the records.
    Class holdingsClass = null;

    // Read from the database ini file; indicates that
    // this light database has holdings.
    boolean hasHoldings = false;

    // Path, as Vector of TagPaths, to extract the holdings Base1 Tag
    // from a full BER record.
    Vector ihbTagV = null;

    // Path(s), as Vector of TagPaths, to extract an accessionNo
    // from a full BER record.
    Vector accessionNoTagV = null;

    // Path(s), as Vector of TagPaths, to extract an issn tag
    // from a full BER record.
    Vector issnTagV = null;

    private final static boolean debug = false;

    /**
     * getRecord and getHoldings compare format.hashCode() against these precomputed hashes rather
     * than calling equals, so matching is case-sensitive; for the one-letter "B" the hash is its
     * char value 66, and for "FH" it is 70*31+72 = 2242.
     */
    static final String BRIEF = "B";
    static final int BRIEFNO = BRIEF.hashCode();
    static final String FULL = "F";
    static final int FULLNO = FULL.hashCode();
    static final String HOLDINGS = "FH";
    static final int HOLDINGSNO = HOLDINGS.hashCode();
    static final String ALLHOLDINGS = "FA";
    static final int ALLHOLDINGSNO = ALLHOLDINGS.hashCode();
    static final String HOLDINGS2 = "BH";
    static final int HOLDINGS2NO = HOLDINGS2.hashCode();
    static final String INSTOWNS = "FI";
    static final int INSTOWNSNO = INSTOWNS.hashCode();
    static final String INSTOWNS2 = "BI";
    static final int INSTOWNS2NO = INSTOWNS2.hashCode();
    static final String RECORDNUMBER = "R";
    static final int RECORDNUMBERNO = RECORDNUMBER.hashCode();

    /**
     * public interface to the light database implementation.
     * @param inifile IniFile
     * @param dbname String
     * @return boolean
     * @throws Exception
     */
    public boolean open(IniFile inifile, String dbname) throws Exception {

        // Holdings settings are read first, file-backed parts next and restriction rules after
        // them, because the rules need the dbdesc that comes out of the header.
        String issnTagPath = null;
        String accessionNoTagPath = null;
        String ihbTagPath = null;
        TagPath[] tagpath = null;
        
        // Names of the five data files and the dat_type come from the database's own section; the
        // holdings keys come from the shared Holdings section.
        IniFileSection iniSection = inifile.getSection(dbname);

        thisname = iniSection.getValue("dbname");
        String hedrName = iniSection.getValue("hedr");
        String hdirName = iniSection.getValue("hdir");
        String postName = iniSection.getValue("post");
        String pdirName = iniSection.getValue("pdir");
        String indxName = iniSection.getValue("indx");
        String type = iniSection.getValue("dat_type");

        /*
         * Now set up stuff for instown/holdings processing.
         */
        hasHoldings = inifile.getBooleanValue("Holdings", "hasHoldings", false);

        // The ihb and accession-number paths are only read when hasHoldings is true, but the issn
        // path is read in every case, so instown processing can run without holdings.
        if (hasHoldings) {
            // Holdings need this main base 1 tag path
            ihbTagPath = inifile.getValue("Holdings", "ihbTagPath");
            
            // Holdings need accessionNoPath
            accessionNoTagPath = inifile.getValue("Holdings", "accessionNoTagPath");
           
        } 
        // collect issn tag paths for Instowns to get the issn proper
        issnTagPath = inifile.getValue("Holdings", "issnTagPath");

        // Class.forName throws when the name cannot be loaded, and that exception leaves open()
        // before any file has been opened.
        String holdingsClassName = inifile.getValue("Holdings", "className");
        if (holdingsClassName != null) {
        	holdingsClass = Class.forName(holdingsClassName);
        }
        
        // Each whitespace-separated token becomes one TagPath array in the Vector; if any token
        // fails to parse, the whole Vector is set to null, so "good bad" yields null rather than a
        // one-entry list.
        if(ihbTagPath != null) {
            // convert the path tag type, number string to TagPath array
            StringTokenizer ihbTags = new StringTokenizer(ihbTagPath);
            ihbTagV = new Vector();
            while (ihbTags.hasMoreTokens()) {
                tagpath = TagPath.getTagPath(ihbTags.nextToken());
                if(tagpath == null) {
                    ihbTagV = null;
                    break;
                }
                ihbTagV.addElement(tagpath);
            }
        }
        // Same parse rule as the ihb path: one unparsable token discards every accession-number
        // path.
        if(accessionNoTagPath != null) {
            // convert the path tag type, number string to TagPath array
            StringTokenizer accessionNoTags = new StringTokenizer(accessionNoTagPath);
            accessionNoTagV = new Vector();
            while (accessionNoTags.hasMoreTokens()) {
                tagpath = TagPath.getTagPath(accessionNoTags.nextToken());
                if(tagpath == null) {
                    accessionNoTagV = null;
                    break;
                }
                accessionNoTagV.addElement(tagpath);
            }
        }
        // Same parse rule again; a null issnTagV means no issn path is passed to the holdings
        // class.
        if(issnTagPath != null) {
            // convert the path tag type, number string to TagPath array
            StringTokenizer issnTags = new StringTokenizer(issnTagPath);
            issnTagV = new Vector();
            while (issnTags.hasMoreTokens()) {
                tagpath = TagPath.getTagPath(issnTags.nextToken());
                if(tagpath == null) {
                    issnTagV = null;
                    break;
                }
                issnTagV.addElement(tagpath);
            }
        }

        componentPostings = iniSection.getBooleanValue("ComponentPostings", false);
        if (type != null && type.equalsIgnoreCase("explain")) {
            explainDb = true;
        }
        else {
            explainDb = false;
        }

        // Explain databases search with the attribute map registered under this object identifier
        // instead of the inherited indexMap.
        if (explainDb) {
            indexMap = attributesMap.getMap(
                "1.2.840.10003.3.2");
        }
        mapToStopWords = new Hashtable(20);
        // Posting needs the byte order from dbdesc, so the header must be opened first; any
        // failure closes the parts already opened and rethrows, and a header without a dbdesc
        // makes open() return false.
        try {
            header = new Header(hedrName, hdirName, null);
            dbdesc = header.getDbdesc();
            if (dbdesc == null) {
                close();
                return false;
            }
            dbStopWords = dbdesc.stopword();
            posting = new Posting(postName, pdirName, dbdesc.byteorder());
            index = new Index(this, indxName, iniSection);
            largest_record = header.largest();
        }
        catch (Exception e) {
            close();
            throw e;
        }
        altIndexes = new AlternateIndexes(inifile, "alternateIndexes");

        // The loop stops at the end of the array or at its first null entry; rules whose index id
        // has no map keep their existing restrictor class and summary flag.
        Restrictionrule[] restrule = dbdesc.restrule();
        try {
        for (int z = 0; z < restrule.length && restrule[z] != null; z++) {
            Map map = indexMap.getMapbyAlternateIndex(restrule[z].indexid());
            if (map != null) {
                String mapName = map.getName();
                // A map's section may name its own restrictorClass, otherwise Restriction2rule
                // entries get lightRestrictor2 and other rules get lightRestrictor; doSummary
                // defaults to true.
                if (restrule[z] instanceof Restriction2rule) {
                    String rClass = inifile.getValue(mapName, "restrictorClass",
                        "ORG.fenrotra.Newton.db.light.lightRestrictor2");
                    restrule[z].setrestrictorClass(Class.forName(rClass));
                }
                else {
                    String rClass = inifile.getValue(mapName, "restrictorClass",
                        "ORG.fenrotra.Newton.db.light.lightRestrictor");
                    restrule[z].setrestrictorClass(Class.forName(rClass));
                }
                restrule[z].setdoSummary(inifile.getBooleanValue(mapName, "doSummary", true));
            }
        }
        }
        catch (Exception e) {
            // A class name that cannot be loaded makes open() close every part and rethrow.
            close();
            throw e;
        }

        maxTermExpansion = iniSection.getIntValue("TermExpansionMax", 50);

        String richName;
        if ( (richName = inifile.getValue("RichProperties", "inifile",
                                          "mydbs/richproperties.ini")) != null) {
            try {
                richProperties = new IniFile(richName);
            }
            catch (IOException x) {
                richProperties = inifile;
            }
        }

        // The result comes from OK(), so an open whose header, posting or index failed its own
        // check returns false with everything closed.
        return OK();
    }

    public String toString() {
        // Reads file names through header, posting and index, so it only works while the database
        // is open.
        StringBuffer s = new StringBuffer();
        s.append("Dbname           : '" + thisname + "'\n");
        s.append("hedrName         : '" + header.hedrFileName() + "'\n");
        s.append("hdirName         : '" + header.hdirFileName() + "'\n");
        s.append("postName         : '" + posting.postFileName() + "'\n");
        s.append("pdirName         : '" + posting.pdirFileName() + "'\n");
        s.append("indxName         : '" + index.indexFileName() + "'\n");
        s.append("Explain Flag     : " + explainDb + "\n");
        s.append("ComponentPostings: " + componentPostings + "\n");
        s.append("IndexMap         : \n" + indexMap + "\n");
        s.append("TermExpanionMax  : " + maxTermExpansion + "\n");

        s.append(index.toString());

        return s.toString();
    }

    public boolean OK() {
        // A failed check also closes everything, so callers need not clean up after a false
        // result.
        if (header == null || posting == null || index == null || !header.OK() ||
            !posting.OK() || !index.OK()) {
            close();
            return false;
        }
        else {
            return true;
        }
    }

    public void close() {
        // Each part is closed once and set to null, so a second call skips the close calls;
        // thisname, altIndexes and the holdings settings are left as they are.
        dbdesc = null;
        indexMap = null;
        dbStopWords = null;
        if (header != null) {
            header.close();
        }
        header = null;
        if (posting != null) {
            posting.close();
        }
        posting = null;
        if (index != null) {
            index.close();
        }
        index = null;
    }

    public boolean browsableIndex() {
        return true;
    }

    public BerString getRecord(int recordNumber, String format, Object userData) throws IOException {
        // For non-explain databases with a format, the brief-style formats B, BI and BH try the
        // truncated record first and fall back to the full record when the header has no truncated
        // one.
        BerString r = null;

        if (!explainDb && format != null) {
        	int formatNo = format.hashCode();
            if (formatNo == BRIEFNO ||
            	formatNo == INSTOWNS2NO ||
            	formatNo == HOLDINGS2NO) {
                r = header.get_truncated(recordNumber);
            }
            if (r==null) {
            	r = header.get_record(recordNumber);
            }
            // A one-element array lets getHoldings replace the record in place, and recs[0]
            // carries the result back out.
            if (r != null && holdingsClass != null && userData != null) {
            	BerString[] recs = {r};
                getHoldings(formatNo, recs, new int[] { recordNumber },
                        userData);
                r = recs[0];
            }
        }
        // Explain databases, a null format, and any record still missing after the steps above all
        // get the plain full record.
        if (r == null) {
            r = header.get_record(recordNumber);
        }

        // Only the direct children of the top directory are scanned, and each form-1 child
        // overwrites r, so the last one wins; a record with no form-1 child is returned whole.
        if (explainDb && r != null) {
            DataDir dir = new DataDir(r);
            dir = dir.child();
            while (dir != null) {
                if (dir.form() == 1) {
                    r = new BerString(dir);
                }
                dir = dir.next();
            }
            return r;
        }
        return r;
    }

    public BerString[] getRecord(int[] recordNumbers, String format, Object userData) {
        // Unlike the single fetch, a truncated batch is not topped up with full records when
        // entries are missing.
        BerString[] recs = null;
        boolean doTrunc = false;

        if (!explainDb && format != null) {
        	int formatNo = format.hashCode();
            if (formatNo == BRIEFNO ||
            	formatNo == INSTOWNS2NO ||
            	formatNo == HOLDINGS2NO) {
                doTrunc = true;
            }
            if (doTrunc==true) {
                recs = header.get_truncateds(recordNumbers);
            }
            else {
                recs = header.get_records(recordNumbers); }
            // A null batch from the header becomes an array of nulls of the requested length, so
            // getHoldings and the caller still get one slot per record number.
            if (recs == null) {
                recs = new BerString[recordNumbers.length];
                }
            if (recs != null && holdingsClass != null && userData != null)  {
                getHoldings(formatNo, recs, recordNumbers, userData);
                }
        }
        else {
            // Explain databases and a null format skip truncation and holdings, and this batch may
            // be null.
            recs = header.get_records(recordNumbers);
        }

        // Each non-null record is unwrapped by the same last-form-1-child rule as the single
        // fetch.
        if (explainDb && recs != null) {
            for (int i = 0; i < recordNumbers.length; ++i)
                if (recs[i] != null) {
                    DataDir dir = new DataDir(recs[i]);
                    dir = dir.child();
                    while (dir != null) {
                        if (dir.form() == 1) {
                            recs[i] = new BerString(dir);
                        }
                        dir = dir.next();
                    }
                }
            return recs;
        }
        return recs;
    }

    /*
     * The light representation of prox looks just like the plain ws # prox,
     * so all we have to do here is create a new lightProx object.
     */
    public Prox getProx(String piece) {
        // A null piece gives no Prox; otherwise the piece is parsed against dbdesc by lightProx.
        if (piece == null) {
            return null;
        }
        return new lightProx(dbdesc, piece);
    }

    public Restrictor getRestrictor(String term, String attributes, Object userData) throws Diagnostic1 {
        lightRestrictorAPI r;
        Class c;

        // Empty attributes mean default_search, and attributes that do not convert also fall back
        // to the default_search indexes.
        if (attributes == null || attributes.length() == 0) {
            attributes = "default_search";
        }
        String indexes = convertAttributesToIndexes(attributes);
        if (indexes == null) {
            indexes = convertAttributesToIndexes("default_search");
        }
        // Only the first index id is checked for a restriction rule, even when the attributes name
        // several indexes.
        int restIndex = dbdesc.indexIsRestrictor(indexes.charAt(0));

        if (restIndex == -1) { // restriction is not configured
            return null;
        }

        // The class was chosen in open(), so a restrictor is only created for rules whose index
        // had a map.
        c = dbdesc.restrule()[restIndex].restrictorClass();

        // Instantiation failures are printed and turned into a null restrictor instead of an
        // exception.
        try {
            r = (lightRestrictorAPI) c.newInstance();
        }
        catch (IllegalAccessException e) {
            System.out.println(e);
            return null;
        }
        catch (InstantiationException e) {
            System.out.println(e);
            return null;
        }

        // A null term initialises the restrictor with the rule alone.
        if (term == null) {
            r.init(dbdesc, restIndex, userData);
            return (Restrictor) r;
        }
        // When dbdesc.is_restrictor accepts the term for this rule, the instance passed to it is
        // returned as is.
        if (dbdesc.is_restrictor(r, restIndex,term, userData)) {
            return (Restrictor) r;
        }
        // The term "other", compared in any case, is initialised with two zero arguments; any
        // other unmatched term yields null.
        if (term.equalsIgnoreCase("other")) {
            r.init(dbdesc, restIndex, 0, 0,
                   userData);
            return (Restrictor) r;
        }
        else {
            return null;
        }
    }

    public Object findTerms(String[] terms, String attributes, Object userObject) throws DbOutOfSyncException,
            IOException, Diagnostic1 {
        return find(terms, attributes, userObject);
    }

    public Object findTerm(String term, String attributes, Object userObject) throws DbOutOfSyncException,
            IOException, Diagnostic1 {
        return find(term, attributes, userObject);
    }

    private Object find(Object term, String attributes, Object userObject) throws DbOutOfSyncException,
            IOException, Diagnostic1 {
        // term is either a single String from findTerm or a String[] from findTerms.
        if (attributes == null || attributes.length() == 0) {
            attributes = "default_search";
        }
        String indexes = convertAttributesToIndexes(attributes);
        if (indexes == null) {
            indexes = convertAttributesToIndexes("default_search");
        }

        int x = indexes.length();
        // Sparse databases reject multi-index access with diagnostic 123 before any lookup is
        // made.
        if (x > 1 && dbdesc.sparseDatabase()) {
            throw new Diagnostic1(123, "multiple index access not supported in sparse databases");
        }
        try {
            AlternateIndex altIndex;

            // The merge path runs when several indexes are named or several terms are given, and
            // its result is a Term array or null.
            if (x > 1 || term instanceof String[]) {
                Vector terms = new Vector(x);
                int i, j;
                char indexId;
                Object o;
                char[] keepers = new char[x];
                int keepLength = 0;

                // Index ids served by an alternate index are searched there term by term; the rest
                // are kept in keepers so that the main Index is called only once, for example
                // "abc" with b alternate searches b itself and sends "ac" to the Index.
                for (i = 0; i < x; ++i) {
                    indexId = indexes.charAt(i);
                    if ( (altIndex = altIndexes.getAlternateIndex(indexId)) != null) {
                        if (! (term instanceof String)) {
                            for (j = 0; j < ( (String[]) term).length; ++j) {
                                if ( (o = altIndex.findTerm(this,
                                                            ( (String[]) term)[j], attributes, userObject)) != null) {
                                    terms.addElement(o);
                                }
                            }
                        }
                        else {
                            if ( (o = altIndex.findTerm(this, (String) term, attributes, userObject)) != null) {
                                terms.addElement(o);
                            }
                        }
                    }
                    else {
                        keepers[keepLength++] = indexId;
                    }
                }
                if (keepLength > 0) {
                    indexes = new String(keepers, 0, keepLength); // not very object oriented
                    if (term instanceof String) {
                        o = index.findTerm( (String) term, indexes, attributes);
                    }
                    else {
                        // For several terms the Index returns a Term array, which the merge below
                        // casts to Term[].
                        o = index.findList( (String[]) term, indexes);
                    }
                }
                else {
                    o = null;
                }
                // Alternate-index results come first, then the main-index result; for example two
                // alternate terms plus a main-index array of three give a five-element array.
                if (terms.size() > 0 || o != null) {
                    x = terms.size();
                    if (o != null) {
                        if (o instanceof Term) {
                            ++x;
                        }
                        else {
                            x += ( (Term[]) o).length;
                        }
                    }
                    Term[] t = new Term[x];
                    terms.copyInto(t);
                    if (o != null) {
                        if (o instanceof Term) {
                            t[terms.size()] = (Term) o;
                            return t;
                        }
                        else {
                            x = terms.size();
                            for (i = 0; i < ( (Term[]) o).length; ++i, ++x) {
                                t[x] = ( (Term[]) o)[i];
                            }
                        }
                        return t;
                    }
                    return t;
                }
                // Null means no index produced any term.
                return null;
            }
            // A single index and a single term skip the merge and return the alternate index's or
            // the Index's own result.
            if ( (altIndex = altIndexes.getAlternateIndex(indexes.charAt(0))) != null) {
                return altIndex.findTerm(this, (String) term, attributes, userObject);
            }
            return index.findTerm( (String) term, indexes, attributes);
        }
        catch (DbOutOfSyncException e) {
            // An out-of-sync index is printed and the exception is rethrown to the caller.
            e.printStackTrace();
            throw e;
        }
    }

    public Term browseTerm(String term, String attributes, char direction) throws IOException, Diagnostic1 {
        // Empty attributes mean default_browse; unlike find, attributes that do not convert get no
        // fallback.
        if (attributes == null || attributes.length() == 0) {
            attributes = "default_browse";
        }
        String indexes = convertAttributesToIndexes(attributes);
        if (indexes.length() > 1 && dbdesc.sparseDatabase()) {
            throw new Diagnostic1(123, "multiple index access not supported in sparse databases");
        }
        try {
            return index.find_index_term(term, indexes, direction);
        }
        catch (DbOutOfSyncException e) {
            // An out-of-sync index yields no browse term instead of an exception.
            return null;
        }
    }

    public List getList(Term term) throws DbOutOfSyncException, IOException {
        return term.getList(this);
    }

    public String getStats() {
        // Only non-null statistics are joined, each followed by a newline, in header, posting,
        // index order.
        StringBuffer stats = new StringBuffer();
        String t;

        t = header.getStats();
        if (t != null) {
            stats.append(t + "\n");
        }
        t = posting.getStats();
        if (t != null) {
            stats.append(t + "\n");
        }
        t = index.getStats();
        if (t != null) {
            stats.append(t + "\n");
        }
        return stats.toString();
    }

    public RestrictorSummary getRestrictorSummary() {
        // The map is built once; each call after that wraps it in a new lightRestrictorSummary, or
        // returns null when the map has no summary.
        if (RestrictorSummaryMap == null) {
            RestrictorSummaryMap =
                new RestrictorSummaryMap(dbdesc, indexMap);
        }
        if (RestrictorSummaryMap != null && RestrictorSummaryMap.rs != null) {
            return new lightRestrictorSummary(RestrictorSummaryMap);
        }
        return null;
    }

    public int getLargestRecordNumber() {
        return largest_record;
    }

    public final Dbdesc dbdesc() {
        return dbdesc;
    }

    final IndexMap indexMap() {
        return indexMap;
    }

    /**
     * Precedence is the map's own stop words, then the index map's, then the database's. The first
     * non-null lookup for each map is stored in mapToStopWords.
     */
    StopWord getStopWords(Map map) {
        // A cached list is returned before map.stopwords() is asked again; with a null map nothing
        // is cached and the index map's list or the database's list is used.
        StopWord list = null;
        boolean needsPut = false;

        if (map != null) {
            list = (StopWord) mapToStopWords.get(map);
            if (list == null) {
                needsPut = true;
            }
        }
        if (list == null && map != null) {
            list = map.stopwords();
        }
        if (list == null) {
            list = indexMap.getStopWords();
        }
        if (list == null) {
            list = dbStopWords;
        }
        // For example, a map with no list of its own under an index map with none is cached with
        // the database's stop words.
        if (needsPut && list != null) { // a null list is not stored
            mapToStopWords.put(map, list);
        }
        return list;
    }

    public StopWord getStopWords(String attributes) {
        // Only attributes that convert to exactly one index id select a map; several ids, unknown
        // attributes and conversion diagnostics all fall back to the default lists.
        Map map = null;
        if (attributes != null) {
            try {
                String indexes = convertAttributesToIndexes(attributes);
                if (indexes != null && indexes.length() == 1) {
                    map = indexMap.getMapbyAlternateIndex(indexes.charAt(0));
                }
            }
            catch (Diagnostic1 d) {
                map = null;
            }
        }
        return getStopWords(map);
    }

    public int decodeItemNumber(byte[] data, int offset) {
        // The item number is read at offset in the byte order the database declared in its dbdesc.
        return dbdesc.byteorder().dbIntAt(data, offset);
    }

    public boolean hasTruncatedRecords() {
        return header.has_truncated();
    }

    public boolean getUpdateMode() {
        return inUpdateMode;
    }

    public void setUpdateMode(boolean inUpdate) {
        // The mode is stored before the resync, and an IOException from resync is ignored, so the
        // mode changes even when the refresh fails.
        inUpdateMode = inUpdate;
        try {
            resync();
        }
        catch (IOException x) {}
    }

    public void resync() throws IOException {
        // Header and index are refreshed, but the posting file is not, and the largest record
        // number is read again from the refreshed header.
        header.resync();
        index.resync();
        largest_record = header.largest();
    }

    /*
     * Return the database name.
     */
    public String dbname() {
        return thisname;
    }

    /*
     * Return the rich properties loaded in open().
     */
    public RichProperties getRichProperties() {
        return richProperties;
    }

    /*
     * Validate the index file.
     */
    public void valIndex() throws DbOutOfSyncException {
        index.valIndex();
    }

    /*
     * Retrieve instown and holdings information for this set of OCLC record
     * numbers through a new instance of the holdings class, and translate
     * the elements in recs.
     */
    @SuppressWarnings("unchecked")
	private void getHoldings(int formatNo, BerString[] recs, int[] recNos,
            Object userData) {

        // merge the 3 types of holdings requests together.
        int holdingsType = 1;

        // Any exception, including a failure to create the holdings class, is printed and
        // swallowed, so the records reach the caller without the copy-back below.
        try {
            // The work runs only with a holdings class, user data and at least one of hasHoldings
            // or a parsed tag path.
            if (holdingsClass != null && userData != null && 
            		(hasHoldings || ihbTagV != null || accessionNoTagV != null || issnTagV != null) )
            {
                // Type 1 covers B, BI, FI, R and any other format; FA gives type 3, and F, FH and
                // BH give type 2, for example BI stays 1 and BH becomes 2.
                if (formatNo == ALLHOLDINGSNO) {
                    holdingsType = 3;
                }
                if (formatNo == FULLNO || formatNo == HOLDINGSNO ||
                    formatNo == HOLDINGS2NO) {
                    holdingsType = 2;
                }

                // convert the record numbers to oclc record numbers by
                // adding the database normalization value.
                int[] oclcRecNos = new int[recs.length];
                // Each record number is offset by the database's recnum_norm, so record 5 with a
                // norm of 1000 becomes 1005; recNos must be at least as long as recs.
                for(int i = 0; i < recs.length; ++i) {
                    oclcRecNos[i] = (recNos[i] + dbdesc.recnum_norm());
                }

                // get the attached holdings class and go
                Holdings holdings = (Holdings) holdingsClass
                        .newInstance();

                // A new instance of the configured class is created for each call and cast to
                // Holdings; it gets the records, converted numbers and every parsed tag path.
                BerString[] newRecs = holdings.getHoldings(userData, 
                        holdingsType, recs, oclcRecNos,
                        hasHoldings, ihbTagV, accessionNoTagV, issnTagV);

                // hand the translated records back through the caller's array
                if (newRecs != null && newRecs != recs) {
                    // Only the overlapping length is copied, so three new records over five old
                    // ones leave the last two untouched.
                    System.arraycopy(newRecs, 0, recs, 0,
                            Math.min(newRecs.length, recs.length));
                }
            }
        } catch (Exception e) {
            System.out.println("exception from getHoldings");
            e.printStackTrace();
        }
    }

}

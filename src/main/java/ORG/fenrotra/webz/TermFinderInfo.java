package ORG.fenrotra.webz;

import ORG.fenrotra.qparse.IndexMap;
import ORG.fenrotra.qparse.Map;
import ORG.fenrotra.util.IniFile;

/**
 * The term finder of a database: which index it searches for records and which it lists terms
 * from. Read from the [TermFinder] section of the database ini; a database without one has no
 * term finder.
 * <pre>
 * [TermFinder]
 * SearchIndex = kw:               abbreviation of the index searched
 * TermListIndex = su=             abbreviation of the index listed (default: SearchIndex)
 * UseAdjacency = false            words of a term are searched as adjacent
 * DisplayComponentPostings = false
 * SampleSize = 50                 records looked at for the term list
 * </pre>
 */
public class TermFinderInfo {

	public Map termFinderSearchIndex;
	public Map termListSearchIndex;
	public boolean useAdjacencyInTermFinderSearch;
	public boolean displayComponentPostings;
	public int sampleSize;

	/**
	 * The term finder of the ini; null when it has no [TermFinder] section or its search index is
	 * not in the index map.
	 */
	static TermFinderInfo load(IniFile ini, IndexMap indexMap) {
		if (ini.getSection("TermFinder") == null || indexMap == null)
			return null;
		TermFinderInfo t = new TermFinderInfo();
		String search = ini.getValue("TermFinder", "SearchIndex");
		t.termFinderSearchIndex = indexMap.getMapbyAbb(search);
		t.termListSearchIndex = indexMap.getMapbyAbb(ini.getValue("TermFinder", "TermListIndex", search));
		if (t.termFinderSearchIndex == null)
			return null;
		if (t.termListSearchIndex == null)
			t.termListSearchIndex = t.termFinderSearchIndex;
		t.useAdjacencyInTermFinderSearch = ini.getBooleanValue("TermFinder", "UseAdjacency", false);
		t.displayComponentPostings = ini.getBooleanValue("TermFinder", "DisplayComponentPostings", false);
		t.sampleSize = ini.getIntValue("TermFinder", "SampleSize", 50);
		return t;
	}
}

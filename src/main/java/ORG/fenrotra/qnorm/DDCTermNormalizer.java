package ORG.fenrotra.qnorm;

import ORG.fenrotra.qparse.Map;
import ORG.fenrotra.qparse.TermNormalizer;
import ORG.fenrotra.util.IniFile;

public class DDCTermNormalizer implements TermNormalizer {
private static boolean debug = false;
Map map;

public void initNormalizer(IniFile ini, String section, Map indexInfo) {
  map = indexInfo;
}

  /**
   * Singleton for normalizing each single term (e.g., each keyword)
   * in a query term (&lt;bib1.4&gt;&lt;caption&gt; in RPN queries).
   */

public String[] filterit(String query) {
	StringBuffer newTerm = new StringBuffer();
	int c;

	if (debug) System.out.println("Filterit '" + query + "'");

	// Only letters, digits and periods survive, so "  332.1 (ABC)" becomes "332.1abc". The result
	// always has one element, which may be empty.
	query = query.trim().toLowerCase();
	int queryLen = query.length();

	for (int src = 0; src < queryLen; src++) {
		c = query.charAt(src);
		if (Character.isLetterOrDigit((char)c) || (char)c == '.') newTerm.append((char)c);
	}
	return new String[] {newTerm.toString()};
    }
}

package ORG.fenrotra.qnorm;

import ORG.fenrotra.qparse.Map;
import ORG.fenrotra.qparse.TermNormalizer;
import ORG.fenrotra.util.IniFile;

public class GovDocTermNormalizer implements TermNormalizer {
private static boolean debug = false;

public void initNormalizer(IniFile ini, String section, Map indexInfo) {}

  /**
   * Singleton for normalizing each single term (e.g., each keyword)
   * in a query term (&lt;bib1.4&gt;&lt;caption&gt; in RPN queries).
   */

public String[] filterit(String query) {
	StringBuffer newTerm = new StringBuffer();
	int c;

	if (debug) System.out.println("Filterit '" + query + "'");

	query = query.trim().toLowerCase();
	int queryLen = query.length();
	int src = 0;

	// Text inside parentheses is dropped, so "y 4.ag 8/1 (104)" becomes "y4ag81". An unmatched '('
	// drops the rest of the query.
	while (src < queryLen) {
		c = query.charAt(src);
		if (Character.isLetterOrDigit((char)c)) {
			newTerm.append((char)c);
			++src;
		} else if ((char) c == '(') {
			// skip the parenthesized text
			++src;
			while (src < queryLen) 
				if (query.charAt(src) == ')') {++src;break;}
				else ++src;
		} else ++src;
	}
	return new String[] {newTerm.toString()};
	}
}

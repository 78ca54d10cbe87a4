/*
 * Normalizes a general term into one lowercased string. Characters with a diacritics-table entry
 * are expanded through expandSpecial, other printable ASCII outside the collapse set is kept, and
 * the final string is trimmed.
 */
package ORG.fenrotra.qnorm;

import ORG.fenrotra.fmts.Diacritic;
import ORG.fenrotra.qparse.Map;
import ORG.fenrotra.qparse.TermNormalizer;
import ORG.fenrotra.util.IniFile;

public class RemoteZFSTermNormalizer extends BaseTermNormalizer implements TermNormalizer {
private static boolean debug = false;
Map map;

protected String collapseChars;

public void initNormalizer(IniFile ini, String section, Map indexInfo) {
  map = indexInfo;
  collapseChars = ini.getValue(section,"collapse",".,;:<>{}=!()+%$\"@[]`|~/'^");
}

  /**
   * Singleton for normalizing each single term (e.g., each keyword)
   * in a query term (&lt;bib1.4&gt;&lt;caption&gt; in RPN queries).
   */

public String[] filterit(String query) {
	StringBuffer newTerm = new StringBuffer();
	int c, cVal;
	char ch;

	if (debug) System.out.println("Filterit '" + query + "'");

	query = query.toLowerCase();
	int queryLen = query.length();

	for (int src = 0; src < queryLen; src++) {
		c = query.charAt(src);
		// Characters above 0xff are not covered by the table and are kept as they are.
		if (c > 0xff) {
			newTerm.append((char) c);
			continue;
		}
		cVal = ((int) query.charAt(src) & 0xff);
		ch = (char) Diacritic.queryDiacriticsTable[cVal];
      		if (ch == 0) {
			if (cVal > 31 && cVal < 127) {
      				if (collapseChars.indexOf((char) c) == -1) {
					switch((char) c) {
					// A dash is kept only when another character follows and that character is not
					// a dash, so "a--b" becomes "a-b" and a trailing dash is dropped.
					case '-':
					if ((src + 1 < queryLen) 
				    	    && (query.charAt(src + 1) != '-'))
				    		newTerm.append((char) c);
				    	break;
					// The backslash itself is dropped and the next character is appended as is,
					// even if it is in the collapse set; a final backslash adds nothing.
					case '\\':
					++src;
					if (src < queryLen)
			    			newTerm.append(query.charAt(src));
					break;
				default: 
				    	newTerm.append((char) c);
				}
			        }
			}
		} else {
			char[] sp = expandSpecial(ch);
			if (sp != null) newTerm.append(expandSpecial(ch));
		}
	}
	return new String[] {newTerm.toString().trim()};
    }
}

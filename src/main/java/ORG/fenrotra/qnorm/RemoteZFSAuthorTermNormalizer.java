/*
 * Normalizes an author term into a single-element array. It trims and lowercases the query and
 * maps each character through the diacritics table. Only printable ASCII outside the collapse set
 * is kept, and trailing characters that are neither letters nor digits are stripped.
 */
package ORG.fenrotra.qnorm;

import ORG.fenrotra.fmts.Diacritic;
import ORG.fenrotra.qparse.Map;
import ORG.fenrotra.qparse.TermNormalizer;
import ORG.fenrotra.util.IniFile;

public class RemoteZFSAuthorTermNormalizer extends BaseTermNormalizer implements TermNormalizer {
private static boolean debug = false;
Map map;

protected String collapseChars;

public void initNormalizer(IniFile ini, String section, Map indexInfo) {
  map = indexInfo;
  collapseChars = ini.getValue(section,"collapse",".;:<>{}=!()+%$\"[]`|~'^");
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

	query = query.trim().toLowerCase();
	int queryLen = query.length();
	// Only the first double space matters: the character just before it is dropped unless it is a
	// letter or digit, so "smith,  john" loses its comma. With no double space, pos is -1 and no
	// character is affected.
	int pos = query.indexOf("  ");
	int src;

	for (src = 0; src < queryLen; src++) {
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
				if (collapseChars.indexOf((char) c) == -1 && 
				    ((src != (pos - 1) || (src == (pos - 1) 
				    && Character.isLetterOrDigit((char)c))))) {

				    switch((char) c) {
				    case '-':
					// A dash followed by another dash, or ending the term, is dropped, so "a--b"
					// becomes "a-b".
					if ((src + 1 < queryLen) && (query.charAt(src + 1) != '-'))
				            newTerm.append((char) c);
				        break;
				    case '\\':
					++src;
					if (src < queryLen)
				            newTerm.append(query.charAt(src));
				        break;
				    case '/':
					// A slash becomes a space instead of being dropped, so names joined by "/"
					// stay separate words.
					newTerm.append(" ");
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
	query = newTerm.toString();
	queryLen = query.length();
	for (src = query.length(); src > 0;src--) {
		 if (Character.isLetterOrDigit(query.charAt(src-1))) break;
	}
	// src is the length up to the last letter or digit; when there is none, the array holds one
	// null element.
	if (src == 0) return new String[1]; 
	if (src == queryLen) return new String[] {query}; 
	else return new String[] {query.substring(0, src)}; 
    }
}

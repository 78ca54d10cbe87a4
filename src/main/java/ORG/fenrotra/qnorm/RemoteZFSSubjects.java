/*
 * Normalizes a subject heading and splits it into subdivisions. Each character is lowercased and
 * mapped through the diacritics table; otherwise it is kept only if it is printable ASCII outside
 * the collapse set. A backslash passes the next character through unchanged. The result is then
 * cut at " -- " or, failing that, at "--".
 */
package ORG.fenrotra.qnorm;

import ORG.fenrotra.fmts.Diacritic;
import ORG.fenrotra.qparse.Map;
import ORG.fenrotra.qparse.TermNormalizer;
import ORG.fenrotra.util.IniFile;

import java.util.Vector;

public class RemoteZFSSubjects extends BaseTermNormalizer implements TermNormalizer {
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
	int c;
        int cVal;
	char ch;

	if (debug) System.out.println("Filterit '" + query + "'");

	// The query is not trimmed here; surrounding spaces are removed from each piece after
	// splitting.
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
	String[] terms = (String[]) null;
	String s = newTerm.toString();
	Vector v = new Vector();
	int pos;

	// Spaced separators take priority: "history -- 20th century" yields {"history", "20th
	// century"}, while "a--b" only reaches the unspaced branch and yields {"a", "b"}.
	if (s.indexOf(" -- ") != -1) {
		pos = s.indexOf(" -- ");
		if (pos != -1)
			while (pos != -1) {
				v.addElement(s.substring(0, pos).trim());
				s = s.substring(pos + 4);
				pos = s.indexOf(" -- ");
			}
		// A trailing separator leaves s empty, so no final empty piece is added; "a -- " yields
		// {"a"}.
		if (s != null && s.length() > 0) v.addElement(s.trim());
		terms = new String[v.size()];
		v.copyInto(terms);	
	} else if (s.indexOf("--") != -1) {
		pos = s.indexOf("--");
		if (pos != -1)
			while (pos != -1) {
				v.addElement(s.substring(0, pos).trim());
				s = s.substring(pos + 2);
				pos = s.indexOf("--");
			}
		if (s != null && s.length() > 0) v.addElement(s.trim());
		terms = new String[v.size()];
		v.copyInto(terms);	
	} else terms = new String[] {s.trim()};
	return terms;
    }
}

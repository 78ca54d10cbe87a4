package ORG.fenrotra.qnorm;

import ORG.fenrotra.fmts.Diacritic;
import ORG.fenrotra.qparse.Map;
import ORG.fenrotra.qparse.TermNormalizer;
import ORG.fenrotra.util.IniFile;

import java.util.Vector;

public class MicroformTermNormalizer extends BaseTermNormalizer implements TermNormalizer {

private static boolean debug = false;
Map map;
boolean trimTerm;

protected String collapseChars;
protected String delimitChars = "";

public void initNormalizer(IniFile ini, String section, Map indexInfo) {
  map = indexInfo;
  collapseChars = ini.getValue(section,"collapse",".,;:<>{}=!()+%$\"@[]`|~/'^");
  trimTerm = ini.getBooleanValue(section, "trimTerm", true);
}

  /**
   * Singleton for normalizing each single term (e.g., each keyword)
   * in a query term (&lt;bib1.4&gt;&lt;caption&gt; in RPN queries).
   * This is a client specific normalizer.
   *
   * <P>
   *
   * The algorithm is as follows:
   * <ol>
   * <li> For each character:
   * <ol>
   * <li> If punctuation defined in collapseChars parameter, drop it 
   * <li> otherwise pass it along
   * </ol>
   * </ol>
   *
   * @param query the term to be normalized.
   * @return an array of String objects representing the normalized terms.
   */

public String[] filterit(String query) {

	StringBuffer newTerm = new StringBuffer();
	Vector fltr = new Vector();
	String[] terms = (String[]) null;
	int c, cVal;
	char ch;

	if (debug) System.out.println("Filterit '" + query + "'");

	if (trimTerm) query = query.trim().toLowerCase();
	else query = query.toLowerCase();
	if (query.equals("non-microform")) query = "other";
	int queryLen = query.length();

	for (int src = 0; src < queryLen; src++) {
		c = query.charAt(src);
		cVal = ((int) query.charAt(src) & 0xff);
		ch = (char) Diacritic.queryDiacriticsTable[cVal];
		if (delimitChars.indexOf((char) c) != -1) {
			if (newTerm.length() > 0) {
				fltr.addElement(newTerm.toString());
				if (debug) 
					System.out.println("returning '" + newTerm.toString() + 
					    		"'; length is " + newTerm.toString().length());
				newTerm.setLength(0);
			}
		} else if (ch == 0) { 
			if (cVal > 31 && cVal < 127) {
				if (collapseChars.indexOf((char) c) == -1) {
					switch((char) c) {
					case '\u0001':
						// need to strip digits from string if present
						int j;
						for (j = src + 1; j < queryLen; j++)
							if (!Character.isDigit(query.charAt(j))) break;
						// if we found some digits get the numeric value
						//	and copy the dummy character that many times
						//	otherwise just append the dummy character
						if (j > src+1) {
							int count = Integer.parseInt(query.substring(src+1, j));
							src = j - 1;
							for (j = 0; j < count; j++)
								newTerm.append('\u0001');
						} else newTerm.append('\u0002');
						break;
					case '\\':
						++src;
						if (src < queryLen)
			    			        newTerm.append(query.charAt(src));
						break;
					case '-':
			    				if ((src + 1 < queryLen) 
			    				    && (query.charAt(src + 1) != '-'))
			    					newTerm.append((char) c);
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
	if (newTerm.length() > 0) {
		fltr.addElement(newTerm.toString());
		if (debug) 
			System.out.println("returning '" + newTerm.toString() + 
				    		"'; length is " + newTerm.toString().length());
	}
	if (fltr.size() > 0) {
		terms = new String[fltr.size()];
		fltr.copyInto(terms);
	}
	return terms;
    }
}

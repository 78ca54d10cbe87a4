package ORG.fenrotra.qnorm;

import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.fmts.Diacritic;
import ORG.fenrotra.qparse.Map;
import ORG.fenrotra.qparse.TermNormalizer;
import ORG.fenrotra.util.IniFile;

import java.util.Vector;

/**
 * Splits a query into terms at delimiter characters, drops collapse characters and expands special
 * characters.
 */
public class NewtonDbBaseTermNormalizer extends BaseTermNormalizer implements TermNormalizer {

private static boolean debug = false;
Map map;
boolean collapseWhiteSpace;
boolean trimTerm;

protected String collapseChars;
protected String delimitChars = "";

public void initNormalizer(IniFile ini, String section, Map indexInfo) {
  map = indexInfo;
  collapseChars = ini.getValue(section,"collapse",".,;:<>{}=!()+%$\"@[]`|~/'^");
// "none" turns collapsing off, since an empty setting would fall back to the default set.
if (collapseChars.equals("none")) collapseChars="";
  trimTerm = ini.getBooleanValue(section, "trimTerm", true);
  collapseWhiteSpace = ini.getBooleanValue(section, "collapseWhiteSpace", false);
  delimitChars = ini.getValue(section, "delimiters", "");
if (debug) {
System.out.println("in NewtonDbBaseTermNormalizer.initNormalizer"
 +"collapseWhiteSpace="+collapseWhiteSpace);
System.out.println("\ttrimTerm="+trimTerm);
System.out.println("\tcollapse="+collapseChars);
System.out.println("\tdelimiters="+delimitChars);
}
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

	String[] terms = (String[]) null;
	StringBuffer newTerm = new StringBuffer();
	Vector fltr = new Vector();
	int c, cVal;
	char ch;

	if (debug) System.out.println("Filterit '" + query + "'");

	// Uses BaseTermNormalizer.trim instead of String.trim so leading and trailing wildcards
	// survive.
	if (trimTerm) query = trim(query).toLowerCase();
	else query = query.toLowerCase();
	int queryLen = query.length();

	for (int src = 0; src < queryLen; src++) {
		c = query.charAt(src);
		// Only the low byte indexes the table, so characters above 0xff share entries with 0-255.
		cVal = ((int) query.charAt(src) & 0xff);
		ch = (char) Diacritic.queryDiacriticsTable[cVal];
		// Delimiters are tested first, so they are never kept or expanded. Repeated delimiters
		// produce no empty terms.
		if (delimitChars.indexOf((char) c) != -1) {
			if (newTerm.length() > 0) {
				if (collapseWhiteSpace) 
					newTerm = collapseWhite(newTerm);
				fltr.addElement(newTerm.toString());
				if (debug) 
					System.out.println("returning '" + newTerm.toString() + 
					    		"'; length is " + newTerm.toString().length());
				newTerm.setLength(0);
			}
		} else if (ch == 0) { 
			// Wildcards are kept even when they appear in collapseChars.
			if (NewtonDatabase.isWildChar((char) c)) {
	    			newTerm.append((char) c);
			} else {
			if (cVal > 31 && cVal < 127) {
				if (collapseChars.indexOf((char) c) == -1) {
					switch((char) c) {
					// The escaped character is appended verbatim, even a collapse character. A
					// trailing backslash is dropped.
					case '\\':
						++src;
						if (src < queryLen)
			    			        newTerm.append(query.charAt(src));
						break;
					// A hyphen is dropped only when another hyphen follows, so "a--b" becomes
					// "a-b" and a trailing hyphen stays.
					case '-':
			    			if ((src + 1 < queryLen)) {
			    				if (query.charAt(src + 1) != '-') 
			    					newTerm.append((char) c);
			    			} else if (src + 1 == queryLen) { 
			    				newTerm.append((char) c);
						}
			    			break;
					default: 
			    				newTerm.append((char) c);
					}
			    	}
			}
			}
		} else {
			char[] sp = expandSpecial(ch);
			if (sp != null) newTerm.append(expandSpecial(ch));
		}
	}
	if (newTerm.length() > 0) {
		if (collapseWhiteSpace)
			newTerm = collapseWhite(newTerm);
		fltr.addElement(newTerm.toString());
		if (debug) 
			System.out.println("returning '" + newTerm.toString() + 
				    		"'; length is " + newTerm.toString().length());
	}
	// Returns null, not an empty array, when no term remains, for example on an empty or
	// all-punctuation query.
	if (fltr.size() > 0) {
		terms = new String[fltr.size()];
		fltr.copyInto(terms);
	}
	return terms;
    }

    /**
     * Each run of whitespace becomes one space, so "a \t b" becomes "a b". A lone tab stays a tab.
     * The argument is modified.
     */
    StringBuffer collapseWhite(StringBuffer term) {
	StringBuffer newTerm = new StringBuffer();
	char c;
	for (int i = 0; i < term.length() - 1; i++) {
		c = term.charAt(i);
		if (Character.isWhitespace(c) 
			&& Character.isWhitespace(term.charAt(i+1))) {
			// replace the subsequent whitespace with a single space
			// and skip the one we just found
			term.setCharAt(i+1, ' ');
		} else newTerm.append(c);
	}
	if (term.length() > 0) newTerm.append(term.charAt(term.length() - 1));
	return newTerm;
	}
}

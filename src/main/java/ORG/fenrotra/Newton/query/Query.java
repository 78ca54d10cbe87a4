package ORG.fenrotra.Newton.query;

import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.qparse.TermNormalizer;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.MultipleSearchTerms;

/**
 * A query turned into components (terms, operators, result-set references) for the query tree.
 * It also prepares each term for the index: normalised as its index asks, and with the masking
 * characters the index reads.
 */
public abstract class Query {

    protected NewtonDatabase db;

    /**
     * Truncation for terms that name none: 100, do not truncate.
     */
    protected int defaultTruncationAttribute = 100;

    public abstract QueryComponent nextComponent();

    /**
     * The index forms of term (a String or a MultipleSearchTerms range) for the index attrs
     * names. A normaliser may split a term into several; one that leaves nothing gives an empty
     * array. Without a normaliser the term is only trimmed and lower-cased, and the quotes that
     * mark a phrase in a parsed query are dropped.
     */
    protected String[] polishTerm(Object term, String attrs, int truncation) throws Diagnostic1 {
        TermNormalizer filter = db.termNormalizerObject(attrs);
        if (term instanceof MultipleSearchTerms) {
            MultipleSearchTerms range = (MultipleSearchTerms) term;
            return new String[] {(range.endPointIncluded1 ? "[" : "(")
                + normalize(filter, range.term1) + ',' + normalize(filter, range.term2)
                + (range.endPointIncluded2 ? "]" : ")")};
        }
        String[] terms = (filter != null) ? filter.filterit((String) term)
            : new String[] {normalize(null, (String) term)};
        if (terms == null) {
            return new String[0];
        }
        for (int i = 0; i < terms.length; i++) {
            terms[i] = processWildCards(terms[i], truncation);
        }
        return terms;
    }

    private static String normalize(TermNormalizer filter, String s) {
        String[] t = (filter != null) ? filter.filterit(s)
            : new String[] {s.replace("\"", "").trim().toLowerCase()};
        return (t == null || t.length == 0) ? "" : t[0];
    }

    /**
     * Puts the index's masking characters into term: \002 for any run of characters, \003 for
     * exactly one, \001 for an optional one. Truncation 1 (right) masks the end; 101 reads '#' as
     * any run; 102 to 104 read the Z39.58 masks, '?' for any run, '?n' for up to n characters and
     * '#' for exactly one. Other truncations leave the term as it is.
     */
    protected String processWildCards(String term, int truncation) {
        switch (truncation) {
            case 1:
                return (term.length() > 0 && term.charAt(term.length() - 1) == '\002') ? term
                    : term + '\002';
            case 101:
                return term.replace('#', '\002');
            case 102:
            case 103:
            case 104:
                StringBuffer sb = new StringBuffer(term.length());
                for (int i = 0; i < term.length(); i++) {
                    char c = term.charAt(i);
                    if (c == '#') {
                        sb.append('\003');
                    }
                    else if (c != '?') {
                        sb.append(c);
                    }
                    else if (i + 1 < term.length() && Character.isDigit(term.charAt(i + 1))) {
                        for (int n = term.charAt(++i) - '0'; n > 0; n--) {
                            sb.append('\001');
                        }
                    }
                    else {
                        sb.append('\002');
                    }
                }
                return sb.toString();
            default:
                return term;
        }
    }
}

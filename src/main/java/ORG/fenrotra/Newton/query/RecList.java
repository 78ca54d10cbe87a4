/*
 * Builds and represents query-evaluation trees of record lists. BuildQueryTree pulls components
 * from a Query recursively and turns them into RecList nodes: operator components combine two
 * subtrees into AND, OR, NOT or proximity nodes, term components become leaves through makeRecList
 * and buildTree, and '@' components reuse a saved result set's list. A restrictor term is kept as
 * a deferred wrapper until a sibling list absorbs it through restrict or checkRestrictor converts
 * it into an ordinary list. The base class is itself an empty list whose cursor methods report -1;
 * subclasses override the cursor, ranking and prox methods.
 */
package ORG.fenrotra.Newton.query;

import ORG.fenrotra.Newton.db.DbOutOfSyncException;
import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.Newton.db.Prox;
import ORG.fenrotra.Newton.db.Restrictor;
import ORG.fenrotra.Newton.db.RestrictorSummary;
import ORG.fenrotra.Newton.db.Term;
import ORG.fenrotra.z39.Diagnostic1;
import ORG.fenrotra.z39.TermComponentPostings;
import ORG.fenrotra.z39.oclcUserInformation3;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A plain instance is used as the empty list and as the stopword placeholder, and, with
 * isRestrictor set, as the wrapper for a restrictor term that has not been converted yet.
 */
public class RecList {

    static final boolean debug = false;

    /**
     * Attribute substrings that buildTree looks for to choose how the words of one term are
     * joined: ADJ selects adjacency, AND selects intersection and OR selects union.
     */
    private static final String ADJ = "s=7";

    private static final String AND = "s=6";

    private static final String OR = "s=8";

    /**
     * Prefixes of the prox strings that buildTree builds by appending a word distance, e.g. NEAR
     * with distance 2 gives "2=2"; WITHIN is used only when the database default operator is 2.
     */
    private static final String NEAR = "2=";

    private static final String WITHIN = "2=@";

    /**
     * Current record of this list's cursor; -1 means there is no current record.
     */
    int recNo;

    /**
     * Sibling link; composite subclasses chain their children through next, starting at head, with
     * tail as the last child.
     */
    RecList next;

    RecList head;

    RecList tail;

    /**
     * Holds the RestrictorTerm when isRestrictor is set; checkRestrictor casts it back to convert
     * it.
     */
    Object helper;

    String originalTerm;

    String attributes;

    /**
     * Lazily built and cached by the two getters; once set, the arrays are returned as they are,
     * so later changes to num_postings do not appear in them.
     */
    TermComponentPostings[] termComponentPostings;

    TermComponentPostings[] actualTermComponentPostings;

    /**
     * Posting count that combining nodes use as a size estimate, e.g. RecListAnd takes the minimum
     * over its children.
     */
    protected int num_postings;

    protected int termCount;

    protected boolean hasProx;

    protected boolean isRestrictor;

    protected boolean isStopword;

    /**
     * Starts as an empty list: no current record, no postings, hasProx true.
     */
    RecList() {

        recNo = -1;
        num_postings = 0;
        hasProx = true;
        isRestrictor = false;
        isStopword = false;
        termCount = 0;
    }

    /**
     * This constructor does not run the other constructor's initialisation, so here recNo is 0,
     * num_postings is 0 and hasProx is false; the node has no postings of its own until
     * checkRestrictor converts helper.
     */
    RecList(RestrictorTerm restrictorTerm) {

        isRestrictor = true;
        helper = restrictorTerm;
    }

    public int postings() {

        return num_postings;
    }

    /**
     * The base list is always empty, so seeking and stepping both report -1 and leave recNo at -1.
     */
    int nextRecno(int n) throws DbOutOfSyncException, IOException {

        return recNo = -1;
    }

    int nextRecno() throws DbOutOfSyncException, IOException {

        return recNo = -1;
    }

    public byte[] nextRestValue() {

        return null;
    }

    public int nextRestrictorValue(Restrictor r) {

        return 0;
    }

    /**
     * Zero rank data, so an empty node adds nothing when a parent combines weights.
     */
    public RankData rank(Rank rankClass) {

        return new RankData(0L);
    }

    public java.util.BitSet getProxInfo(Prox piece, java.util.BitSet bs) {

        return null;
    }

    /**
     * On the first call this builds a one-element array whose entry carries num_postings as its
     * count, 0 full results and a sub-query expression made from originalTerm and attributes; the
     * array is cached and returned on every later call.
     */
    public TermComponentPostings[] getActualTermComponentPostings() {

        if (actualTermComponentPostings != null) {
            return actualTermComponentPostings;
        }
        TermComponentPostings t = new TermComponentPostings();
        t.fullResults = 0;
        t.count = num_postings;
        t.queryExpression = oclcUserInformation3.makeSubQueryExpression(
                "1.2.840.10003.3.1", originalTerm, attributes);
        return actualTermComponentPostings = new TermComponentPostings[] { t };
    }

    /**
     * Built the same way as getActualTermComponentPostings but cached in a separate field, so the
     * two arrays are distinct objects.
     */
    public TermComponentPostings[] getTermComponentPostings() {

        if (termComponentPostings != null) {
            return termComponentPostings;
        }
        TermComponentPostings t = new TermComponentPostings();
        t.fullResults = 0;
        t.count = num_postings;
        t.queryExpression = oclcUserInformation3.makeSubQueryExpression(
                "1.2.840.10003.3.1", originalTerm, attributes);
        return termComponentPostings = new TermComponentPostings[] { t };
    }

    /**
     * BuildQueryTree uses this, together with a zero posting count, to decide whether a restrictor
     * operand may be attached with restrict.
     */
    boolean hasRestrictors() {

        return false;
    }

    void restrict(@SuppressWarnings("unused") // in derived classes
    RecList rest, @SuppressWarnings("unused") // in derived classes
    int operator) {

    }

    boolean addSummaryEntry(@SuppressWarnings("unused") // in derived classes
    RestrictorSummary r) {

        return false;
    }

    /**
     * A restrictor wrapper is replaced by the list its RestrictorTerm converts to; any other node
     * is returned unchanged.
     */
    RecList checkRestrictor(NewtonDatabase db, Object userObject)
            throws IOException, DbOutOfSyncException, Diagnostic1 {

        if (isRestrictor) {
            RecList r = ((RestrictorTerm) helper).convertRestrictor(db,
                    userObject);
            return r;

        } else {
            return this;
        }
    }

    void cleanUp() {

    }

    /**
     * Restrictors are resolved before optimize, so optimize always works on a converted list; no
     * prox piece is passed, and for a base node marked as a stopword the result is null.
     */
    final RecList finalChecks(NewtonDatabase db, Object userObject,
            Rank rankMethod, boolean restData) throws IOException,
            DbOutOfSyncException, Diagnostic1 {

        RecList r = checkRestrictor(db, userObject);
        return r.optimize(rankMethod, null, restData);
    }

    /**
     * Returns null so that a parent can drop a stopword node; any other node is kept.
     */
    RecList removeStopwords() {

        if (isStopword) {
            return null;
        }
        return this;
    }

    /**
     * A base node needs no rewriting; only the stopword check applies, and it gives null as in
     * removeStopwords.
     */
    RecList optimize(@SuppressWarnings("unused") // in derived classes
    Rank rankMethod,
            @SuppressWarnings("unused") // in derived classes
            Prox prox, boolean restData) throws DbOutOfSyncException,
            IOException {

        if (isStopword) {
            return null;
        }
        return this;
    }

    void uninit() {

    }

    public Object clone() {

        return null;
    }

    /**
     * Dumps every field, then one TCP or ATCP line for each cached postings entry.
     */
    public String toString() {

        StringBuffer sb = new StringBuffer("RecList\n");
        sb.append("\toriginalTerm=").append(originalTerm).append("; attributes=")
                .append(attributes).append(";num_postings=").append(
                        num_postings).append(";termCount=").append(termCount)
                .append(";recNo=").append(recNo).append(";helper=").append(
                        helper).append(";hasProx=").append(hasProx).append(
                        ";isRestrictor=").append(isRestrictor).append(
                        ";isStopword=").append(isStopword).append('\n');
        if (termComponentPostings != null) {
            for (int i = 0; i < termComponentPostings.length; i++) {
                sb.append("TCP[").append(i).append("]=").append(
                        termComponentPostings[i]).append('\n');
            }
        }
        if (actualTermComponentPostings != null) {
            for (int i = 0; i < actualTermComponentPostings.length; i++) {
                sb.append("ATCP[").append(i).append("]=").append(
                        actualTermComponentPostings[i]).append('\n');
            }
        }
        return sb.toString();
    }

    //=========================== STATIC METHODS ===========================
    static RecList BuildQueryTree(NewtonDatabase db, Query query, Hashtable map,
            Object userObject) throws DbOutOfSyncException, IOException,
            Diagnostic1 {

        // Consumes one component and, for an operator, the two operand subtrees recursively, so
        // each call returns the tree for exactly one complete sub-expression of the component
        // stream. A missing component raises diagnostic 6.
        QueryComponent qc = query.nextComponent();
        String attributes = qc == null ? null : qc.modifier();
        String term = null;
        RecList result = null;
        Operator operator = null;
        long mtime = 0L;

        RecList r1, r2;

        if (qc == null) {
            throw new Diagnostic1(6, null);
        }

        // see if cancelled
        Thread.currentThread();
        // Thread.interrupted clears the flag as it tests it; a cancelled evaluation shows up as a
        // default Diagnostic1 at the next component.
        if (Thread.interrupted()) {
            throw new Diagnostic1();
        }

        // Component types: 1 is an operator, 2 a single term, 4 a named result-set reference and 5
        // a list of words; any other type gives an empty list.
        switch (qc.type()) {

        case 1:
            // The first subtree read becomes the right operand r2 and the second becomes the left
            // operand r1, so for an operator with left A and right B, the components for B come
            // first in the stream.
            r2 = BuildQueryTree(db, query, map, userObject);
            r1 = BuildQueryTree(db, query, map, userObject);

            operator = new Operator(db, qc.str(), attributes);
            if (operator == null) {
                throw new Diagnostic1(108, null);
            }
            // Restrictor operands are not accepted under a proximity operator; diagnostic 108 is
            // raised instead of converting them.
            if (operator.isPROX()) {
                if (r1.isRestrictor || r2.isRestrictor) {
                    throw new Diagnostic1(108, null);
                }
                result = new RecListProx(r1, r2, operator.getProx(), db);
                break;
            }

            // see if either operand is a restrictor
            if (r2.isRestrictor && r1.isRestrictor) {
                // Two restrictors combine into a single restrictor wrapper that is still deferred,
                // so a parent operator can attach or convert the pair as one unit.
                result = new RecList(new RestrictorBoolean(r1, r2, operator
                        .getOp()));
            } else if (r2.isRestrictor && !operator.isOR()
                    && (r1.hasRestrictors() || r1.postings() == 0)) {
                // append restrictor to non-restrictor list
                result = r1;
                // A restrictor on the right is attached to the left list under any operator except
                // OR, provided that list already has restrictors or reports 0 postings; the left
                // list itself becomes the result.
                r1.restrict(r2, operator.getOp());
            } else if (r1.isRestrictor && operator.isAND()
                    && (r2.hasRestrictors() || r2.postings() == 0)) {
                // append restrictor to non-restrictor list
                result = r2;
                // Unlike the branch above, a restrictor on the left is attached only when the
                // operator is AND; under NOT or any other operator it falls through and is
                // converted below.
                r2.restrict(r1, operator.getOp());
            } else {
                // turn any restrictor operands into ordinary lists
                r1 = r1.checkRestrictor(db, userObject);
                r2 = r2.checkRestrictor(db, userObject);
                // Operator codes: 1 gives AND, 2 gives OR and 3 gives NOT; an unknown code gives
                // an empty list, and both operands are dropped.
                switch (operator.getOp()) {
                case 1:
                    result = new RecListAnd(r1, r2);
                    break;
                case 2:
                    result = new RecListOr(r1, r2);
                    break;
                case 3:
                    result = new RecListNot(r1, r2);
                    break;
                default:
                    result = new RecList();
                    break;
                }
            }

            break;

        case 2:
            term = qc.str();
            if (term == null) {
                // empty term i.e. a stop word
                result = new RecList();
                result.isStopword = true;
                break;
            }
            Restrictor r;
            // The restrictor lookup is tried before the term index; on a match the term becomes a
            // deferred restrictor leaf and findTerm is not called.
            if ((r = db.getRestrictor(term, attributes, userObject)) != null) {
                result = new RecList(new RestrictorTerm(r, term,
                        attributes));
            } else {
                Object termList = db.findTerm(term, attributes, userObject);
                // doWild is true, so several index terms matched by one query term are joined by
                // buildTree with OR; qc.originalStr becomes the original term of the leaves.
                result = makeRecList(termList, db, qc.originalStr, attributes,
                        true, userObject);
            }
            break;

        case 4:
            term = qc.str().substring(1); // get rid of '@'
            // Result sets are looked up in the caller's map by their name without the '@'; an
            // unknown name gives diagnostic 30.
            ResultSet bs = (ResultSet) map.get(term);
            if (bs == null) {
                throw new Diagnostic1(30, null);
            }
            result = bs.getRecList();
            break;

        case 5:
            String[] terms = (String[]) qc.strObject();
            // A null or empty word list is treated like a stop word, so a parent can drop it.
            if (terms == null || terms.length == 0) {
                result = new RecList();
                result.isStopword = true;
                break;
            }
            Object termLists[] = new Object[terms.length];
            for (int z = 0; z < terms.length; z++) {
                // Each word is resolved on its own: several matches collapse into an OR subtree, a
                // single match is unwrapped to its Term, and an unmatched Term is freed and set to
                // null so that makeRecList treats it as no match.
                termLists[z] = db.findTerm(terms[z], attributes, userObject);
                if (termLists[z] != null && termLists[z] instanceof Term[]) {
                    if (((Term[]) termLists[z]).length > 1) {
                        termLists[z] = RecList.buildTree(db, qc.originalStr,
                                attributes, (Term[]) termLists[z], true,
                                userObject);
                    } else {
                        termLists[z] = ((Term[]) termLists[z])[0];
                    }
                }
                if (termLists[z] instanceof Term
                        && !((Term) termLists[z]).matched()) {
                    ((Term) termLists[z]).cleanUp();
                    termLists[z] = null;
                }
            }
            // doWild is false here, so buildTree uses the attributes to choose AND, OR, adjacency
            // or the database default for joining the words.
            result = RecList.makeRecList(termLists, db, qc.originalStr,
                    attributes, false, userObject);
            break;

        default:
            result = new RecList();
            break;
        }

        return result;
    }

    static RecList makeRecList(Object termList, NewtonDatabase db,
            String originalStr, String attributes, boolean doWild,
            Object userObject) throws DbOutOfSyncException, IOException,
            Diagnostic1 {

        // Reduces whatever findTerm or the word loop produced to a single node: one Term becomes a
        // leaf, several entries go to buildTree, and no match becomes a leaf with a null term.
        RecList result = null;

        // A one-element array that is not a Term array is unwrapped unless its element is already
        // a RecList; that RecList is returned below as it is. A one-element Term array keeps its
        // form, and only its first Term is used.
        if (termList instanceof Object[] && !(termList instanceof Term[])
                && ((Object[]) termList).length == 1
                && !(((Object[]) termList)[0] instanceof RecList)) {
            termList = ((Object[]) termList)[0];
        }

        if (termList != null) {

            // Any array with more than one entry, including a Term array from a wildcard match,
            // becomes a combined subtree.
            if (termList instanceof Object[]
                    && ((Object[]) termList).length > 1) {
                result = buildTree(db, originalStr, attributes,
                        (Object[]) termList, doWild, userObject);
            } else {
                Term t;
                if (termList instanceof Term[]) {
                    t = ((Term[]) termList)[0];
                } else if (termList instanceof Object[]) {
                    return (RecList) ((Object[]) termList)[0];
                } else {
                    t = (Term) termList;
                }
                // Stop words are filtered only when the attributes contain "s=2"; otherwise a stop
                // word is searched like any other term.
                if (attributes != null && attributes.indexOf("s=2") != -1
                        && t.isStopWord()) {
                    result = new RecList();
                    result.isStopword = true;
                } else if (!t.matched()) {
                    t.cleanUp();
                    termList = null;
                } else {
                    // leaf of RecList w/ postings
                    result = new RecListTerm(db, originalStr, t, attributes,
                            userObject);
                }
            }
        }
        // A leaf with a null term keeps originalStr and attributes, so a term with no match still
        // produces a node that carries its text.
        if (termList == null) {
            // no matching term
            result = new RecListTerm(db, originalStr, (Term) null, attributes,
                    userObject);
        }
        return result;
    }

    static RecList buildTree(NewtonDatabase db, String originalTerm,
            String attributes, Object[] termList, boolean doWild,
            Object userObject) throws DbOutOfSyncException, Diagnostic1,
            IOException {

        // Joins several terms or subtrees into one node: the operator code op is chosen first, and
        // the entries are then either deduplicated into an AND or OR node or chained left to right
        // into proximity nodes.
        RecList root = null;
        String proxPrefix = NEAR;
        Thread.currentThread();
        int op;

        // With doWild set, op is always 4, which gives OR. Otherwise "s=7" gives 3 (adjacency),
        // "s=6" gives 1 (AND), an explicit "s=8" gives 4, and no operator attribute takes the
        // database default. attributes must be non-null when doWild is false.
        if (!doWild && attributes.indexOf(ADJ) != -1) {
            // adjacent
            op = 3;
        } else if (!doWild && attributes.indexOf(AND) != -1) {
            // AND
            op = 1;
        } else if (!doWild && attributes.indexOf(OR) == -1) {
            // database default operator
            op = db.getDbAttributes().getMap().getDefaultOp();
            // A default of 2 becomes an ordered proximity with the WITHIN prefix and a default of
            // 3 uses NEAR; any default other than 2, 3 or 4 ends up building an AND node.
            if (op == 2) {
                proxPrefix = WITHIN;
            }
        } else {
            op = 4;
        }

        // An empty entry array gives an empty list.
        if (termList.length == 0) {
            root = new RecList();
            return root;
        }

        if (op != 3 && op != 2) {
            // Keyed by term text, so repeated texts become one leaf; null entries share the
            // originalTerm key and collapse into one empty leaf, and prebuilt RecLists are keyed
            // by themselves.
            Hashtable lists = new Hashtable(termList.length);
            int i;
            for (i = 0; i < termList.length; i++) {
                // Checked for each entry, so a long wildcard expansion can be cancelled part way.
                if (Thread.interrupted()) {
                    throw new Diagnostic1();
                }
                RecList recList;
                if (termList[i] == null) {
                    lists.put(originalTerm, new RecListTerm(db, originalTerm,
                            (Term) null, attributes, userObject));
                } else if (termList[i] instanceof Term) {
                    Term tptr = (Term) termList[i];
                    /* if the same length postings lists appear, assume the lists are identical
                     */
                    if ((recList = (RecList) lists.get(tptr.term())) != null) {
                        // Same text with a different posting count is not merged. The earlier
                        // leaf stays in the table under its own key and the new leaf takes the text key.
                        if (tptr.postings() != recList.postings()) {
                            lists.put(recList, recList);
                            recList = null;
                        } else {
                            // A repeated identical term raises the weight of the leaf already in
                            // the table instead of adding another child.
                            if (recList instanceof RecListTerm) {
                                ((RecListTerm) recList).incrTermWeight();
                            }
                            // must do this to free the tptr list itself
                            tptr.cleanUp();
                        }
                    }
                    if (recList == null) {
                        // Stop words are stored as placeholder nodes under their text rather than
                        // as leaves.
                        if (tptr.isStopWord()) {
                            recList = new RecList();
                            recList.isStopword = true;
                            lists.put(tptr.term(), recList);
                        } else {
                            lists.put(tptr.term(), new RecListTerm(db,
                                    originalTerm, tptr, attributes, userObject));
                        }
                    }
                } else {
                    // our subquery is a prefab recList
                    lists.put(termList[i], termList[i]);
                }
            }
            // Hashtable enumeration does not follow insertion order, so the children of the node
            // built below need not follow query order.
            Enumeration elements = lists.elements();
            // A single distinct entry is returned directly, without a combining node.
            if (lists.size() == 1) {
                root = (RecList) elements.nextElement();
                return root;
            }
            RecList[] recLists = new RecList[lists.size()];
            i = 0;
            for (; elements.hasMoreElements(); i++) {
                recLists[i] = (RecList) elements.nextElement();
            }
            if (op == 4) {
                root = new RecListOr(recLists);
                return root;
            }
            // On this path any op other than 4 builds an AND node over all distinct entries.
            root = new RecListAnd(recLists);

        } else {
            // do adjacent and [within] "ordered" proximities

            String oneprox = new StringBuilder(String.valueOf(proxPrefix))
                    .append("1").toString();
            root = null;
            int i;
            // Finds the first entry that is not a stop word to start the chain; leading stop words
            // are dropped without widening any distance. If every entry is a stop word, root stays
            // null and null is returned.
            for (i = 0; i < termList.length && root == null; i++) {
                if (termList[i] == null) {
                    root = new RecListTerm(db, originalTerm, (Term) null,
                            attributes, userObject);
                } else if (termList[i] instanceof Term) {
                    Term tptr = (Term) termList[i];
                    if (tptr.isStopWord()) {
                        continue;
                    }
                    root = new RecListTerm(db, originalTerm, tptr, attributes,
                            userObject);
                } else {
                    // our subquery is a prefab recList
                    root = (RecList) termList[i];
                }
            }
            // distance counts the positions since the last chained entry: the loop's update step
            // also runs after continue, and resetting distance to 0 after each link makes the next
            // step 1. E.g. with [a, the, b], where "the" is a stop word, a and b are linked with
            // "2=2" under the NEAR prefix.
            int distance = 1;
            // skipped stopwords widen the distance to the next term
            for (; i < termList.length; i++, distance++) {
                RecList recList;
                if (termList[i] == null) {
                    recList = new RecListTerm(db, originalTerm, (Term) null,
                            attributes, userObject);
                } else if (termList[i] instanceof Term) {
                    Term tptr = (Term) termList[i];
                    if (tptr.isStopWord()) {
                        continue;
                    }
                    recList = new RecListTerm(db, originalTerm, tptr, attributes,
                            userObject);
                } else {
                    // our subquery is a prefab recList
                    recList = (RecList) termList[i];
                }
                String prox;
                // oneprox, e.g. "2=1" with the NEAR prefix, is built once and reused for every
                // pair of adjacent kept terms.
                if (distance == 1) {
                    prox = oneprox;
                } else {
                    prox = new StringBuilder(String.valueOf(proxPrefix)).append(
                            distance).toString();
                }
                // Builds a left-deep chain, so terms a, b and c give prox(prox(a, b), c), each
                // link carrying the distance from the previous kept term.
                root = new RecListProx(root, recList, prox, db);
                distance = 0;
            }
        }
        return root;
    }
}

package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.db.List;
import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.Newton.db.Prox;
import ORG.fenrotra.Newton.db.Restrictor;
import ORG.fenrotra.Newton.db.RestrictorSummary;
import ORG.fenrotra.Newton.db.Term;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.z39.Attribute;
import ORG.fenrotra.z39.Diagnostic1;

import java.io.IOException;
import java.util.BitSet;

/**
 * Treats the search term as a record number and yields a single-posting term when that record
 * exists, otherwise null.
 */
public class AccessionNumberAlternateIndex implements AlternateIndex {
    private static final boolean debug = false;

    int indexId;

    public boolean init(IniFile iniFile, String section) {
	// A missing indexId key gives -1, which makes init report failure.
	indexId = iniFile.getIntValue(section, "indexId", -1);

	if (indexId == -1) return false;
	return true;
    }

    public Term findTerm(NewtonDatabase db,
			 String term,
			 String attributes,
			 Object userObject)
	throws Diagnostic1, IOException
    {
	int recno = 0;

	try {
	    // A term that is not a decimal integer yields null rather than an exception.
	    recno = Integer.parseInt(term);
	} catch (NumberFormatException e) {
	    return null;
	}

	// db must be a light instance or the cast throws. Subtracting recnum_norm gives the number
	// passed to getRecord, e.g. term "5" with recnum_norm 1 looks up record 4.
	recno -= ((light)db).dbdesc().recnum_norm();
	// The record is fetched only to prove it exists; null means no term.
	BerString record = db.getRecord(recno, "F", null);
	if (record != null) {
	    // The term keeps the adjusted number, so term() returns "4" for a search on "5" in the
	    // example above.
	    return new AccessionNumberTerm(recno);
	}

	return null;
    }

    /**
     * Term for exactly one record: it has no neighbours, always one posting, and no restrictors.
     */
    class AccessionNumberTerm implements Term {
	int recno;

	AccessionNumberTerm(int recno) {
	    this.recno = recno;
	}

	/**
	   <tt>nextTerm</tt> returns the next term in sequence in this
	   index given the specified attributes. This is used to
	   return the next term in a regex expansion, for example.

	   @param attributes the attributes of interest
	   @return the Term object for the next term in the index or
	   null if there is no next term
	*/
	public Term nextTerm(String attributes)
	{
	    return null;
	}

	/**
	   <tt>prevTerm</tt> returns the next previous in sequence in
	   this index given the specified attributes. This is used to
	   return the next term in a regex expansion, for example.

	   @param attributes the attributes of interest
	   @return the Term object for the next previous in the index
	   or null if there is no next previous
	*/
	public Term prevTerm(String attributes)
	{
	    return null;
	}

	/**
	   <tt>term</tt> returns a String object representing this
	   term.

	   @return a String representing this term
	*/
	public String term()
	{
	    return String.valueOf(recno);
	}

	/**
	   <tt>attributes</tt> returns the Attribute objects associated
	   with this term.

	   @return an array of Attribute objects for this term
	*/
	public Attribute[] attributes()
	{
	    return null;
	}

	/**
	   <tt>postings</tt> returns the number of postings for this
	   term.

	   @return the number of postings for this term
	*/
	public int postings()
	{
	    return 1;
	}

	/**
	   <tt>compare</tt> performs a comparison between this term
	   and another term.

	   @param anotherTerm the Term object to be compared to this
	   term
	   @return an integer indicating 0 if equal, &lt;0 if less
	   than, or &gt;0 if greater than
	*/
	public int compare(Term anotherTerm)
	{
	    return 0;
	}

	/**
	   <tt>compare</tt> performs a comparison between this term
	   and another term.

	   @param anotherTerm the byte array to be compared to this
	   term
	   @return an integer indicating 0 if equal, &lt;0 if less
	   than, or &gt;0 if greater than
	*/
	public int compare(byte[] anotherTerm)
	{
	    return 0;
	}

	/**
	   <tt>matched</tt> returns true if this term in this index
	   matches the term specified in the client search.

	   @return true if this term in this index matches the term
	   specified in the client search, otherwise false
	*/
	public boolean matched()
	{
	    return true;
	}

	/**
	   <tt>LT</tt> returns true if the term in this index precedes
	   the term specified in the client search.

	   @return true if the term in this index is less than the
	   term specified in the client search, otherwise false
	*/
	public boolean LT()
	{
	    return false;
	}

	/**
	   <tt>GT</tt> returns true if the term in this index follows
	   the term specified in the client search.

	   @return true if the term in this index is greater than the
	   term specified in the client search, otherwise false
	*/
	public boolean GT()
	{
	    return false;
	}

	/**
	   <tt>set_cmp</tt> returns an int that specifies the
	   "curvature" of the next probe in a scan to resolve a
	   3-value logic postings list for the same term. What the
	   heck does that mean? When do you need to resolve a
	   3-value logic term? When you are doing an ANDNOT, that's
	   when. If you are trying to calculate A ANDNOT B, what do
	   you do? Well, first you set A to ALL_VALS and B to
	   NO_MATCH. Then you scan through the field information
	   (for A) and set A's values accordingly. Wherever you
	   match on a set-participating term, you set A to that
	   value. If you are LT, you call set_cmp(A, 0) to make sure
	   that A isn't set lower than 0 and A isn't reset to 1,
	   which is the NO_MATCH value. At the end of this scan, A
	   has either the NO_MATCH value, or it has been set to the
	   *greatest value below the first set value* that favors
	   the ANDNOT of A and B. Now you scan through the field
	   information for B and call set_cmp(B0, A0) to get the B0,
	   the result of comparing B to A. If B is either greater
	   than or equal to A, you get back A. If B is less than A,
	   you get B0 < B such that B0 is the highest set value
	   below B. If there is no such value, you get -1. You
	   update the set associated with B, with the guarantee that
	   setting B0 will have no effect.

	   @param set the set associated with this term
	   @return an integer indicating the "curvature" that the
	   next probe should take, depending on the set and the
	   specified curvature
	 */
	public int set_cmp(int set)
	{
	    return set;
	}

	/**
	   <tt>getList</tt> obtains a List object for this Term.
	   
	   @return a List for this Term
	 */
	public List getList(NewtonDatabase db)
	{
	    return new AccessionNumberList(recno);
	}

	/**
	   <tt>cleanUp</tt> cleans up any latent, internal references
	   to this object (from a previous request for a list) to let
	   the garbage collector collect this term.
	 */
	public void cleanUp()
	{
	}

	/**
	   <tt>isStopWord</tt> indicates whether this Term represents a
	   stop word in this index.
	   
	   @return true if this Term represents a stop word in this
	   index, false otherwise
	 */
	public boolean isStopWord()
	{
	    return false;
	}

	/**
	   <tt>hasRestrictors</tt> indicates whether field information
	   on this Term includes restrictors.
	   
	   @return true if the field information associated with this
	   Term includes restrictors, false otherwise
	 */
	public boolean hasRestrictors()
	{
	    return false;
	}

	/**
	 * A cursor over one entry. The first nextRecno returns recno, and later calls return -1 until
	 * resetList.
	 */
	class AccessionNumberList implements List {
	    int recno;
	    int next;

	    AccessionNumberList(int recno) {
		next = this.recno = recno;
	    }

	    // get the algorithmically narrowed non-repetitive recno from the next occurrence
	    public int nextRecno() {
		int r = next;
		// -1 marks the list as used up.
		next = -1;

		return r;
	    }
	    
	    /**
	     * Like nextRecno(), but gives -1 when the record number is above greaterthan (see List).
	     */
	    public int nextRecno(int greaterthan) {
		int r = next;
		next = -1;
		if (r > greaterthan) return -1;

		return r;
	    }

	    // get specified recno from the next occurrence
	    public int getRecno(int _rn) {
		// Only position 1 exists; any other position gives -1.
		if (_rn == 1) return recno;
		return -1;
	    }

	    // get the experimental restrictor from the next occurrence
	    public byte[] nextRestrictor() {
		return null;
	    }

	    // get the integer value (in [-infinity, 1000]) of the experimental restrictor from the next occurrence
	    public int nextRestrictorValue(Restrictor r) {
		return 0;
	    }

	    // return true if the experimental restrictor matches that of the next occurrence
	    public boolean nextRestrictorMatch(Restrictor r) {
		return true;
	    }

	    // add experimental restrictor occurrences to the passed RestrictorSummary
	    public void addRestrictorSummary(RestrictorSummary r) {
	    }

	    // get the expermental prox info from the next occurrence
	    public BitSet getProxInfo(Prox ignore, BitSet ordinals) {
		return null;
	    }
	    
	    // return the size of the maximum-sized BitSet corresponding
	    // to an ordinal for this prox
	    public int numExtensions(Prox prox) {
		return 0;
	    }

	    // reset the cursor within the format field list
	    public void resetList() {
		// Rewinds so the record number is returned once more.
		next = recno;
	    }

	    public Object clone() {
		return null;
	    }

	    public void cleanUp() {
	    }
	}
    }
}

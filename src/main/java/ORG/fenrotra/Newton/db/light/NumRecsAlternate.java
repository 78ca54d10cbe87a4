/*
 * Provides an alternate index whose only term reports how many records the database holds, taken
 * as its largest record number. The object serves as its own Term and its own List. findTerm
 * stores the count in postings and returns this, term() renders that count as text, and getList
 * returns this again. The list yields no record numbers, so callers can read the count but cannot
 * step through any records.
 */
package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.db.List;
import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.Newton.db.Prox;
import ORG.fenrotra.Newton.db.Restrictor;
import ORG.fenrotra.Newton.db.RestrictorSummary;
import ORG.fenrotra.Newton.db.Term;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.z39.Attribute;
import ORG.fenrotra.z39.Diagnostic1;

import java.io.IOException;
import java.util.BitSet;

public class NumRecsAlternate implements AlternateIndex, Term, List {

    private final static boolean debug = false;

    int indexId;
    int postings;

    public boolean init(IniFile iniFile, String sectionName) {
	// indexId defaults to -1 when the key is absent, and init reports that case as failure.
	indexId = iniFile.getIntValue(sectionName, "indexId", -1);
        if(indexId == -1)	return false;
        return true;
    }

    /**************************  Term  ************************/

    public Term findTerm(NewtonDatabase db, String searchTerm, String attributes, Object userObject)
	throws Diagnostic1, IOException {
        // The search term, attributes and user object are ignored, so every lookup matches the
        // same term; postings stays 0 until this runs.
        this.postings = db.getLargestRecordNumber();
        return this;
    }

    public Term nextTerm(String attributes){ return null; }
    public Term prevTerm(String attributes){ return null; }
    public String term(){ return String.valueOf(postings); }
    public Attribute[] attributes(){ return null; }
    public int postings(){ return postings; }
    public int compare(Term anotherTerm){ return 0; }
    public int compare(byte[] anotherTerm){ return 0; }
    public boolean matched(){ return true; }
    public boolean LT(){ return true; }
    public boolean GT(){ return true; }
    /**
     * Passes the incoming set through unchanged.
     */
    public int set_cmp(int set){ return set; }
    public List getList(NewtonDatabase db){ return this; }
    public boolean isStopWord(){ return false; }
    public boolean hasRestrictors(){ return false; }

    /**************************  List  ************************/

    public int nextRecno(){ return -1; }
    /**
     * Returning -1 at once marks the list as empty for every kind of read.
     */
    public int nextRecno(int x){ return -1; }
    public int getRecno(int i) { return -1; }
    public byte[] nextRestrictor() { return null; }
    public int nextRestrictorValue(Restrictor r) { return 0; }
    public boolean nextRestrictorMatch(Restrictor r) { return true; }
    public void addRestrictorSummary(RestrictorSummary r) {}
    public BitSet getProxInfo(Prox prox, BitSet ids) { return null; }
    public int numExtensions(Prox prox){ return 0; }
    public void resetList() {}
    public Object clone(){ return null; }
    public void cleanUp(){}


}

package ORG.fenrotra.Newton.db;

import java.io.IOException;

/**
 * The postings of one index entry. Records come out highest first; the restrictor and proximity
 * methods read the entry last returned.
 */
public interface List {

    /**
       <tt>nextRecno</tt> returns the next record number, or -1 at the end of the list.
    */
    public int nextRecno() throws DbOutOfSyncException, IOException;

    /**
       <tt>nextRecno</tt> returns the next record number at or below <tt>next</tt>, or -1 when
       there is none.
    */
    public int nextRecno(int next) throws DbOutOfSyncException, IOException;

    /**
       <tt>getRecno</tt> returns the Nth record number of the list, counting from 1, or -1.
    */
    public int getRecno(int whichRecno) throws DbOutOfSyncException, IOException;

    public byte[] nextRestrictor();

    public int nextRestrictorValue(Restrictor r);

    public boolean nextRestrictorMatch(Restrictor r);

    public void addRestrictorSummary(RestrictorSummary r);

    /**
       <tt>getProxInfo</tt> sets in <tt>bitset</tt> (a new one when null) the proximity piece
       <tt>prox</tt> selects from each occurrence in the current record.
    */
    public java.util.BitSet getProxInfo(Prox prox, java.util.BitSet bitset);

    public int numExtensions(Prox prox);

    public void resetList() throws DbOutOfSyncException, IOException;

    public Object clone();

    public void cleanUp();

} // interface List

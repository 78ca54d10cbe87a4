package ORG.fenrotra.Newton.db;

import ORG.fenrotra.z39.Attribute;
import ORG.fenrotra.z39.Diagnostic1;

import java.io.IOException;

/**
 * One entry of a database index, as a search or a browse finds it. A search positions it on the
 * first entry at or after the searched text; matched and LT tell how the two compared.
 */
public interface Term {

    /**
       <tt>nextTerm</tt> returns the entry after this one in the indexes the attributes name, or
       null at the end of the index.
    */
    public Term nextTerm(String attributes) throws IOException, Diagnostic1;

    /**
       <tt>prevTerm</tt> returns the entry before this one, or null at the start of the index.
    */
    public Term prevTerm(String attributes) throws IOException, Diagnostic1;

    public String term();

    public Attribute[] attributes();

    /**
       <tt>postings</tt> returns the number of records the entry lists.
    */
    public int postings();

    public int compare(Term anotherTerm);

    public int compare(byte[] anotherTerm);

    public boolean matched();

    public boolean LT();

    public int set_cmp(int set);

    /**
       <tt>getList</tt> returns the entry's postings, highest record number first.
    */
    public List getList(NewtonDatabase db) throws DbOutOfSyncException, IOException;

    /**
       <tt>cleanUp</tt> hands back the buffers the entry holds.
    */
    public void cleanUp();

    public boolean isStopWord();

    public boolean hasRestrictors();

} // interface Term

package ORG.fenrotra.Newton.db.light;

import ORG.fenrotra.Newton.db.DbOutOfSyncException;
import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.Newton.db.Term;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.z39.Diagnostic1;

import java.io.IOException;

/**
 * An index loaded by class name from configuration. init returns whether the section held the
 * settings it needs, and findTerm may return null when the term names no record.
 */
public interface AlternateIndex {
    public boolean init(IniFile iniFile, String section);

    /**
     * <tt>findTerm</tt> finds a record corresponding to the additional
     * info information passed in via term.
     *
     * @param db the NewtonDatabase to find the term in
     * @param term the additional info specific to this alternate index
     * used to find the alternate index's term linking to the record.
     * @param attributes the BER encoded access points that are being searched
     * @param userObject user supplied data that was supplied in Freetext.find
     * @exception Diagnostic1 if caught from an underlying call
     * @exception IOException if caught from an underlying I/O call
     */
    public Term findTerm(NewtonDatabase db,
			 String term,
			 String attributes,
			 Object userObject)
	throws DbOutOfSyncException, Diagnostic1, IOException;
}

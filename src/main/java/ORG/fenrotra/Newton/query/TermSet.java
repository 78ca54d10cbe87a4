/*
 * Wraps the posting list of one vocabulary term as a result set, passing count, iteration and
 * positioned lookup to a RecListTerm. last resets the term's list and reads its first record
 * number, and previous keeps reading from there. I/O failures are printed and turned into -1.
 * truncated drops the term's component posting arrays. getRecList and clone return clones of the
 * term rather than the held instance.
 */
package ORG.fenrotra.Newton.query;

import ORG.fenrotra.Newton.db.DbOutOfSyncException;

import java.io.IOException;

/**
 * Holds result set composed of an actual vocabulary term.
 */
class TermSet extends ResultSet
{
    private RecListTerm term;

    TermSet(RecListTerm term)
    {
        this.term = term;
    }

    public int count()
    {
        return term.postings();
    }

    public int last()
    {
        // An out-of-sync database gets one reset and retry. If the retry fails, the error is
        // logged and -1 is returned.
        try {
            // The reset must come first so that last starts from the head of the posting list,
            // whatever earlier previous calls consumed.
            term.resetList();
            return term.nextRecno();
        } catch (DbOutOfSyncException e) {
            try {
                term.resetList();
                return term.nextRecno();
            } catch (IOException e2) {
                System.out.println("TermSet.last() caught exception " + e2);
            }
        } catch (IOException e3) {
            System.out.println("TermSet.last() caught exception " + e3);
        }
        return -1;
    }

    public int previous()
    {
        try {
            return term.nextRecno();
        } catch (IOException e) {
            System.out.println("TermSet.previous() caught exception " + e);
        }
        return -1;
    }

    public int getRecno(int offset)
    {
        try {
            return term.getRecno(offset);
        } catch (IOException e) {
            System.out.println("TermSet.getRecno() caught exception " + e);
        }
        return -1;
    }

    ResultSet truncated()
    {
	// Drops both component posting arrays and returns this same set rather than a new one.
	term.termComponentPostings = null;
	term.actualTermComponentPostings = null;
	return this;
    }

    RecList getRecList()
    {
	return (RecList)term.clone();
    }

    public Object clone()
    {
	return new TermSet((RecListTerm)term.clone());
    }
}

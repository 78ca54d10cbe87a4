package ORG.fenrotra.Newton.query;

import ORG.fenrotra.Newton.db.DbOutOfSyncException;
import ORG.fenrotra.Newton.db.List;
import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.Newton.db.Restrictor;
import ORG.fenrotra.z39.Diagnostic1;

import java.io.IOException;

/**
 * A query term the database answers from the restrictor values stored with every posting (a
 * language or a year, say). Joined to a list it filters that list's postings.
 */
class RestrictorTerm {

    Restrictor restrictor;

    String term;

    String attributes;

    RestrictorTerm(Restrictor restrictor, String term, String attributes) {
        this.restrictor = restrictor;
        this.term = term;
        this.attributes = attributes;
    }

    /**
     * Whether the posting list is on has a matching restrictor value.
     */
    boolean matches(List list) {
        return list.nextRestrictorMatch(restrictor);
    }

    /**
     * A restrictor with no list to filter has no postings of its own, so its term is looked up as
     * an ordinary term of the index.
     */
    RecList convertRestrictor(NewtonDatabase db, Object userObject)
        throws IOException, DbOutOfSyncException, Diagnostic1 {
        return RecList.makeRecList(db.findTerm(term, attributes, userObject), db, term,
            attributes, true, userObject);
    }
}

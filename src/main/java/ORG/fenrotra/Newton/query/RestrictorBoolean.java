/*
 * Joins two restrictors under an operator code. matches tests the current posting against both
 * sides and combines the answers, while convertRestrictor turns both sides into record lists and
 * joins them with the matching list node. Codes other than 2 and 3 act as AND in both.
 */
package ORG.fenrotra.Newton.query;

import ORG.fenrotra.Newton.db.DbOutOfSyncException;
import ORG.fenrotra.Newton.db.List;
import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.z39.Diagnostic1;

import java.io.IOException;

/**
 * Two restrictors joined by an operator (1 AND, 2 OR, 3 NOT), kept as one restrictor so it can
 * still filter a list higher up the query.
 */
class RestrictorBoolean extends RestrictorTerm {

    RestrictorTerm r1;

    RestrictorTerm r2;

    int op;

    /**
     * Both arguments must be list nodes whose helper is a RestrictorTerm; any other helper makes
     * the cast throw ClassCastException.
     */
    RestrictorBoolean(RecList r1, RecList r2, int op) {
        super(null, null, null);
        this.r1 = (RestrictorTerm) r1.helper;
        this.r2 = (RestrictorTerm) r2.helper;
        this.op = op;
    }

    boolean matches(List list) {
        boolean a = r1.matches(list);
        boolean b = r2.matches(list);
        switch (op) {
            case 2:
                return a || b;
            case 3:
                return a && !b;
            default:
                return a && b;
        }
    }

    RecList convertRestrictor(NewtonDatabase db, Object userObject)
        throws IOException, DbOutOfSyncException, Diagnostic1 {
        RecList a = r1.convertRestrictor(db, userObject);
        RecList b = r2.convertRestrictor(db, userObject);
        // Operator 3 keeps the records of a that b lacks, so swapping r1 and r2 changes the
        // result.
        switch (op) {
            case 2:
                return new RecListOr(a, b);
            case 3:
                return new RecListNot(a, b);
            default:
                return new RecListAnd(a, b);
        }
    }
}

package ORG.fenrotra.Newton.query;

import ORG.fenrotra.Newton.db.NewtonDatabase;
import ORG.fenrotra.z39.Diagnostic1;

/**
 * A boolean or proximity operator of the query. A proximity operator comes as "and" with the
 * modifier Query101.parseOperator builds: unit, relation, '@' when ordered, distance and " not"
 * when exclusion is asked, e.g. "2<=@3".
 */
class Operator {

    static final int AND = 1;
    static final int OR = 2;
    static final int NOT = 3;

    private int op;

    private String prox;

    Operator(NewtonDatabase db, String op, String modifier) throws Diagnostic1 {
        if (op.equalsIgnoreCase("and")) {
            this.op = AND;
        }
        else if (op.equalsIgnoreCase("or")) {
            this.op = OR;
        }
        else if (op.equalsIgnoreCase("not")) {
            this.op = NOT;
        }
        else {
            throw new Diagnostic1(110, op);
        }
        if (modifier != null) {
            prox = parseProx(modifier);
        }
    }

    /**
     * Turns the modifier into the form Prox reads, digit '=' ['@'] distance. Within a distance
     * ("<", "<=", "=") is all a Prox can test; other relations and exclusion give diagnostic 132.
     */
    private static String parseProx(String modifier) throws Diagnostic1 {
        int i = 0, n = modifier.length();
        while (i < n && Character.isDigit(modifier.charAt(i))) {
            i++;
        }
        String unit = (i > 0) ? modifier.substring(0, i) : "2";
        int r = i;
        while (i < n && "<>=!".indexOf(modifier.charAt(i)) != -1) {
            i++;
        }
        String relation = modifier.substring(r, i);
        boolean ordered = i < n && modifier.charAt(i) == '@';
        if (ordered) {
            i++;
        }
        int d = i;
        while (i < n && Character.isDigit(modifier.charAt(i))) {
            i++;
        }
        if (d == i || modifier.indexOf("not") != -1
            || !(relation.equals("<") || relation.equals("<=") || relation.equals("="))) {
            throw new Diagnostic1(132, modifier);
        }
        int distance = Integer.parseInt(modifier.substring(d, i));
        if (relation.equals("<")) {
            distance--;
        }
        return unit + "=" + (ordered ? "@" : "") + distance;
    }

    int getOp() {
        return op;
    }

    boolean isAND() {
        return op == AND;
    }

    boolean isOR() {
        return op == OR;
    }

    boolean isPROX() {
        return prox != null;
    }

    String getProx() {
        return prox;
    }
}

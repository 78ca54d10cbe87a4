package ORG.fenrotra.webz;

/**
 * The result is a DataPairs, the same type as the widget arguments passed in.
 */
public interface Widgets2Infix {
    /*
     * This interface defines a method widgets2infix that accepts the combined arguments from the
     * various search widgets returning an infix syntax specific to the underlying Db subclass.
     */
    public ORG.fenrotra.jassi.DataPairs widgets2infix(ORG.fenrotra.jassi.UserStateObject user, ORG.fenrotra.jassi.DataPairs searchTerms, ZDb zDb, boolean canonical);
}

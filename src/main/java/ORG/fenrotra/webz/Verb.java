package ORG.fenrotra.webz;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.UserStateObject;

/**
 * Base of the web verbs (the page classes a URL names, e.g. /WebZ/QUERY). It holds the user and
 * the request's widgets, and picks the page that follows the verb.
 */
public class Verb implements JavaPage {

    protected static final String nL = System.getProperty("line.separator");

    protected UserStateObject user = null;
    protected DataPairs widgets = null;

    public Verb() {
    }

    /**
     * Takes the user and the widgets of the request. The verbs override it with their own work.
     */
    public void runit(RequestManager rMngr) {
        user = rMngr.user;
        widgets = rMngr.action.widgets();
    }

    /**
     * Stores code and msg in the user (the pages show them as &amp;code; and &amp;msg;) and
     * returns the page named by the widget which ("next" or "bad"), or null when the request
     * names none.
     */
    protected String setUpPage(String which, int code, String msg) {
        user.out.println(1, "Verb.setUpPage()", "Enter method.");
        user.put("code", code);
        user.put("msg", msg == null ? "" : msg);
        String page = widgets.get(which);
        if (user.out.traceOn(8))
            user.out.println("Verb.setUpPage()", which + " page: " + page + " code " + code + " msg " + msg);
        user.out.println(1, "Verb.setUpPage()", "Exit method.");
        return page;
    }
}

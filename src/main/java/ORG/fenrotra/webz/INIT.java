package ORG.fenrotra.webz;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.FailurePage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.log.Log;

/**
 *   Initialize the Zport instance used by the invoking WebZ instance.
 */

public class INIT extends ZVerb {

    /**
     *   Initialize the connection to the ZServer.
     *
     *   Determine the next page to generate.
     *
     *   @param  rMngr  object containing information about the current request we're processing
     */
    public void runit (RequestManager rMngr) {
        // Reads the widgets from the servlet's own Action, which is left unchanged.
        widgets = rMngr.action.widgets();
        prunit(rMngr);
    }

    /**
     *   Initialize the connection to the ZServer using data specified in a URL command line.
     *
     *   Determine the next page to generate.
     *
     *   @param  rMngr  object containing information about the current request we're processing
     *   @param  URLCmd a url command line
     */
    public void runit (RequestManager rMngr, String URLCmd) {
        // Save the widgets of the servlet's Action and reinitialize it from the URL command.
        DataPairs savewidgets = rMngr.action.widgets;
        // init replaces the Action's widgets with those parsed from URLCmd. The saved reference is
        // put back after prunit returns, so the rest of the request sees the servlet's original
        // widgets.
        rMngr.action.init(URLCmd);
        widgets = rMngr.action.widgets();
        prunit(rMngr);
        // Restore the widgets of the servlet's Action.
        rMngr.action.widgets = savewidgets;
        return;
    }

    /**
     *   Initialize the connection to the ZServer.
     *
     *   Determine the next page to generate.
     *
     *   @param  rMngr  object containing information about the current request we're processing
     */
    private void prunit (RequestManager rMngr) {
        String method = "INIT.runit()";
        String nextPage = null;
        int status;
        status = 0;
        user = rMngr.user;

        user.out.println(1, method, "Enter method.");
        zUserData = ZUserData.get(user);
        // Under the user's session lock, taken before initZSession as QUERY, FETCH and SCAN take it:
        // a post-process INIT runs while the session's next request may search, and initZSession
        // (holding the ZUserData) waits for this lock in getZSession, so the other order deadlocks.
        synchronized (zUserData.zSessions) {

        // Clears the message and code fields so values from an earlier request are not shown on
        // this page.
        user.put ("msg", "");
        user.put ("code", 0);
        user.put ("zcode", 0);
        user.put ("zmsg", "");

        try {
            super.initZUser (false);
        }
        catch (FailurePage e) {
            // A FailurePage is reported with status 0 and its own message.
            status = 0;
            if (traceMsgs) user.out.println("FailurePage("+status+") Execution");
            nextPage = super.setUpPage ("bad", status, e.msg);
        }
        catch (Exception e) {
            Log.out.printError(this, 1024, e, e.toString(), "error in INIT");
            if (traceMsgs) user.out.println("Exception INIT execution");
            status = 11;
            nextPage = super.setUpPage ("bad", status,
                      WebZErrors.msg(user.getBoolean("supportLang"), status));
        }
        finally {
            if (tempDb) restoreDbState ();
            // nextPage is set only by the two catch blocks. On success no next page is queued
            // here.
            if (nextPage != null) rMngr.makeNext(nextPage);
        }
        }
        user.out.println(1, method, "Exit method.");
        return;
    }
}

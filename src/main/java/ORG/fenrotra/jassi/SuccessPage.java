package ORG.fenrotra.jassi;

import ORG.fenrotra.log.Log;

import java.util.Date;

/**
 *   Simple JaSSI SuccessPage Class.
 *
 *   The JaSSI SuccessPage class serves as a means for servlet programmers
 *   to communicate additional information to the HttpResponse. This is
 *   different than a <i>JavaPageException</i> in that you are notifying
 *   the server to send something other than a standard Success page.
 *
 *   <p>
 *   A typical call might look like:
 *   <pre>
 *       throw new SuccessPage(code, msg);
 *   </pre>
 *   <p>
 *   or more likely
 *   <pre>
 *       throw new SuccessPage();
 *   </pre>
 *
 *   @see JavaPageException
 */
public class SuccessPage extends JavaPageException {

    /**
     * Build a SuccessPage
     *
     */
    public SuccessPage() {
        // Enter and Exit are logged at trace level 1.
        Log.out.println(1, "SuccessPage", "Enter");
        // Records the construction time, which for the usual throw form is the throw site.
        when = new Date();
        // The message is empty rather than null. code keeps whatever value JavaPageException gives
        // it.
        msg = "";
        Log.out.println(1, "SuccessPage", "Exit");
    }

    /**
     * Construct an exception with only a code
     *
     * @param Code a simple code for use by a receiving handler
     */
    public SuccessPage(int Code) {
        Log.out.println(1, "SuccessPage", "Enter");
        when = new Date();
        code = Code;
        msg = "";
        Log.out.println(1, "SuccessPage", "Exit");
    }

    /**
     * Construct an exception with a code and message
     *
     * @param Code a simple code for use by a receiving handler
     * @param Msg a simple message for use by a receiving handler
     */
    public SuccessPage(int Code, String Msg) {
        Log.out.println(1, "SuccessPage", "Enter");
        when = new Date();
        code = Code;
        // Msg is stored as given and may be null.
        msg = Msg;
        Log.out.println(1, "SuccessPage", "Exit");
    }
}

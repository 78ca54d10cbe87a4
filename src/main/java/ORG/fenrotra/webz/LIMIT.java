package ORG.fenrotra.webz;

import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.FailurePage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.log.Log;

/**
 Set the current limits for a user.

* <P>Expected Request Parameters:</P>
*
* <table>
* <tr><td>next</td>  <td>Next page to be sent.</td> <td>(Required)</td></tr>
* <tr><td>reset</td>  <td>LIMIT sets new limit if reset not supplied. IMPORTANT: set this string to 'true' to reset.</td> <td>(Optional)</td></tr>
* </table>
*
* <p>Variables added to user:</p>
* <table>
* <tr> <td>"limits"</td> <td>Internal parsable limit text</td> </tr>
* <tr> <td>"displaylimits"</td> <td>Formatted Limit Display text prettylimit</td> </tr>
* </table>
*
* <p>Emitted "next":</p>
* <ul>
* <li> next - next page in the request </li>
* </ul>
*/

public class LIMIT extends ZQueryHandler {

  public void runit(RequestManager rMngr) {

    widgets = rMngr.action.widgets();
    prunit(rMngr);
  }

  public void runit(RequestManager rMngr, String URLCmd) {
    // The action's widgets are saved and put back afterwards, because init(URLCmd) replaces them
    // with those of the command.
    DataPairs savewidgets = rMngr.action.widgets;
    rMngr.action.init(URLCmd);
    widgets = rMngr.action.widgets();
    prunit(rMngr);
    rMngr.action.widgets = savewidgets;
  }

  private void prunit(RequestManager rMngr) {
    String method = "LIMIT.runit()";

    String nextPage = null;    // Next page
    user = rMngr.user;

    user.out.println( 1, method, "Enter method." );

    // Message fields are reset so values from an earlier request are not shown on this page.
    user.put("msg", "");         // messages
    user.put("code", 0);         // message code
    user.put("zcode", 0);        // error code (if any)
    user.put("zmsg", "");        // message text
    user.put("qmsg", "");        // more message text

    // Old limits are removed first, so a reset, an empty limit or a failure leaves the user with
    // no limit.
    user.remove("limits");
    user.remove("displaylimits");

    try {
      
      super.initZUser(false);

      parseParms();

      // Code 0 means success.
      nextPage = super.setUpPage("next", 0, "");

    } catch (FailurePage e) {
      nextPage = super.setUpPage("next", e.code, e.msg);

    } catch (Exception e) {
      user.out.println(8, method, "LIMIT threw exception: "+e);
      // Any other exception is reported as error 20.
      nextPage = super.setUpPage("next", 20, WebZErrors.msg(
                                            user.getBoolean("supportLang"),
                                            20));

    } finally {
      // Runs on every path, so the database state is restored and the next page is sent even after
      // a failure.
      if (tempDb)
        restoreDbState();

      if (nextPage != null) {
        rMngr.makeNext(nextPage);
      } else {
        user.out.println(8, method, "Oops No next or bad provided");
      }
    }

    user.out.println(1, method, "Exit method.");
  }

  /**
  * Get the search widgets from the user input and store the
  * resulting limit in the user.
  * If the "reset" variable is "true", no limit is set.
  */
  protected void parseParms()
    throws FailurePage
  {
    String method = "LIMIT.parseParms()";
    // Get limit
    String limits = null;
    String reset = null;

    user.out.println(1, method, "Enter method.");

    // reset limit
    reset = widgets.get("reset");
    // Only the exact string "true" resets. The limits were already removed by prunit, so returning
    // here is the reset.
    if (reset != null && reset.equals("true"))  {
      return;
    }

    FailurePage failurePage = null;
    try {
      // Convert widgets to infix
      Widgets2Infix doInfix = (Widgets2Infix) zServer.widgets2Infix.newInstance();

      inputQueryInfo = doInfix.widgets2infix(user, widgets, zDb, false);

      // A result without a "limit" entry counts as unparsable.
      if ((inputQueryInfo == null) || (!inputQueryInfo.contains("limit"))) {
        user.out.println(8, method,
                         "Could not parse input query string from request.");
        throw new FailurePage(20,
                              WebZErrors.msg(user.getBoolean("supportLang"),
                                             20));
      }

      limits = inputQueryInfo.get("limit");

      // An empty limit stores nothing, which has the same effect as a reset.
      if (limits != null && limits.length() > 0) {
        user.put("limits", limits);
        user.put("displaylimits", inputQueryInfo.get("prettylimit"));
      }
    } catch (FailurePage e) {
      throw e;
    } catch (Exception e) {
      Log.out.printError(this, 1024, e,e.toString(),
          "Parsing query to infix failed");
      user.out.println(8, method, "parsing query to infix failed: "+ e.toString());
      failurePage = new FailurePage(21,
            WebZErrors.msg(user.getBoolean("supportLang"),
            21));
    }
    if (failurePage != null) {
      throw failurePage;
    }

    if (traceMsgs)
      user.out.println(method, "Parsed limit: " + limits);

    user.out.println(1, method, "Exit method.");
  }
}

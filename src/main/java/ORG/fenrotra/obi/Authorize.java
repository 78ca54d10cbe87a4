package ORG.fenrotra.obi;

import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.jassi.access.AccessUserData;
import ORG.fenrotra.obi.util.Topics;
import ORG.fenrotra.webz.ZUserData;

import java.util.Vector;

/**
 * This java page gathers information about the user username/password
 * and external database access. 
 */
//******************************************************************
public class Authorize implements JavaPage {
//===================================================================
//===================================================================
    /**
     * This method gathers information about the user username/password
     * and external database access.
     */
    public void runit(RequestManager rMngr) 
//------------------------------------------------------------------
    {
        // Every page that passes "code" and "authomsg" on reads this session's state. Both are
        // reset at the start so an earlier failure does not show after a success.
        final String methodName = "Authorize.runit()";

        UserStateObject user = rMngr.user;
        DataPairs widgets = rMngr.action.widgets;
        AccessClient accessClient = AccessUserData.get(user);
        ZUserData    zUser        = ZUserData.get(user);
        StyleTable   style        = null;
        DataPairs    httpmsg      = null;
        String       autho;
        String       previousAutho;
        String       password;
        String       displayDbName;
        String       dbname;
        String       ip           = null;

        // Stays 0 when the same name was already validated, or when IP and DNS were both already
        // authorized. In those cases the database lists below are left as they are.
        int          dbAuthorizationStatus = 0;  // No Authorization (0)

    //------------------------- Method Start ---------------------------
        user.out.println(8,methodName,"Enter method.");

        autho         = widgets.get("autho");
        // This is the name stored after the last successful name logon. A different name forces a
        // fresh logon even if the session is already authorized by name.
        previousAutho = (String) user.get("autho");

        password      = widgets.get("password");
        displayDbName = (String) user.get("displaydbname");
        dbname        = (String) user.get("dbname");

        user.put("code", 0);
        user.put("authomsg", "");

        // Any credential widget, even a lone password, selects the name path. IP/DNS authorization
        // is tried only when both widgets are absent.
        if(autho != null || password != null) {

            // Access by User Name if it has not been validated already.

            if(!accessClient.authorizedByName()||autho==null||!autho.equals(previousAutho)){
                if(user.out.traceOn(8)){
                   user.out.println("Authorize by name" + 
                                " autho: " + autho + " password: ********");
                } // end if

                if(accessClient.authorizeByName(autho, password) == false) {
                    user.put("code", accessClient.authorizeErrorCode());
                    user.put("authomsg", 
                              accessClient.authorizeErrorMessage());
                    if(user.out.traceOn(8)){
                        user.out.println("Invalid authorization. " 
                            +"error Code= " + 
                            accessClient.authorizeErrorCode() + " " +
                            accessClient.authorizeErrorMessage());
                    } // end if

                    // A default style is set only when the session has none, so the bad page can
                    // still render without replacing a chosen style.
                    if(!user.containsKey("style")) {
                        user.put("style", "default");

                        style = StyleTable.getStyle("default");
                        if(style!=null) {
                            user.put("StyleTable", style);
                        } // end if
                    }
                    // The "bad" widget names the failure page. Returning here skips initialize and
                    // the database list reset.
                    rMngr.makeNext(widgets.get("bad"));
                    return;
                } /* end if */
                dbAuthorizationStatus = 3;  // Authorized by user name and password
                // The name is stored only after success, so a later request with the same name
                // skips re-authorization.
                user.put("autho", autho);
            } /* end if */
        // try by IP     
        } else
        if(!accessClient.authorizedByIP() || 
           !accessClient.authorizedByDNS()) {
            /*
             * Get the peer address from the HTTP headers.
             */

            httpmsg = rMngr.getHttpMsg();
            // The same peer address is used for both the IP and the DNS check.
            ip      = httpmsg.get("Peer-Address");

            // try by IP

            if(accessClient.authorizedByIP() == false) {
                if(user.out.traceOn(8)){
                   user.out.println("Authorize by IP address: " 
                                                          + ip);
                } // end if

                // A failure here only records the code and message. The combined check below
                // decides whether to branch to the bad page.
                if(accessClient.authorizeByIP(ip)==false) {
                    user.put("code", accessClient.authorizeErrorCode());
                    user.put("authomsg", 
                              accessClient.authorizeErrorMessage());
                    if(user.out.traceOn(8)){
                        user.out.println(
                                    "Invalid IP authorization. " + 
                            "error Code= " + 
                            accessClient.authorizeErrorCode() + " " +
                            accessClient.authorizeErrorMessage());
                    } // end if
                }
            }

            // try by DNS

            if(accessClient.authorizedByDNS() == false) {
                // This runs after the IP check, so both checks can run in the same request.
                if(user.out.traceOn(8)){
                   user.out.println("Authorize by DNS: " + ip);
                }
                if(accessClient.authorizeByDNS(ip) == false) {
                    user.put("code", accessClient.authorizeErrorCode());
                    user.put("authomsg", 
                              accessClient.authorizeErrorMessage());
                    if(user.out.traceOn(8)){
                        user.out.println("Invalid DNS authorization. " 
                            +"error Code= " + 
                            accessClient.authorizeErrorCode() + " " +
                            accessClient.authorizeErrorMessage());
                    } // end if
                } // end if
            }

            /*
             * If the user cannot be authorized, then construct a dummy 
             * StyleTable object; and branch to the bad request URL.
             */

            if(!accessClient.authorizedByIP() || 
               !accessClient.authorizedByDNS()) {
                if(!user.containsKey("style")) {
                    user.put("style", "default");

                    style = StyleTable.getStyle("default");
                    if(style!=null) {
                        user.put("StyleTable", style);
                    } // end if
                }
                // The bad page is chosen whenever either flag is still false after this request's
                // checks.
                rMngr.makeNext(widgets.get("bad"));

                if(user.out.traceOn(8)){
                   user.out.println("Bad IP Address");
                } // end if
                return;
            } // end if

            dbAuthorizationStatus = 2;  // Authorized by IP and DNS
        } // end else

        if(user.out.traceOn(8)){
           user.out.println("Authorization succeeded.");
        } // end if

        // Reset the ZUserData database list with the entries
        // from the authorization response packet.

        if(dbAuthorizationStatus > 0 ) {
            if(user.out.traceOn(8)){
               user.out.println("Reset the user's database list");
            } // end if

            // Both lists are rebuilt from the same access response so they agree. The status
            // records whether the name path or the IP/DNS path granted access.
            zUser.resetDbList( (Vector) accessClient.getDbList(),
                                       dbAuthorizationStatus     );
            Topics.resetDbList( user, (Vector) accessClient.getDbList()    );
            
        } // end if

        // Call the initialize routine.

        JavaPage ize = new initialize();
        // This runs on every successful path, before the availability check below reads the
        // database list through zUser.
        ize.runit(rMngr);

        // A database the session had selected that is no longer in the user's list sends the user
        // to the not-available page instead of the pending command.
        if((displayDbName != null && zUser.getZDb(displayDbName) == null) ||
           (dbname        != null && zUser.getZDb(dbname)        == null) ) {
            rMngr.makeNext("error/dbnotavailframe.html");

        } else {
            // If there is a command specified, then execute it now.
            String next = widgets.get("next");
            // An empty or missing next leaves the next page as initialize set it.
            if(next!=null && next.length() > 0){
                // next is removed before the raw widgets are appended, so the forwarded command
                // does not carry its own next again.
                rMngr.action.removeRawWidgetData("next");
                rMngr.makeNext( next + rMngr.action.getRawWidgets());
            } // end if
        } // end else

        user.out.println(8, methodName, "Exit method.");
    } // end runit()
  //====================================================================
}

/*
 * Handles a command that sets the lower limit on server instances for every server type, for one
 * named type, or for every type in a group, using the same flag parsing as the maximum command.
 * Each helper parses the limit with Integer.parseInt. It passes that limit, together with the
 * OpServe's HostMap, to ServerType.setMin on types taken from the ServerMap.
 */
package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.log.Log;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class Setmin implements Command {

    public Setmin() {
    }

    /**
     * Sets the minimum number of servers for the server type(s) specified in the command.
     * @param params String with a format like: '-t type number'.
     * <p>
     * <li>type - server type whose minimum is to be set.
     * <li>number - the minimum number of server instances to be maintained. 
     */
    public Object invoke(StringTokenizer params, OpServe theServer) throws Exception {
        Log.out.println(1, null, "invoke entered");

        int numTokens = params.countTokens();
        // One token means a bare minimum for every type, e.g. '2'. A lone flag such as '-t'
        // reaches setMinAll and fails in parseInt.
        if (numTokens < 1) {
            throw new Exception("Bad token count in Setmin");
        } else if (numTokens < 2) {
            setMinAll(params,theServer);
        } else {
            String cmdSpecifier = params.nextToken();
            if ("-a".equalsIgnoreCase(cmdSpecifier)) {
                setMinAll(params,theServer);
            } else if ("-t".equalsIgnoreCase(cmdSpecifier)) {
                setMinByType(params,theServer);
            } else if ("-g".equalsIgnoreCase(cmdSpecifier)) {
                setMinByGroup(params,theServer);
            } else {
                // An unrecognized first token becomes the whole input, so '3 x y' sets every
                // type's minimum to 3 and never reads 'x y'.
                params = new StringTokenizer(cmdSpecifier);
                setMinAll(params,theServer);
            }
        }
        Log.out.println(1, null, "invoke exited");
        return null;
    }

    private void setMinAll(StringTokenizer params, OpServe theServer) throws Exception {
        if (params.countTokens() < 1) {
            throw new Exception("Bad token count in setMinAll");
        }
        int min = Integer.parseInt(params.nextToken());
        ServerMap serverMap = theServer.getServerMap();
        Enumeration e = serverMap.getTypes();
        while (e.hasMoreElements()) {
            ServerType st = serverMap.getServerType((String)e.nextElement());
            // The host map is fetched again for each type and handed to setMin along with the
            // shared minimum.
            st.setMin(min, theServer.getHostMap());
        }
    }

    private void setMinByType(StringTokenizer params, OpServe theServer) throws Exception {
        if (params.countTokens() < 2) {
            throw new Exception("Bad token count in setMinByType");
        }
        String type = params.nextToken();
        ServerMap serverMap = theServer.getServerMap();
        ServerType st = serverMap.getServerType(type);
        // Parsed only after the type lookup; a non-numeric value throws NumberFormatException and
        // setMin is not called.
        int min = Integer.parseInt(params.nextToken());
        st.setMin(min, theServer.getHostMap());
    }

    private void setMinByGroup(StringTokenizer params, OpServe theServer) throws Exception {
        if (params.countTokens() < 2) {
            throw new Exception("Bad token count in setMinByGroup");
        }
        String group = params.nextToken();
        Vector theTypes = new Vector();
        ServerMap serverMap = theServer.getServerMap();
        serverMap.findServerTypes(group,theTypes);
        // An empty group result leaves theTypes empty, so the loop runs zero times. A bad number
        // throws here, before any type is touched.
        int min = Integer.parseInt(params.nextToken());
        int numTypes = theTypes.size();
        for(int i=0; i< numTypes; i++) {
            ServerType st = serverMap.getServerType((String)theTypes.elementAt(i));
            st.setMin(min, theServer.getHostMap());
        }
    }
}

package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.log.Log;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Command that starts servers of one type or of every type in a group.
 */
public class Start implements Command {

    public Start() {
    }

    /**
     * Start server(s) specified in the command.
     * @param params String with a format like: 'type', '-t type' or '-g key'
     * <p><li> type - type of server to be started
     * <li> -t - specifies target servers by type
     * <li> -g - specifies target servers by group
     * <li> key - group of server domains to be targeted
     * <p> 
     */

    public Object invoke(StringTokenizer params, OpServe theServer) throws Exception {
        Log.out.println(1, null, "invoke entered");

        int numTokens = params.countTokens();
        if (numTokens < 1) {
            throw new Exception("Bad token count in start");
        } else if (numTokens < 2) {
            // A lone token is the server type.
            startByType(params,theServer);
        } else {
            String flag = params.nextToken();
            if ("-t".equalsIgnoreCase(flag)) {
                startByType(params,theServer);
            } else if ("-g".equalsIgnoreCase(flag)) {
                startByGroup(params,theServer);
            } else {
                // With two or more tokens the first must be -t or -g, so a type followed by
                // anything else is rejected.
                throw new Exception("Unknown flag in start");
            }
        }
        Log.out.println(1, null, "invoke exited");
        return null;
    }

    private void startByType(StringTokenizer params, OpServe theServer) throws Exception {
        if (params.countTokens() < 1) {
            throw new Exception("Bad token count in startByType");
        } 
        ServerMap serverMap = theServer.getServerMap();
        HostMap hostMap = theServer.getHostMap();
        // Tokens after the type are ignored.
        String serverType = params.nextToken();
        serverMap.startServer(serverType, hostMap);
    }

    private void startByGroup(StringTokenizer params, OpServe theServer) throws Exception {
        if (params.countTokens() < 1) {
            throw new Exception("Bad token count in startByGroup");
        }
        String group = params.nextToken();
        Vector theTypes = new Vector();
        ServerMap serverMap = theServer.getServerMap();
        HostMap hostMap = theServer.getHostMap();
        // One startServer call per type found. A group with no types starts nothing.
        serverMap.findServerTypes(group, theTypes);
        int numTypes =theTypes.size();
        for (int i=0;i<numTypes; i++) {
            String type = (String)theTypes.elementAt(i);
            serverMap.startServer(type, hostMap);
        }
    }

}

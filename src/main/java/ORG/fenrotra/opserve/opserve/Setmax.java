/*
 * Handles a command that changes the upper limit on server instances for every server type, for
 * one named type, or for every type in a group. invoke reads an optional flag and hands the
 * remaining tokens to one helper. That helper parses the limit with Integer.parseInt and calls
 * setMax on each ServerType taken from the OpServe's ServerMap.
 */
package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.log.Log;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class Setmax implements Command {

    public Setmax() {
    }

    /**
     * Sets the maximum number of servers for the server type(s) specified in the command.
     * @param params String with a format like: '-t type number'.
     * <p>
     * <li>type - server type whose maximum is to be set.
     * <li>number - the absolute maximum number of server instances of that type. 
     */
    public Object invoke(StringTokenizer params, OpServe theServer) throws Exception {
        Log.out.println(1, null, "invoke entered");

        int numTokens = params.countTokens();
        // A single token is taken as the bare limit, so '7' sets every type to 7. A lone '-a' also
        // lands here and fails in parseInt with a NumberFormatException.
        if (numTokens < 1) {
            throw new Exception("Bad token count in Setmax");
        } else if (numTokens < 2) {
            setMaxAll(params, theServer);
        } else {
            String cmdSpecifier = params.nextToken();
            if ("-a".equalsIgnoreCase(cmdSpecifier)) {
                setMaxAll(params, theServer);
            } else if ("-t".equalsIgnoreCase(cmdSpecifier)) {
                setMaxByType(params, theServer);
            } else if ("-g".equalsIgnoreCase(cmdSpecifier)) {
                setMaxByGroup(params, theServer);
            } else {
                // An unknown first token is reparsed on its own as the limit, so '9 foo' sets
                // every type to 9 and the tokens after it are never read.
                params = new StringTokenizer(cmdSpecifier);
                setMaxAll(params, theServer);
            }
        }
        Log.out.println(1, null, "invoke exited");
        return null;
    }

    private void setMaxAll(StringTokenizer params, OpServe theServer) throws Exception {
        if (params.countTokens() < 1) {
            throw new Exception("Bad token count in setMaxAll");
        }
        // The limit is parsed before the loop, so a non-numeric value throws before any type is
        // changed.
        int max = Integer.parseInt(params.nextToken());
        ServerMap serverMap = theServer.getServerMap();
        Enumeration e = serverMap.getTypes();
        while (e.hasMoreElements()) {
            ServerType st = serverMap.getServerType((String)e.nextElement());
            st.setMax(max);
        }
    }

    private void setMaxByType(StringTokenizer params, OpServe theServer) throws Exception {
        if (params.countTokens() < 2) {
            throw new Exception("Bad token count in setMaxByType");
        }
        String type = params.nextToken();
        ServerMap serverMap = theServer.getServerMap();
        ServerType st = serverMap.getServerType(type);
        int max = Integer.parseInt(params.nextToken());
        st.setMax(max);
    }

    private void setMaxByGroup(StringTokenizer params, OpServe theServer) throws Exception {
        if (params.countTokens() < 2) {
            throw new Exception("Bad token count in setMaxByGroup");
        }
        String group = params.nextToken();
        Vector theTypes = new Vector();
        ServerMap serverMap = theServer.getServerMap();
        // findServerTypes fills theTypes with the group's type names; if it adds none, the loop
        // does nothing and no error is raised.
        serverMap.findServerTypes(group,theTypes);
        // Parsed after the lookup but before the loop, so a bad number leaves every type in the
        // group unchanged.
        int max = Integer.parseInt(params.nextToken());
        int numTypes = theTypes.size();
        for(int i=0; i< numTypes; i++) {
            ServerType st = serverMap.getServerType((String)theTypes.elementAt(i));
            st.setMax(max);
        }
    }
}

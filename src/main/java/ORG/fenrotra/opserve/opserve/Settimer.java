package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.log.Log;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Command that sets a named timer period on running servers, chosen as all, by type, by group or
 * by host:port.
 */
public class Settimer implements Command {

    public Settimer() {
    }

    /**
     * Sets a timer in the server(s) specified in the command.
     * @param params String with a format like: 'time timer' or
     * '-(a|t|g|s) [key] time timer'.
     * <p>
     * <li> time - the timer period
     * <li> timer - name of the timer to set
     * <li> -a - targets all servers
     * <li> -t - specifies target servers by type
     * <li> key - type of server to be targeted
     * <li> -g - specifies target servers by group
     * <li> key - group of server domains to be targeted
     * <li> -s - specifies target server by its host name and port number
     * <li> key - a hostname and port number of a server (host:port)
     */
    public Object invoke(StringTokenizer params, OpServe theServer) throws Exception {
        Log.out.println(1, null, "invoke entered");

        int numTokens = params.countTokens();
        // Needs at least the period and the timer name. Exactly two tokens target all servers.
        if (numTokens < 2) {
            throw new Exception("Bad token count in Settimer");
        } else if (numTokens < 3) {
            setTimerAll(params, theServer);
        } else {
            String cmdSpecifier = params.nextToken();
            if ("-a".equalsIgnoreCase(cmdSpecifier)) {
                setTimerAll(params, theServer);
            } else if ("-t".equalsIgnoreCase(cmdSpecifier)) {
                setTimerByType(params, theServer);
            } else if ("-g".equalsIgnoreCase(cmdSpecifier)) {
                setTimerByGroup(params, theServer);
            } else if ("-s".equalsIgnoreCase(cmdSpecifier)) {
                setTimerByServer(params, theServer);
            } else {
                // Unlike Setmax, an unknown flag here is rejected rather than read as a value.
                throw new Exception("Unrecognized token in Settimer");
            }
        }
        Log.out.println(1, null, "invoke exited");
        return null;
    }

    private void setTimerAll(StringTokenizer params, OpServe theServer) throws Exception {
        ServerMap serverMap = theServer.getServerMap();
        Vector servers = new Vector();
        // All search criteria are left empty (null or 0).
        serverMap.findServers(null,null,0,null,servers);
        setTimer(servers,params, theServer);
    }

    private void setTimerByType(StringTokenizer params, OpServe theServer) throws Exception {
        if (params.countTokens() < 1) {
            throw new Exception("Bad token count in setTimerByType");
        }
        String type = params.nextToken();
        Vector servers = new Vector();
        ServerMap serverMap = theServer.getServerMap();
        serverMap.findServers(type,null,0,null,servers);
        setTimer(servers,params, theServer);
    }

    private void setTimerByGroup(StringTokenizer params, OpServe theServer) throws Exception {
        if (params.countTokens() < 1) {
            throw new Exception("Bad token count in setTimerByGroup");
        }
        String group = params.nextToken();
        Vector servers = new Vector();
        ServerMap serverMap = theServer.getServerMap();
        serverMap.findServers(null,null,0,group,servers);
        setTimer(servers,params,theServer);
    }

    private void setTimerByServer(StringTokenizer params, OpServe theServer) throws Exception {
        // Counted with the default whitespace delimiters, where "host:port" is still one token.
        if (params.countTokens() < 1) {
            throw new Exception("Bad token count in setTimerByServer");
        }
        // Switching delimiters to ":" returns the text up to the colon, including the space before
        // it, hence the trim. The new delimiters persist.
        String host = params.nextToken(":").trim();
        // From here on the delimiters are ": ". So "-s host:8080 60 idle" gives host "host", port
        // 8080, then "60" and "idle".
        int port = Integer.parseInt(params.nextToken(": "));
        Vector servers = new Vector();
        ServerMap serverMap = theServer.getServerMap();
        serverMap.findServers(null,host,port,null,servers);
        setTimer(servers,params,theServer);
    }

    private void setTimer(Vector servers, StringTokenizer params, OpServe theServer) throws Exception {
        // Checked only after the target key is consumed. For example, "-t type 60" reaches here
        // with one token left and throws.
        if (params.countTokens() < 2) {
            throw new Exception("Bad token count in setTimer");
        }
        // Any tokens after the timer name are ignored.
        long sec = Long.parseLong(params.nextToken());
        String whichTimer = params.nextToken();
        int numServers = servers.size();
        for(int i=0; i<numServers; i++) {
            SiteSearchServer ssServer = (SiteSearchServer)servers.elementAt(i);
            ssServer.setTimer(sec,whichTimer);
        } 
    }
}

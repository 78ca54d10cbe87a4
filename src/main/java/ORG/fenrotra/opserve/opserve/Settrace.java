package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.log.Log;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Command that sets the combined trace level for a named log on servers chosen as all, by type, by
 * group or by host:port.
 */
public class Settrace implements Command {

    public Settrace() {
    }

    /**
     * Sets the trace level in the server(s) specified in the command for the given server log.
     * @param params String with a format like: 'level[+level...] log' or
     * '-(a|t|g|s) [key] level[+level...] log'.
     * <p><li> level - trace levels parsed by Log.parseTraceLevel; all given levels are combined.
     * <li> log - name of the server log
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
        if (numTokens < 1) {
            throw new Exception("Bad token count in Settrace");
        } else if (numTokens < 2) {
            // A lone token reaches setTrace, which rejects it for lacking the log name.
            setTraceAll(params,theServer);
        } else {
            String cmdSpecifier = params.nextToken();
            if ("-a".equalsIgnoreCase(cmdSpecifier)) {
                setTraceAll(params,theServer);
            } else if ("-t".equalsIgnoreCase(cmdSpecifier)) {
                setTraceByType(params,theServer);
            } else if ("-g".equalsIgnoreCase(cmdSpecifier)) {
                setTraceByGroup(params,theServer);
            } else if ("-s".equalsIgnoreCase(cmdSpecifier)) {
                setTraceByServer(params,theServer);
            } else if (!cmdSpecifier.startsWith("-")) {
                // The plain form: the first token is a level, so all servers are targeted.
                StringBuffer plain = new StringBuffer(cmdSpecifier);
                while (params.hasMoreTokens()) {
                    plain.append(' ').append(params.nextToken());
                }
                setTraceAll(new StringTokenizer(plain.toString()),theServer);
            } else {
                // Unknown flags are rejected, not read as a level.
                throw new Exception("Unrecognized token in Settrace");
            }
        }
        Log.out.println(1, null, "invoke exited");
        return null;
    }

    private void setTraceAll(StringTokenizer params, OpServe theServer) throws Exception {
        ServerMap serverMap = theServer.getServerMap();
        Vector servers = new Vector();
        serverMap.findServers(null,null,0,null,servers);
        setTrace(servers,params,theServer);
    }

    private void setTraceByType(StringTokenizer params, OpServe theServer) throws Exception {
        if (params.countTokens() < 1) {
            throw new Exception("Bad token count in setTraceByType");
        }
        String type = params.nextToken();
        Log.out.println(null,"type: "+type);
        Vector servers = new Vector();
        ServerMap serverMap = theServer.getServerMap();
        serverMap.findServers(type,null,0,null,servers);
        setTrace(servers,params,theServer);
    }

    private void setTraceByGroup(StringTokenizer params, OpServe theServer) throws Exception {
        if (params.countTokens() < 1) {
            throw new Exception("Bad token count in setTraceByGroup");
        }
        String group = params.nextToken();
        Vector servers = new Vector();
        ServerMap serverMap = theServer.getServerMap();
        serverMap.findServers(null,null,0,group,servers);
        setTrace(servers,params,theServer);
    }

    private void setTraceByServer(StringTokenizer params, OpServe theServer) throws Exception {
        if (params.countTokens() < 1) {
            throw new Exception("Bad token count in setTraceByServer");
        }
        // The ":" delimiter returns the host with its leading space, hence the trim. The
        // delimiters stay changed afterwards.
        String host = params.nextToken(":").trim();
        // The delimiters stay ": " until getTraceLevel switches them to " +".
        int port = Integer.parseInt(params.nextToken(": "));
        Vector servers = new Vector();
        ServerMap serverMap = theServer.getServerMap();
        serverMap.findServers(null,host,port,null,servers);
        setTrace(servers,params,theServer);
    }

    private void setTrace(Vector servers, StringTokenizer params, OpServe theServer) throws Exception {
        // Counted with the tokenizer's current delimiters, so "a+b log" counts as two tokens here.
        int numTokens = params.countTokens();
        if (numTokens < 1) {
           throw new Exception("trace level and server log not specified");
        } else if (numTokens < 2) {
           throw new Exception("server log not specified");
        }
        // Must run before the log name is read, because it consumes every token except the last.
        int traceLevel = getTraceLevel(params);
        String whichLog = params.nextToken();
        int numServers = servers.size();
        for (int i=0; i < numServers; i++) {
            SiteSearchServer ssServer = (SiteSearchServer)servers.elementAt(i);
            // Every target gets the same combined level. An empty server list sends nothing.
            ssServer.setTraceLevel(traceLevel,whichLog);
        }
    }

    private int getTraceLevel(StringTokenizer params) throws Exception {
        int traceLevel = 0;
        int i = 0;
        // the last token is the log name, everything before it is a trace level
        while(params.countTokens() > 1) {
            // The " +" delimiters split combined levels. "a+b log" yields "a", then "b", and
            // leaves "log". The delimiters stay " +" for reading the log name.
            String traceParam = params.nextToken(" +").trim();
            // Levels are OR'd onto 0, so repeating a level adds nothing.
            traceLevel |= Log.parseTraceLevel(traceParam);
            i = i+1;
        }
        return traceLevel;
    }

}

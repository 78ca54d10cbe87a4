/*
 * Represents one managed remote server by its latest ServerState and drives it with operation
 * requests. Each public operation builds a BER-encoded directory holding the method name and
 * optional parameters, then sends it to the state's host and operation port. Request-reply calls
 * replace the state with one parsed from the reply. Every state change writes a comma separated
 * line to StatsLog. When a server can't be reached, its entry is removed through the Starter and
 * the caller gets an IOException.
 */
package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.ber.BerConnect;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.log.StatsLog;
import ORG.fenrotra.opserve.opsmanager.OpsManager;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SiteSearchServer {
    private static final boolean DEBUG = false;

    // stop types
    public static  final int STOP_GRACEFULLY = 0x00000000;
    /**
     * stop compares only with STOP_GRACEFULLY, so this value and any other, FORCE_POLL included,
     * take the immediate path.
     */
    public static  final int STOP_IMMEDIATELY = 0x00000001;
    public static  final int FORCE_POLL = 0x80000000;

    // request attribute identifiers
    public static final int OP_REQUEST = 0;
    public static final int OP_MESSAGE = 100;
    public static final int LOG_ID = 300;
    public static final int TRACE_LEVEL = 400;
    public static final int TIMERID = 500;
    public static final int TIMER_PERIOD = 600;

    private static final String nL = System.getProperty("line.separator");

    /**
     * Read timeout passed to the connection when a reply is expected from the server.
    **/
    private static final int READ_TIMEOUT = 120;

    private ServerState state;
    private long lastUpdate;
    private Starter starter;

    public SiteSearchServer(ServerState theState,Starter s) throws Exception{
	// setState runs before starter is assigned; this works because setState only stores and logs
	// the state and never touches starter.
	setState(theState);

        starter = s;
    }
    public ServerState getState() { return state; }

    /**
     * The field is assigned before logging, and any failure while building or writing the stats
     * line is printed and swallowed, so the new state always stands. The line reads
     * date,time,type,host,serverPort,responseTime,transRate,loadFactor,sessions,threads,file
     * descriptors,used memory,total memory,clients,status. Fresh SimpleDateFormat instances on
     * each call keep formatters unshared across threads.
     */
    public void setState(ServerState newState) {
        state = newState;

        // write a comma separated stats line for the new state
        try {
            // One Date supplies both the date and the time fields, so they describe the same
            // instant.
            Date dateString = new Date();
            SimpleDateFormat date1 = new SimpleDateFormat("MM/dd/yyyy");
            date1.setTimeZone(TimeZone.getDefault());
            String dateNow = date1.format(dateString);
            SimpleDateFormat time1 = new SimpleDateFormat("HH:mm:ss");
            time1.setTimeZone(TimeZone.getDefault());
            String timeNow = time1.format(dateString);
            StringBuffer s = new StringBuffer();

            s.append(dateNow).append("");
            s.append(",");
            s.append(timeNow).append("").append(",");
            s.append(state.serverType).append(",");
            s.append(state.hostname).append(",");
            s.append(state.serverPort).append(",");
            s.append(state.responseTime).append(",");
            s.append(state.transRate).append(",");
            s.append(state.loadFactor).append(",");
            s.append(state.numSessions).append(",");
            s.append(state.numThreads).append(",");
            s.append(state.numOpenFileDesc).append(",");
            s.append(state.usedMemory).append(",");
            s.append(state.totalMemory).append(",");
            s.append(state.numConnectedClients).append(",");
            // Any status other than ACTIVE is written as Quiesced.
            if (state.status == ServerState.ACTIVE) {
                s.append("Active");
            } else {
                s.append("Quiesced");
            }

            StatsLog.out.println(s.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one line 'hostID,hostname,serverPort,opPort,load' to loadFile. For example, ID 3 on
     * host alpha with ports 2100 and 2101 and load 57 gives '3,alpha,2100,2101,57'. The load is
     * written as 0 when sessionsExceeded is true or the server is quiesced. A write failure is
     * printed and then rethrown.
     */
    public void writeLoadTo(FileWriter loadFile, HostMap hostMap, boolean sessionsExceeded) throws java.io.IOException {
        String id = hostMap.getHostID(state.hostname);        
        String loadStr = 
            id+","+state.hostname+","+
            state.serverPort+","+state.opPort+",";
        if (sessionsExceeded || state.status == ServerState.QUIESCED)
            loadStr += "0";
        else
            loadStr += state.loadFactor;
        try {
            loadFile.write(loadStr+System.getProperty("line.separator"));
        } catch(java.io.IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Removal is delegated to the Starter, keyed by the current state.
     */
    public void delete(){ starter.deleteServer(state); }

    public void poll(int pollPeriod) throws IOException {
        doRequest("poll",null);

        // The state string is logged only when trace level 64 is on; by this point doRequest has
        // already refreshed state from the reply.
        if (Log.out.traceOn(64))
             Log.out.println("SiteSearchServer.poll",state.toString()); 
    }

    public void quiesce() throws IOException { doRequest("quiesce",null); }

    public void activate() throws IOException { doRequest("activate",null); }

    public void stop(int stopType) throws IOException {
        if (stopType == SiteSearchServer.STOP_GRACEFULLY) {
            Log.out.println("");
            Log.out.println("SiteSearchServer.stop",
                state.serverType+" stopping gracefully");
            Log.out.println("Host      : "+state.hostname);
            Log.out.println("Port      : "+state.serverPort);
            Log.out.println("LoadFactor: "+state.loadFactor);
            // sendRequest reads no reply, so a stop does not refresh the stored state.
            sendRequest("stop_graceful",null);
        } else {
            Log.out.println("");
            Log.out.println(state.serverType+" stopping immediately");
            Log.out.println("Host: "+state.hostname);
            Log.out.println("Port: "+state.serverPort);
            sendRequest("stop_immediate",null);
        }
    }

    public void update(String command) throws IOException {
        // The command string travels in a PARMS subdirectory under COMMAND_STRING.
        DataDir parms = new DataDir(OpsManager.PARMS, (byte) 1);
        parms.daddChar(OpsManager.COMMAND_STRING,(byte)0,command);
        doRequest("udpate",parms);
    }

    public void flushLog(String whichLog) throws IOException {
        DataDir parms = new DataDir(OpsManager.PARMS, (byte) 1);
        parms.daddChar(OpsManager.LOG_TYPE,(byte)0,whichLog);
        doRequest("flushlog",parms);
    }

    public void flushStats() throws IOException {
        doRequest("flushstats",null);
    }

    public void setTraceLevel(int traceLevel, String whichLog) throws IOException {
        DataDir parms = new DataDir(OpsManager.PARMS, (byte) 1);
        parms.daddChar(OpsManager.LOG_TYPE,(byte)0,whichLog);
        parms.daddNum(OpsManager.TRACE_LEVEL,(byte)0,traceLevel);
        doRequest("settracelevel",parms);
    }

    public void setTimer(long sec, String whichTimer) throws IOException {
        DataDir parms = new DataDir(OpsManager.PARMS, (byte) 1);
        parms.daddChar(OpsManager.TIMER_TYPE,(byte)0,whichTimer);
        // The period is narrowed to int, so it arrives unchanged only when it fits in an int.
        parms.daddNum(OpsManager.TIMER_VALUE,(byte)0,(int)sec);
        doRequest("settimer",parms);
    }

    public void houseKeeping() throws IOException {
        doRequest("housekeeping",null);
    }

    // sends a request and updates the state from the reply; drops the server if it can't be reached
    private void doRequest(String msg, DataDir parms) throws IOException {
        BerString request = makeBerRequest(msg, parms);
        BerConnect connection = null;
        try {
            // READ_TIMEOUT goes to the connection here because doRequest waits for the reply,
            // unlike sendRequest.
            connection = new BerConnect(state.hostname, state.opPort, READ_TIMEOUT);
            BerString result = connection.doRequest(request,true);
            DataDir resultDir = new DataDir(result);
            // This local shadows the field; setState is what stores it in the field and writes the
            // stats line.
            ServerState state = new ServerState(resultDir); 
            setState(state);
        } catch (java.io.InterruptedIOException e) {
            throw new IOException();
        } catch (Exception e) {
            Log.out.println("SiteSearchServer.doRequest","No Server Connection - "+
                             "Removing Server Info from OpServe"+nL+ "Server type: "+
                              state.serverType+nL+ "Hostname   : "+state.hostname+
                              nL+ "Server port: "+state.serverPort+nL);
            delete();
            throw new IOException();
        } finally {
             // Closed on every path, success or failure, once the constructor has succeeded.
             if (connection != null) connection.close();
        }
    }

    // sends a request without waiting for a reply
    private void sendRequest(String msg, DataDir parms) throws IOException {
        BerString request = makeBerRequest(msg, parms);
        BerConnect connection = null;
        try {
            // No read timeout is given, since only a send is done.
            connection = new BerConnect(state.hostname, state.opPort);
            connection.sendRequest(request);
        } catch (java.io.InterruptedIOException e) {
            throw new IOException();
        } catch (Exception e) {
            Log.out.println("SiteSearchServer.sendRequest","No Server Connection - "+
                             "Removing Server Info from OpServe"+nL+ "Server type: "+
                              state.serverType+nL+ "Hostname   : "+state.hostname+
                              nL+ "Server port: "+state.serverPort+nL);
            delete();
            throw new IOException();
        } finally {
             if (connection != null) connection.close();
        }
    }

    /**
     * The request is a root directory whose METHOD field names the operation, with the parameter
     * directory nested in it when one is given.
     */
    private BerString makeBerRequest(String msg, DataDir parms) {
        DataDir dir= new DataDir(OpsManager.ROOT, (byte) 1);
        dir.daddChar(OpsManager.METHOD,(byte)0,msg);
        if (parms != null) dir.daddDir(parms);
        return new BerString(dir);
    }
}

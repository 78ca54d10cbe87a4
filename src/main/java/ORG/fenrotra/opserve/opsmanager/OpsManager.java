/*
 * Runs the local side of the ops protocol for a server process: init reads settings, opens a
 * listening socket and builds a shared ServerState, and register, unRegister and updateStatus push
 * that state to OpServe. run, started by listenForOpsCommands, accepts operator commands from
 * hosts in the host map. Each command is a BER tree whose ROOT holds a METHOD tag and optional
 * PARMS. dispatchMethod routes it to an op* method, which calls an overridable hook, recomputes
 * the load band and returns the state as the reply. The application feeds counters through the
 * setter methods, and loadFactor folds them into one band. init must run before register or start,
 * because both depend on the state, host map and socket it creates.
 */
package ORG.fenrotra.opserve.opsmanager;

import ORG.fenrotra.ber.BerConnect;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.ops.OpsClient;
import ORG.fenrotra.ops.ServerLocation;
import ORG.fenrotra.opserve.opserve.HostMap;
import ORG.fenrotra.opserve.opserve.OpRequestThread;
import ORG.fenrotra.opserve.opserve.ServerState;
import ORG.fenrotra.util.IniFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

/**
 * OpsManager implements the OpsClient interface.  It does all of the local work
 * required to support operations/opserve.  An application wishing to participate
 * in op can extend this class and implement a few callback methods.
 * If this class is not suitable, use this as an example to make your own.
 *
 */
public class OpsManager extends Thread implements OpsClient {
    //ops protocol field ids
	public final static int ROOT 			= 1000;
    /**
     * Field ids for the direct children of a ROOT (1000) request: METHOD carries one of the method
     * tags below and PARMS wraps that method's parameters, such as LOG_TYPE or TIMER_VALUE.
     */
    public final static int METHOD 			= 1100;
    public final static int PARMS          = 1200;
    public final static int LOG_TYPE        = 1210;
    public final static int TRACE_LEVEL 	= 1220;
    public final static int TIMER_TYPE 		= 1230;
    public final static int TIMER_VALUE 	= 1240;
    public final static int COMMAND_STRING 	= 1250;


    //method tags
    public final static String ACTIVATE      = "activate";
    public final static String FLUSHLOG 	= "flushlog";
    public final static String FLUSHSTATS 	= "flushstats";
    public final static String HOUSEKEEPING = "housekeeping";
    public final static String POLL          = "poll";
    public final static String QUIESCE       = "quiesce";
    public final static String SETTIMER 	= "settimer";
    public final static String SETTRACELEVEL = "settracelevel";
    public final static String STOP_GRACEFULLY   = "stop_graceful";
    public final static String STOP_IMMEDIATELY  = "stop_immediate";
    public final static String UPDATE 		= "udpate";

    //for use with setLogLevel (logType)
    public final static String SERVER_LOG = "ServerLog";
    public final static String USER_LOG = "UserLog";

    //for use with setTimer(msecs, timerType)
    public final static String SESSION_TIMER = "SessionTimer";
    public final static String THREAD_TIMER = "ThreadTimer";
    public final static String LOGGING_TIMER = "LogTimer";
    public final static String HOUSEKEEPING_TIMER = "HousekeepingTimer";

    /**
     * Reported to OpServe as state.version in every state snapshot.
     */
    final static String VERSION = "4.0";

    /**
     * Static, so every instance reads and updates the same state object that init replaces.
     */
    protected static ServerState state;
    
	private String loadDir;
    /**
     * Ring of the last five used-memory samples in KB; loadFactor averages them to smooth single
     * spikes.
     */
    private long memLevels[] = new long[5];
    private int currMemLevel;
    /**
     * Ring of the last twenty response times in ms, shared by all instances; currRespTime is the
     * next slot to write.
     */
    private static int respTimes[] = new int[20];
    private static int currRespTime;
    /**
     * Ring of the last twenty transaction timestamps in ms; a zero slot means it has never been
     * written.
     */
    private static long transTimes[] = new long[20];
    private static int currTransTime;

    private BerConnect opConn;
    private ServerSocket opSocket;
    private static HostMap hMap;
    private String opsConfigDir;
    
    private String hostId;
    private Vector activeSessions = new Vector(5); // used to determine when number of sessions goes to zero
		
	/**
	 * Serves one operator connection at a time: read a whole request, dispatch it, write the reply
	 * if there is one, then close the socket.
	 */
	public void run(){
		try {
			while (true){
				// Blocks until an operator connects; this is the only point where the loop waits
				// for input.
				Socket sock = opSocket.accept();
				DataOutputStream dout = null;
				// A host missing from the map makes the loop continue, but the finally block below
				// still runs, so that socket is closed before the next accept.
				try {
					// Ops commands are taken only from the hosts of the host map.
					if (hMap.resolveIP(sock.getInetAddress().getHostAddress()) == null) continue;
					// Potential blocking in dispatch method.  This method
					// may hang the thread you created to call register().
					// If ops is hung up calling something that nobody can interrupt or kill,
					// better not do it in a thread that nobody is listening to.
					synchronized (this){
						// synchronized(this) shares the monitor of register, unRegister,
						// updateStatus, alert and setServerPort, so an operator command never
						// interleaves with an outgoing OpServe message.
						BerString msg = new BerString(sock.getInputStream());
						// Consume incoming byte stream, whether we understand the
						// content or not.
						BerString response = dispatchMethod(msg);
						// A null response, from a non-ROOT message or stop_immediate, writes
						// nothing, and the client just sees the socket close.
						if (response != null){
							// We actually understood the request, so send back response.
							dout = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
							dout.write(response.record());
						}
					}
				}
				catch(Exception e){
					Log.out.println("OpsManager.run(): Exception thrown calling dispatchMethod().");
                    e.printStackTrace();
				}
				finally {
					// Closing dout flushes the buffered reply. Each close has its own try, so a
					// failure in one still lets the socket close.
					try { if (dout != null) dout.close(); }
					catch(Exception e){
						Log.out.println("OpsManager.run(): Exception thrown in finally clause.");
                        e.printStackTrace();
					}
					try { sock.close(); }
					catch(Exception e){
						Log.out.println("OpsManager.run(): Exception thrown in finally clause.");
                        e.printStackTrace();
					}
				}
			}
		}
		catch (Exception e){
			// Only a failure outside the per-connection try, such as accept throwing, gets here,
			// and it ends the listening thread.
			Log.out.println("OpsManager.run(): Exception thrown at end of run().");
            e.printStackTrace();
		}
	}
	/**
	 * Static, so it returns the map built by the latest init, whichever instance ran it.
	 */
	public static HostMap getHostMap(){
		return hMap;
	}
	/**
	 * Decodes one request and builds the reply. An unknown or missing method, stop_graceful, or
	 * any exception ends with a fresh state snapshot. Only a non-ROOT root returns null, and
	 * stop_immediate exits the process.
	 */
	private BerString dispatchMethod(BerString msg){
		try{
			DataDir dir = new DataDir(msg);
            if (Log.out != null && Log.out.traceOn(8)){
                Log.out.println("OpsManager.dispatchMethod", "command: ");
                Log.out.println(dir);
            }
            if (dir.fldid() != ROOT) return null;

            String method = null;
            DataDir parms = null;
            // Scans only the direct children of ROOT. When METHOD or PARMS repeats, the last
            // occurrence wins.
            for (DataDir subdir = dir.child(); subdir != null; subdir = subdir.next()){
            	switch (subdir.fldid()){
                    case METHOD: method = subdir.dgetChar(); break;
                    case PARMS: parms = subdir; break;
            	}
            }
            
            DataDir resultDir = null;
            // The constant is on the left of each equals, so a missing METHOD (null) falls past
            // every branch to the default state reply.
            if (ACTIVATE.equals(method))              resultDir = opActivate();
            else if (FLUSHLOG.equals(method))        resultDir = opFlushLog(parms);
            else if (FLUSHSTATS.equals(method))      resultDir = opFlushStats();
            else if (HOUSEKEEPING.equals(method))	   resultDir = opHouseKeeping();
            else if (POLL.equals(method))             resultDir = opPoll();
            else if (QUIESCE.equals(method))          resultDir = opQuiesce();
            else if (SETTIMER.equals(method))	   resultDir = opSetTimer(parms);
            else if (SETTRACELEVEL.equals(method)) resultDir = opSetTraceLevel(parms);
            else if (STOP_IMMEDIATELY.equals(method)) { opStopNow(); return null; }
            else if (STOP_GRACEFULLY.equals(method)) opStopLater();
            else if (UPDATE.equals(method))           resultDir = opUpdate(parms);
            
            // For stop_graceful, resultDir is still null here, so the state snapshot built at the
            // end becomes the reply.
            if (resultDir!=null)
            	return new BerString(resultDir);
 		}
		catch(Exception e){
			Log.out.println("Exception thrown from dispatch Method in OPS:");
            e.printStackTrace();
		}
		return new BerString(state.toDataDir());
	}
	/**
	 * Refreshes load, then tells OpServe the port clients use and stores the host id it returns.
	 * The reply must be an OP_ROOT whose first child is HOST_ID. Otherwise an Exception is thrown,
	 * and hostId keeps the value init took from the host map.
	 */
	public synchronized void register(int serverPort) throws Exception{
		state.serverPort = serverPort;
		loadFactor();
		DataDir msgdir = new DataDir(OpRequestThread.OP_ROOT, (byte)1);
		msgdir.daddChar(OpRequestThread.OP_METHOD, (byte)2, "register");
		msgdir.daddDir(state.toDataDir());
		DataDir response = sendAndReceive(msgdir);
		if (response.fldid() != OpRequestThread.OP_ROOT)
			throw new Exception("Malformed response from OpServe");
		DataDir subDir = response.child();
		if (subDir.fldid() != OpRequestThread.HOST_ID)
			throw new Exception("Malformed response from OpServe");
		hostId = subDir.dgetChar();
	}

    public void init(IniFile ini) throws Exception{
    	opsConfigDir = ini.getValue("Operations","OpsConfigDir");
    	// A trailing separator is added once if missing; for example, "conf" becomes "conf/" on
    	// Unix-like systems.
    	if ((opsConfigDir != null) && !opsConfigDir.endsWith(File.separator))
    		opsConfigDir = opsConfigDir+ File.separator;
    	
    	hMap = new HostMap(ini);
        setLoadDir(ini);
        // This is hostId's starting value; a successful register replaces it with the id OpServe
        // assigns.
        hostId = hMap.getHostID(hMap.getLocalHostName());
        
        state = new ServerState();
        state.version = VERSION;
        state.serverType = ini.getValue("Operations", "ServerType");

        // Any lookup failure is swallowed and the name falls back to localhost. That name is also
        // the ini section the thresholds are read from.
        try{ state.hostname = hMap.getLocalHostName(); }catch(Exception e){}
        if (state.hostname == null) state.hostname = "localhost";

        String s = ini.getValue("SessionTrace", "traceLevel", "TRACE_NONE");
        state.userTraceLevel = Log.parseTraceLevel(s);
        s = ini.getValue("ServerTrace", "traceLevel", "TRACE_NONE");
        state.serverTraceLevel = Log.parseTraceLevel(s);

        state.opPort = ini.getIntValue("Operations", "Port", 0);
		opSocket = new ServerSocket(state.opPort);
        state.opPort = opSocket.getLocalPort(); // in case state.opPort was zero to automatically create an ephemeral port
        
        // Must come after state.hostname is set, because each threshold is read from the ini
        // section named by that host.
        setThresholds(ini);
        
        // Every slot of the five-sample ring is seeded with the current used KB, so early averages
        // reflect real usage rather than zeros. currMemLevel ends at 5, and the first loadFactor
        // wraps it to slot 1.
        Runtime rt = Runtime.getRuntime();
        state.totalMemory = (int)(rt.totalMemory()/1024);
        memLevels[0] = (state.totalMemory - (int) (rt.freeMemory()/1024));
        currMemLevel = 1;
        while (currMemLevel < memLevels.length) {
            memLevels[currMemLevel] = memLevels[0];
            currMemLevel++;
        }
        // Set up base interval (see OpsManager.checkForSystemGC() for details)
        idleActiveGCTimer = ini.getIntValue("Timers", "idleGCTimer",-1);
    }
    /**
     * Starts run on this thread object. Call it only once, because Thread.start throws on a second
     * call.
     */
    public void listenForOpsCommands(){
    	start();
    }
    public String getHostID(){
    	return hostId;
    }
    /**
     * Sends an unregister message carrying the current state and reads no reply.
     */
    public synchronized void unRegister() throws Exception{
    	DataDir msg = new DataDir(OpRequestThread.OP_ROOT, (byte)1);
		msg.daddChar(OpRequestThread.OP_METHOD, (byte)0, "unregister");
		msg.daddDir(state.toDataDir());
		sendOnly(msg);
    }
    /**
     * Recomputes load and sends an update only when forced or when the band changed; for example,
     * a move from band 2 to 3 is sent, while a repeated 2 is not.
     */
    public synchronized void updateStatus(boolean force) throws Exception {
    	int oldLoadFactor = state.loadFactor;
		loadFactor();
		if (!(force || oldLoadFactor != state.loadFactor)) return;
		
    	DataDir msg = new DataDir(OpRequestThread.OP_ROOT, (byte)1);
		msg.daddChar(OpRequestThread.OP_METHOD, (byte)0, "update");
		msg.daddDir(state.toDataDir());
		sendOnly(msg);
    }
    /**
     * Accepts alert data and ignores it; nothing is sent.
     */
    public synchronized void alert(Object alertData) throws Exception {
    	return;
    }
    /**
     * idleActiveSessions holds the time sessions first dropped to zero. Repeated zero counts keep
     * that first time, and any nonzero count clears it. checkForSystemGC measures idleness from
     * it.
     */
    public void setSessionCount(int sessions){
        state.numSessions = sessions;
    	if (sessions == 0){
    		if (state.idleActiveSessions == null){
    			state.idleActiveSessions = new Date();
    		}
    	}
    	else {
    		state.idleActiveSessions = null;
    	}
    }
    /**
     * Returns null when no OpsConfigDir is configured or when LoadBalancer reports no available
     * server, so callers must handle null.
     */
    public ServerLocation getServerLocation(String serverName, String sessionId)
		throws Exception
    {
    	ServerLocation loc = null;
    	// Should do load balancing here.
    	// In multi-tier cluster, send to the most lightly loaded front server.
    	// In single tier cluster, send to the most lightly loaded workhorse server.
    	if (opsConfigDir != null){
	    	try {
	    		LoadBalancer loadInfo = new LoadBalancer(opsConfigDir,serverName);
	    		LoadedServer serverLocation = loadInfo.leastLoadedServer();
	    		loc = new ServerLocation(serverLocation.serverPort,serverLocation.hostname);
	    	}
	    	catch (NoAvailableServerException e){
	    		if (Log.out.traceOn(8)){
	    			Log.out.println("NoAvailable Server from LoadBalancer");
	    			Log.out.println("ServerName: "+serverName+" Ops dir: "+opsConfigDir);
	    		}
	    		
	    	}
    	}
    	return loc;
    }   
    /**
     * Only records the object. numSessions, which drives load and GC, comes from setSessionCount
     * instead.
     */
    public void beginSession(Object user){
    	activeSessions.addElement(user);
    }
    public void endSession(Object user){
    	// removeElement drops the first equal element only, so an object begun twice needs two
    	// endSession calls.
    	activeSessions.removeElement(user);
    }
    public final void setFD(int openFD) {
        state.numOpenFileDesc = openFD;
    }
    public final void incrFD() {
        state.numOpenFileDesc++;
    }
    /**
     * Clamped at zero, so extra decrements cannot drive the count negative.
     */
    public final void decrFD() {
        state.numOpenFileDesc--;
        if (state.numOpenFileDesc < 0) state.numOpenFileDesc = 0;
    }
    public void setConnectedClients(int clients) {
        state.numConnectedClients = clients;
    }
    public void incrConnectedClients() {
        state.numConnectedClients++;
    }
    public void decrConnectedClients() {
        state.numConnectedClients--;
        if (state.numConnectedClients < 0) state.numConnectedClients = 0;
    }
    /**
     * Timestamps each transaction into the ring and rates transactions per minute. Example: on the
     * second call, slots 0 and 1 are set 500 ms apart, so the rate is 60000*1/500 = 120. After the
     * ring wraps, the oldest slot is the one about to be overwritten, and nineteen intervals are
     * used.
     */
    public void updateTransRate() {
        transTimes[currTransTime] = System.currentTimeMillis();
        currTransTime = ++currTransTime % transTimes.length;

        int mostRecentIdx = currTransTime - 1;
        if (mostRecentIdx < 0) mostRecentIdx = transTimes.length - 1;
        int leastRecentIdx = 0;
        // A nonzero slot at the write position means the ring has wrapped, so the oldest sample
        // sits there; otherwise the oldest is slot 0.
        if (transTimes[currTransTime] != 0) leastRecentIdx = currTransTime;
        // On the very first call, the newest and oldest samples are the same slot, so the rate is
        // 0 instead of dividing by zero.
        if (mostRecentIdx == leastRecentIdx) {
            state.transRate = 0;
        } else {
            long deltaTime = transTimes[mostRecentIdx] - transTimes[leastRecentIdx];
            if (transTimes[currTransTime] != 0)
                state.transRate = 60000f * (transTimes.length - 1f) / deltaTime;
            else
                state.transRate = 60000f * mostRecentIdx / deltaTime;
        }
    }
    /**
     * Stores the time and averages all filled slots. Times are forced to at least 1, so a zero
     * slot can only be unwritten. Example: samples 10, 20 and 30 give 60/3 = 20.
     */
    public void responseTime(long timeToRespond) {
        // don't let time be zero
        timeToRespond = (timeToRespond > 0)?timeToRespond:1;
        respTimes[currRespTime] = (int)timeToRespond;
        currRespTime = ++currRespTime % respTimes.length;
        state.responseTime = 0;
        int numTimes; // we want to ignore the zero values at the  end
        // Counting stops at the first zero, which only occurs before the ring has wrapped once.
        for (numTimes = 0; numTimes < respTimes.length
             && respTimes[numTimes] != 0; numTimes++) {
            state.responseTime += respTimes[numTimes];
        }
        state.responseTime /= numTimes;
    }
	public String toString(){
		return "OpsManager";
	}

	public synchronized void setServerPort(int port){
		state.serverPort = port;
	}
	/**
	 * Responding to the operator to become active means letting
	 * more client requests arrive.  If you do not request clients
	 * from opserve, and make your own arrangements, you cannot
	 * know if the operator said you can have more clients yet.
	 * Otherwise, you can look at dd.STATUS and remember if you
	 * called quiesce() or not.  Only accept more clients when
	 * you know it's time.
	 */
	public void activate(){
		
	}	
	/**
	 * Empty hooks for subclasses to override. The op* methods call them, then recompute load
	 * before replying.
	 */
	public void stopGracefully(){}
    public void stopImmediately(){}
    public void quiesce(){
    }
    public void flushLog(String whichLog){}
    public void update(String commandParms){
    }
    public void flushStats(){}    
    public void setTraceLevel(int traceLevel, String whichLog){
    	
    }
    /* sets the app timers */
    public void setTimer(long msec, String whichTimer){}
    /* use good judgment and operational perspective */
    public void houseKeeping(){}

    /**
     * Runs the hook and then exits the JVM, so run never writes a reply for this command.
     */
    public final void opStopNow(){
    	stopImmediately();
        System.exit(0);
    }

    /**
     * The hook runs, but the process keeps serving; stopping is left to the subclass.
     */
    public final DataDir opStopLater(){
    	stopGracefully();
        return state.toDataDir();
    }

    /**
     * A poll is the only command that checks the idle GC timer before refreshing load.
     */
    public final DataDir opPoll() {
    	checkForSystemGC();
    	loadFactor();
        return state.toDataDir();
    }

    /**
     * Only a QUIESCED server moves to ACTIVE and fires activate. Any other status is left
     * unchanged, so repeated activate commands call the hook once.
     */
    public final DataDir opActivate(){
    	if (state.status == ServerState.QUIESCED){
    		state.status = ServerState.ACTIVE;
    		activate();
    	}
    	loadFactor();
        return state.toDataDir();
    }

    /**
     * Only an ACTIVE server becomes QUIESCED and fires quiesce; repeats leave the status and the
     * hook alone.
     */
    public final DataDir opQuiesce(){
    	if (state.status == ServerState.ACTIVE){
    		state.status = ServerState.QUIESCED;
    		quiesce();
    	}
    	loadFactor();
        return state.toDataDir();
    }
    /**
     * Takes the first LOG_TYPE child. whichLog stays null when none is given and is passed on as
     * is.
     */
    public final DataDir opFlushLog(DataDir parms){
        String whichLog = null;
    	for (DataDir subdir=parms.child(); subdir != null; subdir=subdir.next()){
    		if (subdir.fldid() == LOG_TYPE) {
                whichLog = subdir.dgetChar();
                break;
            }
    	}
        flushLog(whichLog);
        loadFactor();
        return state.toDataDir();
    }
    /**
     * Passes the first COMMAND_STRING child to update, or null when there is none.
     */
    public final DataDir opUpdate(DataDir parms) {
    	String otherparms = null;
        for (DataDir subdir = parms.child(); subdir != null; subdir = subdir.next())
    		if (subdir.fldid() == COMMAND_STRING){
                otherparms = subdir.dgetChar();
                break;
            }
        update(otherparms);
        loadFactor();
        return state.toDataDir();
    }
    public final DataDir opFlushStats(){
    	flushStats();
        loadFactor();
        return state.toDataDir();
    }
    /**
     * TRACE_LEVEL defaults to 0 when absent. The stored level changes only when the log type
     * matches "userlog" or "serverlog" ignoring case, as the USER_LOG and SERVER_LOG constants do.
     * Any other name reaches only the hook.
     */
    public final DataDir opSetTraceLevel(DataDir parms){
    	int traceLevel = 0;
        String whichLog = null;
    	for (DataDir subdir=parms.child(); subdir !=null; subdir=subdir.next()){
    		switch (subdir.fldid()){
                case LOG_TYPE: whichLog = subdir.dgetChar(); break;
                case TRACE_LEVEL: traceLevel = subdir.dgetNum(); break;
    		}
    	}
    	setTraceLevel(traceLevel, whichLog);
        if (whichLog.equalsIgnoreCase("userlog")) {
            state.userTraceLevel = traceLevel;
        } else if (whichLog.equalsIgnoreCase("serverlog")){
            state.serverTraceLevel = traceLevel;
        }
        loadFactor();
        return state.toDataDir();
    }
    /**
     * TIMER_VALUE arrives in seconds and the hook receives milliseconds; for example, 30 becomes
     * 30000.
     */
    public final DataDir opSetTimer(DataDir parms) {
    	int sec = 0;
        String whichTimer = null;
    	for (DataDir subdir=parms.child(); subdir !=null; subdir=subdir.next()){
    		switch (subdir.fldid()){
                case TIMER_TYPE: whichTimer = subdir.dgetChar(); break;
                case TIMER_VALUE: sec = subdir.dgetNum(); break;
    		}
    	}
    	setTimer(sec*1000, whichTimer);
        loadFactor();
        return state.toDataDir();
    }
    /**
     * The forced GC runs before loadFactor, so the memory sample taken for the reply reflects the
     * collected heap.
     */
    public final DataDir opHouseKeeping() {
    	houseKeeping();
    	System.gc();
        loadFactor();
        return state.toDataDir();
    }
    /**
     * Climbs to the root thread group so the count covers all threads in the JVM, not just this
     * group; activeCount is an estimate.
     */
    protected int countThreads() {
        ThreadGroup tg;  // root of all active threads
        tg = Thread.currentThread().getThreadGroup();
        while (tg.getParent() != null) tg = tg.getParent();
        return tg.activeCount();
    }
    /**
     * Writes one new memory sample into the ring and averages all five. The band is the worst of
     * four metrics. Example with default thresholds: 8000 KB gives band 2, 150 sessions gives band
     * 4, and the result is 4.
     */
    protected void loadFactor(){
    	currMemLevel = ++currMemLevel % memLevels.length;
        Runtime rt = Runtime.getRuntime();
    	state.totalMemory = (int)(rt.totalMemory()/1024);
        memLevels[currMemLevel] = (state.totalMemory - (int) (rt.freeMemory()/1024));
        state.usedMemory = 0;
        for (int i=0; i<memLevels.length; i++)
        	state.usedMemory += memLevels[i];
        state.usedMemory /= memLevels.length;
        state.numThreads = countThreads();
		state.loadFactor = Math.max(calcLoad(state.usedMemory, memThresholds),
                calcLoad(state.numThreads, threadThresholds));
		state.loadFactor = Math.max(state.loadFactor, calcLoad(state.numSessions,sessionThresholds));
		state.loadFactor = Math.max(state.loadFactor,calcLoad(state.numOpenFileDesc, fdThresholds));
    }
    /**
     * Returns the 1-based index of the first threshold above value, or one past the last. With
     * {30,90,150}, 29 gives 1, 90 gives 3 and 150 gives 4, so three thresholds yield bands 1 to 4.
     */
    protected int calcLoad(int value, int[] thresholds){
    	for (int i=0; i<thresholds.length; i++)
    		if (value < thresholds[i])
    			return i+1;
        return thresholds.length + 1;
    }
    /**
     * Each threshold array holds three ascending bounds read by setThresholds and consumed by
     * calcLoad.
     */
    protected int[] memThresholds; // bands of memory KB
    protected int[] sessionThresholds;
    protected int[] fdThresholds;
    protected int[] threadThresholds;
    /**
     * Seconds with zero sessions before a poll forces a GC. -1, the default when idleGCTimer is
     * unset, turns this off.
     */
    protected int idleActiveGCTimer;
    
    // Implementers should override this method to determine the number of sessions serviced by the server
    protected void checkForSystemGC(){
    	if (idleActiveGCTimer == -1) return; // no interval set.  System GC will only occur from the app calling opHouseKeeping
    	Log.out.println("OpsManager.checkForSystemGC(): idleActiveTimer = "+idleActiveGCTimer);
    	Log.out.println("OpsManager.checkForSystemGC():: Num Sessions = "+state.numSessions);
    	// Sessions are active, so reset the idle start time.
    	if (state.numSessions != 0){
    		state.idleActiveSessions = null;
    		return;
    	}
    	
    	// Start the counter
    	if (state.idleActiveSessions == null){
    		state.idleActiveSessions = new Date();
    		return;
    	}
    	
    	// From here, sessions are zero and an idle start exists. Example with a timer of 300: a
    	// poll 301 s after the start runs System.gc and clears the start, so the next zero-session
    	// poll starts a new period. Math.abs counts a backward clock jump as elapsed time.
    	Date curDate = new Date();
    	// Check the idle time 
    	long elapsedTime = Math.abs(curDate.getTime() - state.idleActiveSessions.getTime())/1000;
    	Log.out.println("OpsManager.checkForSystemGC():: elased Time  = "+elapsedTime);
    	if (elapsedTime > idleActiveGCTimer){
    		Log.out.println("OpsManager.checkForSystemGC()::Running System GC");
    		System.gc();
    		state.idleActiveSessions = null;
    		return;
    	}
    }
    /**
     * Per-host ini keys override the defaults. For example, memory bands default to 4000, 9000 and
     * 14000 KB, giving four load bands.
     */
    private void setThresholds(IniFile ini) {
    	memThresholds = new int[3];
        memThresholds[0] = ini.getIntValue(state.hostname, "LowUsedMemory", 4000);
        memThresholds[1] = ini.getIntValue(state.hostname, "MedUsedMemory", 9000);
    	memThresholds[2] = ini.getIntValue(state.hostname, "HighUsedMemory", 14000);

        sessionThresholds = new int[3];
        sessionThresholds[0] = ini.getIntValue(state.hostname,"LowSessions", 30);
        sessionThresholds[1] = ini.getIntValue(state.hostname,"MedSessions", 90);
        sessionThresholds[2] = ini.getIntValue(state.hostname,"HighSessions", 150);

        fdThresholds = new int[3];
        fdThresholds[0] = ini.getIntValue(state.hostname,"LowFiles", 100);
        fdThresholds[1] = ini.getIntValue(state.hostname,"MedFiles", 250);
        fdThresholds[2] = ini.getIntValue(state.hostname,"HighFiles", 475);

        threadThresholds = new int[3];
        threadThresholds[0] = ini.getIntValue(state.hostname,"LowThreads", 80);
        threadThresholds[1] = ini.getIntValue(state.hostname,"MedThreads", 130);
        threadThresholds[2] = ini.getIntValue(state.hostname,"HighThreads", 200);
    }
    /**
     * Unlike opsConfigDir, any exception while reading or normalising leaves loadDir empty, so
     * OpServe.conn is then opened by its bare name.
     */
    private void setLoadDir(IniFile ini){
    	try{
			// before we can find anything else - we need to know the loadDir
    		this.loadDir = ini.getValue("Operations","OpsConfigDir");
	       // make sure it ends with a path separator
	       String pathSep = System.getProperty("file.separator");
	       if (! loadDir.endsWith(pathSep)){
	          this.loadDir = this.loadDir + pathSep;
	       }
    	}
    	catch(Exception e){
    		this.loadDir = "";
    	}
    }
    /**
     * opConn starts null and is only assigned in the catch, so the first call always lands there.
     * The catch reads host and port from OpServe.conn under loadDir, connects and retries once. A
     * failure of that retry propagates to the caller.
     */
    private DataDir sendAndReceive(DataDir dir) throws IOException{
		BerString ber = new BerString(dir);
		BerString resp = null;
		try{
			resp = opConn.doRequest(ber, true);
			opConn.close();
		}
		catch(Exception e){
			// try reconnecting
			IniFile connIni = new IniFile(loadDir + "OpServe.conn");
			String opserveHost = connIni.getValue("OpServe","Host");
			// Port falls back to -1 when OpServe.conn has no Port entry.
			int opservePort = connIni.getIntValue("OpServe","Port",-1);
			opConn = new BerConnect(opserveHost, opservePort);
			try { resp = opConn.doRequest(ber, true); }
			finally { opConn.close(); }
		}
		// resp is set here, since the retry either assigned it or threw before this line.
		return new DataDir(resp);
	}
	/**
	 * Same connect-and-retry-once pattern as sendAndReceive, but no reply is read.
	 */
	private void sendOnly(DataDir dir) throws IOException{
		BerString ber = new BerString(dir);
		try{
			opConn.sendRequest(ber);
			opConn.close();
		}
		catch(Exception e){
			// try reconnecting
			IniFile connIni = new IniFile(loadDir + "OpServe.conn");
			String opserveHost = connIni.getValue("OpServe","Host");
			int opservePort = connIni.getIntValue("OpServe","Port",-1);
			opConn = new BerConnect(opserveHost, opservePort);
			try { opConn.sendRequest(ber); }
			finally { opConn.close(); }
		}
	}
}

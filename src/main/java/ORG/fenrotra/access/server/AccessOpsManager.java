package ORG.fenrotra.access.server;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.opserve.opsmanager.OpsManager;

/**
 * Handles commands from the Operations Server. Every stop request ends the process with exit
 * status 0.
 */
class AccessOpsManager extends OpsManager 
{
    //=========================  CONSTRUCTOR ========================//

    public AccessOpsManager()
    {
    }
    
    //====================--  Ops IMPLEMENTATION  --==================//

    /** 
     * Called by the Operations Server to demand that the server
     * go down now. Unregisters, closes the log and exits.
     */
    public void stopImmediately()
    {
        Log.out.println("AccessOpsManager.stopImmediately()",
                        "STOP Request received from Operations Server. Shutdown");
        try { 
            // Failures to unregister are ignored so that the log is still closed and the process
            // still exits.
            unRegister();
        } catch (Exception e){}
        Log.out.close();
        System.exit(0);        
    }

    /**
     * Called by the Operations Server to ask the server to go
     * down. Unregisters, closes the log and exits.
     */
    public void stopGracefully()
    {
        Log.out.println("AccessOpsManager.stopImmediately()",
                        "STOP Request received from Operations Server. Shutdown");
        // This behaves the same as stopImmediately: requests in progress are not waited for.
        try {
            unRegister();
        } catch (Exception e){}
        Log.out.close();
        System.exit(0);
    }

    /**
     * Closes the current server log and re-opens it.
     */
    public void flushLog(String whichLog)
    {
        Log.out.println("AccessOpsManager.flushLog()",
			"Closing and Re-Opening ServerLog");
	// whichLog is ignored; the single server log is always the one cycled.
	Log.out.close();
	Log.out.open();
    }

    /**
     * No statistics log is kept, so there is nothing to flush.
     */
    public void flushStats()
    {
    }

    /**
     * This method is called by the Operations Server to adjust the 
     * level of logging that is performed within the server. 
     */
    public void setTraceLevel(int traceLevel, String whichLog)
    {
        Log.out.println( "AccessOpsManager.setTraceLevel()",
                         "Adjusting the trace level to " + traceLevel );
        Log.out.putTraceLevel(traceLevel);
    }

    /**
     * This method is called by the Operations Server to adjust
     * an internal timer within the server.
     */
    public void setTimer(long msec, String whichTimer) 
    {
        // Only "LogTimer", in any case, is acted on; other timer names are ignored.
        if ("LogTimer".equalsIgnoreCase(whichTimer))
        {
            Log.out.println( "AccessOpsManager.setTimer()",
                             "Adjusting LogTimer to " + msec/1000 + " sec.");
            // The value is converted from milliseconds to seconds, so 90000 ms becomes 90.
            Log.out.setrollOverTime((int)(msec/1000));
        }
    }
}

package ORG.fenrotra.jassi;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.opserve.opsmanager.OpsManager;
import ORG.fenrotra.stats.Stats;

import java.util.StringTokenizer;

/**
    This class responds to operation requests issued by the Operations Server to the JaSSI server.
    A client to this OpsManager is the OpsServer.
*/
public class JaSSIOpsManager extends OpsManager
{
    //=======================================================
    // Methods implementing the OpsManager abstract class
    //=======================================================

    //------------------------------------------------------
    /**
    Shutdown the JaSSI server in a controlled manner so that there are no more
    sessions that are currently being worked.
    */
    public void stopGracefully()
    {
        String method = "JaSSIOpsManager.stopGracefully()";
        Log.out.println(method, "Graceful STOP Request received from Operations Server.");

        JaSSI.stopGracefully();
    }
    //------------------------------------------------------
    /**
    Shuts down the JaSSI server immediately.
    */
    public void stopImmediately()
    {
        Log.out.println("JaSSIOpsManager.stopImmediately()", "STOP Request received from Operations Server. Shutdown JaSSI");
        try
        {
            // Unregister this manager.
            unRegister();
            // Remove all active users.
            JaSSI.UserTable.deleteAll();
            // Close the stats file for cleanup.
            Stats.statsOut.close();
        }
        catch(Exception e)
        {
            System.out.println("JaSSI could not perform shutdown processing.");
            e.printStackTrace();
        }
        finally
        {
            // Close the logs.
            Log.out.close();

            // Force shutdown of the VM environment.
            System.exit(0);
        }
    }

    //------------------------------------------------------
    // Activate requests are ignored.
    public void activate(){ }

    //------------------------------------------------------
    // Quiesce requests are ignored.
    public void quiesce() { }

    //------------------------------------------------------
    // Close and reopen the server log.
    public void flushLog(String whichLog)
    {
        Log.out.println("JaSSIOpsManager.flushLog()", "Closing and Re-Opening the ServerLog");
        Log.out.close();
        Log.out.open();
    }

    //------------------------------------------------------
    // Flush the data for the stats log.
    public void flushStats()
    {
        Log.out.println("JaSSIOpsManager.flushStats()", "Closing and Re-Opening the StatsLog");
        Stats.statsOut.close();
        Stats.statsOut.open();
    }

    //------------------------------------------------------
    // Set the trace level for a specified log.
    public void setTraceLevel(int traceLevel, String whichLog)
    {
        Log.out.println("JaSSIOpsManager.setTraceLevel()", "Adjusting the trace level to " + traceLevel + " for " + whichLog);
        if( whichLog.equalsIgnoreCase("UserLog") )
        {
            UserStateObject.setTraceLevel(traceLevel);
            JaSSI.UserTable.setTraceLevel(traceLevel);
        }
		else
			Log.out.putTraceLevel(traceLevel);
    }

    //------------------------------------------------------
    // Set the session timer or the log rollover timer.
    public void setTimer(long msec, String whichTimer)
    {
        Log.out.println("JaSSIOpsManager.setTimer()", "Adjusting the timer value to " + msec + " for " + whichTimer);
        if( whichTimer.equalsIgnoreCase("SessionTimer") )
            JaSSI.UserTable.setTimer(msec);
        else if( whichTimer.equalsIgnoreCase("LogTimer") )
            Log.out.setrollOverTime((int)(msec/1000));
    }

    //------------------------------------------------------
    // Request the server to perform housekeeping functions.
    public void houseKeeping()
    { JaSSI.housekeeping(); }

    //------------------------------------------------------
    // Send a server specific update.
    public void update(String command)
    {
        Log.out.println("JaSSIOpsManager.update()", "Ops command: " + command);
        if (command == null || command.length() == 0) return;
        StringTokenizer t=new StringTokenizer(command);
        String token = t.nextToken();
        if ( token.equalsIgnoreCase("killuser") )
        {
            while ( t.hasMoreTokens() )
            {
                try
                {
                    token=t.nextToken();
                    if ( JaSSI.UserTable.killUser(token) == false)
                        Log.out.println("JaSSIOpsManager.update()", "User: " + token + " not found.");
                }
                catch (Exception e) {}
            }
        }
    }

}

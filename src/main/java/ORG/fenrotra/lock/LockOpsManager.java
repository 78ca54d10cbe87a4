package ORG.fenrotra.lock;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.opserve.opsmanager.OpsManager;
import ORG.fenrotra.stats.Stats;

/**
 *
 * LockOpsManager routines for LockServer.
 *
 */

public class LockOpsManager extends OpsManager
{
    public LockOpsManager()
	throws Exception
    {
	super();
    }
    


	/**
	 * LockServer stopGracefully Operations method.
	 */
	public void stopGracefully()
	{
		String method = "LockOpsManager.stopGracefully()";
		Log.out.println( method, "Graceful STOP Request received from Operations Server." );

		LockServer.stopGracefully();	
		
	}
    
    
    
	/**
	 * LockServer stopImmediately Operations method.
	 */
	public void stopImmediately()
	{
	    Log.out.println( "LockOpsManager.stopImmediately()", 
			"STOP Request received from Operations Server. Shutdown LockServer." );
		try
		{
			unRegister(); // unregister with Operations server
			Stats.statsOut.close();
		} // try
		catch( Exception e )
		{
			System.out.println( "LockServer could not perform shutdown processing." );
			e.printStackTrace();
			return;
		} // catch
		finally
		{
			Log.out.close();
			System.exit(0);
		} // finally

	}
    
	/**
	 * LockServer activate Operations method.
	 */
	public void activate()
	{
	}
    
	/**
	 * LockServer quiesce Operations method.
	 */
	public void quiesce()
	{
	}
    
	/**
	 * LockServer flushLog Operations method.
	 *
	 * This method is an override of the one in the opserve class. 
	 */
	public void flushLog(String whichLog)
	{
		Log.out.println( "LockOpsManager.flushLog()", "Closing and Re-Opening the ServerLog" );
		Log.out.close();
		Log.out.open();
	}
    
	/**
	 * LockServer flushStats Operations method.
	 *
	 * This method is an override of the one in the opserve class. 
	 */
	public void flushStats()
	{
		Log.out.println( "LockOpsManager.flushStats()", "Closing and Re-Opening the StatsLog" );
		Stats.statsOut.close();
		Stats.statsOut.open();
	}
    
	/**
	 * LockServer setTraceLevel Operations method.
	 *
	 * This method is an override of the one in the opserve class. 
	 */
	public void setTraceLevel(int traceLevel, String whichLog)
	{
		Log.out.println( "LockOpsManager.setTraceLevel()", "Adjusting the trace level to " + traceLevel + " for " + whichLog );
		Log.out.putTraceLevel(traceLevel);
	}
    
	/**
	 * LockServer setTimer Operations method.
	 *
	 * This method is an override of the one in the opserve class. 
	 */
	public void setTimer(long msec, String whichTimer)
	{
		Log.out.println( "LockOpsManager.setTimer()", "Adjusting the timer value to " + msec + " for " + whichTimer );
		Log.out.setrollOverTime((int)(msec/1000));
	}
    
	/**
	 * LockServer housekeeping for Operations.
	 *
	 * This method is an override of the one in the opserve class. 
	 */
	public void houseKeeping()
	{
		LockServer.housekeeping();
	}
}

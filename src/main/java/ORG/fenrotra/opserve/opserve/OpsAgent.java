package ORG.fenrotra.opserve.opserve;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.log.StatsLog;
import ORG.fenrotra.opserve.opsmanager.OpsManager;
import ORG.fenrotra.util.IniFile;

import java.io.File;

/**
 * The OpsAgent object is the service provider behind the
 * OpServe response to attachments from the Ops Console.  These
 * responses or service calls have to be customized for OpServe rather
 * than inherited from a base OpsAgent object, so the most obvious way
 * is to embed an opsAgent object in the opServe object and call it "opsAgent."
 *
 */

public class OpsAgent extends OpsManager {

  /**
   * For accessing running sessions (since OpServe launches servers instead
   * of other way around).
   */
	OpServe opserve;

	public OpsAgent() throws Exception {
		super();
	}

	public OpsAgent(OpServe theOpserve, IniFile ini, String ver, int serverPort)
	throws Exception {
		super();
		init(ini);
		opserve = theOpserve;
		setSessionCount(0);
		setFD(3); // One each for stdin, stdout, stderr
		setConnectedClients(0);
		setServerPort(serverPort);
	}

  
	/**
	 * Mark the server state as quiesced.
	 */
	public void quiesce() {
		state.status = ServerState.QUIESCED;
	}

	/**
	 * Set the trace level of indicated log.
	 * @param traceLevel the new trace level
	 * @param whichLog any value at all presently (from when 'LOG_ALL' was
	 *                a valid option) as the literal 'LOG_ALL' supplied by
	 *                MBLOD actually takes up less bandwidth than a null.
	 */
	public void setTraceLevel(int traceLevel, String whichLog) {
		Log.out.putTraceLevel(traceLevel);
		Log.out.println("OpsAgent", "TraceLevel set to " + traceLevel);
	}


	/* Set the normal server polling period.
	 */
	public void setTimer(long msec, String whichTimer)	{
		PollingThread.setNormalPeriod(msec);
		Log.out.println("OpsAgent", "Normal Polling Period set to " + msec + " msec");
	}

  
  /**
   * Clean up the agent, then call System.exit(0).
   */
  public void stopGracefully() {
    stopOpsAgent();
    // Stopping the OpServe server.
    System.exit(0);
  }

  
  /**
   * Clean up the agent without exiting.
   */
  public void stopImmediately() {
    stopOpsAgent();
  }


  /**
   * Do not wait for activity threshold to flush statistics.  In case
   * the machine fails without a chance to flush.
   */
  public void flushStats() { StatsLog.out.rollOver(Long.MAX_VALUE); }


	/**
	* Delete the OpServe.conn file from the Operations Directory
	* and close the log.
	*/
	private void stopOpsAgent() {
		if (opserve != null) {
			File f;
			// Remove the configuration file
			f = new File( opserve.getLoadDir() + "OpServe.conn");
			if(f != null) if(!f.delete()) {
				// Unable to delete the OpServe.conn file, make note of it
				// but continue
				Log.out.println("Unable to delete file : " + f);
				Log.out.println("Check File Permissions in the Operations Directory");
			}
		}
		Log.out.println(1, null, "Server Terminating");
		Log.out.close();
	}
	
}

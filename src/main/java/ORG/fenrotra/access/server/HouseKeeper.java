package ORG.fenrotra.access.server;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.idleTimer;
import ORG.fenrotra.util.timedObject;

/**
 * Logs thread and memory statistics every timeout milliseconds; a timeout of 0 disables this.
 */
class HouseKeeper implements timedObject {

    private idleTimer timer;
    /**
     * This field is static, so the most recently constructed instance sets the value for all
     * instances.
     */
    private static long timeout;

    // Basic Constructor initializes the initial values.
    public HouseKeeper(long timeout)
    {
	this.timeout = timeout;
	// Start the timer; timerExpired() logs the statistics
	// each time it runs out.
	if (timeout != 0) {
	    timer = new idleTimer(this, timeout);
	    new Thread(timer).start();
	}
    }

    /**
     * Each expiry starts a new thread on the same idleTimer, which makes the report repeat.
     */
    public void timerExpired()
    {
	StringBuffer data = new StringBuffer();

	data.append("CurrentStatistics\n");
	data.append("-----------------\n");
	data.append("Number of active threads         = "+Thread.activeCount()+"\n");
	data.append("Priority of current thread       = "+
		    Thread.currentThread().getPriority()+"\n");
	data.append("Total Memory available           = "+
		    Runtime.getRuntime().totalMemory()+"\n");
	data.append("Total Free Memory available      = "+
		    Runtime.getRuntime().freeMemory()+"\n");

	Log.out.println("HouseKeeping", data.toString());

	// Restart the timer for the next interval.
	new Thread(timer).start();
    }
}

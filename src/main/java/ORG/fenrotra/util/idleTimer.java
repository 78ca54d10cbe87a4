package ORG.fenrotra.util;

/**
 * Sleeps for the given time, then calls <code>timerExpired()</code> on its object once.
 * Callers run it in a Thread of its own, and start a new Thread to run it again.
 */
public class idleTimer
    implements Runnable
{
    private timedObject obj;
    private long        millis;

    public idleTimer(timedObject obj, long millis)
    {
        this.obj    = obj;
        this.millis = millis;
    }

    public void run()
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // An interrupted timer does not fire.
            return;
        }
        obj.timerExpired();
    }
}

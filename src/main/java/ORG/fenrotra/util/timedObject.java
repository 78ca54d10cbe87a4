package ORG.fenrotra.util;

/**
 * An object that an <code>idleTimer</code> tells when its time is up.
 */
public interface timedObject
{
    /** Called by the timer when its interval has passed. */
    public void timerExpired();
}

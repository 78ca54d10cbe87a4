package ORG.fenrotra.util;

/**
 * A Thread that can be asked to stop. Long loops running in it test the static
 * <code>cancelled()</code> and give up when it is true.
 */
public class CancellableThread
    extends Thread
{
    private volatile boolean cancelFlag = false;

    public CancellableThread()
    {
        super();
    }

    public CancellableThread(ThreadGroup group, Runnable target, String name)
    {
        super(group, target, name);
    }

    /** Asks this thread to stop at its next <code>cancelled()</code> test. */
    public void cancel()
    {
        cancelFlag = true;
    }

    /**
     * True when the current thread is a CancellableThread whose <code>cancel()</code> was called.
     * Always false in any other thread.
     */
    public static boolean cancelled()
    {
        Thread t = Thread.currentThread();
        return (t instanceof CancellableThread) && ((CancellableThread)t).cancelFlag;
    }
}

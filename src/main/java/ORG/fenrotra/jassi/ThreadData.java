package ORG.fenrotra.jassi;

import ORG.fenrotra.util.CancellableThread;

/**
 *   JaSSI Thread Data Class.
 *
 *   The ThreadData class encapsulates the information of a specific Thread
 *   that JaSSI uses to keep track of threads.
 */
class ThreadData {
    /**
     * The Cancellable Thread
     */
    private CancellableThread thread = null;
    /**
     * The RequestManager of a thread.
     */
    private RequestManager rMngr = null;
    /**
     * The creation time of a thread.
     */
    private long threadCreateTime = 0;

    /**
     * The Constructor takes in a CancellableThread object.
     *
     * @param t The CancellableThread object.
     */
    public ThreadData(CancellableThread t) {
        // The thread is stored as given; a null thread is accepted.
        thread = t;
        // The creation time is taken when this wrapper is built, in milliseconds since the epoch,
        // not when the thread starts running.
        threadCreateTime = System.currentTimeMillis();
    }

    /**
     * The getter method of the thread.
     *
     * @return The CancellableThread object.
     */
    public CancellableThread getThread() {
        return thread;
    }

    /**
     * The getter method of the RequestManager of a threadData object.
     *
     * @return The RequestManager of the thread.
     */
    public RequestManager getRequestManager() {
        // null until setRequestManager is called.
        return rMngr;
    }

    /**
     * The setter method of the RequestManager of a threadData object.
     *
     * @param r The RequestManager of the ThreadData object.
     */
    public void setRequestManager(RequestManager r) {
        // Replaces any earlier manager; passing null clears it.
        rMngr = r;
    }

    /**
     * The getter method of the creation time of the ThreadData object.
     *
     * @return The creation time of the ThreadData object.
    */
    public long getThreadCreateTime() {
        return threadCreateTime;
    }
}

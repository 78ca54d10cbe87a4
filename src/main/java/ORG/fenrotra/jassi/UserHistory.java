package ORG.fenrotra.jassi;

/**
 *   Major Action keeper for the JaSSI framework.
 *
 *   The JaSSI UserHistory class defines an individual action in a user's
 *   ongoing series of actions.
 *
 *   @see UserStateObject
 */
public abstract class UserHistory {

    /**
     * Names of the default actions, indexed by action number.
     */
    protected static final String[] defaultActions = {
        "START",
        "SHUTDOWN"
    };

    /**
     * Action numbers index defaultActions, so START maps to "START" and SHUTDOWN to "SHUTDOWN". A
     * new constant needs an entry at the matching index.
     */
    public static final int START = 0;
    public static final int SHUTDOWN = 1;


    public int action;
    public long timestamp;
    public long endtime;
    public int status;
    public String peerHostAddress;
    protected String threadId;

    /**
     * Constructs a new UserHistory Object using the passed in
     * action as valid.
     *
     * @param activity UserHistory object.
     */
    public UserHistory(int activity) {
        action = activity;
        // The timestamp is taken at construction in milliseconds. endtime and status stay 0 until
        // a caller assigns them.
        timestamp = System.currentTimeMillis();
        // threadId is the name of the constructing thread, the same name JaSSI.getRequestManager
        // is keyed by.
        threadId = Thread.currentThread().getName();
    }

    /**
     * Decode action method to be implemented.
     *
     * @param action The action whose decriptive string is desired.
     *
     * @return The descriptive string of an action.
     */
    public abstract String decodeAction(int action);

    /**
     *  The getter method of the acion.
     *
     * @return The action.
     */
    public int action() {return action;}

    /**
     *  The getter method of the threadId.
     *
     * @return The threadId as a String.
     */
    public String threadId() {return threadId;}
    
    /**
     * The getter method of the timestamp.
     *
     * @return The timestamp of this UserHistory object as a long.
     */
    public long timestamp() {return timestamp;}

    /**
     * The getter method of the status
     *
     * @return The status as an int.
     */
    public int status() {return status;}

    /**
     * The getter method of the endtime.
     *
     * @return The endtime of this UserHistory object as a long.
     */
    public long endtime() {return endtime;}

    /**
     * Overridden toString method.
     *
     * @return The string version of this UserHistory Object.
     */
    public String toString() {
        StringBuffer outStr = new StringBuffer();

        // The listing shows the raw action number, not decodeAction's text, and leaves out endtime
        // and peerHostAddress.
        outStr.append("User History Entry: " + "\n");
        outStr.append("Action         = " + action + "\n");
        outStr.append("Status         = " + status + "\n");
        outStr.append("TimeStamp      = " + timestamp + "\n");
        outStr.append("ThreadId       = " + threadId + "\n");

        return outStr.toString();
    }

}

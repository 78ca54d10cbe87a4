package ORG.fenrotra.jassi;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.idleTimer;
import ORG.fenrotra.util.timedObject;

import java.util.Enumeration;
import java.util.Hashtable;

/**
    A Hashtable with a collection of UserStateObject s
*/
class JaSSIUsers extends Hashtable implements timedObject
{
    private static boolean debug = false;
    
    private idleTimer timer;
    private long timeout;
    
    // -------------------------------------------------------
    /**
    Create a Table for the UserStateObjects
    */
    JaSSIUsers(int initialCapacity, long timeout)
    {
        super(initialCapacity);
        if(timeout != 0)
        {
            timer = new idleTimer(this, timeout*1000);
            this.timeout = timeout*1000;
            new Thread(timer).start();
        }
    }

    // -------------------------------------------------------
    /**
    Remove a single active user in this table. If this user is found
    in the current HashTable, the user entry is removed.

    @param user The user to delete from the table.
    */
     public void delete(UserStateObject user)
    {
        String method = "JaSSIUsers.delete()";
        synchronized(user)
        {
            if ( remove(user.userId) != null )
            {
                 // Close all the various resources used by user.
                try
                { JaSSI.opsClient().endSession(user); }
                catch (Exception ex)
                { Log.out.printError(this, 1024, ex, "Exception in Ops deleting User", "The cleanup processing for the user was in error"); }

                try
                {
                    user.delete();
                    user.out.println(8,method,"User session has ended and UserTable entry has been removed.");
                    user.out.println(8,"Total entities in User State = " + user.size());
                    Log.out.println(method,"Session has ended for user " + user.userId + ".");
                    user.out.close();
                    user.out = null;
                    user = null;
                }
                catch (Exception ex)
                { Log.out.printError(this, 1024, ex, "Exception deleting User", "The cleanup processing for the user was in error"); }
            }
            else
            {
                Log.out.println("JaSSIUsers.delete() ERROR Unable to remove the user: " + user.userId);
            }
       }
       Log.out.println(64, method, "Number of current active user sessions = " + size());
    }

    // -------------------------------------------------------
    /**
    Remove all active users in this table.
    */
    public void deleteAll()
    {
        for(Enumeration e = keys() ; e.hasMoreElements() ;)
        {
            UserStateObject u = (UserStateObject)get((String)e.nextElement());
            if( u != null )
            {
                delete(u);
            }
        }
    }
    //-----------------------------------------------------------------------
    /**
     * Callback called when the user session idle timer has expired.
     * <p>
     * When the user timeout value is reached, the user and all of its data are
     * shutdown (removed).
     * The timer is then started again.
     * <p />
     * The user timer is perpetual (circular) - while there are no active users, 
     * the timer is still running.
     *
     * @see ORG.fenrotra.util.timedObject
     * @see ORG.fenrotra.util.idleTimer
     */
    public void timerExpired()
    {
        String method = "JaSSIUsers.timerExpired()";
        long currentTime = System.currentTimeMillis();
        UserStateObject u;
        try
        {
            for(Enumeration e = keys() ; e.hasMoreElements() ;)
            {
                u = (UserStateObject)get((String)e.nextElement());
                if( u != null )
                {
                    long utime;
                    if(u.timeout()>0)
                        utime = u.timeout();
                    else
                        utime = timeout;
                    if((currentTime - u.getLastTxnTime()) > utime)
                    {
                        Log.out.println(method,"Idle session timeout for user " + u.userId + ".");
                        u.out.println(method,"Idle session timeout for user " + u.userId + ".");
                        u.put("endSessionType", "timeout");
                        delete(u);
                    }
                }
            }
        }
        catch (Exception ex)
        { Log.out.printError(this, 1024, ex, "Exception deleting User", "The cleanup processing for the user was in error"); }

        new Thread(timer).start();      // Restart the timer.
    }

    public boolean killUser(String sessionId)
    {
        UserStateObject u=(UserStateObject)get(sessionId);
        if(u!=null)
        {
            delete(u);
            return true;
        }
        return false;
    }
    //-----------------------------------------------------------------------
    /**
     * Set the timeout value for all of the users.
     * <p />
     *
     * @param t The new interval for all user timeouts, in seconds.
     */
    public final void setTimer(int t)
    {
        setTimer(t*1000L);
    }
    //-----------------------------------------------------------------------
    /**
     * Change the timeout interval for all of the users.
     * <p />
     * The new timeout value is set and a new <code>idleTimer</code> is created.
     *
     * @param t The new interval for all user timers.
     */
    public final void setTimer(long t)
    {
        boolean notRunning = (timer == null);
        timeout = t;
        timer = new idleTimer(this, timeout);
        if(notRunning && t != 0)
            new Thread(timer).start();
    }

    //-----------------------------------------------------------------------
    /**
     * Change the trace level for all of the users.
     * <p />
     *
     * @param traceLevel The new trace level.
     */
    public final void setTraceLevel(int traceLevel)
    {
        for (Enumeration e = keys(); e.hasMoreElements(); )
        {
            UserStateObject u = (UserStateObject)get((String)e.nextElement());
            if ( u != null )
            {
                if (u.out.getTraceLevel() != traceLevel )
                    u.openLog(traceLevel);
            }
        }
    }
}

package ORG.fenrotra.access.server;

import ORG.fenrotra.access.api.AuthoException;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is a simple authentication manager that counts open sessions per
 * user and server type.  Note that it keeps no persistence, so the
 * session counts are cleared when the access server is restarted.
 */

public class AuthoMgr 
{
    /**
     * Maps each userid to a Vector of CountInfo, holding at most one entry per server type as
     * matched case-insensitively.
     */
    Hashtable users = new Hashtable();

    /**
     * This method is used whenever a new session between a server and the client
     * is about to be established.  Its purpose is to record the connection in the
     * table for the given user and server type.
     *
     * If the user already has sessions of this server type and the limit
     * (maxSessions, -1 meaning no limit) has been reached, an AuthoException
     * is thrown.
     */
    synchronized public void beginSession( String userid, String serverType,
                                           Integer maxSessions)
        throws AuthoException
    {
        Date d = new Date();
        System.out.println("AuthoMgr.beginSession(): new session for: " +
                           userid + ", " + d);

        // userid must not be null, because Hashtable rejects null keys.
        CountInfo info = findCountInfo(userid, serverType);
        if (info == null)
        {
            System.out.println("AuthoMgr.beginSession(): CountInfo: null");
            // user doesn't own a Vector, so create one
            Vector userCounts = (Vector)users.get(userid);
            if (userCounts == null)
            {
                // user doesn't have an entry yet.  create one
                userCounts = new Vector();
                users.put(userid, userCounts);
            }
            
            // add a new countinfo to the users vector
            info = new CountInfo(serverType, maxSessions);
            userCounts.addElement(info);
        }
        else
        {
            // only check maxsessions if it's not -1 (no limit)
            if (info.maxSessions != -1 && info.currSessions >= info.maxSessions)
                throw new AuthoException(AuthoException.SESSION_LIMIT_EXCEEDED,
                                         "userid=" + userid +
                                         ", serverType=" + serverType);
            // With maxSessions 2, the first call creates the entry at 1, the second passes 1 >= 2
            // and reaches 2, and the third fails 2 >= 2 and throws code 21.
            info.currSessions++;
        }
        System.out.println("AuthoMgr.beginSession(): CountInfo: " +
                           info.toString());
    }

    /**
     * This method is used whenever a session between a server and the client
     * is about to be ended. It will search through the table for the applicable
     * information and decrement the number of sessions for the given user and
     * server type.
     *
     * If the session count drops to zero, it will be removed from
     * the table again.
     */
    synchronized public void endSession( String userid, String serverType )
    {
        Date d = new Date();
        System.out.println("AuthoMgr.endSession(): end session for: " +
                           userid + ", " + d);

        // grab the CountInfo object
        CountInfo info = findCountInfo(userid, serverType);
        // Ending a session that has no entry changes nothing.
        if (info != null)
        {
            info.currSessions--;
            // When the last session of a type ends, the entry is dropped, and the user key too if
            // that was its only type, so no empty Vectors remain.
            if (info.currSessions < 1)
            {
                Vector infoVec = (Vector)users.get(userid);
                // sanity check - vector shouldn't be null since the
                // CountInfo is not null
                if (infoVec != null)
                {
                    // if this user only has one server type open, then
                    // remove the User record.
                    if (infoVec.size() < 2)
                        users.remove(userid);
                    else
                        infoVec.removeElement(info);
                }
            }
            if (info != null)
                System.out.println("AuthoMgr.endSession(): CountInfo: " +
                                   info.toString());
            else
                System.out.println("AuthoMgr.endSession(): CountInfo: 0");
        }
    }

    // Find the CountInfo object corresponding to the given userid and serverType
    private CountInfo findCountInfo(String userid, String serverType)
    {
        if (users == null || userid == null)
            return null;        // No match possible: no users or no userid
        Vector infoVec = (Vector)users.get(userid);
        if (infoVec == null)
            return null;        // No match: this userid is not in the table
        // userid is in the table, get its CountInfo for the serverType
        int numElems = infoVec.size();
        for (int i = 0; i < numElems; i++)
        {
            CountInfo info = (CountInfo)infoVec.elementAt(i);
            // Stored types are lower-cased. A null serverType never matches, because
            // equalsIgnoreCase(null) is false.
            if (info.serverType.equalsIgnoreCase(serverType))
                return info;    // Found it
        }
        return null;            // No match: no serverType matched
    }

    /**
     * Returns one Vector per user, laid out as userID followed by a group per type, for example
     * [u1, db, 2, 5, cat, 1, -1].
     */
    synchronized public Vector allSessions()
    {
        Vector result = new Vector();

        Enumeration userKeys = users.keys();
        while (userKeys.hasMoreElements())
        {
            Vector addVect = new Vector();
            String userID = (String)userKeys.nextElement();
            Vector infoVec = (Vector)users.get(userID);
            if (infoVec != null)
            {
                // This has both a userID and a CountInfo, so add it
                addVect.addElement(userID);
                for (int i = 0; i < infoVec.size(); i++)
                {
                    CountInfo info = (CountInfo)infoVec.elementAt(i);
                    addVect.addElement(info.serverType);
                    addVect.addElement(new Integer(info.currSessions));
                    addVect.addElement(new Integer(info.maxSessions));
                }
                result.addElement(addVect);
            }
        }
        System.out.println("AuthoMgr:result>" + result);
        return result;
    }

    /**
     * Returns the current count as a decimal string, or "0" when the user has no entry for that
     * type.
     */
    synchronized public String numSessions( String userid, String serverType)
    {
        CountInfo info = findCountInfo(userid, serverType);

        if (info != null)
        {
            String sess = new String();
            sess += info.currSessions;
            return sess;
        }
        System.out.println("something went wrong for user "+userid+".");
        return "0";
    }
    
    /**
     * Produces one line per user, for example "u1  [db  2/5]".
     */
    public String toString()
    {
	String NL = System.getProperty("line.separator");
	StringBuffer buf = new StringBuffer();
	Enumeration userKeys = users.keys();
	while (userKeys.hasMoreElements())
	{
	    Object userID = userKeys.nextElement();
	    buf.append(userID + "  " + users.get(userID) + NL);
	}
	return buf.toString();
    }

    // CountInfo is used as elements in the Vector that is
    // the value in the users Hashtable.
    private class CountInfo
    {
        public String serverType;
        public int maxSessions;
        public int currSessions;
        
        public CountInfo(String type, Integer max)
        {
            // serverType must not be null when the first session of a type is created.
            serverType = type.toLowerCase();
            maxSessions = max.intValue();
            // The count starts at 1 because the call that creates the entry is itself a session.
            currSessions = 1;
        }
        
        public String toString()
        {
            return serverType + "  " + currSessions + "/" + maxSessions;
        }
    }
    
}

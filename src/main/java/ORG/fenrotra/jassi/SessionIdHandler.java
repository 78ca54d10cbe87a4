/*
 * Decides whether an HttpMessage starts a new session, and resolves its session id against a
 * JaSSIUsers table. A session id of "0" marks a new session, and getSessionId then builds an id in
 * the form host-port-number from a SecureRandom value. Any other id is returned only if it is
 * already a key in the table; otherwise the result is null.
 */
package ORG.fenrotra.jassi;

import ORG.fenrotra.ops.SessionInfo;

import java.security.SecureRandom;
import java.util.Random;

public class SessionIdHandler implements SessionInfo
{
    private Random randomnum;
    
    public SessionIdHandler()
    { randomnum = new SecureRandom(); }
    
    public boolean isNewSession(Object requestObject)
    {
        HttpMessage httpmsg = (HttpMessage)requestObject;
        if(httpmsg.getSessionid().equals("0"))
            return true;
        else
            return false;
    }
    
    public String getSessionId(Object requestObject, Object activeUsers)
    {
        HttpMessage httpmsg = (HttpMessage)requestObject;
        String sessionid = httpmsg.getSessionid();
        if(sessionid.equals("0"))
        {
            int r = randomnum.nextInt();
            String tmpString = "";
            tmpString = String.valueOf(Math.abs(r));
            // Draws again while the composed id is already a key, so a new session is not given an
            // active user's id.
            while(((JaSSIUsers)activeUsers).containsKey(JaSSI.getHost()+"-"+JaSSI.getPort()+"-"+tmpString))
            {
                r = randomnum.nextInt();
                tmpString = String.valueOf(Math.abs(r));            
            }
            return JaSSI.getHost()+"-"+JaSSI.getPort()+"-"+tmpString;
        }
        else
        {
            if(((JaSSIUsers)activeUsers).containsKey(sessionid))
                return sessionid;
            else
                return null;
        }
    }    
}

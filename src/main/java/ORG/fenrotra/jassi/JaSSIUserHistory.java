package ORG.fenrotra.jassi;

/**
 * A historical log entry for actions taken by a user in a Session.
 * <p>
 * Not all actions are stored.  Only server access actions are recorded. 
 *
 * <p>
 * JaSSI adds one action to the base set of actions defined by the
 * UserHistory class: the HTTP request received.
<PRE>
        public static final int HTTPMESSAGE = 50; // HTTP request received
</PRE>
 * <p>
 * Inherits from:  UserHistory
 * </p>
*/

public class JaSSIUserHistory extends UserHistory
{

    /** Friendly names for action codes. */
    protected static final String[] actions = {
    ("HTTPMESSAGE")
    };


    /** Http request received. */
    public static final int HTTPMESSAGE    = 50; 
    /** The host name of the peer. */
    public String peerHost;         
    /** The IP address of the peer. */
    public String peerAddress;      
    /** The HTTP response header and message body. */
    public String httpResponseHeader;   
    
    /** The HTTP Input data. */
    public HttpMessage httpInputData;
    

 	public JaSSIUserHistory(int activity)
   {
        super(activity);
    }

    /**
     * Record the HTTP response that was returned to the client.
     * @param HttpResponse The HTTP message that was sent to the client.
     */
    public void update(String HttpResponse)
    {
        this.httpResponseHeader = HttpResponse;
        timestamp = System.currentTimeMillis();
    }
    public String peerHost()
    { return peerHost; }
    //----------------------------------------------------------------------
    public String peerAddress()
    { return peerAddress; }
    //----------------------------------------------------------------------
    public String toString()
    {
        StringBuffer str = new StringBuffer(super.toString());
        if (peerHost != null )
            str.append("Peer Host     = " + peerHost + "\n");
        if (peerAddress != null)
            str.append("Peer Address  = " + peerAddress  + "\n");
        if (httpInputData != null)
            str.append("HttpInput = " + httpInputData.getHTTPMsg()  + "\n");
        if (httpResponseHeader != null)
            str.append("HttpResponseHeader = " + httpResponseHeader  + "\n");
 
        return str.toString();
    }
    // -----------------------------------------------------------------
    /**
    Returns the friendly name for the codified action number. The number can be the
    value of one of the static fields defined within this class or a class derived
    from this class.
    @param action One of the static fields defined above or an action defined in a derived
        class that extends this baseclass.
    */
    public String decodeAction(int action)
    {
        if(action == HTTPMESSAGE )
            return actions[HTTPMESSAGE-HTTPMESSAGE];
        else if (action < 0 || action >= defaultActions.length)
            return null;
        else
            return defaultActions[action];
    }
    // -----------------------------------------------------------------
 }

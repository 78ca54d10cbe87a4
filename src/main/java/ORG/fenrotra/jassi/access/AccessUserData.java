package ORG.fenrotra.jassi.access;

import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.access.AccessConnectInfo;
import ORG.fenrotra.jassi.ServerMngr;
import ORG.fenrotra.jassi.UserApplicationContext;
import ORG.fenrotra.jassi.UserStateObject;

/**
 * Holds a user's AccessClient in the user's application context.
 * <p>
 * The client class and its settings come from the AccessConnectInfo that
 * ServerMngr built (the server entry of type "Access"): its ClientClass key names
 * the class. With no such entry, or no class named, or a class that cannot be
 * loaded, the user gets a DefaultAccessClient (free access), so get never
 * returns null.
 */
public class AccessUserData implements UserApplicationContext
{
    private AccessClient client;

    /**
     * Returns the user's AccessClient, creating and initializing it on first use.
     *
     * @param user The user
     * @return The user's AccessClient; never null
     */
    public static AccessClient get(UserStateObject user)
    {
        final String method = "AccessUserData.get()";
        AccessUserData data = (AccessUserData) user.applicationContext().get("AccessUserData");
        if (data == null) {
            data = new AccessUserData();
            data.init(user);
            user.out.println(8, method, "Set up access client " + data.client.getClass().getName() + ".");
        }
        return data.client;
    }

    /**
     * Creates the user's client and puts this object in the user's application context.
     */
    public void init(UserStateObject user)
    {
        AccessConnectInfo info = null;
        if (ServerMngr.allServers() != null)
            info = (AccessConnectInfo) ServerMngr.getServerByType("Access");
        if (info == null)
            info = new AccessConnectInfo();

        String className = info.clientClass();
        if (className != null) {
            try {
                client = (AccessClient) Class.forName(className).newInstance();
            }
            catch (Exception e) {
                user.out.printError(this, 1024, e, "Class Load Error", "Unable to load access client " + className + "; using DefaultAccessClient.");
            }
        }
        if (client == null)
            client = new DefaultAccessClient();

        client.initialize(info, user);
        user.applicationContext().put("AccessUserData", this);
    }

    /**
     * Drops the client. UserStateObject.delete has already closed it.
     */
    public void delete(UserStateObject user)
    {
        client = null;
    }
}

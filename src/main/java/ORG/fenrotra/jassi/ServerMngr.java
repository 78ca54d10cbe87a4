package ORG.fenrotra.jassi;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.serverconnect.ServerConnect;
import ORG.fenrotra.util.IniFile;

import java.util.Enumeration;
import java.util.Hashtable;

/**
JaSSI Server Manger maintains a colection of server connections.
The Server Manager starts and activates a set of server clients for the main  JaSSI server process. The servers that are started and available for client sessions are obtained through the ini file passed to init.
Each server has its own initialization attributes that are included in that ini file. Each server's initialization is done through a client ServerConnect (interface) class. Under ServerMgr, if there are three servers to be created:
        <ul>
            <li>server0</li>
            <li>server1</li>
            <li>server2</li>
        </ul>
 The ini file must contain initiaization section entries for each server created. Each server's initialization attributes are described in the appropriate server client class that is to be loaded.
*/
public class ServerMngr extends InitClass
{
    /** Collection of configured server connections. */
    private static Hashtable allServers;

    //----------------------------------------------------------
    /**
    Create and initialize all of the configured server clients. 
    A collection of all of the configured servers is managed by this method. 
    @param ini The ini file for configuring (initializing) the JaSSI Server Manager.
    */
    public void init(IniFile ini)
    {
        Log.out.println(1, "ServerMngr.init()", "Enter method.");

        allServers = new Hashtable(5);

        // The cache avoids looking up the same class more than once
        // when it is used for more than one server.
        Hashtable cache = new Hashtable(10);

        // Look for servers until we fail to find a server that has a sequence number + 1.
        for(int i=0; ; i++)
        {
            // Determine if there is any names that correspond to this server, server + i + 1
            // e.g., server0, server1, ...
            String tmpStr1 = new String("server" + i);
            String serverName = ini.getValue("ServerMngr", tmpStr1);

            // If there is a server declared, then create a connection to it.
            if (serverName != null)
            {
                // Retrieve the name of the initClass.
                String className = ini.getValue(serverName, "initClass");

                // Only create the class if one is defined for this server.
                if (className != null)
                {
                    try
                    {
                        // Use the Class cache to avoid looking up the same
                        // class more than once.
                        Class serverClass;
                        if (cache.containsKey(className))
                            serverClass = (Class)cache.get(className);
                        else
                        {
                            serverClass = Class.forName(className);
                            cache.put(className, serverClass);
                        }
                        // Load the class that belongs to this server.
                        ServerConnect thisClass = (ServerConnect)serverClass.newInstance();

                        // Initialize the class so that it can then create a connection to the server.
                        thisClass.init(serverName, ini);
                        allServers.put(serverName, thisClass);
                    }
                    catch(Exception ex)
                    { Log.out.printError(this, 1024, ex,"Class Load Error", "Unable to load Server class: " + className); }
                }
            }
            else
            {
               // Terminate the loop when we failed to find a named server.
               // Servers are numbered consecutively, so a missing number
               // ends the list.
                if(i > 0)
                    break;
            }
        }
        Log.out.println(1, "ServerMngr.init()", "Exit method.");
    }

    //----------------------------------------------------------
    /** Return a list of all servers that are to be connected to the JaSSI server instance.
    @see ServerMngr#init
    */
    public static Hashtable allServers()
    { return allServers; }

    //----------------------------------------------------------
    /**
    Return an object that provides access to a specific server initialized from the ini file.
     @param name The entry name for the connection to the server in the ini file.
    */
    public static Object getServer(String name)
    {
        // Extract and return the server.
        return allServers.get(name);
    }

    //----------------------------------------------------------
    /**
     * Return an object that meets the type spequested by type.
     *  All servers are checked for type, and then the first of
     * those entries is returned.
     *
     * @param type The desired type of the server.
     * @return The requested type of server class;
     *      <code>null</code> if no servers match the needed type.
    */
    public static Object getServerByType(String type)
    {
        ServerConnect s = null;

        // Check each of the servers for the type, then extract and return the server
        for (Enumeration e = allServers.keys() ; e.hasMoreElements() ;)
        {
            String serverName = (String)e.nextElement();
            s = (ServerConnect)allServers.get(serverName);
            if ( s != null && s.serverType().equals(type))
                return s;
        }

        return null;
    }

    //----------------------------------------------------------
    /**
    Create a String representation of the collection of servers started with the JaSSI server.
    */
    public String toString()
    {
        Log.out.println(1, "ServerMngr.toString()", "Enter method.");

        String newLine = System.getProperty("line.separator");
        StringBuffer outStr = new StringBuffer();

        outStr.append("Servers:" + newLine);
        outStr.append("--------------------------------" + newLine);

        // iterate through the list of servers.
        for(Enumeration e = allServers.keys() ; e.hasMoreElements() ;)
        {
            String serverName = (String)e.nextElement();
            outStr.append(serverName + newLine);
            outStr.append(allServers.get(serverName).toString());
            outStr.append("--------------------------------" + newLine);
        }

        Log.out.println(1, "ServerMngr.toString()", "Exit method.");

        return outStr.toString();
    }
}

/*
 * Holds one server entry and converts it to and from a comma-separated line
 * hostID,hostname,serverPort,opPort,loadFactor; toString writes the field order the line
 * constructor reads.
 */
package ORG.fenrotra.opserve.opsmanager;

import java.util.StringTokenizer;

//-----------------------------------------------------------------------------
/**
 * This class is a wrapper used to read in and write out the
 * Vector of servers available to the load balancer.
 *
 */
//-----------------------------------------------------------------------------
public class LoadedServer
{
    public String hostID;

    public String hostname;

    public int    serverPort;

    public int    opPort;

    public int    loadFactor;

    public LoadedServer( String line ) throws Exception
    {
        // StringTokenizer drops empty fields, so "h1,,8080,8081,5" yields four tokens and is
        // rejected.
        StringTokenizer st = new StringTokenizer( line, "," );

        if ( st.countTokens() != 5 )
        {
            throw new Exception( "Incorrect token count read" );
        }
        hostID = st.nextToken();
        hostname = st.nextToken();
        // A non-numeric port or load factor throws NumberFormatException.
        serverPort = Integer.parseInt( st.nextToken() );
        opPort = Integer.parseInt( st.nextToken() );
        loadFactor = Integer.parseInt( st.nextToken() );
    }

    public LoadedServer( String id, String host, int sPort, int operPort, int lf )
    {
        hostID = id;
        hostname = host;
        opPort = operPort;
        serverPort = sPort;
        loadFactor = lf;
    }

    @Override
    public String toString()
    {
        return hostID + "," + hostname + "," + serverPort + "," + opPort + "," + loadFactor;
    }
}

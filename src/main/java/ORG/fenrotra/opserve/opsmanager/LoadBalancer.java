/*
 * Keeps a list of LoadedServer entries, stored one per line in a "<type>.load" file, and hands
 * them out in ascending load-factor order. The file-reading constructor loads the file, shuffles
 * the entries, sorts them and then calls reset. reset points the cursor nextServer at the first
 * entry with a positive load factor, and leastLoadedServer returns successive entries from that
 * cursor until the list runs out. writeLoadFile can merge the file's entries into memory before
 * rewriting the file, and deletes the file when no entries remain.
 */
package ORG.fenrotra.opserve.opsmanager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

//------------------------------------------------------------------------
/**
 * This class is used to implement a simple persistent load balancer.
 *
 */
//------------------------------------------------------------------------
public class LoadBalancer extends Vector
{

    /**
     * Cursor used by leastLoadedServer. It starts past any possible index, so calling
     * leastLoadedServer before reset fails with NoAvailableServerException, as it does for a
     * balancer built with the no-argument constructor.
     */
    private int nextServer = Integer.MAX_VALUE;

    // ---------------------------------------------------------------------------------------
    /**
     * Constructor that initializes the internal Vector of LoadedServer
     * objects.
     *
     * @exception NoAvailableServerException if the load file cannot be read
     *            or no server has a positive load factor
     */
    // ---------------------------------------------------------------------------------------

    public LoadBalancer( String loadDir, String serverType ) throws NoAvailableServerException
    {
        super();

        try
        {
            // Appends a separator so that "conf" and "conf/" both give "conf/<type>.load". The
            // type is lower-cased so that the file name does not depend on its case.
            if ( loadDir != null && !loadDir.endsWith( File.separator ) )
            {
                loadDir += File.separator;
            }

            serverType = serverType.toLowerCase();

            String loadFileName = loadDir + serverType + ".load";

            readFile( loadFileName );

            // Shuffling before the sort randomises which of several equal-load servers comes
            // first, apart from the local host, which sort moves ahead.
            perturb();

            sort();

            reset();
        }
        catch ( Exception e )
        {
            // Any failure here, including a missing or unreadable file or reset finding no
            // positive load factor, is reported only as NoAvailableServerException, with no cause
            // attached.
            throw new NoAvailableServerException();
        }
    }

    public LoadBalancer()
    {
        super();
    }

    public void addServer( String hostID, String hostName, int serverPort, int opPort, int loadFactor )
    {
        LoadedServer aServer = new LoadedServer( hostID, hostName, serverPort, opPort, loadFactor );

        // The new entry is appended at the end; the list is not re-sorted and nextServer is
        // unchanged.
        addElement( aServer );
    }

    // ---------------------------------------------------------------------------------------
    /**
     * Returns the lowest load server
     */
    // ---------------------------------------------------------------------------------------
    public LoadedServer leastLoadedServer() throws NoAvailableServerException
    {
        try
        {
            // Returns the entry at the cursor and advances it. There is no wrap-around, so once
            // the cursor is past the last entry every call throws until reset is called again.
            return (LoadedServer) elementAt( nextServer++ );
        }
        catch ( Exception e )
        {
            throw new NoAvailableServerException();
        }
    }

    // ---------------------------------------------------------------------------------------
    /**
     * Resets the balancer to start from the top.
     */
    // ---------------------------------------------------------------------------------------
    public void reset() throws NoAvailableServerException
    {
        int numServers = size();

        // Because the list is sorted ascending, every entry before the first positive load factor
        // is zero or negative and is skipped.
        for ( int i = 0; i < numServers; i++ )
        {
            if ( ( (LoadedServer) elementAt( i ) ).loadFactor > 0 )
            {
                nextServer = i;

                return;
            }
        }
        // With no positive entry, including an empty list, the cursor is set to zero and the
        // caller is told that no server is available.
        nextServer = 0;

        throw new NoAvailableServerException();
    }

    // ---------------------------------------------------------------------------------------
    /**
     * Writes out the state of the load balancer.
     */
    // ---------------------------------------------------------------------------------------
    public synchronized void writeLoadFile( String loadDir, String type )
    {
        writeLoadFile( loadDir, type, true );
    }

    public synchronized void writeLoadFile( String loadDir, String type, boolean readFirst )
    {
        if ( loadDir != null && !loadDir.endsWith( File.separator ) )
        {
            loadDir += File.separator;
        }
        type = type.toLowerCase();

        PrintWriter loadWriter = null;
        try
        {
            String loadFileName = loadDir + type + ".load";

            // Merging adds only servers not already held, so for a server already present the
            // in-memory load factor is what gets written back.
            if ( readFirst && new File( loadFileName ).exists() )
            {
                readFile( loadFileName );
            }

            if ( size() >= 1 )
            {
                // Overwrites the file with each entry in current list order, using
                // LoadedServer.toString so that readFile can parse it back.
                loadWriter = new PrintWriter( new FileWriter( loadDir + type + ".load" ) );
                int numServers = size();
                for ( int i = 0; i < numServers; i++ )
                {
                    loadWriter.println( elementAt( i ) );
                }
            }
            else
            {
                // An empty list removes the file rather than leaving stale entries.
                File loadFile = new File( loadDir + type + ".load" );
                if ( loadFile.exists() && !loadFile.delete() )
                {
                    System.out.println( "LoadBalancer:Unable to delete file: " + loadFile );
                    System.out.println( "Check file permissions.  Load data may be compromised" );
                }
            }
        }
        catch ( Exception e )
        {
            // Errors are printed and swallowed, so the caller gets no signal that the file was not
            // written.
            e.printStackTrace();
            System.out.println( "LoadBalancer:Unable to write load file for : " + type );
            System.out.println( "Check file permissions.  Load data may be compromised" );
        }
        finally
        {
            if ( loadWriter != null )
            {
                loadWriter.close();
            }
        }
    }

    private void readFile( String loadFileName ) throws IOException
    {
        BufferedReader fin = new BufferedReader( new FileReader( loadFileName ) );

        // Reading stops at the first line LoadedServer cannot parse, and later lines are ignored.
        while ( fin.ready() )
        {
            try
            {
                LoadedServer newServer = new LoadedServer( fin.readLine() );
                int i = 0;

                for ( ; i < size(); i++ )
                {
                    LoadedServer oldServer = (LoadedServer) elementAt( i );

                    // A server is identified by hostID, hostname, server port and op port; the
                    // load factor is not part of the match.
                    if ( newServer.serverPort == oldServer.serverPort && newServer.hostID.equals( oldServer.hostID )
                            && newServer.hostname.equals( oldServer.hostname ) && newServer.opPort == oldServer.opPort )
                    {
                        break;
                    }
                }

                // The loop reaches the end only when no match was found. Duplicates, whether
                // already in memory or repeated in the file, are therefore skipped and the first
                // copy kept.
                if ( i == size() )
                {
                    addElement( newServer );
                }
            }
            catch ( Exception e )
            {
                break;
            }
        }

        fin.close();
    }

    // ---------------------------------------------------------------------------------------
    /**
     * Sorts the servers into lowest load first order
     */
    // ---------------------------------------------------------------------------------------
    private void sort()
    {
        String localHost;

        try
        {
            localHost = OpsManager.getHostMap().getLocalHostName();
        }
        catch ( Exception e )
        {
            // If the local host name cannot be obtained, ties favour an entry named "localhost".
            localHost = "localhost";
        }

        int numElements = size();

        // Exchange sort. Each position i is compared with every later j and swapped when j has a
        // lower load, or an equal load and is the local host. For loads [3,1,2], i=0 swaps with
        // j=1 to give [1,3,2], then i=1 swaps with j=2 to give [1,2,3].
        for ( int i = 0; i < numElements - 1; i++ )
        {
            for ( int j = i + 1; j < numElements; j++ )
            {
                LoadedServer s1 = (LoadedServer) elementAt( i );
                LoadedServer s2 = (LoadedServer) elementAt( j );

                if ( s1.loadFactor > s2.loadFactor )
                {
                    setElementAt( s1, j );
                    setElementAt( s2, i );
                }
                else if ( s1.loadFactor == s2.loadFactor )
                {
                    // at equal load the local host is moved ahead
                    if ( localHost.equalsIgnoreCase( s2.hostname ) )
                    {
                        setElementAt( s1, j );
                        setElementAt( s2, i );
                    }
                }

            }
        }
    }

    // ---------------------------------------------------------------------------------------
    /**
     * Shuffles the elements around in the Vector.
     */
    // ---------------------------------------------------------------------------------------
    private void perturb()
    {
        int numElements = size();

        for ( int i = 0; i < numElements; i++ )
        {
            // Picks a random index in [0, numElements) and swaps that entry with position i.
            int j = (int) Math.floor( Math.random() * numElements );
            Object obj = elementAt( j );
            setElementAt( elementAt( i ), j );
            setElementAt( obj, i );
        }
    }
}

package ORG.fenrotra.jassi;

import ORG.fenrotra.log.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

//-----------------------------------------------------------------------
/**
    A collection of MIME types that are based upon file extensions.
    The MimeTypes class is a Hashtable of MIME types. The MIME type is the
    content_type header field value, or the first column, in the mime ini file. The second column
    (the file extension) is the lookup key for the hashtable.
    <br />For example, if you have something like the following in the mime ini file:
 * <pre>
        text/html     html
        text/plain    txt
 * </pre>
    then a file request with an extension value of html will return the content_type of text/html. The extension
    txt will return text/plain.
*/
public class MimeTypes extends Hashtable
{
    //----------------------------------------------------------
    /**
     * Return a collection of MIME types -- instantiate a hashtable with the supplied mime data.
     *
     * <p>Populate the hashtable with MIME data read from the named file.
     * </p>
     *
     * @param initialCapacity How big to make the hashtable.
     * @param iniName Name of the file containing MIME type headers and extensions
    */
    public MimeTypes(int initialCapacity, String iniName)
    {
        super(initialCapacity);
        readFile(iniName);
    }

    //----------------------------------------------------------
    /**
    Read the entries of the mime ini file into the hashtable. Only extension and header value is read in.
    */
    private final void readFile(String iniName)
    {
        String method = "MimeTypes.readFile()";
        String dataLine = "";

        Log.out.println(method, "Loading mime types from ini file: " + iniName);
        try
        {
            BufferedReader iniReader = new BufferedReader(new FileReader(iniName));
            try
            {

            // Keep reading until we have reached EOF
            while (dataLine != null)
            {
                // Read in the next line of data from the file.
                dataLine = iniReader.readLine();
                if (dataLine == null)
                    break;

                // Parse the line of data from the Mime ini file.
                StringTokenizer st = new StringTokenizer(dataLine);
                if (st.countTokens() < 2)
                    continue;

                String name = null;
                String value = null;

                // Retrieve the header value of the Mime data.
                value = st.nextToken();

                // Retrieve the extension name of the Mime data. 
                name=st.nextToken();
                if(name != null)
                {
                    put(name,value);
                }
            if(Log.out.traceOn(64))
                    Log.out.println("Mime ext = " + name + ",  Mime header = " + value);

            }
            }
            finally
            {
                iniReader.close();
            }
            Log.out.println(method, "Finished loading Mime types.");
        }
        catch(NoSuchElementException e1) {}
        catch(FileNotFoundException e2)
        { Log.out.println(method, "File not found for loading mime types."); }
        catch(IOException e3) {}
    }
}

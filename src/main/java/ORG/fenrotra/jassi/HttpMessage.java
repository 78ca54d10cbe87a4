package ORG.fenrotra.jassi;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.Util;

import java.io.BufferedReader;
import java.io.IOException;

/**
    Class HttpMessage processes and stores the request information required to service the HTTP request.
*/
public class HttpMessage
{

    /** Unique key/value pairs contained in the Http Message. */
    private DataPairs httpMsg            = null;
    /** The raw HTTP message request string. */
    private StringBuffer rawHttpMsg      = new StringBuffer(200);
    /** The body of the HTTP message. */
    private String httpBody              = "";

    /** The length of the HTTP message body. */
    private int contentLength            = 0;
    /** STOP command issued flag. */ 
    private boolean stopCommandIssued    = false;

    /** New line character sequence. */
    private static final String nL = System.getProperty("line.separator");

    /** The session ID of the user making the request. */
    private String sessionid               = "";
    /** The thread ID of the request. */
    private String threadid                = "";

    /** The multipart data flag of the request. */
    private boolean multipart      = false;
    /** The multipart boundary character sequence of the request. */
    private String multiPartBoundary = "";

    /**
        Construct an HttpMessage object, parsing the request from the reader if one is given.
    */
    public HttpMessage(BufferedReader sockin)
    {
        // Initialize the attributes to a new base HTTP message.
        httpMsg =  new DataPairs(10);

        // Parse the input request.
        if (sockin != null)
            parseMessage(sockin);
    }
    //-----------------------------------------------------------------------
    // Instance Methods
    //-----------------------------------------------------------------------

    // -------------------------------------------------------
    /**
     * Return the multipart data flag of the HTTP message object.
     * @return The multipart data flag of the HTTP message object.
     */
    public boolean isMultiPartData()
    { return multipart; }
    //-----------------------------------------------------------------------
    /**
     * Return the multipart boundary of the HTTP message object.
     * @return The multipart boundary of the HTTP message object.
     */
    public String multiPartBoundary()
    { return multiPartBoundary; }
    //-----------------------------------------------------------------------
    /**
     * Return the length of the HTTP message body.
     * @return The length of the HTTP message body.
     */
    public int getContentLength()
    { return contentLength; }

    //-----------------------------------------------------------------------
    //--- Class Methods
    //-----------------------------------------------------------------------
    /**
     * Retrieve the value that was in the HTTP header relating to the content
     * length of the request.
     * Example:
     * <pre>
     *      Content-Length: 30
     * </pre>
     * @param httpMessage The HTTP message to parse to determine the value of
     *          the content length.
     * @return The content length of the HTTP message.
     */
    public final static int getContentLength(String httpMessage)
    { return parseContentLength(httpMessage); }

    //-----------------------------------------------------------------------
    /**
     * Create a default HTTP header using the supplied message body as the
     * payload.
     * @param httpBody The data to place in the payload of the message.
     * @return The default HTTP header.
     */
    public final String getDefaultHTTPHeader(String httpBody)
    {
        StringBuffer header = new StringBuffer("HTTP/");
        header.append(JaSSI.HTTPHeaderVersion());
        header.append(" 200 OK\r\n");
        header.append("Content-Type: text/html\r\n");
        header.append("Content-Length: ");
        header.append(httpBody.length());
        header.append("\r\n\r\n");
        return (header.toString());
    }

    //-----------------------------------------------------------------------
    // Assessor methods for Http Message fields.
    //-----------------------------------------------------------------------
    /**
     * Return the DataPairs that contain the information from the HTTP header.
     * @return The DataPairs for the HTTP header.
     */
    public final DataPairs getHTTPMsg()
    { return httpMsg; }

    //-----------------------------------------------------------------------
    /**
     * Return the raw HTTP message data.
     * @return The raw HTTP message data.
     */
    public final StringBuffer getRawHTTPMsg()
    { return rawHttpMsg; }

    //-----------------------------------------------------------------------
    /**
     * Return the session ID that is associated with the HTTP message.
     * @return The session ID that is associated with the HTTP message.
     */
    public final String getSessionid()
    {
        // Retrieve the session id from the HTTP message.
        sessionid = httpMsg.get("SessionID");

        // If not set, fall back to the lower-case key.
        if (sessionid == null || sessionid.length() == 0)
            sessionid = httpMsg.get("sessionid");

        return sessionid;
    }

    //-----------------------------------------------------------------------
    /**
     * Return the STOP command flag of the HTTP message. If true, then the
     * JaSSI server should be stopped.
     * @return The STOP command flag. If true, then JaSSI should be stopped.
     */
    public final boolean getSTOPCommandIssued()
    { return stopCommandIssued; }

    //-----------------------------------------------------------------------
    /**
     * Return the thread ID that is associated with the HTTP message request.
     * @return The thread ID that is associated with the HTTP message request.
     */
    public final String getThreadid()
    {
        // Retrieve the thread id from the HTTP message.
        threadid = httpMsg.get("ThreadID");

        // If not set, fall back to the lower-case key.
        if (threadid == null || threadid.length() == 0)
            threadid = httpMsg.get("threadid");

        return threadid;
    }

    //-----------------------------------------------------------------------
        // --- Utility Methods
    //-----------------------------------------------------------------------
    /**
     * Parse the HTTP message to determine the content length of the HTTP requst. 
     * @param httpMessage The HTTP message to parse to determine the value of
     *          the content length.
     * @return The length of the content contained in the message.
     */
    public final static int parseContentLength(String httpMessage) 
    {
        // If there is no content,  return 0.
        if (httpMessage == null)
            return 0;

        char delim = '\r';
        int i = 0;
        int j = 0;
        int len = 0;
        String data;

        //header content Header with value
        String clh = "Content-Length: ";

        // Extract the content-length from the header of the HTTP request.
        i = httpMessage.indexOf(clh);
        if (i != -1)
        {
            i  = i + 16;
            j = httpMessage.indexOf(delim, i);
            if (j == -1)
                j = httpMessage.length();
            data  = httpMessage.substring(i, j);
            try
            { len = Integer.parseInt(data); }
            catch (Exception e) {}
        }

        return len;
    }

    //-----------------------------------------------------------------------
    /**
     * Return a string representation of the HttpMessage object.
     * @return A string representation of the contents of an HttpMessage object.
     */
    public final String toString()
    {
        StringBuffer buf = new StringBuffer();

        buf.append(nL + "-------------------" + nL);
        buf.append("HttpMessage Object" + nL);
        buf.append("-------------------" + nL);
        buf.append("SessionID         = " + getSessionid() + nL);
        buf.append("ThreadID          = " + getThreadid() + nL);
        buf.append("contentLength     = " + contentLength + nL);
        buf.append("stopCommandIssued = " + stopCommandIssued + nL);
        buf.append("httpMsg           = " + nL + httpMsg + nL);
        buf.append("httpBody          = " + nL + httpBody + nL);
        buf.append("-------------------" + nL);
        buf.append("RawHttpMessage (begin)" + nL);
        buf.append("-------------------" + nL);
        buf.append(Util.hexDump(rawHttpMsg.toString(), rawHttpMsg.length(), "") + nL);
        buf.append("-------------------" + nL);
        buf.append("RawHttpMessage (end)" + nL);
        buf.append("-------------------" + nL);

        return buf.toString();
    }

    //-----------------------------------------------------------------------
    // --- Internal housekeeping methods
    //-----------------------------------------------------------------------
    /**
     * Parses the input stream to retrieve information from the HTTP header.
     * @param sockin The input stream to parse for the HTTP header request.
     */
    private void parseMessage(BufferedReader sockin)
    {
        String method = "HttpMessage.parseMessage()";
        String headerLine = null;
        String headerKey = "";
        String headerValue = "";

        Log.out.println(1, method, "Enter method.");

        // Retrieve the first line of the HTTP request header.
        try
        { headerLine = sockin.readLine(); }
        catch (IOException ex)
        {
            Log.out.printError(this, 1024, ex, "Socket Read Error", "Unable to read the Http Message off the socket");
            return;
        }

        // If there was something returned read.
        if (headerLine != null)
        {
            // Put the HTTP url text into the httpMsg element.
            httpMsg.addElement("url", headerLine);
            if (headerLine.indexOf("STOP:") > -1)
                stopCommandIssued = true;

            // Keep the request line in the raw HTTP message.
            rawHttpMsg.append(headerLine + nL);

            // Retrieve the next line of the HTTP header from the socket.
            try
            { headerLine = sockin.readLine(); }
            catch (IOException ex)
            {
                Log.out.printError(this, 1024, ex, "Socket Read Error", "Unable to read the Http Message off the socket");
                return;
            }

        // While there are lines to read on the HTTP header and the header length is greater than zero, store the key/values extracted.
            while (headerLine != null && headerLine.length() > 0)
            {
                int pos = headerLine.indexOf(":");
                if (pos != -1)
                {
                    headerKey = headerLine.substring(0, pos);
                    headerValue = headerLine.substring(pos + 1 );

                    // Remove lead and trailing white space from the headers.
                    headerKey = headerKey.trim();
                    headerValue = headerValue.trim();
                    httpMsg.addElement(headerKey, headerValue);
                    rawHttpMsg.append(headerLine + nL);

                    // Store the data for future use.
                    if (headerKey.equalsIgnoreCase("Content-length"))
                    {
                        try
                        { contentLength = Integer.parseInt(headerValue); }
                        catch (NumberFormatException e)
                        { contentLength = 0; }
                    }
                    else if (headerKey.equalsIgnoreCase("Content-Type") && headerValue.toLowerCase().startsWith("multipart") )
                    {
                        multipart = true;
                        int b = headerValue.indexOf("boundary=");
                        if (b != -1)
                            multiPartBoundary = headerValue.substring(b + 9);
                    }
                }
                try
                { headerLine = sockin.readLine(); }
                catch (IOException ex)
                {
                    Log.out.printError(this, 1024, ex, "Socket Read Error", "Unable to read the Http Message off the socket");
                    return;
                }
            }
        }

        if (contentLength > 0)
            getHTTPBody(sockin);

        Log.out.println(8, method, "------------" + nL + "HTTP Message" + nL + "------------" + httpMsg.toString(" : ") + nL);

        Log.out.println(1, method, "Exit method.");

        return;
    }

    //-----------------------------------------------------------------------
    /**
     * Read the HTTP message payload from the socket.
     * @param sockin The input stream to the socket that is receiving the HTTP
     *          requst message.
     */
    private final void getHTTPBody(BufferedReader sockin)
    {
        String method = "HttpMessage.getHTTPBody()";
        char[] data = new char[Math.min(contentLength, 8192)];

        // Let the StringBuffer grow as the Content-length data arrives.
        StringBuffer s = new StringBuffer(data.length);

        // Read in all of the namevalue pairs for this client transaction.
        int len = 0;
        int totalLen = 0;
        int numTries = 50;

        try
        {
            while (totalLen < contentLength)
            {
                len = sockin.read(data, 0, Math.min(data.length, (contentLength-totalLen)));
                if (len > 0)
                {
                    s.append(data, 0, len);
                    totalLen += len;
                }
                else if (len == 0)
                {
                    if (--numTries > 0)
                    {
                        try
                        { Thread.sleep(100); }
                        catch (InterruptedException e) {}
                    }
                    else
                    { throw new IOException(""); }
                }
                else
                { throw new IOException(""); }
            }
        }
        catch (IOException ex)
        {
            Log.out.printError(this, 1024, ex, "Socket Read Error", "Unable to read the Http Message off the socket");
            return;
        }

        // Store the full HTTP message body.
        httpBody = s.toString();
        rawHttpMsg.ensureCapacity(rawHttpMsg.length()+contentLength+10);
        rawHttpMsg.append(httpBody);
        rawHttpMsg.append(nL);

        // Add the http body to a key entry named body.
        httpMsg.addElement("body", httpBody);
    }
}

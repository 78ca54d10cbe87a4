package ORG.fenrotra.jassi;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.util.CancellableThread;
import ORG.fenrotra.util.URLEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This object is used as the communication mechanism between JaSSI and the plugin
 * classes.
 *
 * This object is passed to the running class in the runit method, and can be used
 * to pass information back and forth between JaSSI and the class. All public methods
 * are intended for non-adminstration use.
 *
 */
 public class RequestManager {

    private static final String nL = System.getProperty("line.separator");

    private static int JaSSIPort = JaSSI.getPort();  // The port the HTTP server is running on.
    private static String hostName = JaSSI.getHost();  // The hostname of the server.
    private String next = "";       // The next URI to process
    private String htmlPage = "";   // storage for HTML document
    private String httpResponse = ""; // storage for HTML document
    private String mimeTypeExt = ""; // Storage for mime type extension value
    private String postProcess = "";     // storage for post processing instructions
    private String failurePage = null; // The failure page to use when a class is not found or the class throws an exception
    private String httpResponseStatusCode = "200";
    private String httpResponseStatusMsg = "OK";
    private DataPairs httpResponseHeaders = null; // Storage for headers to be sent in response
    private boolean deletingUser = false;     // If true, user is deleted from DB
    private DataPairs httpMsg;        // HTTP header info for inbound msg
    private HttpMessage httpObj;        // The httpObj object

    public Action  action = null;
    /**
     * UserStateObject for processing request.
     */
    public UserStateObject user = null;

    public RequestManager()
        {
        this(null, null);
        }

    /**
     * Create a RequestManager object
     *
     * @param userobj A UserStateObject object
     * @param p An HttpMessage object
     */
    public RequestManager(UserStateObject userobj, HttpMessage p)
        {
        String method = "RequestManager()";
        String url = null;
        String body = "";

        httpObj = p;
        httpMsg = (p != null) ? p.getHTTPMsg() : null;

        user = userobj;
        failurePage = JaSSI.getFailurePage();
        if (user != null) {
          action = new Action(user, p);
          if (user.out.traceOn(8))
            user.out.println(8, method, toString() );
        }

        }


    /**
     * Appends extra variables passed from the server to the
     * initial requestand next class in the chain.
     * @param parms Extra CGI style vars passed as :v1=x:v2=y:v3=z
     */
    public final void appendParmstoNext(String parms)
        {
        if (parms != null) {
          if (hasNext())
            action.nextCmd += ":";
          action.nextCmd += parms;
        }
        }

    /**
    * This method returns the status of the client delete user attribute.
    */

    public final boolean deletingUser() { return deletingUser;}

    /**
     * Convert all &ref; declarations in the <code>String</code> to values.
     * &amp;++ref; and &amp;--ref; are supported as increment and
     * decrement operators.
     *
     * @param  output Source <code>String</code> to convert
     * @return The revised <code>String</code>
     */
    public String doEntitySubstitution(String output)
    {
    return doEntitySubstitution(output,null, 1);
    }

    public String doEntitySubstitution(String output, int level)
    {
    return doEntitySubstitution(output,null, level);
    }

        /**
	 * Recursive method to convert all &ref; declarations in the
         * <code>String</code> to values.
         *
	 * @param  output Source <code>String</code> to convert
         * @param  newPage buffer to use for output of parsed data
         * @param  level recursion depth; more than 15 levels yields ""
	 * @return The revised <code>String</code>
	 */
    public String doEntitySubstitution(String output, StringBuffer newPage,
	int level)
	{
        if(output.indexOf('&') < 0)
	   return output;

	String method = "RequestManager.doEntitySubstitution()";

        if (level > 15) {
	   System.out.println("doEntitySubstitution loop on: " + output);
           return "";
           }

	char[] chArray = output.toCharArray();
        if(newPage == null)
	    newPage = new StringBuffer();
	String entity = "";
	String entValue = null;
	String entType = "";

        int pos = 0;
        int ampPos = 0;
        int begPos = 0;
	int entBegPos = 0;
	int entEndPos = 0;
        int tmpValue = 0;

	int len = chArray.length;
        user.out.println(1, method, "Enter method.");

	while (pos < len) {
	    begPos = pos;
            ampPos = output.indexOf('&', pos);
            if (ampPos == -1)
                pos = len - 1;
            else
                pos = ampPos;

            if (pos == len - 1) {
               newPage.append(chArray, begPos, chArray.length - begPos);
               break;
            } else
               newPage.append(chArray, begPos, pos - begPos);

	    entType = "";
	    pos++;
	    entBegPos = pos;

            while (entType == "" && pos < len) {
		entEndPos = pos;
                switch (chArray[pos]) {
                   case '%':
			entType = "%";
			break;
                   case '!':
			entType = "!";
			break;
                   case ';':	// handle &;
			entType = ";";
			break;
                   case '+':       // handle &++
			if (((pos + 1) < len) && (chArray[pos + 1] == '+')) {
			   entType = "++";
			   pos++;
                           }
			break;
                   case '-':       // handle &--
			if (((pos + 1) < len) && (chArray[pos + 1] == '-')) {
			   entType = "--";
			   pos++;
                           }
			break;
		    case '&':	// handle &&
			entType = "&";
		        pos--;  // go back 1 for this one, since it's noncanidate
		        break;
                    }
                pos++; // increment position
                }   // END_WHILE

            // entity = chArray string from entBegPos -> entEndPos
	    entity = output.substring(entBegPos, entEndPos);
	    entValue = (String) user.get(entity, this);

            if (user.out.traceOn(8))
                    user.out.println(
			"Entity type  = '" + entType + "'" +nL+
			"Entity       = '" + entity + "'" +nL+
			"Entity Value = '" + entValue + "'" +nL);

            if (entValue == null  ||  entType.length() <= 0) {
              if (entType.equals("&")) {
                  newPage.append(output.substring(entBegPos - 1, entEndPos));
                  } // end if
              else
                  newPage.append(output.substring(entBegPos - 1, pos));
              continue;
              }

	    switch(entType.charAt(0)) {
                case '%':
		    if (entValue.indexOf('&') > -1 )
			  entValue = doEntitySubstitution(entValue,null,level+1);
		    URLEncoder.encodeAndAppend(entValue, newPage);
		    break;
		case '!':
                    if (entValue.indexOf('&') > -1 )
                          entValue = doEntitySubstitution(entValue,null,level+1);
		    escapeAndAppend(entValue, newPage);
		    break;
                case '+':
                case '-':
		    if (entValue.indexOf('&') > -1 )
			  entValue = doEntitySubstitution(entValue,newPage,level+1);
		    else
		          newPage.append(entValue);
                    try {
                        tmpValue = user.getInt(entity);
                        if (entType.equals("++"))
                            tmpValue++;
                        else
                            if (entType.equals("--"))
                                tmpValue--;
                        user.put(entity, String.valueOf(tmpValue));
                        } // END try
                    catch (java.lang.NullPointerException ee) {
                                        user.out.println(8, method,
                                            "NullPointerException: user.getInt(entity) for entity = " + entity);
                                        } // END catch
                    catch (java.lang.ClassCastException ee) {
                                        user.out.println(8, method,
                                            "ClassCastException: user.getInt(entity) for entity = " + entity);
                                        } // END catch
		    break;
                default:
		    if (entValue.indexOf('&') > -1 )
			  entValue = doEntitySubstitution(entValue,newPage,level+1);
		    else
		          newPage.append(entValue);
		    break;
                } // END_SWITCH

            } // END_WHILE {for next entity}

        user.out.println(1, method, "Exit method.");
	return newPage.toString();
	}

    /**
     * Converts the string <code>s</code> to HTML. It maps <code>'&lt;'</code>
     * to <code>'&amp;lt;'</code>, <code>'&gt;'</code> &amp;gt;, and <code>'&amp;'</code>
     * to <code>'&amp;amp;'</code>.
     *
     * @param s String to convert
     * @return Converted String
     */
    public static String escape(String s) {
	if (s == null)
	    return null;
        StringBuffer sbuf = new StringBuffer();
	escapeAndAppend( s, sbuf );
	return sbuf.toString();
	}

    /**
     * Converts the string <code>s</code> to HTML and appends it to a buffer.
     * See <code>escape(String)</code> for further details about the conversion.
     *
     * @param s String to append
     * @param sbuf String's data appended to
     */
    public static void escapeAndAppend( String s, StringBuffer sbuf ) {
	if (s == null)
	    return;

	char[] ary = s.toCharArray();

	for (int i=0; i<ary.length; ++i)
	    switch(ary[i])     {
		    case '&':
		    sbuf.append("&amp;");
                    break;

		    case '<':
		    sbuf.append("&lt;");
                    break;

		    case '>':
		    sbuf.append("&gt;");
                    break;

		    case '"':
		    sbuf.append("&quot;");
                    break;

		    default:
                    if( ary[i] < 160 ) {
                        sbuf.append(ary[i]);
                    } else {
                        sbuf.append("&#").append(Integer.toString(ary[i])).append(";");
		    }
		break;
        }
	}

    /**
     * Returns the name of the failure page configured in the JaSSI properties file,
     * or null if none configured.
     *
     * This failure page is used by JaSSI when it is unable to locate the class
     * to execute or the class throws an exception.
     *
     * @return The URI of the failure page if one is configured, null otherwise.
     */
    public final String getFailurePage() { return failurePage; }

    /**
       * Returns the last component of the referer string associated with
     * the page request from an HTTP header. This method strips any
       * leading components of the referer value that are not HTML
     * namespace references. If the Referering page is not an HTML page
       * the whole referer string is returned.
     *
     * @return The filtered HTTP Referer value.
     */
    public final String getFilteredReferer() {
	    String refer = null;
        int pos = -1;

        refer = httpMsg.get("Referer");
        if (refer == null) {
            refer = httpMsg.get("referer");
            if (refer == null) {
                user.out.println(8, "Referer is NULL" );
                return null;
                }
        }

        pos = refer.indexOf(JaSSI.getNameSpace());
        if(pos != -1)
	        return refer.substring(pos);

	    return refer;
    }

    /**
     * Returns the name or IP of the host as reported by JaSSI.
     *
     * @return The hostname of the server.
     */
    public static final String getHostName() { return hostName;}

    /**
     * Returns the HTML document of this RequestManager object.
     *
     * @return The HTML document of this RequestManager object.
     */
    public final String getHtmlPage() { return htmlPage; }

    /**
     * Returns the hTTP HEADER for this RequestManager object.
     *
     * @return The HTTP HEADER for this RequestManager object.
     */
    public final String getHTTPHeader(String body) {
        String method = "RequestManager.getHTTPHeader()";

	    Log.out.println(1, method, "Enter method.");

	    SimpleDateFormat d=new SimpleDateFormat ("EEE',' dd MMM yyyy HH:mm:ss 'GMT'");  // RFC 1123
        d.setTimeZone(TimeZone.getTimeZone("GMT"));
	    Date date1String = new Date();
	    String dateNow = d.format(date1String);
        StringBuffer header = new StringBuffer();

        // Build the response HTTP header
        header.append("HTTP/");
        header.append(JaSSI.HTTPHeaderVersion());
        header.append(" ");
    header.append(getHTTPResponseStatus());
        header.append("\r\n");
        header.append("Date: ");
        header.append(dateNow);
        header.append("\r\n");
        header.append("Server: JaSSI-WebZ");
        header.append("/4.2.0");
        header.append("\r\n");

        header.append("Content-Type: ");
        header.append(getMimeTypeHeader());
        header.append("\r\n");

        if (body != null) {
            header.append("Content-Length: ");
            header.append(body.length());
            header.append("\r\n");
            }

        if(httpResponseHeaders != null) {
        int size = httpResponseHeaders.size();
        for (int i = 0; i < size; i++) {
            DataPair dp = (DataPair) httpResponseHeaders.elementAt(i);

            header.append(dp.name());
            header.append(": ");
            header.append(dp.get());
            header.append("\r\n");
            }
        }

        header.append("\r\n");

        Log.out.println(8, method, "HTTP header = " + header);

    	Log.out.println(1, method, "Exit method.");
        return header.toString();
        }

    /**
     * Returns the DataPairs object for this RequestManager object.
     *
     * @return The DataPairs object for this RequestManager object.
     */
    public final DataPairs getHttpMsg() { return httpMsg; }

    /**
     * Returns the HttpMessage object for thisRequestManager object.
     *
     * @return The HttpMessage object for this RequestManager object.
     */
    public final HttpMessage getHttpObject() { return httpObj; }

    /**
     * Returns the cached HTTP response value assigned to this RequestManager
     * object.  This value is set by assigning a value to the RequestManager
     * object passed as an argument of the runit() method using the
     * putHttpResponse() method.
     *
     * @return The HTTP resonse page.
     */
    public final String getHttpResponse() { return httpResponse; }

    /**
     * Returns the HTTP Response Status line.
     * Contains the Status code and the Message string.
     *
     * @return The HTTP Status line returned to HTTP client.
     */
    public final String getHTTPResponseStatus() {
        return new StringBuilder(String.valueOf(httpResponseStatusCode)).append(" ").append(httpResponseStatusMsg).toString();
    }

    /**
     * Returns the HTTP Response Status Code.
     *
     * @return The HTTP comman Status Code returned to HTTP client.
     */
    public final String getHTTPResponseStatusCode() { return httpResponseStatusCode; }

    /**
     * Returns the HTTP Response status Message string.
     *
     * @return The HTTP comman Status Message string returned to HTTP client.
     */
    public final String getHTTPResponseStatusMsg() { return httpResponseStatusMsg; }

    /**
     * Returns the port upon which JaSSI is configured to receive connections.
     *
     * @return The port the HTTP server is running on.
     *
     */
    public static final int getJaSSIPort() { return JaSSIPort;}


    /**
     * Returns the name of the class to be executed when the current class
     * finishes execution and terminates.
     *
     * @return The name of the class to be executed when the current class finishes execution.
     */
    public final String getNext() { return next;}


    /**
     * Returns the name of any command to be sent to the post processor.
     *
     * @return The set command to be sent to the JaSSI post processer.
     *
     */
    public final String getPostProcess() { return postProcess;}

    /**
     * Returns a boolean if there are more command tokens or not.
     *
     *
     @return True if there are more commands to process, False otherwise.
     *
     */
    public final boolean hasNext() {
        if (action.nextCmd.length() > 0)
            return true;
        else
            return false;
        }


    /**
    * Allows a class to specify to JaSSI which class should be executed next after
    * the running class is terminated.
    *
    * Each set to this method overwrites the value of the previous set.  Therefore,
    * if this method is used more than once in an instance, only the last one is
    * accepted.
    *
    * @param nextUrl URI or URL for the next class to execute.
    * @see RequestManager#getNext()
    *
    */
    public final void makeNext(String nextUrl) {

        user.out.println(1, "RequestManager.makeNext()", "Enter method.");
        if (nextUrl == null || nextUrl.indexOf("../") > -1) {
           // Disallow a "next" specification that looks dodgy
           next = "";
           putHttpResponse("");
           putHttpResponseStatus("403","Forbidden");
           Log.out.println("****> ALERT: unusual nextUrl value.  This may indicate a possible hacking attempted: " + nextUrl + "\n\t****>User Data:" + user + "\t******>END_USER_DATA<******");
           }
        else if (nextUrl.indexOf("://") != -1) { // Absolute URI/URL - redirect to other host
           putHttpResponse("");
           putHttpResponseStatus("302","Moved");
           putHttpResponseHeader("Location",nextUrl);
           }
        else
           next = nextUrl;

        if (user.out.traceOn(8))
            user.out.println("RequestManager.makeNext()",
                    "Setting next to '" + next + "'");

        user.out.println(1, "RequestManager.makeNext()", "Exit method.");
        }

    /**
     * This method allows an Action object to send commands to the post processor in some contexts.
     *
     * @param cmd The JaSSI command to be sent to the JaSSI post processer.
     */
    public final void makePostProcess(String cmd) { postProcess = cmd;}

   /**
    * Parse for <oclc-app>
    */
   public String parseOclcApp(String htmlString)
       {
       String method = "RequestManager.parseOclcApp()";


        String appString = "";
        String newhtmlString = "";
        int posBeg = -1;
        int posEnd = -1;
        int tmpEndPos = -1;
        String newURL = null;
        String URL = null;
        String tagData = null;
        DataPairs newWidgets = null;
        DataPairs Widgets = null;

        user.out.println(1, method, "Enter method.");
        newhtmlString = htmlString;

        posBeg = htmlString.indexOf("<oclc-app");
        // check for NON-terminated tags, or trap it later ?
        posEnd = htmlString.indexOf(">", posBeg);
        if (posBeg > -1 && (posBeg < posEnd)) {
           appString = htmlString.substring(posBeg, posEnd);
           newURL = parseTag(appString);
           if (user.out.traceOn(8)) {
               user.out.println(method, "oclc-app string: '" + appString + ">'");
               }

          // We know we have at least an <oclc-app ...> tag.  Now we need to find how far
          // (if at all) we process.  Look for closing </oclc-app.  Should be XML compliant,
          // but do not rely on it.  Also look for </>.

           tmpEndPos = htmlString.indexOf("</oclc-app>");
           if (tmpEndPos == -1) {
              tmpEndPos = htmlString.indexOf("</>");
                  if (tmpEndPos > posEnd) // closed, pull out data
                      posEnd = tmpEndPos + 2;
              }
           else if (tmpEndPos > posEnd) // closed, pull out data
                     posEnd = tmpEndPos + 10;

          // posEnd is the index to first char '>' AFTER posBeg.  Removing the substring from
          // posBeg TO posEnd includes the two '<' '>' characters, as well as all in between

           newhtmlString = htmlString.substring(0, posBeg)
            + htmlString.substring(posEnd + 1);

           tagData = htmlString.substring(posBeg, posEnd + 1);
           newWidgets = getParms(tagData);
           if (user.out.traceOn(8))
              user.out.println(method, "parse oclc-app widgets = '" + newWidgets.toString("=", ":") + "'");

           if (newURL != null && newWidgets.size() > 0)
              newURL = newURL + newWidgets.toString("=", ":");

           makeNext(newURL + ":" + action.rawWidgets); // pass new request to class to widget parms
           }
       else if (user.out.traceOn(8)) // no oclc-app tag
           user.out.println(method, "No <oclc-app> tag left in html page");
       user.out.println(1, method, "Exit method.");
       return newhtmlString;
       }


    /**
     * Command control loop
     */
    public final void processCommand(JaSSIClassLoader loader, boolean doPostProcess) {
	String method = "RequestManager.processCommand()";
	String idleHtmlPage = null;
    boolean quitFlag = false;

	user.out.println(1, method, "Enter method.");

	// NOTE: Action.class is initialized either on method//mime_ext// or on the nextCmd call

    // Process the command; if there is a redirect, break out of loop.  If there is a
    // nextCmd to process, do so.

    do {
	    if (doPostProcess) {
            action.init(postProcess);  // Use post process command.
	        postProcess = "";
	        httpResponse = "";
	        htmlPage = "";
	        doPostProcess = false;
	        }

        next= "";
        executeCommand(loader);

		if (next.equals("") || !httpResponse.equals(""))
            quitFlag = true;

        if (testForRedirect())
            quitFlag = true;
        else if (!next.equals(""))
               action.init(next);
            else if (!action.nextCmd.equals("")) {
                   next = action.nextCmd; // Set next to next
                     action.nextCmd = ""; // Reset nextCmd
                     action.init(next);
                     quitFlag = false;  // We are processing nextCmd
                     }
        } while (!quitFlag && !CancellableThread.cancelled());

    user.out.println(1, method, "Exit method.");
    }

    /**
     * Method to directly set HTML document into this RequestManager object.
     *
     * @param s The HTML document to cache.
     */
    public final void putHtmlPage(String s) { htmlPage = s;}

    /**
     * Method to set a result value directly into this RequestManager object.
     *
     * @param s The result String to cache.
     */

    public final void putHttpResponse(String s) { httpResponse = s;}

    /**
     * Method to set a result value directly into this RequestManager object.
     *
     * @param s The result String to cache.
     */
    public final void putHttpResponseBody(String s) { httpResponse = s;}

    /**
     * Method to set a result header directly into this RequestManager object.
     *
     * @param name Name of the header.
     * @param value Value of the header.
     */
    public final void putHttpResponseHeader(String name, String value) {
        if(httpResponseHeaders == null)
            httpResponseHeaders = new DataPairs(5);
        httpResponseHeaders.addElement(name,value);
        }

    /**
     * Method to set a result value directly into this RequestManager object.
     *
     * @param statusCode Status code
     * @param statusMsg Message text
     */
    public final void putHttpResponseStatus(String statusCode, String statusMsg) {
        this.httpResponseStatusCode = statusCode;
        this.httpResponseStatusMsg = statusMsg;
    }

    /**
     * Reads an HTML file and returns its contents.
     */
    public String readHtmlFile(String fileName) {
       String method = "RequestManager.readHtmlFile()";
       FileInputStream       inFile = null;

        File f = new File(fileName);
        long len = f.length();
        byte [] data = new byte[(int)len];
       String htmlString  = "";

       user.out.println(1, method, "Enter method.");

        try {
           if (user.out.traceOn(8))
              user.out.println(method, "Reading HTML file : "
                + fileName);

           inFile = new FileInputStream(fileName);
           inFile.read(data, 0, (int)len);
           inFile.close();
           htmlString = new String(data, "ISO-8859-1");
           }

        catch (FileNotFoundException e) {
                user.out.println(8, method, "FileNotFoundException for file : " + fileName);
                }

        catch (IOException e) {
                Log.out.printError(this, 1024, e, "IO Error",
                "Unable to read: " + fileName);
                 }

       user.out.println(1, method, "Exit method.");
       return htmlString;
       }

    /**
     * Marks the user for deletion.
     */

    public final void setDeleteUser() { deletingUser = true; }


    /**
     * Sets the file mime type extension or file.ext value.
     * @param mimeType The value to set
     */
    public final void setMimeType(String mimeType) {
        String method = "RequestManager.setMimeType()";

        Log.out.println(1, method, "Enter method.");
        Log.out.println(8, method, "Set mime type = " +
                    mimeType);

        mimeTypeExt = mimeType;

        Log.out.println(1, method, "Exit method.");
	}


    /**
     * Returns a <code>String</code> representation of this RequestManager
     * object.
     *
     * @return A <code>String</code> representation of this RequestManager
     * object.
     */
    @Override
    public final String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append("-------------------" +nL);
        buf.append("RequestManager Object" +nL);
        buf.append("-------------------" +nL);
        buf.append("hostName       = " + hostName +nL);
        buf.append("JaSSIPort      = " + JaSSIPort +nL);
        buf.append("next           = " + next +nL);
        buf.append("postProcess    = " + postProcess +nL);
        buf.append("htmlPage       = " + htmlPage +nL);
        buf.append("httpResponse   = " + httpResponse +nL);
        buf.append("mimeTypeExt    = " + mimeTypeExt +nL);
        buf.append("httpMsg        = " + httpMsg.toString(", ") +nL);

        return buf.toString();
        }

    private final boolean testForRedirect() {
        // Test to see if "next" is an absolute URI  leds to a redirect
        if (next.indexOf("://") > 0) { //absolute URI
            httpResponseStatusCode = "302";
	    httpResponseStatusMsg = "Moved Temporarily";
        putHttpResponseHeader("Location",next);
	    next = "";
	    action.nextCmd = "";
	    return true;
	    }

        // Test to see if "nextCmd" is an absolute URI  leds to a redirect
        if (action.nextCmd.indexOf("://") > 0) { //absolute URI
	    httpResponseStatusCode="302";
            httpResponseStatusMsg="Moved Temporarily";
            putHttpResponseHeader("Location",action.nextCmd);
	    next="";
	    action.nextCmd="";
	    return true;
	    }

	return false;
    }


    /**
     * Dynamically loads the requested class and executes it with the current RequestManager
     * object.
     *
     * Tries each entry of the action's class order in turn.  An entry that names a readable
     * file is read as the HTML page; otherwise it is loaded as a class and run.  A
     * ClassNotFoundException moves on to the next entry; any other outcome ends the search.
     *
     * @param loader class loader to use to load class
     */
    private final void executeCommand(JaSSIClassLoader loader) {
      String method = "RequestManager.executeCommand()";
      String className = "";
      String execName = null;
      String fileSep = System.getProperty("file.separator");
      JavaPage anObj = null;
      Vector classList = action.setupClassOrder();
      boolean fFinish = false; // Sets flag to indicate initial class found
      File file = null;

      user.out.println(1, method, "Enter method.");

      for (Enumeration classNames = classList.elements(); classNames.hasMoreElements();)
	    {
	    execName = (String) classNames.nextElement();
	    user.out.println(8, "Try to load class = " + execName );

	    try {
               // skip this if filename does not looks like class namespace !
               if(execName.indexOf(fileSep) != -1) {
                  file = new File(execName);
                  if (action.className.indexOf("../") > -1) {
                     // a path outside the document root is refused as a "next" is
                     makeNext(action.className);
                     fFinish = true;
                     }
                  else if (file.canRead()) {
                     htmlPage = readHtmlFile(execName);
                     fFinish = true;
                     }
                  }

               if (!fFinish) {
                  anObj = (JavaPage) loader.loadClass(execName, true).newInstance();
                  anObj.runit(this);
                  }

               fFinish = true;
               if (next.equals("") && !htmlPage.equals("")) {
                  htmlPage = parseOclcApp(htmlPage);
                  if (next.equals("")) {
                     if(getMimeTypeHeader().equals("text/html"))
                        httpResponse = doEntitySubstitution(htmlPage);
                     else
                        httpResponse = htmlPage; // no substitution if not html (e.g.jpg image)
                     }
                  }
               } // try_end

	    catch (ClassNotFoundException e) {
                 if (classNames.hasMoreElements())
                     continue;

                 Log.out.printError(this, 1024, e, "Class Not Found",
                   "Unable to locate (" + execName + ") in: "
                   + classList.toString());

                 // Handle case where failurePage has been set.  We just set next = failurePage.
                 if (failurePage != null) // Redirect to failure page
                     next = failurePage;
               else
                     httpResponse = "<h2>System Error</h2><b>JaSSI was unable to find or load class: "
                        + execName + ".<br> A ClassNotFoundException was thrown.</b>";
                } // end catch
            catch (Exception e) {
               Log.out.printError(this, 1024, e, "Class Execution Error",
                   "Exception thrown executing class: '" + execName
                   + "'.");
               if (failurePage != null) // Redirect to failure page
                   next = failurePage;
               else
                   httpResponse = "<h2>System Error</h2><b>JaSSI was unable to process the transaction.<br> An Exception was thrown.</b>";

               }
            break;
        }  //for

       user.out.println(1, method, "Exit method.");
    }


    private final String getMimeTypeHeader() {
            String mimeHeader = null;

            String mimeExt = null;

            if (mimeTypeExt != null && mimeTypeExt != "")
                mimeExt = mimeTypeExt;
               else
                mimeExt = action.getMimeTypeExt();

            if (mimeExt != null && mimeExt != "")
              mimeHeader = (String) JaSSI.getMimeTable().get(mimeExt);
            else
              mimeHeader = "text/html";  // No match found, default to text/html

            if (mimeHeader == null)
                mimeHeader = "text/html";

            return mimeHeader;
          }


    /**
     * Reads the fileName and returns a <b>String</b>
     * containing the file.
     *
     * @param fileName File name to read
     * @return <b>String</b> containing file contents, or null.
     */
    private final String readFile(String fileName) {
        String fileContents = null;
        try {
            File f = new File(fileName);
            long fileLength = f.length();
            byte [] fileData = new byte[(int)fileLength + 1];

            FileInputStream inFile = new FileInputStream(fileName);
            inFile.read(fileData, 0, (int)fileLength);
            inFile.close();

            fileContents = new String(fileData);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return fileContents;
    }

    /**
     * Produces a datapair object from the name and value attributes
     * of the &lt;parm&gt; tags in the data.
     */
    private final DataPairs getParms(String data) {
        boolean done = false;
        int end = 0;
        int start = -1;
        int t = -1;
        int pos1 = -1;
        String name = null;
        String value = null;
        String token = "";
        String tmpStr = "";

        StringTokenizer st = null;

        DataPairs newWidgets = new DataPairs();

        while (!done && data != null)  {
            start = -1;  // init counting vars
            start = data.indexOf("<parm",end); // returns first occurance

            if (start == -1) {
		   done = true;
                   break;
                }

            end = data.indexOf(">", start + 1);

            if (end == -1) {
	       done = true;
               break;
               }

	    end++;  // increment past > symbol so we have only the parm tag element

            // HANDLE:
	    // <parm name="form" value="jassi:java.samples.showlist.list">
	    // <parm name="form" value="http:java.samples.showlist.list">

            tmpStr = data.substring(start, end);

            st = new StringTokenizer(tmpStr, " >", false);
	    while (st.hasMoreTokens()) {
	       token = st.nextToken();
               if ((pos1 = token.indexOf("name=")) > -1) {
                   pos1 += 5;
                   if ((t = token.indexOf('"')) != -1) {  // quoted string
                       name = doEntitySubstitution(quoted(token, t, st));
                       }
                   else  // plain text in token
                       name = doEntitySubstitution(token.substring(pos1));
                   }
		else if ((pos1 = token.indexOf("value=")) > -1) {
  		           pos1 += 6;
                           if ((t = token.indexOf('"')) != -1) {  // quoted string
                               value = doEntitySubstitution(quoted(token, t, st));
                               }
                           else  // plain text chars
                               value = doEntitySubstitution(token.substring(pos1));
                           }

               if (name != null && value != null) {
		  newWidgets.addElement(name, value);
                  name = null;
                  value = null;
		  }
               }   // end while tokens
            } // end while data left

        return newWidgets;
    }


    /**
     * The text after the quote at t in token, up to its closing quote. A quoted text that holds
     * spaces was split by the tokenizer, so its further tokens are joined on with a space.
     */
    private static String quoted(String token, int t, StringTokenizer st) {
        int s = token.lastIndexOf('"');
        while (s == t && st.hasMoreTokens()) {
            token += " " + st.nextToken();
            s = token.lastIndexOf('"');
            }
        return token.substring(t + 1, s > t ? s : token.length());
    }

    /**
     * Used by parseOclcApp.  Processes "type" and "name", and returns
     * the value for the next= statement.  A "javapage" name is made
     * relative to the path of the current class.
     *
     * Unquoted text elements are allowed, and JaSSI will attempt
     * to compensate as much as possible.
     *
     * @param tag Text line from template in which to find these tokens
     */
    private final String parseTag(String tag) {
        StringTokenizer st = new StringTokenizer(tag, " ", false);
        String nameString = "";
        String typeString = "";
        String tmpString = null;
        String tmpStr = "";
        int pos1 = -1;
        int t = -1;
        int separator = -1;

        while (st.hasMoreTokens()) {
           tmpString = st.nextToken();
           if (tmpString.indexOf("type=") > -1) {
               pos1 = tmpString.indexOf("=");
               typeString = tmpString.substring(pos1 + 1);
               }
           else if (tmpString.indexOf("name=") > -1) {
               pos1 = tmpString.indexOf("=");
               nameString = tmpString.substring(pos1 + 1);
               if ((t = nameString.indexOf('"')) == -1) // no quotes: nothing to process
                   ;
               else {
                   nameString = quoted(nameString, t, st);
                  }
               }
            } // end while

          if ((typeString.equalsIgnoreCase("javapage")
            || typeString.equalsIgnoreCase("\"javapage\""))
            && !nameString.equals("")) {
            separator = action.className.lastIndexOf("/");
            if (separator > -1 && separator + 1 <= action.className.length())
                tmpStr = action.className.substring(0, separator + 1);
            else
                Log.out.println("Malformed URI: unable to use with <oclc-app>");

            nameString = tmpStr + nameString;
            }
            return nameString;
    }

}

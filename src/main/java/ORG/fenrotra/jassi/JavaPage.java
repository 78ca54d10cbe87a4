package ORG.fenrotra.jassi;

// -----------------------------------------------------------------------
/**
This interface must be implemented as the application interface to the JaSSI server.
 
<p>
Summary of implementation of the <b>JavaPage</b> method <i>runit</i>:
<ol>
  <li>Retrieve the browser request object with m.getRPC()</li>
  <li>Retrieve the browser response object with m.getRPCResponse()</li>
  <li>Retrieve the session ID with m.getSession()</li>
  <li>using the session ID...</li>
      <ol>
      <li>retrieve the session object with m.getSessionObject(session)</li>
      <li>retrieve the thread id with m.getThreadId(session)</li>
      </ol>
  <li>Check the post data in the rpc object to see what action was requested</li>
  <li>Set the response mime type with m.setMimeBase()</li>
  <em>The following steps are only required if the result is to be scheduled for later retrieval by the
      client:</em>
 <li>Create the response that shall be returned after processing is complete with m.putResponse()</li>
 <ol>
     <li>Create the response header with m.HTTPHeaderFromFileName(somefile)</li>
     <li>Create a response body either by borrowing a preformatted file with m.readFile(somefile),
     <br><em>-OR-</em><br>
     Synthesize a body.</li>
 </ol>
 <li>Create a process thread to do the work that needs to be done, registering the thread object with m.registerThread(threadObject) and 
     start the thread object.</li>
 <li>Return the session id to the client with the m.sendResponse(HTTPHeaderFromSessionID(session)) method.</li>
</ol>
<em>The following steps are only required if the result is not scheduled for later retrieval by the
      client:</em>
<ol>
  <li>Do the work to be done with the values retrieved from the rpc object</li>
  <li>Return the results to the client with the m.sendResponse(HTTPHeader) method.</li>
</ol>

 */

public interface JavaPage
{
    /**
      Implement the work that the application server needs to perform. See JavaPage class description for example of
     implementation.
     @param m RequestManager for servicing the HTTP request.
     @see JavaPage
    */
    public void runit(RequestManager m);
}

/*
 * Sends one ILL request over a BER connection kept in an IllSession and decodes the reply. doIll
 * reuses the session's connection or opens and stores a new one, builds the message through
 * Request, sends it and hands the reply to Response. Request records the transaction and builds
 * the message with IllRequestApdu. Response turns the reply into an IllStatusOrErrorReport or an
 * IllAnswer and keeps it in the public fields. A failure to connect or send resets the session
 * before the exception leaves.
 */
package ORG.fenrotra.isoill;

import ORG.fenrotra.ber.BerConnect;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;

public class IllRequest {
      public IllPatronInfo patron;
      public IllTxnInfo txn;
      public IllStatusOrErrorReport error;
      public IllAnswer answer;
      public IllSession isession;

      public IllRequest(IllSession session) {
        isession = session;
      }

      public void doIll(IllTxnInfo txn)
        throws Exception
      {
         String method = "IllRequest.doIll()";
         BerConnect c;
         BerString iRequest = null, iResponse = null;

         if (isession == null)
            throw new Exception("User's ILL session is not initialized.");

         // A new BerConnect is stored in the session, so later calls find it connected and reuse
         // it; when the connect fails, the session is reset and the original exception is replaced
         // by a generic message.
         if (!isession.isConnected()) {
            try {
               Log.out.println(8, method,
                     "IllRequest connecting to host: "+isession.host+" port: "+isession.port);
               c = new BerConnect(isession.host, isession.port, isession.timeTheConnect);
            } catch (Exception e) {
                  isession.reset();
                  throw new Exception("Unable to connect to ISOILL Server.");
            }
            isession.connection = c;
         } else {
            c = (BerConnect)isession.connection;
         }

         iRequest = Request(txn);

         if (iRequest == null)
            throw new Exception("Unable to create IsoILL request");
         
         // A send failure resets the session and then rethrows the original exception unchanged.
         try {
            Log.out.println(8, method, "Sending request");
            iResponse = c.doRequest(iRequest);
            Log.out.println(8, method, "Back from request");
         } catch (Exception e) {
            isession.reset();
            throw e;
         }

         if (iResponse == null)
            throw new Exception("Invalid response received from the IsoILL Server");
         Response(iResponse);
      }

      public BerString Request(IllTxnInfo txn) {
        String method = "IllRequest.request()";
         DataDir parm = null, subdir=null;
         IllRequestApdu apdu = null;

         this.txn = txn;

         apdu = new IllRequestApdu(this);

         // Both results are cleared before the build check, so a failed build returns null with no
         // earlier answer or error left behind.
         answer = null;
         error = null;
         if ( apdu.requestDir == null ) {
            return null;
         }

         Log.out.println(8, method, "Request is: ");
         Log.out.println(8, method, apdu.requestDir);

         return new BerString( apdu.requestDir );
      }

      public void Response(BerString response)
        throws Exception
      {
         Response(new DataDir(response));
      }

      public void Response(DataDir response)
        throws Exception
      {
        String method = "IllRequest.Response()";

         Log.out.println(8, method, "response: ");
         Log.out.println(8, response);

         // A report flagged with errorOccurred is stored in error and then thrown, using note
         // first, then correlationInfo, then a fixed text; a report without the flag returns
         // normally. Any other fldid leaves answer and error as they were.
         if ( response.fldid() == IsoIll.STATUS_OR_ERROR_REPORT_APDU ) { // == StatusOrErrorReport
            error = new IllStatusOrErrorReport ( response );
            if ( error.errorOccurred ) {
               if ( error.note != null ) {
                  throw new Exception(error.note);
               } else if ( error.correlationInfo != null ) {
                  throw new Exception(error.correlationInfo);
               }
               else {
                  throw new Exception("Unknown Error returned in StatusOrErrorReport");
               }
            }
         }
         else  if ( response.fldid() == IsoIll.ILL_ANSWER_APDU ) { // == ILL answer
            answer = new IllAnswer ( response );
         }

      }
      public String toString() {
         String newLine = System.getProperty("line.separator");
         StringBuffer outs;

         outs = new StringBuffer();
         
         // The session's patron is always appended; txn, error and answer follow in that order
         // only when set, each ending with a line separator.
         outs.append(isession.patron);
         outs.append(newLine);
         if ( txn != null ) {
            outs.append(txn);
            outs.append(newLine);
         }
         if ( error != null ) {
            outs.append(error);
            outs.append(newLine);
         }
         if ( answer != null ) {
            outs.append(answer);
            outs.append(newLine);
         }

         return outs.toString();
      }
}

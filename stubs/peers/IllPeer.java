/*
 * STAND-IN, not part of the product: a small ISO 10161 ILL responder for isoill.IllRequest (and so
 * the web server's ISOILL verb) to talk to, written from what that client sends and reads.
 * It takes BER APDUs over TCP, as many per connection as the client sends, and answers each:
 *  - an ILL-Request missing the transaction qualifiers, the service date, the requester's
 *    symbol, the service type or the item's title gets an ILL Status-Or-Error-Report whose
 *    error-report, note and OCLC error list name the missing fields;
 *  - any other ILL-Request gets an ILL-Answer: transaction-results unfilled with a
 *    responder-specific reason, whose OCLC-specific status is the OCLC service type received
 *    (1 profiled direct, 2 direct, 3 or none: review file), with one reason and a note naming the
 *    request and its title;
 *  - anything else gets an error report.
 * Start: java -cp "target/classes:target/lib/*" peers.IllPeer [port [host]] (default 5180 on
 * localhost); point the ILL server's hostname and port in the web server's ini at it.
 */
package peers;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.isoill.IsoIll;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class IllPeer extends Peer {
   public IllPeer(String host, int port) throws IOException {
      super(host, port);
   }

   public static void main(String[] args) throws IOException {
      IllPeer p = new IllPeer(args.length > 1 ? args[1] : "localhost",
         args.length > 0 ? Integer.parseInt(args[0]) : 5180);
      System.out.println("ILL peer listening on port " + p.port());
      p.run();
   }

   void serve(Socket s) {
      try (Socket sock = s) {
         InputStream in = new BufferedInputStream(sock.getInputStream());
         OutputStream out = sock.getOutputStream();
         while (true) {
            BerString req;
            try {
               req = new BerString(in);
            } catch (EOFException e) {
               return;
            }
            new BerString(answer(new DataDir(req))).writeBerString(out);
         }
      } catch (Exception e) {
         System.out.println("ILL peer: " + e);
      }
   }

   /** The reply to one APDU. */
   static DataDir answer(DataDir apdu) {
      DataDir r = apdu.find(16, 0);
      if (apdu.fldid() != IsoIll.ILL_REQUEST_APDU || apdu.asn1class() != 1 || r == null)
         return report(null, "Not an ILL-Request", new Vector());
      DataDir tid = r.find(IsoIll.TRANSACTION_ID, 2);
      String title = string(r.find(IsoIll.ITEM_ID, 2), IsoIll.II_TITLE);
      Vector missing = new Vector();
      if (string(tid, IsoIll.TRANSACTION_GROUP_QUALIFIER) == null)
         missing.addElement("transaction-group-qualifier");
      if (string(tid, IsoIll.TRANSACTION_QUALIFIER) == null)
         missing.addElement("transaction-qualifier");
      if (path(r, IsoIll.SERVICE_DATE_TIME, IsoIll.DATE_TIME_OF_THIS_SERVICE, IsoIll.DATE_OF_SERVICE) == null)
         missing.addElement("service-date");
      if (string(path(r, IsoIll.REQUESTER_ID, IsoIll.PERSON_OR_INSTITUTION_SYMBOL), IsoIll.INSTITUTION_SYMBOL) == null)
         missing.addElement("requester-id");
      if (path(r, IsoIll.ILL_SERVICE_TYPE) == null || r.find(IsoIll.ILL_SERVICE_TYPE, 2).child() == null)
         missing.addElement("ill-service-type");
      if (title == null)
         missing.addElement("title");
      if (missing.size() > 0)
         return report(tid, "Missing required field: " + String.join(", ", missing), missing);

      DataDir type = path(r, IsoIll.RESPONDER_SPECIFIC_SERVICE, 8, 0, IsoIll.OCLC_TYPE);
      int status = type == null || type.child() == null ? IsoIll.LOAD_TO_REVIEW_FILE_SERVICE : type.child().fldid();
      String reason = "Loaded to the review file";
      if (status != IsoIll.LOAD_TO_REVIEW_FILE_SERVICE) {
         String lender = string(path(r, IsoIll.THIRD_PARTY_INFO_TYPE, IsoIll.SEND_TO_LIST, 16, 0,
            IsoIll.PERSON_OR_INSTITUTION_SYMBOL), IsoIll.INSTITUTION_SYMBOL);
         if (lender == null)
            lender = string(path(r, IsoIll.RESPONDER_ID, IsoIll.PERSON_OR_INSTITUTION_SYMBOL), IsoIll.INSTITUTION_SYMBOL);
         reason = "Sent to lender " + (lender == null ? "by profile" : lender);
      }
      DataDir a = header(IsoIll.ILL_ANSWER_APDU, tid);
      a.add(IsoIll.TRANSACTION_RESULTS, 2, IsoIll.UNFILLED_RESULTS);
      a.add(IsoIll.RESULTS_EXPLANATION, 2).add(IsoIll.UNFILLED_RESULTS, 2).add(16, 0)
         .add(0, 2, IsoIll.RESPONDER_SPECIFIC);
      DataDir x = external(a.add(IsoIll.RESPONDER_SPECIFIC_RESULTS, 2), IsoIll.OID_OCLC_SPECIFIC_RESULTS);
      x.add(IsoIll.OCLC_SPECIFIC_STATUS, 2, status);
      x.add(IsoIll.REASON_IN_REVIEW_LIST, 2).add(16, 0).add(IsoIll.REASON_IN_REVIEW_TEXT, 2).add(27, 0, reason);
      a.add(IsoIll.NOTE, 2).add(27, 0, "ILL request " + string(tid, IsoIll.TRANSACTION_QUALIFIER)
         + " for \"" + title + "\": " + reason);
      return a.parent();
   }

   /** A Status-Or-Error-Report with an error report, a note and the OCLC error list. */
   private static DataDir report(DataDir tid, String note, Vector missing) {
      DataDir r = header(IsoIll.STATUS_OR_ERROR_REPORT_APDU, tid);
      DataDir e = r.add(IsoIll.ERROR_REPORT, 2);
      e.add(IsoIll.CORRELATION_INFORMATION, 2).add(27, 0, note);
      e.add(IsoIll.REPORT_SOURCE, 2, 2);		// responder
      r.add(IsoIll.NOTE, 2).add(27, 0, note);
      DataDir ext = r.add(IsoIll.EXTENSIONS, 2).add(16, 0);
      ext.add(IsoIll.EXTENSION_IDENTIFIER, 2, IsoIll.EXT_OID);
      DataDir list = external(ext.add(IsoIll.EXTENSION_ITEM, 2), IsoIll.OID_OCLC_ILL_ERROR_LIST);
      for (int i = 0; i < missing.size(); i++) {
         DataDir err = list.add(16, 0);
         err.add(IsoIll.PRISM_ILL_ERROR_CODE, 2, IsoIll.MISSING_REQUIRED_FIELD);
         err.add(IsoIll.PRISM_ILL_ERROR_TEXT, 2).add(27, 0, missing.elementAt(i) + " is required");
      }
      return r.parent();
   }

   /** [APPLICATION apdu] SEQUENCE with version, the request's transaction-id and the date. */
   private static DataDir header(int apdu, DataDir tid) {
      DataDir seq = new DataDir(apdu, 1).add(16, 0);
      seq.add(IsoIll.PROTOCOL_VERSION_NUM, 2, 2);
      // the client reads both qualifiers of every reply, so missing ones go back empty
      tid = tid == null ? seq.add(IsoIll.TRANSACTION_ID, 2) : seq.daddDir(tid);
      if (tid.find(IsoIll.TRANSACTION_GROUP_QUALIFIER, 2) == null)
         tid.add(IsoIll.TRANSACTION_GROUP_QUALIFIER, 2).add(27, 0, "");
      if (tid.find(IsoIll.TRANSACTION_QUALIFIER, 2) == null)
         tid.add(IsoIll.TRANSACTION_QUALIFIER, 2).add(27, 0, "");
      Date now = new Date();
      DataDir d = seq.add(IsoIll.SERVICE_DATE_TIME, 2).add(IsoIll.DATE_TIME_OF_THIS_SERVICE, 2);
      d.add(IsoIll.DATE_OF_SERVICE, 2, new SimpleDateFormat("yyyyMMdd").format(now));
      d.add(IsoIll.TIME_OF_SERVICE, 2, new SimpleDateFormat("HHmmss").format(now));
      return seq;
   }

   private static DataDir external(DataDir parent, String oid) {
      DataDir x = parent.add(8, 0);
      x.addOID(6, 0, oid);
      return x.add(0, 2).add(16, 0);
   }

   /** Follows context tags (or, for 8 and 16, universal ones) down from d; null if one is missing. */
   private static DataDir path(DataDir d, int... tags) {
      for (int i = 0; d != null && i < tags.length; i++)
         d = d.find(tags[i], tags[i] == 8 || tags[i] == 16 ? 0 : 2);
      return d;
   }

   /** The GeneralString of [tag] under d; null when absent or empty. */
   private static String string(DataDir d, int tag) {
      d = path(d, tag);
      d = d == null ? null : d.find(27, 0);
      String s = d == null ? null : d.getString();
      return s == null || s.trim().length() == 0 ? null : s;
   }
}

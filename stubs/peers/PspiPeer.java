/*
 * STAND-IN, not part of the product: a small PSPI server for the pspi client (PSPIConnection with
 * PSPILogon, PSPIFind and PSPILogoff, as PSPITest runs them), written from what that client sends
 * and reads. BER APDUs over TCP, as many per connection as come; each answer carries a status
 * (field 109):
 *  - logon (62) -> 63: 0, or PS_SC_NOT_AUTHORIZED when an authorization and password were given
 *    at start and the logon's (fields 11 and 78) differ;
 *  - find (45) -> 46: a query "<index> <term>" (field 127/47) over the records of a BER file, the
 *    indexes being bn (ISBN, MARC 020 $a, hyphens and case ignored) and no (control number, 001).
 *    The first hit goes back as ISO 2709 in 131/132/175/167/168 with the hit count in 79; else
 *    PS_SC_NO_HITS, or PS_SC_QUERY_ERROR for another index, or PS_SC_NOT_AUTHORIZED before a logon;
 *  - logoff (60) -> 61: 0; anything else -> PS_REJECT_RESPONSE with PS_SC_INVALID_REQUEST.
 * The record file (default site/dbs/pspi.ber) holds records one after another in the MARC-in-BER
 * form that RecordHandler USMARC's toDataDir gives; the sample's three records are invented.
 * Start: java -cp "target/classes:target/lib/*" peers.PspiPeer [port [record file [host
 * [authorization password]]]] (default 5170 on localhost).
 */
package peers;

import ORG.fenrotra.RecordHandler.RecordHandler;
import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.pspi.PSPIObject;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

public class PspiPeer extends Peer {
   private Vector records = new Vector();
   private String autho, password;

   public PspiPeer(String host, int port, String recordFile, String autho, String password)
         throws IOException {
      super(host, port);
      try (InputStream in = new BufferedInputStream(new FileInputStream(recordFile))) {
         while (true)
            records.addElement(new DataDir(new BerString(in)));
      } catch (EOFException e) {
      }
      this.autho = autho;
      this.password = password;
   }

   public static void main(String[] args) throws IOException {
      PspiPeer p = new PspiPeer(args.length > 2 ? args[2] : "localhost",
         args.length > 0 ? Integer.parseInt(args[0]) : 5170,
         args.length > 1 ? args[1] : "site/dbs/pspi.ber",
         args.length > 4 ? args[3] : null, args.length > 4 ? args[4] : null);
      System.out.println("PSPI peer listening on port " + p.port() + " with " + p.records.size() + " records");
      p.run();
   }

   void serve(Socket s) {
      boolean loggedOn = false;
      try (Socket sock = s) {
         InputStream in = new BufferedInputStream(sock.getInputStream());
         OutputStream out = sock.getOutputStream();
         while (true) {
            DataDir req;
            try {
               req = new DataDir(new BerString(in));
            } catch (EOFException e) {
               return;
            }
            DataDir res;
            switch (req.fldid()) {
            case PSPIObject.PS_LOGON_REQUEST:
               res = new DataDir(PSPIObject.PS_LOGON_RESPONSE, 1);
               DataDir a = req.find(PSPIObject.PS_AUTH_NUM_TAG), pw = req.find(PSPIObject.PS_PASSWORD_TAG);
               loggedOn = autho == null || (a != null && pw != null
                  && autho.equals(String.valueOf(a.getLong())) && password.equals(pw.getString()));
               res.add(PSPIObject.PS_STATUS_CODE_TAG, 1, loggedOn ? 0 : PSPIObject.PS_SC_NOT_AUTHORIZED);
               break;
            case PSPIObject.PS_FIND_REQUEST:
               res = new DataDir(PSPIObject.PS_FIND_RESPONSE, 1);
               find(res, req, loggedOn);
               break;
            case PSPIObject.PS_LOGOFF_REQUEST:
               res = new DataDir(PSPIObject.PS_LOGOFF_RESPONSE, 1);
               res.add(PSPIObject.PS_STATUS_CODE_TAG, 1, 0);
               loggedOn = false;
               break;
            default:
               res = new DataDir(PSPIObject.PS_REJECT_RESPONSE, 1);
               res.add(PSPIObject.PS_STATUS_CODE_TAG, 1, PSPIObject.PS_SC_INVALID_REQUEST);
            }
            new BerString(res).writeBerString(out);
         }
      } catch (Exception e) {
         System.out.println("PSPI peer: " + e);
      }
   }

   private void find(DataDir res, DataDir req, boolean loggedOn) throws Exception {
      DataDir q = req.find(PSPIObject.PS_QUERY_FIND_TAG);
      q = q == null ? null : q.find(PSPIObject.PS_FIND_STRING_TAG);
      String[] query = q == null ? new String[0] : q.getString().trim().split("\\s+", 2);
      String index = query.length == 2 ? query[0].toLowerCase() : "";
      if (!loggedOn) {
         res.add(PSPIObject.PS_STATUS_CODE_TAG, 1, PSPIObject.PS_SC_NOT_AUTHORIZED);
         return;
      }
      if (!index.equals("bn") && !index.equals("no")) {
         res.add(PSPIObject.PS_STATUS_CODE_TAG, 1, PSPIObject.PS_SC_QUERY_ERROR);
         return;
      }
      Vector hits = new Vector();
      for (int i = 0; i < records.size(); i++) {
         DataDir rec = (DataDir)records.elementAt(i);
         DataDir f = rec.find(index.equals("bn") ? 20 : 1);
         if (index.equals("bn") && f != null)
            f = f.find(1);		// $a
         if (f != null && key(f.getString()).equals(key(query[1])))
            hits.addElement(rec);
      }
      res.add(PSPIObject.PS_STATUS_CODE_TAG, 1, hits.size() == 0 ? PSPIObject.PS_SC_NO_HITS : 0);
      res.add(PSPIObject.PS_POSTINGS_COUNT_TAG, 1, hits.size());
      if (hits.size() > 0) {
         byte[] marc = RecordHandler.getHandler("USMARC").fromDataDir((DataDir)hits.elementAt(0));
         res.add(PSPIObject.PS_FIND_DATA_TAG, 1).add(PSPIObject.PS_RECORD_DATA_TAG, 1)
            .add(PSPIObject.PS_FULL_VIEW_TAG, 1).add(PSPIObject.PS_FULL_OLUC_VIEW_TAG, 1)
            .add(PSPIObject.PS_MARC_BIB_REC_TAG, 1, marc);
      }
   }

   /** The term as compared: the first word, without hyphens, upper case. */
   private static String key(String s) {
      s = s.trim().split("\\s+")[0];
      return s.replace("-", "").toUpperCase();
   }
}

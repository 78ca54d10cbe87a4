/*
 * STAND-IN, not part of the product: a small SIP2 ACS (the library system's side) for the sip
 * client (SipConnect with PatronStatusRequest and PatronInformation) to talk to, written from
 * what that client sends and parses. It answers, on as many messages per connection as come:
 *  - 23 patron status with 24, and 63 patron information with 64 (the item lists the summary
 *    asks for), from a patron file; an unknown patron gets BLN, a denied status and a screen
 *    message; CQ says whether AD matched the patron's password;
 *  - a message whose AZ checksum is wrong, and any other message, with 96 (request SC resend).
 * When the request carries AY/AZ the answer carries them too.
 * Patron file (default site/dbs/sip-patrons.txt): one patron a line, fields apart by '|':
 *   barcode|password|personal name|home address|e-mail|home phone|fee amount|hold items|
 *   overdue items|charged items|fine items   (item lists apart by commas; '#' starts a comment)
 * Start: java -cp "target/classes:target/lib/*" peers.SipPeer [port [patron file [host]]]
 * (default 6001 on localhost).
 */
package peers;

import ORG.fenrotra.sip.SipChecksum;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class SipPeer extends Peer {
   private Hashtable patrons = new Hashtable();

   public SipPeer(String host, int port, String patronFile) throws IOException {
      super(host, port);
      try (BufferedReader r = new BufferedReader(new InputStreamReader(
            new FileInputStream(patronFile), StandardCharsets.ISO_8859_1))) {
         for (String line; (line = r.readLine()) != null; ) {
            String[] f = (line + "|||||||||||").split("\\|", -1);
            if (!line.startsWith("#") && line.trim().length() > 0)
               patrons.put(f[0].trim(), f);
         }
      }
   }

   public static void main(String[] args) throws IOException {
      SipPeer p = new SipPeer(args.length > 2 ? args[2] : "localhost",
         args.length > 0 ? Integer.parseInt(args[0]) : 6001,
         args.length > 1 ? args[1] : "site/dbs/sip-patrons.txt");
      System.out.println("SIP2 peer listening on port " + p.port());
      p.run();
   }

   void serve(Socket s) {
      try (Socket sock = s) {
         Reader in = new InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1);
         OutputStream out = sock.getOutputStream();
         StringBuffer msg = new StringBuffer();
         for (int c; (c = in.read()) != -1; ) {
            if (c == '\n')
               continue;
            if (c != '\r') {
               msg.append((char)c);
               continue;
            }
            out.write((answer(msg.toString()) + "\r").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            msg.setLength(0);
         }
      } catch (IOException e) {
         System.out.println("SIP2 peer: " + e);
      }
   }

   /** The answer to one message (without its '\r'). */
   String answer(String m) {
      String seq = null;
      int az = m.lastIndexOf("AZ");
      if (az >= 0 && az == m.length() - 6 && m.lastIndexOf("AY") == az - 3) {
         if (!checksum(m.substring(0, az + 2)).equalsIgnoreCase(m.substring(az + 2)))
            return "96";
         seq = m.substring(az - 1, az);
      }
      StringBuffer a = new StringBuffer();
      if (m.startsWith("23") && m.length() >= 23) {
         String id = field(m, 23, "AA");
         tail(a, status(a, "24", m, id), field(m, 23, "AO"), id, field(m, 23, "AD"));
      } else if (m.startsWith("63") && m.length() >= 33)
         information(a, m);
      else
         return "96";
      if (seq != null) {
         a.append("AY").append(seq).append("AZ");
         a.append(checksum(a.toString()));
      }
      return a.toString();
   }

   /** Code, patron status, language and date, as the 24 and the 64 begin; returns the patron. */
   private String[] status(StringBuffer a, String code, String m, String id) {
      String[] p = (String[])patrons.get(id);
      a.append(code);
      a.append(p == null ? "YYYY          " : p[8].trim().length() > 0 ? "      Y       " : "              ");
      a.append(m.substring(2, 5));
      a.append(new SimpleDateFormat("yyyyMMdd    HHmmss").format(new Date()));
      return p;
   }

   /** AO AA AE BL CQ BH BV, or AF for an unknown patron, as the 24 and the 64 go on. */
   private void tail(StringBuffer a, String[] p, String inst, String id, String pw) {
      a.append("AO").append(inst).append("|AA").append(id).append('|');
      if (p == null) {
         a.append("AE|BLN|CQN|AFUnknown patron|");
         return;
      }
      a.append("AE").append(p[2]).append("|BLY|CQ").append(p[1].equals(pw) ? 'Y' : 'N').append('|');
      if (p[6].trim().length() > 0)
         a.append("BHUSD|BV").append(p[6].trim()).append('|');
   }

   private void information(StringBuffer a, String m) {
      String inst = field(m, 33, "AO"), id = field(m, 33, "AA");
      String[] p = status(a, "64", m, id);
      String summary = m.substring(23, 33);
      String[] lists = { "AS", "AT", "AU", "AV" };
      for (int i = 0; i < 6; i++)
         a.append(String.format("%04d", p == null || i > 3 ? 0 : items(p[7 + i]).length));
      tail(a, p, inst, id, field(m, 33, "AD"));
      if (p == null)
         return;
      for (int i = 0; i < lists.length; i++) {
         if (summary.charAt(i) != 'Y')
            continue;
         String[] it = items(p[7 + i]);
         for (int j = 0; j < it.length; j++)
            a.append(lists[i]).append(it[j]).append('|');
      }
      a.append("BD").append(p[3]).append("|BE").append(p[4]).append("|BF").append(p[5]).append('|');
   }

   private static String[] items(String list) {
      list = list.trim();
      return list.length() == 0 ? new String[0] : list.split("\\s*,\\s*");
   }

   /** The variable field with this id after the fixed part, or "" when absent. */
   private static String field(String m, int from, String fid) {
      String[] f = m.substring(from).split("\\|");
      for (int i = 0; i < f.length; i++)
         if (f[i].startsWith(fid))
            return f[i].substring(2);
      return "";
   }

   private static String checksum(String s) {
      SipChecksum cs = new SipChecksum();
      byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
      cs.update(b, 0, b.length);
      return cs.toHexString();
   }
}

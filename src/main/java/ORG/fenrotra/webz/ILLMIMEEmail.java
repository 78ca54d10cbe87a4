/*
 * Encodes the current transaction as an ISO 10161 ILL request in BER and mails the raw bytes typed
 * application/iso-10161-ill-1. doILL builds an IllRequest from the ILL session and txn, wraps it
 * in IllRequestApdu, takes the bytes from BerString.record(), installs the content handler factory
 * once per JVM, then calls email. Exceptions from building or sending are reported as FailurePage
 * code 71.
 */
package ORG.fenrotra.webz;

import ORG.fenrotra.ber.BerString;
import ORG.fenrotra.isoill.IllRequest;
import ORG.fenrotra.isoill.IllRequestApdu;
import ORG.fenrotra.jassi.FailurePage;
import ORG.fenrotra.log.Log;

import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class ILLMIMEEmail extends ISOILL
{
  private	 StringBuffer msgBuffer;
  private	 String nL = 
			  System.getProperty("line.separator");
  private	 String tab = nL + "  ";
  /**
   * Shared by every instance, since JavaBeans Activation accepts a DataContentHandlerFactory only
   * once per JVM and throws an Error on a second call.
   */
  static boolean	 factoryDefined=false;
////////////////////////////////////////////////////////////////////////////////
// Builds an IllRequest from txn, encodes it as a BER APDU
// and mails the raw bytes as application/iso-10161-ill-1.

  protected void doILL()
    throws ORG.fenrotra.jassi.FailurePage
  {
    String method = "ILLMIMEEmail.doILL()";
    String TempString = null;
    String newbuff=null;

    user.out.println( 1, method, "Enter method." );
    try
    {
      IllRequest myRequest = new IllRequest (iUserData.illSession());
      myRequest.txn=txn;
      IllRequestApdu myNewAPDU = new IllRequestApdu (myRequest);
      BerString newBer=new BerString(myNewAPDU.requestDir);
      // The class lock stops two concurrent requests from both seeing false and installing the
      // factory twice.
      synchronized (ILLMIMEEmail.class) {
      if (factoryDefined==false) {
        ILLMimeDataContentHandlerFactory dchf = 
	  new ILLMimeDataContentHandlerFactory();
        DataHandler.setDataContentHandlerFactory(dchf);
	factoryDefined = true;
      }
      }
      // record() supplies the encoded APDU bytes that become the mail content.
      email( newBer.record() );
    } catch(Exception e) {
      String msg = e.getMessage();
      if( msg == null ) {
        user.out.println( 64, method, "Unknown Exception from email" );
	Log.out.printError( this, 1024, e, e.toString(), 
	  "Exception from building building byte[] array" );
      } else {
        user.out.println( 8, method, msg );
      }
      user.out.println( 1, method, "Exit method." );
      throw new ORG.fenrotra.jassi.FailurePage( 71, msg );
    }
    user.out.println( 1, method, "Exit method." );
  }

////////////////////////////////////////////////////////////////////////////////

  void email(byte[] inmsg)
    throws ORG.fenrotra.jassi.FailurePage
  {
    String method = "ILLMIMEEmail.email()";
    Session session=null;
    String email=illSession.MemailTo;
    String subject=illSession.MemailSubject;
    String from=illSession.MemailFrom;
    String replyto=illSession.MemailReplyto;
    String sender=illSession.MemailSender;
    String server=illSession.emailServer;
    Properties props=null;

    if ( user.out.traceOn( 64 ) )
    {
      user.out.println( 64, illSession );
    }

    // Empty input returns without sending and without any error.
    if ( ( inmsg == null ) || ( inmsg.length == 0 ) )
      return;

    // Unlike the sending failure below, a missing recipient only prints a notice and returns, so
    // doILL finishes normally.
    if ( ( email == null || email.length() <= 0) )
    { 
    	user.out.println( "You need to enter email address: for e-mail" );
	return;
    }

    try
    {


     // A property set of its own over the system properties, so the server applies only here
     props = new Properties(System.getProperties());

     // Setup mail server
     if ((server != null) && (server.length() > 0))
         props.put("mail.smtp.host", server);

     // Get a session
     session = Session.getInstance(props, null);

     // Define a new mail message
     MimeMessage msg = new MimeMessage(session);

     // Set the FROM and TO fields
     if ((from != null) && (from.length() > 0))
         msg.setFrom(new InternetAddress(from));
     else
         msg.setFrom();

     if ((subject != null) && (subject.length() > 0))
         msg.setSubject(subject);
     else
         msg.setSubject("ISO-10161-ILL-1");
     // Reply-To is set only when one is configured; otherwise the header is left unset.
     if ( ( replyto != null ) && ( replyto.length() > 0 ) ) {
       Address[] replto = {new InternetAddress(replyto) };
       msg.setReplyTo(replto);
     }
     // The bytes carry the ILL MIME type, so DataHandler looks up the handler through the
     // installed factory when the message is written.
     ByteArrayDataSource ds = new ByteArrayDataSource(inmsg,
       "application/iso-10161-ill-1");
     Multipart mp = new MimeMultipart();
     MimeBodyPart mbp = new MimeBodyPart();
     DataHandler data = new DataHandler(ds);
     mbp.setDataHandler(data);
     mp.addBodyPart(mbp);
     msg.setContent(mp);


     // Sender is taken from MemailSender as configured.
     msg.setHeader("Sender", sender);
     msg.setHeader("X-Mailer", "WebZEmailer-ISOILL MIME format");
     msg.setHeader("Mime-Version", "1.0");
     msg.setDescription("ILL Request in ISO-10161 format");
     msg.setContent(inmsg, "application/iso-10161-ill-1");
     msg.setHeader("Content-transfer-encoding", "base64");
     msg.setHeader("Transfer-Encoding", "iso-8825-ber");
     msg.setSentDate(new Date());

     // split up To addresses
     msg.setRecipients(Message.RecipientType.TO,
                       InternetAddress.parse(email, false));
     Transport.send(msg);
    }
    catch (Exception e)
    {
      Log.out.printError( this, 1024, e, e.toString(),
                                     "Couldn't send e-mail to: " + email );
      // The caller sees only a generic text; the address and cause go to the log above.
      throw new ORG.fenrotra.jassi.FailurePage( 71, "Unable to send Email" );
    }

  }

}

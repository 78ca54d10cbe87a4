/*
 * Formats the patron, delivery, billing and bibliographic data held in the inherited ISOILL state
 * into a plain-text report and mails it with JavaMail. doILL calls buildMsg, which fills msgBuffer
 * through bldLine, then hands the text to email. email does not throw; it records failure in the
 * error and errorMsg fields, and doILL checks them afterwards to raise FailurePage code 71. Only a
 * request that got through without error is counted and traced at level 8.
 */
package ORG.fenrotra.webz;

import ORG.fenrotra.jassi.FailurePage;
import ORG.fenrotra.log.Log;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class ILLEmail extends ISOILL
{
  /**
   * Replaced on every buildMsg call; bldLine appends to it, so bldLine works only after buildMsg
   * has created the buffer.
   */
  protected              StringBuffer msgBuffer;
  /**
   * Platform line separator used between report lines, while email() joins the configured text and
   * the report with "\n".
   */
  protected              String nL = 
			  System.getProperty("line.separator");
  /**
   * Prefix of every field line: a new line plus two spaces, so bldLine("City: ", "Oslo") appends
   * nL + "  City: Oslo".
   */
  protected              String tab = nL + "  ";
  /**
   * Set to true by email() when the recipient is missing or sending fails; doILL reads it right
   * after email() returns.
   */
  protected		 boolean error=false;
  /**
   * Text handed to FailurePage when error is set.
   */
  protected		 String errorMsg="";

////////////////////////////////////////////////////////////////////////////////
  protected void doILL()
    throws ORG.fenrotra.jassi.FailurePage
  {
    String msg = null;
    String method = "ILLEmail.doILL()";

    user.out.println( 1, method, "Enter method." );
    try
    {
      msg = buildMsg();
    }
    catch( Exception e )
    {
      // A null message gives no readable cause, so the whole exception goes to the log at level
      // 1024; otherwise only the message is traced at level 8.
      if( e.getMessage() == null )
      {
    	user.out.println( 64, method, "Unknown Exception from email" );
    	Log.out.printError( this, 1024, e, e.toString(), 
	      "Exception from building ILL message" );
      }
      else
      {
    	user.out.println( 8, method, e.getMessage() );
      }
      user.out.println( 1, method, "Exit method with error." );
      // Any exception from building the report ends the request as FailurePage 71; its text may be
      // null when the exception had no message.
      throw new ORG.fenrotra.jassi.FailurePage( 71, e.getMessage() );
    }
    // email() reports problems only through error and errorMsg, so the check below must follow it.
    email( msg );
    if( error ) {
      user.out.println( 1, method, "Exit method with error." );
      throw new ORG.fenrotra.jassi.FailurePage( 71, errorMsg );
    }

    // Reached only when no error was flagged, including the case where email() skipped an empty
    // report without flagging one.
    iUserData.countRequests();
    if( user.out.traceOn( 8 ) )
    {
      user.out.println( 8, msg );
    }
    user.out.println( 1, method, "Exit method." );
  }

////////////////////////////////////////////////////////////////////////////////
  protected void email(String inmsg)
  {
    Session session=null;
    // Recipient, subject, sender, preamble and SMTP host all come from illSession; ILLemail may
    // hold a comma-separated list, parsed just before sending.
    String email=illSession.ILLemail;
    String subject=illSession.emailSubject;
    String from=illSession.emailFrom;
    String message=illSession.emailMessage;
    String server=illSession.emailServer;
    Properties props=null;

    if ( user.out.traceOn( 64 ) )
    {
      user.out.println( 64, illSession );
    }

    // An empty report returns without sending and without setting error, so doILL still counts the
    // request.
    if ( ( inmsg == null ) || ( inmsg.length() == 0 ) )
      return;

    // A missing recipient is not an exception: it is printed, flagged through error and errorMsg,
    // and sending is skipped.
    if ( ( email == null || email.length() <= 0) )
    { 
    	user.out.println( "You need to enter email address: for e-mail" );
        error=true; 
        errorMsg="Email address missing for ILL email request.";
	return;
    }

    // mail.smtp.host is set for this message only. With no emailServer configured, the host of
    // the system properties applies. setFrom() with no argument uses the session's default sender
    // address.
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
     Message msg = new MimeMessage(session);

     // Set the FROM and TO fields
     if ((from != null) && (from.length() > 0))
         msg.setFrom(new InternetAddress(from));
     else
         msg.setFrom();

     // An empty or absent subject falls back to a fixed default.
     if ((subject != null) && (subject.length() > 0))
         msg.setSubject(subject);
     else
         msg.setSubject("ILL Email Request");

     // The X-Mailer header marks the message as coming from this mailer; the sent date is the
     // current time.
     msg.setHeader("X-Mailer", "WebZEmailer");
     msg.setSentDate(new Date());
     // The body is the configured emailMessage, a newline, the report and a final newline;
     // StringBuffer writes a null emailMessage as the text null.
     StringBuffer s = new StringBuffer();
     s.append(message);
     s.append("\n");
     s.append(inmsg);
     s.append("\n");
     msg.setText(s.toString());

     // split up To addresses
     msg.setRecipients(Message.RecipientType.TO,
                       InternetAddress.parse(email, false));
     // Transport.send connects to the host in the session properties, sends and closes; a bad
     // address or refused connection lands in the catch below.
     Transport.send(msg);
    }
    catch (Exception e)
    {
      // The failure is logged with the cause and only recorded here, so doILL turns it into
      // FailurePage 71 with errorMsg.
      Log.out.printError( this, 1024, e, e.toString(),
                                     "Couldn't send e-mail to: " + email );
      error=true;
      errorMsg="Couldn't send e-mail to: " + email;
    }

  }

////////////////////////////////////////////////////////////////////////////////
  protected String buildMsg()
  {
    // A fresh buffer per call keeps repeated builds from piling onto earlier text.
    msgBuffer = new StringBuffer();

    // Each section title starts on its own line; later titles get two separators so a blank line
    // parts them from the fields above.
    msgBuffer.append( nL + "Client Information" + nL );

    bldLine( "Client Name: ", patron.clientName );
    bldLine( "Client Status: ", patron.clientStatus );
    bldLine( "Client Id: ", patron.clientIdentifier );
    bldLine( "Client Department: ", patron.clientDepartment );
    bldLine( "Requester Note: ", illSession.requesterNote ); 

    msgBuffer.append( nL + nL + "Patron Information" + nL );

    bldLine( "Id: ", patron.Id );
    bldLine( "Name: ", patron.FullName );
    bldLine( "First Name: ", patron.FirstName );
    bldLine( "Last Name: ", patron.LastName );
    bldLine( "Initials: ", patron.Initials );
    bldLine( "Department: ", patron.Department );
    bldLine( "SSN: ", patron.Ssn );
    bldLine( "Phone: ", patron.Phone );
    bldLine( "Fax: ", patron.Fax );
    bldLine( "Email: ", patron.Email );
    bldLine( "Pager: ", patron.Pager );
    bldLine( "Notes: ", patron.Notes );
    bldLine( "Monetary Value: ", patron.monetaryValue );
    bldLine( "Currency Code: ", patron.currencyCode );
    bldLine( "Payment Method: ", patron.paymentMethod );

    msgBuffer.append( nL + nL + "Patron Home Information" + nL );

    bldLine( "Address Extension: ", patron.HomeExtension );
    bldLine( "Street No: ", patron.HomeStreetNo );
    bldLine( "PO Box: ", patron.HomePoBox );
    bldLine( "City: ", patron.HomeCity );
    bldLine( "Region: ", patron.HomeRegion );
    bldLine( "Postal Code: ", patron.HomePostalCode );
    bldLine( "Country: ", patron.HomeCountry );

    msgBuffer.append( nL + nL + "Patron Work Information" + nL );

    bldLine( "Address Extension: ", patron.WorkExtension );
    bldLine( "Street No: ", patron.WorkStreetNo );
    bldLine( "PO Box: ", patron.WorkPoBox );
    bldLine( "City: ", patron.WorkCity );
    bldLine( "Region: ", patron.WorkRegion );
    bldLine( "Postal Code: ", patron.WorkPostalCode );
    bldLine( "Country: ", patron.WorkCountry );

    msgBuffer.append( nL + nL + "Delivery Information" + nL );

    bldLine( "Name: ", illSession.deliveryName );
    bldLine( "Address Extension: ", illSession.deliveryExtension );
    bldLine( "Street No: ", illSession.deliveryStreetNo );
    bldLine( "PO Box: ", illSession.deliveryPoBox );
    bldLine( "City: ", illSession.deliveryCity );
    bldLine( "Region: ", illSession.deliveryRegion );
    bldLine( "Country: ", illSession.deliveryCountry );
    bldLine( "Postal Code: ", illSession.deliveryPostalCode );
    bldLine( "Service Type: ", illSession.deliveryService );
    bldLine( "Electronic Service: ", illSession.electronicDeliveryDescription );
    bldLine( "Fax: ", illSession.deliveryFax );
    bldLine( "Email: ", illSession.deliveryEmail );

    msgBuffer.append( nL + nL + "Billing Information" + nL );

    bldLine( "Name: ", illSession.billingName );
    bldLine( "Address Extension: ", illSession.billingExtension );
    bldLine( "Street No: ", illSession.billingStreetNo );
    bldLine( "PO Box: ", illSession.billingPoBox );
    bldLine( "City: ", illSession.billingCity );
    bldLine( "Region: ", illSession.billingRegion );
    bldLine( "Country: ", illSession.billingCountry );
    bldLine( "Postal Code: ", illSession.billingPostalCode );
    bldLine( "Monetary Value: ", illSession.billingMonetaryValue );
    bldLine( "Currency Code: ", illSession.billingCurrencyCode );
    bldLine( "Account No: ", illSession.billingAccountNumber );

    msgBuffer.append( nL + nL + "Request Information" + nL );

    bldLine( "Copyright Compliance: ", illSession.copyrightCompliance );
    bldLine( "Needbefore Date: ", patron.needBeforeDate );

    msgBuffer.append( nL + nL + "Record Information" + nL );

    bldLine( "Title: ", txn.title );
    bldLine( "Subtitle: ", txn.subTitle );
    bldLine( "Author: ", txn.author );
    bldLine( "Edition: ", txn.edition );
    bldLine( "Place: ", txn.placeOfPublication );
    bldLine( "Date: ", txn.publicationDate );
    bldLine( "Publisher: ", txn.publisher );
    bldLine( "Series: ", txn.seriesTitleNumber );
    bldLine( "Dissertation: ", txn.dissertation );
    bldLine( "ISBN: ", txn.isbn );
    bldLine( "ISSN: ", txn.issn );
    bldLine( "Uniform Title: ", txn.uniformTitle );
    bldLine( "Call Number: ", txn.callNumber );
    bldLine( "Sponsoring Body: ", txn.sponsoringBody );
    bldLine( "Article Date: ", txn.publicationDateOfComponent );
    bldLine( "Article Author: ", txn.authorOfArticle );
    bldLine( "Article Title: ", txn.titleOfArticle );
    bldLine( "Article Pages: ", txn.pagination );
    bldLine( "Article Volume: ", txn.volume );
    bldLine( "Issue No: ", txn.issue );
    bldLine( "OCLC No: ", txn.oclcNo );
    bldLine( "LCCN: ", txn.lccn );

    // Only codes 1, 2 and 3 are named; any other itemType leaves the ItemType line out.
    if ( txn.itemType == 1 )
        bldLine( "ItemType: ", "MONOGRAPH" );
    else if ( txn.itemType == 2 )
        bldLine( "ItemType: ", "SERIAL" );
    else if ( txn.itemType == 3 )
        bldLine( "ItemType: ", "OTHER" );
    
    // illServiceType 1 is printed as Loan and 2 as Copy; any other value prints no Loan Type line.
    if ( txn.illServiceType == 1 )
        bldLine( "Loan Type: ", "Loan" );
    else if ( txn.illServiceType == 2 )
        bldLine( "Loan Type: ", "Copy" );
     
    bldLine( "Verified: ", txn.verificationReferenceSource );
    bldLine( "Possible Lenders: ", txn.sendToList );

    return( msgBuffer.toString() );
  }

////////////////////////////////////////////////////////////////////////////////
  private void bldLine( String l, String s )
  {
    // Null or empty values drop the whole line, label included, so absent fields leave no empty
    // labels in the report.
    if( s == null || s.length() == 0 )
    {
      return;
    }
    msgBuffer.append( tab + l + s );
  }
}

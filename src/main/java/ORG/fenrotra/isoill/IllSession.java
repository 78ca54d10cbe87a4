/*
 * Holds the settings and running state of one connection to an ILL server: where to connect, the
 * open BER connection, the request being built, and the patron, delivery and billing details. The
 * constructor copies host, port, timing flag and reauthorization threshold from the ILLServer and
 * creates an IllRequest bound to this session. Callers count each request with countRequests,
 * which raises needsAuthorization once the count reaches the server's threshold. closeConnection
 * or reset drops the connection. Callers read and write most of this state directly through public
 * fields.
 */
package ORG.fenrotra.isoill;

import ORG.fenrotra.ber.BerConnect;
import ORG.fenrotra.webz.ILLServer;

import java.io.IOException;

/**
 * used to communicate with the ILL service.
 *
 */
public class IllSession {

   /** hostname of the remote host to connect to */
   public String host;
   /** port number of the remote host to connect to */
   public int port;

   
   // Used to timetheConnect
   public boolean timeTheConnect;
   
   
   
   /** Access to the actual BER level communication machinery */
   public Object connection;
   public IllRequest request;



   public String emailServer;
   public String emailFrom;
   public String emailSubject;
   public String emailMessage;
   public String MemailTo;
   public String MemailFrom;
   public String MemailSubject;
   public String MemailSender;
   public String MemailReplyto;
   public String MemailMessage;
   public String ILLemail;


   
   /** oclc ILL service type. */
   public int oclcIllServiceType = 3;             
         
   
   public boolean changeSendTo;                 
   
   /** order preference   */
   public int preference = 2;

   
   
   
   /**
    * The constructor sets this true when the server has a positive reauthorization threshold, and
    * countRequests sets it true once currentCount reaches that threshold; nothing in this class
    * sets it back to false.
    */
   public boolean needsAuthorization;	
   
   
   public IllPatronInfo patron;
   public IllPatronInfo patron() { return patron; }
   
   
   public ILLServer server;
   public ILLServer server() { return server; }
   
   /**
    * Copied from the server threshold only when that threshold is positive; otherwise it stays 0.
    */
   public int reauthoLimit;
   /**
    * countRequests raises currentCount and totalCount by one on each call; nothing in this class
    * resets either one.
    */
   public int currentCount;
   public int totalCount;
   
   /**
    * Returns false when there is no server or its threshold is zero or less, using the same tests
    * that make countRequests return early.
    */
   public boolean countsRequests() {
      if (server == null) { return false; }
      if (server.reauthoThreshold() <= 0) { return false; }
      return true;
   }
   
   /**
    * Example: with a threshold of 3 and currentCount at 0, the first two calls leave currentCount
    * at 1 and then 2. The third call brings it to 3, which is not below 3, so needsAuthorization
    * becomes true and stays true on later calls. Both counters grow before the server checks, so
    * they grow even with no server.
    */
   public void countRequests() {
      totalCount  += 1;
      currentCount += 1;
      if (server == null) { return; }
      if (server.reauthoThreshold() <= 0) { return; }
      if (currentCount < server.reauthoThreshold()) { return; }
      needsAuthorization = true;
   }

   
   
   private boolean profiled;
   public void setProfiled(boolean profiled) { this.profiled = profiled; }
   public boolean isProfiled() { return profiled; }
   
   /**
    * Create a new IllSession object for talking to server.
    */
   public IllSession (ILLServer server, IllPatronInfo patron) {
      // The server must be non-null, since its host, port and settings are read here without a
      // check.
      this.server = server;
      host = server.hostName();
      port = server.serverPort();
      timeTheConnect = server.timeTheConnect();
      totalCount = 0;
      currentCount = 0;
      request = new IllRequest(this);
      this.patron = patron;
      // A positive threshold makes the first request need authorization at once; zero or less
      // leaves needsAuthorization false and reauthoLimit at 0.
      if (server.reauthoThreshold() > 0) {
         needsAuthorization = true;
         reauthoLimit = server.reauthoThreshold();
      }
   }


   // Sets the host and port to connect to.
   public void initClient(String host, int port) {
      this.host = host;
      this.port = port;
   }
   /**
    * Passes the current host and port back to the two-argument form, so both stay as they are.
    */
   public void initClient() {
      initClient(host, port);
   }
   
   
   /**
    * is the client connected to the server?
    * @return true if the client is connected, false otherwise
    */
   public boolean isConnected() {
      // Returns true only when all of these hold: the port is nonzero, the host is non-empty and a
      // connection object is set. The link itself is not probed.
      if (port == 0 || host == null || host.length() == 0 || connection == null) {
         return false;
      }
      return true;
   }
   
   public void reset ()
   {
      // Only the connection is dropped; counters, the request and all field values are kept.
      closeConnection();
   }
   
   public void closeConnection ()
   {
      // The cast runs before the try, so a connection of any other type throws here instead of
      // being ignored.
      BerConnect c = (BerConnect)this.connection;
      // Errors from close are swallowed and the field is cleared either way, so isConnected
      // returns false after this call.
      try{
         if (c != null)
            c.close();
      } catch (IOException e) {
      } catch (Exception p){
      }

      this.connection = null;
   }
   
   public String  authorization;

   public String deliveryName;
   public String deliveryExtension;
   public String deliveryStreetNo;
   public String deliveryPoBox;
   public String deliveryCity;
   public String deliveryRegion;			// state
   public String deliveryCountry;
   public String deliveryPostalCode;
   public String deliveryService;
   public String electronicDeliveryDescription; 
   public String deliveryFax;
   public String deliveryEmail;
   public String billingName;
   public String billingExtension;
   public String billingStreetNo;
   public String billingPoBox;
   public String billingCity;
   public String billingRegion;
   public String billingCountry;
   public String billingPostalCode;
   public String billingMonetaryValue;
   public String billingCurrencyCode = "usd";
   public String billingAccountNumber;

   
   /** The oclc illSource in the request element */
   public String source;
   
   /** The oclc affiliations in the request element */
   public String affiliations;
   
   /** The oclc illCopyrightCompliance in the request element */
   public String copyrightCompliance;
   
   /** The oclc requesternote in the request element */
   public String requesterNote;
   
   
   
   
   /**
    * Builds a multi-line dump with the platform line separator, covering connection, ID,
    * authorization, delivery, billing and OCLC settings but not the M-prefixed email fields,
    * patron or counters. The line labelled ILL server prints emailServer.
    */
   public String toString() {
      StringBuffer outs = new StringBuffer();
      String newLine = System.getProperty("line.separator");
      outs.append("ILLSession info");
      outs.append(newLine + "host                    = " + host);
      outs.append(newLine + "port                    = " + port);
      outs.append(newLine + "requesterId              = " + requesterId);
      outs.append(newLine + "responderId              = " + responderId);
      outs.append(newLine + "authorization            = " + authorization);
      outs.append(newLine + "password                 = " + password);

      outs.append(newLine + "deliveryName             = " + deliveryName);
      outs.append(newLine + "deliveryExtension        = " + deliveryExtension);
      outs.append(newLine + "deliveryStreetNo         = " + deliveryStreetNo);
      outs.append(newLine + "deliveryPoBox            = " + deliveryPoBox);
      outs.append(newLine + "deliveryCity             = " + deliveryCity);
      outs.append(newLine + "deliveryRegion           = " + deliveryRegion);
      outs.append(newLine + "deliveryCountry          = " + deliveryCountry);
      outs.append(newLine + "deliveryPostalCode       = " + deliveryPostalCode);
      outs.append(newLine + "electronicDeliveryDesc   = " + electronicDeliveryDescription);
      outs.append(newLine + "deliveryEmailAddress     = " + deliveryEmail);
      outs.append(newLine + "deliveryFaxAddress       = " + deliveryFax);
      outs.append(newLine + "billingName              = " + billingName);
      outs.append(newLine + "billingExtension         = " + billingExtension);
      outs.append(newLine + "billingStreetNo          = " + billingStreetNo);
      outs.append(newLine + "billingPoBox             = " + billingPoBox);
      outs.append(newLine + "billingCity              = " + billingCity);
      outs.append(newLine + "billingRegion            = " + billingRegion);
      outs.append(newLine + "billingCountry           = " + billingCountry);
      outs.append(newLine + "billingPostalCode        = " + billingPostalCode);
      outs.append(newLine + "billingCurrencyCode      = " + billingCurrencyCode);
      outs.append(newLine + "billingMonetaryValue     = " + billingMonetaryValue);
      outs.append(newLine + "billingAccountNumber     = " + billingAccountNumber);
      outs.append(newLine + "source                   = " + source);
      outs.append(newLine + "affiliations             = " + affiliations);
      outs.append(newLine + "copyright Compliance     = " + copyrightCompliance);

      outs.append(newLine + "oclcIllServiceType       = " + oclcIllServiceType);
      outs.append(newLine + "requesterNote            = " + requesterNote);
      outs.append(newLine + "changeSendTo             = " + changeSendTo);
      outs.append(newLine + "Order preference         = " + preference);
      outs.append(newLine + "ILL email                = " + ILLemail);
      outs.append(newLine + "ILL server               = " + emailServer);

      return outs.toString();
   }



   
   
   
   
   
   /** place to harvest 'requesterId' from */
   public String     requesterId;		
   public String     responderId;

   /** place to harvest 'password' from */
   public String     password;
   
}

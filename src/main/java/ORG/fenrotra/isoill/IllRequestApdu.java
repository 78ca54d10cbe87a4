package ORG.fenrotra.isoill;

import ORG.fenrotra.ber.DataDir;
import ORG.fenrotra.log.Log;

import java.util.StringTokenizer;

/**
 * Builds the ISO 10161 ILL-Request APDU of an IllRequest from its session (isession), its
 * transaction (txn) and the session's patron. The tree follows the EXPLICIT tagging that
 * IllAnswer and IllStatusOrErrorReport read: [APPLICATION 1] holds a SEQUENCE, an IMPLICIT
 * element holds its fields directly, and an ILL-String element holds a GeneralString.
 * Empty strings count as absent, and an optional element with nothing in it is left out.
 * <p>
 * requestDir stays null when the request lacks what every ILL-Request must carry: the
 * transaction-group qualifier, the transaction qualifier and the service date.
 * <p>
 * The protocol version is 2 (the one with extensions); the requester sends neither SHIPPED nor
 * CHECKED-IN; the delivery service is the physical one when named, else the electronic one; the
 * electronic address is the e-mail, else the fax; the system numbers use the IPIG System-Number
 * layout. The session's
 * authorization and password are not sent: neither ILL-Request nor IsoIll names an element that
 * carries them.
 */
public class IllRequestApdu {

   /** The ILL-Request APDU, or null when it could not be built. */
   public DataDir requestDir;

   private static final int OID = 6, EXTERNAL = 8, ENUMERATED = 10, SEQUENCE = 16,
      GENERAL_STRING = 27;

   public IllRequestApdu(IllRequest req) {
      String method = "IllRequestApdu()";
      IllSession s = req.isession;
      IllTxnInfo txn = req.txn;
      IllPatronInfo p = s.patron;
      DataDir d;

      if (txn == null || empty(txn.transactionGroupQualifier)
            || empty(txn.transactionQualifier) || empty(txn.serviceDate)) {
         Log.out.println(8, method, "No transaction id or service date: no ILL-Request built");
         return;
      }
      DataDir seq = new DataDir(IsoIll.ILL_REQUEST_APDU, 1);
      seq = seq.add(SEQUENCE, 0);
      seq.add(IsoIll.PROTOCOL_VERSION_NUM, 2, 2);

      d = seq.add(IsoIll.TRANSACTION_ID, 2);
      keep(d, systemId(IsoIll.INITIAL_REQUESTER_ID, s.requesterId));
      string(d, IsoIll.TRANSACTION_GROUP_QUALIFIER, txn.transactionGroupQualifier);
      string(d, IsoIll.TRANSACTION_QUALIFIER, txn.transactionQualifier);

      d = seq.add(IsoIll.SERVICE_DATE_TIME, 2).add(IsoIll.DATE_TIME_OF_THIS_SERVICE, 2);
      d.add(IsoIll.DATE_OF_SERVICE, 2, txn.serviceDate);
      if (!empty(txn.serviceTime))
         d.add(IsoIll.TIME_OF_SERVICE, 2, txn.serviceTime);

      keep(seq, systemId(IsoIll.REQUESTER_ID, s.requesterId));
      keep(seq, systemId(IsoIll.RESPONDER_ID, s.responderId));

      // delivery-address, delivery-service, billing-address
      String eType = empty(s.deliveryEmail) ? IsoIll.FAX_ID_STRING : IsoIll.EMAIL_ID_STRING;
      String eAddr = empty(s.deliveryEmail) ? s.deliveryFax : s.deliveryEmail;
      d = new DataDir(IsoIll.DELIVERY_ADDRESS, 2);
      keep(d, postal(IsoIll.DELIVERY_POSTAL_ADDRESS, s.deliveryName, s.deliveryExtension,
         s.deliveryStreetNo, s.deliveryPoBox, s.deliveryCity, s.deliveryRegion,
         s.deliveryCountry, s.deliveryPostalCode));
      keep(d, systemAddress(IsoIll.DELIVERY_ELECTRONIC_ADDRESS, eType, eAddr));
      keep(seq, d);
      if (!empty(s.deliveryService)) {
         string(seq, IsoIll.DELIVERY_SERVICE, s.deliveryService);
      } else if (!empty(s.electronicDeliveryDescription)) {
         d = seq.add(IsoIll.ELECTRONIC_DELIVERY_SERVICE, 2).add(SEQUENCE, 0);
         string(d, IsoIll.DELIVERY_DESCRIPTION, s.electronicDeliveryDescription);
         DataDir details = new DataDir(IsoIll.DELIVERY_DETAILS, 2);
         keep(details, systemAddress(IsoIll.E_DELIVERY_ADDRESS, eType, eAddr));
         keep(d, details);
      }
      keep(seq, postal(IsoIll.BILLING_ADDRESS, s.billingName, s.billingExtension,
         s.billingStreetNo, s.billingPoBox, s.billingCity, s.billingRegion,
         s.billingCountry, s.billingPostalCode));

      seq.add(IsoIll.ILL_SERVICE_TYPE, 2).add(ENUMERATED, 0, txn.illServiceType);

      // responder-specific-service: the OCLC service type, 1 profiled direct, 2 direct, 3 review
      if (s.oclcIllServiceType >= IsoIll.PROFILED_DIRECT_REQUEST_SERVICE
            && s.oclcIllServiceType <= IsoIll.LOAD_TO_REVIEW_FILE_SERVICE) {
         d = external(seq.add(IsoIll.RESPONDER_SPECIFIC_SERVICE, 2), IsoIll.OID_OCLC_ILL_SERVICE_TYPE);
         d.add(IsoIll.OCLC_TYPE, 2).add(s.oclcIllServiceType, 2, new byte[0]);
      }

      d = seq.add(IsoIll.REQUESTER_OPTIONAL_MESSAGES, 2);
      d.add(IsoIll.REQUESTER_SHIPPED, 2, IsoIll.NEITHER);
      d.add(IsoIll.REQUESTER_CHECKED_IN, 2, IsoIll.NEITHER);

      if (p != null && !empty(p.needBeforeDate))
         seq.add(IsoIll.SEARCH_TYPE, 2).add(IsoIll.NEED_BEFORE_DATE, 2, p.needBeforeDate);

      if (p != null) {
         d = new DataDir(IsoIll.CLIENT_ID, 2);
         string(d, IsoIll.CLIENT_NAME, p.clientName);
         string(d, IsoIll.CLIENT_STATUS, p.clientStatus);
         string(d, IsoIll.CLIENT_IDENTIFIER, p.clientIdentifier);
         keep(seq, d);
      }

      seq.add(itemId(txn));

      d = new DataDir(IsoIll.COST_INFO_TYPE, 2);
      string(d, IsoIll.ACCOUNT_NUMBER, s.billingAccountNumber);
      keep(d, amount(IsoIll.MAXIMUM_COST, s.billingCurrencyCode, s.billingMonetaryValue));
      keep(seq, d);

      string(seq, IsoIll.COPYRIGHT_COMPLIANCE, s.copyrightCompliance);

      // third-party-info-type: the send-to list, "SYS:SYMBOL" entries apart by blanks or commas
      if (!empty(txn.sendToList)) {
         d = new DataDir(IsoIll.THIRD_PARTY_INFO_TYPE, 2);
         if (s.changeSendTo)
            d.add(IsoIll.PERMISSION_TO_CHANGE_SEND_TO_LIST, 2, new byte[] { (byte)0xff });
         d.add(IsoIll.PREFERENCE, 2, s.preference);
         DataDir list = d.add(IsoIll.SEND_TO_LIST, 2);
         for (StringTokenizer st = new StringTokenizer(txn.sendToList, " ,;"); st.hasMoreTokens(); ) {
            String sym = st.nextToken();
            keep(list.add(SEQUENCE, 0), systemId(0, sym.substring(sym.lastIndexOf(':') + 1)));
         }
         seq.add(d);
      }

      string(seq, IsoIll.REQUESTER_NOTE, s.requesterNote);

      d = new DataDir(IsoIll.EXTENSIONS, 2);
      DataDir x = new DataDir(SEQUENCE, 0);
      if (p != null) {
         string(x, IsoIll.CLIENT_DEPARTMENT, p.clientDepartment);
         string(x, IsoIll.COST_INFO_PAYMENT_METHOD, p.paymentMethod);
      }
      string(x, IsoIll.ITEM_ID_UNIFORM_TITLE, txn.uniformTitle);
      string(x, IsoIll.ITEM_ID_DISSERTATION, txn.dissertation);
      string(x, IsoIll.ITEM_ID_ISSUE, txn.issue);
      string(x, IsoIll.ITEM_ID_VOLUME, txn.volume);
      string(x, IsoIll.ITEM_ID_AFFILIATIONS, s.affiliations);
      string(x, IsoIll.ITEM_ID_SOURCE, txn.source);
      extension(d, IsoIll.OID_ILL_REQUEST_EXTENSION, x);
      if (p != null)
         extension(d, IsoIll.OID_PATRON_REQUEST, patron(p));
      keep(seq, d);

      requestDir = seq.parent();
      Log.out.println(8, method, "ILL-Request built");
   }

   /** Item-Id; it is always sent, even empty. */
   private DataDir itemId(IllTxnInfo t) {
      DataDir d = new DataDir(IsoIll.ITEM_ID, 2);
      if (t.itemType > 0)
         d.add(IsoIll.II_ITEM_TYPE, 2, t.itemType);
      if (t.heldMediumTypeNo > 0)
         d.add(IsoIll.II_HELD_MEDIUM_TYPE, 2, t.heldMediumTypeNo);
      string(d, IsoIll.II_CALL_NUMBER, t.callNumber);
      string(d, IsoIll.II_AUTHOR, t.author);
      string(d, IsoIll.II_TITLE, t.title);
      string(d, IsoIll.II_SUB_TITLE, t.subTitle);
      string(d, IsoIll.II_SPONSORING_BODY, t.sponsoringBody);
      string(d, IsoIll.II_PLACE_OF_PUBLICATION, t.placeOfPublication);
      string(d, IsoIll.II_PUBLISHER, t.publisher);
      string(d, IsoIll.II_SERIES_TITLE_NUMBER, t.seriesTitleNumber);
      string(d, IsoIll.II_VOLUME_ISSUE, join(t.volume, t.issue));
      string(d, IsoIll.II_EDITION, t.edition);
      string(d, IsoIll.II_PUBLICATION_DATE, t.publicationDate);
      string(d, IsoIll.II_PUBLICATION_DATE_OF_COMPONENT, t.publicationDateOfComponent);
      string(d, IsoIll.II_AUTHOR_OF_ARTICLE, t.authorOfArticle);
      string(d, IsoIll.II_TITLE_OF_ARTICLE, t.titleOfArticle);
      string(d, IsoIll.II_PAGINATION, t.pagination);
      DataDir list = systemNumbers(d, IsoIll.II_NATIONAL_BIBLIOGRAPHY_NUMBER);
      systemNumber(list, -1, t.natnlBibNoType, t.natnlBibNo);
      dropEmpty(list);
      string(d, IsoIll.II_ISBN, t.isbn);
      string(d, IsoIll.II_ISSN, t.issn);
      list = systemNumbers(d, IsoIll.II_SYSTEM_NO);
      systemNumber(list, IsoIll.ISN_OCLC, null, t.oclcNo);
      systemNumber(list, IsoIll.ISN_LC, null, t.lccn);
      systemNumber(list, -1, t.systemNoType, t.systemNo);
      dropEmpty(list);
      string(d, IsoIll.II_ADDITIONAL_NO_LETTERS, t.addnlNoLetters);
      string(d, IsoIll.II_VERIFICATION_REFERENCE_SOURCE, t.verificationReferenceSource);
      return d;
   }

   /**
    * Adds [tag] EXTERNAL (IPIG System-Number) to item and returns its list for systemNumber to
    * fill.
    */
   private DataDir systemNumbers(DataDir item, int tag) {
      return external(item.add(tag, 2), IsoIll.OID_IPIG_SYSTEM_NUMBER).add(SEQUENCE, 0);
   }

   /** Removes the [tag] element of a list that systemNumber left empty. */
   private void dropEmpty(DataDir list) {
      if (list.child() == null)
         list.parent().parent().parent().delete();
   }

   /** Adds a number of a well-known system (known is not -1) or of the system named other. */
   private void systemNumber(DataDir list, int known, String other, String no) {
      if (!empty(no)) {
         DataDir d = list.add(SEQUENCE, 0);
         if (known != -1)
            d.add(IsoIll.ISN_WELL_KNOWN_SYSTEM, 2, known);
         else
            string(d, IsoIll.ISN_OTHER, empty(other) ? "unknown" : other);
         string(d, IsoIll.ISN_NUMBER, no);
      }
   }

   /** The OCLC patron data (OID_PATRON_REQUEST), in the tags of IsoIll's patron group. */
   private DataDir patron(IllPatronInfo p) {
      DataDir x = new DataDir(SEQUENCE, 0);
      string(x, IsoIll.PATRON_ID, p.Id);
      DataDir n = new DataDir(IsoIll.PATRON_NAME_INFO, 2);
      string(n, IsoIll.PATRON_FULL_NAME, p.FullName);
      string(n, IsoIll.PATRON_LAST_NAME, p.LastName);
      string(n, IsoIll.PATRON_FIRST_NAME, p.FirstName);
      string(n, IsoIll.PATRON_INITIALS, p.Initials);
      string(n, IsoIll.PATRON_TITLE, p.Title);
      string(n, IsoIll.PATRON_SUFFIX, p.Suffix);
      keep(x, n);
      string(x, IsoIll.PATRON_STATUS, p.Status);
      keep(x, postal(IsoIll.PATRON_HOME_ADDRESS, null, p.HomeExtension, p.HomeStreetNo,
         p.HomePoBox, p.HomeCity, p.HomeRegion, p.HomeCountry, p.HomePostalCode));
      keep(x, postal(IsoIll.PATRON_WORK_ADDRESS, null, p.WorkExtension, p.WorkStreetNo,
         p.WorkPoBox, p.WorkCity, p.WorkRegion, p.WorkCountry, p.WorkPostalCode));
      string(x, IsoIll.PATRON_FAX, p.Fax);
      string(x, IsoIll.PATRON_PHONE, p.Phone);
      string(x, IsoIll.PATRON_PAGER, p.Pager);
      string(x, IsoIll.PATRON_EMAIL, p.Email);
      string(x, IsoIll.PATRON_SYSTEM_ID_NO, p.systemIdNumber);
      string(x, IsoIll.PATRON_SSN, p.Ssn);
      string(x, IsoIll.PATRON_ACCOUNT_NO, p.accountNo);
      string(x, IsoIll.PATRON_DEPARTMENT, p.Department);
      string(x, IsoIll.PATRON_NOTES, p.Notes);
      keep(x, amount(IsoIll.PATRON_MAXCOST, p.currencyCode, p.monetaryValue));
      return x;
   }

   /** Adds one Extension (identifier, EXTERNAL item) holding content, unless content is empty. */
   private void extension(DataDir list, String oid, DataDir content) {
      if (content.child() == null)
         return;
      DataDir e = list.add(SEQUENCE, 0);
      e.add(IsoIll.EXTENSION_IDENTIFIER, 2, IsoIll.EXT_OID);
      external(e.add(IsoIll.EXTENSION_ITEM, 2), oid).add(content);
   }

   /** Adds an EXTERNAL with the OID under parent; returns the node its value goes in. */
   private DataDir external(DataDir parent, String oid) {
      DataDir x = parent.add(EXTERNAL, 0);
      x.addOID(OID, 0, oid);
      return x.add(0, 2);
   }

   /** System-Id under tag with the institution symbol; null without one. */
   private DataDir systemId(int tag, String symbol) {
      if (empty(symbol))
         return null;
      DataDir d = new DataDir(tag, 2);
      string(d.add(IsoIll.PERSON_OR_INSTITUTION_SYMBOL, 2), IsoIll.INSTITUTION_SYMBOL, symbol);
      return d;
   }

   /** System-Address under tag; null without an address. */
   private DataDir systemAddress(int tag, String type, String address) {
      if (empty(address))
         return null;
      DataDir d = new DataDir(tag, 2);
      string(d, IsoIll.TELECOM_SERVICE_IDENTIFIER, type);
      string(d, IsoIll.TELECOM_SERVICE_ADDRESS, address);
      return d;
   }

   /** Postal-Address under tag; null when every part is empty. */
   private DataDir postal(int tag, String name, String ext, String street, String pobox,
         String city, String region, String country, String zip) {
      DataDir d = new DataDir(tag, 2);
      if (!empty(name))
         string(d.add(IsoIll.NAME_OF_PERSON_OR_INSTITUTION, 2), IsoIll.NAME_OF_INSTITUTION, name);
      string(d, IsoIll.EXTENDED_POSTAL_ADDRESS, ext);
      string(d, IsoIll.STREET_AND_NUMBER, street);
      string(d, IsoIll.POST_OFFICE_BOX, pobox);
      string(d, IsoIll.CITY, city);
      string(d, IsoIll.REGION, region);
      string(d, IsoIll.COUNTRY, country);
      string(d, IsoIll.POSTAL_CODE, zip);
      return d.child() == null ? null : d;
   }

   /** Amount under tag; null without a value. The currency goes only with a value. */
   private DataDir amount(int tag, String currency, String value) {
      if (empty(value))
         return null;
      DataDir d = new DataDir(tag, 2);
      if (!empty(currency))
         d.add(IsoIll.CURRENCY_CODE, 2, currency);
      d.add(IsoIll.MONETARY_VALUE, 2, value);
      return d;
   }

   /** Adds [tag] ILL-String (a GeneralString) unless s is empty. */
   private static void string(DataDir parent, int tag, String s) {
      if (!empty(s))
         parent.add(tag, 2).add(GENERAL_STRING, 0, s);
   }

   /** Adds child to parent when child is there and holds something. */
   private static void keep(DataDir parent, DataDir child) {
      if (parent != null && child != null && child.child() != null)
         parent.add(child);
   }

   private static String join(String a, String b) {
      if (empty(a))
         return b;
      return empty(b) ? a : a + " " + b;
   }

   private static boolean empty(String s) {
      return s == null || s.trim().length() == 0;
   }
}

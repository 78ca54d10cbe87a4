package ORG.fenrotra.webz;

import ORG.fenrotra.isoill.IllPatronInfo;
import ORG.fenrotra.isoill.IllSession;
import ORG.fenrotra.isoill.IllTxnInfo;
import ORG.fenrotra.jassi.Action;
import ORG.fenrotra.jassi.FailurePage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.log.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 *   Do an ISO ILL request.
 */

public class ISOILL extends ZVerb {

    protected ILLUserData iUserData;
    protected IllPatronInfo patron;
    protected IllSession illSession;
    protected IllTxnInfo txn; // holds the needed info for the illRequest
    private SimpleDateFormat date1 = new SimpleDateFormat ("yyyyMMdd");
    private SimpleDateFormat time = new SimpleDateFormat ("HHmmss");
    private TimeZone tz = TimeZone.getTimeZone("GMT");
    private Date date1String = new Date();

    /**
     *   Perform the ISO ILL request.
     *
     *   Determine the next page that should be displayed.
     *
     *   @param  rMngr  object containing information about the current request we're processing
     */
    public void runit (RequestManager rMngr) {
        widgets = rMngr.action.widgets();
        prunit (rMngr);
    }

    /**
     *   Perform the ISO ILL request using data specified by a URL command line.
     *
     *   Determine the next page that should be displayed.
     *
     *   @param  rMngr  object containing information about the current request we're processing
     *   @param  URLCmd a url command line
     */
    public void runit (RequestManager rMngr, String URLCmd) {

        // Parse the URL command into a separate Action.
        Action action = new Action(rMngr.user, rMngr.getHttpObject());
        // Parses into a new Action so the servlet's Action keeps its widgets. The raw widgets
        // appended in prunit's finally block still come from rMngr.action.
        action.init(URLCmd);
        widgets = action.widgets();
        prunit(rMngr);
        return;
    }

    /**
     *   Perform the ISO ILL request.
     *
     *   Determine the next page that should be displayed.
     *
     *   @param  rMngr  object containing information about the current request we're processing
     */
    private void prunit (RequestManager rMngr) {

        String method = "ISOILL.runit()";
        String nextPage;
        int status;
        status = 0;
        user = rMngr.user;
        // Success returns to the URL stored on the user. Either catch block replaces it with the
        // "bad" widget.
        nextPage = (String) user.get ("ILLReturnURL");

        user.out.println(1, method, "Enter method.");

        // Cleared so a message from an earlier request is not shown. doILL may set them again.
        user.put ("illmsg", "");
        user.put ("illcode", 0);

        try {
          iUserData = ILLUserData.get(user);
          // History entry 12 is added before the request is sent. The finally block updates it
          // with the final status, which is 0 on success.
          WebZUserHistory.add (user, WebZUserHistory.ILL);
          illSession = iUserData.illSession();
          patron = iUserData.illSession().patron();
          txn = new IllTxnInfo();
          // The order matters. validateParms reads the fields that parseParms fills, and doILL
          // sends what both have prepared.
          parseParms ();
          validateParms ();
          doILL ();
        }
        catch (FailurePage e) {
          // The FailurePage code becomes both the history status and illcode.
          status = e.code;
          user.put ("illmsg", e.msg);
          user.put ("illcode", e.code);
          nextPage = widgets.get("bad");
        }
        catch (Exception e) {
          Log.out.printError(this, 1024, e, e.toString(), "error in doILL");
          user.out.println(8, method,
              new StringBuilder("ISOILL threw exception: ")
                  .append(e).toString());
          // Any other exception is reported with status 70 and the message WebZErrors gives for
          // it.
          status = 70;
          user.put ("illmsg", WebZErrors.msg(user.getBoolean("supportLang"), status));
          user.put ("illcode", status);
          nextPage = widgets.get("bad");
        }
        finally {
          // Runs on success and on failure, so the history entry and the next page are always
          // recorded.
          if (iUserData != null)
            WebZUserHistory.update (user, WebZUserHistory.ILL, txn,
                iUserData.illSession().server().serverName(), status);
          rMngr.makeNext (new StringBuilder(String.valueOf(nextPage))
              .append(rMngr.action.getRawWidgets()).toString());
        }
        user.out.println(1, method, "Exit method.");
        return;
    }

    /**
     *  Read the ILL request parameters from the form widgets.
     *
     */
    protected void parseParms() {
        String method = "ISOILL.parseParms()";

        user.out.println(1, method, "Enter method.");

        // serviceDate has the form yyyyMMdd and serviceTime the form HHmmss, both formatted in GMT.
        date1.setTimeZone(tz);
        txn.serviceDate = date1.format(date1String);
        time.setTimeZone(tz);
        txn.serviceTime = time.format (date1String);

        StringBuffer transBuffer;
        transBuffer = new StringBuffer();
        // For example, userId "abc" gives "SS:abc".
        transBuffer.append(new StringBuilder("SS:").append(user.userId).toString());
        txn.transactionQualifier = transBuffer.toString();

        transBuffer = new StringBuffer();
        // The service date, '#', then totalCount. A count of 3 gives "<yyyyMMdd>#3".
        transBuffer.append(new StringBuilder(String.valueOf(txn.serviceDate)).append("#")
            .append(iUserData.totalCount()).toString());
        txn.transactionGroupQualifier = transBuffer.toString();

        txn.title = widgets.get("BibTitle");
        txn.subTitle = widgets.get("BibSubTitle");
        txn.author = widgets.get("BibAuthor");
        txn.edition = widgets.get("BibEdition");
        txn.placeOfPublication = widgets.get("BibPubPlace");
        txn.publicationDate = widgets.get("BibPubDate");
        txn.publisher = widgets.get("BibPublisher");
        txn.seriesTitleNumber = widgets.get("BibSeries");
        txn.dissertation = widgets.get("BibDissertation");
        txn.isbn = widgets.get("BibISBN");
        txn.issn = widgets.get("BibISSN");
        txn.uniformTitle = widgets.get("BibUniformTitle");
        txn.callNumber = widgets.get("BibCallNumber");
        txn.sponsoringBody = widgets.get("BibSponsBody");
        txn.publicationDateOfComponent = widgets.get("BibPubDateofComp");
        txn.authorOfArticle = widgets.get("BibArticleAuthor");
        txn.titleOfArticle = widgets.get("BibArticleTitle");
        txn.pagination = widgets.get("BibPagination");
        txn.volume = widgets.get("BibVolume");
        txn.issue = widgets.get("BibIssue");
        txn.oclcNo = widgets.get("BibOCLCNum");
        txn.lccn = widgets.get("BibLCCN");
        String itemType = widgets.get("BibItemType");
        // Matches case-insensitively: MONOGRAPH is 1, SERIAL is 2, OTHER is 3. Any other value, or
        // a missing or empty one, leaves txn.itemType as it was.
        if(itemType != null && itemType.length() > 0){
            if(itemType.equalsIgnoreCase("MONOGRAPH")){
                txn.itemType=1;
            } else if(itemType.equalsIgnoreCase("SERIAL")){
                txn.itemType=2;
            } else if(itemType.equalsIgnoreCase("OTHER")){
                txn.itemType=3;
            }
        }
        txn.verificationReferenceSource = widgets.get("BibVerification");
        txn.sendToList = widgets.get("BibSendToList");
        txn.source = widgets.get("BibSource");
        // A missing or empty BibSource falls back to the session's source.
        if(txn.source == null || txn.source.length() == 0) {
            txn.source = illSession.source;
        }
        String serviceType = widgets.get("IllServiceType");
        // Only "Copy", in any case, gives 2. Anything else, including no widget, gives 1.
        if (serviceType != null && serviceType.equalsIgnoreCase("Copy")) {
          txn.illServiceType = 2;
        } else txn.illServiceType = 1;

        // restore any session variables whose field has not been specified in the ILL form
        // this handles the fact that a blank value in an Action means that the blank value
        // should be used rather than the original session variable.

        illSession.deliveryName = getFormData (illSession.deliveryName,
          "DeliveryName");
        illSession.deliveryExtension = getFormData (illSession.deliveryExtension,
          "DeliveryExtendedAddress");
        illSession.deliveryStreetNo = getFormData (illSession.deliveryStreetNo,
          "DeliveryStreetNum");
        illSession.deliveryPoBox = getFormData (illSession.deliveryPoBox,
          "DeliveryPoBox");
        illSession.deliveryCity = getFormData (illSession.deliveryCity,
          "DeliveryCity");
        illSession.deliveryRegion = getFormData (illSession.deliveryRegion,
          "DeliveryRegion");
        illSession.deliveryCountry = getFormData (illSession.deliveryCountry,
          "DeliveryCountry");
        illSession.deliveryPostalCode = getFormData (illSession.deliveryPostalCode,
          "DeliveryPostalCode");
        illSession.deliveryService = getFormData (illSession.deliveryService,
          "DeliveryService");
        illSession.electronicDeliveryDescription
          = getFormData (illSession.electronicDeliveryDescription,
          "EDeliveryService");
        illSession.deliveryFax = getFormData (illSession.deliveryFax,
          "DeliveryFax");
        user.out.println ("******> illSession.deliveryEmail before: "+illSession.deliveryEmail);
        illSession.deliveryEmail = getFormData (illSession.deliveryEmail,
          "DeliveryEmail");
        user.out.println ("******> illSession.deliveryEmail after:  "+illSession.deliveryEmail);
        illSession.billingName = getFormData (illSession.billingName,
          "BillingName");
        illSession.billingExtension = getFormData (illSession.billingExtension,
          "BillingExtendedAddress");
        illSession.billingStreetNo = getFormData (illSession.billingStreetNo,
          "BillingStreetNum");
        illSession.billingPoBox = getFormData (illSession.billingPoBox,
          "BillingPoBox");
        illSession.billingCity = getFormData (illSession.billingCity,
          "BillingCity");
        illSession.billingRegion = getFormData (illSession.billingRegion,
          "BillingRegion");
        illSession.billingCountry = getFormData (illSession.billingCountry,
          "BillingCountry");
        illSession.billingPostalCode = getFormData (illSession.billingPostalCode,
          "BillingPostalCode");
        illSession.billingMonetaryValue
          = getFormData (illSession.billingMonetaryValue,
          "BillingMonetaryValue");
        illSession.billingCurrencyCode
          = getFormData (illSession.billingCurrencyCode,
          "BillingCurrencyCode");
        illSession.billingAccountNumber
          = getFormData (illSession.billingAccountNumber,
          "BillingAccountNum");
        illSession.requesterNote = getFormData (illSession.requesterNote,
          "RequesterNote");
        // This value is trimmed and normalised in validateParms.
        illSession.copyrightCompliance
          = getFormData (illSession.copyrightCompliance,
          "CopyrightCompliance");  // optional

        // gather up the ill patron parameters
        patron.clientName = widgets.get("ClientName");
        // Patron fields are overwritten from the widgets whether or not a widget is present.
        // Unlike the session fields above, no earlier value is kept.
        patron.clientStatus = widgets.get("ClientStatus");
        patron.clientIdentifier = widgets.get("ClientId");
        patron.clientDepartment = widgets.get("ClientDepartment");
        patron.needBeforeDate = widgets.get("NeedBeforeDate");
        patron.systemIdNumber = widgets.get("SystemIdNumber");
        patron.accountNo = widgets.get("AccountNo");
        patron.localInfoTag = widgets.get("LocalInfoTag");
        patron.otherLocalInfo = widgets.get("OtherLocalInfo");
        patron.Id = widgets.get("Id");
        patron.FullName = widgets.get("Name");
        patron.Title = widgets.get("Title");
        patron.FirstName = widgets.get("FirstName");
        patron.LastName = widgets.get("LastName");
        patron.Initials = widgets.get("Initials");
        patron.Suffix = widgets.get("Suffix");
        patron.Ssn = widgets.get("SSN");
        patron.HomeExtension = widgets.get("HomeExtendedAddress");
        patron.HomeStreetNo = widgets.get("HomeStreetNum");
        patron.HomePoBox = widgets.get("HomePoBox");
        patron.HomeCity = widgets.get("HomeCity");
        patron.HomeRegion = widgets.get("HomeRegion");
        patron.HomeCountry = widgets.get("HomeCountry");
        patron.HomePostalCode = widgets.get("HomePostalCode");
        patron.WorkExtension = widgets.get("WorkExtendedAddress");
        patron.WorkStreetNo = widgets.get("WorkStreetNum");
        patron.WorkPoBox = widgets.get("WorkPoBox");
        patron.WorkCity = widgets.get("WorkCity");
        patron.WorkRegion = widgets.get("WorkRegion");
        patron.WorkCountry = widgets.get("WorkCountry");
        patron.WorkPostalCode = widgets.get("WorkPostalCode");
        patron.Phone = widgets.get("Phone");
        patron.Email = widgets.get("Email");
        patron.Fax = widgets.get("Fax");
        patron.Pager = widgets.get("Pager");
        patron.Status = widgets.get("Status");
        patron.Department = widgets.get("Department");
        patron.Notes = widgets.get("Notes");
        patron.monetaryValue = widgets.get("MonetaryValue");
        patron.currencyCode = widgets.get("CurrencyCode");
        patron.paymentMethod = widgets.get("PaymentMethod");

        user.out.println(1, method, "Exit method.");
    }//end parseParms()

    /**
     *  Process null Actions.
     *
     *  Return the specified session value if a non-null Action is not specified,
     *  return the Action value assigned otherwise.
     *
     *  @param  var  the session variable
     *  @param  formname  the name of the Action
     *  @return the ISO ILL field value
     */
    private final String getFormData (final String var, final String formname) {
      // contains tells an absent widget from a blank one. A blank widget still replaces the
      // session value.
      if (widgets.contains(formname)) return widgets.get(formname);
      return var;
    }

    /**
     *  Make sure the user gave us a valid ILL request parameters.
     *  @throws  FailurePage  if we are given bad parameters
     */
    protected void validateParms ()  throws FailurePage {
        String method = "ISOILL.validateParms()";
        // make sure user gave us a reasonable title
        if (txn.title == null) throw new FailurePage(WebZErrors.isoillRequestError, "Title is required.");
        // A missing title and an empty one are rejected with the same code 71.
        if (txn.title.length() ==0) throw new FailurePage(WebZErrors.isoillRequestError, "Title is required.");

        // make sure the NeedBefore date is later than today.
        if (patron.needBeforeDate != null && !patron.needBeforeDate.equals("")) {
          try {
            // Non-lenient parsing makes a month of 13 throw instead of rolling into the next year.
            date1.setLenient(false);
            Date nbDate = date1.parse(patron.needBeforeDate);
            Log.out.println(64, new StringBuilder("nbDate: ").append(nbDate).toString());
            // The parsed date is midnight of that day. A date equal to the day of date1String is
            // therefore not after it and is rejected.
            if (!nbDate.after(date1String))
                throw new FailurePage (71, "NeedBefore Date must be later than today.");
          }
          catch (FailurePage f) { throw f; }
          catch (Exception p) {
            throw new FailurePage (71,
              "Invalid NeedBefore Date.  Format must be YYYYMMDD.");
          }
        }
        // allow leading "US:" but it is not required.
        if (illSession.copyrightCompliance != null) {
          // The trimmed value is stored back on the session. A value without the prefix gets one,
          // so "CCL" becomes "US:CCL".
          illSession.copyrightCompliance = illSession.copyrightCompliance.trim();
          if (illSession.copyrightCompliance.length() > 0) {
            if (!illSession.copyrightCompliance.equalsIgnoreCase("CCG")
              &&!illSession.copyrightCompliance.equalsIgnoreCase("CCL")
              &&!illSession.copyrightCompliance.equalsIgnoreCase("US:CCG")
              &&!illSession.copyrightCompliance.equalsIgnoreCase("US:CCL"))
              throw new FailurePage (71,
                 "If present, Copyright Compliance must be CCG or CCL or US:CCG or US:CCL.");
            else {
              if (!illSession.copyrightCompliance.startsWith("US:"))
                illSession.copyrightCompliance = new StringBuilder("US:")
                    .append(illSession.copyrightCompliance).toString();
            }//if it is a valid compliance value
          }//if it was specified
        }//end if not null
        if(user.out.traceOn (64)) user.out.println (64, patron);
        // A non-empty billing cost requires a non-empty billing currency code.
        if (illSession.billingMonetaryValue!=null
          && !illSession.billingMonetaryValue.equals("")
          && (illSession.billingCurrencyCode == null
           || illSession.billingCurrencyCode.equals("")))
          throw new FailurePage (71,
            "If Billing MaxCost field exists, so must Billing Currency Code.");
        // The same rule applies to the patron's cost and currency code.
        if (patron.monetaryValue != null && !patron.monetaryValue.equals("")
          && (patron.currencyCode == null || patron.currencyCode.equals("")))
          throw new FailurePage (71,
            "If MaxCost field exists, so must Currency Code.");
        user.out.println(1, method, "Exit method.");
    }

    /**
     *   Send the ILL request and record the answer or error note on the user.
     *  @throws  FailurePage  if we got an unhandleable error during processing
     */
    protected void doILL () throws FailurePage {
        String method = "ISOILL.doILL()";
        String note = null;

        user.out.println(1, method, "Enter method.");

        try {
          // Counted before the request is sent, so attempts that throw are counted too.
          iUserData.countRequests();
          iUserData.illSession().request.doIll(txn);  // will set the answer/error field
          }
        catch (Exception e) {
          String msg = null;
          msg = e.getMessage();
          // Without a message the exception is logged in full and a generic text is used.
          // Otherwise the exception's message becomes the failure text.
          if (msg == null) {
            msg = "Errors Encountered Processing the ILL Request";
            user.out.println (64, method, "Unknown Exception from IllRequest");
            Log.out.printError(this, 1024, e, e.toString(),
                "Unknown Exception from IllRequest");
          }
          user.out.println(8, method, e.getMessage());
          user.out.println(1, method, "Exit method.");
          throw new FailurePage (71, msg);
        }

        if (user.out.traceOn(8))
          user.out.println(8, iUserData.illSession().request);

        // set user variable depending on whether we got an answer or error from sender
        if(iUserData.illSession().request.answer != null){
          note = iUserData.illSession().request.answer.note;
          if(note != null) user.put ("illmsg", note);
        }
        else if(iUserData.illSession().request.error != null){
          note = iUserData.illSession().request.error.note;
          if(note != null) user.put ("illmsg", note);
        }
        else {
          // Neither answer nor error is recorded on the user only. Nothing is thrown, so prunit
          // still goes to ILLReturnURL with status 0.
          user.put ("illmsg", "Errors Encountered Processing the ILL Request");
          user.put ("illcode", 71);
        }

        user.out.println(1, method, "Exit method.");
    }//end doILL()
}

/*
 * Fills the user's session state with the values an interlibrary loan request form template needs,
 * or sends the user to an authorization page first. runit picks the ILL service, either the
 * default one for a blank form or the one named by the current database, and resolves "profiled"
 * through the access client before opening an IllSession via ILLUserData. When the user is
 * authorized by name and need not reauthorize, it chooses the command script from the server's
 * service type. It then has profilePatron merge access-client institution and patron data into the
 * session and patron, and copies everything into "temp..." keys with nulls turned into empty
 * strings. Otherwise it stores an authorization message plus the form page and target to return
 * to, and makes the authorize page next.
 */
package ORG.fenrotra.obi;

import ORG.fenrotra.access.AccessClient;
import ORG.fenrotra.isoill.IllPatronInfo;
import ORG.fenrotra.isoill.IllSession;
import ORG.fenrotra.jassi.DataPairs;
import ORG.fenrotra.jassi.JavaPage;
import ORG.fenrotra.jassi.RequestManager;
import ORG.fenrotra.jassi.StyleTable;
import ORG.fenrotra.jassi.UserStateObject;
import ORG.fenrotra.jassi.access.AccessUserData;
import ORG.fenrotra.log.Log;
import ORG.fenrotra.webz.ILLServer;
import ORG.fenrotra.webz.ILLUserData;
import ORG.fenrotra.webz.ZDb;
import ORG.fenrotra.webz.ZUserData;

/** This class is a JavaPage.  It can be called by name from an Action.  It's
    purpose is to fill out the ILL form. */
public class illformscreen implements JavaPage {

    /**
     * Per-user ILL data, set at the start of runit; it supplies the session for the chosen
     * service.
     */
    private ILLUserData iUserData;
    /**
     * Patron of the current IllSession, taken from the session just before profilePatron fills it
     * in.
     */
    private IllPatronInfo patron;
    /**
     * Set in runit before profilePatron runs, because profilePatron reads the "inst" and "authos"
     * values through it.
     */
    private AccessClient accessClient;

    /** Populate the template with the data that is common to all of the 
	request forms.  The goal here is to do all of the work that the
	user will have to do.  We've already gone through this logic 
	when the user profiles were set up.  Do it again in case patron
	information changes within active sessions.
	@param rMngr A JASSI RequestManager object. */
    public void  runit(RequestManager rMngr) {
	// Method name for result logging.
	final String method = "illformscreen.runit()";

	UserStateObject user = rMngr.user;
	DataPairs widgets = rMngr.action.widgets;

	// get Style table object from the UserStateObject
	StyleTable styles = (StyleTable)user.get("StyleTable");
	// Used only on the non-blank path to look up the database named by IllDbName.
	ZUserData zUser = ZUserData.get(user);
	// Initialize call stuff.
        ZDb db = null;
	String flag = null;
	// Opening font markup from the style table; it is prepended to the ILL message, and a closing
	// </font> is appended.
	String font = (String)styles.get("fonts", "illformMessage");
        String illmsg = "";
        String illMsg = "";
	// Accumulates the HTML table row that wraps the ILL message.
	StringBuffer tmpStr = new StringBuffer();
	// In some circumstances, we want to change the databasename
	// For the moment, I'm doing that simply by providing the information
	// on a session basis instead of being retrieved from the UserStateObject.
	String dbName = (String)user.get("IllDbName");	
	// Is returning a blank ILL form
	String blank = (String)user.get("blank");
	// Holds the form page and then the authorize page on the unauthorized path.
	String next = null;
	String target = null;
        boolean isBlank = false;
	String service = null;
        // ILL Command script names
        String isoCmd = (String)styles.get("defaults", "ILLISOILLCmd");
        String emailCmd = (String)styles.get("defaults","ILLEmailCmd");
        String mimeCmd = (String)styles.get("defaults","ILLMEmailCmd");

	// Language support flag
	boolean supportLang = user.getBoolean("supportLang");

        // Only an empty style entry falls back to a built-in script name; for example, an empty
        // ILLEmailCmd gives "ILLEmail".
        if (isoCmd.equals("")) isoCmd = "ISOILL";
        if (emailCmd.equals("")) emailCmd = "ILLEmail";
        if (mimeCmd.equals("")) mimeCmd = "ILLMIMEEmail";

	// Debugging Info printed if -debug switch toggled on.
	user.out.println(1, method, "Enter method.");

	// Trace level 64 logs the return URL on entry and again on the unauthorized exit.
	user.out.println(64, method,"ILLReturnURL = " +
			 user.get("ILLReturnURL"));

	// Access data decides both the authorization branch and the profiled values; ILL data supplies
	// the session.
	accessClient = AccessUserData.get(user);
	iUserData = ILLUserData.get(user);
	// A blank form needs no database, so db stays null and the service is the server default;
	// isBlank later exempts this case from the database test.
	if ( blank != null && blank.equals("true") ) {
	    isBlank = true;
	    service = ILLServer.defaultServiceName();
	} else {
	    // An unknown database name returns the user to the current state page, and the attempt is
	    // logged.
	    db = zUser.getZDb(dbName);
	    if (db == null) {
		rMngr.makeNext("currentstate");
		Log.out.println("ILL Not Permitted from this Database: "+dbName);
		return;
	    }
	    // The database's service name may be a concrete service, "NONE" (rejected below), or
	    // "profiled" (resolved next).
	    service = db.ILLServiceName();
	}

	// If the database is profiled for ILL service determine which 
	// service to use.
	//
	if (service.equalsIgnoreCase("profiled")) {
	    service = (String)
		accessClient.get("illserver","dbname",dbName,"instdbill");

 	    if (user.out.traceOn(8))
		user.out.println("PROFILED ILL SERVICE: "+service);
	    // No service found for a profiled database: the method logs and returns here.
	    if ( service == null ) {
		// Should not happen!
		Log.out.println("Profiled for ILL service but none found.");
		return;
	    }
	}

	// May return null, which the permission test below treats as "ILL not permitted".
	IllSession iSession = iUserData.setSession(service);
	if (user.out.traceOn(8))
	    user.out.println("Set up ILL Service for: "+service);

	// Only name-authorized users without a pending reauthorization get a filled form; all others
	// fall through to the authorization page setup below.
	if ( accessClient.authorizedByName() && !iUserData.mustReauthorize() ) {
	    // For example, an illmsg of "Sent" becomes a row "<tr>\n<td ...>" + font +
	    // "Sent</font></td></tr>". An absent or empty message stores "" so that no stale message
	    // shows.
	    illmsg = (String)user.get("illmsg");
	    if (illmsg != null && illmsg.length() > 0) {
		illMsg = font + illmsg + "</font>";
		tmpStr.append("<tr>\n<td colspan=2 valign=\"top\" align=\"left\">");
		tmpStr.append(illMsg);
		tmpStr.append("</td></tr>");
		user.put("illMsg", tmpStr.toString());
	    }else{
		user.put("illMsg", "");
	    }
	    // ILL is not permitted from this database if it doesn't have
	    // an illserver defined
	    if ((!isBlank && (db == null || db.ILLServiceName().equals("NONE")) 	       ||
		 iSession == null || iSession.server() == null )) {
		// This should not be possible - user interface should not
		// allow this
		rMngr.makeNext("currentstate");
		Log.out.println("ILL Not Permitted from this Database: "+dbName);
		return;
	    }
	    
	    // Set up the Command script to be used for the ILL
	    if ( iSession != null && iSession.server() != null ) {
		// Maps service type to script: EMAIL uses emailCmd, MIME_EMAIL uses mimeCmd, ISOILL uses
		// isoCmd. Any other type leaves ILLAction as it already was.
		if ( iSession.server().serviceType().equals("EMAIL") ) {
		    user.put("ILLAction", emailCmd);
		}else if ( iSession.server().serviceType().equals("MIME_EMAIL") ) {
		    user.put("ILLAction", mimeCmd);
		}else if ( iSession.server().serviceType().equals("ISOILL") ) {
		    user.put("ILLAction", isoCmd);
		}
	    }else{
		user.put("ILLAction", "");
	    }
	
	    // The patron must be taken from the session before profilePatron, which fills both
	    // objects, so the copies below see the merged values.
	    patron = iSession.patron();
	    profilePatron(user, patron, iSession);
	    // BibSource is the database name, or empty for a null name.
	    if ( dbName != null )
		user.put("BibSource", getval(dbName));
	    else
		user.put("BibSource", "");

	    // Every value goes through getval, so the template receives "" instead of null; the
	    // delivery and billing values come from the session.
	    user.put("tempDeliveryName", getval(iSession.deliveryName));
	    user.put("tempDeliveryExtendedAddress", 
		     getval(iSession.deliveryExtension));
	    user.put("tempDeliveryStreetNum", 
		     getval(iSession.deliveryStreetNo));
	    user.put("tempDeliveryPoBox", getval(iSession.deliveryPoBox));
	    user.put("tempDeliveryCity", getval(iSession.deliveryCity));
	    user.put("tempDeliveryRegion", getval(iSession.deliveryRegion));
	    user.put("tempDeliveryCountry", getval(iSession.deliveryCountry));
	    user.put("tempDeliveryPostalCode", 
		     getval(iSession.deliveryPostalCode));
	    user.put("tempDeliveryService", getval(iSession.deliveryService));
	    user.put("tempEDeliveryService", getval(iSession.electronicDeliveryDescription));
	    // The delivery email server is always cleared; the session has no value copied for it
	    // here.
	    user.put("tempDeliveryEmailServer", "");
	    user.put("tempDeliveryFax", getval(iSession.deliveryFax));
	    user.put("tempDeliveryEmail", getval(iSession.deliveryEmail));
	    user.put("tempBillingName", getval(iSession.billingName));
	    user.put("tempBillingExtendedAddress", 
		     getval(iSession.billingExtension));
	    user.put("tempBillingStreetNum", getval(iSession.billingStreetNo));
	    user.put("tempBillingPoBox", getval(iSession.billingPoBox));
	    user.put("tempBillingCity", getval(iSession.billingCity));
	    user.put("tempBillingRegion", getval(iSession.billingRegion));
	    user.put("tempBillingCountry", getval(iSession.billingCountry));
	    user.put("tempBillingPostalCode", 
		     getval(iSession.billingPostalCode));
	    user.put("tempBillingMonetaryValue", 
		     getval(iSession.billingMonetaryValue));
	    user.put("tempBillingCurrencyCode", 
		     getval(iSession.billingCurrencyCode));
	    user.put("tempBillingAccountNum", 
		     getval(iSession.billingAccountNumber));
	    user.put("tempClientName", getval(patron.clientName));
	    user.put("tempClientStatus", getval(patron.clientStatus));
	    user.put("tempClientId", getval(patron.clientIdentifier));
	    user.put("tempClientDepartment", getval(patron.clientDepartment));
	    user.put("tempId", getval(patron.Id));
	    user.put("tempSystemIdNumber", getval(patron.systemIdNumber));
	    user.put("tempAccountNo", getval(patron.accountNo));
	    user.put("tempOtherLocalInfo", 
		     getval(patron.otherLocalInfo));
	    user.put("tempName", getval(patron.FullName));
	    user.put("tempFirstName", getval(patron.FirstName));
	    user.put("tempLastName", getval(patron.LastName));
	    user.put("tempInitials", getval(patron.Initials));
	    user.put("tempTitle", getval(patron.Title));
	    user.put("tempSuffix", getval(patron.Suffix));
	    user.put("tempSSN", getval(patron.Ssn));
	    user.put("tempHomeExtendedAddress", 
		     getval(patron.HomeExtension));
	    user.put("tempHomeStreetNum", getval(patron.HomeStreetNo));
	    user.put("tempHomePoBox", getval(patron.HomePoBox));
	    user.put("tempHomeCity", getval(patron.HomeCity));
	    user.put("tempHomeRegion", getval(patron.HomeRegion));
	    user.put("tempHomeCountry", getval(patron.HomeCountry));
	    user.put("tempHomePostalCode", getval(patron.HomePostalCode));
	    user.put("tempWorkExtendedAddress", 
		     getval(patron.WorkExtension));
	    user.put("tempWorkStreetNum", getval(patron.WorkStreetNo));
	    user.put("tempWorkPoBox", getval(patron.WorkPoBox));
	    user.put("tempWorkCity", getval(patron.WorkCity));
	    user.put("tempWorkRegion", getval(patron.WorkRegion));
	    user.put("tempWorkCountry", getval(patron.WorkCountry));
	    user.put("tempWorkPostalCode", getval(patron.WorkPostalCode));
	    user.put("tempPhone", getval(patron.Phone));
	    user.put("tempEmail", getval(patron.Email));
	    user.put("tempFax", getval(patron.Fax));
	    user.put("tempPager", getval(patron.Pager));
	    user.put("tempStatus", getval(patron.Status));
	    user.put("tempDepartment", getval(patron.Department));
	    user.put("tempNotes", getval(patron.Notes));
	    user.put("tempCopyrightCompliance", 
		     getval(iSession.copyrightCompliance));
	    user.put("tempCurrencyCode", getval(patron.currencyCode));
	    user.put("tempMonetaryValue", getval(patron.monetaryValue));
	    user.put("tempPaymentMethod", getval(patron.paymentMethod));
	    user.put("tempRequesterNote", getval(iSession.requesterNote));
	    user.put("tempNeedBeforeDate", getval(patron.needBeforeDate));
	    // Returning here skips the authorization page setup below.
	    user.out.println(1, method, "Exit method.");
	    return;
	}

	// "Not authorized" takes precedence over "must reauthorize". With language support, the
	// message is a LangTable entity reference; without it, it is the literal text from the style
	// messages.
	if (!accessClient.authorizedByName()) {
	    if ( supportLang )
		user.put("authomsg", "&LangTable.msgs.ILLAutho;");
	    else
		user.put("authomsg", styles.get("messages","ILLAutho"));
	} else if ( iUserData.mustReauthorize() ) {
	    if ( supportLang )
		user.put("authomsg", "&LangTable.msgs.ILLReAutho;");
	    else
		user.put("authomsg", styles.get("messages","ILLReAutho"));
	}
	// The blank and normal forms each have their own return page and target. Only an empty style
	// anchor falls back to the built-in HTML path, and a null anchor stays null.
	if ( isBlank ) {
	    target = (String)styles.get("targets","blankILLReturn");
	    next = (String)styles.get("anchors","blankillrequest");
	    if ( next != null && next.equals("") )
		next = "/html/blankillform.html";
	} else {
	    target = (String)styles.get("targets","ILL");
	    next = (String)styles.get("anchors","illrequest");
	    if ( next != null && next.equals("") )
		next = "/html/illform.html";
	}
	// Stored so the authorization page knows where to send the user afterwards.
	user.put("next", next);
	user.put("target", target);
	// The authorize page falls back to "/html/authorize.html" when its style entry is empty.
	next = (String)styles.get("pages","authorize");
	if (next != null && next.equals(""))
	    next = "/html/authorize.html";
	rMngr.makeNext(next);

	user.out.println(64, method,"ILLReturnURL = " +user.get("ILLReturnURL"));

    }

    /**
     * Merges institution values ("inst") into the session and patron values ("authos") into the
     * patron. Each object is handled only while its profiled flag is unset. A non-empty access
     * value replaces the current one, while a null or empty value keeps it.
     */
    private void profilePatron(UserStateObject user, IllPatronInfo patron, 
		       IllSession iSession) {

	// Method name for result logging.
	final String method = "illformscreen.profilePatron";

	user.out.println(1, method, "Enter method.");

	// setProfiled(true) at the end of this block means later calls for the same session skip it.
	if ( !iSession.isProfiled() ) {
	    if (user.out.traceOn(64))
		user.out.println(64, method, "IllSession being profiled");

	    // For example, an "illautho" of "ABC" replaces any existing authorization, while an empty
	    // one keeps the current value.
	    iSession.authorization = 
		(String)setUserValue(iSession.authorization, 
				     accessClient.get("illautho", "inst"));
	    iSession.password =
		(String)setUserValue(iSession.password, 
				     accessClient.get("illpwd", "inst"));
	    iSession.requesterId =
		(String)setUserValue(iSession.requesterId, 
				     accessClient.get("instsym","inst"));
	    iSession.deliveryName =
		(String)setUserValue(iSession.deliveryName, 
				     accessClient.get("delname","inst"));
	    iSession.deliveryStreetNo =
		(String)setUserValue(iSession.deliveryStreetNo, 
				     accessClient.get("deladdr","inst"));
	    iSession.deliveryPoBox =
		(String)setUserValue(iSession.deliveryPoBox, 
				     accessClient.get("delpo","inst"));
	    iSession.deliveryCity =
		(String)setUserValue(iSession.deliveryCity, 
				     accessClient.get("delcity","inst"));
	    iSession.deliveryRegion =
		(String)setUserValue(iSession.deliveryRegion, 
				     accessClient.get("delregion","inst"));
	    iSession.deliveryCountry =
		(String)setUserValue(iSession.deliveryCountry, 
				     accessClient.get("delcountry","inst"));
	    iSession.deliveryPostalCode =
		(String)setUserValue(iSession.deliveryPostalCode, 
				     accessClient.get("delzip","inst"));
	    iSession.deliveryFax =
		(String)setUserValue(iSession.deliveryFax, 
				     accessClient.get("delfax","inst"));
	    iSession.deliveryEmail =
		(String)setUserValue(iSession.deliveryEmail,
				     accessClient.get("delemail","inst"));
	    iSession.billingName =
		(String)setUserValue(iSession.billingName,
				     accessClient.get("billname","inst"));
	    iSession.billingStreetNo =
		(String)setUserValue(iSession.billingStreetNo,
				     accessClient.get("billaddr","inst"));
	    iSession.billingPoBox =
		(String)setUserValue(iSession.billingPoBox,
				     accessClient.get("billpo","inst"));
	    iSession.billingCity =
		(String)setUserValue(iSession.billingCity,
				     accessClient.get("billcity","inst"));
	    iSession.billingCountry =
		(String)setUserValue(iSession.billingCountry,
				     accessClient.get("billcountry","inst"));
	    iSession.billingPostalCode =
		(String)setUserValue(iSession.billingPostalCode,
				     accessClient.get("billzip","inst"));
	    iSession.billingAccountNumber =
		(String)setUserValue(iSession.billingAccountNumber,
				     accessClient.get("billaccount","inst"));
	    iSession.billingCurrencyCode =
		(String)setUserValue(iSession.billingCurrencyCode,
				     accessClient.get("billcurrency","inst"));
	    iSession.billingMonetaryValue =
		(String)setUserValue(iSession.billingMonetaryValue,
				     accessClient.get("billmaxcost","inst"));
	    iSession.setProfiled(true);
	}
	// The patron is marked as profiled separately from the session, so each is merged at most once
	// on its own schedule.
	if ( !patron.isProfiled() ) {

	    if (user.out.traceOn(64))
		user.out.println(64, method, "Patron being profiled");

	    // These patron values come from the authorized user's "authos" data rather than the
	    // institution data.
	    patron.clientName =
		(String)setUserValue(patron.clientName,
				     accessClient.get("name","authos"));
	    patron.clientStatus =
		(String)setUserValue(patron.clientStatus,
				     accessClient.get("status","authos"));
	    patron.clientIdentifier =
		(String)setUserValue(patron.clientIdentifier,
				     accessClient.get("clientid","authos"));
	    patron.clientDepartment =
		(String)setUserValue(patron.clientDepartment,
				     accessClient.get("dept","authos"));
	    patron.HomeStreetNo =
		(String)setUserValue(patron.HomeStreetNo, 
				     accessClient.get("street","authos"));
	    patron.HomePoBox = 
		(String)setUserValue(patron.HomePoBox, 
				     accessClient.get("po","authos"));
	    patron.HomeCity =
		(String)setUserValue(patron.HomeCity, 
				     accessClient.get("city","authos"));
	    patron.HomeRegion =
		(String)setUserValue(patron.HomeRegion, 
				     accessClient.get("region","authos"));
	    patron.HomeCountry =
		(String)setUserValue(patron.HomeCountry, 
				     accessClient.get("country","authos"));
	    patron.HomePostalCode =
		(String)setUserValue(patron.HomePostalCode, 
				     accessClient.get("postcode","authos"));
	    patron.Phone =
		(String)setUserValue(patron.Phone, 
				     accessClient.get("phone","authos"));
	    patron.Email =
		(String)setUserValue(patron.Email, 
				     accessClient.get("email","authos"));
	    patron.Pager =
		(String)setUserValue(patron.Pager, 
				     accessClient.get("pager","authos"));
	    patron.setProfiled();
	}
	user.out.println(1, method, "Exit method.");
    }

   /** Ensure that null does not get into the userstate.
       @param value The string value.
       @return If null was passed in then an empty string is returns. 
       otherwise the input string is returned. */
    private final String getval(String value) {
	// Keeps null out of the user state by mapping it to the empty string; any other value,
	// including "", passes through unchanged.
	if (value == null)
	    return "";
	else
	    return value;
    }

    /** Ensure that the new userstate value is always set to non-null
	and non-empty if an empty/null is passed it then the old value will
	be used.
    @param currentValue The value currently held.
    @param newValue The candidate replacement value.
    @return newValue if it is non-null and non-empty, otherwise
    currentValue. */
    private Object setUserValue(Object currentValue, Object newValue) {
	// For example, current "Main St" with new "" gives "Main St", while new "Elm St" gives "Elm
	// St". A non-String new value never equals "", so it is returned.
	if (newValue == null || newValue.equals(""))
	    return currentValue;
	else
	    return newValue;
    }
}

/*
 * Keeps one user's Interlibrary Loan state: a table of IllSession objects keyed by service name,
 * the session currently selected, and one IllPatronInfo shared by all of those sessions. get()
 * finds or creates the instance in the user's application context under the key "ILLUserData", and
 * init() registers it there. setSession() selects a cached session or builds one by copying
 * settings from the ILLServer that ServerMngr returns. Most other methods forward to the current
 * session and answer 0, false or null when none is selected. delete() resets every session and
 * unregisters the object.
 */
package ORG.fenrotra.webz;

import ORG.fenrotra.isoill.IllPatronInfo;
import ORG.fenrotra.isoill.IllSession;
import ORG.fenrotra.jassi.ServerMngr;
import ORG.fenrotra.jassi.UserApplicationContext;
import ORG.fenrotra.jassi.UserStateObject;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *	<P><STRONG>ILLUserData</STRONG></P>
 *	<P>ILLUserData is a class that holds a user's Interlibrary Loan sessions,
 *  one per ILL service, along with the user's patron information.
 *
 *	<P>The methods in the class are getters and setters for the data
 *	that an ILL session comprises of.
 *
 */
public class ILLUserData implements UserApplicationContext
{
	/**
	 * Maps service name to IllSession; created with capacity 3 in init() and set to null by
	 * delete(), so toString() and setSession() need init() to have run and delete() not yet.
	 */
	private Hashtable illSessions;
	/**
	 * Null until setSession() picks a service, and null again after setSession(null) or
	 * setSession("NONE"); after delete() it holds the last session that was reset.
	 */
	private IllSession currentIllSession;
	private UserStateObject user;

	/**
	 * Created on the first setSession() that misses the table, then shared by every session built
	 * afterwards.
	 */
	private IllPatronInfo patronInfo;

	/**
	 * Appends each session's toString() in Hashtable key order, with no separator between them.
	 */
	public final String toString()
	{
		StringBuffer s = new StringBuffer();
		Enumeration e = illSessions.keys();
		while(e.hasMoreElements())
		{
			s.append( (IllSession)illSessions.get(e.nextElement()) );
		}

		return s.toString();
	}

	public final IllPatronInfo getPatronInfo()
	{
		return patronInfo;
	}
	/**
	 * This and the counter methods below read the current session; with no session they report
	 * false or 0.
	 */
	public boolean countsRequests()
	{
		if(currentIllSession != null)
			return currentIllSession.countsRequests();
		return false;
	}
	public void countRequests()
	{
		if(currentIllSession != null)
			 currentIllSession.countRequests();
	}
	public int totalCount()
	{
		if(currentIllSession != null)
				return currentIllSession.totalCount;
		return 0;
	}
	public int currentCount()
	{
		if(currentIllSession != null)
				return currentIllSession.currentCount;
		return 0;
	}
	public int reauthoLimit()
	{
		if(currentIllSession != null)
				return currentIllSession.reauthoLimit;
		return 0;
	}
	public boolean mustReauthorize()
	{
		if(currentIllSession != null)
				return currentIllSession.needsAuthorization;
		return false;
	}
	/**
	 * Clears the reauthorization flag and the running count but leaves totalCount as it is.
	 */
	public void resetCount()
	{
		if(currentIllSession != null)
		{
			currentIllSession.needsAuthorization = false;
			currentIllSession.currentCount = 0;
		}
	}

	public void init(UserStateObject user)
	{
		String method = "ILLUserData.init()";
		illSessions = new Hashtable(3);
		this.user = user;
		// Registering here is what lets get() find this object on later calls for the same user.
		user.applicationContext().put("ILLUserData", this);
	}

	public IllSession illSession()
	{
		return currentIllSession;
	}

	/**
	 * For example, the first setSession("A") builds and caches a session for A; a second call
	 * returns that same object without copying the server settings again, so changes made to the
	 * session in between are kept.
	 */
	public IllSession setSession(String IllServiceName)
	{
		if(IllServiceName == null || IllServiceName.equals("NONE"))
		{
			currentIllSession = null;
			return null;
		}

		currentIllSession = (IllSession)illSessions.get(IllServiceName);
		// If ServerMngr has no server of that name, the session stays null and null is returned,
		// but patronInfo is still created; a registered server of another type makes the cast
		// throw ClassCastException.
		if(currentIllSession == null)
		{
			ILLServer iServer = (ILLServer)ServerMngr.getServer(IllServiceName);
			if(patronInfo == null)
				 patronInfo = new IllPatronInfo();

			if(iServer != null)
			{
				currentIllSession = new IllSession(iServer, patronInfo);
				illSessions.put(IllServiceName, currentIllSession);

				// initialize for email support
				currentIllSession.emailServer = iServer.emailServer;
				currentIllSession.emailFrom = iServer.emailFrom;
				currentIllSession.emailSubject = iServer.emailSubject;
				currentIllSession.emailMessage = iServer.emailMessage;

				currentIllSession.MemailFrom = iServer.MIMEemailFrom;
				currentIllSession.MemailSubject = iServer.MIMEemailSubject;

				currentIllSession.MemailTo = iServer.MIMEemail;
				currentIllSession.MemailReplyto = iServer.MIMEemailReplyto;
				currentIllSession.MemailSender = iServer.MIMEemailSender;

				if(user.out.traceOn(8))
				{
					user.out.println(
						"Set up Ill Session for host: " + iServer.hostName()
						+ " port: " + iServer.serverPort());
				}
				currentIllSession.authorization = iServer.autho;
				currentIllSession.password = iServer.password;
				currentIllSession.ILLemail = iServer.ILLemail;

				currentIllSession.source = iServer.source;
				currentIllSession.affiliations = iServer.affiliations;
				currentIllSession.copyrightCompliance = iServer.copyrightCompliance;
				currentIllSession.requesterNote = iServer.requesterNote;

				currentIllSession.changeSendTo = iServer.changeSendTo;
				currentIllSession.preference = iServer.orderPreference;
				currentIllSession.oclcIllServiceType = iServer.oclcIllServiceType; // applies to oclc servers only
				// The server's instSym becomes the requester id; responderId is read from the
				// field directly because ILLServer has no accessor for it.
				currentIllSession.requesterId = iServer.instSym;
				currentIllSession.responderId = iServer.responderId;

				// Field names change on the way, e.g. deliveryAddress goes to deliveryStreetNo and
				// deliveryZip goes to deliveryPostalCode; the billing block below follows the same
				// pattern.
				currentIllSession.deliveryName = iServer.deliveryName;
				currentIllSession.deliveryExtension = iServer.deliveryExtendedAddress;
				currentIllSession.deliveryStreetNo = iServer.deliveryAddress;
				currentIllSession.deliveryPoBox= iServer.deliveryPoBox;
				currentIllSession.deliveryCity = iServer.deliveryCity;
				currentIllSession.deliveryRegion = iServer.deliveryRegion;
				currentIllSession.deliveryCountry = iServer.deliveryCountry;
				currentIllSession.deliveryPostalCode = iServer.deliveryZip;
				currentIllSession.deliveryService = iServer.deliveryService;
				currentIllSession.electronicDeliveryDescription = iServer.deliveryEService;
				currentIllSession.deliveryFax = iServer.deliveryFax;
				currentIllSession.deliveryEmail = iServer.deliveryEMail;

				currentIllSession.billingName = iServer.billingName;
				currentIllSession.billingExtension = iServer.billingExtendedAddress;
				currentIllSession.billingStreetNo = iServer.billingAddress;
				currentIllSession.billingPoBox= iServer.billingPoBox;
				currentIllSession.billingCity = iServer.billingCity;
				currentIllSession.billingRegion = iServer.billingRegion;
				currentIllSession.billingCountry = iServer.billingCountry;
				currentIllSession.billingPostalCode = iServer.billingZip;
				currentIllSession.billingAccountNumber = iServer.billingAcctNum;
				currentIllSession.billingCurrencyCode = iServer.billingCurrencyCode;
				currentIllSession.billingMonetaryValue = iServer.billingMonetaryValue;
			}
		}
		return currentIllSession;
	}

	/**
	 * Resets each cached session, drops the table and removes the context entry, so a later get()
	 * for this user builds a fresh ILLUserData.
	 */
	public void delete(UserStateObject user)
	{
		Enumeration e = illSessions.keys();
		while(e.hasMoreElements())
		{
			currentIllSession = (IllSession)illSessions.get(e.nextElement());
			currentIllSession.reset();
		}
		illSessions = null;
		user.applicationContext().remove("ILLUserData");
	}

	public ILLServer getILLServer()
	{
		if(currentIllSession != null)
			return currentIllSession.server();
		return null;
	}
	/**
	 * find the ILLUserData object associated with this user.  If
	 * not present create it with default values.  If found return it.
	 *
	 * @param user identifies the user to be associated with this ILLUserData
	 * @return the ILLUserData for the user
	 */
	public static ILLUserData get(UserStateObject user)
	{
		String method = "ILLUserData.get()";
		user.out.println(1, method, "Enter method.");

		ILLUserData userData = (ILLUserData)
			user.applicationContext().get("ILLUserData");
		// init() registers the new object in the context, so the next call for the same user takes
		// the else branch and returns this same instance.
		if(userData == null)
		{
			userData = new ILLUserData();
			userData.init(user);
			user.out.println(8, method, "Setting up new ILLUserData.");
		}
		else
		{
			user.out.println(8, method, "Found existing ILLUserData.");
		}
		user.out.println(1, method, "Exit method.");
		return userData;
	}
}

/*
 * Holds the settings for one Interlibrary Loan service, read by name from an IniFile section and
 * exposed through accessor methods. The two-argument IniFile constructor and init() both hand the
 * ini to loadini(). That method may first swap in a per-server ini named by the section's inifile
 * key, and it may read delivery and billing addresses from a separate library-info file. The
 * static defaultService is shared by every instance. ILLUserData reads the protected fields
 * directly, including those with no accessor, when it builds each IllSession.
 */
package ORG.fenrotra.webz;

import ORG.fenrotra.log.Log;
import ORG.fenrotra.serverconnect.ServerConnect;
import ORG.fenrotra.util.IniFile;
import ORG.fenrotra.util.Util;

import java.io.File;

/**
 *	<P><STRONG>ILLServer</STRONG></P>
 *	<P>ILLServer is a class that contains information about an Interlibrary Loan
 *	server. It is read from a configuration file.</P>
 *	<P>The methods in the class are primarily utility methods that
 *  return values of variables in the class.</P>
 *
 */
public class ILLServer implements ServerConnect
{
	/**
	 * Shared by all instances and set by loadini() only when a server's section has defaultService
	 * true; it is never cleared, so with two such servers the one loaded later is what
	 * defaultServiceName() returns.
	 */
	protected static String defaultService = null;

	protected String serverType = "ILL";

	protected String serverName;
	protected int serverPort;
	protected String hostName;

	/**
	 * Loaded from the key timeTheSocketConnect, not from a key named timeTheConnect.
	 */
	protected boolean timeTheConnect;
 	protected String responderId;

	/**
	 * Name of the ini the settings actually came from: the per-server file when it loaded,
	 * otherwise the ini passed to loadini().
	 */
	protected String inifile;
	/**
	 * Path from the server section's LibraryInfoInifile key; null means the delivery and billing
	 * sections are read from the server ini itself.
	 */
	protected String libraryInfoInifile;

	protected String autho;
	protected String password;

	protected String instSym;

	protected String serviceType;
	protected String serviceProvider;

	/**
	 * Read from the IllInfo section's reauthoLimit key; -1 when the key is absent.
	 */
	protected int reauthoThreshold;

	protected boolean changeSendTo;
	/**
	 * 2 for UNORDERED, which is also the default, and 1 for any other configured text.
	 */
	protected int orderPreference;
	/**
	 * 1 for directToProfile, 2 for directToLender, 3 for directToReview (the default); text
	 * matching none of these leaves the field as it was, which is 0 on a new object.
	 */
	protected int oclcIllServiceType;

	protected String affiliations;
	protected String source;
	protected String copyrightCompliance;
	protected String needBeforeDate;
	protected String requesterNote;

	/**
	 * Delivery and billing fields stay null when the file named by LibraryInfoInifile cannot be
	 * loaded.
	 */
	protected String deliveryName;
	protected String deliveryExtendedAddress;
	protected String deliveryAddress;
	protected String deliveryPoBox;
	protected String deliveryCity;
	protected String deliveryRegion;
	protected String deliveryZip;
	protected String deliveryCountry;
	protected String deliveryFax;
	protected String deliveryEMail;
	protected String deliveryService;
	protected String deliveryEService;

	protected String billingName;
	protected String billingExtendedAddress;
	protected String billingAddress;
	protected String billingPoBox;
	protected String billingCity;
	protected String billingRegion;
	protected String billingZip;
	protected String billingCountry;
	protected String billingAcctNum;
	protected String billingCurrencyCode;
	protected String billingMonetaryValue;

	protected String ILLemail;
	protected String emailServer;
	protected String emailFrom;
	protected String emailSubject;
	protected String emailMessage;

	protected String MIMEemail;
	protected String MIMEemailFrom;
	protected String MIMEemailSubject;
	protected String MIMEemailMessage;
	protected String MIMEemailReplyto;
	protected String MIMEemailSender;

	/**
	 * OpsConfigDir from the Operations section, given a trailing File.separator; it is only shown
	 * by toString().
	 */
	private String opsConfigDir;

	/**
	 * Leaves every field at its default until init() loads the settings.
	 */
	public ILLServer()
	{
		super();
	}
	/**
	 * Sets only the connection target; every ini-driven field keeps its Java default (null, 0 or
	 * false), and serverType stays "ILL".
	 */
	public ILLServer(
		String _serverName,
		String _hostName,
		int _serverPort)
	{
	    serverName = _serverName;
	    hostName = _hostName;
	    serverPort = _serverPort;
	}
	/**
	 * Same as constructing and then calling init(): the name is stored first because loadini()
	 * uses it as the section name for every per-server key.
	 */
	public ILLServer(String _serverName, IniFile ini)
	{
		super();
	    serverName = _serverName;
	    loadini(ini);
	}

	/**
	 *	This method is called before the server is made available for service.
	 */
	public void init(String _serverName, IniFile ini)
	{
		String method = "ILLServer.init()";
		Log.out.println(1, method, "Enter method.");

		// serverName must be set before loadini(), which reads the section of that name.
		serverName = _serverName;
		loadini(ini);

		Log.out.println(1, method, "Exit method.");
	}

	/**
	 * Later sections such as IllInfo, EmailInfo and MIMEEmailInfo have fixed names, so servers
	 * that share one ini also share those values. Calling this again overwrites the fields loaded
	 * before, but it cannot clear defaultService.
	 */
	private void loadini(IniFile ini)
	{
		String method = "ILLServer.loadini()";
		Log.out.println(1, method, "Enter method.");

		// A null value stays null; otherwise, on a Unix-style system, "/etc/ops" becomes
		// "/etc/ops/" while "/etc/ops/" is left as is.
		opsConfigDir = ini.getValue("Operations", "OpsConfigDir");
		if(opsConfigDir!=null && !opsConfigDir.endsWith(File.separator))
			opsConfigDir += File.separator;

		// first see if there is an inifile containing server information
		String serverIniName = ini.getValue(serverName, "inifile");
		// if specified, hopefully it can be found
		if(serverIniName != null && ! serverIniName.equals(""))
		{
			// If the named file cannot be loaded, the failure is logged. The ini passed
			// in is then used for all remaining reads.
			try
			{
				Log.out.println(
					"Reading Server Info from file: "
						+ serverIniName);
				ini = new IniFile(serverIniName);
			}
			catch (Exception e)
			{
				// The file could not be loaded; keep using the given ini
				Log.out.println("Unable to read Server Info from file: "
					+ serverIniName + " (" + e + "); using " + ini.fileName);
			}
		}
		// Taken after any swap above, so it names the file the rest of the settings are read from.
		inifile = ini.fileName;

		autho = Util.collapseString( ini.getValue(serverName, "autho"), "-" );
		// serviceType falls back to ISOILL when the key is missing.
		serviceType = ini.getValue(serverName, "serviceType", "ISOILL");
		// Only a true value touches the static default; false leaves whatever an earlier server
		// set.
		boolean b = ini.getBooleanValue(serverName, "defaultService", false);
		if(b)
		{
			defaultService = serverName;
		}
		serviceProvider = ini.getValue(serverName, "serviceProvider");
		// Falls back to the vendor key of the _oclcmetadata_ section when the server section gives
		// no serviceProvider.
		if(serviceProvider == null) serviceProvider = ini.getValue("_oclcmetadata_", "vendor");

		password = ini.getValue(serverName, "password");
		// A missing port yields 0.
		serverPort = ini.getIntValue(serverName, "port", 0);
		hostName = ini.getValue(serverName, "hostname");
		responderId = ini.getValue(serverName, "responderId");
		instSym = ini.getValue(serverName, "instsym");
		changeSendTo = ini.getBooleanValue(serverName, "changeSendTo", false);
		timeTheConnect
			= ini.getBooleanValue(serverName, "timeTheSocketConnect", false);

		// Case-insensitive: "unordered" gives 2, while "ORDERED" or any other text gives 1.
		String tmp = ini.getValue(serverName, "orderPreference", "UNORDERED");
		if(tmp.equalsIgnoreCase("UNORDERED") )
			orderPreference = 2;
		else
			orderPreference = 1;

		// Each branch compares without regard to case; there is no final else, so for example
		// "directtolibrary" matches nothing and the field keeps its prior value.
		tmp = ini.getValue(serverName, "OclcIllServiceType", "directToReview");
		if(tmp.equalsIgnoreCase("directToProfile") )
			oclcIllServiceType = 1;
		else if(tmp.equalsIgnoreCase("directToLender") )
			oclcIllServiceType = 2;
		else if(tmp.equalsIgnoreCase("directToReview") )
			oclcIllServiceType = 3;

		affiliations = ini.getValue(serverName, "affiliations");
		source = ini.getValue(serverName, "source");

		// From here the keys come from fixed sections of the ini in use, not from the server's own
		// section.
		reauthoThreshold = ini.getIntValue("IllInfo", "reauthoLimit", -1);
		copyrightCompliance = ini.getValue("IllInfo", "copyrightCompliance");
		requesterNote = ini.getValue("IllInfo", "RequesterNote");
		needBeforeDate = ini.getValue("IllInfo", "NeedBeforeDate");

		ILLemail = ini.getValue("EmailInfo", "EmailAddress");
		emailServer = ini.getValue("EmailInfo", "server");
		emailFrom = ini.getValue("EmailInfo", "from");
		emailSubject = ini.getValue("EmailInfo", "subject");
		emailMessage = ini.getValue("EmailInfo", "message");

		MIMEemail = ini.getValue("MIMEEmailInfo", "MEmailAddress");
		MIMEemailFrom = ini.getValue("MIMEEmailInfo", "Mfrom");
		MIMEemailSubject = ini.getValue("MIMEEmailInfo", "Msubject");
		MIMEemailMessage = ini.getValue("MIMEEmailInfo", "Mmessage");
		MIMEemailReplyto = ini.getValue("MIMEEmailInfo", "Mreplyto");
		MIMEemailSender = ini.getValue("MIMEEmailInfo", "Msender");

		libraryInfoInifile = ini.getValue(serverName, "LibraryInfoInifile");

		// Three cases: a named file that loads is used; a named file that fails to load leaves
		// libinfo null, so no delivery or billing field is set; with no name the server ini serves
		// as the library-info source.
		IniFile libinfo = null;
		if(libraryInfoInifile != null)
		{
			try
			{
				libinfo = new IniFile(libraryInfoInifile);
			}
			catch(Exception e)
			{
				Log.out.println("Unable to read Library Info from file: "
					+ libraryInfoInifile + " (" + e + ")");
				libinfo = null;
			}
		}
		else
		{
			libinfo = ini;
		}

		if(libinfo != null)
		{
			// delivery setup
			deliveryName = libinfo.getValue("LibraryDeliveryInfo", "Name");
			deliveryExtendedAddress
				= libinfo.getValue("LibraryDeliveryInfo", "ExtendedAddress");
			deliveryAddress = libinfo.getValue("LibraryDeliveryInfo", "Address");
			deliveryPoBox = libinfo.getValue("LibraryDeliveryInfo", "PoBox");
			deliveryCity = libinfo.getValue("LibraryDeliveryInfo", "City");
			deliveryRegion = libinfo.getValue("LibraryDeliveryInfo", "Region");
			deliveryZip = libinfo.getValue("LibraryDeliveryInfo", "Zip");
			deliveryCountry = libinfo.getValue("LibraryDeliveryInfo", "Country");
			deliveryFax = libinfo.getValue("LibraryDeliveryInfo", "Fax");
			deliveryEMail = libinfo.getValue("LibraryDeliveryInfo", "EMail");
			deliveryService = libinfo.getValue("LibraryDeliveryInfo", "Service");
			deliveryEService
				= libinfo.getValue("LibraryDeliveryInfo", "ElectronicService");

			// billing setup
			billingName = libinfo.getValue("LibraryBillingInfo", "Name");
			billingExtendedAddress
				= libinfo.getValue("LibraryBillingInfo", "ExtendedAddress");
			billingAddress = libinfo.getValue("LibraryBillingInfo", "Address");
			billingPoBox = libinfo.getValue("LibraryBillingInfo", "PoBox");
			billingCity = libinfo.getValue("LibraryBillingInfo", "City");
			billingRegion = libinfo.getValue("LibraryBillingInfo", "Region");
			billingZip = libinfo.getValue("LibraryBillingInfo", "Zip");
			billingCountry = libinfo.getValue("LibraryBillingInfo", "Country");
			billingAcctNum = libinfo.getValue("LibraryBillingInfo", "AccountNumber");
			// CurrencyCode defaults to USD when LibraryBillingInfo lacks it.
			billingCurrencyCode
				= libinfo.getValue("LibraryBillingInfo", "CurrencyCode", "USD");
			billingMonetaryValue
				= libinfo.getValue("LibraryBillingInfo", "MaxCostForItem");
		}

		Log.out.println(1, method, "Exit method.");
	}

	public String serverType()
	{
		return serverType;
	}
	public String serviceType()
	{
		return serviceType;
	}
	public String serviceProvider()
	{
		return serviceProvider;
	}
	public String serverName()
	{
		return serverName;
	}
	public boolean timeTheConnect()
	{
		return timeTheConnect;
	}
	public int serverPort()
	{
		return serverPort;
	}
	public String hostName()
	{
		return hostName;
	}
	public String autho()
	{
		return autho;
	}
	public String password()
	{
		return password;
	}
	public String instSym()
	{
		return instSym;
	}
	/**
	 * Static, so it needs no instance; it returns null until some loaded server has defaultService
	 * true.
	 */
	public static String defaultServiceName()
	{
		return defaultService;
	}
	public int reauthoThreshold()
	{
		return reauthoThreshold;
	}
	public boolean changeSendTo()
	{
		return changeSendTo;
	}
	public int orderPreference()
	{
		return orderPreference;
	}
	public int oclcIllServiceType()
	{
		return oclcIllServiceType;
	}
	public String affiliations()
	{
		return affiliations;
	}
	public String source()
	{
		return source;
	}
	public String copyrightCompliance()
	{
		return copyrightCompliance;
	}
	public String requesterNote()
	{
		return requesterNote;
	}
	public String needBeforeDate()
	{
		return needBeforeDate;
	}

	/**
	 * Builds a multi-line dump with one "label = value" line per setting, and a null field appears
	 * as "null".
	 */
	public String toString()
	{
	    String newLine = System.getProperty("line.separator");
	    StringBuffer outStr = new StringBuffer();

		outStr.append("ServerName                 = " + serverName + newLine);
		outStr.append("HostName                   = " + hostName + newLine);
		outStr.append("Port                       = " + serverPort + newLine);
		outStr.append("ResponderId                = " + responderId + newLine);
		outStr.append("OpsConfigDir               = " + opsConfigDir + newLine);

		outStr.append("ILL Authorization          = " + autho + newLine);
		outStr.append("ILL password               = " + password + newLine);
		outStr.append("Default institution sym    = " + instSym + newLine);
		outStr.append("Service Type               = " + serviceType + newLine);
		outStr.append("Service Provider           = " + serviceProvider + newLine);
		outStr.append("Default Service            = " + defaultService + newLine);
		outStr.append("Reauthorization Limit      = " + reauthoThreshold + newLine);
		outStr.append("Allow Change of SendTo     = " + changeSendTo + newLine);

		outStr.append("Order Preference           = ");
		// Maps the stored number back to a name: 2 prints UNORDERED and any other value prints
		// ORDERED.
		if(orderPreference == 2)
		    outStr.append("UNORDERED" + "\n");
		else
		    outStr.append("ORDERED" + "\n");

		outStr.append("OclcServiceType         = ");
		// Reverses the loadini() mapping; 0 or any other unmapped value prints "0".
		switch (oclcIllServiceType)
		{
			case 1 :
				outStr.append("directToProfile");
				break;
			case 2 :
				outStr.append("directToLender");
				break;
			case 3 :
				outStr.append("directToReview");
				break;
			default :
				outStr.append("0");
		}
		outStr.append(newLine);

		outStr.append("Affiliations            = " + affiliations + newLine);
		outStr.append("Source                  = " + source + newLine);
		outStr.append("Copyright Compliance    = " + copyrightCompliance + newLine);
		outStr.append("Requester Note          = " + requesterNote + newLine);
		outStr.append("NeedBefore Date         = " + needBeforeDate + newLine);

		outStr.append("ILL Email               = " + ILLemail + newLine);
		outStr.append("ILL Server              = " + emailServer + newLine);
		outStr.append("ILL From                = " + emailFrom + newLine);
		outStr.append("ILL Subject             = " + emailSubject + newLine);
		outStr.append("ILL Message             = " + emailMessage + newLine);

		outStr.append("ILL MIME Email          = " + MIMEemail + newLine);
		outStr.append("ILL MIME From           = " + MIMEemailFrom + newLine);
		outStr.append("ILL MIME Subject        = " + MIMEemailSubject + newLine);
		outStr.append("ILL MIME Message        = " + MIMEemailMessage + newLine);
		outStr.append("ILL MIME ReplyTo        = " + MIMEemailReplyto + newLine);
		outStr.append("ILL MIME Sender         = " + MIMEemailSender + newLine);

		// The delivery and billing sections print null values when the library-info file failed to
		// load.
		outStr.append(newLine + "LibraryDeliveryInfo\n");
		outStr.append("Name              = " + deliveryName + newLine);
		outStr.append("ExtendedAddress   = " + deliveryExtendedAddress + newLine);
		outStr.append("Address           = " + deliveryAddress  + newLine);
		outStr.append("PoBox             = " + deliveryPoBox + newLine);
		outStr.append("City              = " + deliveryCity  + newLine);
		outStr.append("Region            = " + deliveryRegion + newLine);
		outStr.append("Zip               = " + deliveryZip  + newLine);
		outStr.append("Country           = " + deliveryCountry  + newLine);
		outStr.append("Fax               = " + deliveryFax  + newLine);
		outStr.append("EMail             = " + deliveryEMail  + newLine);
		outStr.append("Service           = " + deliveryService  + newLine);
		outStr.append("ElectronicService = " + deliveryEService  + newLine);

		outStr.append(newLine + "LibraryBillingInfo" + newLine);
		outStr.append("Name              = " + billingName + newLine);
		outStr.append("ExtendedAddress   = " + billingExtendedAddress + newLine);
		outStr.append("Address           = " + billingAddress + newLine);
		outStr.append("PoBox             = " + billingPoBox + newLine);
		outStr.append("City              = " + billingCity + newLine);
		outStr.append("Region            = " + billingRegion + newLine);
		outStr.append("Zip               = " + billingZip + newLine);
		outStr.append("Country           = " + billingCountry + newLine);
		outStr.append("Account Number    = " + billingAcctNum + newLine);
		outStr.append("Currency Code     = " + billingCurrencyCode + newLine);
		outStr.append("MaxCostforItem    = " + billingMonetaryValue + newLine);

	    return outStr.toString();
	}
}

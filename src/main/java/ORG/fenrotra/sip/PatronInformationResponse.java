/*
 * Parses a patron information response that starts with "64" into fields and lists that can be
 * read back. The constructor cuts a fixed-width header by offset: status, language, date and six
 * 4-character counts. It then splits the rest on "|" and routes each token by its two-letter tag.
 * Single-valued tags fill String fields, and repeatable tags append to Vectors. Getters return the
 * raw strings with no conversion, and toString dumps every field and list for display.
 */
package ORG.fenrotra.sip;

import java.util.StringTokenizer;
import java.util.Vector;

public class PatronInformationResponse{

	private String patronStatus;
	private String language;
	private String transactionDate;
	private String holdItemsCount;
	private String overdueItemsCount;
	private String chargedItemsCount;
	private String fineItemsCount;
	private String recallItemsCount;
	private String unavailableHoldsCount;
	private String institutionId;
	private String patronIdentifier;
	private String personalName;
	private String holdItemsLimit;
	private String overdueItemsLimit;
	private String chargedItemsLimit;
	private String validPatron;
	private String validPatronPassword;
	private String currencyType;
	private String feeAmount;
	private String feeLimit;

	/**
	 * Multi-valued tags collect here in arrival order, one entry per token; they start empty, so
	 * toString can loop over them with no null checks.
	 */
	private Vector holdItems           = new Vector();
	private Vector overdueItems        = new Vector();
	private Vector chargedItems        = new Vector();
	private Vector fineItems           = new Vector();
	private Vector recallItems         = new Vector();
	private Vector unavailableHoldItems= new Vector();

	private String homeAddress;
	private String emailAddress;
	private String homePhoneNumber;

	private Vector screenMessage       = new Vector();
	private Vector printLine           = new Vector();

	public PatronInformationResponse(){}

	/**
	 * responseString must not be null. A string that does not start with "64" leaves every scalar
	 * field null and every list empty. A "64" string shorter than the 61-character fixed header
	 * makes substring throw StringIndexOutOfBoundsException.
	 */
	public PatronInformationResponse(String responseString){

		int start = 0;
		int stop  = 0;

		if(responseString.startsWith("64")){

			start = 2;
			// Each fixed field starts where the previous one stopped. Widths 14, 3, 18 and six
			// 4-character counts give start offsets 2, 16, 19, 37, 41, 45, 49, 53 and 57, so the
			// header ends at 61.
			stop  = start + 14;

			patronStatus = responseString.substring(start, stop);
			start = stop;
			stop  = start + 3;

			language = responseString.substring(start, stop);
			start = stop;
			stop  = start + 18;

			transactionDate  = responseString.substring(start, stop);
			start = stop;
			stop  = start + 4;

			// The counts stay as raw strings such as "0003" and are not parsed as numbers, so
			// leading zeros are kept.
			holdItemsCount = responseString.substring(start, stop);
			start = stop;
			stop  = start + 4;

			overdueItemsCount = responseString.substring(start, stop);
			start = stop;
			stop  = start + 4;

			chargedItemsCount = responseString.substring(start, stop);
			start = stop;
			stop  = start + 4;

			fineItemsCount = responseString.substring(start, stop);
			start = stop;
			stop  = start + 4;

			recallItemsCount = responseString.substring(start, stop);
			start = stop;
			stop  = start + 4;

			unavailableHoldsCount = responseString.substring(start, stop);
			start = stop;

			// Now we move on to the tagged fields.

			StringTokenizer parser = new StringTokenizer(responseString.substring(start),"|");

			while(parser.hasMoreTokens()){

				// The first two characters of each token choose the field, and the rest is its
				// value; a token that matches none of the tags below is skipped.
				String token = parser.nextToken();

				if(token.startsWith("AO")){

					// A scalar tag that appears more than once keeps only its last value.
					institutionId = token.substring(2);
				}
				else if(token.startsWith("AA")){

					patronIdentifier = token.substring(2);
				}
				else if(token.startsWith("AE")){

					personalName = token.substring(2);
				}
				else if(token.startsWith("BZ")){

					holdItemsLimit = token.substring(2);
				}
				else if(token.startsWith("CA")){

					overdueItemsLimit = token.substring(2);
				}
				else if(token.startsWith("CB")){

					chargedItemsLimit = token.substring(2);
				}
				else if(token.startsWith("BL")){

					validPatron = token.substring(2);
				}
				else if(token.startsWith("CQ")){

					validPatronPassword = token.substring(2);
				}
				else if(token.startsWith("BH")){

					currencyType = token.substring(2);
				}
				else if(token.startsWith("BV")){

					feeAmount = token.substring(2);
				}
				else if(token.startsWith("CC")){

					feeLimit = token.substring(2);
				}
				else if(token.startsWith("AS")){

					// Each matching token adds one element, so two AS tokens give holdItems two
					// entries.
					holdItems.addElement(token.substring(2));
				}
				else if(token.startsWith("AT")){

					overdueItems.addElement(token.substring(2));
				}
				else if(token.startsWith("AU")){

					chargedItems.addElement(token.substring(2));
				}
				else if(token.startsWith("AV")){

					fineItems.addElement(token.substring(2));
				}

				else if(token.startsWith("BU")){

					recallItems.addElement(token.substring(2));
				}
				else if(token.startsWith("CD")){

					unavailableHoldItems.addElement(token.substring(2));
				}

				else if(token.startsWith("BD")){

					homeAddress = token.substring(2);
				}
				else if(token.startsWith("BE")){

					emailAddress = token.substring(2);
				}
				else if(token.startsWith("BF")){

					homePhoneNumber = token.substring(2);
				}
				else if(token.startsWith("AF")){

					// Screen messages and print lines can repeat here, and each occurrence is kept
					// as its own element.
					screenMessage.addElement(token.substring(2));
				}
				else if(token.startsWith("AG")){

					printLine.addElement(token.substring(2));
				}
			}
		}
	}

	/**
	 * Returns the raw text that followed BL, or null when no BL token was parsed; it is not
	 * interpreted as a flag.
	 */
	public String validPatron(){

		return validPatron;
	}
	public String validPatronPassword(){

		return validPatronPassword;
	}
	public String getPatronStatus(){

		return patronStatus;
	}
	public String getInstitutionId(){

		return institutionId;
	}
	public String getPatronIdentifier(){

		return patronIdentifier;
	}
	public String getPersonalName(){

		return personalName;
	}

	public String getHomeAddress(){

		return homeAddress;
	}
	public String getEmailAddress(){

		return emailAddress;
	}
	public String getHomePhoneNumber(){

		return homePhoneNumber;
	}


	/**
	 * Prints each field as a "name = value" line ended by SipApi.nL. Each list prints as a heading
	 * followed by one element per line. Fields that were never set print as "null".
	 */
	public final String toString(){

		StringBuffer buf = new StringBuffer();

		buf.append("-------------------------" + SipApi.nL);
		buf.append("PatronInformationResponse" + SipApi.nL);
		buf.append("-------------------------" + SipApi.nL);
		buf.append("patronStatus           = " + patronStatus           + SipApi.nL);
		buf.append("language               = " + language               + SipApi.nL);
		buf.append("transactionDate        = " + transactionDate        + SipApi.nL);
		buf.append("holdItemsCount         = " + holdItemsCount         + SipApi.nL);
		buf.append("overdueItemsCount      = " + overdueItemsCount      + SipApi.nL);
		buf.append("chargedItemsCount      = " + chargedItemsCount      + SipApi.nL);
		buf.append("fineItemsCount         = " + fineItemsCount         + SipApi.nL);
		buf.append("recallItemsCount       = " + recallItemsCount       + SipApi.nL);
		buf.append("unavailableHoldsCount  = " + unavailableHoldsCount  + SipApi.nL);
		buf.append("institutionId          = " + institutionId          + SipApi.nL);
		buf.append("patronIdentifier       = " + patronIdentifier       + SipApi.nL);
		buf.append("personalName           = " + personalName           + SipApi.nL);
		buf.append("holdItemsLimit         = " + holdItemsLimit         + SipApi.nL);
		buf.append("overdueItemsLimit      = " + overdueItemsLimit      + SipApi.nL);
		buf.append("chargedItemsLimit      = " + chargedItemsLimit      + SipApi.nL);
		buf.append("validPatron            = " + validPatron         + SipApi.nL);
		buf.append("validPatronPassword    = " + validPatronPassword + SipApi.nL);
		buf.append("currencyType           = " + currencyType           + SipApi.nL);
		buf.append("feeAmount              = " + feeAmount              + SipApi.nL);
		buf.append("feeLimit               = " + feeLimit               + SipApi.nL);

		buf.append("holdItems              = " + SipApi.nL);
		for(int i = 0; i < holdItems.size(); i++){
			buf.append(holdItems.elementAt(i)+ SipApi.nL);
		}
		buf.append("overdueItems           = " + SipApi.nL);
		for(int i = 0; i < overdueItems.size(); i++){
			buf.append(overdueItems.elementAt(i)+ SipApi.nL);
		}
		buf.append("chargedItems           = " + SipApi.nL);
		for(int i = 0; i < chargedItems.size(); i++){
			buf.append(chargedItems.elementAt(i)+ SipApi.nL);
		}
		buf.append("fineItems              = " + SipApi.nL);
		for(int i = 0; i < fineItems.size(); i++){
			buf.append(fineItems.elementAt(i)+ SipApi.nL);
		}

		buf.append("recallItems            = " + SipApi.nL);
		for(int i = 0; i < recallItems.size(); i++){
			buf.append(recallItems.elementAt(i)+ SipApi.nL);
		}

		buf.append("unavailableHoldItems   = " + SipApi.nL);
		for(int i = 0; i < unavailableHoldItems.size(); i++){
			buf.append(unavailableHoldItems.elementAt(i)+ SipApi.nL);
		}

		buf.append("homeAddress            = " + homeAddress         + SipApi.nL);
		buf.append("emailAddress           = " + emailAddress        + SipApi.nL);
		buf.append("homePhoneNumber        = " + homePhoneNumber        + SipApi.nL);

		buf.append("screenMessage          = " + SipApi.nL);
		for(int i = 0; i < screenMessage.size(); i++){
			buf.append(screenMessage.elementAt(i)+ SipApi.nL);
		}
		buf.append("printLine              = " + SipApi.nL);
		for(int i = 0; i < printLine.size(); i++){
			buf.append(printLine.elementAt(i)+ SipApi.nL);
		}

		return buf.toString();
	}
}

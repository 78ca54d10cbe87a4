/*
 * Parses a patron status response that starts with "24" into its fields and derives one validity
 * flag from them. The constructor cuts a fixed header made of a 14-character status, a 3-character
 * language and an 18-character date. It then splits the rest on "|" and routes each token by its
 * two-letter tag. patronIsValid reports the derived flag, and toString dumps the fields.
 */
package ORG.fenrotra.sip;

import java.util.StringTokenizer;

public class PatronStatusResponse{
	private String patronStatus;
	private String language;
	private String transactionDate;
	private String institutionId;
	private String patronIdentifier;
	private String personalName;
	private String validPatron;
	private String validPatronPassword;
	private String currencyType;
	private String feeAmount;
	private String screenMessage;
	private String printLine;
	/**
	 * Starts false. An all-blank status sets it true, and a later BL "Y" or "N" overrides it,
	 * because tags are parsed after the header.
	 */
	private boolean validPatronFlag;

	public PatronStatusResponse(){}

	public PatronStatusResponse(String responseString){

		int start = 0;
		int stop  = 0;

		if (responseString.startsWith("24")){

			start = 2;
			stop  = start + 14;

			patronStatus = responseString.substring(start, stop);

			// With a status of 14 spaces and no BL tag, the flag is true; the same status followed
			// by "BLN" ends false; a status with any non-blank character and no BL tag stays
			// false.
			if(patronStatus.equals("              ")) validPatronFlag = true;

			start = stop;
			stop  = start + 3;

			language = responseString.substring(start, stop);
			start = stop;
			stop  = start + 18;

			transactionDate  = responseString.substring(start, stop);
			start = stop;

			// Now we move on to the tagged fields.

			StringTokenizer parser = new StringTokenizer(responseString.substring(start),"|");

			while(parser.hasMoreTokens()){

				String token = parser.nextToken();

				if(token.startsWith("AO")){

					institutionId = token.substring(2);
				}
				else if(token.startsWith("AA")){

					patronIdentifier = token.substring(2);
				}
				else if(token.startsWith("AE")){

					personalName = token.substring(2);
				}
				else if(token.startsWith("BL")){

					validPatron = token.substring(2);

					// A BL value other than "Y" or "N" is still stored in validPatron, but it
					// leaves the flag as the header set it.
					if(validPatron.equals("Y")) validPatronFlag = true;
					else if(validPatron.equals("N")) validPatronFlag = false;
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
				else if(token.startsWith("AF")){

					// Unlike PatronInformationResponse, the screen message and print line hold
					// only the last AF or AG token.
					screenMessage = token.substring(2);
				}
				else if(token.startsWith("AG")){

					printLine = token.substring(2);
				}
			}
		}
	}

	public boolean patronIsValid(){

		return validPatronFlag;
	}

	public final String toString(){

		StringBuffer buf = new StringBuffer();

		buf.append("--------------------" + SipApi.nL);
		buf.append("PatronStatusResponse" + SipApi.nL);
		buf.append("--------------------" + SipApi.nL);
		buf.append("patronStatus        = " + patronStatus        + SipApi.nL);
		buf.append("language            = " + language            + SipApi.nL);
		buf.append("transactionDate     = " + transactionDate     + SipApi.nL);
		buf.append("institutionId       = " + institutionId       + SipApi.nL);
		buf.append("patronIdentifier    = " + patronIdentifier    + SipApi.nL);
		buf.append("personalName        = " + personalName        + SipApi.nL);
		buf.append("validPatron         = " + validPatron         + SipApi.nL);
		buf.append("validPatronPassword = " + validPatronPassword + SipApi.nL);
		buf.append("currencyType        = " + currencyType        + SipApi.nL);
		buf.append("feeAmount           = " + feeAmount           + SipApi.nL);
		buf.append("screenMessage       = " + screenMessage       + SipApi.nL);
		buf.append("printLine           = " + printLine           + SipApi.nL);

		return buf.toString();
	}
}

/*
 * Builds a patron status request line with code "23". The constructor stamps the current time
 * once, and buildMessage writes the code, language and date, then the AO, AA, AC and AD fields,
 * each closed by "|", and a carriage return. Unlike PatronInformation, it writes no prefix, no
 * summary and no checksum trailer.
 */
package ORG.fenrotra.sip;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PatronStatusRequest {

	private String language          = "001";
	private String transactionDate;
	private String institutionId;
	private String patronIdentifier;
	private String terminalPassword;
	private String patronPassword;

	public PatronStatusRequest(){}

	public PatronStatusRequest(
		String       language,
		String       institutionId,
		String       patronIdentifier,
		String       terminalPassword,
		String       patronPassword){

		// The pattern gives an 18-character date of 8 digits, four spaces and 6 digits, the same
		// width that PatronStatusResponse cuts for its transaction date.
		SimpleDateFormat date      = new SimpleDateFormat("yyyyMMdd    HHmmss");
		Date date1                 = new Date();

		this.language              = language;
		this.transactionDate       = date.format(date1);
		this.institutionId         = institutionId;
		this.patronIdentifier      = patronIdentifier;
		this.terminalPassword      = terminalPassword;
		this.patronPassword        = patronPassword;
	}

	public String buildMessage() {

		StringBuffer message = new StringBuffer();
		message.append("23");

		message.append(language);
		message.append(transactionDate);

		message.append("AO");  // variable length

		message.append(institutionId);

		message.append("|");    // required field delimiter

		message.append("AA");  // variable length

		message.append(patronIdentifier);

		message.append("|");    // required field delimiter

		message.append("AC");  // variable length

		message.append(terminalPassword);

		message.append("|");    // required field delimiter

		message.append("AD");  // variable length

		// The AD tag and its delimiter are written even without a patron password, which gives an
		// empty "AD|" field. The other fields have no such check, so a null in any of them is
		// appended as the text "null".
		if(patronPassword != null){

			message.append(patronPassword);
		}

		message.append("|");    // required field delimiter

		message.append("\r");   // message terminator

		return message.toString();
	}
	/**
	 * Prints each request field as a "name = value" line ended by SipApi.nL.
	 */
	public final String toString(){

		StringBuffer buf = new StringBuffer();

		buf.append("-------------------" + SipApi.nL);
		buf.append("PatronStatusRequest" + SipApi.nL);
		buf.append("-------------------" + SipApi.nL);
		buf.append("language          = " + language          + SipApi.nL);
		buf.append("transactionDate   = " + transactionDate   + SipApi.nL);
		buf.append("institutionId     = " + institutionId     + SipApi.nL);
		buf.append("patronIdentifier  = " + patronIdentifier  + SipApi.nL);
		buf.append("terminalPassword  = " + terminalPassword  + SipApi.nL);
		buf.append("patronPassword    = " + patronPassword    + SipApi.nL);

		return buf.toString();
	}
}

/*
 * Builds a patron information request line with code "63": a fixed-width header of prefix, code,
 * language, date and summary, then the AO, AA, AC and AD tagged fields, each closed by "|", and a
 * carriage return at the end. The constructor fixes the transaction date once, so every
 * buildMessage call on the same instance carries the same timestamp. The two shorter buildMessage
 * overloads delegate to the full one, with checksums off or with no sequence value. When checksums
 * are on, a sequence-and-checksum trailer is added before the carriage return.
 */
package ORG.fenrotra.sip;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PatronInformation {
	private String prefix;	       // Message prefix, written before the message code
	private String language          = "001";
	private String transactionDate;
	private String summary;
	private String institutionId;
	private String patronIdentifier;
	private String terminalPassword;
	private String patronPassword;
	private String startItem;
	private String endItem;
	/**
	 * Replaced on each checksummed build, so it holds the checksum of the most recent message
	 * only.
	 */
	private SipChecksum	cs        = null;

	public PatronInformation(){}

	public PatronInformation(String prefix,
						  String language,
						 String summary,
						 String institutionId,
						 String patronIdentifier,
						 String terminalPassword,
						 String patronPassword){

		// The pattern gives 8 date digits, four spaces and 6 time digits, 18 characters in all, so
		// the date keeps a fixed width in the header.
		SimpleDateFormat date      = new SimpleDateFormat("yyyyMMdd    HHmmss");
		Date date1                 = new Date();

		this.prefix                = prefix;
		this.language              = language;
		this.summary               = summary;
		this.transactionDate       = date.format(date1);
		this.institutionId         = institutionId;
		this.patronIdentifier      = patronIdentifier;
		this.terminalPassword      = terminalPassword;
		this.patronPassword        = patronPassword;

		// summary must not be null, since length() is called on it; any value that is not exactly
		// 10 characters, such as a 3-character "Y  ", becomes ten spaces so the header keeps its
		// fixed width.
		if (this.summary.length() != 10) {
			this.summary       = "          ";
		}
	}


	public String buildMessage() {
		return buildMessage(false, null);
	}

	public String buildMessage(boolean useChecksums) {
		return buildMessage(useChecksums, null);
	}

	public String buildMessage(boolean useChecksums, String seq){

		StringBuffer message = new StringBuffer();
		message.append(prefix);
		message.append("63");

		message.append(language);
		message.append(transactionDate);
		message.append(summary);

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

		message.append(patronPassword);

		message.append("|");    // required field delimiter

		if(useChecksums){
			String body = null;
			// The sequence must be a single character; null or a two-character value such as "12"
			// falls back to "0".
			if (seq == null || seq.length() != 1) seq = "0";

			message.append("AY");   // sequence number (optional)
			message.append(seq);
			message.append("AZ");   // begin checksum (optional)

			// The checksum covers everything written so far, including the "AY" sequence and the
			// "AZ" tag, but not the carriage return appended afterwards.
			body = message.toString();
			cs   = new SipChecksum();
			// getBytes() uses the platform default charset, so non-ASCII field values can change
			// the bytes that are checksummed.
			byte[] b = body.getBytes();
			cs.update(b, 0, b.length);

			message.append(cs.toHexString());
		}

		message.append("\r");   // message terminator

		return message.toString();
	}
	public final String toString(){

		StringBuffer buf = new StringBuffer();

		buf.append("-----------------" + SipApi.nL);
		buf.append("PatronInformation" + SipApi.nL);
		buf.append("------------------" + SipApi.nL);
		buf.append("language          = " + language          + SipApi.nL);
		buf.append("transactionDate   = " + transactionDate   + SipApi.nL);
		buf.append("summary           = " + summary           + SipApi.nL);
		buf.append("institutionId     = " + institutionId     + SipApi.nL);
		buf.append("patronIdentifier  = " + patronIdentifier  + SipApi.nL);
		buf.append("terminalPassword  = " + terminalPassword  + SipApi.nL);
		buf.append("patronPassword    = " + patronPassword    + SipApi.nL);

		return buf.toString();
	}
}

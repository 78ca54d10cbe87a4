/*
 * Checked exception whose only constructor supplies a fixed default message.
 */
package ORG.fenrotra.sip;

public class SipException extends Exception {

	public SipException() {
		super("Unknown Sip Exception");
	}
		
}

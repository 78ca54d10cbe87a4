/*
 * Hands out a repeating one-digit counter from 0 through 9 as a string. Each getSequence call
 * returns the current digit and then advances it, and reset starts it over at 0.
 */
package ORG.fenrotra.sip;

public class SipSequence {

	protected short value;
	
	public SipSequence() {
		value = 0;
	}
	
	public void reset() {
		value = 0;
	}
	
	/**
	 * Returns the digit before advancing, so a new or reset counter yields "0" first; after "9"
	 * the value reaches 10 and wraps to 0.
	 */
	public String getSequence() {
		String bigString = Integer.toHexString(value);
		value++;
		if (value > 9)
			value = 0;
		bigString = bigString.substring(bigString.length()-1);
		return bigString.toUpperCase();
	}
	
	/**
	 * Prints twelve values, 0 to 9 and then 0 and 1, then resets and prints 0 and 1 again.
	 */
	public static void main(String args[]) {
		
		SipSequence seq = new SipSequence();
		System.out.println("Sip Sequence: " + seq.getSequence());
		System.out.println("Sip Sequence: " + seq.getSequence());
		System.out.println("Sip Sequence: " + seq.getSequence());
		System.out.println("Sip Sequence: " + seq.getSequence());
		System.out.println("Sip Sequence: " + seq.getSequence());
		System.out.println("Sip Sequence: " + seq.getSequence());
		System.out.println("Sip Sequence: " + seq.getSequence());
		System.out.println("Sip Sequence: " + seq.getSequence());
		System.out.println("Sip Sequence: " + seq.getSequence());
		System.out.println("Sip Sequence: " + seq.getSequence());
		System.out.println("Sip Sequence: " + seq.getSequence());
		System.out.println("Sip Sequence: " + seq.getSequence());
		System.out.println("Reset number");
		seq.reset();
		System.out.println("Sip Sequence: " + seq.getSequence());
		System.out.println("Sip Sequence: " + seq.getSequence());
	}

}

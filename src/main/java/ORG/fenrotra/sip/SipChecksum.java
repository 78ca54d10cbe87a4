package ORG.fenrotra.sip;

import java.util.zip.Checksum;

/**
 * Computes the SIP checksum: the negated sum of the message bytes, kept to 16 bits and shown as
 * four upper-case hex digits.
 */
public class SipChecksum implements Checksum {

	
	protected short value;
	
	public SipChecksum() {}
	
	/**
	 * Returns the current checksum value.
	 */
	@Override
	public long getValue() {
		return value & 0xffff;
	}

	/**
	 * Resets the checksum to zero.
	 */
	@Override
	public void reset() {
		value = 0;
	}

	/**
	 * update the current checksum with the specified array of bytes. 
	 * 	Compute checksum over the specified array.
	 * 	@param b - the byte array to update the checksum with
	 */
	@Override
	public void update(byte[] b, int off, int len) {
 		int total = 0;
 		int i = off;
		while(i < off + len) {
			// Bytes are taken as unsigned, so a byte of 0x80 or above adds its full amount. Plain ASCII
			// text is not affected.
			total += b[i] & 0xff;
			i++;
		}
		// Flipping every bit and adding one negates the sum in two's complement. A byte sum of
		// 0x1234 becomes -0x1234, which truncates to 0xEDCC.
		total ^= 0xffffffff;
		total++;
		
		// truncate total to 16 bits
		value = (short)total;
		
	}

	/**
	 * Single bytes are ignored, so only the array form changes the value.
	 */
	@Override
	public void update(int b) {
		// Nothing;
	}

	
	public String toHexString() {
		// force at least four hex digits so the last four can always be taken
		String bigString = Integer.toHexString(value | 0xffff0000);
		bigString = bigString.substring(bigString.length()-4);
		return bigString.toUpperCase();
	}
	
	public static void main(String args[]) {
		// A patron information request (prefix 63) that ends with the AZ field id. The checksum
		// covers everything up to and including "AZ".
		String sample = "6300119990428    071248          AO|AA23331000012296|AC|AD|AY0AZ";
		SipChecksum cs = new SipChecksum();
		// getBytes() uses the default charset. For this ASCII sample its length equals
		// sample.length().
		cs.update(sample.getBytes(), 0, sample.length());
		System.out.println("Sip Checksum: " + cs.toHexString());
		
	}

}

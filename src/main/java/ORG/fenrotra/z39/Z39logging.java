package ORG.fenrotra.z39;

/**
 * The protocol trace level of the Z39.50 client: 0 none, 1 one line per request and response,
 * 2 (or more) also every PDU as a tree. The lines go to the session's log (Z39session.setLog).
 */
public class Z39logging
{
	private static int level = 0;

	public static void setLevel(int l) {
		level = l;
	}

	public static int getLevel() {
		return level;
	}
}

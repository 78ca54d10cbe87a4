package ORG.fenrotra.z39;

/**
 * An access-control challenge from the target: the Z39.50 AccessControlRequest that interrupted a
 * search or scan. Like Diagnostic1 it is a checked Throwable but not an Exception. The suspended
 * operation is completed by the session's accessControl.doAccessControl.
 */
public class AccessControl extends Throwable
{
	private int type;
	private Object additionalInfo;

	/**
	 * @param type 1 = the product's own access control (additionalInfo is an oclcAccessControl1),
	 *	0 = a simpleForm challenge (additionalInfo is its text), 2 = any other externally defined
	 *	challenge (additionalInfo is its DataDir)
	 */
	public AccessControl(int type, Object additionalInfo) {
		super("access control type " + type);
		this.type = type;
		this.additionalInfo = additionalInfo;
	}

	public int type() {
		return type;
	}

	public Object additionalInfo() {
		return additionalInfo;
	}

	public String toString() {
		return "AccessControl type " + type + ": " + additionalInfo;
	}
}

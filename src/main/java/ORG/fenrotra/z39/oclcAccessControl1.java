package ORG.fenrotra.z39;

import ORG.fenrotra.ber.DataDir;

import java.util.Vector;

/**
 * The product's own access-control format (AccessControl type 1): the target names the resources
 * (databases) it wants credentials for, the origin answers with a name, autho and password for
 * each. Its wire form is an EXTERNAL with this class's OID whose single-ASN1-type holds a
 * SEQUENCE of resources, each a SEQUENCE of name [1], autho [2] and password [3] (the last two
 * only in the answer).
 */
public class oclcAccessControl1
{
	public static final String OID = "1.2.840.10003.8.1000.17.1";

	/** The resources the target asked about. */
	public String[] resourceName = new String[0];
	private Vector answers = new Vector();

	public oclcAccessControl1() {
	}

	/**
	 * Decodes the EXTERNAL of a challenge (or of an answer).
	 */
	public oclcAccessControl1(DataDir external) {
		DataDir seq = External.content(external);
		Vector names = new Vector();
		for (DataDir r = seq == null ? null : seq.child(); r != null; r = r.next()) {
			names.addElement(r.getData(1));
			if (r.find(2) != null)
				answers.addElement(new String[] { r.getData(1), r.getData(2), r.getData(3) });
		}
		resourceName = new String[names.size()];
		names.copyInto(resourceName);
	}

	/**
	 * Adds the credentials for one resource to the answer; autho and password may be null.
	 */
	public void addResource(String name, String autho, String password) {
		answers.addElement(new String[] { name, autho, password });
	}

	/** The name, autho and password given for resource n of the answer. */
	public String[] getResource(int n) {
		return (String[]) answers.elementAt(n);
	}

	/** The number of resources in the answer. */
	public int resources() {
		return answers.size();
	}

	/**
	 * The EXTERNAL of the answer (withAnswers true) or of the challenge.
	 */
	public DataDir toExternal(boolean withAnswers) {
		DataDir seq = new DataDir(16, 0);
		int n = withAnswers ? answers.size() : resourceName.length;
		for (int i = 0; i < n; i++) {
			DataDir r = seq.add(16, 0);
			String[] a = withAnswers ? (String[]) answers.elementAt(i) : new String[] { resourceName[i] };
			r.add(1, 2, a[0]);
			for (int j = 1; j < a.length; j++)
				if (a[j] != null)
					r.add(j + 1, 2, a[j]);
		}
		return new External(OID, seq);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("oclcAccessControl1");
		for (int i = 0; i < resourceName.length; i++)
			sb.append(' ').append(resourceName[i]);
		return sb.toString();
	}
}

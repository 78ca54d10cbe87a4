package ORG.fenrotra.z39;

import ORG.fenrotra.ber.DataDir;

/**
 * One Z39.50 Extended Services task: the package type OID, the task-specific request (a node whose
 * children are the content of the request's taskSpecificParameters EXTERNAL, e.g. the Update
 * esRequest [1]), and what came back: the operation status (1 done, 2 accepted, 3 failure), the
 * task package and any diagnostic.
 */
public class ExtSvcData
{
	public String packageTypeOID;
	/** 1 create, 2 delete, 3 modify. */
	public int function = 1;
	public String packageName;
	/** 1 wait, 2 wait if possible, 3 don't wait, 4 don't return the package. */
	public int waitAction = 1;
	public DataDir requestTaskPackage;
	public DataDir responseTaskPackage;
	public int operationStatus;
	public Diagnostic1 diagnostic;

	public ExtSvcData() {
	}

	public String toString() {
		return "ExtSvcData " + packageTypeOID + " function=" + function + " operationStatus=" + operationStatus
			+ (diagnostic != null ? " " + diagnostic : "")
			+ "\nrequest: " + requestTaskPackage + "\nresponse: " + responseTaskPackage;
	}
}

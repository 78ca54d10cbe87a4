/*
 * Holds one group's symbol, name, type, institution symbols (kept as a single string) and
 * institution count in public mutable fields, with a copy constructor and a multi-line toString.
 */
package ORG.fenrotra.HoldingServer;

public class GroupInfo {

	public String GroupSymbol= null;
	public String GroupName= null;
	public int GroupType = 0;
	public String InstSyms= null;
	public int NumOfInsts = 0;

	/**
	 * Copies each field as stored; NumOfInsts is never recounted from InstSyms, here or in the
	 * other constructor.
	 */
	public GroupInfo( GroupInfo groupinfo ) {
		GroupSymbol = groupinfo.GroupSymbol;
		GroupName = groupinfo.GroupName;
		GroupType = groupinfo.GroupType;
		InstSyms = groupinfo.InstSyms;
		NumOfInsts = groupinfo.NumOfInsts;
	}

	public GroupInfo(String groupSymbol, String groupName, int groupType, String instSyms, int numOfInsts ) {
		GroupSymbol = groupSymbol;
		GroupName = groupName;
		GroupType = groupType;
		InstSyms = instSyms;
		NumOfInsts = numOfInsts;
	}

	public String toString() {
		// InstSyms is printed on its own tab-indented line after the other fields.
		StringBuffer inst = new StringBuffer("GroupInfo: GroupSymbol(" + GroupSymbol +
    											") GroupName(" + GroupName + ") GroupType(" +
    											GroupType + ") NumOfInsts(" + NumOfInsts +
    											")\n\tInstSyms(" + InstSyms+")\n");
		return(inst.toString());
	}
}

/*
 * Holds one institution's record (number, symbol, name, location, ILL status, type and group
 * symbols) and orders it through the sorts base class by compare. getGACs derives GACs and GACULs
 * from GroupSyms, so it must run after GroupSyms is set, and toString prints all three strings.
 * Records order first by Key, then by Country, State and InstSym.
 */
package ORG.fenrotra.HoldingServer;

import ORG.fenrotra.util.sorts;

public class InstInfo extends sorts {

   private final boolean DEBUG = false;

   /**
    * Key values used by compare: a lower value sorts first, so USERS_STATE records come before
    * USERS_CNTRY ones, which come before FOREIGN ones.
    */
   public static final short USERS_STATE = 0;
   public static final short USERS_CNTRY = 1;
   public static final short FOREIGN = 2;

   public short Key = FOREIGN;

   public long InstNum = 0;
   public String InstSym = null;
   public String InstName = null;
   public String State = null;
   public String Country = null;
   public char ILLStatus = '\0';
   public char InstType = '\0';
   public String GroupSyms = null;
   public String GACs = null;
   public String GACULs = null;

   /**
    * Copies every field except Key, GACs and GACULs, so the copy starts with Key FOREIGN and both
    * derived strings null until getGACs runs on it.
    */
   public InstInfo(InstInfo instinfo){
      this.InstNum = instinfo.InstNum;
      this.InstSym = instinfo.InstSym;
      this.InstName = instinfo.InstName;
      this.State = instinfo.State;
      this.Country = instinfo.Country;
      this.ILLStatus = instinfo.ILLStatus;
      this.InstType = instinfo.InstType;
      this.GroupSyms = instinfo.GroupSyms;
   }
   public InstInfo(long instnum, String instsym, String instname, String state, String country,
      char status, char insttype, String groupsyms) {

      this.InstNum = instnum;
      this.InstSym = instsym;
      this.InstName = instname;
      this.State = state;
      this.Country = country;
      this.ILLStatus = status;
      this.InstType = insttype;
      this.GroupSyms = groupsyms;
   }

   public void setInstName(String instname){
      InstName = instname;
   }
   public void setState(String state){
      State = state;
   }
   public void setGroupSyms(String groupsyms) {
      GroupSyms = groupsyms;
   }
   /**
    * Splits GroupSyms at its first NUL character: the text before it becomes GACs and the text
    * after it GACULs, and an empty part is stored as null. For example AB, NUL, CD gives GACs AB
    * and GACULs CD; AB alone gives GACs AB and GACULs null; NUL followed by CD gives GACs null and
    * GACULs CD.
    */
   public void getGACs() {
      int i, j;
      String tmpGACULs = null;

      if(GroupSyms == null){
	 GACs = null;
	 GACULs = null;
      }
      else {
	 if(GroupSyms.charAt(0) != '\0'){
	    // j starts at the length, so with no NUL the whole string becomes GACs and the tail is
	    // empty.
	    for(i = 0, j = GroupSyms.length(); i < GroupSyms.length(); i++){
	       if(GroupSyms.charAt(i) == '\0'){
		  j = i;
		  break;
	       }
	    }
	    GACs = GroupSyms.substring(0, j);
	    tmpGACULs = (j < GroupSyms.length()) ? GroupSyms.substring(j + 1, GroupSyms.length()) : "";
	 }
	 else{
	    GACs = null;
	    tmpGACULs = GroupSyms.substring(1, GroupSyms.length());
	 }
	 if(tmpGACULs.length() == 0 || tmpGACULs.charAt(0) == '\0'){
	    GACULs = null;
	 }
	 else{
	    GACULs = tmpGACULs;
	 }
      }
   }
   /**
    * Compares by Key, then Country, State and InstSym with String.compareTo, and the first field
    * that differs decides the sign. The argument must be an InstInfo or the cast throws
    * ClassCastException.
    */
   public int compare(sorts s) {
      InstInfo instinfo = (InstInfo)s;

      if(this.Key < instinfo.Key){
	 // this < another
	 return -1;
      }
      else if(this.Key > instinfo.Key){
	 // this > another
	 return 1;
      }
      else if(this.Key == instinfo.Key){
	 // InstInfo.Key - InstInfo.Country - InstInfo.State - InstInfo.InstSym
	 // this Key is the same as another Key - check Country at first position
	 if(this.Country.compareTo(instinfo.Country) != 0){
	    return this.Country.compareTo(instinfo.Country);
	 }
	 // this Country is the same as another Country - check State at second position
	 if(this.State.compareTo(instinfo.State) != 0){
	    return this.State.compareTo(instinfo.State);
	 }
	 // This State is the same as another State - check InstSym at third position
	 return this.InstSym.compareTo(instinfo.InstSym);
      }
      else{
	 return 0;
      }
   }
   public String toString() {
      StringBuffer str = new StringBuffer("InstInfo: " +
	 "InstNum(" + InstNum +
	 ") InstSym(" + InstSym +
	 ") InstName(" + InstName +
	 ") State(" + State +
	 ") Country(" + Country +
	 ") ILLStatus(" + ILLStatus +
	 ") InstType(" + InstType + ")");

      str.append("\n\tGroupSyms(" + GroupSyms + ") GACs(" +
	 GACs + ") GACULs(" + GACULs + ")\n");
      return str.toString();
   }
}

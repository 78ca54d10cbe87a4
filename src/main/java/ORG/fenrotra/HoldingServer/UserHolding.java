/*
 * Holds an institution symbol and number, group symbol, holding state, display level and user id,
 * with plain getters and setters; both filling constructors go through init.
 */
package ORG.fenrotra.HoldingServer;

public class UserHolding {
   
   private String instSymbol;
   private long instNumber;
   private String groupSymbol;
   private String holdingState;
   private char displayLevel;
   private String userId;
   
   /**
    * Leaves every String field null, instNumber 0 and displayLevel the NUL character.
    */
   public UserHolding() {
   }
   
   /**
    * Without a user id, the stored user id is "0".
    */
   public UserHolding(String InstSym, long InstNum,
                      String GroupSym, String HoldingState, char DisplayLevel)
   {
      init("0", InstSym, InstNum, GroupSym, HoldingState, DisplayLevel);
   }
   
   public UserHolding(String UserId, String InstSym, long InstNum,
                      String GroupSym, String HoldingState, char DisplayLevel)
   {
      init(UserId, InstSym, InstNum, GroupSym, HoldingState, DisplayLevel);
   }
   
   private void init(String UserId, String InstSym, long InstNum,
                     String GroupSym, String HoldingState, char DisplayLevel)
   {
      userId = UserId;
      instSymbol = InstSym;
      instNumber = InstNum;
      groupSymbol = GroupSym;
      holdingState = HoldingState;
      displayLevel = DisplayLevel;
   }

   public void setUserId(String UserId) {
      userId = UserId;
   }
   public String getUserId() {
      return userId;
   }
   public void setInstSym(String InstSym) {
      instSymbol = InstSym;
   }
   public String getInstSym() {
      return instSymbol;
   }
   public void setInstNum(long InstNum) {
      instNumber = InstNum;
   }
   public long getInstNum() {
      return instNumber;
   }
   public void setGroupSym(String GroupSym) {
      groupSymbol = GroupSym;
   }
   public String getGroupSym() {
      return groupSymbol;
   }
   public void setHoldingState(String HoldingState) {
      holdingState = HoldingState;
   }
   public String getHoldingState() {
      return holdingState;
   }
   public void setDisplayLevel(char DisplayLevel) {
      displayLevel = DisplayLevel;
   }
   public char getDisplayLevel() {
      return displayLevel;
   }
   /**
    * Returns this object whatever argument is passed, including null.
    */
   public UserHolding get(UserHolding Holding) {
      return this;
   }
   /**
    * Prints every field except userId; the buffer starts at 200 characters and grows if the text
    * is longer.
    */
   public String toString() {
      StringBuffer sb = new StringBuffer(200);
      
      sb.append("InstSymbol=" + instSymbol + " instNumber=" + instNumber + " GroupSymbol=" +
         groupSymbol + " State=" + holdingState + " DisplayLevel=" + displayLevel);

      return sb.toString();
   }

}; // class UserHolding

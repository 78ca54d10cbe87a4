package ORG.fenrotra.qparse;

/**
   A ValueGroup.  Specified by the distinguished name, <valueGroup>field, 
   and containing ASTValue or ASTTerm nodes.
 */
public class ASTValueGroup extends SimpleNode {
  private String operator;
  private String index;
  private boolean useOperator = true;
  private boolean useWithIn = false;
  

  public ASTValueGroup(int id) {
    super(id);
  }

  public ASTValueGroup(Z3958Parser p,int id) {
    super(p, id);
  }
  
  /**
   * Only this two-argument form can turn the relation qualifier on. useOperator starts as true.
   */
  public void setOp(String o, boolean r) {
    operator = o;
    useOperator = r;
  }

  /**
   * The one-argument form always turns useOperator off, so valueToString then yields "".
   */
  public void setOp(String o) {
    setOp(o, false);
  }

  public void setIndex(String n) {
    index = n;
  }

  public String getIndex(){
    return index;
  }

  public String getOp() {
    return operator;
  }

  public String toString() {
    return "ValueGroup Index("+index+") Op("+operator+")";
  }

  /**
     Converts the ASTValueGroup's operator abbreviation into the
     RPN relation qualifier when useOperator is set:

     r1 = LT - less_than, e.g., date_of_publication < 1900"
     r2 = LE - less_than_or_equal, e.g., date_of_publication <= 1900"  
     r3 = EQ - date_of_publication = 1900"  
     r4 = GE - greater_than_or_equal, e.g., date_of_publication >= 1900"  
     r5 = GT - great_than, e.g., date_of_publication > 1900"  
   */
  public String valueToString(){
    // NOP, an unknown operator, or no operator all produce an empty qualifier.
    if (useOperator && (operator != null)){
      if (operator.equals("LT")) {
        return "r=1;";
      } else
      if (operator.equals("LE")) {
        return "r=2;";
      } else
      if (operator.equals("EQ")) {
        return "r=3;";
      } else
      if (operator.equals("GE")) {
        return "r=4;";
      } else
      if (operator.equals("GT")) {
        return "r=5;";
      } else
      if (operator.equals("NOP")) { // force being ignored
        return "";										// ignore
      } else
        return "";
    } else {
      return "";
    }
  }
  /* end of valueToString */

  public StringBuffer rpn(StringBuffer buf)
  throws ParseException {

    // Each ASTValue or ASTTerm child renders as its value, then "/" and the group index, then the
    // relation qualifier and a space. For example, with GE and child 1900 the output is 1900, "/",
    // the index, "r=4; ". Children of other types are skipped.
    int count = 1;
    ASTValue n = null;
    ASTTerm termN = null;
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        if (children[i] instanceof ASTValue) {
          n = (ASTValue)children[i];
          if (n != null) {
            buf.append(n.valueToString());
          }
          // Only under NOP is the child's own truncation qualifier appended. An empty child value
          // still emits its index here, unlike ASTValue.rpn.
          if (operator != null && operator.equals("NOP")) {
            String qual = n.truncQualifier();
            buf.append("/"+index+valueToString());
            if (qual != null) {
              buf.append(qual);
            }
            buf.append(" ");
          } else {
            buf.append("/"+index+valueToString()+" ");
          }
          count++;
        } else if (children[i] instanceof ASTTerm) {
          termN = (ASTTerm)children[i];
          if (termN != null) {
            buf.append(termN.valueToString());
          }
          if (operator != null && operator.equals("NOP")) {
            String qual = termN.truncQualifier();
            buf.append("/"+index+valueToString());
            if (qual != null) {
              buf.append(qual);
            }
            buf.append(" ");
            } else {
              buf.append("/"+index+valueToString()+" ");
            }
            count++;
         }
      }
      return buf;
    } else {
      return buf;
    }
  }
  /* end of rpn */
}

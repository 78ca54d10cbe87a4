/*
 * Writes a search group's values and terms as postfix query text with an index and a relation
 * qualifier taken from the range operator. rpn walks the children in order. Values, and terms when
 * an operator is set, go through valueNode or termNode, which use count to tell the first endpoint
 * of an EQ range from the second; other children write themselves. When no index was set, it comes
 * from the first value or term.
 */
package ORG.fenrotra.qparse;

public class ASTSearchGroup extends SimpleNode {
   private String operator;
   private boolean useOperator = true;
   /**
    * Never reassigned in this class, so EQ ranges always use the bracketed form with r=104;.
    */
   private boolean useWithIn = true;
   private String index;
   /**
    * Starts at 1, marking the first endpoint, and rises after each value or term rendered here.
    */
   private int count = 1;
          
    public ASTSearchGroup(int id) {
    	super(id);
    }

    public ASTSearchGroup(Z3958Parser p, int id) {
       super(p, id);    
    }

    public void setOp(String o, boolean r) {
       operator = o;
       useOperator = r;
    } 

    public void setOp(String o) {
       setOp(o,false);
    }   

    public void setIndex(String n) {
       index = n;
    }

    public String getIndex() {
       return index;
    }   

    public String getOp() {
       return operator;
    }

    /**
     * Subclasses override this to supply a separate range operator; here it returns the boolean
     * operator.
     */
    public String getRangeOp() {
       return operator;
    }
    
    public String toString() {
       StringBuffer str = new StringBuffer();
       str.append("SearchGroup");
       str.append(" Op(");
       str.append(operator);
       str.append(")");       
       return str.toString();
    }

    public String valueToString() {
       // LT, LE, GE and GT give r=1;, r=2;, r=4; and r=5;, and EQ gives r=104; or r=3; by
       // useWithIn. NOP, null or any other value gives the empty string, and the match is
       // case-sensitive.
       String op = this.getRangeOp();
       if (op == null)
          return "";
       if (op.equals("LT")) {
          return "r=1;";
       }
       else if (op.equals("LE")) {
          return "r=2;";
       }
       if (op.equals("EQ")) {
          if (useWithIn)
             return "r=104;";
          else
             return "r=3;";
       }    
       else if (op.equals("GE")) {
          return "r=4;";
       }
       else if (op.equals("GT")) {
          return "r=5;";
       }
       else if (op.equals("NOP")) {
          return "";
       }
       return "";
    }
    
    public StringBuffer rpn(StringBuffer buf)
       throws ParseException
    {
       ASTTerm termN = null;
       ASTValue n = null;
       if (children != null) {
          for (int i = 0; i < children.length; ++i) {
             if (children[i] instanceof ASTValue) {
                n = (ASTValue)children[i];
                if (index == null) {
                   this.setIndex(n.getIndex());
                }
                buf.append(valueNode(n));
                ++count;    
             }
             else if (children[i] instanceof ASTTerm) {
                termN = (ASTTerm)children[i];
                // Without an operator, a term writes itself through its own rpn, with its own
                // index and qualifiers.
                if (termN != null && operator != null) {
                   if (index == null) {
                      this.setIndex(termN.getIndex());
                   }
                   buf.append(termNode(termN));
                   ++count;
                }    
                else {
       		 termN.rpn(buf);   
                }
             }
             else {
                SimpleNode sNode = (SimpleNode)children[i];
       	        if (sNode != null) {
                   sNode.rpn(buf);
                }  
             }      
          }      
          return buf;
       }
       return buf;   
    }    

    private String valueNode(ASTValue n)
       throws ParseException
    { 
       StringBuffer buf = new StringBuffer();
       String op = this.getRangeOp();
     
       // Example with EQ, index dt and values 1990 then 2000: the first call gives [1990, and the
       // second gives 2000]/dtr=104; so the pair reads [1990,2000]/dtr=104; .
       if (useWithIn && count==1 && op != null && op.equals("EQ")) {
          buf.append("[");
       }
       if (n != null) {
          buf.append(n.valueToString());
       }          
       
       // Neither endpoint of an EQ range may be truncated, or rendering fails with a
       // ParseException.
       if (count==1 && op != null && op.equals("EQ")) {
          if (n.isTrunc()) {
             throw new ParseException("Error: Truncation of range endpoint");
          }
          if (useWithIn) {
             buf.append(",");
          }
          else {
             buf.append("-");
          }
       }
       else if (count>1 && op != null && op.equals("EQ")) {
          if (n.isTrunc()) {
             throw new ParseException("Error: Truncation of range endpoint");
          }
          if (useWithIn) {
             buf.append("]");
          }
          buf.append("/"+index+valueToString()+" ");   
       }
       else if (op != null && op.equals("NOP")) {
          String qual = n.truncQualifier();
          buf.append("/"+index+valueToString());
          if (qual != null) {
             buf.append(qual);
          }          
          buf.append(" ");
       }
       else {
          buf.append("/"+index+valueToString()+" ");
       }
       return buf.toString();
       
    }
    
    /**
     * Same layout as valueNode, except that outside EQ and NOP the term renders itself through its
     * rpn into the local buffer, without the group index or relation.
     */
    private String termNode(ASTTerm n) 
       throws ParseException
    {
       StringBuffer buf = new StringBuffer();
       String op = this.getRangeOp();
       if (useWithIn && count==1 && op != null && op.equals("EQ")) {
          buf.append("[");
       }
       if (n==null) {
          return null;
       }         
      
       if (count==1  && op != null && op.equals("EQ")) {
          if (n.isTrunc()) {
             throw new ParseException("Error: Truncation of range endpoint");
          }
          buf.append(n.valueToString());
          if (useWithIn) {
             buf.append(",");
          }
          else {
             buf.append("-");
          }
       }
       else if (count>1 && op != null && op.equals("EQ")) {
          if (n.isTrunc()) {
             throw new ParseException("Error: Truncation of range endpoint");
          }
          buf.append(n.valueToString());
          if (useWithIn) {
             buf.append("]");
          }
          buf.append("/"+index+valueToString()+" ");   
       }
       else if (op != null && op.equals("NOP")) {
          String qual = n.truncQualifier();
          buf.append(n.valueToString());
          buf.append("/"+index+valueToString());
          if (qual != null) {
             buf.append(qual);
          }          
          buf.append(" ");
       }
       else {
          n.rpn(buf);
       }
       return buf.toString();
    }
}

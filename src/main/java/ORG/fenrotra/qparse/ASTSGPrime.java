/*
 * Search group that keeps a range operator apart from its boolean operator. The inherited code
 * calls getRangeOp, which this class overrides, so relation text comes from rangeOperator. rpn
 * writes the children first and the boolean operator after them.
 */
package ORG.fenrotra.qparse;

public class ASTSGPrime extends ASTSearchGroup {
   private String rangeOperator;
   
    public ASTSGPrime(int id) {
    	super(id);
    }

    public ASTSGPrime(Z3958Parser p, int id) {
       super(p, id);    
    }
    
    /**
     * Leaves rangeOperator null, so no relation text is produced.
     */
    public ASTSGPrime(int id, String op) {
       super(id);
       super.setOp(op);
    }
    
    public void setOp(String o, String rangeOp) {
       super.setOp(o);
       rangeOperator = rangeOp;
    }
    
    public String getRangeOp() {
       return rangeOperator;
    }
    
    public String toString() {
       StringBuffer str = new StringBuffer();
       str.append("SGPrime");
       str.append(" Op(");
       str.append(super.getOp());
       str.append(") rangeOp(");
       str.append(this.rangeOperator);
       str.append(")");       
       return str.toString();
    }

    public StringBuffer rpn(StringBuffer buf) throws ParseException
    {
       String operator = super.getOp();
       super.rpn(buf);       
       if (operator != null) {
          buf.append(operator + " ");
       }       
       return buf;
    }
}

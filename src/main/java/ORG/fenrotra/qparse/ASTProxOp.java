/*
 * Proximity operator node whose rpn writes all non-null children first and then its operator
 * followed by a space, giving postfix order.
 */
package ORG.fenrotra.qparse;

public class ASTProxOp extends SimpleNode {
   private String operator;

    public ASTProxOp(int id) {
    	super(id);
    }

    public ASTProxOp(Z3958Parser p, int id) {
       super(p, id);    
    }
        public void setOp(String o) {
       operator = o;
    }

    public String toString() {
       StringBuffer str = new StringBuffer();
       str.append("ProxOp");
       str.append(" Op(");
       str.append(operator);
       str.append(")");       
       return str.toString();
    }

    public String valueToString() {
       if (operator == null)
          return "";
       return operator;
    }
    
    public StringBuffer rpn(StringBuffer buf)
       throws ParseException
    {
       SimpleNode n = null;
       if (children != null) {
          for (int i = 0; i < children.length; ++i) {
            n = (SimpleNode)children[i];
            if (n != null) {
               n.rpn(buf);
            }
          }
          // The operator is also echoed to standard output whenever the node has children,
          // whatever the verbose setting.
          System.out.print(valueToString() + " ");
       }
       // A null operator yields a single space.
       return buf.append(valueToString() + " ");    
    }
}

/*
 * Proximity group node whose rpn writes its children in postfix order, reading them as term,
 * operator, term, operator and so on, then appends the group's own operator. Its name is the index
 * that ASTTerm children take in their rpn.
 */
package ORG.fenrotra.qparse;

public class ASTProxGroup extends SimpleNode {
   private String operator;
   private String name;
   
    public ASTProxGroup(int id) {
    	super(id);
    }

    public ASTProxGroup(Z3958Parser p, int id) {
       super(p, id);    
    }

    public void setOp(String o) {
       operator = o;
    }

    public void setName(String n) {
       name = n;
    }
    
    public String toString() {
       StringBuffer str = new StringBuffer();
       str.append("ProxGroup");
       str.append(" Label(");
       str.append(name);
       str.append(") Op(");
       str.append(operator);
       str.append(")");       
       return str.toString();
    }
    
    public String getIndex() {
       return name;
    }

    public String valueToString() {
       if (operator == null)
          return "";
       return operator;
    }
    
    public StringBuffer rpn(StringBuffer buf)
       throws ParseException
    {
       // Children t1 op1 t2 op2 t3 come out as t1 t2 op1 t3 op2. The first pass takes three
       // children and each later pass takes one operator and one term, because i also advances
       // inside the loop.
       SimpleNode term1 = null, term2 = null, op = null;
       if (children != null) {
          for (int i = 0; i < children.length; ++i) {
            if (i==0) {
               term1 = (SimpleNode)children[i++];
            }
            if (i < children.length) {
               op = (SimpleNode)children[i++];
            }
            if (i < children.length) {
               term2 = (SimpleNode)children[i];
            }
            if (term1 != null) {
               term1.rpn(buf);
               term1 = null;
            }
            if (term2 != null) {
               term2.rpn(buf);
               term2 = null;
            }
            if (op != null) {
               op.rpn(buf);
               op = null;
            }
          }
       }
       // A null operator appends only a space.
       return buf.append(valueToString() + " ");    
    }
}

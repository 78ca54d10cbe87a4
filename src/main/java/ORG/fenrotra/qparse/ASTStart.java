/*
 * Root node type returned by parser.Start(); adds nothing to SimpleNode.
 */
package ORG.fenrotra.qparse;

public class ASTStart extends SimpleNode {
    public ASTStart(int id) {
    	super(id);
    }

    public ASTStart(Z3958Parser p, int id) {
       super(p, id);    
    }
}

package ORG.fenrotra.qparse;

/**
 * The interface every parse tree node implements (JJTree's Node). It is written here, not
 * generated, because the generated one of JavaCC 7 also declares int getId(), which clashes with
 * ASTNested.getId() returning the node's label; the build skips the generated copy.
 */
public interface Node {

   /** Called once the node is the current node; children may be added from now on. */
   public void jjtOpen();

   /** Called after all the children have been added. */
   public void jjtClose();

   public void jjtSetParent(Node n);

   public Node jjtGetParent();

   /** Adds n as child number i (numbered from zero, left to right). */
   public void jjtAddChild(Node n, int i);

   public Node jjtGetChild(int i);

   public int jjtGetNumChildren();
}
